/*
 * Runs HTTP calls through the NetworkManager singleton and delivers the response body as a String
 * under "result" in a Message sent to the caller's Handler. The String and List overloads send GET
 * when given no parameters and POST otherwise. sendRequest works on the calling thread, while the
 * async, upload and header variants submit to a fixed pool of five threads that each instance
 * creates lazily. A null stream or an IOException while reading becomes Common.NET_CONNECT_FAIL,
 * so those cases still produce a message.
 */
package cn.pririvel.lfcircle.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.pririvel.lfcircle.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

public class NetworkService {

	/**
	 * With a fixed pool of five threads, at most five submitted requests from one instance run at
	 * once and the rest wait in its queue.
	 */
	private static final int THREAD_COUNT = 5;// 默认5个
	private ExecutorService mFixed;// 固定大小的线程池
	private ExecutorService mCached;

	/**
	 * 发送请求，在当前线程中执行
	 * 
	 * @param handler
	 * @param params
	 *            请求的参数字符串，如果为空，默认为GET
	 */
	public void sendRequest(Handler handler, String url, String params) {
		// Blocks the calling thread until the response is read and the message is sent.
		send(handler, url, params);
	}

	public void sendRequest(Handler handler, String url, List<NameValuePair> list) {
		send(handler, url, list);
	}

	/**
	 * 发送异步请求，在线程池中执行
	 * 
	 * @param handler
	 * @param params
	 */
	public void sendAsyncRequest(final Handler handler, final String url,
			final String params) {
		// Every public async method passes false, so all of them share the fixed pool.
		getTheadPool(false).submit(new Runnable() {
			@Override
			public void run() {
				send(handler, url, params);
			}
		});

	}

	public void sendAsyncRequest(final Handler handler, final String url,
			final List<NameValuePair> list) {
		getTheadPool(false).submit(new Runnable() {
			@Override
			public void run() {
				send(handler, url, list);
			}
		});
	}

	/**
	 * 上传文件或者图片
	 * 
	 * @param handler
	 * @param me
	 */
	public void uploadFileOrPic(final Handler handler, final String url,
			final MultipartEntity me) {
		getTheadPool(false).submit(new Runnable() {
			@Override
			public void run() {
				send(handler, url, me);
			}
		});
	}

	private void send(final Handler handler, final String url, String content) {
		InputStream in;
		// TextUtils.isEmpty treats null and "" alike, so both go out as GET; any other content is
		// posted as the request body.
		if (TextUtils.isEmpty(content)) {
			in = NetworkManager.getInstance().sendGetRequest(url);
		} else {
			in = NetworkManager.getInstance().sendPostRequest(url, content);
		}
		Message msg = new Message();
		Bundle bundle = new Bundle();
		try {
			if (in == null) {
				bundle.putString("result", Common.NET_CONNECT_FAIL);
			} else {
				String result = StreamUtils.loadToString(in);
				bundle.putString("result", result);
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (IOException e) {
			// A read error still sends a message, with the fail sentinel in place of the body.
			e.printStackTrace();
			bundle.putString("result", Common.NET_CONNECT_FAIL);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Uploads always POST the multipart entity; this overload has no GET branch.
	 */
	private void send(final Handler handler, final String url,
			MultipartEntity me) {
		InputStream in;
		in = NetworkManager.getInstance().sendPostRequestUploadFile(url, me);

		Message msg = new Message();
		Bundle bundle = new Bundle();
		try {
			if (in == null) {
				bundle.putString("result", Common.NET_CONNECT_FAIL);
			} else {
				String result = StreamUtils.loadToString(in);
				bundle.putString("result", result);
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (IOException e) {
			e.printStackTrace();
			bundle.putString("result", Common.NET_CONNECT_FAIL);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * A null or empty list means GET, just as an empty String does in the String overload.
	 */
	private void send(final Handler handler, final String url,
			final List<NameValuePair> list) {
		InputStream in;
		// 非空判断
		if (list == null || list.size() <= 0) {
			in = NetworkManager.getInstance().sendGetRequest(url);
		} else {
			in = NetworkManager.getInstance().sendPostRequest(url, list);
		}
		Message msg = new Message();
		Bundle bundle = new Bundle();
		try {
			if (in == null) {
				bundle.putString("result", Common.NET_CONNECT_FAIL);
			} else {
				String result = StreamUtils.loadToString(in);
				bundle.putString("result", result);
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (IOException e) {
			bundle.putString("result", Common.NET_CONNECT_FAIL);
			msg.setData(bundle);
			handler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	/**
	 * 返回线程池，true为cached
	 * 
	 * @param isCachedPool
	 */
	private synchronized ExecutorService getTheadPool(boolean isCachedPool) {
		// getTheadPool is synchronized, so concurrent first calls create only one pool of each
		// kind.
		if (isCachedPool) {
			if (mCached == null) {
				mCached = Executors.newCachedThreadPool();
			}
			return mCached;
		} else {
			if (mFixed == null) {
				mFixed = Executors.newFixedThreadPool(THREAD_COUNT);
			}
			return mFixed;
		}
	}

	public void sendAsyncRequestNeedHeaders(final Handler handler,
			final String url, final List<NameValuePair> list) {
		getTheadPool(false).submit(new Runnable() {
			@Override
			public void run() {
				sendNeedHeaders(handler, url, list);
			}
		});
	}

	/**
	 * Unlike send, an empty or null list makes no request at all: the handler immediately gets the
	 * fail sentinel.
	 */
	protected void sendNeedHeaders(final Handler handler, final String url,
			final List<NameValuePair> list) {

		// 返回的InputStream
		InputStream in = null;
		// 返回的Map
		Map<String, String> headerMap = null;
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// 非空判断
		if (list == null || list.size() <= 0) {
			bundle.putString("result", Common.NET_CONNECT_FAIL);
			msg.setData(bundle);
			handler.sendMessage(msg);
			return;
		} else {
			List<Object> resultList = NetworkManager.getInstance()
					.sendPostRequestNeedHeaders(url, list);
			in = (InputStream) resultList.get(0);
			// The NetworkManager result list is read as the stream at index 0 and the header map
			// at index 1, and the map cast is unchecked.
			headerMap = (Map<String, String>) resultList.get(1);
		}

		try {
			if (in != null) {
				String result = StreamUtils.loadToString(in);
				// Headers are copied only when a stream came back, and they are copied under their
				// own names before the body is stored, so a header named "result" is overwritten
				// by the body.
				for (Map.Entry<String, String> entry : headerMap.entrySet()) {
					bundle.putString(entry.getKey(), entry.getValue());
				}
				bundle.putString("result", result);
			} else {
				bundle.putString("result", Common.NET_CONNECT_FAIL);
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (IOException e) {
			bundle.putString("result", Common.NET_CONNECT_FAIL);
			msg.setData(bundle);
			handler.sendMessage(msg);
			e.printStackTrace();
		}
	}
}
