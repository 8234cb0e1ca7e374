/*
 * Receives the result of an asynchronous request from Https: the body on success, or the exception
 * on failure.
 */
package com.dornezo.familylocator.data.net.http;

/**
 * HTTP请求回调接口
 */

public interface HttpCallback<T> {

    void success(T response);

    void failed(Exception e);
}
