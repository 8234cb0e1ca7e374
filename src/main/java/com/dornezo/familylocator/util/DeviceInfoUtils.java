package com.dornezo.familylocator.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.component.report.ReportUtils;

import java.util.UUID;

public class DeviceInfoUtils {

    /** This install's id: the per-install id that ReportUtils generates once and keeps in prefs. */
    public static String getUserUuid() {
        return ReportUtils.getUserId(App.getContext());
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The build's serial, or "" where the system hides it. */
    public static String getSerialNumber(Context context) {
        return Build.SERIAL == null || Build.UNKNOWN.equals(Build.SERIAL) ? "" : Build.SERIAL;
    }

    public static String getFallbackId() {
        return UUID.randomUUID().toString();
    }
}
