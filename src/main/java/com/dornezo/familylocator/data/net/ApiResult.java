/*
 * Response envelope holding a status code, a timestamp ts and a typed result.
 */
package com.dornezo.familylocator.data.net;

public class ApiResult<T> {
    public int code;
    public long ts;
    public T result;
}
