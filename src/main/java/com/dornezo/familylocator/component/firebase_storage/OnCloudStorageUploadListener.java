package com.dornezo.familylocator.component.firebase_storage;

/**
 * Callbacks that CloudStorage.uploadFile sends as an upload starts, makes progress, pauses,
 * succeeds or fails.
 */
public interface OnCloudStorageUploadListener {

    void onUploadStart();

    /**
     * Progress is a whole-number percentage of the bytes sent.
     */
    void onUploadProgress(int progress);

    void onUploadSuccess(String downloadUrl);

    void onUploadFailure();

    void onUploadPaused();

}
