package com.dornezo.familylocator.fragment;

import static com.dornezo.familylocator.activity.MainActivityTest.map;
import static com.dornezo.familylocator.activity.MainActivityTest.marker;
import static com.dornezo.familylocator.activity.MainActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.activity.MainActivityTest;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.testsupport.AppTest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** MainFragment's map rules and CircleMainFragment's address rules, in a running MainActivity. */
public class MainFragmentTest extends AppTest {

    MainActivity activity;
    MainFragment main;
    GoogleMap map;
    UserEntity me;
    String photo;

    /** Zoe has no circle yet; each test hands the fragment a circle as MainActivity does. */
    @Before
    public void start() throws Exception {
        me = MainActivityTest.user("z" + System.nanoTime(), "Zoe", 1, 1);
        photo = MainActivityTest.photo();
        activity = MainActivityTest.start(null);
        main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        map = map(activity);
    }

    @After
    public void stop() {
        MainActivityTest.finish();
    }

    /** A member as the backend lists it (named by uid), with a place age ms older than the last fetch; none if age < 0. */
    String member(String uid, int status, double lat, double lng, long age) {
        String place = age < 0 ? "" : ",\"currentPlace\":{\"latitude\":" + lat + ",\"longitude\":" + lng
                + ",\"updateTime\":" + (LocatorFacade.getInstance().getLastTimeGotData() - age) + "}";
        return "{\"uid\":\"" + uid + "\",\"name\":\"" + uid + "\",\"photoUrl\":\"" + photo + "\",\"status\":" + status + place + "}";
    }

    void show(String... members) {
        CircleEntity c = new Gson().fromJson("{\"id\":\"c\",\"name\":\"C\",\"status\":1,\"users\":["
                + String.join(",", members) + "]}", CircleEntity.class);
        main.updateCircle(c);
        idle();
    }

    /** Members at one place are shifted by index mod 4; the camera goes to the user's own unshifted place. */
    @Test
    public void markersAreShiftedByMemberIndex() {
        show(member("m0", 1, 10, 20, 0), member("m1", 1, 10, 20, 0), member("m2", 1, 10, 20, 0),
                member("m3", 1, 10, 20, 0), member(me.getUid(), 1, 10, 20, 0));
        await(() -> map.getMarkers().size() == 5);
        double[][] expected = {{10.0001, 20}, {10, 20.0001}, {9.9999, 20}, {10, 19.9999}, {10.0001, 20}};
        String[] uids = {"m0", "m1", "m2", "m3", me.getUid()};
        for (int i = 0; i < 5; i++) {
            LatLng p = marker(map, uids[i]).getPosition();
            assertEquals(uids[i], expected[i][0], p.latitude, 1e-9);
            assertEquals(uids[i], expected[i][1], p.longitude, 1e-9);
        }
        assertEquals(new LatLng(10, 20), map.getCameraPosition().target);
        assertEquals("Get Address Failed!", marker(map, "m0").getTitle());
    }

    /** A marker opens the member whose uid is its tag; a row moves the camera to that member's marker. */
    @Test
    public void markerAndRowFindTheMemberByUid() {
        show(member("nowhere", 1, 0, 0, -1), member("kim", 1, 30, 40, 0), member("lee", 1, 31, 41, 0));
        await(() -> map.getMarkers().size() == 2);
        Toolbar selection = activity.findViewById(R.id.toolbar_main_2);
        String[] uids = {"nowhere", "kim", "lee"};
        for (int i : new int[]{2, 1}) {
            ((RecyclerView) activity.findViewById(R.id.circle_recycler_view)).getChildAt(i).performClick();
            idle();
            assertEquals(uids[i], selection.getTitle());
            assertEquals(marker(map, uids[i]).getPosition(), map.getCameraPosition().target);
            activity.onBackPressed();
            idle();
            map.performMarkerClick(marker(map, uids[i]));
            idle();
            assertEquals(uids[i], selection.getTitle());
            assertEquals(Arrays.asList(uids[i]), rows(activity.findViewById(R.id.circle_member_recycler_view), R.id.tv_username));
            activity.onBackPressed();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Zoom changes of more than 0.1 between two camera moves are reported, smaller drift is not. */
    @Test
    public void zoomEventsNeedMoreThanATenth() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), 10));
        await(() -> count("zoom_") == 2); // the map's start at zoom 4, then 10
        for (float z : new float[]{10.05f, 10.13f, 10.2f, 10.5f, 10.45f, 10.2f}) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), z));
        }
        await(() -> count("zoom_in_map") == 3 && count("zoom_out_map") == 1);
        map.performMapClick(new LatLng(1, 1));
        await(() -> count("map_click") == 1);
        assertEquals(4, count("zoom_"));
    }

    int count(String event) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.type == Log.INFO && item.msg.contains(" event " + event)) n++;
        }
        return n;
    }

    /**
     * The own row is always geocoded (ShadowGeocoder finds nothing: "Get Address Failed!") and
     * named from the stored profile; others show "off" when not sharing, a placeholder when older
     * than 7 minutes, a geocode otherwise.
     */
    @Test
    public void memberAddressRules() {
        long seven = 7 * 60 * 1000;
        String self = member(me.getUid(), 0, 5, 5, seven * 10).replace("\"name\":\"" + me.getUid(), "\"name\":\"Old");
        show(self, member("off", 0, 5, 5, 0), member("old", 1, 5, 5, seven + 1),
                member("edge", 1, 5, 5, seven), member("none", 1, 0, 0, -1));
        List<String> addresses = Arrays.asList("Get Address Failed!", "Location Permisssions Off", "Getting address...",
                "Get Address Failed!", activity.getString(R.string.get_address));
        await(() -> addresses.equals(rows(activity.findViewById(R.id.circle_recycler_view), R.id.tv_circlemember_userlocation)));
        assertEquals(Arrays.asList("Zoe", "off", "old", "edge", "none"),
                rows(activity.findViewById(R.id.circle_recycler_view), R.id.tv_circlemember_username));
    }
}
