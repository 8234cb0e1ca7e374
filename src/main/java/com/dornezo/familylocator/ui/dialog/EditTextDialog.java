/*
 * Single-field dialog for editing a name. The field starts with initialText, the cursor sits at
 * its end, and the keyboard opens once the dialog shows. OK passes the text to
 * OnTextChangedListener only when it is not blank; a blank entry keeps the dialog open and puts
 * focus back on the field. Both buttons work around AlertDialog's automatic dismiss after a button
 * click by writing android.app.Dialog's private mShowing flag through reflection.
 */
package com.dornezo.familylocator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.util.InputUtils;

public class EditTextDialog extends AlertDialog implements DialogInterface.OnShowListener {
    private String initialText;
    private EditText textField;
    private OnTextChangedListener listener;

    public EditTextDialog(@NonNull Context context, String initialText, OnTextChangedListener listener) {
        super(context);
        this.initialText = initialText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        textField = view.findViewById(R.id.et);
        textField.setText(initialText);
        // initialText must not be null. Its length puts the cursor after the last character, for
        // example at 4 for a four-letter name.
        textField.setSelection(initialText.length());

        setTitle(getContext().getString(R.string.name));

        setView(view);

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                forceDismiss();
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whitespace-only input counts as blank, but the listener gets the text as typed,
                // surrounding spaces included.
                if (TextUtils.isEmpty(textField.getText().toString().trim())) {
                    preventDismiss();
                    textField.requestFocus();
                } else {
                    if (listener != null) {
                        listener.onTextChanged(textField.getText().toString());
                    }
                    forceDismiss();
                }
            }
        });

        setOnShowListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Show keyboard
        textField.post(() -> showKeyboard());
    }

    /**
     * Reached through a post from onShow, so the keyboard request runs after showing has finished.
     */
    private void showKeyboard() {
        InputUtils.showSoftInput(getContext());
    }

    private void forceDismiss() {
        try {
            // Three getSuperclass steps go from this class through the support AlertDialog and
            // AppCompatDialog to android.app.Dialog, which declares mShowing. Forcing it to true
            // lets the following dismiss() close the dialog. If reflection throws, the exception
            // is printed and dismiss() still runs.
            java.lang.reflect.Field field = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }

    private void preventDismiss() {
        try {
            java.lang.reflect.Field field = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // With mShowing false, Dialog.dismiss returns without closing, so the automatic
            // dismiss after this click is skipped.
            field.set(this, false);
            // Once the automatic dismiss after the click has passed, mShowing is set back, so
            // back, a touch outside and dismiss() close the dialog again.
            textField.post(() -> {
                try {
                    field.set(this, true);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnTextChangedListener {
        void onTextChanged(String updatedText);
    }
}
