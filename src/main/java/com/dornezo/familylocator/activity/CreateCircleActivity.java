package com.dornezo.familylocator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.util.DialogUtils;

/**
 * Creates a circle with the typed name. On success main is told to select the new circle and the
 * screen closes; on failure a toast shows and the screen stays.
 */
public class CreateCircleActivity extends BaseActivity {

    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_circle);
        setToolbarTitle(getString(R.string.create_circle));
        nameInput = findViewById(R.id.et_circle_name);
        findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCircle();
            }
        });
    }

    private void createCircle() {
        // An empty name is passed on as well; the data layer refuses it and failed() shows the toast.
        String name = nameInput.getText().toString().trim();
        LocatorFacade.getInstance().createCircle(name, new DataRequestListener.DataListener<CircleEntity>() {
            @Override
            public void start() {
                DialogUtils.showLoading(CreateCircleActivity.this);
            }

            @Override
            public void success(CircleEntity circle) {
                DialogUtils.dismissLoading();
                reportCreateSuccess();
                // Same broadcast as a join: main reloads its circles and selects "changed_cid".
                sendBroadcast(new Intent("familylocator.maps.friendslocator.data.circle").putExtra("changed_cid", circle.getId()));
                finish();
            }

            @Override
            public void failed(Exception exp) {
                DialogUtils.dismissLoading();
                if (!isFinishing()) {
                    Toast.makeText(CreateCircleActivity.this, getString(R.string.create_circle_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void reportCreateSuccess() {
        ReportHelper.logEvent("create_circle_success");
        String from = getIntent().getStringExtra("create_circle_from");
        if ("from_main_navigation".equals(from)) {
            ReportHelper.logEvent("create_circle_sidebar_success");
        } else if ("from_main_spinner".equals(from)) {
            ReportHelper.logEvent("create_circle_main_success");
        } else if ("from_main_banner".equals(from)) {
            ReportHelper.logEvent("create_circle_banner_success");
        }
    }
}
