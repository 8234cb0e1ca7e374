/*
 * Lists places, each row showing a photo, a name and an address from a PlaceEntity. setItems
 * replaces the list and rebinds everything, and rows are inflated from item_circles_member_detail.
 * Clicking a row only writes its displayed address to the error log under the tag
 * "CirclesAdapter".
 */
package com.dornezo.familylocator.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.ui.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PositionAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty so getItemCount is 0 before setItems. The list passed to setItems is held by
     * reference and must not be null.
     */
    private List<PlaceEntity> items = new ArrayList<>();

    public void setItems(List<PlaceEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createPersonalPositionHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPersonalPositionHolder((PersonalPositionHolder) holder, position);
    }

    @NonNull
    public PersonalPositionHolder createPersonalPositionHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_circles_member_detail, parent, false);
        return new PersonalPositionHolder(view);
    }

    public void bindPersonalPositionHolder(@NonNull PersonalPositionHolder holder, int position) {
        // Takes the position from getAdapterPosition at bind time, which matches the position
        // argument during a normal bind.
        PlaceEntity entity = items.get(holder.getAdapterPosition());
        Glide.with(holder.rootView.getContext()).load(entity.getPhotoUrl()).into(holder.avatarView);
        holder.nameView.setText(entity.getName());
        holder.addressView.setText(entity.getAddress());
        // A new listener replaces the previous one on each bind. It reads the address view's text
        // at click time, so it logs whatever address was last bound to this holder.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("CirclesAdapter", "onClick: " + holder.addressView.getText());
            }
        });
    }


    public class PersonalPositionHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private CircleImageView avatarView;
        private TextView nameView;
        private TextView addressView;

        /**
         * Each child view is looked up once here, so later binds reuse the stored references
         * instead of searching the row's view hierarchy again.
         */
        private PersonalPositionHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = itemView.findViewById(R.id.tv_username);
            addressView = itemView.findViewById(R.id.tv_userlocation);
            avatarView = itemView.findViewById(R.id.img_useravatar);
        }
    }

}
