/*
 * Shows a paged list of messages fetched by POST from a community service, twenty per page.
 * onCreate loads page one, and the pull-to-refresh list's callbacks either reset startIndex to 1
 * and clear the list, or advance startIndex and append. parseJson reads startIndex when it builds
 * each body, so the index must change before initData(boolean) runs. getData hands each reply to
 * processData, which fills MessageList and creates MyAdapter on the first non-empty page. A second
 * request, built by parseThiShiJson, goes out with every message load and is handled by
 * processThiShiData.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.lfcircle.bean.MessageSystemBean;
import com.pririvel.lfcircle.bean.TiShiBean;
import com.pririvel.lfcircle.ui.RoundImageView;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.RefreshListViewInMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSystemActivity extends Activity {

    private ImageButton ib_back;
    private MyAdapter myAdapter;
    /**
     * Shared by every row's image load: a placeholder shows while loading and on failure, images
     * are kept on disk only, and RGB_565 decoding uses two bytes per pixel instead of four.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.zhanweitu) // 设置图片在下载期间显示的图片
            .showImageOnFail(R.drawable.zhanweitu) // 设置图片加载失败时显示的图片
            .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
            .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
            .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
            .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
            .build();
    private RefreshListViewInMessage lv_message_system;
    private boolean mNeedMore = false;

    /**
     * Backing list for MyAdapter; a refresh empties it and each later page is appended, so rows
     * stay in page order.
     */
    private List<MessageSystemBean.MessageBean> MessageList = new ArrayList<>();
    /**
     * Sent as the "pagesize" string in each message request body.
     */
    private int pagesize = 20;
    /**
     * 1-based page number sent as "pageindex"; loadMore increments it before requesting and the
     * failure callback steps it back, so it names the page last asked for.
     */
    private int startIndex = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message_system);
        lv_message_system = (RefreshListViewInMessage)findViewById(R.id.lv_message_system);
        ib_back = (ImageButton)findViewById(R.id.ib_back);
        String icon = PrefUtils.getString(this,"head","");
        // startIndex still holds its initial 1 when the activity is created, so the first page is
        // requested here on every creation.
        if (startIndex==1){
            initData();
        }
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lv_message_system.setOnRefreshListener(new RefreshListViewInMessage.OnRefreshListener() {
            @Override
            public void pullRefresh() {
                // Reset before initData so parseJson writes pageindex 1, and isClear true empties
                // the list when the reply arrives.
                startIndex = 1;
                initData(true);
            }

            @Override
            public void loadMore() {
                // Advanced before the request, e.g. from 2 to 3; if the POST fails, getData's
                // failure callback returns it to 2, so the next pull-up asks for page 3 again.
                startIndex ++;
                initData(false);
            }
        });
    }

    /**
     * Starts over from page one; the rows already shown are cleared once the reply comes in.
     */
    public void initData() {
        startIndex = 1;
        initData(true);
    }

    public void initData(boolean isClear){
        // parseJson() is evaluated at this call, so the body carries the startIndex value current
        // at this moment.
        getData("http://communityservice.example/appapi.ashx",parseJson(),isClear);

        //请求提示数据
        getTiShiData("http://qzappservice.example/data.ashx",parseThiShiJson());



    }
    /**
     * Builds the body for the second request: a top-level "code" plus a "data" object holding only
     * the stored user id, which is empty if none is saved.
     */
    private JSONObject parseThiShiJson() {
        JSONObject json = new JSONObject();
        JSONObject json1 = new JSONObject();
        String uid = PrefUtils.getString(this,"userid","");
        try {
            json.put("code","10017");
            json.put("data",json1);
            json1.put("uid",uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    private void getTiShiData(String url, JSONObject json) {
        if (!TextUtils.isEmpty(url)){
            HttpUtils httpUtils = new HttpUtils();
            RequestParams params = new RequestParams();
            try {
                params.setBodyEntity(new StringEntity(json.toString()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A failed POST here is ignored, so nothing on screen changes for it.
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    processThiShiData(responseInfo.result);
                }

                @Override
                public void onFailure(HttpException error, String msg) {

                }
            });

        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1500);
        }
    }

    /**
     * A responseCode of "0", or a body that is not a JSON object with responseCode, ends handling
     * before Gson parsing; any other reply is parsed into a TiShiBean local to this method.
     */
    protected void processThiShiData(String result) {
        if (result!=null){
            String flag = null;
            try {
                flag = new JSONObject(result).getString("responseCode");
                if ("0".equals(flag)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, 1500);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }


            Gson gson = new Gson();
            TiShiBean tiShiBean = gson.fromJson(result,TiShiBean.class);

        }



    }


    /**
     * Builds the page request, e.g. with startIndex 3:
     * {"requestCode":"040001","data":{"uid":...,"pagesize":"20","pageindex":"3"}}, with the
     * numbers sent as strings.
     */
    private JSONObject parseJson() {
        JSONObject json = new JSONObject();
        JSONObject json1 = new JSONObject();
        String uid = PrefUtils.getString(this, "userid", "");
        try {
            json.put("requestCode", "040001");
            json.put("data", json1);
            json1.put("uid", uid);
            json1.put("pagesize", Integer.toString(pagesize));
            json1.put("pageindex", Integer.toString(startIndex));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    //访问服务器获取数据
    private void getData(String url, JSONObject json,final boolean isClear) {
        // The only caller passes a fixed non-empty URL, so the "no more data" toast in the else
        // branch is not reached from this class.
        if (!TextUtils.isEmpty(url)) {
            HttpUtils httpUtils = new HttpUtils();
            RequestParams params = new RequestParams();
            try {
                params.setBodyEntity(new StringEntity(json.toString()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    processData(responseInfo.result,isClear);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // Only load-more requests roll the page back; a failed refresh leaves
                    // startIndex at 1.
                    if (!isClear) {
                        startIndex--;//这一页没有加载到
                    }
                }
            });

        } else{
            Toast.makeText(this,"已没有更多数据...",Toast.LENGTH_SHORT).show();
        }
    }

    //解析消息数据
    protected void processData(String result,boolean isClear) {
        // The list is emptied before the reply is checked, so a refresh whose reply has
        // responseCode "0" or cannot be parsed leaves the list empty.
        if (isClear){
            MessageList.clear();
            if (myAdapter != null) {
                myAdapter.notifyDataSetChanged();
            }
        }
        if (result != null) {
            String flag = null;
            try {
                // If the reply is not a JSON object or lacks responseCode, the exception is only
                // logged and parsing continues with Gson below.
                flag = new JSONObject(result).getString("responseCode");
                // "0" is treated as the end of the data: no rows are added, and the toast appears
                // after 1.5 seconds.
                if ("0".equals(flag)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MessageSystemActivity.this, "已经加载到最后", Toast.LENGTH_SHORT).show();
                        }
                    }, 1500);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Gson gson = new Gson();
            MessageSystemBean messageSystemBean;
            try {
                // A body Gson cannot map ends handling without any toast.
                messageSystemBean = gson.fromJson(result,MessageSystemBean.class);
            } catch (JsonSyntaxException e) {
                return;
            }
            // A null bean or a missing List gives the "no more messages" toast, while an empty
            // List adds nothing and shows nothing.
            if (messageSystemBean!=null&&messageSystemBean.List !=null){
                if(messageSystemBean.List.size() > 0){
                    MessageList.addAll(messageSystemBean.List);

                    //给ListView设置适配器
                    if (myAdapter == null) {
                        myAdapter = new MyAdapter();
                        lv_message_system.setAdapter(myAdapter);
                    } else {
                        myAdapter.notifyDataSetChanged();
                    }
                }
            }else{
                Toast.makeText(this,"没有更多消息",Toast.LENGTH_SHORT).show();
            }


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ImageLoader.getInstance() is a process-wide singleton, so this clears cached images for
        // every screen, not just this list.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Memory caching is off in options and the disk cache is cleared on every pause, so rows
        // shown again after returning load their images over the network again.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return MessageList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so row data must be read from MessageList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list offers no recycled view; the ViewHolder kept in
            // the tag saves repeated findViewById calls.
            if (convertView == null){
                convertView = View.inflate(MessageSystemActivity.this,R.layout.item_msg_system_libiao,null);
                holder = new ViewHolder();
                holder.iv_msg_item_xtimg = (RoundImageView)convertView.findViewById(R.id.iv_msg_item_xtimg);
                holder.tv_msg_item_xttitle = (TextView)convertView.findViewById(R.id.tv_msg_item_xttitle);
                holder.tv_msg_item_xtdesc = (TextView)convertView.findViewById(R.id.tv_msg_item_xtdesc);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // Each row shows the title, the content and the image from the Gp_img field of the
            // message at its position.
            if (MessageList.size()>0){
                holder.tv_msg_item_xttitle.setText(MessageList.get(position).Lb_title);
                holder.tv_msg_item_xtdesc.setText(MessageList.get(position).Lb_content);
                ImageLoader.getInstance().displayImage(MessageList.get(position).Gp_img,holder.iv_msg_item_xtimg,options);
            }

            return convertView;
        }
    }
    /**
     * Holds the three child views of one row and is stored as that row's tag.
     */
    static class ViewHolder{
        RoundImageView iv_msg_item_xtimg;
        TextView tv_msg_item_xttitle;
        TextView tv_msg_item_xtdesc;
    }
}
