/*
 * Handles Firebase instance ID token refreshes by sending the current user's info again through
 * LocatorFacade.updateUserInfo. The value from getToken is discarded here. Nothing is sent when
 * getCurrentUser returns null, and the listener ignores both success and failure.
 */
package com.dornezo.familylocator.service;

import android.util.Log;

import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getToken();
        Log.d("Firebase", "Refreshed token");
        UserEntity user = LocatorFacade.getInstance().getCurrentUser();
        // With no current user there is nothing to send, and the refresh only logs.
        if (user != null) {
            LocatorFacade.getInstance().updateUserInfo(user, new DataRequestListener.DataListener<UserEntity>() {
                @Override
                public void start() {

                }

                @Override
                public void success(UserEntity response) {
                    onUserInfoUpdated(response);
                }

                public void onUserInfoUpdated(UserEntity user) {

                }

                @Override
                public void failed(Exception error) {

                }
            });
        }
    }

}
