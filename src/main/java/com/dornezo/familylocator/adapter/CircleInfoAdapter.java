/*
 * Shows a list of users, each row with a name and a circle-cropped avatar loaded by Glide.
 * setItems replaces the backing list and rebinds everything. RecyclerView then inflates
 * item_circle_info through onCreateViewHolder and fills rows through onBindViewHolder, which casts
 * to CircleInfoHolder. The constructor's context is used only for Glide.
 */
package com.dornezo.familylocator.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class CircleInfoAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty so getItemCount returns 0 before setItems. setItems keeps the caller's list
     * reference without copying it, and must not be given null because getItemCount calls size on
     * it.
     */
    private List<UserEntity> items = new ArrayList<>();
    private Context context;
    public CircleInfoAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<UserEntity> items) {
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
        return createCircleInfoHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindCircleInfoHolder((CircleInfoHolder) holder, position);
    }

    @NonNull
    public CircleInfoHolder createCircleInfoHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_circle_info, parent, false);
        return new CircleInfoHolder(view);
    }

    public void bindCircleInfoHolder(@NonNull CircleInfoHolder holder, int position) {
        // Takes the row from getAdapterPosition rather than the position argument; during a normal
        // bind the two are equal.
        UserEntity entity = items.get(holder.getAdapterPosition());
        holder.nameView.setText(entity.getName());
        // circleCrop trims the loaded photo to a circle before it is drawn into the avatar view.
        Glide.with(context).load(entity.getPhotoUrl()).apply(new RequestOptions().circleCrop()).into(holder.avatarView);
    }

    public class CircleInfoHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView avatarView;
        private TextView nameView;

        private CircleInfoHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = itemView.findViewById(R.id.tv_name);
            avatarView = itemView.findViewById(R.id.img_header);
        }
    }
}
