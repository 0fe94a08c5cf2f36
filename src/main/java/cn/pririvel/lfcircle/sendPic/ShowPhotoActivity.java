/*
 * Captures one photo with the system camera as soon as the screen opens, shows it at full screen
 * width, and on confirm returns its file path under "picPath". openCamera picks a capture mode by
 * storage availability and stores the target file in path and tempFile. onActivityResult uses the
 * request code to tell which mode ran, writes a file if needed, and passes tempFile to showImg,
 * which decodes a downsampled, rotated bitmap into btp. The OK button reads tempFile, so it
 * depends on a capture having set it.
 */
package cn.pririvel.lfcircle.sendPic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pririvel.lfcircle.utils.FileUtil;

import com.pririvel.lfcircle.R;

import java.io.File;

public class ShowPhotoActivity extends Activity implements View.OnClickListener{
	
	public static final String TAG = ShowPhotoActivity.class.getSimpleName();
	/**
	 * Request codes that tell the result handler whether the camera returned a thumbnail in the
	 * intent or wrote a full image to tempFile.
	 */
	private final int NO_SDCARD = 10;
	private final int HAS_SDCARD = 11;
	private Bitmap btp = null;

	/**
	 * Applied to the longer side after rotation (width for landscape, height for portrait) when
	 * choosing a sample size.
	 */
	private double maxBitmapHeight = 1920;//生成的图片高度不能超过1920
	private String path;
	private Toast mToast;
	private ImageView iv_showphoto;
	private File tempFile;
	private ImageView iv_showphoto_ok;
	private ImageView iv_showphoto_back;
	private ImageView iv_showphoto_again;
	
	private int screenWidth;
	private int screenHeight;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_activity_showphoto);
		initView();
		openCamera();
	}

	private void openCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		if(FileUtil.isSdCard()){
            path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/android/temp.jpg";
			tempFile = new File(path);
			// With EXTRA_OUTPUT the camera writes the full image to this file and the result
			// intent may carry no data, which is why the HAS_SDCARD branch reads tempFile instead.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile));
			startActivityForResult(intent, HAS_SDCARD);
		}else{
			// Without an output file the camera puts a small bitmap under the "data" extra, which
			// the NO_SDCARD branch then saves to a private file.
			intent.putExtra("return-data",true);
			startActivityForResult(intent, NO_SDCARD);
		}
	}

	private void initView() {
		iv_showphoto = (ImageView)findViewById(R.id.iv_showphoto);
		iv_showphoto_ok = (ImageView)findViewById(R.id.iv_showphoto_ok);
		iv_showphoto_back = (ImageView)findViewById(R.id.iv_showphoto_back);
		iv_showphoto_again = (ImageView)findViewById(R.id.iv_showphoto_again);
		
		iv_showphoto_ok.setOnClickListener(this);
		iv_showphoto_back.setOnClickListener(this);
		iv_showphoto_again.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_showphoto_back:
			finish();
			break;
		case R.id.iv_showphoto_again:
			// Retaking reuses the same path, so the new shot replaces the previous file.
			openCamera();
			break;
		case R.id.iv_showphoto_ok:
			/**
			 * 将图片的地址和路径返回到上一个界面
			 */
			savePic();
			finish();
			break;

		default:
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case NO_SDCARD:
			if (resultCode == Activity.RESULT_OK) {

				if (data == null) {
					showToast("未获取到照片.");
					finish();
					return;
				} else {
					Bundle extras = data.getExtras();

					if (extras != null) {
						// 获取到返回的图片
						Bitmap bitmap = (Bitmap) extras.getParcelable("data");
						if (bitmap != null) {
							String dir = getDir("photo", MODE_PRIVATE).getAbsolutePath();
							path = dir +"/temp.jpg";
							tempFile = new File(path);
							FileUtil.saveBitmap(bitmap, tempFile);
							if (bitmap != null) {
								// The in-memory thumbnail is not needed once written, because
								// showImg decodes again from the file.
								bitmap.recycle();
							}
							showImg(tempFile);
						} else {
							finish();
						}
					} else {
						finish();
					}
				}
			} else {
				finish();
			}
			break;
		case HAS_SDCARD:
			
			if (resultCode == Activity.RESULT_OK) {
				showImg(tempFile);
			}else{
				finish();
			}
			break;
		}
	}
	
	private void showImg(File tempFile) {
		if (tempFile != null) {
			String photoPath = tempFile.getAbsolutePath();
			int angle = FileUtil.readPictureDegree(photoPath);
			// An angle of -1 from readPictureDegree leaves the view empty and the activity open.
			if (angle != -1) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// 得到options的属性，可以解得图片的宽、高
				btp = BitmapFactory.decodeFile(photoPath, opts);

				// 初步取到照片的内存高、宽
				int srcWidth = opts.outWidth;
				int srcHeight = opts.outHeight;
				// Swapping for 90 and 270 makes the landscape/portrait test below use the
				// orientation the photo will have after rotation.
				if (angle == 90 || angle == 270) {
					srcWidth = opts.outHeight;
					srcHeight = opts.outWidth;
				}

				// 如果该图片实际的分辨率值超过这个判断值，就要进行图片的压缩
				if (srcWidth > srcHeight) {// 说明照片是横向的，所以要根据照片的宽度值来判断
					if (srcWidth > maxBitmapHeight) {
						// Picks the next power of two at or above side/1920: a 4000 px side gives
						// 2.08, log2 ≈ 1.06, ceil 2, so 4 and a 1000 px decode; sides up to 1920
						// keep the default of 1.
						opts.inSampleSize = (int) Math.pow(
								2.0,
								Math.ceil(Math.log10(srcWidth
										/ maxBitmapHeight)
										/ Math.log10(2.0)));
					}
					// 需要重新设置成false值，这样才能获得完整的图片
					opts.inJustDecodeBounds = false;
					try {
						btp = BitmapFactory.decodeFile(photoPath, opts);
						btp = FileUtil.rotaingImageView(angle, btp);
						// btp中已经放了完整的图片，可以拿到高、宽
						srcWidth = btp.getWidth();
						srcHeight = btp.getHeight();

					} catch (OutOfMemoryError e) {
						showToast("图片太大");
						e.printStackTrace();
						finish();
					}
				} else {// 说明照片是纵向的，所以要根据照片的高度值来判断
					if (srcHeight > maxBitmapHeight) {
						opts.inSampleSize = (int) Math.pow(
								2.0,
								Math.ceil(Math.log10(srcHeight
										/ maxBitmapHeight)
										/ Math.log10(2.0)));
					}
					// 需要重新设置成false值，这样才能获得完整的图片
					opts.inJustDecodeBounds = false;
					try {
						btp = BitmapFactory.decodeFile(photoPath, opts);
						btp = FileUtil.rotaingImageView(angle, btp);
						srcWidth = btp.getWidth();
						srcHeight = btp.getHeight();

					} catch (OutOfMemoryError e) {
						showToast("图片太大");
						e.printStackTrace();
						finish();
					}

				}
				if (screenWidth == 0) {
					screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				}
				if (screenHeight == 0) {
					screenHeight = getWindowManager().getDefaultDisplay().getHeight();
				}
				
				ViewGroup.LayoutParams params = iv_showphoto.getLayoutParams();
				// Keeps the bitmap's aspect at full screen width; a 1000x750 bitmap on a 1080 px
				// screen gets height 1080*750/1000 = 810.
				params.height = (screenWidth * srcHeight) / srcWidth;
				params.width = screenWidth;
				iv_showphoto.setLayoutParams(params);
				BitmapDrawable bd = new BitmapDrawable(btp);
				iv_showphoto.setBackgroundDrawable(bd);
			}
		}
	}
	
	/**
	 * 将图片地址和路径放到 intent
	 */
	private void savePic() {
		Intent it = new Intent();
		it.putExtra("picPath", tempFile.getAbsolutePath());
		setResult(Activity.RESULT_OK, it);
	}

	@Override
	protected void onDestroy() {
		// btp is the only reference this activity keeps to the displayed bitmap, so its pixels are
		// freed here.
		if (btp != null) {
			btp.recycle();
			btp = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 防止Toast重复多次出现
	 */
	public void showToast(String mMessage) {
		// One Toast is created and reused, so quick calls swap its text instead of queueing
		// several toasts.
		if (mToast == null) {
			mToast = Toast.makeText(this, mMessage, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}
	
	
}
