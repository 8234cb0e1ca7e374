/*
 * Shows the user's circles in a list and lets them join, create or leave one. On each resume the
 * list comes from the facade's cached circles, and a network fetch starts only when that cache is
 * null; the fetch result fills circleList and the adapter. Leaving a circle first asks for
 * confirmation, then sends a request for the entry at the swiped position, and on success drops
 * that row and broadcasts the change. Network callbacks read the soft reference that
 * getActivityRef sets before they touch the UI, so getActivityRef runs before each request.
 */
package com.dornezo.familylocator.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.adapter.MyCircleAdapter;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.ui.view.ListDivider;
import com.dornezo.familylocator.util.DialogUtils;

import java.lang.ref.SoftReference;
import java.util.List;

public class MyCircleActivity extends BaseActivity implements MyCircleAdapter.IonSlidingViewClickListener {

    private RecyclerView recyclerView;

    private MyCircleAdapter adapter;

    /**
     * Feeds the adapter, and leaveCircle looks up the swiped row by its position in this list.
     */
    private List<CircleEntity> circleList;

    /**
     * Soft reference to this screen that the async callbacks check; when get() returns null they
     * skip all UI work.
     */
    public SoftReference<MyCircleActivity> activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_circle);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MyCircleAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(ListDivider.getDivider(this));

        findViewById(R.id.btn_join_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyCircleActivity.this,JoinCircleActivity.class));
            }
        });
        findViewById(R.id.btn_create_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyCircleActivity.this,CreateCircleActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so returning from the join or create screens picks up whatever
        // the facade holds at that point.
        circleList = LocatorFacade.getInstance().getCircleEntityList();
        if (circleList != null) {
            refreshCircleList();
        }else {
            // A null cache means nothing has been loaded yet; the fetch fills circleList
            // asynchronously.
            fetchCircles();
        }
    }

    private void refreshCircleList(){
        if (circleList != null) {
            adapter.setItems(circleList);
        }
    }

    private void fetchCircles(){
        // Sets activityRef so the callbacks below can test whether the screen is still around.
        getActivityRef();
        LocatorFacade.getInstance().getAllCirclesInfo(new DataRequestListener.DataListener<List<CircleEntity>>() {
            @Override
            public void start() {
                DialogUtils.showLoading(getActivityRef());
            }

            @Override
            public void success(List<CircleEntity> data) {
                // When the reference has been cleared, the result is dropped and the loading
                // dialog is left alone.
                final MyCircleActivity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null) {
                    DialogUtils.dismissLoading();
                    circleList = data;
                    refreshCircleList();
                }
            }

            @Override
            public void failed(Exception exception) {
                final MyCircleActivity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null) {
                    DialogUtils.dismissLoading();
                    // This path is reached only when circleList was null in onResume, so the list
                    // stays as it was and only the loading dialog closes.
                    refreshCircleList();
                }
            }
        });
    }


    /**
     * Creates a new soft reference only when none exists or its target was cleared, then returns
     * the target; callers that ignore the result call it just to set activityRef.
     */
    public MyCircleActivity getActivityRef() {
        if (activityRef == null || activityRef.get() == null) {
            activityRef = new SoftReference<>(this);
        }
        return activityRef.get();
    }

    @Override
    public void onSlidingViewClick(View view, final int position) {
        // Confirmation dialog: only the positive button leaves the circle, and the negative button
        // just closes it; position is final so the click handler can capture it.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.leave_circle_title))
                .setMessage(getString(R.string.leave_circle_message))
                .setPositiveButton(getString(R.string.leave_circle_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveCircle(position);
                    }
                })
                .setNegativeButton(getString(R.string.button_negative),null)
                .show();
    }

    private void leaveCircle(int position){
        getActivityRef();
        // Sends the circle found at the swiped position in circleList.
        LocatorFacade.getInstance().leaveCircle(circleList.get(position), new DataRequestListener.DataListener<String>() {
            @Override
            public void start() {
                DialogUtils.showLoading(getActivityRef());
            }

            @Override
            public void success(String data) {
                // The event is logged on every success, before the screen check and whatever its
                // outcome.
                ReportHelper.logEvent("quit_circle_success");
                final MyCircleActivity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null) {
                    DialogUtils.dismissLoading();
                    // Removes the row from the adapter, then broadcasts an intent with this action
                    // so that receivers registered for it learn the circles changed.
                    adapter.removeItem(position);
                    sendBroadcast(new Intent("familylocator.maps.friendslocator.data.circle"));
                }
            }

            @Override
            public void failed(Exception exception) {
                final MyCircleActivity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null) {
                    DialogUtils.dismissLoading();
                    // On failure the row stays in place and a short toast is shown.
                    Toast.makeText(activity, getString(R.string.leave_circle_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
