/*
 * Shows the place of one selected member in a bottom sheet that opens collapsed. The place is read
 * from the fragment arguments when the view is first set up and again each time the fragment is
 * shown. places holds at most one entry, replaced on every showPlace. It is handed to a
 * PositionAdapter, which is attached to the list again each time. MainActivity is put into
 * selection mode with the member's name and position.
 */
package com.dornezo.familylocator.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.adapter.PositionAdapter;
import com.dornezo.familylocator.data.entity.PlaceEntity;

import java.util.ArrayList;
import java.util.List;

public class CircleMemberDetailFragment extends Fragment {
    private static String logTag = "CircleMemberDetailFragment";
    private MainActivity mainActivity;
    private View rootView;
    private View headerView;
    private RecyclerView memberRecyclerView;
    private PositionAdapter positionAdapter;

    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Starts empty and is never reassigned. showPlace keeps its size at most one.
     */
    private List<PlaceEntity> places = new ArrayList<PlaceEntity>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws.
        mainActivity = ((MainActivity) context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_circles_member_detail, container, false);
        headerView = rootView.findViewById(R.id.header_recycler_view);
        // The header is hidden because only the single place row is shown.
        headerView.setVisibility(View.GONE);
        bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.nsv_circle_member_detail));
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(logTag, "onActivityCreated: ");

        memberRecyclerView = rootView.findViewById(R.id.circle_member_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        memberRecyclerView.setLayoutManager(layoutManager);

        positionAdapter = new PositionAdapter();
        // The adapter must exist before this call, because showPlace uses it.
        loadPlaceFromArguments();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadPlaceFromArguments();
        }
    }

    private void loadPlaceFromArguments() {
        // Collapses the sheet each time the fragment is shown.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        Bundle bundle = getArguments();
        if (bundle != null) {
            PlaceEntity entity = (PlaceEntity) bundle.getSerializable("placeentity");
            String name = bundle.getString("name");
            // Defaults to 0 when "position" is missing from the arguments.
            int index = bundle.getInt("position");
            showPlace(entity, name, index);
        }
    }

    public void showPlace(PlaceEntity place, String name, int
            position) {
        // The first call adds the place and later calls overwrite index 0. For example, showing A
        // and then B leaves [B].
        if (places != null && places.isEmpty()) {
            places.add(place);
        } else {
            places.set(0, place);
        }
        positionAdapter.setItems(places);
        // Attaching the adapter again redraws the list with the new item.
        memberRecyclerView.setAdapter(positionAdapter);
        if (mainActivity != null) {
            mainActivity.setSelectionMode(true, name, position);
        }
    }
}
