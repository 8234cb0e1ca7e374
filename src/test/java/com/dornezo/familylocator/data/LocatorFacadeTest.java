/*
 * Checks the data layer from the facade down: answers arrive typed, failures carry a numeric code,
 * every callback runs on the main thread after start, and the fetched circles, the timestamp and
 * the user are kept across a simulated restart. The listener L records what it receives and any
 * breach of the callback order, and its get and code methods wait for the answer before any
 * assertion is made. restart clears the static singletons by reflection so that state can only
 * come back from the database file.
 */
package com.dornezo.familylocator.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dornezo.familylocator.data.db.AppDatabase;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.ApiException;
import com.dornezo.familylocator.data.net.DataRequestListener.DataListener;
import com.dornezo.familylocator.testsupport.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/** The data layer's envelope parsing, error codes, main-thread delivery and what it keeps. */
public class LocatorFacadeTest extends AppTest {

    /** Records the answer and fails if any callback runs off the main thread or before start. */
    static class L<T> implements DataListener<T> {
        boolean started;
        T result;
        Exception error;
        String wrong;

        /**
         * A breach is stored in wrong instead of thrown, because an exception thrown inside a
         * callback would not fail the test; done turns it into a failure later. Only the last
         * breach is kept.
         */
        private void check(boolean isStart) {
            if (Looper.myLooper() != Looper.getMainLooper()) wrong = "callback off the main thread";
            if (!isStart && !started) wrong = "no start before the answer";
        }

        @Override
        public void start() {
            check(true);
            started = true;
        }

        @Override
        public void success(T r) {
            check(false);
            result = r;
        }

        @Override
        public void failed(Exception e) {
            check(false);
            error = e;
        }

        private void done() {
            await(() -> result != null || error != null);
            assertNull(wrong);
        }

        /**
         * Blocks until an answer arrives, then fails the test if that answer was an error instead
         * of a result.
         */
        T get() {
            done();
            if (error != null) throw new AssertionError(error);
            return result;
        }

        /**
         * ApiException's code field cannot be read from this package, so it is read by reflection.
         */
        int code() throws ReflectiveOperationException {
            done();
            Field f = ApiException.class.getDeclaredField("code");
            f.setAccessible(true);
            return f.getInt(error);
        }
    }

    private static LocatorFacade facade() {
        return LocatorFacade.getInstance();
    }

    /**
     * Adding nanoTime makes each uid and circle name differ from those of earlier runs that share
     * the same server.
     */
    private static String unique(String s) {
        return s + System.nanoTime();
    }

    private static CircleEntity create(String name) {
        L<CircleEntity> made = new L<>();
        facade().createCircle(name, made);
        return made.get();
    }

    private static List<CircleEntity> fetch() {
        L<List<CircleEntity>> all = new L<>();
        facade().getAllCirclesInfo(all);
        return all.get();
    }

    /** A new process: the database is opened again from its file and the facade built anew. */
    private static void restart() throws ReflectiveOperationException {
        // The database is closed before the instance fields are cleared, so its file is released
        // before AppDatabase.init opens it again.
        AppDatabase.getInstance().close();
        for (Class<?> c : new Class<?>[]{AppDatabase.class, LocatorFacade.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AppDatabase.init();
    }

    @Test
    public void answersAreTypedAndTheFetchedCirclesKept() {
        UserEntity me = signIn(unique("lf-a"), "Ann");
        // A freshly signed-in user belongs to no circles, so the first fetch is empty and later
        // indexes start at 0.
        assertTrue(fetch().isEmpty());
        String name = unique("LF ");
        CircleEntity circle = create(name);
        assertEquals(name, circle.getName());

        long before = System.currentTimeMillis();
        List<CircleEntity> circles = fetch();
        long after = System.currentTimeMillis();
        assertEquals(circle.getId(), circles.get(0).getId());
        assertEquals(me.getUid(), circles.get(0).getUsers().get(0).getUid());
        // The list returned to the listener is the same object the facade keeps, not a copy.
        assertSame(circles, facade().getCircleEntityList());
        long ts = facade().getLastTimeGotData();
        // The fetch time must lie between the two clock readings taken around the call.
        assertTrue(ts >= before && ts <= after);

        L<String> code = new L<>();
        facade().getCircleInviteCode(circle.getId(), code);
        assertEquals(server.getCircle(circle.getId()).inviteCode, code.get());

        // A circle created after the fetch joins the kept list.
        CircleEntity second = create(unique("LF2 "));
        assertEquals(2, facade().getCircleEntityList().size());
        assertEquals(second.getId(), facade().getCircleEntityList().get(1).getId());
    }

    @Test
    public void failuresCarryTheirCodeOnTheMainThread() throws Exception {
        signIn(unique("lf-b"), "Bob");
        L<CircleEntity> unknown = new L<>();
        // An invite code the server does not know comes back as the server's own 404, not as a
        // local code.
        facade().getCircleInfoWithInviteCode("ZZZZZ9", unknown);
        assertEquals(404, unknown.code());
        L<String> refused = new L<>();
        // A null circle id is rejected with PARAM_ERROR, which LocatorApiTest shows happens before
        // any request is sent.
        facade().getCircleInviteCode(null, refused);
        assertEquals(ApiException.PARAM_ERROR, refused.code());

        // Answers that are no envelope of the expected type fail with PARSE_ERROR.
        final String[] answer = new String[1];
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbage.createContext("/", ex -> {
            byte[] b = answer[0].getBytes("UTF-8");
            // A length of -1 tells HttpServer that there is no body, which covers the empty
            // answer.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        garbage.start();
        String base = System.getProperty("locator.api.base");
        // Pointing the API base at the local server sends the facade's next requests there; the
        // finally block puts the old value back.
        System.setProperty("locator.api.base", "http://127.0.0.1:" + garbage.getAddress().getPort());
        try {
            // The three answers are HTML, an empty body, and a well-formed envelope whose result
            // is a string where a circle object is expected.
            for (String a : new String[]{"<html>oops</html>", "", "{\"code\":200,\"ts\":1,\"result\":\"text\"}"}) {
                answer[0] = a;
                L<CircleEntity> circle = new L<>();
                facade().getCircleInfoWithInviteCode("ABCDEF", circle);
                assertEquals(a, ApiException.PARSE_ERROR, circle.code());
            }
        } finally {
            System.setProperty("locator.api.base", base);
            garbage.stop(0);
        }
    }

    @Test
    public void userAndCirclesSurviveARestartAndANewLoginForgetsThem() throws Exception {
        UserEntity me = signIn(unique("lf-c"), "Cy");
        String name = unique("LFR ");
        create(name);
        fetch();
        long ts = facade().getLastTimeGotData();

        // After the restart the user and the circles can come only from the database file.
        restart();
        assertEquals(me.getUid(), facade().getCurrentUser().getUid());
        assertEquals(me.getToken(), facade().getCurrentUser().getToken());
        assertEquals("Cy", facade().getCurrentUser().getName());
        List<CircleEntity> kept = facade().getCircleEntityList();
        assertEquals(name, kept.get(0).getName());
        assertEquals(ts, facade().getLastTimeGotData());

        // Leaving drops the circle from what the next start reads.
        L<String> left = new L<>();
        facade().leaveCircle(kept.get(0), left);
        left.get();
        restart();
        // After leaving its only circle the user keeps an empty list, not null.
        assertTrue(facade().getCircleEntityList().isEmpty());

        signIn(unique("lf-d"), "Di");
        restart();
        // A different user's sign-in wipes what was kept, so after the restart the list is null
        // and the timestamp is 0.
        assertNull(facade().getCircleEntityList());
        assertEquals(0, facade().getLastTimeGotData());
    }
}
