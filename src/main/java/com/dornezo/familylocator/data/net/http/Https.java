/*
 * Sends GET and POST requests through one shared OkHttpClient, either blocking or with a callback.
 * Each public overload builds its Request with RequestHelper and passes it to sync or async. sync
 * blocks and returns the body string, or null for a non-2xx status. async enqueues the call and
 * reports the outcome to an HttpCallback. Only the getSync overload with isCacheRequest can read
 * from the cache; every other overload passes false and so forces the network. The client is built
 * when the class is first used, and its cache directory comes from App.getInstance() at that
 * moment.
 */
package com.dornezo.familylocator.data.net.http;

import android.support.v4.util.ArrayMap;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.data.net.ApiException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 提供Get请求和Post请求的网络请求方式（同步执行和异步回调）
 */

public class Https {

    /**
     * Seconds, applied separately to connect, read and write.
     */
    private final static int TIME_OUT = 30;
    /**
     * One client for all calls, so they share OkHttp's connection pool and the disk cache.
     */
    private static OkHttpClient okHttpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.SECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.SECONDS);
        // 10 * 1024 * 1024 = 10485760 bytes. FORCE_CACHE requests can only be answered from what
        // is stored here.
        builder.cache(new Cache(App.getInstance().getCacheDir(), 10 * 1024 * 1024));
        okHttpClient = builder.build();
    }

    /**
     * 同步请求
     * @return 请求服务器结果字符串
     */
    private static String sync(Request request) throws IOException {
        // execute() blocks the calling thread, so the sync methods must run off the Android main
        // thread. Transport failures surface as IOException to the caller.
        Response response = okHttpClient.newCall(request).execute();
        // Any non-2xx status closes the response and returns null rather than throwing, so
        // callers must check for null. With FORCE_CACHE and nothing cached, OkHttp answers 504,
        // which also ends here as null.
        if (response.isSuccessful()) {
            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } else {
            response.close();
            return null;
        }
    }

    /**
     * 异步回调请求
     */
    private static void async(Request request, final HttpCallback callback) {
        // Callbacks run on OkHttp's dispatcher thread, not the main thread, so callers must post
        // any UI work themselves.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // With a null callback the result of the call is simply dropped.
                if (callback != null) {
                    callback.failed(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    if (response.isSuccessful()) {
                        // The callback is a raw type, so success always receives the body as a
                        // String, whatever T the caller declared.
                        callback.success(response.body().string());
                    } else {
                        if (callback != null) {
                            // A non-2xx status is reported as an ApiException with the status code
                            // and body text, separate from the IOException used for transport
                            // failures.
                            callback.failed(new ApiException(response.code(), response.body().string()));
                        }
                    }
                }
            }
        });
    }

    /**
     * GET请求（同步执行）
     * @param isCacheRequest 描述该请求是否走缓存，true：走缓存，false：不走缓存
     * @return 请求服务器结果字符串
     */
    public static String getSync(String url, ArrayMap<String, String> paramsMap, boolean isCacheRequest) throws IOException {
        // The only entry point that passes the cache flag through. True asks for the cached copy
        // only.
        Request request = RequestHelper.createGetRequest(url, paramsMap, null, isCacheRequest);
        return sync(request);
    }

    /**
     * GET请求（同步执行）
     * @return 请求服务器结果字符串
     */
    public static String getSync(String url, ArrayMap<String, String> paramsMap, ArrayMap<String, String> headerMap) throws IOException {
        // Takes custom headers but always forces the network.
        Request request = RequestHelper.createGetRequest(url, paramsMap, headerMap, false);
        return sync(request);
    }

    /**
     * GET请求（异步回调请求）
     */
    public static void getAsync(String url, ArrayMap<String, String> paramsMap, HttpCallback callback) {
        // No headers; delegates with null.
        getAsync(url, paramsMap, null, callback);
    }

    /**
     * GET请求（异步回调请求）
     */
    public static void getAsync(String url, ArrayMap<String, String> paramsMap, ArrayMap<String, String> headerMap, HttpCallback callback) {
        Request request = RequestHelper.createGetRequest(url, paramsMap, headerMap, false);
        async(request, callback);
    }

    /**
     * POST请求（同步访问提交键值对）
     * @return 请求服务器结果字符串
     */
    public static String postSync(String url, ArrayMap<String, String> paramsMap) throws IOException {
        // Form POST without headers. An empty or null map still sends an empty form.
        return postSync(url, paramsMap, null);
    }

    /**
     * POST请求（同步访问提交Json串）
     * @return 请求服务器结果字符串
     */
    public static String postSync(String url, String json) throws IOException {
        // JSON POST without headers.
        return postSync(url, json, null);
    }

    /**
     * POST请求（同步访问提交键值对）
     * @return 请求服务器结果字符串
     */
    public static String postSync(String url, ArrayMap<String, String> paramsMap, ArrayMap<String, String> headerMap) throws IOException {
        Request request = RequestHelper.createPostRequest(url, paramsMap, headerMap, false);
        return sync(request);
    }

    /**
     * POST请求（同步访问提交Json串）
     * @return 请求服务器结果字符串
     */
    public static String postSync(String url, String json, ArrayMap<String, String> headerMap) throws IOException {
        Request request = RequestHelper.createPostRequest(url, json, headerMap, false);
        return sync(request);
    }

    /**
     * POST请求（异步回调访问提交键值对）
     */
    public static void postAsync(String url, ArrayMap<String, String> paramsMap, ArrayMap<String, String> headerMap, HttpCallback callback) {
        // Form POST; the result goes to async, so the callback fires on a background thread.
        final Request request = RequestHelper.createPostRequest(url, paramsMap, headerMap, false);
        async(request, callback);
    }

    /**
     * POST请求（异步回调访问提交Json串）
     */
    public static void postAsync(String url, String json, ArrayMap<String, String> headerMap, HttpCallback callback) {
        Request request = RequestHelper.createPostRequest(url, json, headerMap, false);
        async(request, callback);
    }

    /**
     * POST请求（异步回调访问提交键值对）
     */
    public static void postAsync(String url, ArrayMap<String, String> paramsMap, HttpCallback callback) {
        postAsync(url, paramsMap, null, callback);
    }

    /**
     * POST请求（异步回调访问提交Json串）
     */
    public static void postAsync(String url, String json, HttpCallback callback) {
        // JSON POST without headers, delegating with null.
        postAsync(url, json, null, callback);
    }
}
