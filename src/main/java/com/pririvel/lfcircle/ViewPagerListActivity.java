/*
 * Shows the images of one entry from a topic list as swipeable full-screen pages. The intent
 * carries the whole list under "dlist" and the chosen index under "mPosition". onCreate builds one
 * ImageView per image of that entry, loads its bigImage URL with Picasso and keeps the views in
 * holder.mImageViews, which MyAdapter serves as the pages. Taps close the screen, and Back sets
 * result code 11.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pririvel.lfcircle.domain.TopicListBean;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ViewPagerListActivity extends Activity {
    private ViewPager viewPager;
    private ViewHolder holder;
    private MyAdapter myAdapter;
    private List<TopicListBean.topicList.dataList> dlist;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_viewpagerlist);
        viewPager=(ViewPager)findViewById(R.id.viewPager);
        // Without the extra the index is 1, which then requires a list of at least two entries.
        mPosition = getIntent().getIntExtra("mPosition",1);
        dlist = (List<TopicListBean.topicList.dataList>) getIntent().getSerializableExtra("dlist");
        Log.e("vp                     ",mPosition+"");

        holder=new ViewHolder();
        myAdapter=new MyAdapter();
        // The page count is the size of the chosen entry's imageList, not the size of dlist.
        holder.mImageViews = new ImageView[dlist.get(mPosition).imageList.size()];
        for (int i = 0 ; i <holder.mImageViews.length ; i++) {
            holder.imageview=new ImageView(ViewPagerListActivity.this);
            holder.mImageViews[i]=holder.imageview;
            // The tag holds the same bigImage URL that is loaded into the view.
            holder.imageview.setTag(dlist.get(mPosition).imageList.get(i).bigImage);
            holder.imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.with(getApplicationContext()).load(dlist.get(mPosition).imageList.get(i).bigImage).into(holder.imageview);
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        viewPager.setAdapter(myAdapter);
        viewPager.setCurrentItem(0);
        // Besides each image's own listener, a click that reaches the pager itself also closes the
        // screen.
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(11, intent);
        // Code 11 is set before super.onBackPressed finishes the activity, so the caller receives
        // it.
        super.onBackPressed();
        finish();
    }

    static class ViewHolder
    {
        public ImageView imageview;

        public ImageView[] mImageViews;//加个s，表示多张图片

    }
/**
 * Pages are the prebuilt views, so isViewFromObject compares identity. destroyItem only detaches a
 * view, which is re-added unchanged when its position is instantiated again.
 */
public class MyAdapter extends PagerAdapter {

    @Override
    public int getCount()
    {
        return holder.mImageViews.length;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        return arg0 ==arg1;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView(holder.mImageViews[position]);
    }

    @Override
    public Object instantiateItem(View container, int position)
    {
        ((ViewPager) container).addView(holder.mImageViews[position],0);
        return holder.mImageViews[position];
    }
}

}
