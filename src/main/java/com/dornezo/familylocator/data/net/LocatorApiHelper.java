/*
 * Wraps the Https client so each LocatorApi request reports through ApiCallback. The async GET and
 * POST methods pass results straight to success(). They turn any failure into ApiException(-24),
 * whether Https reports it through its callback or throws while starting the call. The shorter
 * overloads only add null headers. The sync methods return the response string, or null on any
 * exception. None of these methods calls begin(); LocatorApi does that before calling in.
 */
package com.dornezo.familylocator.data.net;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.dornezo.familylocator.data.net.http.HttpCallback;
import com.dornezo.familylocator.data.net.http.Https;

public class LocatorApiHelper {

    static String TAG = "LocatorApi";

    /**
     * Shorthand for the four-argument getRequest with null headers.
     */
    public static <T> void getRequest(String apiUrl, final ArrayMap<String, String> params, final ApiCallback.HttpApiDataCallback<T> apiCallback) {
        getRequest(apiUrl, params, null, apiCallback);
    }

    public static <T> void postRequest(String apiUrl, final ArrayMap<String, String> params, final ApiCallback.HttpApiDataCallback<T> apiCallback) {
        postRequest(apiUrl, params, null, apiCallback);
    }

    public static <T> void postRequest(String apiUrl, final String requestString, final ApiCallback.HttpApiDataCallback<T> apiCallback) {
        postRequest(apiUrl, requestString, null, apiCallback);
    }

    public static <T> void getRequest(String apiUrl, final ArrayMap<String, String> params, ArrayMap<String, String> headers, final ApiCallback.HttpApiDataCallback<T> apiCallback) {

        try {

            // The T given to HttpCallback is passed on unchanged; every LocatorApi call asks for
            // String.
            Https.getAsync(apiUrl, params, headers, new HttpCallback<T>() {
                @Override
                public void failed(Exception e) {
                    // 数据请求失败
                    if (apiCallback != null) {
                        // The Exception from Https is dropped here, so only code -24 reaches the
                        // caller. A throw while starting the call, caught below, keeps its message
                        // instead.
                        apiCallback.failed(new ApiException(-24));
                    }
                }

                @Override
                public void success(T data) {
                    if (apiCallback != null) {
                        apiCallback.success(data);
                    }
                }
            });

        } catch (Exception e) {
            // Catches exceptions thrown by getAsync itself while the request is being started, and
            // maps them to the same -24 code but with the exception's message.
            e.printStackTrace();
            // 请求数据失败中...
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-24, e.getMessage()));
            }
        }
    }


    public static <T> void postRequest(String apiUrl, final ArrayMap<String, String> params, ArrayMap<String, String> headers, final ApiCallback.HttpApiDataCallback<T> apiCallback) {

        try {

            // Same mapping as getRequest, but hands Https a params map instead of a string body.
            Https.postAsync(apiUrl, params, headers, new HttpCallback<T>() {
                @Override
                public void failed(Exception e) {
                    //数据请求失败
                    if (apiCallback != null) {
                        apiCallback.failed(new ApiException(-24));
                    }
                }

                @Override
                public void success(T data) {
                    if (apiCallback != null) {
                        apiCallback.success(data);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // 请求数据失败中...
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-24, e.getMessage()));
            }
        }
    }

    public static <T> void postRequest(String apiUrl, final String requestString, ArrayMap<String, String> headers, final ApiCallback.HttpApiDataCallback<T> apiCallback) {

        try {

            // Used by every POST in LocatorApi; the body is the JSON or encrypted string exactly
            // as given.
            Https.postAsync(apiUrl, requestString, headers, new HttpCallback<T>() {
                @Override
                public void failed(Exception e) {
                    //数据请求失败
                    if (apiCallback != null) {
                        apiCallback.failed(new ApiException(-24));
                    }
                }

                @Override
                public void success(T data) {
                    if (apiCallback != null) {
                        apiCallback.success(data);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // 请求数据失败中...
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-24, e.getMessage()));
            }
        }
    }

    public static String getSyncRequest(String apiUrl, final ArrayMap<String, String> params, ArrayMap<String, String> headers) {

        try {

            // Returns whatever Https.getSync returns; any exception is printed and turned into
            // null.
            return Https.getSync(apiUrl, params, headers);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String postSyncRequest(String apiUrl, final ArrayMap<String, String> params, ArrayMap<String, String> headers) {

        try {

            return Https.postSync(apiUrl, params, headers);

        } catch (Exception e) {

            // Unlike getSyncRequest, a failure here is only logged at debug level with its
            // message, not its stack trace, before null is returned.
            Log.d(TAG, "failed: ----> " + e.getMessage());
            return null;
        }
    }

    public static String postSyncRequest(String apiUrl, final String requestString, ArrayMap<String, String> headers) {

        try {

            // String-body variant of postSyncRequest with the same log-and-return-null rule on any
            // exception.
            return Https.postSync(apiUrl, requestString, headers);

        } catch (Exception e) {

            Log.d(TAG, "failed: ----> " + e.getMessage());
            return null;
        }
    }
}
