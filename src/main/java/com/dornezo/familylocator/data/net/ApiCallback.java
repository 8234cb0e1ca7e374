/*
 * Callback contract for HTTP data requests: begin, a typed success, or an ApiException failure.
 */
package com.dornezo.familylocator.data.net;

public interface ApiCallback {

    interface HttpApiDataCallback<T> {
        void begin();

        void success(T success);

        void failed(ApiException failed);
    }

}
