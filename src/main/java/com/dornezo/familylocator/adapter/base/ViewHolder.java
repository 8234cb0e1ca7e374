/*
 * Plain RecyclerView holder that keeps the context, the item view and an empty view cache. The
 * static create method is how HeaderAndFooterWrapper wraps its header and footer views.
 */
package com.dornezo.familylocator.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;
    private View mItemView;
    private SparseArray<View> mViews;

    public ViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        mItemView = itemView;
        mViews = new SparseArray<>();
    }

    public static ViewHolder create(Context context, View itemView) {
        return new ViewHolder(context, itemView);
    }

}
