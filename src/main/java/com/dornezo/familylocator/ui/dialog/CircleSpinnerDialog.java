/*
 * Drop-down style dialog pinned to the top of the screen. It lists circles in a RecyclerView and
 * has buttons to join or create a circle. Callers fill it with setCircles and receive the tapped
 * row's position through OnItemSelectedListener. The join and create buttons log an event and
 * start the matching activity with an extra naming the main spinner as the source. Every action
 * dismisses the dialog. With more than five circles, onShow fixes the content height at 300 dp so
 * the list scrolls instead of growing.
 */
package com.dornezo.familylocator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.CreateCircleActivity;
import com.dornezo.familylocator.activity.JoinCircleActivity;
import com.dornezo.familylocator.adapter.CircleSpinnerAdapter;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.ui.view.ListDivider;
import com.dornezo.familylocator.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CircleSpinnerDialog extends AlertDialog implements DialogInterface.OnShowListener, View.OnClickListener, CircleSpinnerAdapter.OnItemClickListener {

    private View dialogView;
    /**
     * The constructor's context, kept to start activities, build the layout manager and convert dp
     * to pixels.
     */
    private Context context;
    /**
     * Starts as an empty list, so onCreate and onShow have a list even if setCircles is never
     * called. setCircles may replace it with null, which onShow tolerates.
     */
    private List<CircleEntity> circles;
    private CircleSpinnerAdapter adapter;
    private OnItemSelectedListener itemSelectedListener;

    public CircleSpinnerDialog(@NonNull Context context) {
        super(context, R.style.SpinnerDialog);
        this.context = context;
        this.circles = new ArrayList<>();
        this.adapter = new CircleSpinnerAdapter(context);
    }

    /**
     * The list is stored by reference and handed to the adapter at once, so it can be called
     * before or after the dialog is created.
     */
    public void setCircles(List<CircleEntity> circles) {
        this.circles = circles;
        adapter.setItems(this.circles);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dialogView = getLayoutInflater().inflate(R.layout.dialog_circle_spinner, null);
        dialogView.findViewById(R.id.btn_join_circle).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_create_circle).setOnClickListener(this);

        RecyclerView recyclerView = dialogView.findViewById(R.id.recycler);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(ListDivider.getDivider(getContext()));

        adapter.setItems(circles);
        adapter.setOnItemClickListener(this);

        setView(dialogView);

        // Gravity pins the window to the top centre, and the SpinnerDialog style also serves as
        // the window's animation style; both are set before super.onCreate.
        final Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        attributes.windowAnimations = R.style.SpinnerDialog;
        window.setAttributes(attributes);

        setOnShowListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_join_circle: {
                ReportHelper.logEvent("click_circle_main");
                Intent intent = new Intent(context, JoinCircleActivity.class);
                intent.putExtra("join_circle_from", "from_main_spinner");
                context.startActivity(intent);
                dismiss();
            }
            break;
            case R.id.btn_create_circle: {
                ReportHelper.logEvent("create_circle_main_click");
                Intent intent = new Intent(context, CreateCircleActivity.class);
                intent.putExtra("create_circle_from", "from_main_spinner");
                context.startActivity(intent);
                dismiss();
            }
            break;
            default:
        }

    }

    @Override
    public void onItemClick(int position) {
        // The listener is optional; the dialog closes either way.
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(position);
        }
        dismiss();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Five or fewer rows keep the wrapped height. At six, for example, the view is forced to
        // 300 dp, converted to pixels by ScreenUtils.
        if (circles == null || circles.size() <= 5) {
            return;
        }

        // The view gets layout params only when AlertDialog adds it to its layout during creation,
        // so this adjustment waits for onShow.
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        params.height = ScreenUtils.dpToPx(context, 300.0F);
        dialogView.setLayoutParams(params);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
