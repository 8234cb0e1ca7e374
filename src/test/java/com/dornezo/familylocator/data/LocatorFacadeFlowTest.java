/*
 * Runs two signed-in users through one shared circle end to end, switching the current user with
 * signIn and checking each step both against the server's records and against what
 * getAllCirclesInfo shows. The facade always acts for whoever signed in last, so the order of the
 * sign-ins decides whose view each check reads. It ends by giving the current user a token the
 * server rejects and checking the sign-out and the dialog that follow.
 */
package com.dornezo.familylocator.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.InformationActivity;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.ApiException;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Issue 8's "Done when": two users through LocatorFacade and LocatorApi against the backend stand-in. */
public class LocatorFacadeFlowTest extends AppTest {

    @Test
    public void twoUsersShareACircleThenAStaleTokenLogsOut() {
        LocatorFacade f = LocatorFacade.getInstance();
        UserEntity ann = signIn("flow-ann", "Ann");
        // call hands the lambda a listener and returns what that listener was answered with, so
        // each step finishes before the next one starts.
        CircleEntity created = call(l -> f.createCircle("Flow family", l));
        String cid = created.getId();
        String code = call(l -> f.getCircleInviteCode(cid, l));
        assertEquals(server.getCircle(cid).inviteCode, code);
        call(l -> f.uploadUserLocation(place("Home", 10, 20), l));

        // From here Bob is the current user, so the next join and upload are made as Bob, and
        // Bob's view of Ann is checked.
        UserEntity bob = signIn("flow-bob", "Bob");
        CircleEntity found = call(l -> f.getCircleInfoWithInviteCode(code, l));
        assertEquals(cid, found.getId());
        call(l -> f.joinCircle(cid, code, l));
        call(l -> f.uploadUserLocation(place("Work", 30, 40), l));
        // Ann's latitude of 10 comes from her "Home" upload, read through Bob's membership of the
        // circle.
        assertEquals(10, member(cid, ann.getUid()).getCurrentPlace().getLatitude(), 1e-9);

        // Signing in as Ann again switches the current user back, so member now reads the circle
        // as Ann sees it.
        signIn("flow-ann", "Ann");
        assertEquals(40, member(cid, bob.getUid()).getCurrentPlace().getLongitude(), 1e-9);
        // Sharable 0 should show up as status 0 on Ann's own entry when the circles are fetched
        // again.
        call(l -> f.circleSettingWithSharable(cid, 0, l));
        assertEquals(0, member(cid, ann.getUid()).getStatus());
        // A check-in at (11, 21) is recorded in the circle's check-ins and also becomes Ann's
        // current place.
        call(l -> f.checkin(place("Cafe", 11, 21), cid, l));
        assertEquals("Cafe", server.getCircle(cid).checkins.get(0).name);
        assertEquals("Cafe", member(cid, ann.getUid()).getCurrentPlace().getName());
        call(l -> f.leaveCircle(created, l));
        assertFalse(server.getCircle(cid).members.containsKey(ann.getUid()));

        // A token the server no longer knows: 620 signs the user out and asks to log in again.
        InformationActivity screen = Robolectric.buildActivity(InformationActivity.class).setup().get();
        UserEntity stale = f.getCurrentUser();
        // The uid stays the same and only the token changes, so the server still finds the user
        // but refuses the session.
        stale.setToken("stale");
        f.setCurrentUser(stale);
        // attempt returns either the answer or the exception, so the failure can be inspected here
        // instead of failing the test.
        Object answer = attempt(l -> f.getAllCirclesInfo(l));
        assertTrue(answer instanceof ApiException && answer.toString().contains("code=620"));
        assertNull(f.getCurrentUser());
        assertEquals(screen.getString(R.string.net_error_need_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The member uid of circle cid as the current user sees it in getAllCirclesInfo. */
    private static UserEntity member(String cid, String uid) {
        // The circles are fetched again on every lookup, so the result shows the server's state at
        // this moment as seen by the current user.
        List<CircleEntity> circles = call(l -> LocatorFacade.getInstance().getAllCirclesInfo(l));
        for (CircleEntity c : circles) {
            for (UserEntity u : c.getUsers()) {
                if (c.getId().equals(cid) && u.getUid().equals(uid)) {
                    return u;
                }
            }
        }
        // Reached when no circle with this id lists the uid, for example after leaving it.
        throw new AssertionError("not in circle " + cid + ": " + uid);
    }

    private static PlaceEntity place(String name, double lat, double lng) {
        PlaceEntity p = new PlaceEntity();
        p.setName(name);
        p.setLatitude(lat);
        p.setLongitude(lng);
        return p;
    }
}
