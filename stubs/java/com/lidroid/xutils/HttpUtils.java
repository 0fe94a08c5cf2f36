/*
 * Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry serves: the members the
 * app calls. send really sends the request with HttpURLConnection on a background thread and hands
 * the reply body to the callback on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Unlike xUtils 2, whose send returns a cancellable HttpHandler and first calls onStart, this
     * send returns nothing and calls only onSuccess or onFailure.
     */
    @SuppressWarnings("unchecked")
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<T> callBack) {
        POOL.execute(() -> {
            try {
                final String body = request(method, url, params);
                MAIN.post(() -> callBack.onSuccess(new ResponseInfo<T>((T) body)));
            } catch (final Exception e) {
                final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
                MAIN.post(() -> callBack.onFailure(error, error.getMessage()));
            }
        });
    }

    private String request(HttpRequest.HttpMethod method, String url, RequestParams params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method.name());
        HttpEntity entity = params == null ? null : params.getBodyEntity();
        if (entity != null) {
            conn.setDoOutput(true);
            if (entity.getContentType() != null) {
                conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            }
            try (OutputStream out = conn.getOutputStream()) {
                entity.writeTo(out);
            }
        }
        int code = conn.getResponseCode();
        if (code >= 300) {
            // Here the status code reaches the callback only inside the message text, while xUtils
            // 2's HttpException also carries it as getExceptionCode.
            throw new HttpException(code + " " + conn.getResponseMessage());
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
