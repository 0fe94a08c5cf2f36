/*
 * Displays a list of image URLs from the starting intent as swipeable full-screen pages. onCreate
 * builds one ImageView per URL, starts a Picasso load into each, and keeps every view in
 * holder.mImageViews. MyAdapter then serves those same prebuilt views, so both the page count and
 * the page content come from that array. Tapping an image closes the screen, and Back sets result
 * code 11.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DeatilsCommentViewPagerActivity extends Activity {
    private ViewPager viewPager;
    private ViewHolder holder;
    private MyAdapter myAdapter;
    private ImageLoader mImageLoader;
    private List<String> dlist;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_viewpagerlist);
        viewPager=(ViewPager)findViewById(R.id.viewPager);
        // The "Commentdlist" extra must be a List of URL strings. An empty list gives an array of
        // length 0 and a pager with no pages.
        dlist = (List<String>) getIntent().getSerializableExtra("Commentdlist");

        holder=new ViewHolder();
        myAdapter=new MyAdapter();
        // The array is filled before setAdapter below because getCount and instantiateItem read
        // it.
        holder.mImageViews = new ImageView[dlist.size()];
        for (int i = 0 ; i <holder.mImageViews.length ; i++) {
            // holder.imageview only names the view built in this pass; after the loop it refers to
            // the last page's view.
            holder.imageview=new ImageView(DeatilsCommentViewPagerActivity.this);
            holder.mImageViews[i]=holder.imageview;
            holder.imageview.setTag(dlist.get(i));
            holder.imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.with(DeatilsCommentViewPagerActivity.this).load(dlist.get(i)).into(holder.imageview);
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        viewPager.setAdapter(myAdapter);
        viewPager.setCurrentItem(0);
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The code is set before super.onBackPressed finishes the activity, so the caller receives
        // 11.
        setResult(11, intent);
        super.onBackPressed();
        finish();
    }

    static class ViewHolder
    {
        public ImageView imageview;

        public ImageView[] mImageViews;//加个s，表示多张图片

    }
/**
 * An identity check in isViewFromObject works because each page object is its own ImageView.
 * destroyItem only detaches the view, and the same view is added again if the pager needs that
 * position later.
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
