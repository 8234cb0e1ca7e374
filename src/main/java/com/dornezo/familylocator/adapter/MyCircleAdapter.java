/*
 * Lists circles in rows that slide open to reveal a delete icon, closing an open row when another
 * row is touched. Each row root is a LeftSlideView that reports to this adapter: onMenuIsOpen
 * records the opened row, and onDownOrMove closes it when a different row is touched. Tapping a
 * row's content opens CircleInfoActivity for that circle. Tapping delete passes the row position
 * to the context, which must implement IonSlidingViewClickListener, and then closes the open row.
 * removeItem drops a row with an item-removed animation.
 */
package com.dornezo.familylocator.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.CircleInfoActivity;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.ui.view.LeftSlideView;
import com.dornezo.familylocator.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MyCircleAdapter extends RecyclerView.Adapter implements
        LeftSlideView.IonSlidingButtonListener {
    private List<CircleEntity> items = new ArrayList<>();
    private Context context;
    /**
     * The row whose menu is currently open, or null when every row is closed.
     */
    private LeftSlideView openedView = null;
    private IonSlidingViewClickListener listener;
    public MyCircleAdapter(Context context) {
        this.context = context;
        // The cast throws ClassCastException at construction if the context does not implement
        // IonSlidingViewClickListener.
        this.listener = (IonSlidingViewClickListener) context;
    }

    public void setItems(List<CircleEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Removes the item from the list shared with the caller and animates only that row instead of
     * rebinding all of them. A position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMyCircleHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindMyCircleHolder((MyCircleHolder) holder, position);
    }

    @NonNull
    public MyCircleHolder createMyCircleHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_circles, parent, false);
        return new MyCircleHolder(view);
    }

    public void bindMyCircleHolder(@NonNull MyCircleHolder holder, int position) {
        CircleEntity entity = items.get(holder.getAdapterPosition());
        // On each bind, the content area's width is set to the screen width returned by
        // ScreenUtils; the new width takes effect when the row is laid out.
        holder.contentLayout.getLayoutParams().width = ScreenUtils.getScreenWidth(context);
        holder.nameView.setText(entity.getName());
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleInfoActivity.class);
                intent.putExtra("circle", entity);
                context.startActivity(intent);
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // holder.getLayoutPosition() is read at click time. The opened row is closed only
                // after the listener returns.
                listener.onSlidingViewClick(v, holder.getLayoutPosition());
                closeOpenedView();
            }
        });
    }

    @Override
    public void onMenuIsOpen(View view) {
        // Called by a LeftSlideView when its menu opens; the view is cast back so that
        // closeOpenedView can call closeMenu on it.
        openedView = (LeftSlideView) view;
    }

    @Override
    public void onDownOrMove(LeftSlideView slideView) {
        // Touching a different row while one is open closes the open one. Touching the open row
        // itself leaves it as it is.
        if (hasOpenedView() && openedView != slideView){
            closeOpenedView();
        }
    }

    /**
     * Returns a boxed Boolean that is true exactly when openedView is set.
     */
    public Boolean hasOpenedView() {
        if (openedView != null) {
            return true;
        }
        return false;
    }

    /**
     * Requires an open row: if openedView is null, the closeMenu call throws NullPointerException.
     * Clearing the field afterwards lets hasOpenedView report false.
     */
    public void closeOpenedView() {
        openedView.closeMenu();
        openedView = null;
    }
    public interface IonSlidingViewClickListener {
        void onSlidingViewClick(View view, int position);
    }
    public class MyCircleHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View contentView;
        public ViewGroup contentLayout;
        private ImageView deleteView;
        private TextView nameView;

        /**
         * The inflated root must be a LeftSlideView, because this constructor casts itemView to
         * register the adapter for slide events. contentView and contentLayout look up the same
         * view id.
         */
        private MyCircleHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            contentView = itemView.findViewById(R.id.layout_circlecontent);
            nameView = itemView.findViewById(R.id.tv_name);
            deleteView = itemView.findViewById(R.id.img_deleteCircle);
            contentLayout = itemView.findViewById(R.id.layout_circlecontent);
            ((LeftSlideView) itemView).setSlidingButtonListener(MyCircleAdapter.this);
        }
    }
}
