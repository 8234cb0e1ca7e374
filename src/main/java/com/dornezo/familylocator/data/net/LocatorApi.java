/*
 * Builds each backend request for user accounts, locations, circles and feedback. Every public
 * method first calls begin() on the callback and checks its inputs. If the entity, uid, token or
 * another argument is missing, it reports ApiException(-998) through failed() and returns without
 * any network call. Otherwise it builds the path from apiBase() or feedbackBase() and makes a JSON
 * body from a ParameterArrayMap or an entity. Most calls also put the token in an Authentication
 * header. It then hands off to LocatorApiHelper, which later reports success or failure on the
 * same callback.
 */
package com.dornezo.familylocator.data.net;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.FeedbackEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.util.DeviceInfoUtils;
import com.dornezo.familylocator.util.EncryptUtils;
import com.dornezo.familylocator.util.JsonUtils;

/**
 * Holds only static methods. Each takes an HttpApiDataCallback<String> that may be null; in that
 * case a valid request is still sent, but nothing is reported back.
 */
public class LocatorApi {

    static String TAG = "LocatorApi";

    // Both base addresses are read on every call, so a run or a test can point them at another server.
    static String apiBase() {
        return System.getProperty("locator.api.base", "https://app-backend.example");
    }

    /**
     * Read the same way as apiBase() but from its own property, so feedback can be pointed at a
     * different host than the rest of the API.
     */
    static String feedbackBase() {
        return System.getProperty("locator.feedback.base", "https://feedback-backend.example");
    }

    // ================ User ===============================
    public static void requestUserLogin(UserEntity user, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        // begin() comes before validation, so when the checks below stop the call, a non-null
        // callback gets failed() right after begin() with no request in between.
        if (apiCallback != null) {
            apiCallback.begin();
        }

        // Login is the only user call here that needs just a uid; an empty token is allowed and is
        // then simply left out of the body by ParameterArrayMap.
        if (user == null || TextUtils.isEmpty(user.getUid())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        String apiUrl = apiBase() + "/fl/v1/api/user/login";

        // A raw ParameterArrayMap lets this map hold any value type. Any null or empty field, such
        // as a user with no phone number, is dropped at put() and so never reaches
        // JsonUtils.toJson.
        ParameterArrayMap params = new ParameterArrayMap<>();
        params.put("uid", user.getUid());
        params.put("token", user.getToken());
        params.put("name", user.getName());
        params.put("email", user.getEmail());
        params.put("phoneNumber", user.getPhoneNumber());
        params.put("photoUrl", user.getPhotoUrl());
        params.put("provider", user.getProvider());
        params.put("fcmToken", user.getFcmToken());

        String jsonString = JsonUtils.toJson(params);

        // The three-argument String overload passes null headers, so login carries the token only
        // inside the JSON body.
        LocatorApiHelper.postRequest(apiUrl, jsonString, apiCallback);
    }

    public static void requestGetUserInfo(UserEntity user, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (user == null || TextUtils.isEmpty(user.getUid()) || TextUtils.isEmpty(user.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // The uid is put into the path through %s. For uid "u1" this gives apiBase() +
        // "/fl/v1/api/user/userinfo/u1".
        String apiUrl = String.format(apiBase() + "/fl/v1/api/user/userinfo/%s", user.getUid());

        // Despite its name, this map is passed below as the headers argument with null query
        // params, so the token travels as the Authentication header.
        ParameterArrayMap<String, String> params = new ParameterArrayMap<>();
        params.put("Authentication", user.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, params, apiCallback);
    }


    public static void requestUpdateUserInfo(UserEntity entity, ApiCallback.HttpApiDataCallback<String> apiCallback) {
        if(apiCallback != null) {
            apiCallback.begin();
        }

        if(entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // Posts the same eight fields as login, token included, and also sends the token in the
        // Authentication header built below.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/user/update/%s", entity.getUid());

        ParameterArrayMap params = new ParameterArrayMap<>();
        params.put("uid", entity.getUid());
        params.put("token", entity.getToken());
        params.put("name", entity.getName());
        params.put("email", entity.getEmail());
        params.put("phoneNumber", entity.getPhoneNumber());
        params.put("photoUrl", entity.getPhotoUrl());
        params.put("provider", entity.getProvider());
        params.put("fcmToken", entity.getFcmToken());

        String jsonString = JsonUtils.toJson(params);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.postRequest(apiUrl, jsonString, headers, apiCallback);
    }


    public static void requestLogout(UserEntity entity, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // Logout is a plain GET with the uid in the path and no body; only the header carries the
        // token.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/user/logout/%s", entity.getUid());

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    public static void requestUserDelete(UserEntity entity, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // Same shape as requestLogout, differing only in the delete path segment.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/user/delete/%s", entity.getUid());

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }

    // ================ Locations ===============================
    public static void requestUserLocation(UserEntity entity, String targetUserId, String cid, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // An empty target or circle id is reported with the same -998 code as a missing login, so
        // the callback cannot tell these cases apart by code.
        if (TextUtils.isEmpty(targetUserId) || TextUtils.isEmpty(cid)) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        // The path order is caller uid, then target user, then circle. For uid "a", target "b" and
        // cid "c", it ends in /location/a/b/get/c.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/location/%s/%s/get/%s", entity.getUid(), targetUserId, cid);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    /**
     * Posts the place fields to the location update path. The fields are first run through
     * JsonUtils.toJson and then EncryptUtils.encrypt, and only that last result is posted.
     */
    public static void requestUploadLocation(UserEntity entity, PlaceEntity placeEntity, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        if (placeEntity == null) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        // Only the uid goes in the path; the place fields travel in the encrypted body.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/location/update/%s", entity.getUid());

        ParameterArrayMap params = new ParameterArrayMap<>();
        params.put("name", placeEntity.getName());
        params.put("address", placeEntity.getAddress());
        // Numbers pass the empty-value check. If getLatitude returns 0.0, its string form "0.0" is
        // not empty, so the field is still put.
        params.put("latitude", placeEntity.getLatitude());
        params.put("longitude", placeEntity.getLongitude());
        params.put("photoUrl", placeEntity.getPhotoUrl());

        String jsonString = JsonUtils.toJson(params);
        // This starts empty so that both an exception from EncryptUtils.encrypt and an empty
        // result end up in the check below.
        String encryptContent = "";
        try {

            encryptContent = EncryptUtils.encrypt(jsonString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(encryptContent)) {
            if (apiCallback != null)
                apiCallback.failed(new ApiException(-998));
            return;
        }

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        // The encrypted string is the whole body, sent through the String overload of postRequest
        // with the token header.
        LocatorApiHelper.postRequest(apiUrl, encryptContent, headers, apiCallback);
    }


    public static void requestCheckin(UserEntity entity, String circleId, PlaceEntity placeEntity, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // circleId must be non-empty because it is used twice, in the path and as the circleId
        // body field.
        if (placeEntity == null || TextUtils.isEmpty(circleId)) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        String apiUrl = String.format(apiBase() + "/fl/v1/api/location/checkin/%s/%s", entity.getUid(), circleId);

        ParameterArrayMap params = new ParameterArrayMap<>();
        params.put("name", placeEntity.getName());
        params.put("address", placeEntity.getAddress());
        params.put("latitude", placeEntity.getLatitude());
        params.put("longitude", placeEntity.getLongitude());
        params.put("photoUrl", placeEntity.getPhotoUrl());
        params.put("circleId", circleId);

        String jsonString = JsonUtils.toJson(params);
        // Same encrypt-then-check steps as requestUploadLocation. A thrown exception is printed
        // and leaves this empty, which becomes a -998 failure before any request is made.
        String encryptContent = "";
        try {

            encryptContent = EncryptUtils.encrypt(jsonString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(encryptContent)) {
            if (apiCallback != null)
                apiCallback.failed(new ApiException(-998));
            return;
        }

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.postRequest(apiUrl, encryptContent, headers, apiCallback);
    }


    // ================ Circle ===============================

    public static void requestCreateCircle(UserEntity entity, CircleEntity circleEntity, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // A circle must have a name before it is sent; no other CircleEntity field is checked
        // here.
        if (circleEntity == null || TextUtils.isEmpty(circleEntity.getName())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/create/%s", entity.getUid());


        // The entity itself goes to JsonUtils.toJson, not a ParameterArrayMap, so the empty-value
        // skipping does not apply to this body.
        String jsonString = JsonUtils.toJson(circleEntity);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.postRequest(apiUrl, jsonString, headers, apiCallback);
    }


    public static void requestGetCircleInviteCode(UserEntity entity, String cid, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        if (TextUtils.isEmpty(cid)) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        // The uid comes before the circle id in the path. For uid "a" and cid "c", the path ends
        // in /circle/a/c/invite_code.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/%s/%s/invite_code", entity.getUid(), cid);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    public static void requestGetCircleInfoWithInviteCode(UserEntity entity, String inviteCode, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        if (TextUtils.isEmpty(inviteCode)) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        // Looks a circle up by invite code alone; unlike requestJoinCircle, no cid is needed.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/%s/info/?invite_code=%s", entity.getUid(), inviteCode);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    public static void requestJoinCircle(UserEntity entity, String cid, String inviteCode, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // Joining needs both the circle id and the invite code, and both go in the query string of
        // a GET.
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(inviteCode)) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/%s/join/?cid=%s&invite_code=%s", entity.getUid(), cid, inviteCode);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    public static void requestLeaveCircle(UserEntity entity, String leaveCircleId, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        if (TextUtils.isEmpty(leaveCircleId)) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        // The circle to leave is the last path segment, after the caller's uid.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/%s/leave/%s", entity.getUid(), leaveCircleId);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    public static void requestAllCircleInfo(UserEntity entity, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // Takes no circle id; only the caller's uid in the path and the token in the header.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/%s/all_info", entity.getUid());

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    public static void requestGetCircleInfoWithCid(UserEntity entity, String cid, ApiCallback.HttpApiDataCallback<String> apiCallback) {
        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        if (TextUtils.isEmpty(cid)) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998));
            }
            return;
        }

        // Uses the same info path as requestGetCircleInfoWithInviteCode but selects the circle
        // with a cid query parameter instead of invite_code.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/%s/info/?cid=%s", entity.getUid(), cid);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    public static void requestCircleSettingWithSharable(UserEntity entity, String cid, int isSharable, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        if (entity == null || TextUtils.isEmpty(entity.getUid()) || TextUtils.isEmpty(entity.getToken())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 用户未登录成功
            }
            return;
        }

        // isSharable is written with %d, so the int goes into the query as a decimal number; for
        // example, 1 gives ?sharable=1.
        String apiUrl = String.format(apiBase() + "/fl/v1/api/circle/%s/%s/setting/?sharable=%d", cid, entity.getUid(), isSharable);

        ParameterArrayMap<String, String> headers = new ParameterArrayMap<>();
        headers.put("Authentication", entity.getToken());

        LocatorApiHelper.getRequest(apiUrl, null, headers, apiCallback);
    }


    // ================ Feedback ===============================

    public static void requestFeedback(@Nullable UserEntity entity, FeedbackEntity feedbackEntity, ApiCallback.HttpApiDataCallback<String> apiCallback) {

        if (apiCallback != null) {
            apiCallback.begin();
        }

        // Feedback needs no login, since entity may be null. Only non-empty content is required.
        if (feedbackEntity == null || TextUtils.isEmpty(feedbackEntity.getContent())) {
            if (apiCallback != null) {
                apiCallback.failed(new ApiException(-998)); // 未输入反馈内容
            }
            return;
        }

        // Uses feedbackBase() instead of apiBase(), and below the overload without headers, so no
        // token is sent with feedback.
        String apiUrl = feedbackBase() + "/hk/gf/api/v1/comment/save";


        ParameterArrayMap params = new ParameterArrayMap<>();
        // With no entity or an empty uid, the value from DeviceInfoUtils.getUserUuid() is sent as
        // userUuid instead.
        params.put("userUuid", (entity == null || TextUtils.isEmpty(entity.getUid())) ? DeviceInfoUtils.getUserUuid() : entity.getUid());
        // An empty email is replaced by "-" so the email field is always present;
        // ParameterArrayMap would otherwise drop it.
        params.put("email", TextUtils.isEmpty(feedbackEntity.getEmail()) ? "-" : feedbackEntity.getEmail());
        params.put("content", feedbackEntity.getContent());
        // The same fixed objectUuid is sent with every feedback.
        params.put("objectUuid", "500102");

        String jsonString = JsonUtils.toJson(params);

        LocatorApiHelper.postRequest(apiUrl, jsonString, apiCallback);
    }
}
