/*
 * Checks that starting MyFirebaseInstanceIDService after sign-in resends the user's info with the
 * current FCM token: the server's stored token is cleared first, then awaited until it equals
 * FirebaseInstanceId's token again.
 */
package com.dornezo.familylocator.service;

import com.dornezo.familylocator.testsupport.AppTest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.UUID;

public class MyFirebaseInstanceIDServiceTest extends AppTest {

    @Test
    public void tokenRefreshResendsUserInfoWithTheToken() {
        String uid = signIn("token-" + UUID.randomUUID(), "Tom").getUid();
        server.getUser(uid).fcmToken = null;
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        await(() -> FirebaseInstanceId.getInstance().getToken().equals(server.getUser(uid).fcmToken));
    }
}
