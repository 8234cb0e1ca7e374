/*
 * Checks LocatorApi's input checks and the request bodies it builds, using the Recorder server
 * from HttpTest, to which both base URLs are pointed before each test. Each rejected input must
 * produce begin and then failed with PARAM_ERROR, and must also work with a null callback, while
 * the recorder proves that no request was sent. The second test shows that ParameterArrayMap
 * ignores null and empty values, so login and feedback bodies contain only the fields that have
 * content.
 */
package com.dornezo.familylocator.data.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.FeedbackEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.testsupport.AppTest;
import com.dornezo.familylocator.util.DeviceInfoUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** LocatorApi's input checks (-998 before any request) and the bodies ParameterArrayMap builds. */
public class LocatorApiTest extends AppTest {

    private HttpTest.Recorder rec;

    @Before
    public void pointAtRecorder() throws IOException {
        rec = new HttpTest.Recorder();
        // Both the API and the feedback base point at the same recorder, so every request made in
        // these tests is seen in one list.
        System.setProperty("locator.api.base", rec.base);
        System.setProperty("locator.feedback.base", rec.base);
    }

    @After
    public void stopRecorder() {
        rec.server.stop(0);
    }

    static UserEntity user(String uid, String token) {
        UserEntity u = new UserEntity();
        u.setUid(uid);
        u.setToken(token);
        return u;
    }

    /** Records begin/failed in order, on the calling thread. */
    static class Events implements ApiCallback.HttpApiDataCallback<String> {
        final List<String> list = new ArrayList<>();

        @Override
        public void begin() {
            list.add("begin");
        }

        @Override
        public void success(String s) {
            list.add("success");
        }

        @Override
        public void failed(ApiException e) {
            list.add("failed " + e.code);
        }
    }

    @Test
    public void rejectedInputsFailWithParamErrorBeforeAnyRequest() {
        UserEntity ok = user("u1", "tok");
        UserEntity noToken = user("u1", "");
        PlaceEntity place = new PlaceEntity();
        CircleEntity unnamed = new CircleEntity();
        FeedbackEntity empty = new FeedbackEntity();
        // Each call is wrong in exactly one input: a null or empty uid or token, an empty or null
        // target uid, circle id or invite code, a missing place or circle, an unnamed circle, or
        // empty or missing feedback.
        List<Consumer<Events>> calls = Arrays.asList(
                cb -> LocatorApi.requestUserLogin(null, cb),
                cb -> LocatorApi.requestUserLogin(user("", "tok"), cb),
                cb -> LocatorApi.requestGetUserInfo(noToken, cb),
                cb -> LocatorApi.requestUpdateUserInfo(noToken, cb),
                cb -> LocatorApi.requestLogout(user(null, "tok"), cb),
                cb -> LocatorApi.requestUserDelete(noToken, cb),
                cb -> LocatorApi.requestUserLocation(ok, "", "c1", cb),
                cb -> LocatorApi.requestUserLocation(ok, "u2", null, cb),
                cb -> LocatorApi.requestUploadLocation(noToken, place, cb),
                cb -> LocatorApi.requestUploadLocation(ok, null, cb),
                cb -> LocatorApi.requestCheckin(ok, "", place, cb),
                cb -> LocatorApi.requestCheckin(ok, "c1", null, cb),
                cb -> LocatorApi.requestCreateCircle(ok, unnamed, cb),
                cb -> LocatorApi.requestCreateCircle(ok, null, cb),
                cb -> LocatorApi.requestGetCircleInviteCode(ok, "", cb),
                cb -> LocatorApi.requestGetCircleInfoWithInviteCode(ok, null, cb),
                cb -> LocatorApi.requestJoinCircle(ok, "c1", "", cb),
                cb -> LocatorApi.requestJoinCircle(ok, "", "ABCDEF", cb),
                cb -> LocatorApi.requestLeaveCircle(ok, null, cb),
                cb -> LocatorApi.requestAllCircleInfo(noToken, cb),
                cb -> LocatorApi.requestGetCircleInfoWithCid(ok, "", cb),
                cb -> LocatorApi.requestCircleSettingWithSharable(noToken, "c1", 1, cb),
                cb -> LocatorApi.requestFeedback(ok, empty, cb),
                cb -> LocatorApi.requestFeedback(null, null, cb));
        for (int i = 0; i < calls.size(); i++) {
            Events events = new Events();
            calls.get(i).accept(events);
            // A single begin followed by a single failed shows that the check reports through the
            // callback instead of throwing, and in that order.
            assertEquals("call " + i, Arrays.asList("begin", "failed " + ApiException.PARAM_ERROR), events.list);
            // Running the same call again with a null callback must not throw either.
            calls.get(i).accept(null);
        }
        // The same user with a complete input does reach the server, and nothing else did.
        HttpTest.Got got = new HttpTest.Got();
        LocatorApi.requestLeaveCircle(ok, "c1", got);
        got.get();
        // Only this one request reached the server, so none of the rejected calls above sent
        // anything.
        assertEquals(1, rec.seen.size());
        // The path contains the user's uid and the circle id, and the token goes in the
        // Authentication header.
        assertEquals("/fl/v1/api/circle/u1/leave/c1", rec.seen.get(0).uri);
        assertEquals("tok", rec.seen.get(0).headers.getFirst("Authentication"));
    }

    @Test
    public void parameterMapSkipsEmptyValuesSoBodiesLeaveThemOut() {
        ParameterArrayMap<String, Object> map = new ParameterArrayMap<>();
        map.put("a", "1");
        // The empty string does not replace the earlier "1", so an empty value never overwrites
        // one already put.
        map.put("a", "");
        map.put("b", null);
        // 0.0 is kept: a zero number does not count as empty, so the size is 2, for a and c.
        map.put("c", 0.0);
        assertEquals("1", map.get("a"));
        assertNull(map.get("b"));
        assertEquals(2, map.size());

        // Login: only the fields the user has, and no Authentication header.
        UserEntity u = user("u9", null);
        u.setName("Ann");
        u.setEmail("");
        HttpTest.Got got = new HttpTest.Got();
        LocatorApi.requestUserLogin(u, got);
        got.get();
        HttpTest.Req login = rec.seen.get(0);
        assertEquals("/fl/v1/api/user/login", login.uri);
        JsonObject body = JsonParser.parseString(login.body).getAsJsonObject();
        // The null token and the empty email are left out, leaving only uid and name in the body.
        assertEquals(2, body.size());
        assertEquals("u9", body.get("uid").getAsString());
        assertEquals("Ann", body.get("name").getAsString());
        assertNull(login.headers.getFirst("Authentication"));

        // Feedback without a user: the install id stands in, and an empty email is sent as "-".
        FeedbackEntity feedback = new FeedbackEntity();
        feedback.setContent("hi");
        got = new HttpTest.Got();
        LocatorApi.requestFeedback(null, feedback, got);
        got.get();
        JsonObject fb = JsonParser.parseString(rec.seen.get(1).body).getAsJsonObject();
        // Without a user the device's id from DeviceInfoUtils.getUserUuid is sent as userUuid.
        assertEquals(DeviceInfoUtils.getUserUuid(), fb.get("userUuid").getAsString());
        assertEquals("-", fb.get("email").getAsString());
        assertEquals("hi", fb.get("content").getAsString());
        assertEquals("500102", fb.get("objectUuid").getAsString());
    }
}
