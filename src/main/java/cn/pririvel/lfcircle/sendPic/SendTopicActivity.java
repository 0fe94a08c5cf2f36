/*
 * Lets a user write a post with a title, body text, inline face images and up to five pictures,
 * then posts it as one JSON body and closes with result code 222 when the server's resultCode is
 * "1". Pictures arrive in onActivityResult from the camera screen (request 0) or the system picker
 * (request 2). Each one is compressed into picBytes, its path is kept in picList, and its preview
 * goes into the first free of five slots, whose delete buttons' visibility also records which
 * slots are filled. Both lists stay in slot order, so onClick's delete branches and firstEmptySlot
 * work out list indexes from slot visibility. On send, parseSendJson reads both lists and
 * imageCount, and getSendData posts the result while rl_loading_view covers the screen.
 */
package cn.pririvel.lfcircle.sendPic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pririvel.lfcircle.utils.FileHelper;
import cn.pririvel.lfcircle.utils.FileUtil;

import com.pririvel.ifcircle.chat.utils.FaceGVAdapter;
import com.pririvel.ifcircle.chat.utils.FaceVPAdapter;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.bean.SendTopBean;
import com.pririvel.lfcircle.utils.ClickUtils;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布帖子页面
 * 提交发表数据到服务器
 * 返回  发表成功/发表失败
 */
public class SendTopicActivity extends Activity implements View.OnClickListener {
    /**
     * Endpoint that getSendData posts to; an empty value would make getSendData report a failed
     * send without making any request.
     */
    private String url = "http://api.example/Edit.ashx";
    /**
     * bitmap only ever receives the result of a bounds-only decode in saveImageToBytes; mBitmap
     * holds the preview readPic decodes until it is handed to a slot's drawable.
     */
    private Bitmap bitmap, mBitmap;
    private TextView tv_back, tv_right;
    private ImageView cameraImageView, sendmblogImageView1, sendmblogImageView2, sendmblogImageView3, sendmblogImageView4, sendmblogImageView5;
    private EditText et_publish_title, et_putin;
    private RelativeLayout send_blog_tool, rl_bgClickToCancel, rl_loading_view;
    private LinearLayout ll_animationPart, ll_delete_photo1, ll_delete_photo2, ll_delete_photo3, ll_delete_photo4, ll_delete_photo5;
    private TextView fromCamera, fromGallery, cancel;
    /**
     * Set by onActivityResult: true for the camera request and false for the picker; onDestroy
     * deletes the file at picPath only when it is true.
     */
    private boolean isCameraPic;
    public static final String TAG = SendTopicActivity.class.getSimpleName();
    private InputMethodManager mInputMethodManager;
    private Dialog dialog;
    /**
     * Path of the most recent picture; every delete branch in onClick clears it, so after a delete
     * onDestroy has no camera file to remove.
     */
    private String picPath;
    private TranslateAnimation goUp, goDown;
    private Toast mToast;
    private int screenWidth;
    private int screenHeight;
    private ImageView image_face;
    private LinearLayout chat_face_container;
    private ViewPager mViewPager;
    private LinearLayout mDotsLayout;
    /**
     * Asset file names under face/png, without the delete icon; initStaticFaces fills it before
     * initView builds pages from it.
     */
    private List<String> staticFacesList;
    /**
     * A face page is a 7 by 3 grid of 21 cells: 20 faces plus the delete icon in the last cell,
     * hence the columns * rows - 1 used throughout the paging code.
     */
    private int columns = 7;
    private int rows = 3;
    /**
     * Paths of the added pictures, kept in the same slot order as picBytes; parseSendJson reads
     * the pixel sizes from these paths by index.
     */
    ArrayList<String> picList = new ArrayList<>();
    private List<View> views = new ArrayList<View>();

    /**
     * Runs on the thread that created the activity. Message 2 opens the camera screen and message
     * 3 opens the picker, and each also slides the chooser sheet down. Message 0, sent 100 ms
     * after each picture result, takes the empty case and changes nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 2:

                    //打开相机
                    showCamera();
                    hideImageModule();
                    break;
                case 3:

                    //读取磁盘文件
                    showAlbum();
                    hideImageModule();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Bounds for the compressed picture, set by saveImageToBytes and reused by readPic for the
     * preview, so readPic must run after saveImageToBytes for the same path.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;
    /**
     * 200 * 1024 = 204800, passed as the last argument of FileHelper.pathToByte for the bytes that
     * are uploaded; readPic passes 100 * 1024 for the preview instead.
     */
    private long maxSize = 1024 * 200;
    /**
     * Shared by saveImageToBytes and parseSendJson, which both set inJustDecodeBounds to true, so
     * decodes through it only fill outWidth and outHeight.
     */
    private BitmapFactory.Options opts = new BitmapFactory.Options();
    /**
     * Compressed bytes of each added picture in slot order; dropPictureWithoutSlot removes an
     * entry again when no slot took the picture.
     */
    private ArrayList<byte[]> picBytes = new ArrayList<byte[]>();
    private int ClickNumber = 0;
    /**
     * Number of filled slots: readPic raises it when it fills a slot and each delete branch lowers
     * it. The camera button refuses at 5, and parseSendJson picks its branch by this value.
     */
    private int imageCount = 0;
    /**
     * Pixel sizes of pictures 1 to 5 in list order, read from the original files by parseSendJson
     * and sent as "width-height" strings; they keep values from earlier calls when a later call
     * sets fewer of them.
     */
    private int width1;
    private int height1;
    private int width2;
    private int height2;
    private int width3;
    private int height3;
    private int width4;
    private int height4;
    private int width5;
    private int height5;

    /**
     * initStaticFaces must run before initView, because initView builds the face pages from
     * staticFacesList; initListener comes last since it needs the views initView finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sendtopic);
        getWindow().setBackgroundDrawableResource(R.color.white);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initStaticFaces();
        initView();
        initListener();
    }


    /**
     * 初始化View
     */
    private void initView() {
        // Looks up every view, builds the face pager and measures the screen; InitViewPager only
        // needs mViewPager and mDotsLayout, which are found before it runs.
        tv_back = (TextView) findViewById(R.id.tv_left);
        tv_right = (TextView) findViewById(R.id.tv_right);
        cameraImageView = (ImageView) findViewById(R.id.iv_xj_sendmblog);
        rl_loading_view = (RelativeLayout) findViewById(R.id.rl_loading_view);
        sendmblogImageView1 = (ImageView) findViewById(R.id.iv_photo_sendmblog1);
        sendmblogImageView2 = (ImageView) findViewById(R.id.iv_photo_sendmblog2);
        sendmblogImageView3 = (ImageView) findViewById(R.id.iv_photo_sendmblog3);
        sendmblogImageView4 = (ImageView) findViewById(R.id.iv_photo_sendmblog4);
        sendmblogImageView5 = (ImageView) findViewById(R.id.iv_photo_sendmblog5);
        ll_delete_photo1 = (LinearLayout) findViewById(R.id.ll_delete_photo1);
        ll_delete_photo2 = (LinearLayout) findViewById(R.id.ll_delete_photo2);
        ll_delete_photo3 = (LinearLayout) findViewById(R.id.ll_delete_photo3);
        ll_delete_photo4 = (LinearLayout) findViewById(R.id.ll_delete_photo4);
        ll_delete_photo5 = (LinearLayout) findViewById(R.id.ll_delete_photo5);
        et_publish_title = (EditText) findViewById(R.id.et_publish_title);
        et_putin = (EditText) findViewById(R.id.et_putin_sendmblog);
        chat_face_container = (LinearLayout) findViewById(R.id.chat_face_container);
        chat_face_container = (LinearLayout) findViewById(R.id.chat_face_container);
        mViewPager = (ViewPager) findViewById(R.id.face_viewpager);
        // PageChange moves the selected dot along with the page.
        mViewPager.setOnPageChangeListener(new PageChange());
        mDotsLayout = (LinearLayout) findViewById(R.id.face_dots_container);
        image_face = (ImageView) findViewById(R.id.image_face);
        send_blog_tool = (RelativeLayout) findViewById(R.id.send_blog_tool);
        rl_bgClickToCancel = (RelativeLayout) findViewById(R.id.rl_bgClickToCancel);
        InitViewPager();
        ll_animationPart = (LinearLayout) findViewById(R.id.ll_animationPart);
        fromCamera = (TextView) findViewById(R.id.tv_fromCamera);
        fromGallery = (TextView) findViewById(R.id.tv_fromGallery);
        cancel = (TextView) findViewById(R.id.tv_cancel);
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(
                Context.WINDOW_SERVICE);
        // The display width less 80 pixels is the widest a picture may be before saveImageToBytes
        // scales it down; for example, a 1080-pixel-wide display gives 1000.
        screenWidth = wm.getDefaultDisplay().getWidth() - 80;
        screenHeight = wm.getDefaultDisplay().getHeight();
        //点击屏蔽下层rl_loading有关的View
        rl_loading_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so while a send is in flight nothing under
                // the overlay reacts; the send button shows the overlay and getSendData's handlers
                // hide it.
                return true;
            }

        });

    }

    /**
     * All of these clicks go to onClick, which tells the views apart by id.
     */
    private void initListener() {
        ll_delete_photo1.setOnClickListener(this);
        ll_delete_photo2.setOnClickListener(this);
        ll_delete_photo3.setOnClickListener(this);
        ll_delete_photo4.setOnClickListener(this);
        ll_delete_photo5.setOnClickListener(this);
        tv_back.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        cameraImageView.setOnClickListener(this);
        rl_bgClickToCancel.setOnClickListener(this);
        fromCamera.setOnClickListener(this);
        fromGallery.setOnClickListener(this);
        cancel.setOnClickListener(this);
        image_face.setOnClickListener(this);
    }

    /**
     * Dispatches each click by view id: send, back, the picture chooser and its options, the face
     * panel toggle, and the five delete buttons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                this.finish();
                break;
            //发表
            case R.id.tv_right:
                // A stored nickname is required before the title and body are checked at all.
                String usernickname = PrefUtils.getString(SendTopicActivity.this, "usernickname", "");
                if (TextUtils.isEmpty(usernickname) || "".equals(usernickname)) {
                    showToast("用户昵称不能为空，请及时设置");
                } else {
                    // Title and body must both be non-blank after trimming, though parseSendJson
                    // sends the untrimmed text.
                    if (TextUtils.isEmpty(et_publish_title.getText().toString().trim()) || TextUtils.isEmpty(et_putin.getText().toString().trim())) {
                        // 提示标题和内容不能为空
                        showToast("标题或内容不能为空");
                    } else {
                        //点击事件太频繁
                        if (ClickUtils.isFastClick()) {
                            // Shown when ClickUtils.isFastClick returns true, in which case
                            // nothing is sent.
                            showToast("发表太频繁，请稍后再试");
                        } else {
                            // The overlay goes up before the body is built. parseSendJson runs
                            // synchronously on this thread, including the Base64 encoding of up to
                            // five pictures; only the HTTP exchange happens later.
                            rl_loading_view.setVisibility(View.VISIBLE);
                            initData();
                            hideSoftInputView();
                            chat_face_container.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case R.id.iv_xj_sendmblog:
                // Five is the slot count; at 5 the chooser sheet is never shown, so readPic is not
                // reached with every slot filled.
                if (imageCount < 5) {
                    hideSoftInputView();
                    showImageModule();
                } else {
                    showToast("最多支持上传5张图片");
                }
                break;
            // Deleting slot k removes the list index equal to the number of filled slots before k,
            // which keeps picBytes and picList in slot order; slot 1 has nothing before it, so it
            // always removes index 0.
            case R.id.ll_delete_photo1:
                sendmblogImageView1.setBackgroundDrawable(null);
                picPath = null;
                ll_delete_photo1.setVisibility(View.GONE);
                picBytes.remove(0);
                picList.remove(0);
                imageCount--;
                break;
            case R.id.ll_delete_photo2:
                sendmblogImageView2.setBackgroundDrawable(null);
                picPath = null;
                ll_delete_photo2.setVisibility(View.GONE);
                // Index 1 if slot 1 is filled, otherwise 0.
                if (ll_delete_photo1.getVisibility() == View.VISIBLE) {
                    picBytes.remove(1);
                    picList.remove(1);
                } else {
                    picBytes.remove(0);
                    picList.remove(0);
                }
                imageCount--;
                break;
            case R.id.ll_delete_photo3:
                sendmblogImageView3.setBackgroundDrawable(null);
                picPath = null;
                ll_delete_photo3.setVisibility(View.GONE);
                // Three cases by how many of slots 1 and 2 are filled: both gives index 2, neither
                // gives 0, and exactly one gives 1.
                if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.VISIBLE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.GONE) {
                    picBytes.remove(0);
                    picList.remove(0);
                } else {
                    picBytes.remove(1);
                    picList.remove(1);
                }
                imageCount--;
                break;
            case R.id.ll_delete_photo4:
                sendmblogImageView4.setBackgroundDrawable(null);
                picPath = null;
                ll_delete_photo4.setVisibility(View.GONE);
                // Counts the filled slots among 1 to 3: all three gives 3, none gives 0, each
                // two-filled pattern gives 2, and the one-filled patterns fall to the else with 1.
                // For example, with slots 1 and 3 filled, deleting slot 4 removes index 2.
                if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.VISIBLE) {
                    picBytes.remove(3);
                    picList.remove(3);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.GONE && ll_delete_photo3.getVisibility() == View.GONE) {
                    picBytes.remove(0);
                    picList.remove(0);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.GONE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.GONE && ll_delete_photo3.getVisibility() == View.VISIBLE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.VISIBLE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else {
                    picBytes.remove(1);
                    picList.remove(1);
                }
                imageCount--;
                break;
            case R.id.ll_delete_photo5:
                sendmblogImageView5.setBackgroundDrawable(null);
                picPath = null;
                ll_delete_photo5.setVisibility(View.GONE);
                // Same rule over slots 1 to 4: four filled gives 4 and none gives 0. Each
                // three-filled pattern gives 3, each two-filled pattern gives 2, and the else
                // covers the four one-filled patterns with 1.
                if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.VISIBLE && ll_delete_photo4
                        .getVisibility() == View.VISIBLE) {
                    picBytes.remove(4);
                    picList.remove(4);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.GONE && ll_delete_photo3.getVisibility() == View.GONE &&
                        ll_delete_photo4
                                .getVisibility() == View.GONE) {
                    picBytes.remove(0);
                    picList.remove(0);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.VISIBLE && ll_delete_photo4
                        .getVisibility() == View.GONE) {
                    picBytes.remove(3);
                    picList.remove(3);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.GONE && ll_delete_photo4
                        .getVisibility() == View.VISIBLE) {
                    picBytes.remove(3);
                    picList.remove(3);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.GONE && ll_delete_photo3.getVisibility() == View.VISIBLE && ll_delete_photo4
                        .getVisibility() == View.VISIBLE) {
                    picBytes.remove(3);
                    picList.remove(3);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.VISIBLE && ll_delete_photo4
                        .getVisibility() == View.VISIBLE) {
                    picBytes.remove(3);
                    picList.remove(3);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.GONE && ll_delete_photo4
                        .getVisibility() == View.GONE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.GONE && ll_delete_photo3.getVisibility() == View.VISIBLE && ll_delete_photo4
                        .getVisibility() == View.GONE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.VISIBLE && ll_delete_photo4
                        .getVisibility() == View.GONE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE && ll_delete_photo2.getVisibility() == View.GONE && ll_delete_photo3.getVisibility() == View.GONE && ll_delete_photo4
                        .getVisibility() == View.VISIBLE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.VISIBLE && ll_delete_photo3.getVisibility() == View.GONE && ll_delete_photo4
                        .getVisibility() == View.VISIBLE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else if (ll_delete_photo1.getVisibility() == View.GONE && ll_delete_photo2.getVisibility() == View.GONE && ll_delete_photo3.getVisibility() == View.VISIBLE && ll_delete_photo4
                        .getVisibility() == View.VISIBLE) {
                    picBytes.remove(2);
                    picList.remove(2);
                } else {
                    picBytes.remove(1);
                    picList.remove(1);
                }
                imageCount--;
                break;

            // Tapping the dimmed background or cancel only slides the chooser sheet down.
            case R.id.rl_bgClickToCancel:
            case R.id.tv_cancel:
                hideImageModule();
                break;
            case R.id.tv_fromCamera:
                // The launch goes through the handler, which also slides the sheet down.
                handler.sendEmptyMessage(2);
                hideImageModule();
                break;
            case R.id.tv_fromGallery:
                handler.sendEmptyMessage(3);
                break;
            case R.id.image_face:
                hideSoftInputView();
                // The keyboard is hidden whichever way the panel goes; then the face panel flips
                // between shown and gone.
                if (chat_face_container.getVisibility() == View.GONE) {
                    chat_face_container.setVisibility(View.VISIBLE);
                } else {
                    chat_face_container.setVisibility(View.GONE);
                }
                break;

        }
    }

    //请求数据
    public void initData() {
        // Builds the JSON body from the current lists and fields and passes it straight to
        // getSendData.
        getSendData(url, parseSendJson());
    }

    /**
     * Computes target bounds from the file's pixel size, then compresses the file through
     * FileHelper.pathToByte. The bytes are inserted at firstEmptySlot, the same index savePicpath
     * uses next for the path.
     */
    private void saveImageToBytes(String picPath) {
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills opts.outWidth
        // and opts.outHeight.
        opts.inJustDecodeBounds = true;
        try {
            bitmap = BitmapFactory.decodeFile(picPath, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            // Narrower pictures keep their size, and wider ones are scaled to screenWidth with the
            // same aspect. For example, screenWidth 1000 and a 4000 x 3000 file give (1000 * 3000)
            // / 4000 = 750, so the bounds are 1000 x 750.
            if (width < screenWidth) {
                maxWidth = width;
                maxHeight = height;
            } else {
                maxWidth = screenWidth;
                maxHeight = (int) ((screenWidth * height) / width + 0.5f);
            }
            byte[] pathToByte = FileHelper.pathToByte(picPath, maxHeight, maxWidth,
                    maxSize);
            // Added only when pathToByte returns; any exception is swallowed and picBytes stays
            // unchanged.
            picBytes.add(firstEmptySlot(), pathToByte);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }


    /**
     * 封装发送请求体json数据，包括传的tid
     */
    @SuppressLint("NewApi")
    private JSONObject parseSendJson() {
        // Reads the sizes of the listed pictures and joins their Base64 bytes and sizes into two
        // JSON-array-shaped strings. These are put with the post fields into one object. Both
        // strings are stored as string values, so the server receives them as quoted text rather
        // than as nested arrays.
        opts.inJustDecodeBounds = true;
        JSONObject json = new JSONObject();
        JSONObject jobject = new JSONObject();
        String userId = PrefUtils.getString(SendTopicActivity.this, "userid", "");
        // Taken from the Intent that started this screen and null when no extra was given;
        // JSONObject.put with a null value removes the key, so the body then carries no T_ID.
        String T_ID = getIntent().getStringExtra("T_ID");
        String title = et_publish_title.getText().toString();
        String detail = et_putin.getText().toString();
        // clientid and code are sent as these fixed strings on every post.
        String clientid = "2";
        String code = "20000";
        String PictureList = null;
        String PictureSizeList = null;
        // More than five byte arrays yields a null object instead of a body.
        if (picBytes == null || picBytes.size() > 5) {
            json = null;
        } else {
            String result = "";
            // Each case decodes the bounds of the first imageCount paths in order, filling
            // width1/height1 up to width5/height5; an imageCount of 0 matches no case and sets
            // none of them.
            switch (imageCount) {
                case 1:
                    if (picBytes.get(0) != null) {
                        try {
                            BitmapFactory.decodeFile(picList.get(0), opts);
                            width1 = opts.outWidth;
                            height1 = opts.outHeight;
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 2:
                    if (picBytes.get(0) != null && picBytes.get(1) != null) {
                        try {
                            BitmapFactory.decodeFile(picList.get(0), opts);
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
                    if (picBytes.get(0) != null && picBytes.get(1) != null
                            && picBytes.get(2) != null) {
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
                case 4:
                    if (picBytes.get(0) != null && picBytes.get(1) != null
                            && picBytes.get(2) != null && picBytes.get(3) != null) {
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
                            BitmapFactory.decodeFile(picList.get(3), opts);
                            width4 = opts.outWidth;
                            height4 = opts.outHeight;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5:
                    if (picBytes.get(0) != null && picBytes.get(1) != null
                            && picBytes.get(2) != null && picBytes.get(3) != null
                            && picBytes.get(4) != null) {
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
                            BitmapFactory.decodeFile(picList.get(3), opts);
                            width4 = opts.outWidth;
                            height4 = opts.outHeight;
                            BitmapFactory.decodeFile(picList.get(4), opts);
                            width5 = opts.outWidth;
                            height5 = opts.outHeight;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            // PictureList is built by hand: the Base64 strings are joined with "," and wrapped in
            // [" and "]. For example, two pictures of 800 x 600 and 1080 x 1920 give a two-entry
            // list and a PictureSizeList of ["800-600","1080-1920"].
            if (imageCount == 1) {
                // Base64.NO_WRAP keeps line breaks out of the Base64, so the list string stays
                // valid JSON.
                if (picBytes.get(0) != null) {
                    result = Base64.encodeToString(picBytes.get(0),
                            Base64.NO_WRAP);
                    PictureList = "[\"" + result + "\"]";
                    PictureSizeList = "[\"" + width1 + "-" + height1 + "\"]";
                }
            } else if (imageCount == 2) {
                if (picBytes.get(0) != null && picBytes.get(1) != null) {
                    result = Base64.encodeToString(picBytes.get(0), Base64.NO_WRAP)
                            + "\",\"" + Base64.encodeToString(picBytes.get(1),
                            Base64.NO_WRAP);
                    PictureList = "[\"" + result + "\"]";
                    PictureSizeList = "[\"" + width1 + "-" + height1 + "\",\""
                            + width2 + "-" + height2 + "\"]";
                }
            } else if (imageCount == 3) {
                if (picBytes.get(0) != null && picBytes.get(1) != null
                        && picBytes.get(2) != null) {
                    result = Base64.encodeToString(picBytes.get(0), Base64.NO_WRAP)
                            + "\",\"" + Base64.encodeToString(picBytes.get(1),
                            Base64.NO_WRAP) + "\",\""
                            + Base64.encodeToString(picBytes.get(2),
                            Base64.NO_WRAP);
                    PictureList = "[\"" + result + "\"]";
                    PictureSizeList = "[\"" + width1 + "-" + height1 + "\",\""
                            + width2 + "-" + height2 + "\",\"" + width3 + "-"
                            + height3 + "\"]";
                }
            } else if (imageCount == 4) {
                if (picBytes.get(0) != null && picBytes.get(1) != null
                        && picBytes.get(2) != null && picBytes.get(3) != null) {
                    result = Base64.encodeToString(picBytes.get(0), Base64.NO_WRAP)
                            + "\",\"" + Base64.encodeToString(picBytes.get(1),
                            Base64.NO_WRAP) + "\",\""
                            + Base64.encodeToString(picBytes.get(2),
                            Base64.NO_WRAP) + "\",\""
                            + Base64.encodeToString(picBytes.get(3),
                            Base64.NO_WRAP);
                    PictureList = "[\"" + result + "\"]";
                    PictureSizeList = "[\"" + width1 + "-" + height1 + "\",\""
                            + width2 + "-" + height2 + "\",\"" + width3 + "-"
                            + height3 + "\",\"" + width4 + "-" + height4
                            + "\"]";
                }
            } else if (imageCount == 5) {
                if (picBytes.get(0) != null && picBytes.get(1) != null
                        && picBytes.get(2) != null && picBytes.get(3) != null
                        && picBytes.get(4) != null) {
                    result = Base64.encodeToString(picBytes.get(0), Base64.NO_WRAP)
                            + "\",\"" + Base64.encodeToString(picBytes.get(1),
                            Base64.NO_WRAP) + "\",\""
                            + Base64.encodeToString(picBytes.get(2),
                            Base64.NO_WRAP) + "\",\""
                            + Base64.encodeToString(picBytes.get(3), Base64.NO_WRAP)
                            + "\",\""
                            + Base64.encodeToString(picBytes.get(4), Base64.NO_WRAP);
                    PictureList = "[\"" + result + "\"]";
                    PictureSizeList = "[\"" + width1 + "-" + height1 + "\",\""
                            + width2 + "-" + height2 + "\",\"" + width3 + "-"
                            + height3 + "\",\"" + width4
                            + "-" + height4 + "\",\"" + width5
                            + "-" + height5 + "\"]";
                }
            }
            try {
                // result keeps its initial value when no branch above assigned it, that is with no
                // pictures or with a null entry among them, and both lists are then sent as [].
                if (result == "") {
                    PictureList = "[]";
                    PictureSizeList = "[]";
                }
                json.put("code", code);
                json.put("T_ID", T_ID);
                json.put("userId", userId);
                json.put("title", title);
                // The detail text gets the marker appended once for each picture counted in
                // imageCount; with no pictures the text is sent unchanged.
                if (imageCount == 1) {
                    json.put("detail", detail + "№てimgて№");
                } else if (imageCount == 2) {
                    json.put("detail", detail + "№てimgて№" + "№てimgて№");
                } else if (imageCount == 3) {
                    json.put("detail", detail + "№てimgて№" + "№てimgて№" + "№てimgて№");
                } else if (imageCount == 4) {
                    json.put("detail", detail + "№てimgて№" + "№てimgて№" + "№てimgて№" + "№てimgて№");
                } else if (imageCount == 5) {
                    json.put("detail", detail + "№てimgて№" + "№てimgて№" + "№てimgて№" + "№てimgて№" + "№てimgて№");
                } else {
                    json.put("detail", detail);
                }
                json.put("PictureList", PictureList);
                json.put("PictureSizeList", PictureSizeList);
                json.put("clientid", clientid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Inserts the path at the same index saveImageToBytes used, since neither call changes slot
     * visibility; readPic then fills that slot.
     */
    private ArrayList<String> savePicpath(String picPath) {
        picList.add(firstEmptySlot(), picPath);
        return picList;
    }

    // A picture that got no slot (readPic returned early) takes its entries out again.
    private void dropPictureWithoutSlot() {
        // After a picture that got no slot, each list is one entry longer than imageCount, and
        // because no slot turned visible, firstEmptySlot still points at the entry just inserted.
        if (picBytes.size() > imageCount) {
            picBytes.remove(firstEmptySlot());
        }
        if (picList.size() > imageCount) {
            picList.remove(firstEmptySlot());
        }
    }

    /**
     * readPic puts the next picture into the first empty slot, so its entries go after those of
     * the filled slots before it.
     */
    private int firstEmptySlot() {
        // Returns how many slots among the first four are filled before the first empty one, from
        // 0 to 4. For example, slots 1 and 2 filled, 3 empty and 4 filled gives 2. Four filled
        // slots give 4, the index for slot 5.
        LinearLayout[] slots = {ll_delete_photo1, ll_delete_photo2, ll_delete_photo3, ll_delete_photo4};
        int i = 0;
        while (i < slots.length && slots[i].getVisibility() == View.VISIBLE) {
            i++;
        }
        return i;
    }

    //请求服务器
    private void getSendData(String url, JSONObject json) {
        // An empty url skips the request and reports failure at once.
        if (!TextUtils.isEmpty(url)) {
            final HttpUtils httpUtils = new HttpUtils();
            RequestParams params = new RequestParams();
            try {
                // The JSON text becomes the whole request body, encoded as UTF-8.
                params.setBodyEntity(new StringEntity(json.toString(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // HttpUtils.send returns at once; the callbacks below run once the POST has finished
            // or failed.
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    //服务器返回结果
                    String flag;
                    // A null body leaves this handler without touching the overlay or showing a
                    // message.
                    if (null != responseInfo.result) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject != null) {
                                flag = (jsonObject.getString("responseCode"));
                                // responseCode "0" counts as failure: after 1500 ms the failure
                                // message shows and the overlay is hidden, and the method returns
                                // before Gson is tried.
                                if ("0".equals(flag)) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast("网络异常，提交失败");
                                            rl_loading_view.setVisibility(View.GONE);
                                        }
                                    }, 1500);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached when responseCode is anything other than "0", or when the JSON
                        // cannot be read or lacks that key; Gson then maps the same text onto
                        // SendTopBean; a reply that is no JSON object (an error page, an empty
                        // body) counts as a failed send.
                        Gson gson = new Gson();
                        SendTopBean sendTopBean = null;
                        try {
                            sendTopBean = gson.fromJson(responseInfo.result, SendTopBean.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (sendTopBean == null) {
                            rl_loading_view.setVisibility(View.GONE);
                            showToast("网络异常，提交失败");
                        } else if ("1".equals(sendTopBean.resultCode)) {
                            rl_loading_view.setVisibility(View.GONE);
                            showToast(sendTopBean.result);
                            //发表成功，关闭当前页面
                            Intent intent = new Intent();
                            setResult(222, intent);
                            finish();
                        } else {
                            // Any other resultCode, including a missing one, keeps the screen open
                            // and shows the server's result text.
                            rl_loading_view.setVisibility(View.GONE);
                            showToast(sendTopBean.result);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A transport error hides the overlay and shows the failure message, leaving
                    // the form as it was so it can be sent again.
                    rl_loading_view.setVisibility(View.GONE);
                    showToast("网络异常，提交失败");
                }
            });

        } else {
            rl_loading_view.setVisibility(View.GONE);
            showToast("网络异常，提交失败");
        }
    }

    /**
     * 打开相机
     */
    private void showCamera() {
        // Request code 0 routes the result to the camera case of onActivityResult, which reads a
        // picPath extra from it.
        Intent intent = new Intent(this, ShowPhotoActivity.class);
        startActivityForResult(intent, 0);
    }

    private void showAlbum() {
        // Picks from the shared image collection with request code 2; the result carries a content
        // Uri rather than a path, and onActivityResult resolves it through the DATA column.
        Intent albumIntent = new Intent("android.intent.action.PICK", null);
        albumIntent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(albumIntent, 2);
    }

    /**
     * Recycles any preview bitmap still held and removes the camera file of the last picture; a
     * gallery picture is kept, because isCameraPic is false for it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
        if (isCameraPic && picPath != null) {
            //删除缓存文件
            deleteFile(new File(picPath));
        }
    }

    /**
     * 删除指定路径的文件
     */
    public static void deleteFile(File file) {
        // Removes a file, or a directory after recursing into its children; null or missing input
        // does nothing, and exceptions are only printed.
        try {
            // 判断文件是否存在
            if (file != null && file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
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

    /**
     * Both branches run the same four steps in order. saveImageToBytes and savePicpath insert at
     * firstEmptySlot, readPic fills that slot and raises imageCount, and dropPictureWithoutSlot
     * undoes the inserts if it did not. Moving readPic earlier would change the index the inserts
     * use.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                isCameraPic = true;
                if (data != null && data.getStringExtra("picPath") != null) {
                    picPath = data.getStringExtra("picPath");
                    try {
                        // 通过指定图片路径获取图片byte[]数组
                        saveImageToBytes(picPath);
                        savePicpath(picPath);
                        // 将选择的图片显示
                        readPic(picPath);
                        dropPictureWithoutSlot();
                    } catch (Exception e) {
                    }
                }
                handler.sendEmptyMessageDelayed(0, 100);
                break;
            case 2:
                // The chooser sheet is slid down before the picked image is processed.
                hideImageModule();
                isCameraPic = false;
                if (data != null) {
                    Uri mImageCaptureUri = data.getData();
                    // Asks the content resolver for the file-path column of the picked image, and
                    // the first row's value becomes picPath.
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(mImageCaptureUri, proj, null,
                            null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    picPath = cursor.getString(column_index);
                    cursor.close();
                    // An image without a file path adds nothing to either list and fills no slot.
                    if (picPath != null && picPath.length() > 0) {
                        // 通过指定图片路径获取图片byte[]数组
                        saveImageToBytes(picPath);
                        savePicpath(picPath);
                        // 将选择的图片显示
                        readPic(picPath);
                        dropPictureWithoutSlot();
                    }
                }
                handler.sendEmptyMessageDelayed(0, 100);
                break;
        }
    }


    /**
     * 按返回键时先收起图片选择布局，否则关闭页面
     */
    @Override
    public void onBackPressed() {
        // isShown is true while the dimmed background is visible, which lasts from showImageModule
        // until the goDown slide ends.
        if (rl_bgClickToCancel.isShown()) {
            hideImageModule();
        } else {
            finish();
        }
    }

    /**
     * 弹出发布图片布局动画
     */
    private void showImageModule() {
        // The background becomes visible at once, while the sheet slides up over 200 ms and is
        // marked visible only when the slide ends.
        rl_bgClickToCancel.setVisibility(View.VISIBLE);
        if (goUp == null) {
            // Built once and reused: Y runs from one full own height below its place up to its
            // place, and fillAfter keeps it at the end position.
            goUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            goUp.setDuration(200);
            goUp.setFillAfter(true);
            goUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ll_animationPart.setVisibility(View.VISIBLE);
                }

            });
        }
        ll_animationPart.startAnimation(goUp);

    }

    /**
     * 发布图片布局动画退出
     */
    private void hideImageModule() {
        // Built once: the sheet slides down by its own height over 200 ms. The sheet and the
        // background are hidden only when the slide ends, so the background keeps catching taps
        // during it.
        if (goDown == null) {
            goDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            goDown.setDuration(200);
            goDown.setFillAfter(true);
            goDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rl_bgClickToCancel.setVisibility(View.GONE);
                    ll_animationPart.setVisibility(View.GONE);
                }

            });
        }
        ll_animationPart.startAnimation(goDown);
    }

    /**
     * Options used by readPic alone for the full decode of the preview bytes.
     */
    private BitmapFactory.Options previewOpts = new BitmapFactory.Options();

    /**
     * 处理图片
     */
    private void readPic(String picPath) {
        // Decodes a smaller preview of the picture, passing 100 * 1024 to FileHelper.pathToByte,
        // and shows it in the first empty of the five slots. That slot's delete button becomes
        // visible and imageCount goes up. Every early return leaves the slots and imageCount as
        // they were, which dropPictureWithoutSlot detects afterwards.
        int mSize = 100 * 1024;
        if (!TextUtils.isEmpty(picPath)) {
            File file = new File(picPath);
            // File.length is 0 for a missing file as well as an empty one, so both show the same
            // message.
            if (file.length() <= 0) {
                showToast("图片有问题");
            } else {
                // A -1 from FileUtil.readPictureDegree ends here with no message and no slot
                // filled.
                if (FileUtil.readPictureDegree(picPath) == -1) {
                    return;
                }
                try {
                    // previewOpts is kept apart from opts, whose inJustDecodeBounds is left true by
                    // saveImageToBytes and parseSendJson; decoding with opts here would yield no
                    // bitmap.
                    previewOpts.inJustDecodeBounds = false;
                    // maxHeight and maxWidth still hold the bounds saveImageToBytes computed for
                    // this same path.
                    byte[] pathToByte = FileHelper.pathToByte(picPath, maxHeight,
                            maxWidth, mSize);
                    mBitmap = BitmapFactory.decodeByteArray(pathToByte, 0,
                            pathToByte.length, previewOpts);
                } catch (Exception e) {
                    // Any failure to compress or decode shows this message and leaves every slot
                    // unchanged.
                    showToast("图片太大");
                    e.printStackTrace();
                    return;
                }
                // The conditions cascade, so the first slot whose delete button is gone gets
                // filled; with all five filled, nothing is shown and imageCount stays the same.
                if (ll_delete_photo1.getVisibility() == View.GONE) {
                    sendmblogImageView1.setBackgroundDrawable(new BitmapDrawable(
                            mBitmap));
                    ll_delete_photo1.setVisibility(View.VISIBLE);
                    imageCount++;
                    // Once the drawable holds the bitmap, mBitmap is cleared, so onDestroy finds
                    // nothing to recycle for this picture.
                    mBitmap = null;
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE
                        && ll_delete_photo2.getVisibility() == View.GONE) {
                    sendmblogImageView2.setBackgroundDrawable(new BitmapDrawable(
                            mBitmap));
                    ll_delete_photo2.setVisibility(View.VISIBLE);
                    imageCount++;
                    mBitmap = null;
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE
                        && ll_delete_photo2.getVisibility() == View.VISIBLE
                        && ll_delete_photo3.getVisibility() == View.GONE) {
                    sendmblogImageView3.setBackgroundDrawable(new BitmapDrawable(
                            mBitmap));
                    ll_delete_photo3.setVisibility(View.VISIBLE);
                    imageCount++;
                    mBitmap = null;
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE
                        && ll_delete_photo2.getVisibility() == View.VISIBLE
                        && ll_delete_photo3.getVisibility() == View.VISIBLE
                        && ll_delete_photo4.getVisibility() == View.GONE) {
                    sendmblogImageView4.setBackgroundDrawable(new BitmapDrawable(
                            mBitmap));
                    ll_delete_photo4.setVisibility(View.VISIBLE);
                    imageCount++;
                    mBitmap = null;
                } else if (ll_delete_photo1.getVisibility() == View.VISIBLE
                        && ll_delete_photo2.getVisibility() == View.VISIBLE
                        && ll_delete_photo3.getVisibility() == View.VISIBLE
                        && ll_delete_photo4.getVisibility() == View.VISIBLE
                        && ll_delete_photo5.getVisibility() == View.GONE) {
                    sendmblogImageView5.setBackgroundDrawable(new BitmapDrawable(
                            mBitmap));
                    ll_delete_photo5.setVisibility(View.VISIBLE);
                    imageCount++;
                    mBitmap = null;
                }
            }
        }

    }

    /**
     * 计算表情页数
     */
    private int getPagerCount() {

        // Pages hold 20 faces each, rounding up. For example, 45 faces give 2 full pages plus 1
        // for the remaining 5, so 3 pages, while 40 faces give exactly 2 and an empty list gives
        // 0.
        int count = staticFacesList.size();
        return count % (columns * rows - 1) == 0 ? count / (columns * rows - 1)
                : count / (columns * rows - 1) + 1;
    }

    /**
     * 初始化表情数据
     */
    private void initStaticFaces() {
        // Lists the face/png asset folder; on an IO failure the list keeps whatever was added
        // before the failure.
        try {
            staticFacesList = new ArrayList<String>();
            String[] faces = getAssets().list("face/png");
            for (int i = 0; i < faces.length; i++) {
                staticFacesList.add(faces[i]);
            }
            // The delete icon is dropped from the faces because viewPagerItem appends it to every
            // page itself.
            staticFacesList.remove("emotion_del_normal.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 表情页界面
     */
    private void InitViewPager() {
        // 获取页数
        for (int i = 0; i < getPagerCount(); i++) {
            // Adds one grid and one 20 x 20 dot per page, in matching order, so page i lines up
            // with dot child i.
            views.add(viewPagerItem(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            mDotsLayout.addView(dotsItem(i), params);
        }
        FaceVPAdapter mVpAdapter = new FaceVPAdapter(views);
        mViewPager.setAdapter(mVpAdapter);
        // The first dot starts selected to match page 0.
        mDotsLayout.getChildAt(0).setSelected(true);
    }

    /**
     * Builds one page's grid from a 20-face slice of staticFacesList followed by the delete icon.
     * For example, page 2 of 45 faces covers indexes 40 to 44, that is 5 faces and then the icon.
     */
    private View viewPagerItem(int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.face_gridview, null);// 表情布局
        GridView gridview = (GridView) layout.findViewById(R.id.chart_face_gv);
        /**
         * 注：因为每一页末尾都有一个删除图标，所以每一页的实际表情columns *rows-1;
         *     空出最后一个位置给删除图标
         * */
        List<String> subList = new ArrayList<String>();
        // The end index is capped at the list size, so the last page may be short.
        subList.addAll(staticFacesList
                .subList(position * (columns * rows - 1),
                        (columns * rows - 1) * (position + 1) > staticFacesList
                                .size() ? staticFacesList.size()
                                : (columns * rows - 1) * (position + 1)));
        /**
         * 末尾添加删除图标
         * */
        subList.add("emotion_del_normal.png");
        FaceGVAdapter mGvAdapter = new FaceGVAdapter(subList, this);
        gridview.setAdapter(mGvAdapter);
        gridview.setNumColumns(columns);
        // 单击表情执行的操作
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // The item's second child TextView holds the face's name. A name containing
                    // the delete icon's name deletes instead; any other name is inserted as a face
                    // span.
                    String png = ((TextView) ((LinearLayout) view)
                            .getChildAt(1)).getText().toString();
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

    /**
     * 向输入框里添加表情
     */
    private void insert(CharSequence text) {
        // A selected range is removed first, which leaves the caret at its start, and the face
        // goes in there.
        int iCursorStart = Selection.getSelectionStart((et_putin.getText()));
        int iCursorEnd = Selection.getSelectionEnd((et_putin.getText()));
        if (iCursorStart != iCursorEnd) {
            et_putin.getText().replace(iCursorStart, iCursorEnd, "");
        }
        int iCursor = Selection.getSelectionEnd((et_putin.getText()));
        et_putin.getText().insert(iCursor, text);
    }

    private SpannableStringBuilder getFace(String png) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        try {
            // The placeholder text #[name]# is what the body actually contains and what gets sent;
            // the ImageSpan only draws the face over it, from the asset opened by that same name.
            // If the asset cannot be opened, the plain text comes back without a span.
            String tempText = "#[" + png + "]#";
            sb.append(tempText);
            sb.setSpan(
                    new ImageSpan(this, BitmapFactory.decodeStream(getAssets()
                            .open(png))), sb.length() - tempText.length(),
                    sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * 删除输入框中光标前的字符或表情
     */
    private void delete() {
        // Empty text or a caret at position 0 does nothing. A selection is removed as a whole.
        // With a bare caret, a placeholder ending at it is removed in one step; otherwise one
        // character is removed.
        if (et_putin.getText().length() != 0) {
            int iCursorEnd = Selection.getSelectionEnd((et_putin.getText()));
            int iCursorStart = Selection
                    .getSelectionStart((et_putin.getText()));
            if (iCursorEnd > 0) {
                if (iCursorEnd == iCursorStart) {
                    if (isDeletePng(iCursorEnd)) {
                        // Only the length of this sample matters: 24 characters, the size of every
                        // placeholder isDeletePng accepts.
                        String st = "#[face/png/face000.png]#";
                        et_putin.getText().delete(iCursorEnd
                                - st.length(), iCursorEnd);
                    } else {
                        et_putin.getText().delete(iCursorEnd - 1, iCursorEnd);
                    }
                } else {
                    et_putin.getText().delete(iCursorStart, iCursorEnd);
                }
            }
        }
    }

    /**
     * 判断即将删除的字符串是否是图片占位字符串 如果是：则讲整个占位字符串删除
     */
    private boolean isDeletePng(int cursor) {
        // Looks at the 24 characters before the cursor and matches them against #[face/png/face,
        // three digits, any one character, png]#. For example, text ending in
        // #[face/png/face012.png]# with the caret after it returns true. Fewer than 24 characters
        // before the caret returns false.
        String st = "#[face/png/face000.png]#";
        // 获取光标位置之前的字符串
        String content = et_putin.getText().toString()
                .substring(0, cursor);
        if (content.length() >= st.length()) {
            // 获取光标前与占位字符串同样长度的字符串
            String checkStr = content.substring(content.length()
                    - st.length(), content.length());
            String regex = "(\\#\\[face/png/face)\\d{3}(.png\\]\\#)";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(checkStr);
            return m.matches();
        }
        return false;
    }

    /**
     * 表情页切换时，底部小圆点
     */
    private ImageView dotsItem(int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dot_image, null);
        ImageView iv = (ImageView) layout.findViewById(R.id.face_dot);
        // Each dot is inflated from dot_image and given its page index as its view id.
        iv.setId(position);
        return iv;
    }


    /**
     * Keeps exactly one dot selected, the one at the selected page's index; the other two
     * callbacks do nothing.
     */
    class PageChange implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageSelected(int arg0) {
            for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
                mDotsLayout.getChildAt(i).setSelected(false);
            }
            mDotsLayout.getChildAt(arg0).setSelected(true);
        }

    }


    /**
     * 隐藏系统软件盘
     */
    public void hideSoftInputView() {
        InputMethodManager manager = ((InputMethodManager) this
                .getSystemService(Activity.INPUT_METHOD_SERVICE));
        // Hides the keyboard only when the window's soft input mode is not already the hidden
        // state and some view has focus, because the window token is taken from the focused view.
        if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (this.getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showToast(String mMessage) {
        // One Toast is reused, so a new message replaces the text of the one already showing
        // instead of queueing behind it.
        if (mToast == null) {
            mToast = Toast.makeText(this, mMessage, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(mMessage);
        }
        mToast.show();
    }
}
