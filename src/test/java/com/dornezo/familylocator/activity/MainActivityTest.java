/*
 * Runs the main screen over a shared server holding two users and two circles. Each test gets
 * fresh users and circles from world(), then opens MainActivity through start(). Each open
 * controller is kept in STARTED so that finish() can destroy it after the test. The tests cover
 * the map markers, the member lists, location upload, the circle chooser, the sharing switch,
 * check-in, the drawer, and the rules for which circle is shown after a refresh, a push or a
 * broadcast. Several helpers are public static, so other tests can build the same state.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.fragment.MainFragment;
import com.dornezo.familylocator.testsupport.AppTest;
import com.dornezo.familylocator.ui.dialog.FeedbackDialog;
import com.dornezo.familylocator.ui.dialog.RatingDialog;
import com.dornezo.familylocator.util.DialogUtils;
import com.dornezo.familylocator.util.PrefUtils;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/** The main screen (jobs 5 to 11) and MainActivity's rules, over the backend stand-in. */
public class MainActivityTest extends AppTest {

    /**
     * The preference key under which the chosen circle's id is stored.
     */
    static final String PREF = "pref_current_circle_id";
    /**
     * The action of the broadcast that tells the main screen its circles changed. It carries the
     * changed circle's id in "changed_cid".
     */
    static final String ACTION = "familylocator.maps.friendslocator.data.circle";
    UserEntity ann, bob;
    CircleEntity home, work;

    /** Bob (with a place) and Ann share Home; Ann alone has Work. Ann is signed in. */
    @Before
    public void world() throws Exception {
        // The nanoTime suffix keeps ids and names unique across tests that share one server.
        String t = "m" + System.nanoTime();
        // Order matters here. Bob signs in and creates Home, so he owns it. Ann then signs in and
        // joins Home with its invite code. Work is created last, while Ann is the current user, so
        // she is its only member.
        bob = user("b" + t, "Bob", 48.1, 11.5);
        home = call(l -> LocatorFacade.getInstance().createCircle("Home" + t, l));
        ann = user("a" + t, "Ann", 48.2, 11.6);
        call(l -> LocatorFacade.getInstance().joinCircle(home.getId(), server.getCircle(home.getId()).inviteCode, l));
        work = call(l -> LocatorFacade.getInstance().createCircle("Work" + t, l));
    }

    /** Signs a user in with a photo (a marker needs its avatar), uploads a place, grants location. */
    public static UserEntity user(String id, String name, double lat, double lng) throws Exception {
        UserEntity u = signIn(id, name);
        // The photo is set on the entity before updateUserInfo sends it to the server.
        u.setPhotoUrl(photo());
        call(l -> LocatorFacade.getInstance().updateUserInfo(u, l));
        // The upload runs after signIn, so the place belongs to the user just signed in.
        upload(lat, lng);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return u;
    }

    /** A file URL of a 1x1 PNG. */
    public static String photo() throws Exception {
        // The temp file is removed when the JVM exits. Its URI string is used as a file URL.
        File f = File.createTempFile("photo", ".png");
        f.deleteOnExit();
        Files.write(f.toPath(), Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0));
        return f.toURI().toString();
    }

    /**
     * Static, so the static start() and finish() can be used by other test classes. It holds every
     * controller opened since the last finish().
     */
    static final List<ActivityController<MainActivity>> STARTED = new ArrayList<>();

    /** MainActivity once its circles have loaded (its loading dialog is gone). */
    public static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume. The wait then needs a
        // dialog to have been shown, or getLatestDialog returns null and the lambda fails.
        STARTED.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Returns the activity that was just added, even if earlier ones are still open.
        return STARTED.get(STARTED.size() - 1).get();
    }

    /** Destroys the started screens, as leaving them would: MainFragment's static gates reset. */
    @After
    public void stop() {
        finish();
    }

    public static void finish() {
        DialogUtils.dismissLoading(); // static: a dialog left showing would break the next test
        while (!STARTED.isEmpty()) STARTED.remove(0).destroy();
    }

    public static GoogleMap map(Activity a) {
        MainFragment f = (MainFragment) ((MainActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        // getMapAsync hands the map to a callback. A one-element array lets the lambda store it,
        // and the test polls until it is set.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentByTag("mapFragment")).getMapAsync(g -> m[0] = g);
        await(() -> m[0] != null);
        return m[0];
    }

    public static Marker marker(GoogleMap map, String uid) {
        // Markers are matched on a tag equal to the uid. The result is null if no marker has that
        // tag.
        for (Marker m : map.getMarkers()) if (uid.equals(m.getTag())) return m;
        return null;
    }

    /** The texts of view textId in the list's rows. */
    public static List<String> rows(View list, int textId) {
        // The main looper is idled first, so that pending binding and layout have reached the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        RecyclerView r = (RecyclerView) list;
        // Only attached child views are read, and rows without a textId view are skipped. The
        // result lists the visible rows, not the whole adapter.
        for (int i = 0; i < r.getChildCount(); i++) {
            TextView t = r.getChildAt(i).findViewById(textId);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Fails unless the next started activity is of the expected class. The intent is returned
        // so its extras can be checked.
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    static void upload(double lat, double lng) {
        PlaceEntity p = new PlaceEntity();
        p.setLatitude(lat);
        p.setLongitude(lng);
        // Uploads the place for whichever user is current in LocatorFacade.
        call(l -> LocatorFacade.getInstance().uploadUserLocation(p, l));
    }

    // ================ Jobs ===============================

    @Test
    public void mainShowsFirstCircleMembersMarkersAndUploadsOwnPosition() {
        MainActivity a = start(null);
        GoogleMap map = map(a);
        // Two markers are expected, one for Bob and one for Ann.
        await(() -> map.getMarkers().size() == 2);
        assertEquals(home.getName(), text(a, R.id.tv_spinner));
        assertEquals(home.getId(), PrefUtils.getString(a, PREF, ""));
        assertEquals(Arrays.asList("Bob", "Ann"), rows(a.findViewById(R.id.circle_recycler_view), R.id.tv_circlemember_username));
        // Bob's marker sits at 48.1001, 0.0001 north of his uploaded 48.1, checked to within 1e-9.
        assertEquals(48.1001, marker(map, bob.getUid()).getPosition().latitude, 1e-9);
        assertTrue(map.isMyLocationEnabled());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.5);
        fix.setLongitude(8.25);
        // A simulated GPS fix must reach the server as Ann's last place and as her place in Home.
        // Her marker must land exactly on the fix, at 50.5 with a zero delta.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> server.getUser(ann.getUid()).lastPlace.latitude == 50.5);
        assertEquals(8.25, server.getCircle(home.getId()).members.get(ann.getUid()).place.longitude, 0);
        assertEquals(50.5, marker(map, ann.getUid()).getPosition().latitude, 0);

        // The first controller is paused and resumed. A later fix at 51.5 must still reach the
        // server.
        STARTED.get(0).pause().resume(); // updates go on after a pause
        fix.setLatitude(51.5);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> server.getUser(ann.getUid()).lastPlace.latitude == 51.5);
    }

    @Test
    public void circleChooserSwitchesCircleAndOpensJoinCreateAndInfo() {
        MainActivity a = start(null);
        a.findViewById(R.id.tv_spinner).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The chooser lists Home and then Work. Clicking row 1 selects Work, closes the dialog and
        // saves Work's id.
        assertEquals(Arrays.asList(home.getName(), work.getName()), rows(d.findViewById(R.id.recycler), R.id.tv_item));
        ((RecyclerView) d.findViewById(R.id.recycler)).getChildAt(1).performClick();
        assertFalse(d.isShowing());
        assertEquals(work.getName(), text(a, R.id.tv_spinner));
        assertEquals(work.getId(), PrefUtils.getString(a, PREF, ""));
        assertEquals(Arrays.asList("Ann"), rows(a.findViewById(R.id.circle_recycler_view), R.id.tv_circlemember_username));

        a.findViewById(R.id.tv_spinner).performClick();
        // d is reused after the spinner is clicked again. The test therefore expects the chooser
        // to show the same dialog object each time.
        d.findViewById(R.id.btn_join_circle).performClick();
        assertEquals("from_main_spinner", next(a, JoinCircleActivity.class).getStringExtra("join_circle_from"));
        a.findViewById(R.id.tv_spinner).performClick();
        d.findViewById(R.id.btn_create_circle).performClick();
        assertEquals("from_main_spinner", next(a, CreateCircleActivity.class).getStringExtra("create_circle_from"));
        a.findViewById(R.id.tv_spinner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) d.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.img_detail).performClick();
        assertEquals(home, next(a, CircleInfoActivity.class).getSerializableExtra("circle"));
    }

    @Test
    public void sharingSwitchFlipsOnServer() {
        MainActivity a = start(null);
        Switch s = a.findViewById(R.id.switch_location_sharing);
        // Sharing starts on. One click must turn the subtitle to its off text and set Ann's status
        // in Home to 0 on the server.
        assertTrue(s.isChecked());
        s.performClick();
        await(() -> a.getString(R.string.switch_location_sharing_subtitle_off).equals(text(a, R.id.tv_switch_subtitle)));
        assertFalse(s.isChecked());
        assertTrue(server.getCircle(home.getId()).members.get(ann.getUid()).status == 0);
    }

    @Test
    public void checkInSendsPickedPlaceAndToasts() {
        MainActivity a = start(null);
        assertEquals(a.getString(R.string.check_in_succeed, "Cafe"), checkIn(a, "Cafe", "Main St 1"));
        // The first check-in stored for Home carries the picked name and the picker's longitude of
        // 11.7.
        BackendServer.Place p = server.getCircle(home.getId()).checkins.get(0);
        assertEquals("Cafe", p.name);
        assertEquals(11.7, p.longitude, 0);
    }

    String checkIn(MainActivity a, String name, String address) {
        // The toast count is recorded first, so the wait below ends only on a toast shown after
        // this check-in.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(a).clickMenuItem(R.id.check_in);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pick.getAction());
        // The picker result always carries latitude 48.3 and longitude 11.7. Only the name and
        // address vary between calls.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_NAME, name)
                .putExtra(PlacePicker.EXTRA_ADDRESS, address).putExtra(PlacePicker.EXTRA_LATITUDE, 48.3)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 11.7));
        await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void memberRowOpensDetailAndBackLeavesIt() {
        MainActivity a = start(null);
        GoogleMap map = map(a);
        await(() -> map.getMarkers().size() == 2);
        ((RecyclerView) a.findViewById(R.id.circle_recycler_view)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar selection = a.findViewById(R.id.toolbar_main_2);
        assertEquals(View.VISIBLE, selection.getVisibility());
        assertEquals("Bob", selection.getTitle());
        assertEquals(Arrays.asList("Bob"), rows(a.findViewById(R.id.circle_member_recycler_view), R.id.tv_username));
        assertEquals(marker(map, bob.getUid()).getPosition(), map.getCameraPosition().target);

        // Back must hide the selection toolbar and the detail list and show the main toolbar and
        // the circle list again.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, selection.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_main).getVisibility());
        assertFalse(a.findViewById(R.id.circle_member_recycler_view).isShown());
        assertTrue(a.findViewById(R.id.circle_recycler_view).isShown());
    }

    @Test
    public void refreshCardReloadsCircles() {
        MainActivity a = start(null);
        GoogleMap map = map(a);
        await(() -> map.getMarkers().size() == 2);
        // The current user is switched to Bob only so the upload is stored as his. It is switched
        // back to Ann before the screen refreshes.
        LocatorFacade.getInstance().setCurrentUser(bob); // Bob moves, on his phone
        upload(47.0, 10.0);
        LocatorFacade.getInstance().setCurrentUser(ann);
        // Taps until one gets through: the load may itself have refreshed within the last second.
        await(() -> a.findViewById(R.id.card_refresh).performClick() && marker(map, bob.getUid()) != null
                && Math.abs(marker(map, bob.getUid()).getPosition().latitude - 47.0001) < 1e-9);
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity a = start(null);
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationView nav = a.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("Ann", text(a, R.id.text_nav_header));
        header.findViewById(R.id.ll_user).performClick();
        next(a, UserProfileActivity.class);
        header.findViewById(R.id.tv_my_circle).performClick();
        next(a, MyCircleActivity.class);
        header.findViewById(R.id.btn_join_circle).performClick();
        assertEquals("from_main_navigation", next(a, JoinCircleActivity.class).getStringExtra("join_circle_from"));
        header.findViewById(R.id.btn_create_circle).performClick();
        assertEquals("from_main_navigation", next(a, CreateCircleActivity.class).getStringExtra("create_circle_from"));

        // Each menu entry is run through performIdentifierAction, as if it had been tapped. The
        // FAQ entry must pass its page address in the "url" extra.
        nav.getMenu().performIdentifierAction(R.id.faq, 0);
        assertEquals("http://locator.example/faqs.html", next(a, WebActivity.class).getStringExtra("url"));
        nav.getMenu().performIdentifierAction(R.id.information, 0);
        next(a, InformationActivity.class);
        nav.getMenu().performIdentifierAction(R.id.feedback, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
        nav.getMenu().performIdentifierAction(R.id.like_fb, 0);
        Intent fb = shadowOf(a).getNextStartedActivity();
        // Action and data are joined into one string, so a single assertion checks both.
        assertEquals(Intent.ACTION_VIEW + " https://www.facebook.com/1234567890", fb.getAction() + " " + fb.getDataString());
        nav.getMenu().performIdentifierAction(R.id.rate, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        nav.getMenu().performIdentifierAction(R.id.share, 0);
        // The share entry starts a chooser. The text is read from the intent nested under
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_app_content, a.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=familylocator.maps.friendslocator"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ================ Rules ===============================

    /** Pushed id, then last saved id, then the first circle; an id that matches nothing falls to the first. */
    @Test
    public void circleChoiceOrder() {
        Context c = RuntimeEnvironment.getApplication();
        // Trace: with Work saved and no push, Work is shown. A push for Home wins and also saves
        // Home's id. With "gone" saved, the first circle, Home, is shown. A pushed "gone" also
        // falls back to Home.
        PrefUtils.putString(c, PREF, work.getId());
        assertEquals(work.getName(), chosen(null));
        assertEquals(home.getName(), chosen(home.getId()));
        assertEquals(home.getId(), PrefUtils.getString(c, PREF, ""));
        PrefUtils.putString(c, PREF, "gone");
        assertEquals(home.getName(), chosen(null));
        assertEquals(home.getName(), chosen("gone"));
    }

    String chosen(String pushedId) {
        // A null intent means no push. Otherwise the intent carries type "join_circle" and the
        // circle id in "cid".
        Intent i = pushedId == null ? null : new Intent().putExtra("type", "join_circle").putExtra("cid", pushedId);
        return text(start(i), R.id.tv_spinner);
    }

    /** At most one refresh a second; a pending push id is taken; a vanished selection stays shown. */
    @Test
    public void refreshRules() {
        MainActivity a = start(null);
        View card = a.findViewById(R.id.card_refresh);
        // Setting lastRefreshTime to 0 makes the first click count. The second, immediate click
        // must be ignored, so only one new dialog appears.
        a.lastRefreshTime = 0;
        int shown = ShadowDialog.getShownDialogs().size();
        card.performClick();
        card.performClick();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // Moving lastRefreshTime back by 1000 lets the next click through the one-second limit.
        a.lastRefreshTime -= 1000; // a second later
        // The pending push id is used by the refresh, so Work becomes the shown circle.
        a.setPushCircleId(work.getId());
        card.performClick();
        await(() -> text(a, R.id.tv_spinner).equals(work.getName()));

        // Ann leaves Work elsewhere: the screen keeps Work, but the chooser lists what is left.
        CircleEntity left = work;
        // Ann leaves Work through the facade, not through this screen.
        call(l -> LocatorFacade.getInstance().leaveCircle(left, l));
        a.lastRefreshTime -= 1000;
        card.performClick();
        // The wait ends once the facade lists one circle and the loading dialog has closed.
        await(() -> LocatorFacade.getInstance().getCircleEntityList().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(work.getName(), text(a, R.id.tv_spinner));
        a.findViewById(R.id.tv_spinner).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The chooser lists only Home. Picking it replaces the Work selection that was kept after
        // leaving.
        assertEquals(Arrays.asList(home.getName()), rows(d.findViewById(R.id.recycler), R.id.tv_item));
        ((RecyclerView) d.findViewById(R.id.recycler)).getChildAt(0).performClick();
        assertEquals(home.getName(), text(a, R.id.tv_spinner));
    }

    /** The circle broadcast: a named circle, an unknown name, a vanished selection, no circles, no selection. */
    @Test
    public void circleBroadcastBranches() {
        MainActivity a = start(null);
        Switch s = a.findViewById(R.id.switch_location_sharing);
        CircleEntity club = call(l -> LocatorFacade.getInstance().createCircle("Club" + System.nanoTime(), l));
        // The test edits this list in place below and expects the screen to follow each edit.
        List<CircleEntity> kept = LocatorFacade.getInstance().getCircleEntityList();
        // A known id selects that circle and saves its id. An unknown id such as "nope" leaves the
        // selection unchanged.
        broadcast(a, club.getId());
        assertEquals(club.getName(), text(a, R.id.tv_spinner));
        assertEquals(club.getId(), PrefUtils.getString(a, PREF, ""));
        broadcast(a, "nope");
        assertEquals(club.getName(), text(a, R.id.tv_spinner));
        kept.remove(club); // as My circles does after leaving it
        // After Club is removed, a null id falls back to the first circle, Home, with Bob and Ann
        // listed.
        broadcast(a, null);
        assertEquals(home.getName(), text(a, R.id.tv_spinner));
        assertEquals(Arrays.asList("Bob", "Ann"), rows(a.findViewById(R.id.circle_recycler_view), R.id.tv_circlemember_username));
        kept.clear();
        // With no circles, the spinner is hidden and the switch stays checked but disabled. The
        // preference is written as "", and the default "x" shows that a value was stored.
        broadcast(a, null);
        assertEquals(View.GONE, a.findViewById(R.id.tv_spinner).getVisibility());
        assertTrue(s.isChecked() && !s.isEnabled());
        assertEquals("", PrefUtils.getString(a, PREF, "x"));
        kept.add(work);
        // Adding Work back and broadcasting again shows Work and enables the switch again.
        broadcast(a, null);
        assertEquals(work.getName(), text(a, R.id.tv_spinner));
        assertTrue(s.isEnabled());
    }

    static void broadcast(Activity a, String changedId) {
        // A null changedId is put in the extra as a null string. Idling afterwards lets the
        // receiver run before the test asserts.
        a.sendBroadcast(new Intent(ACTION).putExtra("changed_cid", changedId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A failed switch (server unreachable, then a refused token) puts the switch and status back. */
    @Test
    public void sharingRollsBackOnFailure() throws Exception {
        MainActivity a = start(null);
        Switch s = a.findViewById(R.id.switch_location_sharing);
        // Port 1 on the loopback address is used so the switch request cannot reach a server. The
        // first failure toast follows, and the switch goes back to checked.
        System.setProperty("locator.api.base", "http://127.0.0.1:1");
        s.performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(s.isChecked());
        // The API is pointed back at the backend, but with a token the server refuses. The second
        // toast must be the failure text, and the subtitle and server status must stay on, with
        // status 1.
        pointApiAtBackend();
        LocatorFacade.getInstance().getCurrentUser().setToken("stale");
        s.performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(a.getString(R.string.switch_location_sharing_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isChecked());
        assertEquals(a.getString(R.string.switch_location_sharing_subtitle_on), text(a, R.id.tv_switch_subtitle));
        assertEquals(1, server.getCircle(home.getId()).members.get(ann.getUid()).status);
    }

    /** The toast names the place, else its address, else "lat,lng". */
    @Test
    public void checkInNameFallback() {
        MainActivity a = start(null);
        // With no name, the toast uses the address. With neither, it uses "48.3,11.7", built from
        // the fixed coordinates in checkIn.
        assertEquals(a.getString(R.string.check_in_succeed, "Main St 1"), checkIn(a, null, "Main St 1"));
        assertEquals(a.getString(R.string.check_in_succeed, "48.3,11.7"), checkIn(a, null, null));
    }
}
