/*
 * Information screen that shows the app name and a version line built from
 * AppUtils.getVersionName.
 */
package com.dornezo.familylocator.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.util.AppUtils;

/**
 * The app's information page: its name and version.
 */
public class InformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the title, because BaseActivity installs the toolbar in
        // setContentView and setToolbarTitle does nothing without an action bar.
        setContentView(R.layout.activity_information);
        setToolbarTitle(getString(R.string.information));
        ((TextView) findViewById(R.id.tv_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version_format, AppUtils.getVersionName(this)));
    }
}
