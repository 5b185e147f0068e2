/*
 * Sends HTTP requests over HttpURLConnection and returns each response as a UTF-8 string, or saves
 * a download to a file. Every text call goes through the private request method, which throws on
 * any status other than 200. The public wrappers catch that exception and return a fallback value
 * instead. The asynchronous variants run on the shared daemon pool and pass their result to
 * deliver, which hands it to the callback on the main looper.
 */
package com.pritatix.sdk.util;

import android.os.Handler;
import android.os.Looper;

import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.callback.Callable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * http 请求工具类
 * 同步请求网络异常时返回 SdkConstant.LT_NETWORK_ABNORMAL_MSG；
 * 异步请求在后台线程执行，回调在主线程（asyncGet 失败时回调 ""，asyncPost 失败时回调网络异常文本）
 */
public class HttpUtils {

    /**
     * Set by request only when a body is given and no headers map was passed.
     */
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    /**
     * A cached pool creates a thread whenever none is idle, so concurrent requests do not queue
     * behind one another. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "pritatix-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 同步 GET，query 拼接在 url 后
     */
    public static String get(String url, String query) {
        try {
            // A non-200 status and a lost connection both end here, so callers get the same text
            // for either.
            return request(withQuery(url, query), "GET", null, null);
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "get " + url + " fail: " + e);
            return SdkConstant.LT_NETWORK_ABNORMAL_MSG;
        }
    }

    /**
     * 同步表单 POST
     */
    public static String post(String url, Map<String, ?> params) {
        try {
            return request(url, "POST", formBody(params), null);
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "post " + url + " fail: " + e);
            return SdkConstant.LT_NETWORK_ABNORMAL_MSG;
        }
    }

    public static void asyncGet(final String url, final String query, final Callable<String> callable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = request(withQuery(url, query), "GET", null, null);
                } catch (Exception e) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "asyncGet " + url + " fail: " + e);
                    result = "";
                }
                // The callback runs even on failure. With a null callable the request still runs
                // and its result is dropped.
                deliver(callable, result);
            }
        });
    }

    /**
     * 异步表单 POST，参数值经 URL 编码
     */
    public static void asyncPost(final String url, final Map<String, ?> params, final Callable<String> callable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Calls the synchronous post on this worker thread, so failures already arrive as
                // the network-abnormal text and need no catch here.
                deliver(callable, post(url, params));
            }
        });
    }

    /**
     * 异步 POST，body 为拼好的表单串（如 params=...）
     */
    public static void asyncPost(final String url, final String body, final Callable<String> callable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = request(url, "POST", body, null);
                } catch (Exception e) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "asyncPost " + url + " fail: " + e);
                    result = SdkConstant.LT_NETWORK_ABNORMAL_MSG;
                }
                deliver(callable, result);
            }
        });
    }

    /**
     * 异步 POST，body 原样发送，附带请求头
     */
    public static void asyncPost(final String url, final String body, final Map<String, String> headers, final Callable<String> callable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // Any non-null headers map, even an empty one, stops request from adding the
                    // form content type, so the caller must set Content-Type itself.
                    result = request(url, "POST", body, headers);
                } catch (Exception e) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "asyncPost " + url + " fail: " + e);
                    result = SdkConstant.LT_NETWORK_ABNORMAL_MSG;
                }
                deliver(callable, result);
            }
        });
    }

    /**
     * 同步下载文件到 savePath，成功返回文件，失败返回 null
     */
    public static File httpGetFile(String savePath, String url, int timeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The timeout is in milliseconds for both connect and read, and HttpURLConnection
            // treats 0 as no limit.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // Any status other than 200 returns null before a file is created at savePath.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File file = new File(savePath);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams close even if the copy throws. The exception then reaches the catch
                // below and the method returns null.
                out.close();
                in.close();
            }
            return file;
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "download " + url + " fail: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posting to the main looper puts every callback on the UI thread, whichever worker produced
     * the result.
     */
    private static void deliver(final Callable<String> callable, final String result) {
        if (callable == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callable.call(result);
            }
        });
    }

    private static String withQuery(String url, String query) {
        // A blank query leaves the URL unchanged, so no trailing ? is added.
        if (PreCheck.isAnyBlank(query)) {
            return url;
        }
        // If the URL already has a ?, the query is joined with &: /p?a=1 plus b=2 gives
        // /p?a=1&b=2, while /p plus b=2 gives /p?b=2. The query is appended as given, without
        // encoding.
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String formBody(Map<String, ?> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A null or empty map gives an empty string, which request still sends as a POST body with
        // the form content type.
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                // Keys and values are URL-encoded in UTF-8, in map iteration order. For example,
                // {name="a b", n=1} gives name=a+b&n=1, and a null value becomes the text null.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * 发送请求并返回响应文本；连接失败或响应码非 200 时抛出异常
     */
    private static String request(String url, String method, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(BaseConstantUtil.TIMEOUT_DEFAULT);
            conn.setReadTimeout(BaseConstantUtil.TIMEOUT_DEFAULT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            } else if (body != null) {
                conn.setRequestProperty("Content-Type", FORM_CONTENT_TYPE);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream. The stream is closed before
                // getResponseCode, so the whole body is sent first.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // Only 200 counts as success; 201, 204 and other 2xx codes also throw.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("http status " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    result.write(buffer, 0, len);
                }
                // The bytes are decoded once at the end, so a character split across two reads
                // stays intact. Any charset in the response header is ignored.
                return result.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
