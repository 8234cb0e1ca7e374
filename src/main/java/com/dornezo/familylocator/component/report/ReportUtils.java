/*
 * Provides a per-install reporting user id. It looks first in a static field, then in preferences
 * under "pref_stat_user_id", and generates a new id only when neither holds one.
 */
package com.dornezo.familylocator.component.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dornezo.familylocator.util.DeviceInfoUtils;
import com.dornezo.familylocator.util.MD5Utils;
import com.dornezo.familylocator.util.PrefUtils;

public class ReportUtils {

    private static String userId;

    public static String getUserId(Context context){
        // Fast path for every call after the first in this process.
        if(!TextUtils.isEmpty(userId)){
            return userId;
        }
        String uid = PrefUtils.getString(context, "pref_stat_user_id", "");
        if(!TextUtils.isEmpty(uid)){
            userId = uid;
        }else{
            // The generated id is stored so later launches reuse it instead of generating it
            // again.
            userId = generateUserId(context);
            PrefUtils.putString(context, "pref_stat_user_id", userId);
        }
        return userId;
    }

    private static String generateUserId(Context context){
        String android_id = DeviceInfoUtils.getAndroidId(context);
        String serialNumber = DeviceInfoUtils.getSerialNumber(context);
        Log.d("ReportUtils", "sn:" + serialNumber);
        Log.d("ReportUtils", "androidId:" + android_id);
        // Android id and serial number are concatenated, and the fallback id replaces them only
        // when that concatenation is empty. The stored id is the MD5 of the result, not the raw
        // identifiers.
        android_id = TextUtils.isEmpty(android_id + serialNumber)
                ? DeviceInfoUtils.getFallbackId()
                : android_id + serialNumber;
        android_id = MD5Utils.md5(android_id);
        Log.d("ReportUtils", "MD5Utils:" + android_id);
        return android_id;
    }
}
