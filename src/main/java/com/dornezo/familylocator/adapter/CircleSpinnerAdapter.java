/*
 * Lists circles by name; each row has a detail icon and also responds to taps on the whole row.
 * Tapping the icon starts CircleInfoActivity with that row's CircleEntity under the "circle"
 * extra. Tapping elsewhere on the row passes its current adapter position to the listener set
 * through setOnItemClickListener. Both listeners are attached anew on every bind and replace those
 * from the holder's earlier bind.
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

import java.util.ArrayList;
import java.util.List;

public class CircleSpinnerAdapter extends RecyclerView.Adapter {
    private List<CircleEntity> items = new ArrayList<>();
    /**
     * Optional; while it is null, row taps do nothing.
     */
    private OnItemClickListener listener;
    /**
     * Used to build the detail Intent and to start the activity.
     */
    private Context context;

    public interface OnItemClickListener{
        void onItemClick(int pos);
    }
    public CircleSpinnerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<CircleEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createCircleSpinnerHolder(parent, viewType);
    }

    @NonNull
    public CircleSpinnerHolder createCircleSpinnerHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spinner_circle, parent, false);
        return new CircleSpinnerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindCircleSpinnerHolder((CircleSpinnerHolder) holder, position);
    }

    public void bindCircleSpinnerHolder(@NonNull CircleSpinnerHolder holder, int position) {
        CircleEntity entity = items.get(holder.getAdapterPosition());
        holder.nameView.setText(entity.getName());
        // The handler captures the entity bound now; a later rebind of this holder replaces it
        // with a handler for the new entity.
        holder.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleInfoActivity.class);
                // Putting the entity as an extra requires CircleEntity to be Serializable or
                // Parcelable, and the same "circle" key must be used to read it back.
                intent.putExtra("circle", entity);
                context.startActivity(intent);
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // holder.getAdapterPosition() is read when the click happens, not when the row was bound.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

    }
    public class CircleSpinnerHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView nameView;
        private ImageView detailView;

        private CircleSpinnerHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = itemView.findViewById(R.id.tv_item);
            detailView = itemView.findViewById(R.id.img_detail);
        }
    }
}
