/*
 * Acts on the extras of a launch Intent, such as the one FCMNotification builds. The "type" extra
 * chooses between showing a check-in dialog and passing a circle id back through
 * OnDataHandleResultListener. A null intent, no extras, or an empty type do nothing.
 */
package com.dornezo.familylocator.component.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dornezo.familylocator.ui.dialog.CheckinResultDialog;

public class StartDataHandler {

    public static void handleIntent(Context context, Intent intent, OnDataHandleResultListener listener){
        if(intent == null) return;
        if(intent.getExtras() != null){
            handleBundle(context, intent.getExtras(), listener);
        }
    }

    private static void handleBundle(Context context, Bundle bundle, OnDataHandleResultListener listener){
        String type = bundle.getString("type");
        if(TextUtils.isEmpty(type)){
            return;
        }
        // For "checkin", the four strings go straight to the dialog, and any of them is null if
        // its extra is missing.
        if("checkin".equals(type)){
            String userName = bundle.getString("userName");
            String name = bundle.getString("name");
            String address = bundle.getString("address");
            String photoUrl = bundle.getString("photoUrl");
            new CheckinResultDialog(context, userName, name, address, photoUrl).show();
        }else if("join_circle".equals(type)){
            // For "join_circle", the cid is passed on even when null, and with a null listener it
            // is dropped. Any other type is ignored.
            String cid = bundle.getString("cid");
            if(listener != null){
                listener.onDataHandled(cid);
            }
        }
    }

    public interface OnDataHandleResultListener{
        void onDataHandled(String cid);
    }
}
