package com.dornezo.familylocator.component.firebase_storage;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

/**
 * Wraps a CloudStorage upload with a 30-second timeout and narrows its callbacks to success or
 * failure. The timer starts when the upload reports that it has started. A success or failure
 * result stops the timer. If the timer runs out first, it reports failure and clears the stored
 * listener, so a result that arrives later is dropped by the null checks.
 */
public class FileUploadManager {

    private static final String TAG = "FileUploadManager";
    private static long TIMEOUT_MS = 30000;

    private OnImageUploadListener listener;

    private CountDownTimer timeoutTimer = new CountDownTimer(TIMEOUT_MS, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Log.e(TAG, "upload file failed:time out");
            if (listener != null) {
                listener.onFailure();
                listener = null;
            }
        }
    };

    public void uploadImage(String imagePath, OnImageUploadListener listener) {

        // The timer and the upload callbacks read this shared field. A second call replaces it for
        // any upload still in progress.
        this.listener = listener;

        // An empty path fails here, before CloudStorage is called, so the timeout timer never
        // starts.
        if (TextUtils.isEmpty(imagePath)) {
            Log.e(TAG, "upload file failed: imagePath is null");
            if (this.listener != null) {
                this.listener.onFailure();
            }
            return;
        }

        CloudStorage cloudStorage = new CloudStorage();
        cloudStorage.uploadFile(imagePath, new OnCloudStorageUploadListener() {
            @Override
            public void onUploadStart() {
                timeoutTimer.start();
            }

            @Override
            public void onUploadProgress(int progress) {
            }

            @Override
            public void onUploadSuccess(String downloadUrl) {
                timeoutTimer.cancel();
                if (FileUploadManager.this.listener != null) {
                    FileUploadManager.this.listener.onSuccess(downloadUrl);
                }
            }

            @Override
            public void onUploadFailure() {
                timeoutTimer.cancel();
                if (FileUploadManager.this.listener != null) {
                    FileUploadManager.this.listener.onFailure();
                }
            }

            @Override
            public void onUploadPaused() {
            }
        });
    }

}
