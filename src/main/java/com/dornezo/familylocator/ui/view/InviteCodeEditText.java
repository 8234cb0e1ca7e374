package com.dornezo.familylocator.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

/**
 * The invite code field: takes at most six characters, the length of an invite code.
 */
public class InviteCodeEditText extends AppCompatEditText {

    public InviteCodeEditText(Context context) {
        this(context, null);
    }

    public InviteCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    }
}
