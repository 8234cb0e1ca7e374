/*
 * Shows the members of the current circle in a list inside a bottom sheet, with join, share and
 * rate banners, plus a footer that either invites members or creates a circle. The host passes in
 * a circle through showCircle or updateCircle. Its user list is kept in users, fed to
 * CirclesAdapter, and wrapped in a HeaderAndFooterWrapper that carries the footer.
 * refreshAddresses geocodes member positions on a worker thread, writes the addresses into the
 * users' place objects, and then notifies the wrapper on the main thread. Dragging the sheet
 * scrolls the map in MainActivity, and tapping a member turns that member into a PlaceEntity for
 * MainActivity.showPlace. A receiver registered from onStart to onStop hides the rate banner once
 * the app has been rated.
 */
package com.dornezo.familylocator.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dornezo.familylocator.App;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.CreateCircleActivity;
import com.dornezo.familylocator.activity.InviteMembersActivity;
import com.dornezo.familylocator.activity.JoinCircleActivity;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.adapter.CirclesAdapter;
import com.dornezo.familylocator.adapter.base.HeaderAndFooterWrapper;
import com.dornezo.familylocator.component.RatingManager;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.ui.dialog.RatingDialog;
import com.dornezo.familylocator.ui.view.ListDivider;
import com.dornezo.familylocator.util.ShareUtils;
import com.dornezo.familylocator.util.ThreadPool;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/**
 * Acts as its own click listener for the banners, the list items and the list footer.
 */
public class CircleMainFragment extends Fragment implements View.OnClickListener, CirclesAdapter.OnItemClickListener, HeaderAndFooterWrapper.OnFooterClickListener, MainFragment.MainFragmentListener {

    private static String logTag = "CircleMainFragment";

    private MainActivity mainActivity;

    private View rootView;
    private View footerView;
    private View rateBanner;

    private RecyclerView circleRecyclerView;

    private CircleEntity circle;
    private List<UserEntity> users;

    private CirclesAdapter circlesAdapter;
    private HeaderAndFooterWrapper headerFooterWrapper;

    /**
     * Compared with getLastTimeGotData() minus a place's getUpdateTime(). 7 * 60 * 1000 = 420000.
     */
    private long addressRefreshInterval = 7 * 60 * 1000;

    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheetView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host fails this cast with ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_circleplace, container, false);
        // Inflated separately and attached later as the list footer through the wrapper.
        footerView = inflater.inflate(R.layout.item_circles_member_detail_footer, container, false);
        bottomSheetView = rootView.findViewById(R.id.nsv_circleplace);
        // BottomSheetBehavior.from requires this view to sit in a CoordinatorLayout with a bottom
        // sheet behavior; otherwise it throws.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        circleRecyclerView = rootView.findViewById(R.id.circle_recycler_view);
        // Leaves scrolling to the enclosing sheet rather than to the list itself.
        circleRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        circleRecyclerView.setLayoutManager(layoutManager);

        // showCircle or updateCircle may already have created the adapter before the view existed.
        if (circlesAdapter == null) {
            circlesAdapter = new CirclesAdapter(this);
        }

        // Data that arrived before the view was built is shown now, and its addresses are
        // geocoded.
        if (users != null) {
            refreshAddresses();
            circlesAdapter.setItems(users);
        }

        // A new wrapper is made on each view creation, around the same adapter.
        headerFooterWrapper = new HeaderAndFooterWrapper(circlesAdapter, this);
        ImageView imgJoin = rootView.findViewById(R.id.img_join);
        Glide.with(getContext()).load(R.drawable.image_join).into(imgJoin);
        rootView.findViewById(R.id.btn_join).setOnClickListener(this);
        imgJoin.setOnClickListener(this);

        ImageView shareImage = rootView.findViewById(R.id.img_share);
        Glide.with(getContext()).load(R.drawable.image_share).into(shareImage);
        rootView.findViewById(R.id.btn_share).setOnClickListener(this);
        shareImage.setOnClickListener(this);

        rateBanner = rootView.findViewById(R.id.item_banner_rateview);
        // The rate banner stays hidden once a rating is recorded. Otherwise its click handlers are
        // wired here.
        if (RatingManager.isRated(getContext())) {
            rateBanner.setVisibility(View.GONE);
        } else {
            ImageView rateImage = rootView.findViewById(R.id.img_rate);
            Glide.with(getContext()).load(R.drawable.image_rate).into(rateImage);
            rootView.findViewById(R.id.btn_rate).setOnClickListener(this);
            rateImage.setOnClickListener(this);
        }

        // The footer is added before setAdapter, so the first layout already includes it.
        headerFooterWrapper.addFooterView(footerView);
        circleRecyclerView.setAdapter(headerFooterWrapper);
        circleRecyclerView.addItemDecoration(ListDivider.getDivider(getContext()));

        // Only onSlide reacts; state changes are ignored.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so offset is the
                // distance in pixels the sheet has risen above its peek. For example, height 1200
                // and peek 300 at offset 0.5 gives 900 * 0.5 = 450.
                int sheetHeight = bottomSheetView.getHeight() - bottomSheetBehavior.getPeekHeight();
                float offset = sheetHeight * slideOffset;
                mainActivity.scrollMapToOffset(offset);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each banner responds the same way whether its button or its image is tapped.
        switch (v.getId()) {
            case R.id.btn_join:
            case R.id.img_join:
                intent = new Intent(mainActivity, JoinCircleActivity.class);
                startActivity(intent);
                ReportHelper.logEvent("join_circle_banner_bottom_main_click");
                break;
            case R.id.btn_rate:
            case R.id.img_rate:
                ReportHelper.logEvent("evaluation_bottom_main_click");
                RatingDialog ratingDialog = new RatingDialog(mainActivity, new RatingDialog.OnRatedListener() {
                    @Override
                    public void onRated() {
                        // Hides the banner as soon as the dialog reports a rating, without waiting
                        // for the broadcast.
                        rateBanner.setVisibility(View.GONE);
                    }
                });
                ratingDialog.show();
                break;
            case R.id.btn_share:
            case R.id.img_share:
                // Fills the share_app_content template with the app name and the store page URL.
                String shareMsg = String.format(getString(R.string.share_app_content),
                        getString(R.string.app_name),
                        "https://play.google.com/store/apps/details?id=familylocator.maps.friendslocator");
                ShareUtils.shareText(mainActivity, shareMsg);
                ReportHelper.logEvent("share_bottom_main_click");
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("familylocator.maps.friendslocator.rated");
        // Registered here and unregistered in onStop, so the receiver is only live while the
        // fragment is started.
        getContext().registerReceiver(ratedReceiver, filter);
    }

    @Override
    public void onStop() {
        if (ratedReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; any exception here is
            // logged and ignored.
            try {
                getContext().unregisterReceiver(ratedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    private BroadcastReceiver ratedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filters on the same action string that onStart registered.
            if (intent.getAction() != null &&
                    intent.getAction().equals("familylocator.maps.friendslocator.rated")) {
                View bannerRate = rootView.findViewById(R.id.item_banner_rateview);
                // Rechecks RatingManager rather than trusting the broadcast alone.
                if (RatingManager.isRated(getContext())) {
                    bannerRate.setVisibility(View.GONE);
                }
            }

        }
    };

    /**
     * Replaces the shown circle without geocoding. A null circle is ignored, and a null user list
     * leaves the adapter's items as they were.
     */
    public void showCircle(CircleEntity circle) {
        if (circle != null) {
            this.circle = circle;
            users = circle.getUsers();

            if (circlesAdapter == null) {
                circlesAdapter = new CirclesAdapter(this);
            }
            if (users != null) {
                circlesAdapter.setItems(users);
                // The wrapper is null until onActivityCreated runs, which then picks up users
                // itself.
                if (headerFooterWrapper!= null) {
                    headerFooterWrapper.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Valid only after onCreateView has created bottomSheetBehavior.
     */
    public void collapseSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void updateCircle(CircleEntity circle) {
        if (circle != null) {
            this.circle = circle;
            // Unlike showCircle, this also recomputes addresses, which geocodes on a ThreadPool
            // thread and redraws the list once the addresses are in.
            users = this.circle.getUsers();
            if (circlesAdapter == null) {
                circlesAdapter = new CirclesAdapter(this);
            }
            refreshAddresses();
            circlesAdapter.setItems(users);
            if (headerFooterWrapper!= null) {
                headerFooterWrapper.notifyDataSetChanged();
            }
        }
    }

    /**
     * Geocodes on a ThreadPool thread, so that the lookups never hold up the screen, then redraws
     * the list on the main thread. The current user always gets a fresh address and a name and
     * photo from the stored profile. Other members get a fresh address only if their place is no
     * older than addressRefreshInterval.
     */
    private void refreshAddresses() {
        // The list is taken now: a later showCircle or updateCircle replaces the field.
        final List<UserEntity> users = this.users;
        if (users != null) {
            // Runs the loop on a worker thread because Geocoder lookups are blocking calls.
            ThreadPool.execute(() -> {
                UserEntity currentUser = LocatorFacade.getInstance().getCurrentUser();
                long lastFetchTime = LocatorFacade.getInstance().getLastTimeGotData();
                for (int i = 0; i < users.size(); i++) {

                    // Members are matched to the signed-in user by uid.
                    if (currentUser != null && currentUser.getUid().equals(users.get(i).getUid())) {
                        users.get(i).setName(currentUser.getName());
                        users.get(i).setPhotoUrl(currentUser.getPhotoUrl());

                        if (users.get(i).getCurrentPlace() != null) {
                            LatLng latLng = new LatLng(users.get(i).getCurrentPlace().getLatitude(),
                                    users.get(i).getCurrentPlace().getLongitude());
                            String address = resolveAddress(latLng);
                            if (address != null && address.length() > 0) {
                                users.get(i).getCurrentPlace().setAddress(address);
                            } else {
                                // resolveAddress returns an empty string both on an IOException
                                // and when there is no result; both cases end up here.
                                users.get(i).getCurrentPlace().setAddress("Get Address Failed!");
                            }
                        }
                    } else {
                        // status 0: the member does not share the location
                        if (users.get(i).getStatus() == 0) {
                            if (users.get(i).getCurrentPlace() != null) {
                                users.get(i).getCurrentPlace().setAddress("Location Permisssions Off");
                            }
                        } else {
                            if (users.get(i).getCurrentPlace() != null) {
                                // For example, lastFetchTime 1000000 and updateTime 500000 give
                                // 500000 > 420000, so the member gets "Getting address..." and no
                                // lookup is made. updateTime 700000 gives 300000, so the place is
                                // geocoded.
                                if (lastFetchTime - users.get(i).getCurrentPlace().getUpdateTime() > addressRefreshInterval) {
                                    users.get(i).getCurrentPlace().setAddress("Getting address...");
                                } else {
                                    if (users.get(i).getCurrentPlace() != null) {
                                        LatLng latLng = new LatLng(users.get(i).getCurrentPlace().getLatitude(),
                                                users.get(i).getCurrentPlace().getLongitude());
                                        String address = resolveAddress(latLng);
                                        if (address != null && address.length() > 0) {
                                            users.get(i).getCurrentPlace().setAddress(address);
                                        } else {
                                            users.get(i).getCurrentPlace().setAddress("Get Address Failed!");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // RecyclerView adapters must be notified on the main thread, so the redraw is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (headerFooterWrapper != null) {
                        headerFooterWrapper.notifyDataSetChanged();
                    }
                });
            });
        }
    }

    /**
     * Geocodes on the calling thread, unlike refreshAddresses, and sets the given position's
     * address only on the signed-in user's entry.
     */
    public void updateCurrentUserAddress(LatLng latLng) {
        if (users != null) {
            UserEntity currentUser = LocatorFacade.getInstance().getCurrentUser();
            for (int i = 0; i < users.size(); i++) {
                if (currentUser != null && currentUser.getUid().equals(users.get(i).getUid())) {
                    if (users.get(i).getCurrentPlace() != null) {
                        String address = resolveAddress(latLng);
                        if (address != null && address.length() > 0) {
                            users.get(i).getCurrentPlace().setAddress(address);
                        } else {
                            users.get(i).getCurrentPlace().setAddress("Get Address Failed!");
                        }
                        if (circlesAdapter != null && headerFooterWrapper != null) {
                            // The list is passed to the adapter again before the redraw.
                            circlesAdapter.setItems(users);
                            headerFooterWrapper.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private String resolveAddress(LatLng latLng) {
        Geocoder geocoder = new Geocoder(App.getContext());
        StringBuilder address = new StringBuilder();

        List<Address> addressList = null;
        try {
            // Asks for one match only; this is a blocking lookup.
            addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addressList != null && !addressList.isEmpty()) {
            Address sourceAddress = addressList.get(0);
            // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is skipped
            // and "" is returned.
            for (int i = 0; i <= sourceAddress.getMaxAddressLineIndex(); i++) {
                if (i == 0) {
                    address.append(sourceAddress.getAddressLine(i));
                } else {
                    address.append("\n").append(sourceAddress.getAddressLine(i));
                }
            }
        }

        return address.toString();
    }

    public void refreshMainActivity() {
        if (mainActivity != null) {
            mainActivity.refreshCircles();
        }
    }

    /**
     * Requires users to be non-null. The bounds check rejects -1 (no adapter position) and the
     * footer's position, which equals users.size() because only a footer is added to the wrapper.
     */
    public void showMemberDetail(int position) {
        if (position >= 0 && position < users.size()) {
            UserEntity member = users.get(position);
            if (member != null) {
                String name = member.getName();
                String photo = member.getPhotoUrl();
                // Builds a fresh PlaceEntity for display, carrying the member's name and photo and
                // the last resolved address.
                PlaceEntity place = new PlaceEntity();
                place.setName(name);
                place.setPhotoUrl(photo);
                if (member.getCurrentPlace() != null) {
                    place.setAddress(member.getCurrentPlace().getAddress());
                } else {
                    // Used when the member has no known place.
                    place.setAddress(getString(R.string.get_address));
                }

                if (mainActivity != null) {
                    // Selection mode is set before the place is shown.
                    mainActivity.setSelectionMode(true, name, position);
                    mainActivity.showPlace(place, name, position);
                }
            }
        }
    }

    @Override
    public void onItemClick(View itemView) {
        // Uses the position in the wrapper, which matches users because no header is added.
        showMemberDetail(circleRecyclerView.getChildAdapterPosition(itemView));
        ReportHelper.logEvent("list_member_click");
    }

    @Override
    public void onFooterItemClick(View footerView) {
        Intent intent;
        // A circle with an id opens the invite screen for that id; with no circle or no id, the
        // user is sent to create one.
        if (circle != null && circle.getId() != null) {
            intent = new Intent(mainActivity, InviteMembersActivity.class);
            intent.putExtra("cid", circle.getId());
            startActivity(intent);
        } else {
            intent = new Intent(mainActivity, CreateCircleActivity.class);
            intent.putExtra("create_circle_from", "from_main_banner");
            startActivity(intent);
        }
    }

    @Override
    public void onAddressUpdated(String address) {

    }
}
