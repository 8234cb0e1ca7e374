/*
 * Collects feedback text and an optional email and sends them through LocatorFacade.feedback,
 * adding an extra string with the Android version, app version, maker and model. Blank content
 * keeps the dialog open and focuses the content field. Otherwise the dialog closes when the
 * request starts, and a centred toast reports success or failure. The buttons control
 * AlertDialog's automatic dismiss after a click by writing android.app.Dialog's private mShowing
 * flag through reflection. Creating the dialog logs feedback_dialog_show, and a success logs
 * feedback_dialog_success.
 */
package com.dornezo.familylocator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.FeedbackEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.util.AppUtils;
import com.dornezo.familylocator.util.InputUtils;

public class FeedbackDialog extends AlertDialog implements DialogInterface.OnShowListener {
    private EditText contentInput;
    private EditText emailInput;

    public FeedbackDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        contentInput = view.findViewById(R.id.et_content);
        emailInput = view.findViewById(R.id.et_email);

        setTitle(getContext().getString(R.string.feedback));

        setView(view);

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.feedback_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // markNotShowing runs first so the automatic dismiss after this click is blocked.
                // The dialog then closes only when the request's start callback fires.
                markNotShowing();
                submitFeedback();
            }
        });

        setOnShowListener(this);
        ReportHelper.logEvent("feedback_dialog_show");
        super.onCreate(savedInstanceState);
    }

    private void submitFeedback() {
        String contentText = contentInput.getText().toString().trim();
        String emailText = emailInput.getText().toString().trim();
        // Blank content returns before anything is sent. Because the automatic dismiss was
        // blocked, the dialog stays open for correction.
        if (TextUtils.isEmpty(contentText)) {
            contentInput.requestFocus();
            return;
        }

        FeedbackEntity feedback = new FeedbackEntity();
        feedback.setContent(contentText);
        // A blank email is left unset rather than stored as an empty string.
        if (!TextUtils.isEmpty(emailText)) {
            feedback.setEmail(emailText);
        }
        String versionName = AppUtils.getVersionName(getContext());
        StringBuilder builder = new StringBuilder();
        // For example, the extra reads AndroidVersion:9, then AppVersion with the version name,
        // then Device: with maker and model separated by tab, dash, tab, one item per line.
        builder.append("AndroidVersion:" + Build.VERSION.RELEASE + "\n");
        builder.append("AppVersion:" + versionName + "\n");
        builder.append("Device:" + Build.MANUFACTURER + "\t-\t" + Build.MODEL);
        feedback.setExtra(builder.toString());

        LocatorFacade.getInstance().feedback(feedback, new DataRequestListener.DataListener<String>() {
            @Override
            public void start() {
                // Closing on start, not on the result, ends the dialog before any reply. That is
                // why the toasts below use the application context.
                dismissDialog();
            }

            @Override
            public void success(String s) {
                ReportHelper.logEvent("feedback_dialog_success");
                Toast toast = Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.feedback_succeed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            @Override
            public void failed(Exception error) {
                Toast toast = Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.feedback_failed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void dismissDialog() {
        try {
            // Dialog.dismiss only proceeds while mShowing is true. Setting it first makes this
            // dismiss() close the dialog even after markNotShowing cleared the flag.
            java.lang.reflect.Field field = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }

    private void markNotShowing() {
        try {
            java.lang.reflect.Field field = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(this, false);
            // Once the automatic dismiss after the click has passed, mShowing is set back if the
            // dialog still shows (blank content), so back, a touch outside and dismiss() close it.
            contentInput.post(() -> {
                try {
                    if (ViewCompat.isAttachedToWindow(contentInput)) {
                        field.set(this, true);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Show keyboard
        contentInput.post(() -> showKeyboard());
    }

    private void showKeyboard() {
        InputUtils.showSoftInput(getContext());
    }
}
