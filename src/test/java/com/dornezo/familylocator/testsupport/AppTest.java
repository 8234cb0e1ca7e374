package com.dornezo.familylocator.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.net.DataRequestListener.DataListener;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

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
        return call(l -> LocatorFacade.getInstance().login(user, l));
    }

    /** Runs one facade call to its answer and returns what success got; a failure is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<DataListener> request) {
        Object answer = attempt(request);
        if (answer instanceof Exception) {
            throw new AssertionError((Exception) answer);
        }
        return (T) answer;
    }

    /** Runs one facade call to its answer and returns what success got, or the failure. */
    @SuppressWarnings("unchecked")
    public static Object attempt(Consumer<DataListener> request) {
        final Object[] answer = new Object[2];
        request.accept(new DataListener<Object>() {
            @Override
            public void start() {
            }

            @Override
            public void success(Object data) {
                answer[0] = data;
                answer[1] = true;
            }

            @Override
            public void failed(Exception exp) {
                answer[0] = exp;
                answer[1] = true;
            }
        });
        await(() -> answer[1] != null);
        return answer[0];
    }
}
