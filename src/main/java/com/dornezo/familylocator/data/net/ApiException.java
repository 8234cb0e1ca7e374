/*
 * Exception carrying a numeric error code, plus a static handler that answers certain codes with
 * UI. For login or authorization failures it clears the current user and offers a restart at
 * SplashActivity, and for an outdated version it offers the store page. Code lists the server
 * codes, while the negative constants mark client-side network, parameter, parse and unknown
 * errors.
 */
package com.dornezo.familylocator.data.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.SplashActivity;
import com.dornezo.familylocator.data.LocatorFacade;

public class ApiException extends Exception {

    /**
     * Stays Code.OK (200) when the exception is built from only a message.
     */
    protected int code = Code.OK;

    public final static int NETWORK_ERROR = -24;
    public final static int PARAM_ERROR = -998;
    public final static int PARSE_ERROR = -997;
    public final static int UNKNOWN_ERROR = -999;

    public ApiException(int code) {
        super();
        this.code = code;
    }

    public ApiException(int code, String throwable) {
        super(throwable);
        this.code = code;
    }

    public ApiException(String throwable) {
        super(throwable);
    }

    public String toString() {
        return "GameMeApiException{" + "code=" + code + "msg=" + this.getMessage() + "}";
    }

    /**
     * error code
     */
    public interface Code {

        int OK = 200;
        //无法找到请求资源或请求参数错误
        int RESOURCE_OR_PARAMS_INVALID = 404;
        //数据格式错误
        int ERROR_DATA_FORMAT = 405;
        int ERROR_TIME = 901;
        //请求过多
        int REQUEST_TO_MUCH = 320;
        //版本过低，请升级
        int LOW_VERSION = 310;
        //需要重新登录
        int NEED_LOGIN = 610;
        //鉴权失败
        int ERROR_AUTHORIZATION = 620;
        //登录错误，email格式错误
        int LOGIN_FAILED_INVALID_EMAIL = 510;

        int TIME_OUT = 1000;
        int TIME_INIT_FAILED = 1001;

        int CANCEL = 1002;
        int EMPTY = 1003;
        int ERROR = 1004;
    }

    /**
     * 610 and 620 are Code.NEED_LOGIN and Code.ERROR_AUTHORIZATION, and 310 is Code.LOW_VERSION;
     * every other code is ignored.
     */
    public static void handleExceptionCode(int code) {
        if (code == 610 || code == 620) {
            // The user is cleared even when no activity can show the dialog.
            LocatorFacade.getInstance().setCurrentUser(null);
            final Activity activity = App.getInstance().getCurrentActivity();
            // The dialog is skipped when there is no current activity or it is finishing, since a
            // dialog needs a live window.
            if (activity != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.net_error_need_login)).setPositiveButton(activity.getString(R.string.button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, SplashActivity.class);
                        // NEW_TASK with CLEAR_TASK discards the existing back stack, so
                        // SplashActivity starts alone.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                }).show();
            }
        } else if (code == 310) {
            final Activity activity = App.getInstance().getCurrentActivity();
            if (activity != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.net_error_need_update)).setPositiveButton(activity.getString(R.string.button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=familylocator.maps.friendslocator"));
                        activity.startActivity(intent);
                    }
                }).show();
            }
        }
    }

}
