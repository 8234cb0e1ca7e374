package com.dornezo.familylocator.component.firebase_storage;

/**
 * Final result of FileUploadManager.uploadImage: a download URL or a failure.
 */
public interface OnImageUploadListener {

    void onSuccess(String imageUrl);

    void onFailure();

}
