/*
 * Shows a list of user avatars, one per UserEntity. Glide crops each avatar to a circle and shows
 * ic_user_default while the image loads. setItems swaps the list and rebinds everything. Rows are
 * inflated from item_join_circles and carry no text and no click handling.
 */
package com.dornezo.familylocator.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class JoinCircleAdapter extends RecyclerView.Adapter{

    /**
     * Empty until setItems is called. The list given to setItems is kept by reference, so later
     * changes the caller makes to it appear only after another notify call.
     */
    private List<UserEntity> items = new ArrayList<>();

    public void setItems(List<UserEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindJoinCircleHolder((JoinCircleHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createJoinCircleHolder(parent, viewType);
    }

    @NonNull
    public JoinCircleHolder createJoinCircleHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_join_circles, parent, false);
        return new JoinCircleHolder(view);
    }

    public void bindJoinCircleHolder(@NonNull JoinCircleHolder holder, int position) {
        UserEntity userEntity = items.get(holder.getAdapterPosition());
        // Glide is tied to the row view's context, so the load follows that context's lifecycle.
        // The placeholder covers the view until the photo arrives.
        Glide.with(holder.rootView.getContext())
                .load(userEntity.getPhotoUrl())
                .apply(new RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.ic_user_default))
                .into(holder.avatarView);
    }


    public class JoinCircleHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView avatarView;

        private JoinCircleHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            avatarView = itemView.findViewById(R.id.img_header);

        }
    }

}
