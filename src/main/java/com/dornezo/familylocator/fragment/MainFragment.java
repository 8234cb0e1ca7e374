/*
 * Shows a map of the members of the selected circle and keeps the user's own marker following
 * fused location updates, with a list or member-detail panel below it. On activity creation it
 * attaches a child map fragment, builds the location client, starts a settings check and prepares
 * one marker view; each marker icon is that view drawn to a bitmap after an avatar load. Location
 * fixes go from onLocationChanged to updateMyPlace when there is no circle, or to updateMyMarker
 * when there is one, and each is uploaded. Circle changes go through updateCircle into
 * updateMemberMarkers. The static flags circleSelected and location must both be true before
 * markers are drawn or fixes are handled.
 */
package com.dornezo.familylocator.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.component.PermissionManager;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.ui.view.CircleImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives all client connection events, location fixes, map-ready, camera, marker
 * and map click callbacks, so the fields below are shared by all of these paths.
 */
public class MainFragment extends android.support.v4.app.Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {

    private View rootView;
    private RelativeLayout refreshContent;
    private CardView refreshCard;

    /**
     * Stays null until onMapReady, which is why most map calls below are guarded by a null check.
     */
    private GoogleMap map;
    /**
     * Built once in onActivityCreated, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient googleApiClient;

    SupportMapFragment mapFragment;
    /**
     * The list panel and the detail panel share the activity's place_fragment container and are
     * swapped by hiding one and showing the other.
     */
    CircleMainFragment circleMainFragment;
    CircleMemberDetailFragment memberDetailFragment;

    /**
     * The circle that is currently shown; null means no circle, and then fallbackCircle, holding
     * only the current user, is shown in the list instead.
     */
    private CircleEntity circle;
    private CircleEntity fallbackCircle;
    private UserEntity currentUser;

    private LocationRequest locationRequest;
    /**
     * Most recent fix, from getLastLocation in enableMyLocation or from onLocationChanged.
     */
    private Location lastLocation;
    /**
     * Becomes true only when the settings check returns SUCCESS; onConnected requests updates only
     * after that.
     */
    public boolean locationResolved;

    /**
     * Each marker is tagged with a member uid. updateMyPlace and updateMemberMarkers remove and
     * clear all markers before adding new ones, and the new ones arrive later, in the order their
     * avatar loads finish.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * A single inflated view shared by every marker: each load callback puts an avatar into it and
     * renders it to a bitmap in the same step, so each icon is a snapshot of the view at that
     * moment.
     */
    private View markerView;
    private String address = "";

    private MainFragmentListener listener;
    private View mapContainer;

    /**
     * Zoom from the previous camera change, compared by onCameraChange to decide which zoom event
     * to log.
     */
    private float lastZoom;

    private MarkerOptions currentMarkerOptions;
    /**
     * Static, so these flags outlive the instance and are shared by all instances; onStop clears
     * location and locationPermissionResolved (only when the client was connected), and onDestroy
     * clears all three.
     */
    private static boolean location;
    private static boolean circleSelected;
    private static boolean locationPermissionResolved;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mapContainer = rootView.findViewById(R.id.map);
        refreshContent = rootView.findViewById(R.id.content_refresh);
        refreshCard = rootView.findViewById(R.id.card_refresh);

        // Bottom padding equal to the member panel height keeps the map's visible area and the
        // refresh card above the panel.
        mapContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_height));
        refreshContent.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_height));
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses a map fragment already attached under this tag, for example after recreation,
        // instead of adding a second one.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("mapFragment");
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map, mapFragment, "mapFragment")
                    .commit();
        }
        // onMapReady is called later with the map; until then map stays null.
        mapFragment.getMapAsync(this);

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .build();
        }

        // Runs before onStart connects the client; the settings result arrives later in the
        // callback set up there.
        setupLocationRequest();

        // getCurrentUser must return a user here, since its photo URL is read directly to preload
        // the marker avatar.
        String photoUrl = LocatorFacade.getInstance().getCurrentUser().getPhotoUrl();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        markerView = inflater.inflate(R.layout.item_marker, null);
        final CircleImageView avatar = markerView.findViewById(R.id.marker_avatar);
        Glide.with(getContext())
                .load(photoUrl)
                .into(avatar);

        if (circleMainFragment == null) {
            circleMainFragment = new CircleMainFragment();
        }

        if (memberDetailFragment == null) {
            memberDetailFragment = new CircleMemberDetailFragment();
        }

        // circleMainFragment receives every address produced by reverseGeocode, so reverseGeocode
        // depends on this assignment having run.
        listener = circleMainFragment;

        refreshCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
                ReportHelper.logEvent("update_main_click");
            }
        });
    }

    /**
     * Replaces whatever is in place_fragment; commitAllowingStateLoss lets it run after the
     * activity has saved its state, and the change may then be lost if that state is restored.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.place_fragment, fragment).commitAllowingStateLoss();
    }

    /**
     * Hides the first argument and shows the second, adding either to place_fragment first if it
     * is not yet added; if either is null nothing happens. Unlike showFragment this uses commit().
     */
    private void switchFragments(Fragment newFragment, Fragment currentFragment) {
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();

        if (newFragment != null && currentFragment != null) {
            if (newFragment.isAdded() && currentFragment.isAdded()) {
                t.hide(newFragment).show(currentFragment).commit();
            } else {
                if (!newFragment.isAdded()) {
                    t.add(R.id.place_fragment, newFragment);
                }
                if (!currentFragment.isAdded()) {
                    t.add(R.id.place_fragment, currentFragment);
                }
                t.hide(newFragment).show(currentFragment).commit();
            }
        }
    }

    private void refresh() {
        if (circleMainFragment != null) {
            circleMainFragment.refreshMainActivity();
        }
    }

    /**
     * Marks a circle as selected and stores it. updateCircle then draws markers only if location
     * is also enabled; otherwise enableMyLocation replays the stored circle later. Finally the
     * list fragment replaces the panel contents.
     */
    public void setInitialCircle(CircleEntity circle) {
        if (!circleSelected) {
            circleSelected = true;
        }
        if (circleMainFragment == null) {
            circleMainFragment = new CircleMainFragment();
        }
        this.circle = circle;

        circleMainFragment.showCircle(circle);
        updateCircle(this.circle);
        showFragment(circleMainFragment);
    }

    public void showMyLocation() {
        /*
         * Show current location on the map to the top
         */
        mapContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_height));
        // The list panel height is restored here, and switchFragments hides the detail fragment
        // and shows the list.
        refreshContent.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_height));
        switchFragments(memberDetailFragment, circleMainFragment);
        circleMainFragment.collapseSheet();

        // The camera animates to zoom 15 over 500 ms only when both a fix and the map exist.
        if (lastLocation != null && map != null) {
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15), 500, null);
        }
    }

    public void focusMember(PlaceEntity place, String name, int pos) {
        /*
         * Show details of the selected member and move the camera to their marker
         */
        if (memberDetailFragment != null) {
            // The detail fragment gets its place, name and position through arguments before
            // switchFragments hides the list and shows it.
            Bundle args = new Bundle();
            args.putSerializable("placeentity", place);
            args.putString("name", name);
            args.putInt("position", pos);
            memberDetailFragment.setArguments(args);
            switchFragments(circleMainFragment, memberDetailFragment);
        }
        // Padding follows the detail panel height, and scrollTo(0, 0) resets any offset applied by
        // scrollToOffset.
        mapContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_detail_height));
        refreshContent.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_detail_height));
        mapContainer.scrollTo(0, 0);
        if (markers == null) {
            return;
        }

        if (markers.isEmpty()) {
            return;
        }

        // Without a circle the camera goes to the first marker at zoom 17.
        if (circle == null) {
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 17), 500, null);
            }
            return;
        }
        // pos must index the circle's users. The marker is then found by matching the uid tag, not
        // by index, since markers skip members without a place and follow load order. Example:
        // users [a, b, c], pos 2, markers tagged [c, a]: i = 0 matches c and the camera zooms
        // there.
        if (pos < 0 || pos >= circle.getUsers().size()) {
            return;
        }
        if (circle.getUsers().get(pos) == null) {
            return;
        }

        for (int i = 0; i < markers.size(); i++) {
            if (circle.getUsers().get(pos).getUid().equals(markers.get(i).getTag())) {
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(i).getPosition(), 17), 500, null);
                }
                break;
            }
        }
    }

    public void updateCircle(CircleEntity circle) {
        this.circle = circle;

        // The circle is stored before this check so enableMyLocation can replay it once both flags
        // are true.
        if (!circleSelected || !location) {
            return;
        }

        // The user is refreshed and then added to the circle if missing; with a null circle
        // ensureUserInCircle shows fallbackCircle instead.
        currentUser = LocatorFacade.getInstance().getCurrentUser();
        ensureUserInCircle();
        if (this.circle == null) {
            if (lastLocation != null) {
                LatLng location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                updateMyPlace(location);
                // The camera moves here only if enableMyLocation did not already find location
                // available.
                if (!locationPermissionResolved && map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
                }
            }
        } else {
            // A circle that had no members now holds only the user, added by ensureUserInCircle.
            if (this.circle.getUsers().size() == 1 && this.circle.getUsers().get(0) == currentUser) {
                // When set, the circle's create place replaces the user's current place, so
                // updateMemberMarkers draws the user there.
                if (this.circle.getCreatePlace() != null) {
                    currentUser.setCurrentPlace(this.circle.getCreatePlace());
                }
            }
            // The list is updated before the markers are rebuilt from the same circle.
            circleMainFragment.updateCircle(this.circle);
            updateMemberMarkers(this.circle);
        }
    }

    /**
     * The cast binds before the division, so an offset of 101.8 becomes 101 and then 50 by integer
     * division; a positive value moves the map content up.
     */
    public void scrollToOffset(float offset) {
        /*
         * Scroll the map by half of the given offset
         */
        mapContainer.scrollTo(0, (int) offset / 2);
    }

    /**
     * Asks for a fix every 60 s and accepts them as often as every 30 s at high accuracy, then
     * checks the device settings against that request asynchronously.
     */
    protected void setupLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(30000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, settingsRequestBuilder.build());

        pendingResult.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(@NonNull Result result) {
                handleSettingsResult((LocationSettingsResult) result);
            }

            public void handleSettingsResult(@NonNull LocationSettingsResult result) {
                Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // Settings already satisfy the request, so updates can start now.
                    case LocationSettingsStatusCodes.SUCCESS:
                        locationResolved = true;
                        requestLocationUpdates();
                        break;

                    // Shows the system dialog to change settings, with request code 1004;
                    // locationResolved stays false here. Any other status code is ignored.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(getActivity(), 1004);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Without location permission it asks for it with request code 1002 and returns without
     * requesting updates.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        if (!PermissionManager.hasLocationPermission(getContext())) {
            PermissionManager.requestLocationPermission(getActivity(), 1002);
            return;
        }
        try {
            // Any exception is printed and ignored, so a failed request leaves no updates running
            // until this method is called again.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both permission and a ready map; if either is missing it returns and the location flag
     * stays false, so no markers are drawn until it runs again.
     */
    @SuppressLint("MissingPermission")
    public void enableMyLocation() {
        if (!PermissionManager.hasLocationPermission(getContext())) {
            return;
        }
        if (map == null) {
            return;
        }

        // Setting location opens the gate used by updateCircle and onLocationChanged.
        location = true;
        map.setMyLocationEnabled(true);

        LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
        if (locationAvailability != null) {
            if (locationAvailability.isLocationAvailable()) {
                // Set whenever location is available, even if getLastLocation then returns null;
                // later code uses it to skip its own camera moves.
                locationPermissionResolved = true;
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (lastLocation != null) {
                    LatLng myLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
                }
            }
        }

        // Replays the circle stored while the gate was closed.
        if (circle != null) {
            updateCircle(circle);
        }
    }

    protected void updateMyPlace(final LatLng location) {
        // reverseGeocode blocks the calling thread until the geocoder answers, and it also reports
        // the address to the listener.
        final String address = reverseGeocode(location);
        final String myAddress = (address == null || address.length() == 0) ? "Get Address Failed!" : address;

        currentUser = LocatorFacade.getInstance().getCurrentUser();
        // The first fix creates the user's place; later fixes update that same place object.
        if (currentUser.getCurrentPlace() == null) {
            PlaceEntity place = new PlaceEntity();
            place.setuId(currentUser.getUid());
            place.setAddress(myAddress);
            place.setLatitude(location.latitude);
            place.setLongitude(location.longitude);
            place.setUpdateTime(System.currentTimeMillis());
            currentUser.setCurrentPlace(place);
        } else {
            currentUser.getCurrentPlace().setAddress(myAddress);
            currentUser.getCurrentPlace().setLatitude(location.latitude);
            currentUser.getCurrentPlace().setLongitude(location.longitude);
            currentUser.getCurrentPlace().setUpdateTime(System.currentTimeMillis());
        }
        ensureUserInCircle();

        // markerView is set in onActivityCreated; before that the place is updated but no marker
        // is drawn.
        if (markerView == null) {
            return;
        }

        // All markers are removed, so without a circle only the user's own marker is drawn.
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
            markers.clear();
        }
        final CircleImageView avatar = markerView.findViewById(R.id.marker_avatar);
        String photoUrl = currentUser.getPhotoUrl();
        // The marker is added only when the avatar load succeeds; onResourceReady is not called
        // for a failed load.
        Glide.with(getContext())
                .load(photoUrl)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        avatar.setImageDrawable(resource);
                        currentMarkerOptions = new MarkerOptions()
                                .position(location)
                                .title(myAddress)
                                .icon(BitmapDescriptorFactory.fromBitmap(MainFragment.viewToBitmap(getContext(), markerView)));
                        if (markers == null) {
                            return;
                        }

                        if (map == null) {
                            return;
                        }

                        // Otherwise a marker already exists, for example from another load that
                        // finished after the clear, and only the first one is moved; its icon and
                        // title stay as they were.
                        if (markers.isEmpty()) {
                            Marker newMarker = map.addMarker(currentMarkerOptions);
                            newMarker.setTag(currentUser.getUid());
                            markers.add(newMarker);
                        } else {
                            markers.get(0).setPosition(location);
                        }
                    }
                });
    }

    /**
     * Rebuilds every marker: the list is cleared, then one avatar load starts per member with a
     * place, and each marker is added when its load finishes.
     */
    protected void updateMemberMarkers(CircleEntity circle) {
        if (circle == null) {
            return;
        }

        currentUser = LocatorFacade.getInstance().getCurrentUser();
        this.circle = circle;
        final List<UserEntity> users = this.circle.getUsers();

        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
            markers.clear();
        }

        // All callbacks share this avatar view; each sets its drawable and renders the bitmap in
        // the same callback, so each icon gets its own avatar.
        final CircleImageView avatar = markerView.findViewById(R.id.marker_avatar);

        for (int i = 0; i < users.size(); i++) {
            final UserEntity member = users.get(i);
            if (member.getCurrentPlace() == null) {
                continue;
            }

            double latitude = member.getCurrentPlace().getLatitude();
            double longitude = member.getCurrentPlace().getLongitude();

            // The unshifted position is kept for geocoding and for the camera, while the marker
            // uses the shifted one.
            final LatLng currentPlaceAddress = new LatLng(latitude, longitude);

            // shift each marker slightly so members at the same place don't overlap
            int mod = i % 4;
            // Example: index 5 gives mod 1 and moves east by 0.0001 degrees of longitude; index 6
            // gives mod 2 and moves south by 0.0001 of latitude.
            switch (mod) {
                case 0:
                    latitude += 0.0001;
                    break;
                case 1:
                    longitude += 0.0001;
                    break;
                case 2:
                    latitude -= 0.0001;
                    break;
                case 3:
                    longitude -= 0.0001;
                    break;
            }
            final LatLng location = new LatLng(latitude, longitude);

            String photoUrl = member.getPhotoUrl();
            Glide.with(getContext())
                    .load(photoUrl)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            avatar.setImageDrawable(resource);

                            // Each member's address is geocoded inside its load callback, blocking
                            // the callback's thread.
                            String address = reverseGeocode(currentPlaceAddress);
                            String myAddress = (address == null || address.length() == 0) ? "Get Address Failed!" : address;

                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(location)
                                    .title(myAddress)
                                    .icon(BitmapDescriptorFactory.fromBitmap(MainFragment.viewToBitmap(getContext(), markerView)));
                            if (map != null) {
                                Marker newMarker = map.addMarker(markerOptions);
                                newMarker.setTag(member.getUid());
                                // Only the user's own marker moves the camera, and only if
                                // enableMyLocation did not already centre it.
                                if (member.getUid() != null) {
                                    if (member.getUid().equals(currentUser.getUid())) {
                                        if (!locationPermissionResolved && map != null) {
                                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPlaceAddress, 15));
                                        }
                                    }
                                }
                                markers.add(newMarker);
                                // The list can grow past the member count when callbacks from an
                                // earlier call add markers after a later call cleared it; for
                                // example three members and two calls in a row can give four or
                                // more markers, which triggers refresh.
                                if (markers.size() > users.size()) {
                                    refresh();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Moves only the marker tagged with the user's uid and passes the new position to the list
     * fragment; without such a marker nothing happens. No geocoding is done here.
     */
    private void updateMyMarker(LatLng location) {
        currentUser = LocatorFacade.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        if (markers == null) {
            return;
        }
        if (markers.isEmpty()) {
            return;
        }
        String uId = currentUser.getUid();
        if (uId == null) {
            return;
        }
        for (int i = 0; i < markers.size(); i++) {
            if (uId.equals(markers.get(i).getTag())) {
                markers.get(i).setPosition(location);
                if (circleMainFragment != null) {
                    circleMainFragment.updateCurrentUserAddress(location);
                }
                break;
            }
        }
    }

    /**
     * Geocoder.getFromLocation blocks until it answers. The lines of the first result are joined
     * with "\n", so lines A and B give "A\nB". No result (null or empty) or an IOException gives
     * "", and that empty value is still stored and reported.
     */
    private String reverseGeocode(LatLng position) {
        Geocoder geocoder = new Geocoder(getContext());
        StringBuilder builder = new StringBuilder();
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    builder.append(i == 0 ? address.getAddressLine(i) : "\n" + address.getAddressLine(i));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.address = builder.toString();
        // address here is the field just assigned, because the local Address variable is scoped to
        // the if block.
        listener.onAddressUpdated(address);
        return address;
    }

    /**
     * context must be an Activity, since it is cast to read the display size.
     */
    public static Bitmap viewToBitmap(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The raw pixel counts are passed as measure specs; with no mode bits set they read as
        // UNSPECIFIED, so the view takes its wrap-content size, and the bitmap uses that measured
        // size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Without a circle, the reused fallbackCircle gets a new list holding only the current user
     * each time and is shown in the list. Otherwise the user is appended to the circle's own list
     * when indexOf, which compares with equals, does not find them.
     */
    private void ensureUserInCircle() {
        if (circle == null) {
            if (fallbackCircle == null) {
                fallbackCircle = new CircleEntity();
            }
            List<UserEntity> list = new ArrayList<>(1);
            list.add(currentUser);
            fallbackCircle.setUsers(list);
            circleMainFragment.showCircle(fallbackCircle);
            return;
        }

        if (circle.getUsers().indexOf(currentUser) < 0) {
            circle.getUsers().add(currentUser);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which enables my-location and may request updates.
        googleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests updates again whenever connected: onPause removed them, and before the settings
        // check has succeeded this retries them.
        if (googleApiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // Updates stop while paused; onResume requests them again.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // The flags are cleared only when the client was connected, so after a restart
            // enableMyLocation must set them again.
            googleApiClient.disconnect();
            location = false;
            locationPermissionResolved = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // circleSelected is cleared only here, so a new instance needs setInitialCircle before
        // anything is drawn.
        circleSelected = false;
        location = false;
        locationPermissionResolved = false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The starting zoom is the baseline for onCameraChange.
        lastZoom = map.getCameraPosition().zoom;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.setOnMarkerClickListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraChangeListener(this);
        map.setOnMapClickListener(this);
        // A fixed starting view at zoom 4, kept until a fix or a circle moves the camera.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.399731, -103.915308), 4));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // enableMyLocation runs on every connect; updates start here only if the settings check
        // has already succeeded, and otherwise the SUCCESS branch starts them.
        enableMyLocation();

        if (locationResolved) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before the gate below, so showMyLocation and updateCircle can use it
        // even while drawing is off.
        lastLocation = location;
        if (lastLocation == null) {
            return;
        }

        if (!MainFragment.location || !circleSelected) {
            return;
        }

        // Without a circle the whole own marker is rebuilt with a new address; with a circle only
        // the existing marker is moved.
        if (circle == null) {
            updateMyPlace(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        } else {
            updateMyMarker(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
        // Every fix that passes the gate is uploaded.
        uploadLocation(lastLocation);
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        String uid = null;
        try {
            // A tag that is not a String throws ClassCastException, which is printed and leaves
            // uid null, so no member detail opens.
            uid = (String) marker.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Markers may come from the real circle or, when there is none, from fallbackCircle, so
        // the uid is searched in whichever is shown.
        CircleEntity shown = circle != null ? circle : fallbackCircle;
        if (uid != null && shown != null) {
            for (int i = 0; i < shown.getUsers().size(); i++) {
                if (shown.getUsers().get(i) != null && uid.equals(shown.getUsers().get(i).getUid())) {
                    mapContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_detail_height));
                    refreshContent.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.circle_member_detail_height));
                    // i is the member's position in the shown circle's users, found by the marker's
                    // uid tag: markers skip members without a place and follow avatar load order.
                    circleMainFragment.showMemberDetail(i);
                    break;
                }
            }
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17), 500, null);
        ReportHelper.logEvent("head_map_click");
        // Returning true consumes the click, so the map's default info window and camera move do
        // not happen; the camera is animated above instead.
        return true;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Example: lastZoom 15 and a new zoom of 17 differ by 2 and log zoom_in_map; a new zoom of
        // 15.05 logs nothing but still becomes the new baseline, so changes in steps of 0.1 or
        // less are never logged.
        float currentZoom = cameraPosition.zoom;
        if (currentZoom - lastZoom > 0.1) {
            ReportHelper.logEvent("zoom_in_map");
        } else if (lastZoom - currentZoom > 0.1) {
            ReportHelper.logEvent("zoom_out_map");
        }
        lastZoom = currentZoom;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        ReportHelper.logEvent("map_click");
    }

    /**
     * Only latitude and longitude are sent. On success the result is cast to String and passed to
     * onAddressReceived; start and failed do nothing.
     */
    private void uploadLocation(Location location) {
        PlaceEntity place = new PlaceEntity();
        place.setLatitude(location.getLatitude());
        place.setLongitude(location.getLongitude());
        LocatorFacade.getInstance().uploadUserLocation(place, new DataRequestListener.DataListener() {
            @Override
            public void start() {

            }

            @Override
            public void success(Object obj) {
                onAddressReceived((String) obj);
            }

            public void onAddressReceived(String address) {

            }

            @Override
            public void failed(Exception e) {

            }
        });
    }

    /**
     * Implemented by CircleMainFragment, which is assigned to listener in onActivityCreated and
     * receives each geocoded address, including empty ones.
     */
    public interface MainFragmentListener {
        void onAddressUpdated(String address);
    }

}
