/*
 * Wraps another RecyclerView adapter and places fixed header views before its rows and footer
 * views after them, so one list shows all three. Each position is sorted by comparing it with the
 * header count and the inner item count. Header and footer positions get the view-type keys of
 * their views, and inner positions are shifted down by the header count before being handed to the
 * wrapped adapter. View creation and binding then branch on those view types and positions. Only
 * footer holders get a click handler, and it forwards to the listener given to the constructor.
 */
package com.dornezo.familylocator.adapter.base;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dornezo.familylocator.util.WrapperUtils;

public class HeaderAndFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnFooterClickListener {
        void onFooterItemClick(View v);
    }

    /**
     * Footer view types start here: the first footer gets 200000 and the second gets 200001. The
     * wrapped adapter must not use these values, because onCreateViewHolder checks header and
     * footer keys before it delegates.
     */
    private static final int BASE_ITEM_TYPE_FOOTER = 200000;

    /**
     * View type to view. A key's index in the array is the row's offset inside its header or
     * footer block.
     */
    private SparseArrayCompat<View> mHeaderViews = new SparseArrayCompat<>();
    private SparseArrayCompat<View> mFooterViews = new SparseArrayCompat<>();

    private RecyclerView.Adapter mInnerAdapter;

    private OnFooterClickListener mFooterClickListener;

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter, OnFooterClickListener footerClickListener) {
        mInnerAdapter = adapter;
        mFooterClickListener = footerClickListener;
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    private boolean isFooterPosition(int position) {
        return position >= getHeaderCount() + getInnerItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The lookups are ordered so that a view type found in either map never reaches the
        // wrapped adapter.
        if (mHeaderViews.get(viewType) != null) {
            return ViewHolder.create(parent.getContext(), mHeaderViews.get(viewType));

        } else if (mFooterViews.get(viewType) != null) {
            ViewHolder viewHolder = ViewHolder.create(parent.getContext(), mFooterViews.get(viewType));
            // The listener is checked when a click happens, so a null listener only makes footer
            // clicks do nothing.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFooterClickListener != null) {
                        mFooterClickListener.onFooterItemClick(v);
                    }
                }
            });
            return viewHolder;
        }

        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // keyAt(position) matches a header row with its view type because header rows come
            // first in the list.
            return mHeaderViews.keyAt(position);
        } else if (isFooterPosition(position)) {
            // Example: with no headers, 2 inner items and 1 footer, position 2 gives keyAt(2 - 0 -
            // 2) = keyAt(0), which is 200000.
            return mFooterViews.keyAt(position - getHeaderCount() - getInnerItemCount());
        }
        // The wrapped adapter sees positions counted from its own first row, so position 3 after 1
        // header becomes 2.
        return mInnerAdapter.getItemViewType(position - getHeaderCount());
    }

    public int getInnerItemCount() {
        return mInnerAdapter.getItemCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            // Header and footer holders show their stored views as they are, so there is nothing
            // to bind.
            return;
        }
        if (isFooterPosition(position)) {
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position - getHeaderCount());
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getFooterCount() + getInnerItemCount();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        WrapperUtils.onAttachedToRecyclerView(mInnerAdapter,
                recyclerView,
                new WrapperUtils.SpanSizeCallback() {
                    @Override
                    public int getSpanSize(GridLayoutManager layoutManager,
                                        GridLayoutManager.SpanSizeLookup oldLookup,
                                        int position) {
                        // Header and footer rows take the layout manager's span count. Inner rows
                        // keep the previous lookup's size, or 1 when none was set.
                        int viewType = getItemViewType(position);
                        if (mHeaderViews.get(viewType) != null) {
                            return layoutManager.getSpanCount();
                        }
                        if (mFooterViews.get(viewType) != null) {
                            return layoutManager.getSpanCount();
                        }
                        if (oldLookup != null) {
                            return oldLookup.getSpanSize(position);
                        }
                        return 1;
                    }
                });

    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        mInnerAdapter.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        // The layout position is checked after forwarding to the wrapped adapter, and only header
        // and footer holders are marked full span.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            WrapperUtils.setFullSpan(holder);
        }
    }

    public void addFooterView(View view) {
        // A key is the base plus the current footer count, so each footer added gets the next view
        // type and keeps the order in which it was added.
        mFooterViews.put(BASE_ITEM_TYPE_FOOTER + mFooterViews.size(), view);
    }

    public int getHeaderCount() {
        return mHeaderViews.size();
    }

    public int getFooterCount() {
        return mFooterViews.size();
    }
}
