/*
 * Sets up the Universal Image Loader singleton once per process, so activities can call
 * displayImage without their own setup. Also holds a YuLePager.MyHandler that components can set
 * and read through the Application object.
 */
package com.jalredor;

import android.app.Application;

import com.pririvel.lfcircle.base.impl.YuLePager;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class MyAPP extends Application {
    /**
     * Null until some component calls setHandler; getHandler returns whatever was last set.
     */
    private YuLePager.MyHandler handler = null;

    public void setHandler(YuLePager.MyHandler handler) {
        this.handler = handler;
    }

    public YuLePager.MyHandler getHandler() {
        return handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                this);
        //创建实例并设置配置
        builder.threadPriority(Thread.NORM_PRIORITY)//线程优先级
                .threadPoolSize(3)//设置任务池大小
                .memoryCache(new LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8)))//内存缓存
                .memoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 8))//内存缓存的最大尺寸
                .memoryCacheSizePercentage(5) // 内存缓存的最大尺寸比例
                .diskCacheSize(30 * 1024 * 1024) //硬盘缓存的最大尺寸
                .diskCacheFileCount(50) // 缓存的文件数量
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO);

        ImageLoaderConfiguration config = builder.build();

        // Must run before any displayImage call; Application.onCreate runs before any activity is
        // created.
        ImageLoader.getInstance().init(config);
    }
}
