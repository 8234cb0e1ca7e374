/*
 * Singleton that sits between the screens and LocatorApi. Each public request passes a Request, or
 * a CircleAdded for joins and creates, which parses the JSON envelope, runs an onResult hook that
 * updates the kept state, and then reports to the DataListener. The instance lock guards the kept
 * state. The user is read once from its table, and the circle list with its time is read once from
 * home_data when first asked for. After that, fetches replace the list, while joins, creates and
 * leaves write it back to home_data. Login and local logout both drop the kept circles.
 */
package com.dornezo.familylocator.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dornezo.familylocator.activity.LoginActivity;
import com.dornezo.familylocator.data.db.AppDatabase;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.FeedbackEntity;
import com.dornezo.familylocator.data.entity.HomeDataEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.ApiCallback;
import com.dornezo.familylocator.data.net.ApiException;
import com.dornezo.familylocator.data.net.ApiResult;
import com.dornezo.familylocator.data.net.DataRequestListener.DataListener;
import com.dornezo.familylocator.data.net.LocatorApi;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The data layer the screens call: the signed-in user kept in the `user` table, the circles of
 * the last fetch kept with its server time (and in `home_data`), and every LocatorApi call with its
 * answer parsed from the ApiResult envelope. start, success and failed always run on the main
 * thread.
 */
public class LocatorFacade {

    /**
     * A captured generic type, so Gson builds a List of CircleEntity rather than a list of maps.
     * Both the API answers and the home_data JSON use it.
     */
    private static final Type CIRCLE_LIST = new TypeToken<List<CircleEntity>>() {
    }.getType();

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to other threads.
     */
    private static volatile LocatorFacade instance;

    private final Gson gson = new Gson();

    private UserEntity currentUser;
    /**
     * Tells "not read yet" apart from "read and null", so the table is queried once even when
     * nobody is signed in.
     */
    private boolean userLoaded;

    /**
     * The list of the last fetch; screens hold and change this very object.
     */
    private List<CircleEntity> circleEntityList;
    private long lastTimeGotData;
    /**
     * Set by a fetch and by forgetCircles as well, so that an old home_data row is never loaded
     * over newer state.
     */
    private boolean homeDataLoaded;

    public static LocatorFacade getInstance() {
        if (instance == null) {
            synchronized (LocatorFacade.class) {
                if (instance == null) {
                    instance = new LocatorFacade();
                }
            }
        }
        return instance;
    }

    // ================ User ===============================

    public synchronized UserEntity getCurrentUser() {
        if (!userLoaded) {
            currentUser = AppDatabase.getInstance().userDao().getUser();
            userLoaded = true;
        }
        return currentUser;
    }

    /**
     * Stores the user as the only row of the `user` table; null signs out.
     */
    public synchronized void setCurrentUser(UserEntity user) {
        currentUser = user;
        userLoaded = true;
        // Deleting first leaves at most one row, which is the one getUser returns.
        AppDatabase.getInstance().userDao().deleteAll();
        if (user != null) {
            AppDatabase.getInstance().userDao().insert(user);
        }
    }

    public void login(FirebaseUser firebaseUser, DataListener<UserEntity> listener) {
        final UserEntity user = new UserEntity();
        // A null Firebase user still sends a user that carries only the FCM token.
        if (firebaseUser != null) {
            user.setUid(firebaseUser.getUid());
            user.setName(firebaseUser.getDisplayName());
            user.setEmail(firebaseUser.getEmail());
            user.setPhoneNumber(firebaseUser.getPhoneNumber());
            user.setPhotoUrl(firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null);
            List<String> providers = firebaseUser.getProviders();
            user.setProvider(providers != null && !providers.isEmpty() ? providers.get(0) : null);
        }
        user.setFcmToken(FirebaseInstanceId.getInstance().getToken());
        LocatorApi.requestUserLogin(user, new Request<UserEntity>(listener, UserEntity.class) {
            @Override
            UserEntity onResult(UserEntity answer, long ts) {
                // Non-empty answer fields override the Firebase values. For example, a server
                // token is added, while an empty server name keeps the Firebase display name.
                merge(user, answer);
                // Circles are forgotten before the user is stored, so circles from a previous
                // account are never shown for this one.
                forgetCircles();
                setCurrentUser(user);
                return user;
            }
        });
    }

    /**
     * Sends what it is given with this device's FCM token; the answer is merged into the current
     * user, which is stored and handed to success.
     */
    public void updateUserInfo(final UserEntity user, DataListener<UserEntity> listener) {
        if (user != null) {
            user.setFcmToken(FirebaseInstanceId.getInstance().getToken());
        }
        LocatorApi.requestUpdateUserInfo(user, new Request<UserEntity>(listener, UserEntity.class) {
            @Override
            UserEntity onResult(UserEntity answer, long ts) {
                UserEntity current = getCurrentUser();
                // When nobody is signed in, or the answer is for another uid, the raw answer is
                // returned and nothing is stored.
                if (current == null || !current.getUid().equals(user.getUid())) {
                    return answer;
                }
                // The sent fields are merged first and the answer second, so where both have a
                // name, the server's name is the one kept.
                merge(current, user);
                merge(current, answer);
                setCurrentUser(current);
                return current;
            }
        });
    }

    public void userLogout(DataListener<String> listener) {
        // If nobody is signed in, the user passed is null.
        LocatorApi.requestLogout(getCurrentUser(), new Request<String>(listener, String.class));
    }

    public void userDelete(DataListener<String> listener) {
        LocatorApi.requestUserDelete(getCurrentUser(), new Request<String>(listener, String.class));
    }

    /**
     * Forgets the user and the kept circles, then opens the login screen on a cleared task.
     */
    public void localLogout(Context context) {
        // The user and the circles are cleared before the login screen starts, so it never sees
        // the old data.
        setCurrentUser(null);
        forgetCircles();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK allows a non-activity context to start the screen, and CLEAR_TASK removes the
        // existing screens so back does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // ================ Circle ===============================

    public void getAllCirclesInfo(DataListener<List<CircleEntity>> listener) {
        LocatorApi.requestAllCircleInfo(getCurrentUser(), new Request<List<CircleEntity>>(listener, CIRCLE_LIST) {
            @Override
            List<CircleEntity> onResult(List<CircleEntity> circles, long ts) {
                // A null answer becomes an empty list, so "fetched, no circles" differs from null,
                // which means never fetched.
                if (circles == null) {
                    circles = new ArrayList<>();
                }
                // onResult is not a synchronized method, so the outer instance is locked
                // explicitly, the same lock the synchronized getters use.
                synchronized (LocatorFacade.this) {
                    circleEntityList = circles;
                    lastTimeGotData = ts;
                    homeDataLoaded = true;
                }
                // Must follow the ts assignment, because saveHomeData stores the value read back
                // through getLastTimeGotData.
                saveHomeData(circles);
                return circles;
            }
        });
    }

    /**
     * The list handed to the last getAllCirclesInfo success (or read from `home_data`); null
     * before the first fetch.
     */
    public synchronized List<CircleEntity> getCircleEntityList() {
        // The first call reads home_data if no fetch has happened yet.
        loadHomeData();
        return circleEntityList;
    }

    /**
     * The server time (ms) of the last circle fetch, 0 before the first.
     */
    public synchronized long getLastTimeGotData() {
        loadHomeData();
        return lastTimeGotData;
    }

    public void getCircleInfoWithInviteCode(String inviteCode, DataListener<CircleEntity> listener) {
        LocatorApi.requestGetCircleInfoWithInviteCode(getCurrentUser(), inviteCode, new Request<CircleEntity>(listener, CircleEntity.class));
    }

    public void joinCircle(String cid, String inviteCode, DataListener<CircleEntity> listener) {
        LocatorApi.requestJoinCircle(getCurrentUser(), cid, inviteCode, new CircleAdded(listener));
    }

    public void createCircle(String name, DataListener<CircleEntity> listener) {
        CircleEntity circle = new CircleEntity();
        circle.setName(name);
        LocatorApi.requestCreateCircle(getCurrentUser(), circle, new CircleAdded(listener));
    }

    public void getCircleInviteCode(String cid, DataListener<String> listener) {
        LocatorApi.requestGetCircleInviteCode(getCurrentUser(), cid, new Request<String>(listener, String.class));
    }

    /**
     * Only `home_data` drops the circle: My Circles removes it from the kept list through its
     * adapter.
     */
    public void leaveCircle(final CircleEntity circle, DataListener<String> listener) {
        // A null circle sends a null id.
        LocatorApi.requestLeaveCircle(getCurrentUser(), circle != null ? circle.getId() : null, new Request<String>(listener, String.class) {
            @Override
            String onResult(String result, long ts) {
                List<CircleEntity> circles = getCircleEntityList();
                if (circles != null) {
                    // Copying leaves the kept list untouched. remove then matches by equals, and
                    // the copy without that circle is what gets stored.
                    circles = new ArrayList<>(circles);
                    circles.remove(circle);
                    saveHomeData(circles);
                }
                return result;
            }
        });
    }

    /**
     * status 1 shares the user's location in the circle, 0 stops it.
     */
    public void circleSettingWithSharable(String cid, int status, DataListener<String> listener) {
        LocatorApi.requestCircleSettingWithSharable(getCurrentUser(), cid, status, new Request<String>(listener, String.class));
    }

    // ================ Location and feedback ===============================

    public void checkin(PlaceEntity place, String cid, DataListener<String> listener) {
        LocatorApi.requestCheckin(getCurrentUser(), cid, place, new Request<String>(listener, String.class));
    }

    public void uploadUserLocation(PlaceEntity place, DataListener<String> listener) {
        LocatorApi.requestUploadLocation(getCurrentUser(), place, new Request<String>(listener, String.class));
    }

    public void feedback(FeedbackEntity feedback, DataListener<String> listener) {
        LocatorApi.requestFeedback(getCurrentUser(), feedback, new Request<String>(listener, String.class));
    }

    // ================ Helpers ===============================

    private void loadHomeData() {
        if (homeDataLoaded) {
            return;
        }
        // The flag is set before the read, so a missing row or a failed parse is not retried on
        // later calls.
        homeDataLoaded = true;
        HomeDataEntity homeData = AppDatabase.getInstance().homeDataDao().getLatest();
        if (homeData != null) {
            try {
                circleEntityList = gson.fromJson(homeData.getResult(), CIRCLE_LIST);
                lastTimeGotData = homeData.getTs();
            } catch (RuntimeException e) {
                circleEntityList = null;
            }
        }
    }

    /**
     * Writes the circles as the only `home_data` row, with the time of the last fetch.
     */
    private void saveHomeData(List<CircleEntity> circles) {
        HomeDataEntity homeData = new HomeDataEntity();
        // This stores the time of the last fetch rather than the time of this change, so a leave
        // or a join keeps the fetch's ts.
        homeData.setTs(getLastTimeGotData());
        homeData.setResult(gson.toJson(circles, CIRCLE_LIST));
        // Deleting first keeps a single row. Without it, getLatest would return whichever row has
        // the highest ts.
        AppDatabase.getInstance().homeDataDao().deleteAll();
        AppDatabase.getInstance().homeDataDao().insert(homeData);
    }

    private synchronized void forgetCircles() {
        circleEntityList = null;
        lastTimeGotData = 0;
        // Marked as loaded, so the cleared state is used instead of reading the table that is
        // being emptied.
        homeDataLoaded = true;
        AppDatabase.getInstance().homeDataDao().deleteAll();
    }

    /**
     * Copies the non-empty fields of from (and its isRegister) into into.
     */
    private static void merge(UserEntity into, UserEntity from) {
        // A null answer leaves the user unchanged, including isRegister.
        if (from == null) {
            return;
        }
        if (!TextUtils.isEmpty(from.getName())) into.setName(from.getName());
        if (!TextUtils.isEmpty(from.getPhotoUrl())) into.setPhotoUrl(from.getPhotoUrl());
        if (!TextUtils.isEmpty(from.getPhoneNumber())) into.setPhoneNumber(from.getPhoneNumber());
        if (!TextUtils.isEmpty(from.getEmail())) into.setEmail(from.getEmail());
        if (!TextUtils.isEmpty(from.getToken())) into.setToken(from.getToken());
        if (!TextUtils.isEmpty(from.getProvider())) into.setProvider(from.getProvider());
        if (!TextUtils.isEmpty(from.getFcmToken())) into.setFcmToken(from.getFcmToken());
        // isRegister is copied even when from holds its default value, so the last merge decides
        // it.
        into.setIsRegister(from.getIsRegister());
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, inside the caller; from any other thread
        // it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Joins and creates add the answered circle to the kept list (replacing an equal one).
     */
    private class CircleAdded extends Request<CircleEntity> {

        CircleAdded(DataListener<CircleEntity> listener) {
            super(listener, CircleEntity.class);
        }

        @Override
        CircleEntity onResult(CircleEntity circle, long ts) {
            List<CircleEntity> circles = getCircleEntityList();
            // Before the first fetch, or with no home_data, the list is null and nothing is
            // stored; the next fetch brings the circle in.
            if (circle != null && circles != null) {
                int index = circles.indexOf(circle);
                if (index >= 0) {
                    circles.set(index, circle);
                } else {
                    circles.add(circle);
                }
                saveHomeData(circles);
            }
            return circle;
        }
    }

    /**
     * Turns LocatorApi's raw answer into the listener's type. A code other than 200 goes to
     * ApiException.handleExceptionCode and fails with ApiException(code); an answer that doesn't
     * parse fails with ApiException.PARSE_ERROR.
     */
    private static class Request<T> implements ApiCallback.HttpApiDataCallback<String> {

        /**
         * May be null; every callback checks it and then skips reporting.
         */
        private final DataListener<T> listener;
        /**
         * The type argument of the envelope, such as CircleEntity.class or CIRCLE_LIST.
         */
        private final Type resultType;

        Request(DataListener<T> listener, Type resultType) {
            this.listener = listener;
            this.resultType = resultType;
        }

        /**
         * Runs on the main thread before success; its return is handed to success.
         */
        T onResult(T result, long ts) {
            // By default the parsed value reaches success unchanged; subclasses override this to
            // update the kept state.
            return result;
        }

        @Override
        public void begin() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.start();
                    }
                }
            });
        }

        @Override
        public void success(String body) {
            ApiResult<T> parsed = null;
            try {
                // Builds the parameterised envelope type, for example ApiResult of List of
                // CircleEntity when resultType is CIRCLE_LIST. Parsing runs on whichever thread
                // delivered the body.
                parsed = getInstance().gson.fromJson(body, TypeToken.getParameterized(ApiResult.class, resultType).getType());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (parsed == null) {
                // This calls this class's failed, so the listener is still told on the main
                // thread.
                failed(new ApiException(ApiException.PARSE_ERROR, "unparsable answer"));
                return;
            }
            final ApiResult<T> answer = parsed;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (answer.code != ApiException.Code.OK) {
                        // handleExceptionCode runs before the listener's failed, whatever the
                        // listener does.
                        ApiException.handleExceptionCode(answer.code);
                        if (listener != null) {
                            listener.failed(new ApiException(answer.code, "code " + answer.code));
                        }
                        return;
                    }
                    // onResult runs on the main thread before success, so the kept state is
                    // already updated when the listener sees the result.
                    T result = onResult(answer.result, answer.ts);
                    if (listener != null) {
                        listener.success(result);
                    }
                }
            });
        }

        @Override
        public void failed(final ApiException failed) {
            // Transport failures are handed to the listener as they are, on the main thread.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.failed(failed);
                    }
                }
            });
        }
    }
}
