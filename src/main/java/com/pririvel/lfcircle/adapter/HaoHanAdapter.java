/*
 * Supplies a ListView with one row per Person, showing the name, an avatar loaded with Picasso,
 * and a letter index header. The avatar URL comes from the friend map, looked up by the person's
 * display name. getView reuses recycled rows through a ViewHolder kept in each row's tag. It shows
 * the header only when a row's pinyin initial differs from the row above, so the list must already
 * be sorted by pinyin for each letter to form one group.
 */
package com.pririvel.lfcircle.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.domain.FriendListBean;
import com.pririvel.lfcircle.domain.Person;
import com.pririvel.lfcircle.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class HaoHanAdapter extends BaseAdapter {

	/**
	 * Shared with the caller, so order and contents are exactly what the caller passes in.
	 */
	private ArrayList<Person> persons;
	private Context mContext;
	private HashMap<String,FriendListBean.FriendList> flist;

	public HaoHanAdapter(Context context, ArrayList<Person> persons,HashMap<String, FriendListBean.FriendList> flist) {
		mContext = context;
		this.persons = persons;
		this.flist = flist;
	}

	@Override
	public int getCount() {
		int len;
		// A null or empty list counts as zero rows, and each such call shows a toast.
		if(persons != null && persons.size() != 0){
			len = persons.size();
		}else{
			len = 0;
			Utils.showToast(mContext, "暂无好友");
		}
		return len;
	}

	@Override
	public Object getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// 构建convertView对象
			convertView = View.inflate(mContext, R.layout.item_list, null);
		}
		// 得到viewholder对象
		ViewHolder mViewHolder = ViewHolder.getHolder(convertView);
		// Rows without pinyin skip the index header entirely.
		Person p = persons.get(position);
		
		if(p.getPinyin() == null){
			// 没有拼音的好友不显示索引
			mViewHolder.mIndex.setVisibility(View.GONE);
			mViewHolder.mName.setText(p.getName());
			FriendListBean.FriendList f = flist.get(p.getName());
			// If the map has no entry or its Usr_head is empty, the fixed fallback path is loaded,
			// with zhanweitu as the error image.
			Picasso.with(mContext).load(f != null && !TextUtils.isEmpty(f.Usr_head) ? f.Usr_head : "1")
					.error(R.drawable.zhanweitu).into(mViewHolder.mFtouxiang);
		}else{
			
			try {
				
				String currentLetter = p.getPinyin().charAt(0)+"";
				String preLetter = null;
				if (position == 0) {
					preLetter = null;
				} else {
					// A previous row without pinyin yields null, so the current row starts a new
					// group.
					String prePinyin = persons.get(position - 1).getPinyin();
					preLetter = prePinyin == null ? null : prePinyin.charAt(0)+"";
				}
				// For example, Li then Liu share L and Liu's header is hidden, while Wang then
				// Zhang differ and Zhang shows Z; position 0 always shows its letter.
				if (!TextUtils.equals(preLetter, currentLetter)) {
					// 首字母变化时显示索引
					preLetter = currentLetter;
				} else {
					preLetter = null;
				}
				mViewHolder.mIndex.setVisibility(preLetter == null ? View.GONE: View.VISIBLE);
				// The text is set even when hidden so a recycled row never keeps an old letter.
				mViewHolder.mIndex.setText(currentLetter);
				
				mViewHolder.mName.setText(p.getName());
				// flist is keyed by display name; a name missing from it gets the placeholder.
				if(flist.get(p.getName()) != null && !TextUtils.isEmpty(flist.get(p.getName()).Usr_head)&&!"".equals(flist.get(p.getName()).Usr_head)){
					
					Picasso.with(mContext).load(flist.get(p.getName()).Usr_head).error(R.drawable.zhanweitu).into(mViewHolder.mFtouxiang);
				}else {
					
					Picasso.with(mContext).load("1").error(R.drawable.zhanweitu).into(mViewHolder.mFtouxiang);
				}
			} catch (Exception e) {
			}
			
		}
		return convertView;
	}

	/**
	 * Caches the three child views so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {

		TextView mIndex;
		TextView mName;
		ImageView mFtouxiang;

		public static ViewHolder getHolder(View v) {

			Object tag = v.getTag();
			ViewHolder holder = null;
			// A row that was bound before already carries its holder in the tag.
			if (tag != null) {
				// 转换成viewhoder
				holder = (ViewHolder) tag;
			} else {
				holder = new ViewHolder();
				holder.mIndex = (TextView) v.findViewById(R.id.tv_index);
				holder.mName = (TextView) v.findViewById(R.id.tv_name);
				holder.mFtouxiang = (ImageView) v.findViewById(R.id.iv_ftouxiang);
				// 设置标记
				v.setTag(holder);
			}
			return holder;
		}
	}

}
