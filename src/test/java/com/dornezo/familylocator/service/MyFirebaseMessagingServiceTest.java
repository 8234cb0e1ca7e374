/*
 * Drives MyFirebaseMessagingService by starting it with an Intent whose extras carry a push's
 * keys. It then inspects MainActivity's circle spinner, the posted notifications and the screens
 * those notifications open. Each test signs in a new user who owns two circles, Home then Work,
 * created through LocatorFacade against the local BackendServer. The tests cover a join_circle
 * push switching a running MainActivity, a checkin notification leading through SplashActivity to
 * a CheckinResultDialog, each notification keeping its own data, and a join push being dropped
 * while another screen is in front.
 */
package com.dornezo.familylocator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.InformationActivity;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.activity.SplashActivity;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.testsupport.AppTest;
import com.dornezo.familylocator.ui.dialog.CheckinResultDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

public class MyFirebaseMessagingServiceTest extends AppTest {
    /**
     * Home is created first; the tests expect MainActivity to open on it unless a pushed cid names
     * Work.
     */
    private CircleEntity home, work;

    @Before
    public void userWithTwoCircles() {
        signIn("push-" + UUID.randomUUID(), "Pia");
        home = create("Home");
        work = create("Work");
    }

    private static CircleEntity create(String name) {
        // call waits for the backend's answer and fails the test on error; the returned entity
        // carries the id that pushes refer to by cid.
        return call(l -> LocatorFacade.getInstance().createCircle(name, l));
    }

    private static void push(Intent extras) {
        // startCommand hands the Intent's extras to the service as an incoming message; idling the
        // main looper then lets posted work, such as notifications or UI updates, run before the
        // test looks.
        Robolectric.buildService(MyFirebaseMessagingService.class, extras).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent joinPush(String cid) {
        // key selects the join handling and cid names the circle to switch to.
        return new Intent().putExtra("key", "join_circle").putExtra("cid", cid);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static TextView spinner(MainActivity main) {
        return main.findViewById(R.id.tv_spinner);
    }

    private static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The spinner text stays empty until the circles have loaded, so any text at all means
        // MainActivity has picked a circle.
        await(() -> spinner(main).getText().length() > 0);
        return main;
    }

    @Test
    public void joinCirclePushRefreshesMainOntoThePushedCircle() {
        MainActivity main = main(null);
        assertEquals("Home", spinner(main).getText().toString());
        // This MainActivity is current when the push arrives, so its spinner should move from Home
        // to Work.
        push(joinPush(work.getId()));
        await(() -> "Work".equals(spinner(main).getText().toString()));
    }

    @Test
    public void notificationOpensSplashThenMainShowsCheckinResult() {
        push(new Intent().putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Pia checked in")
                .putExtra("type", "checkin").putExtra("userName", "Pia").putExtra("name", "Cafe")
                .putExtra("address", "1 Main St").putExtra("cid", home.getId()));
        // The notification body becomes the notification text, and its content intent should
        // target SplashActivity.
        Notification n = notifications().get(0);
        assertEquals("Pia checked in", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // 700 ms of looper time lets the splash screen's delayed start of MainActivity happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // MainActivity launched with the intent the splash forwarded must show a
        // CheckinResultDialog filled from userName, name and address; get() fails the test if none
        // was shown.
        main(toMain);
        CheckinResultDialog result = (CheckinResultDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof CheckinResultDialog).findFirst().get();
        assertTrue(result.isShowing());
        assertEquals("Pia", ((TextView) result.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("Cafe", ((TextView) result.findViewById(R.id.tv_location_name)).getText().toString());
        assertEquals("1 Main St", ((TextView) result.findViewById(R.id.tv_location_address)).getText().toString());
    }

    @Test
    public void eachNotificationOpensWithItsOwnMessageData() {
        push(new Intent().putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Pia checked in")
                .putExtra("type", "checkin").putExtra("name", "Harbour Bakery").putExtra("cid", home.getId()));
        // The first notification's intent is read only after a second push, so it must still carry
        // its own type and name rather than the later join data.
        push(joinPush(work.getId()).putExtra("type", "join_circle").putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Joined"));
        Intent first = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("checkin", first.getStringExtra("type"));
        assertEquals("Harbour Bakery", first.getStringExtra("name"));
    }

    @Test
    public void pushedJoinCircleIdInLaunchExtrasSelectsThatCircle() {
        // Here the join data arrives as the launch intent rather than as a push, and MainActivity
        // should open on Work.
        MainActivity main = main(joinPush(work.getId()).putExtra("type", "join_circle"));
        assertEquals("Work", spinner(main).getText().toString());
    }

    @Test
    public void joinIsDroppedUnlessMainIsCurrentAndEachNotificationIsPostedApart() {
        MainActivity main = main(null);
        // InformationActivity is started on top, so MainActivity is no longer current when the
        // join push comes.
        Robolectric.buildActivity(InformationActivity.class).setup();
        push(joinPush(work.getId()));
        LocationUpdateWorkerTest.awaitHttpIdle(); // a refresh, if one was wrongly sent, lands here
        // Neither a circle switch nor a notification: a join push with no title or body is dropped
        // when MainActivity is not in front.
        assertEquals("Home", spinner(main).getText().toString());
        assertEquals(0, notifications().size());

        // With a title the join push is posted; the body-only push that follows falls back to the
        // "Family Locator" title, and the two stay separate notifications.
        push(joinPush(work.getId()).putExtra(RemoteMessage.EXTRA_NOTIFICATION_TITLE, "Joined"));
        push(new Intent().putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "b"));
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        assertEquals("Joined", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Family Locator", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
