/*
 * Adapter for one page of the face grid: getView reuses rows through ViewHolder, decodes the PNG
 * from assets each time a row is bound, and writes the asset path into the hidden text view.
 */
package com.pririvel.ifcircle.chat.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvel.lfcircle.R;

/**
 * 表情页的适配器：list是assets/face/png下的文件名（每页末尾是删除图标emotion_del_normal.png）。
 * 每格是一个LinearLayout，第0个子view显示表情，第1个子view是隐藏的TextView，
 * 存着表情在assets里的路径"face/png/xxx.png"，点击时由调用者读出。
 */
public class FaceGVAdapter extends BaseAdapter {

	private List<String> list;
	private Context mContext;

	public FaceGVAdapter(List<String> list, Context mContext) {
		this.list = list;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the item's root layout parameters come from the
			// GridView.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.face_gridview_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.face_img);
			holder.tv = (TextView) convertView.findViewById(R.id.face_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String png = "face/png/" + list.get(position);
		try {
			InputStream is = mContext.getAssets().open(png);
			// Decoded on every bind with no cache; if opening fails, a recycled row keeps its
			// previous image.
			holder.iv.setImageBitmap(BitmapFactory.decodeStream(is));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is written even when decoding failed, so the text always matches this position.
		holder.tv.setText(png);
		return convertView;
	}

	class ViewHolder {
		ImageView iv;
		TextView tv;
	}
}
