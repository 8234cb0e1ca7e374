package com.dornezo.familylocator.data.net.http;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Get请求和Post请求构建工具类
 */

class RequestHelper {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 生成一个GET的Request请求对象
     *
     * @param url 请求URL
     * @param paramsMap 请求参数键值对
     * @param headersMap 请求的header map
     * @param isCache 是否走缓存数据，ture：走缓存，false：不走缓存
     * @return Request对象
     */
    public static Request createGetRequest(String url, ArrayMap<String, String> paramsMap, ArrayMap<String, String> headersMap, boolean isCache) {
        // Builds "url?k1=v1&k2=v2&" and then drops the last character. For example, {a=1, b=2}
        // gives "url?a=1&b=2". Keys are appended as given; values are percent-encoded.
        if (paramsMap != null && paramsMap.size() > 0) {
            StringBuilder urlBuilder = new StringBuilder(url).append("?");
            // 拼接参数
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                urlBuilder.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
            }
            url = urlBuilder.substring(0, urlBuilder.length() - 1);
        }

        Request.Builder builder = new Request.Builder();
        builder.get().url(url);

        // 拼接请求头
        if (headersMap != null && headersMap.size() > 0) {
            Headers.Builder headBuilder = new Headers.Builder();
            for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                headBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.headers(headBuilder.build());
        }

        // Applied after headers(), which replaces all headers, so that Cache-Control survives.
        // FORCE_CACHE never touches the network, and OkHttp returns 504 when nothing is cached.
        // FORCE_NETWORK skips the cache on reads.
        if (isCache) {
            builder.cacheControl(CacheControl.FORCE_CACHE);
        } else {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder.build();
    }

    /**
     * 生成一个带header Post提交表单的Request请求对象
     *
     * @param url 请求URL
     * @param paramsMap 请求参数键值对
     * @param headersMap 请求的header map
     * @param isCache 是否走缓存数据，ture：走缓存，false：不走缓存
     * @return Request对象
     */
    public static Request createPostRequest(String url, ArrayMap<String, String> paramsMap, ArrayMap<String, String> headersMap, boolean isCache) {
        // When paramsMap is null or empty, an empty form is posted, so the request is still a
        // POST.
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // 设置请求的参数
        if (paramsMap != null && paramsMap.size() > 0) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.post(formBuilder.build());
        } else {
            builder.post(new FormBody.Builder().build());
        }

        // 设置请求头
        if (headersMap != null && headersMap.size() > 0) {
            Headers.Builder headBuilder = new Headers.Builder();
            for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                headBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.headers(headBuilder.build());
        }

        // Applied after headers() so that the Cache-Control header is not replaced.
        if (isCache) {
            builder.cacheControl(CacheControl.FORCE_CACHE);
        } else {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder.build();
    }

    /**
     * 生成一个带header Post提交Json数据体的Request请求对象
     *
     * @param url 请求URL
     * @param json 请求参数字符串json
     * @param headersMap 请求的header map
     * @param isCache 是否走缓存数据，ture：走缓存，false：不走缓存
     * @return Request对象
     */
    public static Request createPostRequest(String url, String json, ArrayMap<String, String> headersMap, boolean isCache) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // 设置请求的参数
        if (json != null) {
            // The body is sent with the type application/json; charset=utf-8.
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
            builder.post(body);
        }

        // 设置请求头
        if (headersMap != null && headersMap.size() > 0) {
            Headers.Builder headBuilder = new Headers.Builder();
            for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                headBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.headers(headBuilder.build());
        }

        // Applied after headers() so that the Cache-Control header survives.
        if (isCache) {
            builder.cacheControl(CacheControl.FORCE_CACHE);
        } else {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder.build();
    }

    /**
     * 生成一个不带header Post提交Json数据体的Request请求对象
     *
     * @param url 请求URL
     * @param json 请求参数字符串json
     * @param isCache 是否走缓存数据，ture：走缓存，false：不走缓存
     * @return Request对象
     */
    public static Request createPostRequest(String url, String json, boolean isCache) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // 设置请求的参数
        if (json != null) {
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
            builder.post(body);
        }

        if (isCache) {
            builder.cacheControl(CacheControl.FORCE_CACHE);
        } else {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder.build();
    }
}
