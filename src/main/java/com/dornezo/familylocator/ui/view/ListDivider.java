/*
 * Builds a divider decoration for vertical RecyclerViews from a drawable made in code, a solid
 * shape one pixel high.
 */
package com.dornezo.familylocator.ui.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;

public class ListDivider {

    /** A thin grey line between the rows of a vertical list. */
    public static RecyclerView.ItemDecoration getDivider(Context context) {
        GradientDrawable line = new GradientDrawable();
        // ARGB: black with alpha 0x1F, about 12% opacity.
        line.setColor(0x1F000000);
        // For a vertical list, DividerItemDecoration uses the drawable's intrinsic height as the
        // line thickness, so 1 gives a 1px line.
        line.setSize(0, 1);
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(line);
        return divider;
    }
}
