package com.dornezo.familylocator.component.firebase_storage;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Uploads a local file to Firebase Storage under the profile_picture folder and reports each stage
 * to an OnCloudStorageUploadListener. onUploadStart is sent before the path is checked, so an
 * empty path gives start and then failure. Upload events (failure, pause, progress) go to the
 * listener directly. Success is reported only after a chained task has fetched the file's download
 * URL. The storage references are static, so every instance shares them.
 */
public class CloudStorage {

    private static String TAG = "CloudStorage";

    private static FirebaseStorage storage = FirebaseStorage.getInstance();
    private static StorageReference storageRef = storage.getReference();
    private static StorageReference profilePictureRef = storageRef.child("profile_picture");

    public void uploadFile(String imagePath, final OnCloudStorageUploadListener listener) {

        if (listener != null) {
            listener.onUploadStart();
        }

        if (TextUtils.isEmpty(imagePath)) {
            Log.e(TAG, "upload file failed: imagePath is null");

            if (listener != null) {
                listener.onUploadFailure();
            }
            return;
        }

        // The file is named with the current millisecond timestamp followed by .png, whatever the
        // source file's format.
        String fileName = (System.currentTimeMillis()) + ".png";
        final StorageReference reference = profilePictureRef.child(fileName);
        UploadTask uploadTask = reference.putFile(Uri.fromFile(new File(imagePath)));

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "upload file failed");
                exception.printStackTrace();

                if (listener != null) {
                    listener.onUploadFailure();
                }
            }
        }).addOnPausedListener(new OnPausedListener() {
            @Override
            public void onPaused(Object o) {
                handlePaused((UploadTask.TaskSnapshot) o);
            }

            public void handlePaused(UploadTask.TaskSnapshot snapshot) {
                Log.e(TAG, "upload file pause");

                if (listener != null) {
                    listener.onUploadPaused();
                }
            }
        }).addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                handleSuccess((UploadTask.TaskSnapshot) o);
            }

            public void handleSuccess(UploadTask.TaskSnapshot snapshot) {
                Log.e(TAG, "upload file success");
            }
        }).addOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Object o) {
                handleProgress((UploadTask.TaskSnapshot) o);
            }

            public void handleProgress(UploadTask.TaskSnapshot snapshot) {
                long bytesTransferred = snapshot.getBytesTransferred();
                long totalByteCount = snapshot.getTotalByteCount();

                // The byte count is multiplied before dividing so the whole-number percentage
                // keeps its precision. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                long progress = (100 * bytesTransferred) / totalByteCount;

                if (listener != null) {
                    listener.onUploadProgress((int) progress);
                }
            }
        });

        // The download URL can be fetched only after the upload finishes, so it is chained on the
        // upload task. The chained task's result is what the completion handler receives.
        uploadTask.continueWithTask(new Continuation() {
            @Override
            public Object then(@NonNull Task task) throws Exception {
                return getDownloadUrlTask(task);
            }

            public Task<Uri> getDownloadUrlTask(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    // Rethrowing makes the chained task fail with the upload's own exception, so
                    // the completion handler goes to its failure branch.
                    throw task.getException();
                }
                return reference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Uri url = task.getResult();
                    Log.e(TAG, "fileUrlTask success: " + url.toString());
                    if (listener != null) {
                        listener.onUploadSuccess(url.toString());
                    }
                } else {
                    Log.e(TAG, "fileUrlTask failed");
                    // A failed upload has already been reported by the failure listener above.
                    if (listener != null && uploadTask.isSuccessful()) {
                        listener.onUploadFailure();
                    }
                }
            }
        });
    }
}
