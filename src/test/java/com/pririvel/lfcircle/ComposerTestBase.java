package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.pririvel.lfcircle.utils.ClickUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cn.pririvel.lfcircle.sendPic.ShowPhotoActivity;

/**
 * Base of the tests that write into topics: the user signs in, picks faces from the face panel and
 * adds pictures. The camera screen and the gallery are answered as Android answers them: the camera
 * (ShowPhotoActivity) with the path of a photo, the gallery with a MediaStore Uri whose DATA column
 * the provider below holds; the pictures are files the test draws in the app's cache dir.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ComposerTestBase extends ServerTestBase {

	/** The gallery's MediaStore: row i of images/media holds the i-th picked file in DATA. */
	public static class Gallery extends ContentProvider {
		static final List<String> files = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { files.get(Integer.parseInt(uri.getLastPathSegment())) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void freshApp() throws ReflectiveOperationException {
		// A new app process: no send within the last ten seconds.
		tenSecondsLater();
		Gallery.files.clear();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** The last send is more than ten seconds ago, so the next one is not refused as too frequent. */
	protected static void tenSecondsLater() throws ReflectiveOperationException {
		Field last = ClickUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	/** A w x h photo of one colour, saved as a JPEG file. */
	protected String photo(String name, int w, int h, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(app.getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file.getPath();
	}

	/** A file named like a photo that holds no picture. */
	protected String notAPicture() throws IOException {
		File file = new File(app.getCacheDir(), "broken.jpg");
		Files.write(file.toPath(), "not a picture".getBytes("UTF-8"));
		return file.getPath();
	}

	protected void idleFrames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens the face panel and taps cells of its first page; -1 is the page's delete cell. */
	protected void faces(Activity activity, int... cells) {
		activity.findViewById(R.id.image_face).performClick();
		idleFrames();
		GridView page = (GridView) ((ViewPager) activity.findViewById(R.id.face_viewpager)).getChildAt(0);
		for (int cell : cells) {
			tap(page, cell < 0 ? page.getAdapter().getCount() - 1 : cell);
		}
	}

	/** Picture button, "camera", and the camera screen returns the photo's path. */
	protected void fromCamera(Activity activity, String path) {
		IntentForResult started = pick(activity, R.id.tv_fromCamera);
		assertEquals(ShowPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("picPath", path));
	}

	/** Picture button, "gallery", and the gallery returns the picked image's MediaStore Uri. */
	protected void fromGallery(Activity activity, String path) {
		IntentForResult started = pick(activity, R.id.tv_fromGallery);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
		Gallery.files.add(path);
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(Gallery.files.size() - 1));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	private IntentForResult pick(Activity activity, int source) {
		activity.findViewById(R.id.iv_xj_sendmblog).performClick();
		activity.findViewById(source).performClick();
		idleFrames();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The colour of the last pixel of the thumbnail in picture slot `slot`. */
	protected static int thumbnail(Activity activity, int slot) {
		Bitmap shown = ((BitmapDrawable) activity.findViewById(slot).getBackground()).getBitmap();
		return shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1);
	}

	/** The pictures of a post's contentList (its type "1" entries) as the server serves them. */
	protected List<Bitmap> served(JsonArray contents) throws IOException {
		List<Bitmap> pictures = new ArrayList<Bitmap>();
		for (JsonElement content : contents) {
			if ("1".equals(content.getAsJsonObject().get("type").getAsString())) {
				URL url = new URL(content.getAsJsonObject().getAsJsonObject("imageList").get("bigImage").getAsString());
				try (InputStream in = url.openStream()) {
					byte[] bytes = in.readAllBytes();
					pictures.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
				}
			}
		}
		return pictures;
	}
}
