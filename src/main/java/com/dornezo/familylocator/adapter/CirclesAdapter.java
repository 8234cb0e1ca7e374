/*
 * Shows circle members with an avatar, a name and a current address. The click listener is
 * attached once, when a holder is created. The row's position travels in the view's tag, which is
 * set on every bind, so a listener can find the row from the clicked view. The constructor assigns
 * a CircleMainFragment to an OnItemClickListener field, so that fragment must implement the
 * interface.
 */
package com.dornezo.familylocator.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.fragment.CircleMainFragment;
import com.dornezo.familylocator.ui.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CirclesAdapter extends RecyclerView.Adapter {
  private List<UserEntity> items = new ArrayList<>();
  /**
   * Never null after construction unless a null fragment is passed; the click handler calls it
   * without a check.
   */
  private OnItemClickListener listener;

  public interface OnItemClickListener {
    void onItemClick(View view);
  }

  public CirclesAdapter(CircleMainFragment listener) {
    this.listener = listener;
  }

  public void setItems(List<UserEntity> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override @NonNull public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int viewType) {
    return createMyCircleGroupHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    bindMyCircleGroupHolder((MyCircleGroupHolder) holder, position);
  }

  @NonNull
  public MyCircleGroupHolder createMyCircleGroupHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_circles_member, parent, false);
    MyCircleGroupHolder holder = new MyCircleGroupHolder(view);
    // This runs once per holder, not per bind. The view passed on is the row itself, and its tag
    // holds the most recently bound position.
    holder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onItemClick(v);
      }
    });
    return holder;
  }

  public void bindMyCircleGroupHolder(@NonNull MyCircleGroupHolder holder, int position) {
    UserEntity entity = items.get(holder.getAdapterPosition());
    holder.nameView.setText(entity.getName());
    // A member with no current place shows the get_address string where the address would be.
    if (entity.getCurrentPlace() != null) {
      holder.locationView.setText(entity.getCurrentPlace().getAddress());
    }
    else {
      holder.locationView.setText(R.string.get_address);
    }
    // Glide is bound to the row's context, and the photo is loaded into the CircleImageView.
    Glide.with(holder.rootView.getContext()).load(entity.getPhotoUrl()).into(holder.avatarView);
    // The tag is an Integer boxed from the position argument and is refreshed on each rebind, so a
    // listener should cast it back to Integer.
    holder.rootView.setTag(position);

  }

  public class MyCircleGroupHolder extends RecyclerView.ViewHolder {

    private View rootView;
    private CircleImageView avatarView;
    private TextView nameView, locationView;

    private MyCircleGroupHolder(View view) {
      super(view);
      rootView = view;
      avatarView = rootView.findViewById(R.id.img_cieclemember_useravatar);
      nameView = rootView.findViewById(R.id.tv_circlemember_username);
      locationView = rootView.findViewById(R.id.tv_circlemember_userlocation);
    }
  }
}
