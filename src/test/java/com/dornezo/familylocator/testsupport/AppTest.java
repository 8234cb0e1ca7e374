package com.dornezo.familylocator.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Base of the app's tests: the App from the manifest, the backend stand-in on 127.0.0.1 (one per
 * test JVM) with LocatorApi's address setting pointed at it, and waits for OkHttp's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    @Before
    public void pointApiAtBackend() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("locator.api.base", base);
        System.setProperty("locator.feedback.base", base);
    }

    /** Runs the main looper until the condition holds (answers arrive on OkHttp's threads). */
    public static void await(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    /** The Google sign-in result intent that the sign-in screen hands back for an account. */
    public static Intent googleResult(String accountId, String name) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, accountId)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignIn.EXTRA_EMAIL, accountId + "@example.com");
    }

    /** Signs an account in through Firebase Auth and LocatorFacade.login, as LoginActivity does. */
    public static UserEntity signIn(String accountId, String name) {
        String idToken = GoogleSignIn.getSignedInAccountFromIntent(googleResult(accountId, name)).getResult().getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final UserEntity[] result = new UserEntity[1];
        final Exception[] error = new Exception[1];
        LocatorFacade.getInstance().login(user, new DataRequestListener.DataListener<UserEntity>() {
            @Override
            public void start() {
            }

            @Override
            public void success(UserEntity userEntity) {
                result[0] = userEntity;
            }

            @Override
            public void failed(Exception exp) {
                error[0] = exp;
            }
        });
        await(() -> result[0] != null || error[0] != null);
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        return result[0];
    }
}
