/*
 * Tests the login screen with Google and Facebook sign-in results fed back through Robolectric. A
 * first login opens the profile step and a repeat login opens the main screen. The server must
 * record the user's name and provider. Cancelled, timed-out and offline attempts must show the
 * failure toast and keep the screen open. A result that arrives after the 120-second timeout must
 * create no user. The Before method builds a fresh screen for each test, and tests that log in
 * twice call open() again.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.net.http.Https;
import com.dornezo.familylocator.util.PrefUtils;
import com.dornezo.familylocator.testsupport.AppTest;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class LoginActivityTest extends AppTest {

    /**
     * Replaced by open(). Helpers such as click and failedText always act on the latest screen.
     */
    private LoginActivity login;

    @Before
    public void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Clicks a login button and returns the provider's sign-in intent. */
    private ShadowActivity.IntentForResult clickForResult(int button) {
        login.findViewById(button).performClick();
        // If the click started nothing, this returns null, and click() would then fail on .intent.
        return shadowOf(login).getNextStartedActivityForResult();
    }

    private Intent click(int button) {
        return clickForResult(button).intent;
    }

    /** Waits for the login screen to close and returns the screen it opened. */
    private String reached(LoginActivity activity) {
        await(activity::isFinishing);
        // Returns the class name of the next started activity, so callers compare it with a
        // class's getName().
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String failedText() {
        return login.getString(R.string.login_failed);
    }

    /** Waits until OkHttp has no call left, then delivers what its callbacks posted. */
    private static void idleNetwork() throws Exception {
        // Reads the static okHttpClient field of Https by reflection so the test can see its
        // dispatcher's calls.
        Field f = Https.class.getDeclaredField("okHttpClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(null)).dispatcher();
        // Running plus queued calls must reach zero. Then the main looper is idled so that
        // callbacks those calls posted get delivered before any assertion.
        await(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleLoginOpensProfileStepForNewUserAndMainOnSecondLogin() {
        Intent signIn = click(R.id.login_google);
        // The same intent that was started is handed back, with a Google result for a new id. This
        // first login must lead to the profile step.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, googleResult("login-google", "Ann"));
        assertEquals(UserProfileModifyActivity.class.getName(), reached(login));
        // The screen also sets RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String uid = LocatorFacade.getInstance().getCurrentUser().getUid();
        assertEquals("Ann", server.getUser(uid).name);
        assertEquals("google.com", server.getUser(uid).provider);

        // A fresh screen with the same Google id must now go straight to the main screen. The
        // current user's uid must stay the same.
        open();
        signIn = click(R.id.login_google);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, googleResult("login-google", "Ann"));
        assertEquals(MainActivity.class.getName(), reached(login));
        assertEquals(uid, LocatorFacade.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void facebookLoginReachesProfileStep() {
        ShadowActivity.IntentForResult fb = clickForResult(R.id.login_fb);
        // The request code must equal LoginManager.REQUEST_CODE. The result fed back below carries
        // a user id and a name in LoginManager's extras.
        assertEquals(LoginManager.REQUEST_CODE, fb.requestCode);
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "login-fb").putExtra(LoginManager.EXTRA_NAME, "Fay"));
        assertEquals(UserProfileModifyActivity.class.getName(), reached(login));
        String uid = LocatorFacade.getInstance().getCurrentUser().getUid();
        assertEquals("facebook.com", server.getUser(uid).provider);
        assertEquals("Fay", server.getUser(uid).name);
    }

    @Test
    public void cancelledSignInsShowFailureAndStay() {
        Intent signIn = click(R.id.login_google);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(failedText(), ShadowToast.getTextOfLatestToast());

        // The toast record is reset, so the next assertion proves that the Facebook cancel showed
        // its own failure toast.
        ShadowToast.reset();
        shadowOf(login).receiveResult(clickForResult(R.id.login_fb).intent, Activity.RESULT_CANCELED, null);
        assertEquals(failedText(), ShadowToast.getTextOfLatestToast());
        // Pending main-thread work is run first, so the screen can be seen not to have closed
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertNull(LocatorFacade.getInstance().getCurrentUser());
    }

    @Test
    public void timeoutAfter120sShowsFailureAndIgnoresLateResult() throws Exception {
        Intent signIn = click(R.id.login_google);
        // At 119 seconds no toast has appeared yet. Two more seconds pass the 120-second limit,
        // and the failure toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(failedText(), ShadowToast.getTextOfLatestToast());

        // The late result still signs in with FirebaseAuth, since a uid can be read there. The
        // screen, however, must not register that user with the server or the facade.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, googleResult("login-late", "Lee"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Network work is drained first, so a missing server user means no request was made, not
        // one still in flight.
        idleNetwork();
        assertNull(server.getUser(uid));
        assertNull(LocatorFacade.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());
        // The count is still one, so the late result did not add a second failure toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // A new attempt after the timeout is not blocked by it.
        signIn = click(R.id.login_google);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, googleResult("login-late", "Lee"));
        assertEquals(UserProfileModifyActivity.class.getName(), reached(login));
    }

    @Test
    public void networkUnavailableShowsFailureAndFirstLoginIsCountedOnce() {
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.findViewById(R.id.login_google).performClick();
        // When offline, the toast is shown right away and no sign-in intent is started.
        assertEquals(failedText(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        // The first-login preference is cleared even though the attempt failed.
        assertFalse(PrefUtils.getBoolean(login, "pref_is_first_login", true));

        login.findViewById(R.id.login_fb).performClick();
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals(2, ShadowToast.shownToastCount());
        // Counts logged analytics lines for the login_first event. After two failed clicks it must
        // be exactly one, so the first-login event fires once.
        long firstEvents = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.contains(" event login_first ")).count();
        assertEquals(1, firstEvents);
    }
}
