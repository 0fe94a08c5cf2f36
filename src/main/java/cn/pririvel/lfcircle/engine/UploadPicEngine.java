/*
 * Converts image file paths or Bitmaps into byte arrays through FileHelper, packs up to five of
 * them as Base64 strings into a multipart form with the text fields, and posts it on a
 * NetworkService worker thread. Both sendPic overloads only convert the images and hand off to
 * sendBytePic, which builds the form and reports through the CallBack given to the constructor.
 * The reply comes back through a Handler as JSON. Flag "001" sends content to resultInfo, any
 * other flag goes to errorString, and connection or parse failures go to error with a code from
 * Common.
 */
package cn.pririvel.lfcircle.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import cn.pririvel.lfcircle.net.Common;
import cn.pririvel.lfcircle.net.NetworkService;
import cn.pririvel.lfcircle.utils.FileHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传引擎
 */
public class UploadPicEngine {
	protected static final String TAG=UploadPicEngine.class.getSimpleName();
	
	private static final String tag="UploadPicEngine";
	
	private CallBack callBack;
	
	/**
	 * Passed with every image to FileHelper as its size argument; 1*1024*1024 is 1,048,576.
	 */
	private int maxSize=1*1024*1024;
	/**
	 * maxWidth and maxHeight go to pathToByte with height first; the Bitmap conversion receives
	 * neither of them.
	 */
	private int maxWidth=550;//最大宽度
	private int maxHeight=980;//最大高度
	
	public UploadPicEngine(CallBack callBack) {
		super();
		this.callBack = callBack;
	}

	/**
	 * The caller implements this interface; sendBytePic reports its outcome through these methods
	 * on the calling thread, either directly or through its Handler.
	 */
	public interface CallBack {

		public void error(int code);// 发生错误之后的回调

		public void resultInfo(String content); // 请求成功之后的回调
		
		public void errorString(String code,String msg);//出现自定义错误

	}
	
	/**
	 * A null list does nothing and reports nothing. Every path is converted before sendBytePic
	 * checks the count, so six paths are all read and then rejected with PIC_UPLOADING_ERROR_CODE.
	 */
	public void sendPic(ArrayList<String> filePaths,String url,String userId
			,String T_ID,String detail, String title, String clientid
			,String code) {
		
		ArrayList<byte[]> picBytes = null;
		if (filePaths!=null) {
			picBytes = new ArrayList<byte[]>();
			for (String filePath : filePaths) {
				byte[] pathToByte = FileHelper.pathToByte(filePath,maxHeight,maxWidth,maxSize);
				picBytes.add(pathToByte);
			}
			sendBytePic(picBytes, url, userId, T_ID, detail, title, clientid, code);
		}
	}
	
	/**
	 * 
	 * @param bitmaps
	 * @param url
	 * @param userId
	 * @param T_ID
	 * @param detail
	 * @param title
	 * @param clientid
	 * @param code
	 * @param isBitmap 参数去掉类型会和其它的func出现类型擦除之后的方法签名相同的问题
	 */
	public void sendPic(ArrayList<Bitmap> bitmaps,String url,String userId
			,String T_ID,String detail, String title, String clientid
			,String code,boolean isBitmap) {
		
		ArrayList<byte[]> picBytes = null;
		if (bitmaps!=null) {
			picBytes = new ArrayList<byte[]>();
			for (Bitmap bitmap : bitmaps) {
				byte[] bitmapToByte = FileHelper.bitmapToByte(bitmap, maxSize);
				picBytes.add(bitmapToByte);
			}
			sendBytePic(picBytes, url, userId, T_ID, detail, title, clientid, code);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void sendBytePic(ArrayList<byte[]> picBytes,String url,String userId
			,String T_ID,String detail, String title, String clientid
			,String code){
		// A null list or more than five entries is rejected without any request. An empty list
		// passes and uploads the text fields with "[]" for both picture lists.
		if (picBytes!=null&&picBytes.size()<=5) {
			MultipartEntity entity=new MultipartEntity();
			try {
				// If a StringBody constructor throws UnsupportedEncodingException, the catch below
				// reports PIC_COMPRESS_ERROR_CODE and returns before any request is made.
				entity.addPart("userId", new StringBody(userId));
				entity.addPart("T_ID", new StringBody(T_ID));
				entity.addPart("detail", new StringBody(detail, Charset.forName("UTF-8")));
				entity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
				entity.addPart("clientid", new StringBody(clientid));
				entity.addPart("code", new StringBody(code));
				
				String result = null; //picBase 64位
				StringBuilder sbPic=new StringBuilder("[");
				StringBuilder sbPicSize=new StringBuilder("[");
				// Only the first five slots are scanned, and null entries are skipped. Each
				// non-null entry adds its Base64 (without line breaks, so the list stays valid
				// JSON) and the configured "550-980", not a size measured from the bytes.
				for (int i = 0; i < 5; i++) {
					if (i<picBytes.size()&&picBytes.get(i)!=null) { 
						result = Base64.encodeToString(picBytes.get(i), Base64.NO_WRAP);
						sbPic.append("\"").append(result).append("\"").append(",");
						sbPicSize.append("\"").append(maxWidth).append("-").append(maxHeight).append("\"").append(",");
						
						
					}
				}
				// result holds the Base64 of the last non-null entry. PictureList is the JSON array
				// of every non-null entry's Base64, or "[]" when there is none.
				if (result==null||result.length()<2) {
					entity.addPart("PictureList", new StringBody("[]"));
				} else {
					// The builder opened with "[" and each entry ended with a comma, so the last
					// comma is cut and the list is closed. For two entries the builder holds
					// ["A","B", and this yields ["A","B"].
					String pictureList = sbPic.substring(0, sbPic.length()-1)+"]";
					entity.addPart("PictureList", new StringBody(pictureList));
					Log.e(tag, pictureList+"sbPic2.toString()"+"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++"+"sbPic2.toString()"+"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
				}
				//PictureSizeList：["500-800" ,"300-400"]  格式如此
				if (sbPicSize.length()>0&&sbPicSize.length()<2) {
					// The builder is still only "[" when no entry was non-null, so the size list
					// is sent as "[]".
					entity.addPart("PictureSizeList", new StringBody("[]"));
					try {
						Log.e(tag, entity.getContent()+"---------------entity.getContent()"+"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				} else {
					// Otherwise the trailing comma is removed and the list is closed, so two
					// pictures give ["550-980","550-980"].
					String pictureSizeList = sbPicSize.substring(0, sbPicSize.length()-1);
					StringBuilder sbPicSize2=new StringBuilder();//格式化
					sbPicSize2.append(pictureSizeList).append("]");
					entity.addPart("PictureSizeList", new StringBody(sbPicSize2.toString()));
					Log.e(tag, sbPicSize2.toString()+"sbPicSize2.toString())"+"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
				}
				Log.e(tag, userId+"userId"+"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			} catch (UnsupportedEncodingException e1) {
				callBack.error(Common.PIC_COMPRESS_ERROR_CODE);
				e1.printStackTrace();
				return ;
			}
			// Each call creates a new NetworkService, so each upload runs on a thread pool
			// belonging to that instance.
			NetworkService networkService = new NetworkService();
			// new Handler() binds to the calling thread's Looper, so sendBytePic must run on a
			// thread that has one, and handleMessage runs there.
			networkService.uploadFileOrPic(new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					String result=	msg.getData().getString("result");
					// NET_CONNECT_FAIL is the value NetworkService stores under "result" when it
					// got no stream or could not read it.
					if (!Common.NET_CONNECT_FAIL.equals(result)) {
						try {
							// getString throws JSONException when flag or content is missing, and
							// the constructor throws it when the reply is not a JSON object;
							// either case maps to JSON_PARSE_ERROE.
							JSONObject jsonObject=new JSONObject(result);
							String flag=jsonObject.getString("flag");
							String content=jsonObject.getString("content");
							if ("001".equals(flag)) {
								callBack.resultInfo(content);
							}else {
								callBack.errorString(flag, content);
							}
						} catch (JSONException e) {
							callBack.error(Common.JSON_PARSE_ERROE);
							e.printStackTrace();
						}
					}else {
						callBack.error(Common.NET_CONNECT_ERROE);
					}
					
				}
			}, url, entity);
		} else {
			callBack.error(Common.PIC_UPLOADING_ERROR_CODE);
		}
	}
}
