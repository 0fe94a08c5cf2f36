/*
 * Shows another user's profile page. On every resume it posts a JSON request with the viewed id
 * (from the "F_friend" extra) and the stored own id. It parses the reply with Gson into pmbean and
 * fills the cover, avatar, sex icons, prop counts, honour icons and text fields from it. Which
 * action buttons appear depends on the stored login flag, whether the viewed id equals the stored
 * own id, and the reply's IsFriend value. Adding or deleting a friend sends its own request, and a
 * successful delete calls linkServer again to redraw the page.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvel.lfcircle.domain.PersonMainBean;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.pririvel.lfcircle.utils.Utils;
import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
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

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendMain extends Activity {

	private ImageView iv_houtui;
	private ImageView iv_fengmian;
	private TextView tv_personmainnick;
	private ImageView iv_personmaintouxiang;
	private TextView tv_age;
	private TextView tv_personmainarea;
	private TextView tv_personmainlevel;
	private ImageView iv_sexman;
	private ImageView iv_sexwoman;
	private TextView tv_hyh;
	private TextView tv_xhshu;
	private TextView tv_zdshu;
	private TextView tv_personmainsign;
	private Button btn_addfriend;
	private Button btn_chat;
	private Button btn_prop;
	private RelativeLayout rl_addandchat;
	private ImageView iv_menu;
	private TextView tv_title;
	private PopupWindow pop;
	private TextView tv_sendToPic;//他的话题
	
	private ImageView iv_crjh;
	private ImageView iv_nscm;
	private ImageView iv_yfhj;
	private ImageView iv_jhwm;
	private ImageView iv_rlge;
	private ImageView iv_yhby;

	/**
	 * Id of the profile being viewed. It is set from the "F_friend" extra on each linkServer call
	 * and read by the topic, prop, chat, add and delete actions, so it is 0 until onResume has run
	 * once.
	 */
	private int f_friend;
	/**
	 * Last parsed profile reply, replaced on every successful fetch. It is null until the first
	 * reply arrives, which is why the add-friend handler checks it.
	 */
	private PersonMainBean pmbean;
	
	// 显示图片的配置
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu)
			.showImageOnFail(R.drawable.zhanweitu)
			.cacheOnDisk(true).cacheInMemory(false)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	/**
	 * Loads the honour icons inside onSuccess; it is created in onCreate, before any request can
	 * complete.
	 */
	private BitmapUtils butils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friendmain);
		butils = new BitmapUtils(FriendMain.this);
		// setView must run before setListener, because the listeners are attached to views that
		// setView looks up.
		setView();
		setListener();
	}

	private void setView() {
		iv_houtui = (ImageView) findViewById(R.id.iv_houtui);
		iv_fengmian = (ImageView) findViewById(R.id.iv_fengmian);
		tv_personmainnick = (TextView) findViewById(R.id.tv_personmainnick);
		iv_personmaintouxiang= (ImageView) findViewById(R.id.iv_personmaintouxiang);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_personmainarea = (TextView) findViewById(R.id.tv_personmainarea);
		tv_personmainlevel = (TextView) findViewById(R.id.tv_personmainlevel);
		iv_sexman = (ImageView) findViewById(R.id.iv_sexman);
		iv_sexwoman = (ImageView) findViewById(R.id.iv_sexwoman);
		tv_hyh = (TextView) findViewById(R.id.tv_hyh);
		tv_xhshu = (TextView) findViewById(R.id.tv_xhshu);
		tv_zdshu = (TextView) findViewById(R.id.tv_zdshu);
		tv_personmainsign = (TextView) findViewById(R.id.tv_personmainsign);
		btn_addfriend = (Button) findViewById(R.id.btn_addfriend);
		btn_chat = (Button) findViewById(R.id.btn_chat);
		btn_prop = (Button) findViewById(R.id.btn_prop);
		rl_addandchat = (RelativeLayout) findViewById(R.id.rl_addandchat);
		iv_menu = (ImageView) findViewById(R.id.iv_menu);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_sendToPic = (TextView) findViewById(R.id.tv_sendToPic);
		tv_title.setText("个人主页");
		//荣誉的图标
	    iv_crjh  = (ImageView) findViewById(R.id.iv_crjh);
	    iv_nscm  = (ImageView) findViewById(R.id.iv_nscm);
	    iv_yfhj  = (ImageView) findViewById(R.id.iv_yfhj);
	    iv_jhwm  = (ImageView) findViewById(R.id.iv_jhwm);
	    iv_rlge  = (ImageView) findViewById(R.id.iv_rlge);
	    iv_yhby  = (ImageView) findViewById(R.id.iv_yhby);
	    
	    tv_sendToPic .setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(FriendMain.this, MyTopic.class);
					// The viewed id is sent as a decimal string rather than an int.
					intent.putExtra("userId", Integer.toString(f_friend));
					startActivity(intent);
				} catch (Exception e) {
				}
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching here means that coming back from the prop or topic screens shows current
		// counts and friend state.
		linkServer();

	}

	private void linkServer() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		// 好友id
		 f_friend = getIntent().getIntExtra("F_friend", 1);
		try {
			json1.put("Usr_id", f_friend);
			json1.put("My_id", PrefUtils.getString(FriendMain.this,
					"userid", "1"));
			// The body is {"requestCode":..., "data":{"Usr_id":viewed id, "My_id":own id}}, and
			// My_id falls back to "1" when no userid is stored.
			json.put("requestCode", "001013");
			json.put("data", json1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://accountservice.example/app.ashx";
		// 主页访问的好友
		parseJson(url, json);
	}

	private void parseJson(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			// No charset is given here, so HttpClient's StringEntity uses its default ISO-8859-1,
			// whereas the add-friend request passes UTF-8.
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Any exception while filling views, such as an empty list or a
						// non-numeric field, jumps to the catch below, so every view after the
						// failing step keeps its previous content.
						try {
							String js = responseInfo.result;
							Gson gson = new Gson();
							pmbean = new PersonMainBean();
							pmbean = gson.fromJson(js, PersonMainBean.class);
							// 主页背景图
							if (!TextUtils.isEmpty(pmbean.Usr_bgimg)
									&& !"".equals(pmbean.Usr_bgimg)) {
								// Loads asynchronously with options: the placeholder shows while
								// loading and on failure, and images are cached on disk only.
								ImageLoader
										.getInstance()
										.displayImage(pmbean.Usr_bgimg,
												iv_fengmian, options);
							} else {
								iv_fengmian.setImageResource(R.drawable.zhanweitu);
								//要设置图片不铺满，不然图片加载失败后会填满控件
								iv_fengmian.setScaleType(ScaleType.FIT_CENTER);
							}
							// 收到的道具：鲜花数和砸鸡蛋数
							if (pmbean.Usr_Proped.size() != 0
									&& pmbean.Usr_Proped.get(0).size() != 0) {
								// With two entries, index 1 goes to the flower count and index 0
								// to the egg count, relying on the server's order. With one entry,
								// P_name decides the counter: an entry named 鲜花 sets only
								// tv_xhshu. A counter with no entry keeps its previous text.
								if(pmbean.Usr_Proped.get(0).size()==2){
									tv_xhshu.setText(pmbean.Usr_Proped.get(0).get(1).Up_count);
									tv_zdshu.setText(pmbean.Usr_Proped.get(0).get(0).Up_count);
								}else if(pmbean.Usr_Proped.get(0).size()==1){
									if(pmbean.Usr_Proped.get(0).get(0).P_name.equals("鲜花")){
										//鲜花
										tv_xhshu.setText(pmbean.Usr_Proped.get(0).get(0).Up_count);
									}else{
										//砸鸡蛋
										tv_zdshu.setText(pmbean.Usr_Proped.get(0).get(0).Up_count);
									}
								}
							}

								// Usr_sex must parse as an int. 0 shows the male icon, 1 the
								// female icon and 2 hides both; any other number leaves the icons
								// as they were. A non-numeric value throws, which skips everything
								// below.
								switch (Integer.parseInt(pmbean.Usr_sex)) {
								case 0:
									iv_sexman.setVisibility(View.VISIBLE);
									iv_sexwoman.setVisibility(View.INVISIBLE);
									break;
								case 1:
									iv_sexman.setVisibility(View.INVISIBLE);
									iv_sexwoman.setVisibility(View.VISIBLE);
									break;
								case 2:
									iv_sexman.setVisibility(View.GONE);
									iv_sexwoman.setVisibility(View.GONE);
									break;
								}
								
								// Avatar and nickname are filled the same way as the cover, but
								// the avatar's scale type is never changed.
								tv_personmainnick.setText(pmbean.Usr_nickname);
								if (!TextUtils.isEmpty(pmbean.Usr_head)
										&& !"".equals(pmbean.Usr_head)) {
									ImageLoader
											.getInstance()
											.displayImage(pmbean.Usr_head,
													iv_personmaintouxiang, options);
								} else {
									iv_personmaintouxiang.setImageResource(R.drawable.zhanweitu);
								}
								// The age is joined as-is, so 25 shows as "25岁".
								tv_age.setText(pmbean.Usr_age+"岁");
								tv_personmainlevel.setText("LV." + pmbean.Usr_level);

								// An empty or null group hides the label entirely instead of
								// showing blank text.
								if(TextUtils.isEmpty(pmbean.Usr_group)){
									tv_hyh.setVisibility(View.GONE);
								}else {
									tv_hyh.setVisibility(View.VISIBLE);
									tv_hyh.setText(pmbean.Usr_group);	
								}
								tv_personmainarea.setText(pmbean.Usr_address);
								tv_personmainsign.setText(pmbean.Usr_abstract);
								//荣誉显示
								for (int i = 0; i < pmbean.Usr_Glory.get(0).size(); i++) {
									// Only the first inner list of Usr_Glory is used. Its i-th
									// entry fills the i-th of six fixed icons in the order listed,
									// entries past the sixth are ignored, and icons without an
									// entry keep their layout visibility.
									switch (i) {
									case 0:
										iv_crjh.setVisibility(View.VISIBLE);
										butils .display(iv_crjh, pmbean.Usr_Glory.get(0).get(i).G_img);
										break;
									case 1:
										iv_nscm.setVisibility(View.VISIBLE);
										butils .display(iv_nscm, pmbean.Usr_Glory.get(0).get(i).G_img);
										break;
									case 2:
										iv_yfhj.setVisibility(View.VISIBLE);
										butils .display(iv_yfhj, pmbean.Usr_Glory.get(0).get(i).G_img);
										break;
									case 3:
										iv_jhwm.setVisibility(View.VISIBLE);
										butils .display(iv_jhwm, pmbean.Usr_Glory.get(0).get(i).G_img);
										break;
									case 4:
										iv_rlge.setVisibility(View.VISIBLE);
										butils .display(iv_rlge, pmbean.Usr_Glory.get(0).get(i).G_img);
										break;
									case 5:
										iv_yhby.setVisibility(View.VISIBLE);
										butils .display(iv_yhby, pmbean.Usr_Glory.get(0).get(i).G_img);
										break;

									default:
										break;
									}
								
								}
								//判断是否是自己的好友
								if (!PrefUtils.getBoolean(getApplicationContext(), "islogin",
										false)) {
									// Not logged in: every action control is hidden, including the
									// prop button.
									btn_addfriend.setVisibility(View.GONE);
									btn_chat.setVisibility(View.GONE);
									rl_addandchat.setVisibility(View.GONE);
									btn_prop.setVisibility(View.GONE);
								} else if(f_friend == Integer.parseInt(PrefUtils
										.getString(
												getApplicationContext(),
												"userid", "1"))) {
									// Viewing one's own profile: only the prop button stays
									// visible.
									btn_addfriend.setVisibility(View.GONE);
									btn_chat.setVisibility(View.GONE);
									btn_prop.setVisibility(View.VISIBLE);
									rl_addandchat.setVisibility(View.GONE);
								}else if(f_friend != Integer.parseInt(PrefUtils
										.getString(
												getApplicationContext(),
												"userid", "1"))){
									// Another user's profile: IsFriend "0" offers add friend, and
									// "1" offers chat plus the menu holding delete. Any other
									// value leaves the buttons unchanged, and the prop button is
									// not touched in this branch.
									if ("0".equals(pmbean.IsFriend)) {

										btn_chat.setVisibility(View.GONE);
										btn_addfriend.setVisibility(View.VISIBLE);
										rl_addandchat.setVisibility(View.VISIBLE);
									} else if ("1".equals(pmbean.IsFriend)) {

										btn_chat.setVisibility(View.VISIBLE);
										btn_addfriend.setVisibility(View.GONE);
										iv_menu.setVisibility(View.VISIBLE);
										rl_addandchat.setVisibility(View.VISIBLE);
									}
								}
						} catch (Exception e) {
							Log.e("eeeee", e.getMessage() +" "+ e.toString());
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("Fail::::::::::::::::", msg + "+解析失败");
					}
				});

	}

	private void setListener() {

		iv_menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示pop
				showPopwindow();
			}
		});
		btn_addfriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click does nothing until a profile has loaded with a non-null nickname; an
				// empty nickname shows a toast instead of sending.
				if ((pmbean!=null&&pmbean.Usr_nickname!=null)) {
					if(pmbean.Usr_nickname.equals("")){
						Utils.showToast(FriendMain.this,"用户昵称为空，不能被添加为好友");
					}else {
						// 添加好友
						linkServerAddFriend();
					}
				}
				
				
			}
		});

		// 砸道具
		btn_prop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendMain.this.getApplicationContext(),
						com.pririvel.lfcircle.MakePropStoreActivity.class);
				// The viewed id is passed as a decimal string.
				intent.putExtra("Frindid",f_friend+"");
				startActivity(intent);

			}
		});

		btn_chat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendMain.this.getApplicationContext(),
						MessageChatActivity.class);
				// Own id (default "1") and viewed id are both passed as strings. The screen then
				// finishes, so pressing back from chat skips this profile.
				intent.putExtra("chatuid", PrefUtils.getString(FriendMain.this.getApplicationContext(),
						"userid", "1"));
				intent.putExtra("chatfuid", f_friend +"");
				// 开启聊天界面
				FriendMain.this.startActivity(intent);
				FriendMain.this.finish();
			}
		});
		iv_houtui.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendMain.this.finish();
			}
		});
	}

	protected void showPopwindow() {
		View v = LayoutInflater.from(this).inflate(R.layout.pop_list1, null);
		TextView tv_delfriend = (TextView) v.findViewById(R.id.tv_delfriend);
		TextView tv_cancel = (TextView) v.findViewById(R.id.tv_cancel);

		// Focusable, with a background drawable set, so the back key and touches outside close the
		// popup. A new popup is built on each menu click.
		pop = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		if (null != pop && pop.isShowing()) {
			pop.dismiss();
		}
		pop.setAnimationStyle(R.style.mypopwindow_anim_style);
		// The view is only used to find the window; the popup is placed at the bottom edge with
		// the given animation style.
		pop.showAtLocation((View) findViewById(R.id.rl_addandchat), Gravity.BOTTOM, 0,
				0);
		// 删除好友
		tv_delfriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
				// Closes the popup before sending the delete request.
				linkServerdelfriend();

			}
		});

		// 取消
		tv_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

	}

	private void linkServerdelfriend() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			// 自己id
			json1.put("uid", PrefUtils.getString(FriendMain.this,
					"userid", "1"));
			// 好友id
			json1.put("fuid", f_friend);
			// The delete body carries uid (own id, default "1"), fuid (viewed id) and msgid "0".
			json1.put("msgid", "0");
			json.put("data", json1);
			json.put("requestCode", "080006");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://communityservice.example/appapi.ashx";
		callServicedelfriend(url, json);
	}

	private void callServicedelfriend(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();

		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		utils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String json = responseInfo.result;
						try {
							// Only responseCode "1" counts as success: the menu is hidden and
							// linkServer reloads, so the buttons switch to add friend. Other codes
							// change nothing.
							if ("1".equals(new JSONObject(json)
									.getString("responseCode"))) {
								Utils.showToast(FriendMain.this, "删除好友成功");
								iv_menu.setVisibility(View.GONE);
								linkServer();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("Fail::::::::::::::::", msg);
					}
				});

	}

	private void linkServerAddFriend() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			// 自己id
			json1.put("uid", PrefUtils.getString(
					FriendMain.this.getApplicationContext(), "userid", "1"));
			// 好友id
			json1.put("fuid", f_friend);
			// The fixed request message is Chinese text, which is why this body is encoded as
			// UTF-8.
			json1.put("msg", "申请加您为好友");
			json.put("data", json1);
			json.put("requestCode", "080002");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://communityservice.example/appapi.ashx";
		callServiceAddFriend(url, json);
	}

	private void callServiceAddFriend(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();

		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		utils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String json = responseInfo.result;
						// rc stays 0 when responseCode is missing or the reply is not JSON, which
						// falls to default and shows nothing. 1 means the request was submitted,
						// and -2 means the users are already friends.
						int rc = 0;
						try {
							rc = Integer.parseInt(new JSONObject(json)
									.getString("responseCode"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						switch (rc) {
						case 1:// 申请好友已经提交，正在审核中
							Utils.showToast(
									FriendMain.this.getApplicationContext(),
									"好友申请已经提交，正在审核中...");
							break;

						case -2:// 已经是好友
							Utils.showToast(
									FriendMain.this.getApplicationContext(),
									"已经是好友");
							break;

						default:
							break;
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("Fail::::::::::::::::", msg);
					}

				});

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the image loader's memory and disk caches, so covers and avatars are downloaded
		// again the next time they are displayed.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
	@Override
	protected void onPause() {
		super.onPause();
		 // The same clearing runs on every pause, and because onResume refetches, the profile
		 // images are reloaded from the network after each return.
		 ImageLoader.getInstance().clearMemoryCache();
		  ImageLoader.getInstance().clearDiskCache();
	}
}
