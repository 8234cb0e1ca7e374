/*
 * Wraps a three-item inner adapter and adds two footers, then checks the wrapper. It checks the
 * item count, that item view types pass through, and that each footer has its own type. A footer
 * holder must wrap the very view that was added and report clicks to the listener. Only item
 * positions may be forwarded to the inner adapter's bind.
 */
package com.dornezo.familylocator.adapter.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeaderAndFooterWrapperTest extends AppTest {

    @Test
    public void footersFollowItemsAndReportClicks() {
        List<Integer> bound = new ArrayList<>();
        // The inner adapter always reports view type 7 and records every position it is asked to
        // bind.
        RecyclerView.Adapter<RecyclerView.ViewHolder> inner = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) { return new RecyclerView.ViewHolder(new View(p.getContext())) { }; }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int position) { bound.add(position); }
            public int getItemCount() { return 3; }
            public int getItemViewType(int position) { return 7; }
        };
        View[] clicked = new View[1];
        // The click listener stores the clicked view so the test can check which footer fired.
        HeaderAndFooterWrapper<Object> wrapper = new HeaderAndFooterWrapper<>(inner, v -> clicked[0] = v);
        View invite = new View(App.getInstance()), more = new View(App.getInstance());
        wrapper.addFooterView(invite);
        wrapper.addFooterView(more);

        // Three items plus two footers gives 5.
        assertEquals(5, wrapper.getItemCount());
        assertEquals(7, wrapper.getItemViewType(2));
        // Position 4 is the second footer: positions 0 to 2 are items and position 3 is the first
        // footer.
        int footerType = wrapper.getItemViewType(4);
        assertEquals(200001, footerType);
        FrameLayout parent = new FrameLayout(App.getInstance());
        RecyclerView.ViewHolder footer = wrapper.onCreateViewHolder(parent, footerType);
        // onCreateViewHolder maps the footer type back to the added view itself, not a copy.
        assertSame(more, footer.itemView);
        footer.itemView.performClick();
        assertSame(more, clicked[0]);

        // Item position 2 reaches the inner adapter unchanged, while footer position 3 is not
        // forwarded, so bound ends up as just [2].
        wrapper.onBindViewHolder(wrapper.onCreateViewHolder(parent, 7), 2);
        wrapper.onBindViewHolder(footer, 3);
        assertEquals(Arrays.asList(2), bound);
    }
}
