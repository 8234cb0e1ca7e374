/*
 * HttpCallback variant that adds start() and redeclares HttpCallback's failed(Exception).
 */
package com.dornezo.familylocator.data.net;

import com.dornezo.familylocator.data.net.http.HttpCallback;

public interface DataRequestListener {

    interface DataListener<T> extends HttpCallback<T> {
        void start();

        @Override
        void failed(Exception exp);
    }
}
