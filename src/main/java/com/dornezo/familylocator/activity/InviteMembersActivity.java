/*
 * Asks LocatorFacade for a circle's invite code when the screen opens, shows the code and keeps it
 * for the share button. A loading dialog covers the request, and a failure shows the exception's
 * message in a toast.
 */
package com.dornezo.familylocator.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.util.DialogUtils;
import com.dornezo.familylocator.util.ShareUtils;

/**
 * Shows the invite code of the circle in the "cid" extra and shares it as text. The share button
 * does nothing until a code has loaded.
 */
public class InviteMembersActivity extends BaseActivity {

    private TextView codeView;
    /**
     * Null until the request succeeds, and shareCode checks it before sharing.
     */
    private String inviteCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_members);
        setToolbarTitle(getString(R.string.invite_members));
        codeView = findViewById(R.id.tv_invite_code);
        findViewById(R.id.btn_share_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCode();
            }
        });
        // A missing extra passes a null cid to the request unchanged.
        loadInviteCode(getIntent().getStringExtra("cid"));
    }

    private void loadInviteCode(String cid) {
        LocatorFacade.getInstance().getCircleInviteCode(cid, new DataRequestListener.DataListener<String>() {
            @Override
            public void start() {
                DialogUtils.showLoading(InviteMembersActivity.this);
            }

            @Override
            public void success(String code) {
                DialogUtils.dismissLoading();
                // Stored before it is shown, so the text that is shared is the same as the text on
                // screen.
                inviteCode = code;
                codeView.setText(code);
            }

            @Override
            public void failed(Exception exp) {
                DialogUtils.dismissLoading();
                // No toast is shown if the screen is already closing, for example when the user
                // leaves before the answer arrives.
                if (!isFinishing()) {
                    Toast.makeText(InviteMembersActivity.this, exp.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void shareCode() {
        // Covers both a code that has not loaded yet (null) and an empty code from the server.
        if (TextUtils.isEmpty(inviteCode)) {
            return;
        }
        // The format string takes the app name first and then the code.
        ShareUtils.shareText(this, getString(R.string.invite_code_share_text, getString(R.string.app_name), inviteCode));
    }
}
