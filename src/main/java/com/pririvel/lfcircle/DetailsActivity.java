package com.pririvel.lfcircle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pririvel.lfcircle.sendPic.ShowPhotoActivity;
import cn.pririvel.lfcircle.utils.FileHelper;
import cn.pririvel.lfcircle.utils.FileUtil;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.pririvel.ifcircle.chat.utils.AnimatedGifDrawable;
import com.pririvel.ifcircle.chat.utils.AnimatedImageSpan;
import com.pririvel.ifcircle.chat.utils.FaceGVAdapter;
import com.pririvel.ifcircle.chat.utils.FaceVPAdapter;
import com.pririvel.lfcircle.domain.TopicCollectBean;
import com.pririvel.lfcircle.domain.TopicDetailsBean;
import com.pririvel.lfcircle.utils.ClickUtils;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.pririvel.lfcircle.utils.Utils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.XListView;
import org.com.cctest.view.XListView.IXListViewListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pririvel.lfcircle.ui.RoundImageView;

/**
 * 帖子的详情页面
 *
 */
@SuppressLint({ "HandlerLeak", "ShowToast" })
public class DetailsActivity extends Activity implements OnClickListener,IXListViewListener{
	protected static final String tag = "DetailsActivity";
	private ImageButton ib_details_arrows_left;
	private ImageButton bt_menu;
	private InputMethodManager mInputMethodManager;
	private Toast mToast;

	// Labels for the six menu cells. The index is the grid position that the switch in
	// showPopwindow dispatches on, so the order here fixes which action each cell runs.
	private static final String[] names = { "收藏", "置顶", "跳转", "举报", "倒序查看", "删除"};
	// Icons parallel to names; both arrays must keep the same length and order, because
	// GridViewAdapter reads names[position] and icons[position] together.
	private static final int[] icons = { R.drawable.item0, R.drawable.zdbig,R.drawable.item2, R.drawable.item3, R.drawable.item4, R.drawable.item6 };
	private static GridView mGridView;
	private ImageView iviv2;
	// Most recently parsed data reply. It is null until the first response arrives, and it is read
	// by the prop, pin, delete, send and paging code for the topic author id and floor count.
	public TopicDetailsBean tdb;
	// Reply of the one-item refresh request made after a send. It is kept apart from tdb so the
	// count check does not overwrite the page data.
	private TopicDetailsBean tdbfs;
	// The user's collected-topic list, fetched only to check whether this topic is already
	// collected.
	private TopicCollectBean tcb;
	// Topic identifiers from the launching intent. Every forum request sends both, under the keys
	// T_ID and topicId.
	private String t_id;
	private String topicId;
	// Filled by callServiceAdminID. The delete checks loop over this array, so while it is empty
	// they deny the action for every user.
	private String[] adminID = {};//管理员ID，未取到时为空
	// Intent extra "userId", sent as userId in the page data requests. The acting user's id is
	// read from preferences instead.
	private String useduserId;
	// The three preview slots' delete buttons. Their visibility doubles as the slot-occupied flag
	// read by readPic, firstEmptySlot and the delete handlers.
	LinearLayout ll_delete_photo1;
	LinearLayout ll_delete_photo2;
	LinearLayout ll_delete_photo3;

	// Options for images shown at native size: power-of-two sampling and RGB_565, which takes two
	// bytes per pixel instead of four.
	DisplayImageOptions optionsSmall = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.zhanweitu)
	.showImageOnFail(R.drawable.zhanweitu)
	.cacheOnDisk(true)
	.cacheInMemory(true)
	.considerExifParams(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();

	// Options for images wider than screenWidth, which are stretched to the computed view size.
	DisplayImageOptions optionsBig = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.zhanweitu)
	.showImageOnFail(R.drawable.zhanweitu)
	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	.cacheOnDisk(true)
	.cacheInMemory(true)
	.considerExifParams(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();

	// Header row holding the opening post. It is added to the list as a header view, so list
	// positions in item clicks are offset from detailsList indexes.
	private View ll_details_header;
	//创建上下文
	private Context mContext = null;
	private XListView lv_floor;
	private TextView tv_pageTotle;
	// Page typed into the jump box, parsed when the jump button is pressed.
	private int pageNumber;
	// Set by onActivityResult for each pick. onDestroy deletes picPath's file only when the last
	// picture came from the camera.
	private boolean  isCameraPic;//判断图片是来自相机获取还是相册

	protected String ONLY_LOUZHU_URL = "http://forum.example/Data.ashx";
	// Ordering sent to the server: 1 for normal, 2 after an odd number of reverse taps.
	// callServiceFS reloads from page one when it is 2.
	private int ordinal = 1;
	// One-based page sent as "page" by linkServer. Refresh, mode toggles, props and pinning reset
	// it to 1, load-more increments it, and a jump sets it to the chosen page.
	private int startIndex = 1;
	// Sent as pageCount. The paging arithmetic elsewhere hard-codes 20, so changing this alone
	// would break the index math.
	private int pageSize = 20;
	// Request code for floor data. The only-poster toggle switches it between "10003" and "10014".
	private String code = "10003";
	// Target size computed by saveImageToBytes and reused by readPic for the preview, so readPic
	// must run after saveImageToBytes for the same picture.
	private int maxWidth = 0;
	private int maxHeight = 0;
	// Byte budget for an uploaded picture: 200 * 1024 = 204800 bytes, passed to
	// FileHelper.pathToByte.
	private long maxSize = 200*1024;
	private FloorAdapter adapter;

	private ImageView ivGenderpic;
	private TextView tvUsername;
	private TextView tvUserlevel;
	private TextView tvCommentnumber;
	private TextView tvTime;
	private TextView tvTopictitle;
	private TextView tvTopicdetail;
	// Header image slots. The header loop fills them in order, so a sixth image item throws, and
	// the catch skips the rest.
	private ImageView iviv1,iviv3,iviv4,iviv5;
	private TextView tvHua,tvCai;
	private PopupWindow pop;
	// The emoji grid is 7 columns by 3 rows. The last cell on each page holds the delete icon, so
	// every page has 20 faces.
	private int columns = 7;
	private int rows = 3;
	private ViewPager mViewPager;
	private EditText et_comment;
	private EditText etTiaozhuan;
	private Button btnTiaozhuan;
	private Button btn_send;
	// File paths of the attached pictures, index-aligned with picBytes and ordered like the
	// visible slots.
	ArrayList<String> picList = new ArrayList<String>();
	private ImageView cameraImageView;
	private ImageView image_face;
	private HorizontalScrollView hs_img_face;
	private FrameLayout fl_content;
	private TextView fromCamera;// 相机拍照
	private TextView fromGallery;// 手机相册
	private TextView cancel;// 取消
	private TranslateAnimation goUp;
	private LinearLayout ll_animationPart;
	private TranslateAnimation goDown;
	// Path of the most recently picked picture. Cleared whenever a slot is deleted and after a
	// successful send.
	private String picPath;
	private LinearLayout chat_face_container;
	private LinearLayout mDotsLayout;
	private ImageView sendmblogImageView1;
	private ImageView sendmblogImageView2;
	private ImageView sendmblogImageView3;
	private LinearLayout send_blog_tool;
	private RelativeLayout rl_bgClickToCancel;
	private TextView deleteMenu;
	private TextView tvjb;
	private PopupWindow popupWindow;
	private LinearLayout ll_content_image;
	private Bitmap bitmap;
	private RelativeLayout ll_tz;
	private RelativeLayout rl_loading_view;
	private RelativeLayout rl_title;
	private ImageView louzhuoff;
	private ImageView louzhuon;
	// Emoji asset names under face/png, without the delete icon.
	private List<String> staticFacesList;
	private List<View> views = new ArrayList<View>();
	private RoundImageView ivUserpic;
	private ImageView ivXianhua;
	private ImageView ivZhadan;
	// Usable width for images: the display width minus 60dp in pixels. Images narrower than this
	// keep their size, and wider ones are scaled down to it.
	private double screenWidth;
	private double screenHeight;
	// Result code 4, passed to setResult after the topic is deleted.
	private final int ISDELETE = 4;//删除帖子后返回的结果码
	// Floors loaded so far, starting at page firstPage. The index i lies on page firstPage + i/20
	// at offset i%20, which the delete, send and comment refreshes rely on.
	private ArrayList<TopicDetailsBean.PostLists> detailsList = new ArrayList<TopicDetailsBean.PostLists>();
	private boolean isDelete = false;//是否是删除
	private boolean isTiaoZhuan = false;//是否是跳转
	private boolean isDaoXu = false;//是否是倒序
	private boolean isSend = false;//是否是发布
	// Index in detailsList of the floor just deleted. callServiceShowPop uses it to work out which
	// page to re-fetch.
	private int mDeletePosition;//删除的贴的位置
	private int width1,height1,width2,height2,width3,height3;//三张图片的宽高

	// Counts data responses. The empty-page "no more data" check in callService applies only after
	// the first one.
	private int requestCount = 0;//请求数据的次数
	// Reverse-order tap counter. Its parity picks ordinal.
	private int dxCount = 0;//倒序的次数
	// Number of occupied preview slots, from 0 to 3. readPic increments it, the delete handlers
	// decrement it, and a successful send resets it.
	private int imageCount;
	// Bitmap just decoded by readPic for a preview. It is nulled once handed to a slot, so the
	// later recycle calls never hit a bitmap still on screen.
	private Bitmap mBitmap;
	// Index in detailsList of the floor opened in CommentDetails. It is read when that screen
	// returns result 100.
	private int positions;//存放点击评论后的item的位置
	// Page that linkServerSL re-fetches so its floors can be written back into detailsList in
	// place.
	private int pageth = 0;
	// Page the list starts at. It is set from the request's page whenever the list is cleared;
	// after a jump to page 3, detailsList[0] is the first floor of page 3.
	private int firstPage = 1;//列表第一行所在的页
	// Set by callServiceFS when the new reply lands on the page already shown last, telling
	// callService to append only that page's final floor.
	public boolean lastpage = false;//是否是要跳到最后一页的情况
	private boolean sendok = false;//是否是发表回复
	// Guards against overlapping sends. The send button sets it before initData, and every failure
	// or success path in getSendData clears it.
	private boolean stopSend = false;//是否停止发送
	// Bounds-only decode options shared by saveImageToBytes and parseSendJson to read picture
	// sizes without loading pixels.
	private BitmapFactory.Options opts = new BitmapFactory.Options();
	// Compressed bytes of each attached picture, index-aligned with picList.
	private ArrayList<byte[]> picBytes = new ArrayList<byte[]>();
	private BitmapFactory.Options previewOpts = new BitmapFactory.Options();
	// Big-image URLs of the header images, in slot order, handed to the image viewer together with
	// the tapped index.
	private ArrayList<String> dlist = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; the two calls
		// cannot swap.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉程序的标题
		setContentView(R.layout.details);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mContext = DetailsActivity.this;
		initStaticFaces();
		// Topic keys and the data-request user id all come from the launching intent. Nothing here
		// checks them for null, so they are sent as whatever the caller put.
		t_id = getIntent().getStringExtra("t_id");
		topicId = getIntent().getStringExtra("topicId");
		useduserId = getIntent().getStringExtra("userId");
		ib_details_arrows_left = (ImageButton) findViewById(R.id.ib_details_arrows_left);
		bt_menu = (ImageButton) findViewById(R.id.bt_menu);

		ib_details_arrows_left.setOnClickListener(this);
		bt_menu.setOnClickListener(this);

		// The header is inflated and added before any adapter is set, so it always sits at the top
		// of the list.
		ll_details_header = View.inflate(mContext, R.layout.details_header1, null);

		lv_floor = (XListView) findViewById(R.id.lv_floor);
		lv_floor.addHeaderView(ll_details_header);
		lv_floor.setPullLoadEnable(true);
		lv_floor.setXListViewListener(this);
		lv_floor.setDivider(null);
		tv_pageTotle = (TextView)findViewById(R.id.tv_pageTotle);
		tvUsername = (TextView) ll_details_header.findViewById(R.id.tv_username);
		ivUserpic = (RoundImageView) ll_details_header.findViewById(R.id.iv_userpic);
		ivGenderpic = (ImageView) ll_details_header.findViewById(R.id.iv_genderpic);
		tvUserlevel = (TextView) ll_details_header.findViewById(R.id.tv_userlevel);
		tvCommentnumber = (TextView) ll_details_header.findViewById(R.id.tv_commentnumber);
		tvTime = (TextView) ll_details_header.findViewById(R.id.tv_time);
		tvTopictitle = (TextView) ll_details_header.findViewById(R.id.tv_topictitle);
		tvTopicdetail = (TextView) ll_details_header.findViewById(R.id.tv_topicdetail);
		tvHua = (TextView) ll_details_header.findViewById(R.id.hua);
		tvCai = (TextView) ll_details_header.findViewById(R.id.cai);
		iviv1 = (ImageView) ll_details_header.findViewById(R.id.iv_iv1);
		iviv2 = (ImageView) ll_details_header.findViewById(R.id.iv_iv2);
		iviv3 = (ImageView) ll_details_header.findViewById(R.id.iv_iv3);
		iviv4 = (ImageView) ll_details_header.findViewById(R.id.iv_iv4);
		iviv5 = (ImageView) ll_details_header.findViewById(R.id.iv_iv5);
		ivXianhua = (ImageView) ll_details_header.findViewById(R.id.iv_xianhua);
		ivZhadan = (ImageView) ll_details_header.findViewById(R.id.iv_zhadan);
		louzhuoff = (ImageView) findViewById(R.id.louzhuoff);
		louzhuon = (ImageView) findViewById(R.id.louzhuon);
		etTiaozhuan = (EditText) findViewById(R.id.et_tiaozhuan);
		btnTiaozhuan = (Button) findViewById(R.id.btn_tiaozhuan);
		ll_tz = (RelativeLayout) findViewById(R.id.ll_tz);

		et_comment = (EditText) findViewById(R.id.et_comment);
		cameraImageView = (ImageView) findViewById(R.id.iv_xj_sendmblog);
		ll_content_image = (LinearLayout) findViewById(R.id.ll_content_image);
		rl_loading_view = (RelativeLayout) findViewById(R.id.rl_loading_view);
		hs_img_face = (HorizontalScrollView) findViewById(R.id.hs_img_face);
		hs_img_face.setVisibility(View.GONE);
		fl_content = (FrameLayout) findViewById(R.id.fl_content);

		sendmblogImageView1 = (ImageView) findViewById(R.id.iv_photo_sendmblog1);
		sendmblogImageView2 = (ImageView) findViewById(R.id.iv_photo_sendmblog2);
		sendmblogImageView3 = (ImageView) findViewById(R.id.iv_photo_sendmblog3);

		ll_delete_photo1 = (LinearLayout) findViewById(R.id.ll_delete_photo1);
		ll_delete_photo2 = (LinearLayout) findViewById(R.id.ll_delete_photo2);
		ll_delete_photo3 = (LinearLayout) findViewById(R.id.ll_delete_photo3);


		chat_face_container = (LinearLayout) findViewById(R.id.chat_face_container);
		chat_face_container = (LinearLayout) findViewById(R.id.chat_face_container);
		// 表情
		mViewPager = (ViewPager) findViewById(R.id.face_viewpager);
		// Keeps the dot row in step with the visible emoji page.
		mViewPager.setOnPageChangeListener(new PageChange());
		mDotsLayout = (LinearLayout) findViewById(R.id.face_dots_container);

		image_face = (ImageView) findViewById(R.id.image_face);
		send_blog_tool = (LinearLayout) findViewById(R.id.send_blog_tool);


		rl_bgClickToCancel = (RelativeLayout) findViewById(R.id.rl_bgClickToCancel);

		// Needs staticFacesList, filled by initStaticFaces earlier in onCreate, and mDotsLayout,
		// looked up just above, so it must stay after both.
		InitViewPager();

		// The keyboard starts hidden and opens only after the comment box is touched.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		//初始化隐藏
		ll_content_image.setVisibility(View.GONE);

		//发送图片之类
		ll_animationPart = (LinearLayout) findViewById(R.id.ll_animationPart);
		fromCamera = (TextView) findViewById(R.id.tv_fromCamera);
		fromGallery = (TextView) findViewById(R.id.tv_fromGallery);
		cancel = (TextView) findViewById(R.id.tv_cancel);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		btn_send = (Button) findViewById(R.id.btn_send);

		//获取屏幕宽高
		WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		// 60dp are taken off the display width for margins. For example, a 1080-pixel display at
		// density 3 gives 1080 - 180 = 900.
		screenWidth = wm.getDefaultDisplay().getWidth()-dip2px(60f);
		screenHeight = wm.getDefaultDisplay().getHeight();

		ll_delete_photo1.setOnClickListener(this);
		ll_delete_photo2.setOnClickListener(this);
		ll_delete_photo3.setOnClickListener(this);
		cameraImageView.setOnClickListener(this);
		fromCamera.setOnClickListener(this);
		fromGallery.setOnClickListener(this);
		cancel.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		image_face.setOnClickListener(this);
		et_comment.setOnClickListener(this);

		// Uses the layout's initial visibility of the chooser background to decide whether the
		// composer starts shown.
		if(rl_bgClickToCancel.getVisibility()==View.VISIBLE){
			send_blog_tool.setVisibility(View.GONE);
			ll_content_image.setVisibility(View.GONE);
		}else{
			send_blog_tool.setVisibility(View.VISIBLE);
		}

		// Any touch or drag on the list closes the emoji panel and jump bar, brings back the
		// composer and hides the keyboard. The handler returns false, so the list still scrolls
		// and receives clicks.
		lv_floor.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(chat_face_container.getVisibility()==View.VISIBLE){
						chat_face_container.setVisibility(View.GONE);
					}
					ll_tz.setVisibility(View.GONE);
					send_blog_tool.setVisibility(View.VISIBLE);
					// Attached-picture previews stay on screen while any picture is attached.
					if(imageCount==0){
						hs_img_face.setVisibility(View.GONE);
						ll_content_image.setVisibility(View.GONE);
					}
					hideSoftInputView();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					break;
				case MotionEvent.ACTION_MOVE:
					if(chat_face_container.getVisibility()==View.VISIBLE){
						chat_face_container.setVisibility(View.GONE);
					}
					ll_tz.setVisibility(View.GONE);
					send_blog_tool.setVisibility(View.VISIBLE);
					if(imageCount==0){
						hs_img_face.setVisibility(View.GONE);
						ll_content_image.setVisibility(View.GONE);
					}
					hideSoftInputView();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					break;
				}
				return false;
			}
		});

		// Touching the picture strip only closes the emoji panel and keyboard and leaves the
		// previews visible.
		ll_content_image.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(chat_face_container.getVisibility()==View.VISIBLE){
						chat_face_container.setVisibility(View.GONE);
					}
					hideSoftInputView();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					break;
				}
				return false;
			}
		});

		// Touching the comment box hides the emoji panel and previews and asks the window to show
		// the keyboard.
		et_comment.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chat_face_container.setVisibility(View.GONE);
				hs_img_face.setVisibility(View.GONE);
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				return false;
			}
		});
		// Returning true consumes every touch, so the loading overlay blocks the screen while a
		// reply is being sent.
		rl_loading_view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// The chooser's dimmed background swallows touches too. Only the chooser's own buttons or
		// Back close it.
		rl_bgClickToCancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		//网络请求获取数据
		linkServer(true);
		//获取管理员ID
		linkServerAdminID();
		//初始化监听
		initListener();
		//初始化popwindow
		initPopWindow();

	}

	@Override
	public void onRefresh() {
		// After 500 ms, reloads from page one with isClear true, which empties detailsList and
		// resets firstPage. The spinners stop as soon as the request is issued, not when it
		// returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startIndex = 1;
				linkServer(true);
				onLoad();
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		// After 500 ms, loads the next page if one exists and appends it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(postsArray!=null && postsArray.length()<0){
					onLoad();
					showToast("没有更多数据");
				}else{
					// The total page count comes from topData.num with 20 floors per page: num/20
					// when it divides evenly, otherwise num/20 + 1. For example, num = 45 gives 3
					// pages, so load-more stops once startIndex reaches 3.
					if(tdb!=null && tdb.topData!=null&&!TextUtils.isEmpty(tdb.topData.num)){
						if(Integer.parseInt(tdb.topData.num)>0){
							if(Integer.parseInt(tdb.topData.num)%20==0){
								if(startIndex>=Integer.parseInt(tdb.topData.num)/20){
									onLoad();
									showToast("没有更多数据");
								}else{
									// The page is advanced before the request. linkServer(false)
									// then appends that page to detailsList.
									startIndex ++;
									linkServer(false);
									onLoad();
								}
							}else{
								if(startIndex>=(Integer.parseInt(tdb.topData.num)/20)+1){
									onLoad();
									showToast("没有更多数据");
								}else{
									startIndex ++;
									linkServer(false);
									onLoad();
								}
							}
						}else{
							onLoad();
							showToast("没有更多数据");
						}
					}else{
						onLoad();
						showToast("没有更多数据");
					}
				}
			}
		}, 500);
	}


	// Stops both XListView indicators and stamps the refresh time.
	private void onLoad(){
		lv_floor.stopRefresh();
		lv_floor.stopLoadMore();
		lv_floor.setRefreshTime("刚刚");
	}

	// Builds the floor popup once. Each showPop call reuses it and rebinds its buttons.
	private void initPopWindow() {
		View popView = LayoutInflater.from(mContext).inflate(R.layout.delandhuifu_item, null);
		deleteMenu = (TextView) popView.findViewById(R.id.delete_menu);
		tvjb = (TextView) popView.findViewById(R.id.tv_jb);
		// 窗口的宽高适应内容
		popupWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// A background drawable, here fully transparent, is set so taps outside the popup can
		// dismiss it.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(dw);
	}

	// 外界调用的方法（通过锚点弹出popupwindow）
	public void showPop(View parent, int x, final int y,final int position) {
		// Anchors under the row's reply icon at a fixed pixel offset, so the menu lines up with
		// the tapped row whatever the x and y arguments are.
		popupWindow.showAsDropDown(parent.findViewById(R.id.iv_floor_huifu),-170,-37);
		// The listeners below are rebound on every call so they capture this row's position.
		popupWindow.setFocusable(true);
		//点击外部消失
		popupWindow.setOutsideTouchable(true);

		// 删除
		deleteMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				Boolean isadmin = false;
				// Deleting a floor is allowed when the stored user id is in adminID or equals the
				// floor author's id. The stored id falls back to "1" when none was saved.
				for(int x=0;x<adminID.length;x++){
					String userid = PrefUtils.getString(DetailsActivity.this, "userid", "1");
					if(adminID[x].equals(userid)||userid.equals(detailsList.get(position).user.UserId)){
						isadmin = true;
						break;
					}
				}
				if(!isadmin){
					Utils.showToast(DetailsActivity.this, "此功能只对管理员开放");
					return;
				}
				//删除成功刷新页面
				JSONObject json = new JSONObject();
				try {
					json.put("T_ID", t_id);
					json.put("topicId", topicId);
					json.put("postsId", detailsList.get(position).id);
					json.put("P_tab", detailsList.get(position).P_tab);
					json.put("userId", PrefUtils.getString(DetailsActivity.this, "userid", "1"));
					json.put("pwd", PrefUtils.getString(DetailsActivity.this, "md5password", "1"));
					json.put("code", "10021");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String url = "http://forum.example/Edit.ashx";
				// The position is forwarded so a successful delete can re-fetch only the page that
				// held this floor.
				callServiceShowPop(url, json,position);
			}
		});

		// 举报
		tvjb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				//判断是否登录
				boolean islogin = PrefUtils.getBoolean(DetailsActivity.this, "islogin", false);
				if (!islogin) {
					Utils.showToast(DetailsActivity.this, "请登陆后举报");
					return;
				}
				//举报的界面
				try {
					Intent intent= new Intent();
					intent.setClass(DetailsActivity.this, ReportActivity.class);
					intent.putExtra("bean", tdb);
					intent.putExtra("t_id", t_id);
					intent.putExtra("topicid", topicId);
					intent.putExtra("postsId", detailsList.get(position).id);
					intent.putExtra("P_tab", detailsList.get(position).P_tab);
					intent.putExtra("position", position);
					intent.putExtra("typeTorP", 2);
					startActivity(intent);
				} catch (Exception e) {
				}

			}
		});
		popupWindow.update();
	}
	//删除楼层的网络请求
	private void callServiceShowPop(String url, JSONObject json,final int position) {
		// Posts the delete request. On success, it re-fetches the affected page through
		// linkServerSL, with isDelete set so callService writes that page back in place.
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A body equal to this exact message text is treated as a missing-resource error
				// instead of being parsed.
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String result = responseInfo.result;
					if(!TextUtils.isEmpty(result)){
						try {
							JSONObject jsonObject = new JSONObject(result);
							String flag = jsonObject.getString("resultCode");
							if("1".equals(flag)){
								Utils.showToast(DetailsActivity.this, jsonObject.getString("result"));
								mDeletePosition = position;
								isDelete = true;
								// Finds the one-based page of the deleted index, relative to the
								// first loaded page. Indexes 0 to 19 are page 1. Index 45 gives 46
								// % 20 = 6, so page 46/20 + 1 = 3. Index 39 gives 40 % 20 = 0, so
								// page 40/20 = 2.
								if(mDeletePosition<=19){
									pageth = 1;
								}else{
									if((mDeletePosition+1)%20!=0){
										pageth=(mDeletePosition+1)/20+1;
									}else{
										pageth=(mDeletePosition+1)/20;
									}
								}
								// Adds the pages before the list start. With firstPage = 3, index
								// 45 maps to server page 5.
								pageth += firstPage-1;//跳转后列表从firstPage页开始
								linkServerSL();
							}else{
								Utils.showToast(DetailsActivity.this, jsonObject.getString("result"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("Fail::::::::::::::::", msg);
			}
		});
	}

	private void linkServerSL() {
		// Same body as linkServer, except that "page" is pageth. Because isClear is false,
		// firstPage and the current list stay and the flags choose the merge.
		JSONObject json = new JSONObject();
		try {
			json.put("T_ID", t_id);
			json.put("code", code);
			json.put("ordinal", ordinal);
			json.put("page", pageth);
			json.put("pageCount", pageSize);
			json.put("topicId", topicId);
			json.put("userId", useduserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/Data.ashx";
		//用pageth页的数据写回该页的位置
		callService(url, json, false);
	}

	// Posts a data request and, unless responseCode is "0", parses it into tdb and then reloads
	// the current startIndex page with linkServer(false).
	private void callServiceSL(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String result = responseInfo.result;
					if (!TextUtils.isEmpty(result)) {
						tdb = new TopicDetailsBean();
						try {
							JSONObject replyJson = new JSONObject(result);
							// A responseCode of "0" ends the callback silently. tdb has already
							// been replaced by an empty bean at this point.
							String flag = replyJson.getString("responseCode");
							if("0".equals(flag)){
								return;
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						Gson gson = new Gson();
						try {
							//解析帖子数据
							tdb = gson.fromJson(result, TopicDetailsBean.class);
							linkServer(false);
						} catch (Exception e) {
							Utils.showToast(DetailsActivity.this, "删除失败");
							return;
						}
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Utils.showToast(DetailsActivity.this, "删除失败");
			}
		});
	}
	//网络请求管理员ID
	private void linkServerAdminID() {
		// Asks the account service for the admin id list under request code "001026".
		JSONObject json = new JSONObject();
		try {
			json.put("requestCode", "001026");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://account.example/app.ashx";
		callServiceAdminID(url, json);
	}
	//网络请求管理员ID
	private void callServiceAdminID(String url, JSONObject json) {
		// Posts the admin-id request and, on responseCode "1", rebuilds adminID from the reply's
		// data object.
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String result = responseInfo.result;
					if(!TextUtils.isEmpty(result)){
						try {
							JSONObject jsonObject = new JSONObject(result);
							String flag = jsonObject.getString("responseCode");
							if("1".equals(flag)){
								JSONObject jodata = jsonObject.getJSONObject("data");
								// The data object's keys are expected to be s0, s1, … for its
								// length. For example, {"s0":"5","s1":"9"} becomes ["5", "9"].
								adminID = new String[jodata.length()];
								for (int i = 0; i < jodata.length(); i++) {
									adminID[i] = jodata.getString("s" + i);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("Fail::::::::::::::::", msg);
			}
		});
	}

	private void initListener() {
		//点击楼主头像查看楼主信息
		ivUserpic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), FriendMain.class);
				// Opens the topic author's profile with the author's id as an int extra. Nothing
				// guards this listener, so it depends on tdb having loaded.
				intent.putExtra("F_friend", Integer.parseInt(tdb.topData.user.UserId));
				startActivity(intent);
			}
		});
		//点击鲜花
		ivXianhua.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linkServerXH();
			}
		});
		//点击炸弹
		ivZhadan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linkServerZD();
			}
		});
		//点击只看楼主
		louzhuoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the two toggle icons and switches to code "10014". Paging restarts at page
				// one, because the floor set changes.
				louzhuon.setVisibility(View.VISIBLE);
				louzhuoff.setVisibility(View.GONE);
				code = "10014";
				startIndex = 1;//换了楼层集合，从第一页看起
				linkServer(true);
			}
		});
		//点击不只看楼主
		louzhuon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				louzhuon.setVisibility(View.GONE);
				louzhuoff.setVisibility(View.VISIBLE);
				code = "10003";
				startIndex = 1;
				linkServer(true);
			}
		});
		//点击名字跳转到个人中心
		tvUsername.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClass(DetailsActivity.this, FriendMain.class);
					intent.putExtra("F_friend", Integer.parseInt(tdb.topData.user.UserId));
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
	}
	//炸弹网络请求
	protected void linkServerZD() {
		// Request body for the "10016" prop aimed at the topic author. It reads tdb, so the topic
		// must have loaded first.
		JSONObject json = new JSONObject();
		try {
			json.put("T_ID", t_id);
			json.put("topicId", topicId);
			json.put("userId", PrefUtils.getString(getApplicationContext(), "userid", "1"));
			json.put("useduserId", tdb.topData.user.UserId);
			json.put("code", "10016");		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/edit.ashx";
		callServiceZD(url, json);
	}
	//炸弹网络请求
	private void callServiceZD(String url, JSONObject json) {
		// resultCode "0" offers to buy the prop and use it, "1" shows the result and reloads page
		// one so the counters update, and any other code just shows the result.
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				try {
					JSONObject jo = new JSONObject(json);
					if("0".equals(jo.getString("resultCode"))){
						AlertDialog.Builder builder = new Builder(DetailsActivity.this);  
						builder.setTitle("提示");
						builder.setMessage("道具数量不够\n是否购买并立即使用？").setCancelable(false).setPositiveButton("是",new DialogInterface.OnClickListener() {  
							@Override  
							public void onClick(DialogInterface dialog, int id) {  
								dialog.dismiss();
								// Type "1" makes callServiceProp call linkServerZD again after a
								// successful purchase.
								linkServerProp("1");
							}  
						}).setNegativeButton("否",  
								new DialogInterface.OnClickListener() {  
									@Override  
									public void onClick(DialogInterface dialog, int id) {  
										dialog.dismiss();  
									}  
								});  
						AlertDialog alert = builder.create();  
						alert.show(); 
					}else if("1".equals(jo.getString("resultCode"))){
						Utils.showToast(getApplicationContext(), jo.getString("result"));	
						startIndex = 1;
						linkServer(true);
					}else{
						Utils.showToast(getApplicationContext(), jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}
	//鲜花网络请求
	private void linkServerXH() {
		// Same as linkServerZD but with code "10015". A purchase for it goes through prop type
		// "2".
		JSONObject json = new JSONObject();
		try {
			json.put("T_ID", t_id);
			json.put("topicId", topicId);
			json.put("userId", PrefUtils.getString(this, "userid", "1"));
			json.put("useduserId", tdb.topData.user.UserId);
			json.put("code", "10015");		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/edit.ashx";
		callServiceXH(url, json);
	}
	//鲜花网络请求
	private void callServiceXH(String url, JSONObject json) {
		// Mirrors callServiceZD, except that on success it shows a fixed success toast instead of
		// the server's text.
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				try {
					JSONObject jo = new JSONObject(json);
					if("0".equals(jo.getString("resultCode"))){
						AlertDialog.Builder builder = new Builder(DetailsActivity.this);  
						builder.setTitle("提示");  
						builder.setMessage("道具数量不够\n是否购买并立即使用？").setCancelable(false).setPositiveButton("是",new DialogInterface.OnClickListener() {  
							@Override  
							public void onClick(DialogInterface dialog, int id) {  
								dialog.dismiss();  
								// The purchase request is issued from a new thread here.
								// HttpUtils.send is asynchronous, so the thread only builds and
								// queues it.
								new Thread(){
									public void run() {
										linkServerProp("2");
									}
								}.start();
							}  
						}).setNegativeButton("否",  
								new DialogInterface.OnClickListener() {  
									@Override  
									public void onClick(DialogInterface dialog, int id) {  
										dialog.dismiss();  
									}  
								});  
						AlertDialog alert = builder.create();  
						alert.show(); 
					}else if("1".equals(jo.getString("resultCode"))){
						Utils.showToast(getApplicationContext(), "道具使用成功");	
						startIndex = 1;
						linkServer(true);
					}else{
						Utils.showToast(getApplicationContext(), jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}
	private void linkServerProp(String type) {
		// Purchase-and-use request: data holds uid, pid (the prop type passed in), count 1, use 1
		// and the topic author as target, under request code "090002".
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			String uid = PrefUtils.getString(getApplicationContext(), "userid", "0");
			json1.put("uid", uid);
			json1.put("pid", type);
			json1.put("count", "1");
			json1.put("use", "1");
			json1.put("usedusrid", tdb.topData.user.UserId);
			json.put("data", json1);
			json.put("requestCode", "090002");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://community.example/appapi.ashx";
		callServiceProp(url, json,type);
	}

	// Purchase reply handler. When it succeeds, the original prop action is retried so the newly
	// bought prop is used at once.
	private void callServiceProp(String url, JSONObject json,final String type) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				try {
					JSONObject jo = new JSONObject(json);
					// get() returns the raw value, so this matches only when the server sends
					// responseCode as the string "1".
					if("1".equals(jo.get("responseCode"))){
						if("1".equals(type)){
							linkServerZD();
						}else if("2".equals(type)){
							linkServerXH();
						}
						Utils.showToast(getApplicationContext(), jo.getString("result"));
					}else{
						Utils.showToast(getApplicationContext(), jo.getString("result"));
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


	// 网络请求
	private void linkServer(boolean isClear) {
		// Standard page request built from the shared paging fields. isClear tells callService
		// whether to replace the list or merge into it.
		JSONObject json = new JSONObject();
		try {
			json.put("T_ID", t_id);
			json.put("code", code);
			json.put("ordinal", ordinal);
			json.put("page", startIndex);
			json.put("pageCount", pageSize);
			json.put("topicId", topicId);
			json.put("userId", useduserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/Data.ashx";
		callService(url, json,isClear);
	}

	// Floors of the last data reply. callService assigns it, and onLoadMore reads it.
	private JSONArray postsArray;

	// Central data handler. It counts the reply, rejects the not-found text, stops on an empty
	// later page, parses into tdb, merges floors into detailsList by the current flags, then
	// redraws the header, header images and adapter and clears the one-shot flags.
	private void callService(String url, JSONObject json,final boolean isClear) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Incremented before any check, so even a rejected reply counts as a request.
				requestCount++;
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String result = responseInfo.result;
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject replyJson = new JSONObject(result);
							JSONObject topDataJson = replyJson.getJSONObject("topData");
							if(topDataJson==null){
								showToast("没有更多数据");
								return;
							}
							try {
								postsArray = replyJson.getJSONArray("postsList");
								if(topDataJson!=null){
									// An empty page after the first response, when the request did
									// not ask to clear, means paging has passed the end. The list
									// is left untouched. Clearing requests continue, so the list
									// still empties.
									if(postsArray.length()<=0&&requestCount>1&&!isClear){//重新加载时没有楼层也要清空列表
										showToast("没有更多数据");
										return;
									}
								}
							} catch (Exception e) {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Any Gson failure aborts the whole update with a toast, leaving
						// detailsList and the flags as they were.
						try {
							Gson gson = new Gson();
							//解析帖子数据
							tdb = gson.fromJson(result, TopicDetailsBean.class);
						} catch (Exception e) {
							Utils.showToast(DetailsActivity.this, "该数据不存在");
							return;
						}
						if(isClear){
							detailsList.clear();
							// The request's own page becomes the list start. A jump to page 4
							// makes detailsList[0] the first floor of page 4. Merging requests
							// keep the earlier value.
							firstPage = json.optInt("page", 1);
						}
						etTiaozhuan.setText("");
						// Merge modes: exactly one floor is appended after a send onto the last
						// page, a whole page is written over after a delete, or one floor is
						// written over after a comment returns. Index errors inside are swallowed,
						// so a partial merge can remain.
						if(isDelete || isSend || sendok){
							try {
								// The re-fetched page ends with the newly sent floor, so only its
								// last entry is appended.
								if(isSend&&lastpage){
									detailsList.add(tdb.postsList.get(tdb.postsList.size()-1));
									lastpage = false;
								}
								if(isDelete){
									for(int i=0;i<=tdb.postsList.size()-1;i++){
										// The page's floors replace their old slots. With
										// firstPage 1 and pageth 3, entries 0 to 19 go to indexes
										// 40 to 59.
										detailsList.set((pageth-firstPage)*20+i, tdb.postsList.get(i));
									}
								}
								if(sendok){
									// positions%20 is the floor's offset within its page. For
									// example, positions 45 reads entry 5 of the re-fetched page
									// firstPage + 2.
									int indexInPage = positions%20;
									detailsList.set(positions, tdb.postsList.get(indexInPage));
								}
							} catch (Exception e) {
							}
						}else{
							try {
								Gson gson = new Gson();
								//解析帖子数据
								tdb = gson.fromJson(result, TopicDetailsBean.class);
							} catch (Exception e) {
								Utils.showToast(DetailsActivity.this, "该数据不存在");
								return;
							}

						}

						// Only normal loads append the whole page. Merge modes have already placed
						// what they need.
						if (tdb.postsList!=null&&tdb.postsList.size()>0&&!isDelete&&!isSend&&!sendok) {
							detailsList.addAll(tdb.postsList);
						}

						// isDelete and sendok are consumed here, while isSend is cleared further
						// down with the jump and reverse flags.
						isDelete = false;
						sendok = false;
						// 解析帖子data字段
						try {
							tvUsername.setText(tdb.topData.user.Usernickname);
						} catch (Exception e1) {
						}
						try {
							// "1" shows the woman icon, "0" the man icon, and any other value
							// hides the icon.
							if ("1".equals(tdb.topData.user.UserSex)) {
								ivGenderpic.setImageResource(R.drawable.woman);
							} else if ("0".equals(tdb.topData.user.UserSex)) {
								ivGenderpic.setImageResource(R.drawable.man);
							}else{
								ivGenderpic.setVisibility(View.GONE);
							}
						} catch (Exception e1) {
						}
						try {
							tvUserlevel.setText("LV."
									+ tdb.topData.user.UserLeve);
							tvCommentnumber.setText(tdb.topData.num);
							tvTime.setText(tdb.topData.time);
							tvTopictitle.setText(tdb.topData.title);
							tvHua.setText(tdb.topData.good);
							tvCai.setText(tdb.topData.bad);

							ImageLoader.getInstance().displayImage(
									tdb.topData.user.Userhead, ivUserpic,optionsSmall);
						} catch (Exception e1) {
						}
						// Joins the header's text items (type "0") with a newline after each.
						// handler then turns emoji tokens into image spans.
						String str = "";
						for (int i = 0; i < tdb.topData.contentList.size(); i++) {
							if ("0".equals(tdb.topData.contentList.get(i).type)) {
								if (!TextUtils
										.isEmpty(tdb.topData.contentList
												.get(i).content)) {
									str += tdb.topData.contentList.get(i).content + "\n";
								}
							}
						}
						SpannableStringBuilder sb0 =
								handler(tvTopicdetail, str);
						tvTopicdetail.setText(sb0);

						//解析图片的集合
						int index=0;
						ImageView[] iviv;
						// Image items (type "1") fill these slots in order, and dlist collects
						// their big URLs in the same order, so a slot's index is its index in the
						// viewer.
						iviv = new ImageView[]{iviv1,iviv2,iviv3,iviv4,iviv5};
						if(dlist!=null){
							dlist.clear();
						}
						try {
							for (int i = 0; i < tdb.topData.contentList.size(); i++) {
								if ("1".equals(tdb.topData.contentList.get(i).type)) {
									dlist.add(tdb.topData.contentList.get(i).imageList.bigImage);
									iviv[index].setVisibility(View.VISIBLE);
									//判断是否为空，然后以固定的大小显示出来
									if(tdb.topData.contentList.get(i).imageList!=null&&
											!TextUtils.isEmpty(tdb.topData.contentList.get(i).imageList.ImageWidth)&&
											!TextUtils.isEmpty(tdb.topData.contentList.get(i).imageList.ImageHeight)){
										// A negative width ends the whole callback here, so the
										// adapter is not refreshed for this reply.
										if(Integer.parseInt(tdb.topData.contentList.get(i).imageList.ImageWidth)<0)return;
										// Narrow images are shown at their reported pixel size
										// with optionsSmall.
										if(Integer.parseInt(tdb.topData.contentList.get(i).imageList.ImageWidth)<screenWidth){
											ImageLoader.getInstance().displayImage(
													tdb.topData.contentList.get(i).imageList.bigImage, iviv[index],optionsSmall);
											LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iviv[index].getLayoutParams();
											params.height=Integer.parseInt(tdb.topData.contentList.get(i).imageList.ImageHeight);
											params.width=Integer.parseInt(tdb.topData.contentList.get(i).imageList.ImageWidth);
											iviv[index].setLayoutParams(params);
										}else{
											// Wide images are scaled to screenWidth, with the
											// height rounded half up. With screenWidth 900, a
											// 1800x1200 image gives scale 0.5 and a 900x600 view.
											double picScale = screenWidth/Integer.parseInt(tdb.topData.contentList.get(i).imageList.ImageWidth);
											int picHeight = (int) ((Integer.parseInt(tdb.topData.contentList.get(i).imageList.ImageHeight)*picScale)+0.5);
											ImageLoader.getInstance().displayImage(
													tdb.topData.contentList.get(i).imageList.bigImage, iviv[index],optionsBig);
											LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iviv[index].getLayoutParams();
											params.height=picHeight;
											params.width=(int) screenWidth;
											iviv[index].setLayoutParams(params);
										}
									}
									//点击显示图片
									final int imgIndex = index;
									iviv[index].setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if(dlist!=null){
												Intent intent = new Intent(DetailsActivity.this,DetailsViewPagerActivity.class);
												intent.putExtra("Detailsdlist", dlist);
												intent.putExtra("index", imgIndex);
												// Request code 1 has no case in onActivityResult, so
												// the viewer's return only reaches the resultCode
												// check.
												startActivityForResult(intent, 1);//0是相机拍照的请求码
											}
										}
									});
									index++;
								}
							}
						} catch (Exception e) {
						}

						// The adapter is created on the first reply only; later replies just
						// notify it.
						if (adapter == null) {
							adapter = new FloorAdapter();
							lv_floor.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						// Selects row 2, the first floor below the list's header rows, so a jump
						// or reverse starts at the top of the new data.
						if(isTiaoZhuan){
							lv_floor.setSelection(2);
						}
						if(isDaoXu){
							lv_floor.setSelection(2);
						}
						isTiaoZhuan = false;
						isSend = false;
						isDaoXu = false;
					}else{
						isTiaoZhuan = false;
						isSend = false;
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Only isSend is reset on failure, so a pending jump or reverse flag carries over
				// to the next successful reply.
				showToast("网络异常，获取数据失败");
				isSend = false;
			}
		});
	}

	// Reports the whole topic. The floor popup's report path also passes postsId, P_tab, the
	// position and typeTorP 2.
	private void enterReport() {
		Intent intent = new Intent();
		intent.putExtra("bean", tdb);
		intent.putExtra("t_id", t_id);
		intent.putExtra("topicid", topicId);
		intent.setClass(this, ReportActivity.class);
		startActivity(intent);
	}

	// Shows one row per floor. When detailsList is empty, getCount still returns 1 and getView
	// hides that row's content, leaving one blank row.
	class FloorAdapter extends BaseAdapter {

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(DetailsActivity.this,
						R.layout.list_floor, null);

				holder = new ViewHolder();
				holder.iv_floor_user = (ImageView) convertView
						.findViewById(R.id.iv_userpic);
				holder.tv_floor_username = (TextView) convertView
						.findViewById(R.id.tv_username);
				holder.ivGenderpic = (ImageView) convertView
						.findViewById(R.id.iv_genderpic);
				holder.tvUserlevel = (TextView) convertView
						.findViewById(R.id.tv_userlevel);
				holder.tv_floornumber = (TextView) convertView
						.findViewById(R.id.tv_floornumber);
				holder.tv_commenttime = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tvFloortopicdetail = (TextView) convertView
						.findViewById(R.id.tv_floortopicdetail);
				holder.ivlf1 = (ImageView) convertView
						.findViewById(R.id.iv_lf1);
				holder.ivlf2 = (ImageView) convertView
						.findViewById(R.id.iv_lf2);
				holder.ivlf3 = (ImageView) convertView
						.findViewById(R.id.iv_lf3);
				holder.ll_lf1 = (LinearLayout) convertView
						.findViewById(R.id.ll_lf1);
				holder.ll_lf2 = (LinearLayout) convertView
						.findViewById(R.id.ll_lf2);
				holder.ll_lf3 = (LinearLayout) convertView
						.findViewById(R.id.ll_lf3);
				holder.ll_floorImage = (LinearLayout) convertView
						.findViewById(R.id.ll_floorImage);
				holder.tvPluser1 = (TextView) convertView
						.findViewById(R.id.tv_pluser1);
				holder.tvPluser2 = (TextView) convertView
						.findViewById(R.id.tv_pluser2);
				holder.tvPlparent1 = (TextView) convertView
						.findViewById(R.id.tv_plparent1);
				holder.tvPlparent2 = (TextView) convertView
						.findViewById(R.id.tv_plparent2);
				holder.tvPltime1 = (TextView) convertView
						.findViewById(R.id.tv_pltime1);
				holder.tvPltime2 = (TextView) convertView
						.findViewById(R.id.tv_pltime2);
				holder.tvPlcontent1 = (TextView) convertView
						.findViewById(R.id.tv_plcontent1);
				holder.tvPlcontent2 = (TextView) convertView
						.findViewById(R.id.tv_plcontent2);
				holder.tvPlmore = (TextView) convertView
						.findViewById(R.id.tv_plmore);
				holder.ivFloorHuifu = (ImageView) convertView
						.findViewById(R.id.iv_floor_huifu);
				holder.ll_detailsItem = (LinearLayout) convertView.findViewById(R.id.ll_detailsItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// With no floors, the single row exists only as an empty placeholder.
			if(detailsList.size()>0){
				holder.ll_detailsItem.setVisibility(View.VISIBLE);
				//用户头像
				try {
					ImageLoader.getInstance().displayImage(detailsList.get(position).user.Userhead, holder.iv_floor_user,optionsSmall);
				} catch (Exception e) {
				}
				//点击回复按钮弹出删除和举报
				holder.ivFloorHuifu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ad floors (isad "1") get no delete or report popup.
						try {
							//不是广告贴的情况下
							if (!"1".equals(detailsList.get(position).isad)) {
								int[] location = new int[2];
								v.getLocationOnScreen(location);
								int x = location[0];
								int y = location[1];
								showPop(v,x,y,position);
							}
						} catch (Exception e) {
						}
					}

				});
				//点击头像查看用户信息
				holder.iv_floor_user.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(getApplicationContext(), FriendMain.class);
							intent.putExtra("F_friend", Integer.parseInt(detailsList.get(position).user.UserId));
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				});
				//点击名字跳转到个人中心
				holder.tv_floor_username.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(getApplicationContext(), FriendMain.class);
							intent.putExtra("F_friend", Integer.parseInt(detailsList.get(position).user.UserId));
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				});
				//点击条目进入评论详情
				lv_floor.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The item listener is set on the whole list during row binding, and every
						// bind installs the same logic. List positions count two header rows
						// before the first floor.
						if(position<1){
							ll_tz.setVisibility(View.GONE);
							send_blog_tool.setVisibility(View.VISIBLE);
							hideSoftInputView();
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}else{
							try {
								// position - 2 maps the list row to its detailsList index. The
								// topic header gives index -1, whose exception is swallowed, so
								// tapping it does nothing here.
								if("1".equals(detailsList.get(position-2).isad)){
									showToast("该贴已不存在");
								}else{
									if(position!=0){
										Intent intent = new Intent(DetailsActivity.this, CommentDetails.class);
										intent.putExtra("T_ID", t_id);
										intent.putExtra("topicId", topicId);
										intent.putExtra("postsId", detailsList.get(position-2).id);
										intent.putExtra("P_tab", detailsList.get(position-2).P_tab);
										// Remembers the index so a result of 100 from
										// CommentDetails can re-fetch just this floor's page.
										positions = position-2;
										startActivityForResult(intent, 999);
										overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
									}
								}
							} catch (Exception e) {
							}
						}
					}
				});
				//楼层数据
				try {
					holder.tv_floor_username.setText(detailsList.get(position).user.Usernickname);
				} catch (Exception e1) {
				}
				try {
					holder.ivGenderpic.setVisibility(View.VISIBLE);
					if (detailsList.get(position).user.UserSex.equals("1")) {
						holder.ivGenderpic.setImageResource(R.drawable.woman);
					} else if(detailsList.get(position).user.UserSex.equals("0")){
						holder.ivGenderpic.setImageResource(R.drawable.man);
					}else{
						holder.ivGenderpic.setVisibility(View.GONE);
					}
				} catch (Exception e1) {
				}
				try {
					holder.tvUserlevel.setText("LV."+ detailsList.get(position).user.UserLeve);//设置等级
					holder.tv_floornumber.setText(detailsList.get(position).floorNum+"楼");//设置楼层
					holder.tv_commenttime.setText(detailsList.get(position).time);//设置时间
				} catch (Exception e) {
				}
				//评论内容
				String floorText = "";
				// Floor text items are joined without separators, unlike the header's
				// newline-joined text.
				for(int i = 0;i<detailsList.get(position).contentList.size();i++){
					if("0".equals(detailsList.get(position).contentList.get(i).type)){
						floorText += detailsList.get(position).contentList.get(i).content;
					}
				}
				SpannableStringBuilder sb = handler(holder.tvFloortopicdetail,floorText);
				holder.tvFloortopicdetail.setText(sb);
				//判断是否有图片
				holder.ll_lf1.setVisibility(View.GONE);
				// All image holders are hidden first, and a case below shows them only when every
				// field it needs is present.
				holder.ll_lf2.setVisibility(View.GONE);
				holder.ll_lf3.setVisibility(View.GONE);
				holder.ll_floorImage.setVisibility(View.GONE);
				// j counts the image items and k records their content indexes, up to three.
				int j=0;
				int k[] = new int[3];
				if(detailsList.get(position).contentList.size()>0){
					for(int i = 0;i<detailsList.get(position).contentList.size();i++){
						if("1".equals(detailsList.get(position).contentList.get(i).type)){
							j++;
							k[j-1]=i;
						}
					}
					// With one, two or three images, all of their URL and size fields must be
					// non-empty and the first width non-negative; otherwise that row shows no
					// images.
					if(j>0){
						switch (j) {
						case 1:
							holder.ll_lf1.setVisibility(View.GONE);
							holder.ll_lf2.setVisibility(View.GONE);
							holder.ll_lf3.setVisibility(View.GONE);
							//图片
							//如果图片的属性为0或大小为空，就直接隐藏图片框
							if(!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.bigImage)
									&&Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)>=0){
								// Same sizing as the header: native size below screenWidth,
								// otherwise scaled to screenWidth with the height rounded.
								if(Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)<screenWidth){
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[0]).imageList.bigImage, holder.ivlf1,optionsSmall);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf1.getLayoutParams();
									params.height=Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight);
									params.width=Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth);
									holder.ivlf1.setLayoutParams(params);
								}else{
									double picScale = screenWidth/Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth);
									int picHeight = (int) ((Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight)*picScale)+0.5);
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[0]).imageList.bigImage, holder.ivlf1,optionsBig);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf1.getLayoutParams();
									params.height=picHeight;
									params.width=(int) screenWidth;
									holder.ivlf1.setLayoutParams(params);
								}
								holder.ll_floorImage.setVisibility(View.VISIBLE);
								holder.ll_lf1.setVisibility(View.VISIBLE);
							}
							break;
						case 2:
							holder.ll_lf1.setVisibility(View.GONE);
							holder.ll_lf2.setVisibility(View.GONE);
							holder.ll_lf3.setVisibility(View.GONE);
							//图片
							if(!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.bigImage)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[1]).imageList.bigImage)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[1]).imageList.ImageHeight)
									&&Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)>=0){
								// The two-image case sizes each image separately, so one may be
								// native while the other is stretched.
								if(Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)<screenWidth){
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[0]).imageList.bigImage, holder.ivlf1,optionsSmall);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf1.getLayoutParams();
									params.height=Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight);
									params.width=Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth);
									holder.ivlf1.setLayoutParams(params);
								}else{
									double picScale = screenWidth/Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth);
									int picHeight = (int) ((Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight)*picScale)+0.5);
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[0]).imageList.bigImage, holder.ivlf1,optionsBig);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf1.getLayoutParams();
									params.height=picHeight;
									params.width=(int) screenWidth;
									holder.ivlf1.setLayoutParams(params);
								}
								if(Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth)<screenWidth){
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[1]).imageList.bigImage, holder.ivlf2,optionsSmall);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf2.getLayoutParams();
									params.height=Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageHeight);
									params.width=Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth);
									holder.ivlf2.setLayoutParams(params);
								}else{
									double picScale = screenWidth/Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth);
									int picHeight = (int) ((Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageHeight)*picScale)+0.5);
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[1]).imageList.bigImage, holder.ivlf2,optionsBig);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf2.getLayoutParams();
									params.height=picHeight;
									params.width=(int) screenWidth;
									holder.ivlf2.setLayoutParams(params);
								}

								holder.ll_floorImage.setVisibility(View.VISIBLE);
								holder.ll_lf1.setVisibility(View.VISIBLE);
								holder.ll_lf2.setVisibility(View.VISIBLE);
							}
							break;
						case 3:
							holder.ll_lf1.setVisibility(View.GONE);
							holder.ll_lf2.setVisibility(View.GONE);
							holder.ll_lf3.setVisibility(View.GONE);
							//图片
							if(!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[0]).imageList.bigImage)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[1]).imageList.ImageHeight)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[1]).imageList.bigImage)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[2]).imageList.ImageWidth)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[2]).imageList.ImageHeight)
									&&!TextUtils.isEmpty(detailsList.get(position).contentList.get(k[2]).imageList.bigImage)
									&&Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)>=0){
								// The three-image case repeats the per-image sizing for the third
								// slot.
								if(Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth)<screenWidth){
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[0]).imageList.bigImage, holder.ivlf1,optionsSmall);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf1.getLayoutParams();
									params.height=Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight);
									params.width=Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth);
									holder.ivlf1.setLayoutParams(params);
								}else{
									double picScale = screenWidth/Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageWidth);
									int picHeight = (int) ((Integer.parseInt(detailsList.get(position).contentList.get(k[0]).imageList.ImageHeight)*picScale)+0.5);
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[0]).imageList.bigImage, holder.ivlf1,optionsBig);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf1.getLayoutParams();
									params.height=picHeight;
									params.width=(int) screenWidth;
									holder.ivlf1.setLayoutParams(params);
								}
								if(Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth)<screenWidth){
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[1]).imageList.bigImage, holder.ivlf2,optionsSmall);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf2.getLayoutParams();
									params.height=Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageHeight);
									params.width=Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth);
									holder.ivlf2.setLayoutParams(params);
								}else{
									double picScale = screenWidth/Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageWidth);
									int picHeight = (int) ((Integer.parseInt(detailsList.get(position).contentList.get(k[1]).imageList.ImageHeight)*picScale)+0.5);
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[1]).imageList.bigImage, holder.ivlf2,optionsBig);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf2.getLayoutParams();
									params.height=picHeight;
									params.width=(int) screenWidth;
									holder.ivlf2.setLayoutParams(params);
								}
								if(Integer.parseInt(detailsList.get(position).contentList.get(k[2]).imageList.ImageWidth)<screenWidth){
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[2]).imageList.bigImage, holder.ivlf3,optionsSmall);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf3.getLayoutParams();
									params.height=Integer.parseInt(detailsList.get(position).contentList.get(k[2]).imageList.ImageHeight);
									params.width=Integer.parseInt(detailsList.get(position).contentList.get(k[2]).imageList.ImageWidth);
									holder.ivlf3.setLayoutParams(params);
								}else{
									double picScale = screenWidth/Integer.parseInt(detailsList.get(position).contentList.get(k[2]).imageList.ImageWidth);
									int picHeight = (int) ((Integer.parseInt(detailsList.get(position).contentList.get(k[2]).imageList.ImageHeight)*picScale)+0.5);
									ImageLoader.getInstance().displayImage(
											detailsList.get(position).contentList.get(k[2]).imageList.bigImage, holder.ivlf3,optionsBig);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivlf3.getLayoutParams();
									params.height=picHeight;
									params.width=(int) screenWidth;
									holder.ivlf3.setLayoutParams(params);
								}

								holder.ll_floorImage.setVisibility(View.VISIBLE);
								holder.ll_lf1.setVisibility(View.VISIBLE);
								holder.ll_lf2.setVisibility(View.VISIBLE);
								holder.ll_lf3.setVisibility(View.VISIBLE);
							}
							break;
						}
					}
				}
				// All comment preview views are hidden first, so a recycled row never keeps an
				// earlier floor's comments.
				holder.tvPluser1.setVisibility(View.GONE);
				holder.tvPluser2.setVisibility(View.GONE);
				holder.tvPlparent1.setVisibility(View.GONE);
				holder.tvPlparent2.setVisibility(View.GONE);
				holder.tvPlcontent1.setVisibility(View.GONE);
				holder.tvPlcontent2.setVisibility(View.GONE);
				holder.tvPltime1.setVisibility(View.GONE);
				holder.tvPltime2.setVisibility(View.GONE);
				holder.tvPlmore.setVisibility(View.GONE);
				//评论框需要根据字段判断是否有或隐藏
				if(detailsList.get(position).commentListNum>0){
					// Parallel arrays let the loop below fill comment line i into the matching
					// views.
					TextView tvPlusers[] = {holder.tvPluser1,holder.tvPluser2};
					TextView tvPlparents[] = {holder.tvPlparent1,holder.tvPlparent2};
					TextView tvPlcontents[] = {holder.tvPlcontent1,holder.tvPlcontent2};
					TextView tvPltimes[] = {holder.tvPltime1,holder.tvPltime2};

					if(detailsList.get(position).commentListNum==1){
						holder.tvPltime1.setText(detailsList.get(position).commentList.get(0).time);//评论的时间
						holder.tvPltime1.setVisibility(View.VISIBLE);
						SpannableStringBuilder sb2 = handler(holder.tvPlcontent1,detailsList.get(position).commentList.get(0).content+" ");
						holder.tvPlcontent1.setText(sb2);
						holder.tvPlcontent1.setVisibility(View.VISIBLE);
						//直接评论和回复他人分开处理
						if(detailsList.get(position).commentList.get(0).parentUser.UserId == 0){
							holder.tvPluser1.setText(detailsList.get(position).commentList.get(0).user.Usernickname+"："+" ");
							holder.tvPluser1.setVisibility(View.VISIBLE);
						}else{
							holder.tvPlparent1.setText(detailsList.get(position).commentList.get(0).parentUser.Usernickname+": ");
							holder.tvPlparent1.setVisibility(View.VISIBLE);
							holder.tvPluser1.setText(detailsList.get(position).commentList.get(0).user.Usernickname+" 回复："+" ");
							holder.tvPluser1.setVisibility(View.VISIBLE);
						}
					}else{
						// With two or more comments, exactly the first two are shown, and any
						// further comments only raise the "more" label.
						for(int i=0;i<2;i++){
							tvPltimes[i].setText(detailsList.get(position).commentList.get(i).time);
							tvPltimes[i].setVisibility(View.VISIBLE);
							SpannableStringBuilder sb3 = handler(tvPlcontents[i],detailsList.get(position).commentList.get(i).content+" ");
							tvPlcontents[i].setText(sb3);
							tvPlcontents[i].setVisibility(View.VISIBLE);
							//直接评论和回复他人分开处理
							if(detailsList.get(position).commentList.get(i).parentUser.UserId == 0){
								tvPlusers[i].setText(detailsList.get(position).commentList.get(i).user.Usernickname+"："+" ");
								tvPlusers[i].setVisibility(View.VISIBLE);
							}else{
								tvPlparents[i].setText(detailsList.get(position).commentList.get(i).parentUser.Usernickname+": ");
								tvPlparents[i].setVisibility(View.VISIBLE);
								tvPlusers[i].setText(detailsList.get(position).commentList.get(i).user.Usernickname+" 回复："+" ");
								tvPlusers[i].setVisibility(View.VISIBLE);
							}
						}
						// More than two comments shows the "more" label instead of further lines.
						if(detailsList.get(position).commentListNum>2){
							holder.tvPlmore.setVisibility(View.VISIBLE);
						}
					}
				}
			}else{
				holder.ll_detailsItem.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Reports one row when there are no floors, so the list always has an item to draw.
			return detailsList.size()>0?detailsList.size():1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	// Cached child views of one floor row, kept in the row's tag.
	static class ViewHolder {
		public LinearLayout ll_detailsItem;
		ImageView iv_floor_user;
		TextView tv_floor_username;
		ImageView ivGenderpic;
		TextView tvUserlevel;
		TextView tv_floornumber;
		TextView tv_commenttime;
		TextView tvFloortopicdetail;

		LinearLayout ll_lf1;
		LinearLayout ll_lf2;
		LinearLayout ll_lf3;
		LinearLayout ll_floorImage;

		ImageView ivlf1;
		ImageView ivlf2;
		ImageView ivlf3;

		TextView tvPluser1;
		TextView tvPluser2;
		TextView tvPlparent1;
		TextView tvPlparent2;
		TextView tvPltime1;
		TextView tvPltime2;
		TextView tvPlcontent1;
		TextView tvPlcontent2;
		TextView tvPlmore;

		ImageView ivFloorHuifu;

	}

	// Menu grid with one cell per entry in names. Each getView inflates a fresh cell; the grid has
	// only six.
	class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(DetailsActivity.this,
					R.layout.list_gridview, null);

			TextView tv_name = (TextView) view.findViewById(R.id.tv_home_item);
			ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_home_item);
			tv_name.setText(names[position]);
			iv_icon.setImageResource(icons[position]);

			return view;
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches every click this activity registered in onCreate by view id.
		switch (v.getId()) {
		//点击表情
		case R.id.image_face:
			hideSoftInputView();
			// Toggles the emoji panel. Closing it keeps the picture strip only while pictures are
			// attached.
			if (chat_face_container.getVisibility() == View.GONE) {
				hs_img_face.setVisibility(View.VISIBLE);
				chat_face_container.setVisibility(View.VISIBLE);
			} else {
				chat_face_container.setVisibility(View.GONE);
				if (imageCount>0) {
					hs_img_face.setVisibility(View.VISIBLE);
				}else{
					hs_img_face.setVisibility(View.GONE);
				}
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.btn_send:
			// Users who are not logged in go to the login screen and this activity finishes.
			boolean islogin = PrefUtils.getBoolean(this, "islogin", false);
			if (!islogin) {
				Intent intent = new Intent(this,LoginActivity.class);
				startActivity(intent);
				finish();
			}else{
				String usernickname = PrefUtils.getString(this, "usernickname", "");
				// A reply needs a stored nickname and non-blank text. The check order decides
				// which message appears first.
				if(TextUtils.isEmpty(usernickname) || "".equals(usernickname)){
					showToast("用户昵称不能为空，请及时设置");
				//判断发送到内容是否为空
				}else if (TextUtils.isEmpty(et_comment.getText().toString().trim())) {
					showToast("内容不能为空");
				} else {
					// ClickUtils.isFastClick throttles rapid sends before any request is made.
					if(ClickUtils.isFastClick()){
						showToast("发表太频繁，请稍后再试");
						return;
					}
					// stopSend ensures only one send runs at a time. The overlay shown next
					// swallows all touches until getSendData clears it.
					if(!stopSend){
						stopSend = true;
						rl_loading_view.setVisibility(View.VISIBLE);
						if(mBitmap!=null){
							mBitmap.recycle();
							mBitmap = null;
						}
						System.gc();
						// Builds the body from the composer and the attached pictures and posts
						// it.
						initData();
					}
				}
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
			//显示从哪获取图片
		case R.id.iv_xj_sendmblog: 
			if(chat_face_container.getVisibility()==View.VISIBLE){
				chat_face_container.setVisibility(View.GONE);
			}
			//判断图片个数
			if(imageCount<3){
				fl_content.setVisibility(View.GONE);
				showImageModule();
			}else{
				if(imageCount>0){
					hs_img_face.setVisibility(View.VISIBLE);
				}
				showToast("最多支持上传3张图片");
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			hideSoftInputView();
			break;
			//删除图片1
		case R.id.ll_delete_photo1:
			sendmblogImageView1.setBackgroundDrawable(null);
			// Slot 1 is always list index 0, because the lists are kept in slot order.
			picBytes.remove(0);
			picList.remove(0);
			picPath=null;
			ll_delete_photo1.setVisibility(View.GONE);
			imageCount--;
			if (imageCount==0) {
				hs_img_face.setVisibility(View.GONE);
			}
			break;
			//删除图片2
		case R.id.ll_delete_photo2:
			sendmblogImageView2.setBackgroundDrawable(null);
			picPath=null;
			ll_delete_photo2.setVisibility(View.GONE);
			// Slot 2's list index is 1 when slot 1 is occupied, otherwise 0.
			if(ll_delete_photo1.getVisibility()==View.VISIBLE){
				picBytes.remove(1);
				picList.remove(1);
			}else{
				picBytes.remove(0);
				picList.remove(0);
			}
			imageCount--;
			if (imageCount==0) {
				hs_img_face.setVisibility(View.GONE);
			}
			break;
			//删除图片3
		case R.id.ll_delete_photo3:
			sendmblogImageView3.setBackgroundDrawable(null);
			picPath=null;
			ll_delete_photo3.setVisibility(View.GONE);
			// Slot 3's index equals the number of occupied slots before it: 2 when both are
			// filled, 0 when neither is, otherwise 1. For example, with slots 1 and 3 filled,
			// deleting slot 3 removes index 1.
			if(ll_delete_photo1.getVisibility()==View.VISIBLE&&ll_delete_photo2.getVisibility()==View.VISIBLE){
				picBytes.remove(2);
				picList.remove(2);
			}else if(ll_delete_photo1.getVisibility()==View.GONE&&ll_delete_photo2.getVisibility()==View.GONE){
				picBytes.remove(0);
				picList.remove(0);
			}else{
				picBytes.remove(1);
				picList.remove(1);
			}
			imageCount--;
			if (imageCount==0) {
				hs_img_face.setVisibility(View.GONE);
			}
			break;
		case R.id.tv_fromCamera:
			// Goes through the message handler, which opens the camera screen and closes the
			// chooser.
			handler.sendEmptyMessage(2); 
			hideImageModule();
			break;

		case R.id.tv_fromGallery:
			// Message 3 opens the gallery picker and closes the chooser.
			handler.sendEmptyMessage(3);				
			break;

		case R.id.tv_cancel:
			// Cancelling restores the composer and shows the picture strip only if pictures
			// remain.
			fl_content.setVisibility(View.VISIBLE);
			hideImageModule();
			if(imageCount>0){
				hs_img_face.setVisibility(View.VISIBLE);
				ll_content_image.setVisibility(View.VISIBLE);
			}else{
				ll_content_image.setVisibility(View.GONE);
			}
			break;	
		case R.id.ib_details_arrows_left:
			// Leaves with the back-style transition animation.
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		case R.id.bt_menu:
			ll_tz.setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			chat_face_container.setVisibility(View.GONE);
			// Closes the jump bar and emoji panel before opening the menu, so only one overlay is
			// visible.
			showPopwindow();
			break;
		}
	}

	// Builds a fresh menu popup on each call. Reverse and jump run for anyone; collect, pin,
	// report and delete require login; a logged-out user gets a toast for those and silence for
	// reverse and jump.
	private void showPopwindow() {
		//获取popwindow的布局
		View v = LayoutInflater.from(mContext).inflate(R.layout.gridview , null);
		//初始化控件
		mGridView=(GridView) v.findViewById(R.id.gridview);
		//设置适配器
		mGridView.setAdapter(new GridViewAdapter());
		//条目被点击的监听
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the names array: 0 collect, 1 pin, 2 jump, 3 report, 4 reverse,
				// 5 delete.
				switch (position) {
				case 4:
					dxCount++;
					// Parity picks the order: the first tap gives dxCount 1, so ordinal 2
					// (reverse), and the second tap returns to 1.
					if(dxCount%2==0){
						ordinal = 1;
					}else{
						ordinal = 2;
					}
					isDaoXu = true;
					startIndex = 1;
					linkServer(true);
					pop.dismiss();
					break;
				case 2:
					//popwindow消失
					pop.dismiss();
					//跳转布局显示
					ll_tz.setVisibility(View.VISIBLE);
					ll_content_image.setVisibility(View.GONE);
					send_blog_tool.setVisibility(View.GONE);
					// The page total shown uses the same rule as load-more. num 41 shows 3 pages.
					if(tdb!=null&&!TextUtils.isEmpty(tdb.topData.num)&&tdb.postsList!=null&&tdb.postsList.size()>0){
						if(Integer.parseInt(tdb.topData.num)%20==0){
							//显示页数
							tv_pageTotle.setText("(共  "+Integer.parseInt(tdb.topData.num)/20+"  页)");
						}else{
							//显示页数
							tv_pageTotle.setText("(共  "+(Integer.parseInt(tdb.topData.num)/20+1)+"  页)");
						}
					}
					//为跳转按钮设置监听
					btnTiaozhuan.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//获取et的文本
							String etstr = etTiaozhuan.getText().toString().trim();
							if(TextUtils.isEmpty(etstr)){
								showToast("请输入跳转页码");
							}else{
								//转换成页码
								pageNumber = Integer.parseInt(etstr);
								if(tdb!=null&&!TextUtils.isEmpty(tdb.topData.num)){
									if(tdb!=null&&tdb.postsList!=null&&tdb.postsList.size()>=0){
										// A topic with fewer than 20 floors counts as too few
										// pages to jump.
										if(Integer.parseInt(tdb.topData.num)/20<1){
											showToast("现有页码数量过少");
											etTiaozhuan.setText("");
										}else{
											// Valid pages run from 1 to the page total. The
											// request clears the list, so firstPage becomes the
											// chosen page.
											if(Integer.parseInt(tdb.topData.num)%20==0){
												if(pageNumber>=1 && pageNumber<=Integer.parseInt(tdb.topData.num)/20){
													isTiaoZhuan = true;
													//网络请求跳转数据
													startIndex = pageNumber;
													pageSize = 20;
													linkServer(true);
												}else{
													showToast("超出范围");
													etTiaozhuan.setText("");
												}
											}else{
												if(pageNumber>=1 && pageNumber<=(Integer.parseInt(tdb.topData.num)/20)+1){
													isTiaoZhuan = true;
													//网络请求跳转数据
													startIndex = pageNumber;
													pageSize = 20;
													linkServer(true);
												}else{
													showToast("超出范围");
													etTiaozhuan.setText("");
												}
											}
										}
									}else{
										showToast("现有页码数量过少");
										etTiaozhuan.setText("");
									}
								}
							}
						}
					});
					break;
				}
				// Reverse and jump have already run above; the remaining actions need a logged-in
				// user.
				if(PrefUtils.getBoolean(getApplicationContext(), "islogin", false)){
					switch (position) {
					case 1:
						pop.dismiss();
						// Pinning first asks for confirmation in a dialog built from the card
						// layout.
						View views = View.inflate(DetailsActivity.this, R.layout.dialog_zhidingka, null);
						AlertDialog.Builder builder = new Builder(DetailsActivity.this);
						builder.setTitle("提示");
						builder.setView(views);
						builder.setCancelable(false).setPositiveButton("是",new DialogInterface.OnClickListener() {  
							@Override  
							public void onClick(DialogInterface dialog, int id) {  
								linkServerZhiDing();
								dialog.dismiss();
							}  
						}).setNegativeButton("否",  
								new DialogInterface.OnClickListener() {  
							@Override  
							public void onClick(DialogInterface dialog, int id) {  
								dialog.dismiss();  
							}  
						});  

						AlertDialog alert = builder.create();  
						alert.show(); 
						break;
					case 0:
						// Checks the user's collection for this topic before adding it.
						linkServerOldSC();
						pop.dismiss();
						break;
					case 3:
						// The popup closes before the login check, so a failed check still closes
						// the menu.
						pop.dismiss();
						//判断是否登录
						boolean islogin = PrefUtils.getBoolean(DetailsActivity.this, "islogin", false);
						if (!islogin) {
							Utils.showToast(DetailsActivity.this, "请登陆后举报");
							return;
						}
						//举报的界面
						enterReport();
						break;
					case 5:
						//如果不是管理员则不能删除
						try {
							Boolean isadmin = false;
							// Deleting the topic needs the stored user id to be an admin or the
							// topic author, with the same loop-bound check as deleting a floor.
							for(int x=0;x<adminID.length;x++){
								String userid = PrefUtils.getString(DetailsActivity.this, "userid", "1");
								if(adminID[x].equals(userid)||userid.equals(tdb.topData.user.UserId)){
									isadmin = true;
									break;
								}
							}
							if(!isadmin){
								Utils.showToast(DetailsActivity.this, "此功能只对管理员开放");
								return;
							}
							//删除帖子
							linkServerDelTopic();
						} catch (Exception e) {
						}
						break;
					}
				}else{
					if(position == 2 || position == 4){
						return;
					}else{
						Utils.showToast(DetailsActivity.this, "使用此功能\n需要您登陆账号");
					}
				}

			}

		});
		//创建popwindow
		pop = new PopupWindow(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		// A focusable popup takes key and touch focus, so Back closes it first.
		pop.setFocusable(true);//获取焦点
		// A background drawable is required for outside touches to dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());//设置透明背景
		//设置pop显示位置
		if(pop!=null && pop.isShowing()){
			pop.dismiss();
		}else{
			View vv = findViewById(R.id.rl_title);
			pop.showAsDropDown(vv, 0, 0);
		}
	}
	//删除帖子的网络请求
	protected void linkServerDelTopic() {
		// Delete-topic request: code "10020" with the stored id and MD5 password. A JSON failure
		// returns before anything is sent.
		JSONObject json = new JSONObject();
		try {
			json.put("code", "10020");
			json.put("T_ID", t_id);
			json.put("topicId", topicId);
			json.put("userId", PrefUtils.getString(DetailsActivity.this, "userid", "1"));
			json.put("pwd", PrefUtils.getString(DetailsActivity.this, "md5password", "1"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String url = "http://forum.example/Edit.ashx";
		callServiceDelTopic(url, json);
	}
	// On resultCode "1", returns result code 4 to the launching activity and closes this screen.
	// Any other code only shows the server text.
	private void callServiceDelTopic(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String json = responseInfo.result;
					if(TextUtils.isEmpty(json) ||"".equals(json)){
						return;
					}
					try {
						JSONObject jo  = new JSONObject(json);
						String resultCode = jo.getString("resultCode");
						if("1".equals(resultCode)){
							Utils.showToast(DetailsActivity.this, jo.getString("result"));
							Intent intent = new Intent();
							setResult(ISDELETE, intent);
							finish();
						}else{
							Utils.showToast(DetailsActivity.this, jo.getString("result"));	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("Fail::::::::::::::::", msg);
			}
		});
	}

	private void linkServerZhiDing() {
		// Pin request under code "090008": data names the card (pid "5"), the topic author, the
		// theme and topic ids.
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			String uid = PrefUtils.getString(getApplicationContext(), "userid", "0");
			json.put("requestCode", "090008");
			// json1 is attached before it is filled. org.json keeps the reference, so the later
			// puts still appear in the serialized body.
			json.put("data", json1);
			json1.put("uid", uid);
			json1.put("pid", "5");
			json1.put("totype", 1);
			json1.put("usedusrid", tdb.topData.user.UserId);
			json1.put("themeid", t_id);
			json1.put("topicid", topicId);
			json1.put("otherdata", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://community.example/appapi.ashx";
		callServiceZhiDing(url, json);
	}
	// responseCode "1" shows the message and reloads page one, "-1" only shows it, "0" offers to
	// buy a card, and other codes are ignored.
	private void callServiceZhiDing(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String json = responseInfo.result;
					if(TextUtils.isEmpty(json)){
						return;
					}
					try {
						JSONObject jo  = new JSONObject(json);
						String resultCode = jo.getString("responseCode");
						if("1".equals(resultCode)){
							Utils.showToast(DetailsActivity.this, jo.getString("message"));
							startIndex = 1;
							linkServer(true);
						}else if("-1".equals(resultCode)){
							Utils.showToast(DetailsActivity.this, jo.getString("message"));
						}else if("0".equals(resultCode)){
							// With no card left, confirming buys one through getGouMaiZhiDingData,
							// whose success calls linkServerZhiDing again.
							AlertDialog.Builder builder = new Builder(DetailsActivity.this);  
							builder.setTitle("提示");  
							builder.setMessage("置顶卡数量为0，购买置顶卡将消耗1500乐豆，是否立即购买并使用？").setCancelable(false).setPositiveButton("购买",new DialogInterface.OnClickListener() {  
								@Override  
								public void onClick(DialogInterface dialog, int id) {  
									dialog.dismiss();
									String uid = PrefUtils.getString(DetailsActivity.this, "userid", "");
									// The uid falls back to an empty string here, unlike the "0"
									// default in linkServerZhiDing.
									getGouMaiZhiDingData("http://community.example/appapi.ashx", parseGouMaiZhiDingJson(uid));
									dialog.dismiss();
								}  
							}).setNegativeButton("取消",  
									new DialogInterface.OnClickListener() {  
										@Override  
										public void onClick(DialogInterface dialog, int id) {  
											dialog.dismiss();  
										}  
									});  

							AlertDialog alert = builder.create();  
							alert.show(); 
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}
	// Purchase body reusing request code "090002" with pid "5", count 1, use 1 and a target id of
	// 0.
	private JSONObject parseGouMaiZhiDingJson(String uid) {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			json.put("requestCode", "090002");
			json.put("data", json1);
			json1.put("uid", uid);
			json1.put("pid", "5");
			json1.put("count", "1");
			json1.put("use", "1");//是否使用（0：不使用 1：使用）
			json1.put("usedusrid", 0);//如果购买立即使用，这里填写被使用人ID

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	// Posts the card purchase. responseCode "0" shows a failure toast after 1000 ms, "1" retries
	// the pin so the new card is used, and other codes show the server message.
	private void getGouMaiZhiDingData(String url, JSONObject json) {
		if(!TextUtils.isEmpty(url)){
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject replyJson = new JSONObject(responseInfo.result);
						String flag = replyJson.getString("responseCode");
						if("0".equals(flag)){
							// The toast is posted on a new Handler with a one-second delay instead
							// of shown at once.
							new Handler().postDelayed(new Runnable() {
								@SuppressLint("ShowToast")
								@Override
								public void run() {
									Toast.makeText(DetailsActivity.this, "网络异常，购买失败", Toast.LENGTH_SHORT).show();
								}
							}, 1000);
							return;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						JSONObject jo  = new JSONObject(responseInfo.result);
						String resultCode = jo.getString("responseCode");
						if("1".equals(resultCode)){
							linkServerZhiDing();
						}else{

							showToast(jo.getString("message"));

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {

					showToast("网络异常，不能购买道具...");
				}
			});
		}else{

			showToast("网络异常，不能购买道具...");
		}
	}

	// Fetches the user's collection, one page of up to 1000 entries under code "10008", to detect
	// duplicates before collecting.
	protected void linkServerOldSC() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", "10008");
			json.put("userId", PrefUtils.getString(DetailsActivity.this, "userid", "1"));
			json.put("page", "1");
			json.put("pageCount", "1000");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String url = "http://forum.example/Data.ashx";
		callServiceOldSC(url, json);
	}

	// An empty reply counts as an empty collection and collects directly. A parse failure does
	// nothing. Otherwise an entry matching both themeId == t_id and postsId == topicId blocks the
	// collect with a duplicate toast.
	private void callServiceOldSC(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String json = responseInfo.result;
					if(TextUtils.isEmpty(json) ||"".equals(json)){
						linkServerSC();
						return;
					}
					try {
						Gson gson = new Gson();
						tcb = gson.fromJson(json, TopicCollectBean.class);
					} catch (Exception e) {
						return;
					}
					Boolean SC = true;
					for(int i=0;i<tcb.list.size();i++){
						// Only entries within the 1000 fetched are compared.
						if(tcb.list.get(i).themeId.equals(t_id)&&tcb.list.get(i).postsId.equals(topicId)){
							Utils.showToast(DetailsActivity.this, "话题不可重复收藏！");
							SC=false;
							break;
						}
					}
					if(SC){
						linkServerSC();
					}
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("Fail::::::::::::::::", msg);
			}
		});
	}
	//收藏网络请求
	private void linkServerSC() {
		// Collect request under code "10006".
		JSONObject json = new JSONObject();
		try {
			json.put("T_ID", t_id);
			json.put("topicId", topicId);
			json.put("userId", PrefUtils.getString(getApplicationContext(), "userid", "1"));
			json.put("code", "10006");		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/edit.ashx";
		callServiceSC(url, json);
	}
	// Both result codes show the server's result text; only the JSON parsing can fail silently.
	private void callServiceSC(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				try {
					JSONObject jo  = new JSONObject(json);
					if("1".equals(jo.getString("resultCode"))){
						Utils.showToast(getApplicationContext(), jo.getString("result"));	
					}else{
						Utils.showToast(getApplicationContext(), jo.getString("result"));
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

	// Initializes ShareSDK and opens its one-key share panel filled with fixed title, text, image
	// path, link and site fields.
	@SuppressLint("SdCardPath") 
	@SuppressWarnings("deprecation")
	protected void Share() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 标题
		oks.setTitle(getString(R.string.share));
		// 标题的网络链接
		oks.setTitleUrl("http://sharesdk.cn");
		// 分享文本
		oks.setText("我是分享文本");
		// 图片的本地路径
		oks.setImagePath("/sdcard/test.jpg");
		// 分享链接
		oks.setUrl("http://sharesdk.cn");
		// 对这条分享的评论
		oks.setComment("我是测试评论文本");
		// 分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// 分享此内容的网站地址
		oks.setSiteUrl("http://sharesdk.cn");

		// 启动分享GUI
		oks.show(this);
	}

	// Entry point of a send; a null body from parseSendJson makes getSendData report failure and
	// clear stopSend.
	public void initData() {
		String url = "http://forum.example/Edit.ashx";
		getSendData(url, parseSendJson());
	}

	private void saveImageToBytes(String picPath2) {
		// A bounds-only decode returns no bitmap, only outWidth and outHeight.
		opts.inJustDecodeBounds = true;
		try {
			bitmap = BitmapFactory.decodeFile(picPath2,opts);//转换成bitmap
			int width = opts.outWidth;
			int height = opts.outHeight;
			// Target size for upload: narrow pictures keep their size. With screenWidth 900, a
			// 3000x4000 picture gives maxWidth 900 and maxHeight 4000 * 900 / 3000 + 0.5 = 1200.
			if(width<screenWidth){
				maxWidth = width;
				maxHeight = height;
			}else{
				maxWidth = (int) screenWidth;
				maxHeight = (int) (((height * screenWidth) / width) + 0.5);
			}
			// Compresses to at most maxSize bytes. Any exception skips the add, leaving picBytes
			// one shorter than picList.
			byte[] pathToByte = FileHelper.pathToByte(picPath2,maxHeight, maxWidth,maxSize);
			// Inserted at the first free slot's index, so picBytes keeps the slot order.
			picBytes.add(firstEmptySlot(), pathToByte);
		} catch (Exception e) {
		}
		// With bounds-only decoding, bitmap is normally null, and this release does nothing.
		if(bitmap!=null){
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
	}

	// Decodes a small preview and puts it into the first free slot, incrementing imageCount. A
	// zero-length file, a rotation lookup of -1 or a decode failure leaves every slot unchanged.
	private void readPic(String picPath2) {
		if(!TextUtils.isEmpty(picPath2)){
			File file = new File(picPath2);
			// Previews get a 10 * 1024 = 10240-byte budget, far below the upload budget, and reuse
			// the upload target size.
			int mSize = 10*1024;
			if(file.length()<=0){
				showToast("图片有问题");
			}else{
				// A rotation read of -1 skips the preview without a message.
				if(FileUtil.readPictureDegree(picPath2)!=-1){
					try {
						previewOpts.inJustDecodeBounds = false;
						byte[] pathToByte = FileHelper.pathToByte(picPath2, maxHeight, maxWidth,mSize);
						if(mBitmap!=null){
							mBitmap.recycle();
							mBitmap = null;
						}
						mBitmap = BitmapFactory.decodeByteArray(pathToByte, 0, pathToByte.length, previewOpts);
					} catch (Exception e) {
						showToast("图片太大");
						e.printStackTrace();
						return;
					}
					// Slots fill in order 1, 2, 3; a slot is free when its delete button is
					// hidden.
					if(ll_delete_photo1.getVisibility()==View.GONE){
						sendmblogImageView1.setBackgroundDrawable(new BitmapDrawable(mBitmap));
						ll_delete_photo1.setVisibility(View.VISIBLE);
						imageCount++;
						// Nulled after hand-off so recycling mBitmap elsewhere never frees a
						// bitmap a slot still shows.
						mBitmap = null;
					}else if (ll_delete_photo1.getVisibility()==View.VISIBLE&&ll_delete_photo2.getVisibility()==View.GONE) {
						sendmblogImageView2.setBackgroundDrawable(new BitmapDrawable(mBitmap));
						ll_delete_photo2.setVisibility(View.VISIBLE);
						imageCount++;
						mBitmap = null;
					}else if (ll_delete_photo1.getVisibility()==View.VISIBLE&&ll_delete_photo2.getVisibility()==View.VISIBLE&& ll_delete_photo3.getVisibility()==View.GONE) {
						sendmblogImageView3.setBackgroundDrawable(new BitmapDrawable(mBitmap));
						ll_delete_photo3.setVisibility(View.VISIBLE);
						imageCount++;
						mBitmap = null;
					}
				}
			}
		}
	}

	private JSONObject parseSendJson() {
		// The options are reused for bounds-only reads of each attached path.
		opts.inJustDecodeBounds = true;
		String result="";
		String PictureList=null;
		String PictureSizeList=null;
		//图片拼接成json串
		switch (imageCount) {
		// Reads each picture's pixel size from its file, not from the compressed bytes, for the
		// size list.
		case 1:
			if(picBytes!=null&&picList!=null&&picBytes.get(0)!=null&&picList.get(0)!=null){
				try {
					BitmapFactory.decodeFile(picList.get(0),opts);//只读取图片宽高
					width1 = opts.outWidth;
					height1 = opts.outHeight;
				} catch (Exception e) {
				}
			}
			break;
		case 2:
			if(picBytes!=null&&picList!=null&&picBytes.get(0)!=null&&picBytes.get(1)!=null&&picList.get(0)!=null&&picList.get(1)!=null){
				try {
					BitmapFactory.decodeFile(picList.get(0),opts);
					width1 = opts.outWidth;
					height1 = opts.outHeight;
					BitmapFactory.decodeFile(picList.get(1), opts);
					width2 = opts.outWidth;
					height2 = opts.outHeight;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 3:
			if(picBytes!=null&&picList!=null&&picBytes.get(0)!=null&&picBytes.get(1)!=null&&picBytes.get(2)!=null&&picList.get(0)!=null&&picList.get(1)!=null&&picList.get(2)!=null){
				try {
					BitmapFactory.decodeFile(picList.get(0), opts);
					width1 = opts.outWidth;
					height1 = opts.outHeight;
					BitmapFactory.decodeFile(picList.get(1), opts);
					width2 = opts.outWidth;
					height2 = opts.outHeight;
					BitmapFactory.decodeFile(picList.get(2), opts);
					width3 = opts.outWidth;
					height3 = opts.outHeight;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		}

		if(imageCount==1){
			if(picBytes!=null&&picList!=null&&picBytes.get(0)!=null){
				// NO_WRAP keeps each Base64 string on one line, so it can sit inside the
				// hand-built JSON text.
				result = Base64.encodeToString(picBytes.get(0), Base64.NO_WRAP);
				PictureList = "[\""+result+"\"]";
				// Sizes are "width-height" strings in the same order, for example ["900-1200"].
				PictureSizeList = "[\""+width1 +"-"+height1 +"\"]";
			}
		}else if(imageCount==2){
			if(picBytes!=null&&picList!=null&&picBytes.get(0)!=null&&picBytes.get(1)!=null){
				result = Base64.encodeToString(picBytes.get(0), Base64.NO_WRAP)+"\",\""
						+Base64.encodeToString(picBytes.get(1), Base64.NO_WRAP);
				PictureList = "[\""+result+"\"]";
				PictureSizeList = "[\""+width1+"-"+height1 +"\",\""+width2+"-"+height2 +"\"]";
			}
		}else if(imageCount==3){
			if(picBytes!=null&&picList!=null&&picBytes.get(0)!=null&&picBytes.get(1)!=null&&picBytes.get(2)!=null){
				result = Base64.encodeToString(picBytes.get(0), Base64.NO_WRAP)+"\",\""
						+Base64.encodeToString(picBytes.get(1), Base64.NO_WRAP)+"\",\""
						+Base64.encodeToString(picBytes.get(2), Base64.NO_WRAP);
				PictureList = "[\""+result+"\"]";
				PictureSizeList = "[\""+width1+"-"+height1 +"\",\""+width2+"-"+height2 +"\",\""+width3+"-"+height3 +"\"]";
			}
		}
		// result still holds the initial literal when no image branch ran, so empty list texts are
		// sent instead of null.
		if(result==""){
			PictureList="[]";
			PictureSizeList="[]";
		}
		//处理发送JSON
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String userid = PrefUtils.getString(this, "userid", "");
		// The topic ids are read from the intent again here instead of from the fields.
		String T_ID = getIntent().getStringExtra("t_id");
		String topicId = getIntent().getStringExtra("topicId");
		String clientid = "2";
		String code = "20001";
		String detail = et_comment.getText().toString();
		String Parentdetail = null;
		// A topic without a title yields no body, and getSendData then reports a failed send.
		if(!TextUtils.isEmpty(tdb.topData.title)){
			Parentdetail = tdb.topData.title;
		}else{
			return null;
		}
		try {
			json.put("code", code);
			json.put("T_ID", T_ID);
			json.put("topicId", topicId);
			json.put("userId", userid);
			json.put("useduserId", tdb.topData.user.UserId);
			json.put("clientid", clientid);
			json.put("Parentdetail", Parentdetail);
			// The detail text gets a fixed marker string appended once per attached picture, so
			// the marker count matches the number of pictures.
			if(imageCount==1){
				if(picBytes!=null&&picList!=null){
					json.put("detail", detail+"№てimgて№");
				}else{
					json.put("detail", detail);
				}
			}else if(imageCount==2){
				if(picBytes!=null&&picList!=null){
					json.put("detail", detail+"№てimgて№"+"№てimgて№");
				}else{
					json.put("detail", detail);
				}
			}else if(imageCount==3){
				if(picBytes!=null&&picList!=null){
					json.put("detail", detail+"№てimgて№"+"№てimgて№"+"№てimgて№");
				}else{
					json.put("detail", detail);
				}
			}else{
				json.put("detail", detail);
			}
			// Both lists go in as strings holding array text, not as JSON arrays.
			json.put("PictureList", PictureList);
			json.put("PictureSizeList", PictureSizeList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// Stores the path at the first free slot's index, matching where saveImageToBytes put the
	// bytes.
	private ArrayList<String> savaPicpath(String picPath2) {
		picList.add(firstEmptySlot(), picPath2);
		return picList;
	}
	//没能显示的图片（readPic提前返回）不占位，把它的条目再拿出来
	private void dropPictureWithoutSlot() {
		// Runs after readPic. If no slot was filled, the lists are longer than imageCount and the
		// entry just inserted at the still-free slot's index is removed.
		if(picBytes.size()>imageCount){
			picBytes.remove(firstEmptySlot());
		}
		if(picList.size()>imageCount){
			picList.remove(firstEmptySlot());
		}
	}
	//新图片放进第一个空位，在列表中排在它前面的已有图片之后
	private int firstEmptySlot() {
		// Index of the first hidden delete button: 0 for slot 1, 1 for slot 2, otherwise 2. With
		// slot 1 filled and slot 2 free, it returns 1.
		return ll_delete_photo1.getVisibility()==View.GONE ? 0 : ll_delete_photo2.getVisibility()==View.GONE ? 1 : 2;
	}
	//上传网络请求
	private void getSendData(String url, JSONObject json) {
		// Posts the reply. responseCode "0" shows a failure after 1500 ms. resultCode "1" clears
		// the composer and attachments and starts linkServerFS, and every outcome hides the
		// overlay and releases stopSend.
		if(!TextUtils.isEmpty(url) && json!=null){
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString(),"utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@SuppressLint("NewApi") 
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// A null body leaves the overlay up and stopSend set.
					if(responseInfo.result!=null){
						try {
							JSONObject replyJson = new JSONObject(responseInfo.result);
							String flag = replyJson.getString("responseCode");
							// A delayed failure keeps the overlay up for another 1.5 seconds
							// before releasing the send guard.
							if("0".equals(flag)){
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										showToast("网络请求失败，请稍后再试");
										rl_loading_view.setVisibility(View.GONE);
										stopSend = false;
									}
								}, 1500);
								return;
							}
						} catch (JSONException e1) {
							showToast("网络请求失败，请稍后再试");
							rl_loading_view.setVisibility(View.GONE);
							stopSend = false;
						}
						try {
							JSONObject replyJson = new JSONObject(responseInfo.result);
							// Success empties all three slots and both lists together so the
							// slot-order invariant restarts from empty.
							if("1".equals(replyJson.getString("resultCode"))){
								//清空数据
								rl_loading_view.setVisibility(View.GONE);
								chat_face_container.setVisibility(View.GONE);
								ll_content_image.setVisibility(View.GONE);
								sendmblogImageView1.setBackground(null);
								sendmblogImageView2.setBackground(null);
								sendmblogImageView3.setBackground(null);
								ll_delete_photo1.setVisibility(View.GONE);
								ll_delete_photo2.setVisibility(View.GONE);
								ll_delete_photo3.setVisibility(View.GONE);
								hs_img_face.setVisibility(View.GONE);
								imageCount = 0;
								picPath = null;
								if(picBytes!=null){
									picBytes.clear();
								}
								if(picList!=null){
									picList.clear();
								}
								et_comment.setText("");
								showToast(replyJson.getString("result"));
								mInputMethodManager.hideSoftInputFromWindow(et_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								//更新界面数据
								isSend = true;
								// isSend is set first so the follow-up data reply merges the new
								// floor instead of appending a whole page.
								linkServerFS();
								stopSend = false;
								if(mBitmap!=null){
									mBitmap.recycle();
									mBitmap = null;
								}
							}else{
								showToast(replyJson.getString("result"));
								rl_loading_view.setVisibility(View.GONE);					
								stopSend = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							rl_loading_view.setVisibility(View.GONE);
							stopSend = false;
						}
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					showToast("网络请求失败，请稍后再试");
					rl_loading_view.setVisibility(View.GONE);
					stopSend = false;
				}
			});
		}else{
			showToast("网络请求失败，请稍后再试");
			rl_loading_view.setVisibility(View.GONE);
			stopSend = false;
		}
	}
	//刷新界面数据的网络请求
	private void linkServerFS() {
		// Requests one floor of page one; only topData.num is needed to locate the new floor.
		JSONObject json = new JSONObject();
		try {
			json.put("T_ID", t_id);
			json.put("code", code);
			json.put("ordinal", ordinal);
			json.put("page", 1);
			// pageCount 1 keeps this request small.
			json.put("pageCount", 1);
			json.put("topicId", topicId);
			json.put("userId", useduserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/Data.ashx";
		callServiceFS(url, json);
	}
	//刷新界面数据的网络请求
	private void callServiceFS(String url, JSONObject json) {
		// Compares the server's last floor with the last loaded one. If both are on the same page
		// and the server has more, that page is re-fetched and its last floor appended. Reverse
		// order reloads from page one, and any other case refreshes through the normal path.
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
					showToast("网络不稳定或该数据已不存在");
				}else{
					String result = responseInfo.result;
					if (!TextUtils.isEmpty(result)) {
						tdbfs = new TopicDetailsBean();
						try {
							JSONObject replyJson = new JSONObject(result);
							String flag = replyJson.getString("responseCode");
							if("0".equals(flag)){
								return;
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						Gson gson = new Gson();
						try {
							//解析帖子数据
							tdbfs = gson.fromJson(result, TopicDetailsBean.class);
							// Index of the newest floor, taken as num - 2. For example, num 46
							// gives 44.
							int lastposition =Integer.parseInt(tdbfs.topData.num)-2;//获取发送后服务器中该贴的最后一楼的position
							// Absolute index of the last loaded floor. With firstPage 1 and 44
							// floors, it is 43.
							int nowlastposition = (firstPage-1)*20+detailsList.size()-1;//获取现有数据中最后一楼的position（列表从firstPage页开始）
							int pageth1;
							int pageth2;
							// Same page formula as the delete path: index 44 gives 45 % 20 = 5, so
							// page 45/20 + 1 = 3, and index 43 is on page 3 as well.
							if(lastposition<=19){
								pageth1 = 1;
							}else{
								if((lastposition+1)%20!=0){
									pageth1=(lastposition+1)/20+1;
								}else{
									pageth1=(lastposition+1)/20;
								}
							}
							if(nowlastposition<=19){
								pageth2 = 1;
							}else{
								if((nowlastposition+1)%20!=0){
									pageth2=(nowlastposition+1)/20+1;
								}else{
									pageth2=(nowlastposition+1)/20;
								}
							}
							//判断得到的两个position是否在同一页中，在的话就直接只更新当前页，不用更新全局数据
							//（只看楼主时别人的回复不增加楼层；倒序时新楼层在第一页最前，从第一页重新加载）
							if(ordinal==2){
								// In reverse order, the new floor is first on page one, so the
								// flag is dropped and the list reloads from the start.
								isSend = false;
								startIndex = 1;
								linkServer(true);
							}else if(pageth1==pageth2&&lastposition>nowlastposition){
								// Same page with a newer floor on the server means the new reply
								// sits on the last loaded page; callService then appends only its
								// last entry.
								lastpage = true;//设置该页为最后一页
								pageth = pageth1;
								Log.e("lastpage", ""+pageth);
								linkServerSL();
							}else{
								// With isSend still set, callService adds no floors from this
								// reply and only refreshes the header and counters.
								linkServer(false);
							}
						} catch (Exception e) {
							Utils.showToast(DetailsActivity.this, "删除失败");
							return;
						}
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Utils.showToast(DetailsActivity.this, "删除失败");
			}
		});
	}
	//从拍照获取图片
	private void showCamera() {
		// The camera screen returns the saved file path in the "picPath" extra under request code
		// 0.
		Intent intent = new Intent(this, ShowPhotoActivity.class);
		startActivityForResult(intent, 0);
	}
	//获取照片
	private void showAlbum() {
		// System image picker under request code 2. The returned content URI is resolved to a file
		// path in onActivityResult.
		Intent intent = new Intent(
				"android.intent.action.PICK", null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 2);
	}
	// Runs the chooser actions: message 2 opens the camera, message 3 the gallery. Other messages,
	// such as the 0 sent after a pick, do nothing. The field shares its name with the emoji method
	// handler, which Java keeps apart by usage.
	private Handler handler = new Handler(){
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				showCamera();
				hideImageModule();
				break;
			case 3:
				showAlbum();
				hideImageModule();
				break;
			}
		};
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap = null;
		}
		//如果说图片直接来自相机的话就直接删除缓存图片
		if(isCameraPic && picPath!=null){
			// Only the last picked path is tracked, so only that camera file is removed.
			deleteFile(new File(picPath));
		}
		// Clears both image caches, so reopening the topic downloads its images again.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		System.gc();
		requestCount = 0;
	}
	/**
	 * 删除文件，若是目录则递归删除其中内容
	 * @param   file    被删除的文件或目录
	 */
	public static void deleteFile(File file) {
		// A directory is emptied depth-first before deleting itself. Any exception, such as a null
		// listing for an unreadable directory, is printed and ends the walk.
		try {
			if (file != null && file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("CutPasteId") 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles picture picks and the comment screen's return. Both pick paths run the same four
		// steps, and result code 100 triggers a single-floor refresh.
		super.onActivityResult(requestCode, resultCode, data);

		// Order matters: bytes and path are inserted at the first free index before readPic fills
		// that slot, because filling it changes what firstEmptySlot returns;
		// dropPictureWithoutSlot must come last to see whether a slot was filled.
		switch (requestCode) {
		case 0://相机拍照
			fl_content.setVisibility(View.VISIBLE);
			isCameraPic = true;
			if(data!=null){
				// Without a path extra, no picture is added and only the layout is restored.
				if(data.getStringExtra("picPath")!=null){
					picPath = data.getStringExtra("picPath");
					saveImageToBytes(picPath);
					savaPicpath(picPath);
					readPic(picPath);
					dropPictureWithoutSlot();
					hs_img_face.setVisibility(View.VISIBLE);
				}
			}
			// Message 0 has no handler case, so this post has no effect.
			handler.sendEmptyMessageDelayed(0, 100);
			break;
		case 2://从相册中获取
			fl_content.setVisibility(View.VISIBLE);
			hideImageModule();
			isCameraPic = false;
			if (data != null) {
				Uri uri = data.getData();
				String[] proj = {MediaStore.Images.Media.DATA};  
				// Reads the DATA column of the picked URI to get a file path for the file-based
				// decoders.
				Cursor cursor = getContentResolver().query(uri, proj, null, null, null);  
				int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
				cursor.moveToFirst();  
				picPath = cursor.getString(pathIndex);  
				cursor.close();
				if(picPath!=null&&picPath.length()>0){
					saveImageToBytes(picPath);
					savaPicpath(picPath);
					readPic(picPath);
					dropPictureWithoutSlot();
					hs_img_face.setVisibility(View.VISIBLE);
				}
			}
			handler.sendEmptyMessageDelayed(0, 100);
			break;
		default:
			break;
		}
		// Result code 100 is checked for every request code. The comment screen sets "sendok" when
		// a comment was posted.
		if(resultCode==100){
			sendok = data.getBooleanExtra("sendok",false);
			Log.e("abcde", ""+positions);
			if(sendok){
				// Re-fetches only the page holding that floor. For example, firstPage 2 and
				// positions 25 give page 3, and callService replaces detailsList[25] with entry 5
				// of that page.
				pageth = firstPage+positions/20;//只刷新评论楼层所在的页
				linkServerSL();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the picture chooser first, and only finishes the activity when the chooser
		// is not shown.
		if (rl_bgClickToCancel.isShown()) {
			hideImageModule();
		} else
			finish();
	}
	//显示底部弹出
	@SuppressWarnings("deprecation")
	private void showImageModule() {
		// Slides the chooser panel up from one panel-height below its place. The animation is
		// built once and reused.
		rl_bgClickToCancel.setVisibility(View.VISIBLE);
		if (goUp == null) {
			goUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			goUp.setDuration(200);
			// fillAfter keeps the panel at its end position after the animation completes.
			goUp.setFillAfter(true);
			goUp.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					ll_animationPart.setVisibility(View.VISIBLE);
				}
			});
		}
		// The composer, previews and title hide immediately, while the panel animates in.
		ll_animationPart.startAnimation(goUp);
		send_blog_tool.setVisibility(View.GONE);
		ll_content_image.setVisibility(View.GONE);
		rl_title.setVisibility(View.GONE);
	}
	//取消弹出框
	private void hideImageModule() {
		// Slides the panel down by its own height. Its end hides the dimmed background and the
		// panel, while the composer, previews and title come back at once.
		if (goDown == null) {
			goDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			goDown.setDuration(200);
			goDown.setFillAfter(true);
			goDown.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					rl_bgClickToCancel.setVisibility(View.GONE);
					ll_animationPart.setVisibility(View.GONE);
				}
			});

		}
		// The previews are shown even with no picture attached; callers such as the cancel button
		// adjust them afterwards.
		ll_animationPart.startAnimation(goDown);
		send_blog_tool.setVisibility(View.VISIBLE);
		ll_content_image.setVisibility(View.VISIBLE);
		rl_title.setVisibility(View.VISIBLE);
	}

	private int getPagerCount() {
		int count = staticFacesList.size();
		// Pages of 20 faces, rounded up. For example, 45 faces give 45 % 20 = 5, so 2 + 1 = 3
		// pages.
		return count % (columns * rows - 1) == 0 ? count / (columns * rows - 1)
				: count / (columns * rows - 1) + 1;
	}

	// 初始化表情
	private void initStaticFaces() {
		try {
			staticFacesList = new ArrayList<String>();
			// Lists the face/png asset names and drops the delete icon, which viewPagerItem adds
			// back at the end of every page. A failure leaves the list empty or partly filled.
			String[] faces = getAssets().list("face/png");
			// 将Assets中的表情名称转为字符串一一添加进staticFacesList
			for (int i = 0; i < faces.length; i++) {
				staticFacesList.add(faces[i]);
			}
			// 去掉删除图片
			staticFacesList.remove("emotion_del_normal.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 表情页改变时，dots效果也要跟着改变
	class PageChange implements OnPageChangeListener {

		/**
		 * Only page selection matters; it moves the selected dot to the new page.
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Deselects every dot, then selects the one at the page index, so exactly one dot
			// stays highlighted.
			for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
				mDotsLayout.getChildAt(i).setSelected(false);
			}
			mDotsLayout.getChildAt(arg0).setSelected(true);
		}

	}

	private void InitViewPager() {
		// One emoji grid and one 20x20-pixel dot per page. The first dot starts selected.
		for (int i = 0; i < getPagerCount(); i++) {
			views.add(viewPagerItem(i));
			LayoutParams lparams = new LinearLayout.LayoutParams(20, 20);
			mDotsLayout.addView(dotsItem(i), lparams);
		}

		FaceVPAdapter mVpAdapter = new FaceVPAdapter(views);
		mViewPager.setAdapter(mVpAdapter);
		// 默认选择第一个
		mDotsLayout.getChildAt(0).setSelected(true);
	}

	private View viewPagerItem(int position) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.face_gridview, null);
		GridView gridview = (GridView) layout.findViewById(R.id.chart_face_gv);

		/**
		 * 注：因为每一页末尾都有一个删除图标，所以每一页的实际表情columns *　rows　－　1; (columns
		 * * rows － 1)
		 */
		List<String> subList = new ArrayList<String>();

		// Takes faces [page*20, min((page+1)*20, size)). For example, page 2 of 45 faces takes
		// indexes 40 to 44, five faces plus the delete icon.
		subList.addAll(staticFacesList
				.subList(
						position * (columns * rows - 1),
						(columns * rows - 1) * (position + 1) > staticFacesList
						.size() ? staticFacesList.size()
								: (columns * rows - 1) * (position + 1)));

		/**
		 * 末尾添加删除图标
		 */
		subList.add("emotion_del_normal.png");

		// Each page's adapter gets its own list, ending in the delete icon.
		FaceGVAdapter mGvAdapter = new FaceGVAdapter(subList, this);
		gridview.setAdapter(mGvAdapter);
		gridview.setNumColumns(columns);

		// 单击表情执行的操作
		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The face name is read from the cell's second child text, so this depends on
					// the FaceGVAdapter cell layout.
					TextView cnTv = (TextView) ((LinearLayout) view).getChildAt(1);
					String png = cnTv.getText().toString();
					// Any cell except the delete icon inserts its face token at the cursor.
					if (!png.contains("emotion_del_normal")) {// 如果不是删除图标
						insert(getFace(png));
					} else {
						delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return gridview;
	}

	private ImageView dotsItem(int position) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dot_image, null);
		ImageView iv = (ImageView) layout.findViewById(R.id.face_dot);
		iv.setId(position);
		return iv;
	}

	// Replaces any selected text, then inserts at the cursor, like typing.
	private void insert(CharSequence text) {
		int iCursorStart = Selection.getSelectionStart((et_comment.getText()));
		int iCursorEnd = Selection.getSelectionEnd((et_comment.getText()));
		if (iCursorStart != iCursorEnd) {
			((et_comment.getText())).replace(iCursorStart, iCursorEnd, "");
		}
		int iCursor = Selection.getSelectionEnd((et_comment.getText()));
		(et_comment.getText()).insert(iCursor, text);
	}

	// Builds the "#[name]#" token and covers it with an image span, so the box shows the image
	// while the text still carries the token that is sent.
	private SpannableStringBuilder getFace(String png) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		try {
			// The token matches the pattern that delete, isDeletePng and handler look for.
			String tempText = "#[" + png + "]#";
			sb.append(tempText);
			sb.setSpan(new ImageSpan(this, BitmapFactory
					.decodeStream(getAssets().open(png))), sb.length()
					- tempText.length(), sb.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
	}

	// Deletes a selection, otherwise one character before the cursor, or a whole face token when
	// the cursor sits right after one.
	private void delete() {
		if (et_comment.getText().length() != 0) {
			int iCursorEnd = Selection.getSelectionEnd((et_comment.getText()));
			int iCursorStart = Selection
					.getSelectionStart((et_comment.getText()));
			if (iCursorEnd > 0) {
				if (iCursorEnd == iCursorStart) {
					if (isDeletePng(iCursorEnd)) {
						// Every face token has the same length as this sample, 24 characters, so
						// it serves as the width to remove.
						String st = "#[face/png/face000.png]#";
						((et_comment.getText()))
						.delete(
								iCursorEnd - st.length(),
								iCursorEnd);
					} else {
						((et_comment.getText())).delete(iCursorEnd - 1,
								iCursorEnd);
					}
				} else {
					((et_comment.getText())).delete(iCursorStart, iCursorEnd);
				}
			}
		}
	}

	// Reports whether the 24 characters before the cursor form a face token with a three-digit
	// number.
	private boolean isDeletePng(int cursor) {
		String st = "#[face/png/face000.png]#";
		String content=et_comment.getText().toString().substring(
				0, cursor);
		if(content.length()>=st.length()){
			String checkStr = content.substring(content.length()-st.length(), content.length());
			String regex="(\\#\\[face/png/face)\\d{3}(.png\\]\\#)";
			Pattern p=Pattern.compile(regex);
			Matcher m=p.matcher(checkStr);
			if (m.matches()) {
				return true;
			}
			return false;
		}
		return false;
	}

	// Hides the keyboard from the focused view unless the window's input mode is already "hidden".
	// Nothing happens when no view has focus.
	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	// Turns each face token in content into an image span in place, preferring the animated face.
	// The TextView is redrawn whenever the animation advances.
	private SpannableStringBuilder handler(final TextView gifTextView, String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		String regex="(\\#\\[face/png/face)\\d{3}(.png\\]\\#)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		while (m.find()) {
			String tempText = m.group();
			try {
				// Extracts the three digits between "#[face/png/face" and ".png]#". For example,
				// "#[face/png/face012.png]#" gives "012" and the asset face/gif/f012.gif.
				String num=tempText.substring("#[face/png/face".length(), tempText.length()-".png]#".length());
				String gif="face/gif/f"+num+".gif";

				// 优先显示动态表情，打开失败时改用静态图片
				InputStream is = mContext.getAssets().open(gif);
				// The span covers exactly the matched token, so the raw token stays in the text
				// but is drawn as the animation.
				sb.setSpan(new AnimatedImageSpan(new AnimatedGifDrawable(is, new AnimatedGifDrawable.UpdateListener() {
					@Override
					public void update() {
						gifTextView.postInvalidate();
					}
				})), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				is.close();

			} catch (Exception e) {
				// If the animated asset cannot be used, the static file named inside the token,
				// such as face/png/face012.png, is drawn instead.
				String png=tempText.substring("#[".length(),tempText.length()-"]#".length());
				try {
					sb.setSpan(new ImageSpan(mContext, BitmapFactory.decodeStream(mContext.getAssets().open(png))), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				e.printStackTrace();
			}

		}
		return  sb;
	}

	//显示提示信息
	public void showToast(String mMessage) {
		// A single Toast is reused, so a new message replaces the current one instead of queuing
		// behind it.
		if (mToast == null) {
			mToast = Toast.makeText(this, mMessage,
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}
	// dip转为px
	public int dip2px(float dpValue) {
		// dp to pixels with round-half-up. For example, 60dp at density 3.0 gives 180.5, truncated
		// to 180.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Both image caches are cleared whenever the screen pauses, so images load again from the
		// network on return.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

}
