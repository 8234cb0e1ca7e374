/*
 * Lets the user type a six-character invite code, looks up that circle, shows its members and
 * joins it from a menu action. Typing or an editor action fills inviteCode and calls
 * requestCircleInfo. On success the circle is stored and showCircle swaps the code entry for a
 * three-column member grid and reveals the join item. Tapping that item runs joinCircle, which
 * broadcasts the joined circle's id and finishes. Both requests call getActivity first so
 * activityRef is set; callbacks that find it null or cleared skip their UI work.
 */
package com.dornezo.familylocator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.adapter.JoinCircleAdapter;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.ui.view.InviteCodeEditText;
import com.dornezo.familylocator.util.DialogUtils;

import java.lang.ref.SoftReference;
import java.util.Locale;

public class JoinCircleActivity extends BaseActivity {

    private RecyclerView recycler;
    private LinearLayout codeContainer;
    private LinearLayout circleContainer;

    private InviteCodeEditText codeInput;
    private String inviteCode;

    private CircleEntity circle;

    /**
     * Soft reference to this activity, created lazily by getActivity; the result callbacks read it
     * and do nothing when it is null or has been cleared.
     */
    public SoftReference<JoinCircleActivity> activityRef;

    /**
     * Kept from onPrepareOptionsMenu so showJoinItem and hideJoinItem can toggle item 0 later;
     * null until the menu is first prepared.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_circle);
        bindViews();

        ReportHelper.logEvent("join_circle_click");
    }

    private void bindViews() {

        codeContainer = findViewById(R.id.content_code);
        circleContainer = findViewById(R.id.content_circle);

        codeInput = findViewById(R.id.et_code);

        recycler = findViewById(R.id.recycler);

        codeInput.setOnEditorActionListener(editorActionListener);
        codeInput.addTextChangedListener(codeWatcher);

    }

    private void requestCircleInfo() {
        // Only exactly six characters go to the server; for example "AB12C" (length 5) returns
        // here with no request.
        if (TextUtils.isEmpty(inviteCode) || inviteCode.length() != 6) {
            return;
        }

        // Called for its side effect of filling activityRef before the request, so the callbacks
        // below can find the activity.
        getActivity();
        LocatorFacade.getInstance().getCircleInfoWithInviteCode(inviteCode, new DataRequestListener.DataListener<CircleEntity>() {
            @Override
            public void start() {
                DialogUtils.showLoadingDialog(getActivity());
            }

            @Override
            public void success(CircleEntity circle) {
                onCircleInfoLoaded(circle);
            }

            @Override
            public void failed(Exception e) {
                // On failure the loading dialog is dismissed and the exception message is appended
                // to the error text in a short toast.
                JoinCircleActivity activity = activityRef!=null?activityRef.get():null;
                if (activity != null) {
                    DialogUtils.dismissLoadingDialog();
                    Toast.makeText(activity, getString(R.string.join_circle_error_when_get_circle_info) + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }


            public void onCircleInfoLoaded(CircleEntity circle) {
                JoinCircleActivity activity = activityRef!=null?activityRef.get():null;
                if (activity != null) {
                    DialogUtils.dismissLoadingDialog();
                    // The fetched circle is stored on the activity because joinCircle later needs
                    // its id.
                    JoinCircleActivity.this.circle = circle;
                    showCircle();
                }
            }
        });

    }

    /**
     * A null circle leaves the code-entry screen in place and shows an error toast instead.
     */
    private void showCircle() {

        if (circle == null) {
            Toast.makeText(this, getString(R.string.join_circle_error_when_get_circle_info), Toast.LENGTH_SHORT).show();
            return;
        }

        codeContainer.setVisibility(View.GONE);
        circleContainer.setVisibility(View.VISIBLE);

        showJoinItem();

        // Members are laid out three per row, so a circle of 7 users fills rows of 3, 3 and 1.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recycler.setLayoutManager(layoutManager);
        JoinCircleAdapter adapter = new JoinCircleAdapter();
        recycler.setAdapter(adapter);
        adapter.setItems(circle.getUsers());

    }

    private void joinCircle() {

        // Joining needs a loaded circle with an id and a stored code; otherwise the join menu tap
        // silently does nothing.
        if (circle == null || TextUtils.isEmpty(circle.getId())
                || TextUtils.isEmpty(inviteCode)) {
            return;
        }

        getActivity();
        LocatorFacade.getInstance().joinCircle(circle.getId(), inviteCode, new DataRequestListener.DataListener<CircleEntity>() {
            @Override
            public void start() {
                DialogUtils.showLoadingDialog(getActivity());
            }

            @Override
            public void success(CircleEntity circle) {
                onCircleJoined(circle);
            }

            @Override
            public void failed(Exception e) {
                JoinCircleActivity activity = activityRef!=null?activityRef.get():null;
                if (activity != null) {
                    DialogUtils.dismissLoadingDialog();
                    Toast.makeText(activity, getString(R.string.join_circle_error_when_join_circle) + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            public void onCircleJoined(CircleEntity circle) {
                JoinCircleActivity activity = activityRef!=null?activityRef.get():null;
                if (activity != null) {

                    // The success path reports, dismisses the dialog, broadcasts and then closes
                    // this screen.
                    reportJoinSuccess();

                    DialogUtils.dismissLoadingDialog();
                    // The "changed_cid" extra carries the id from the server's join response, not
                    // from the circle fetched earlier.
                    sendBroadcast(new Intent("familylocator.maps.friendslocator.data.circle").putExtra("changed_cid", circle.getId()));
                    JoinCircleActivity.this.finish();
                }
            }

        });

    }

    private void reportJoinSuccess() {

        ReportHelper.logEvent("join_circle_success");

        if (getIntent() != null) {

            // The extra "join_circle_from" picks an additional event; a missing intent, missing
            // extra or any other value logs only "join_circle_success".
            if ("from_main_navigation".equals(getIntent().getStringExtra("join_circle_from"))) {
                ReportHelper.logEvent("join_circle_sidebar_success");
            } else if ("from_main_spinner".equals(getIntent().getStringExtra("join_circle_from"))) {
                ReportHelper.logEvent("join_circle_main_success");
            }
        }
    }

    private void showJoinItem(){
        // Item 0 of the menu is treated as the join item; before the menu is prepared, menu is
        // null and nothing changes.
        if(menu!=null && menu.getItem(0)!=null){
            menu.getItem(0).setVisible(true);
        }
    }

    private void hideJoinItem(){
        if(menu!=null && menu.getItem(0)!=null){
            menu.getItem(0).setVisible(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The join item is hidden each time the menu is prepared; showCircle is the only caller
        // that makes it visible again.
        if(menu!=null){
            this.menu = menu;

            hideJoinItem();

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_join_circle, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, so the selection is always treated as handled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.join) {
            joinCircle();
        }

        return true;
    }

    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int after, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher detaches itself before setText because setText would fire onTextChanged
            // again and recurse; it then moves the cursor to the end and reattaches. Typing "ab"
            // becomes "AB" with the cursor after B.
            codeInput.removeTextChangedListener(this);
            codeInput.setText(s.toString().toUpperCase(Locale.ROOT));
            codeInput.setSelection(s.toString().length());
            codeInput.addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reaching six characters stores the upper-cased code and starts the lookup.
            if (s.length() == 6) {
                inviteCode = s.toString().toUpperCase(Locale.ROOT);
                requestCircleInfo();
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done, Next, or an Enter key press (key-down only) triggers the same six-character
            // check as the watcher.
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null
                    && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String code = codeInput.getText().toString();
                if (!TextUtils.isEmpty(code) && code.length() == 6) {
                    inviteCode = code.toUpperCase(Locale.ROOT);
                    requestCircleInfo();
                }
            }
            // Returning false lets the keyboard's default action still run.
            return false;
        }
    };

    /**
     * Recreates the soft reference when it is absent or cleared, then returns the referenced
     * activity.
     */
    public JoinCircleActivity getActivity() {
        if (activityRef == null || activityRef.get() == null) {
            activityRef = new SoftReference<>(this);
        }
        return activityRef.get();
    }

}
