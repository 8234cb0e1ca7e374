/*
 * Runs the main map screen: it hosts MainFragment's map under a toolbar and a navigation drawer,
 * loads the user's circles through LocatorFacade and keeps one current circle, whose id is saved
 * in preferences. The current circle comes from a push-supplied id, else the saved id, else the
 * first circle. Each change goes through setCurrentCircle before MainFragment and the
 * location-sharing switch are updated. Circle lists arrive three ways: the first load in onCreate,
 * refreshCircles called from elsewhere, and a broadcast handled by circleReceiver. Background
 * location updates are stopped while this screen exists and restarted in onDestroy, and drawer
 * items, the check-in menu and permission results route to other screens, dialogs and analytics
 * events.
 */
package com.dornezo.familylocator.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.component.GoogleServiceHelper;
import com.dornezo.familylocator.component.PermissionManager;
import com.dornezo.familylocator.component.RatingManager;
import com.dornezo.familylocator.component.notification.StartDataHandler;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.fragment.MainFragment;
import com.dornezo.familylocator.service.LocationUpdateWorkerManager;
import com.dornezo.familylocator.ui.dialog.CircleSpinnerDialog;
import com.dornezo.familylocator.ui.dialog.FeedbackDialog;
import com.dornezo.familylocator.ui.dialog.RatingDialog;
import com.dornezo.familylocator.util.AppUtils;
import com.dornezo.familylocator.util.DialogUtils;
import com.dornezo.familylocator.util.PrefUtils;
import com.dornezo.familylocator.util.ShareUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.lang.ref.SoftReference;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, StartDataHandler.OnDataHandleResultListener {

    /**
     * Filled lazily by getActivityRef. The network callbacks below read this field directly and
     * skip UI work when it is null or cleared, so getActivityRef must run before a request is
     * started.
     */
    public SoftReference<MainActivity> activityRef;

    private MainFragment mainFragment;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private Toolbar selectionToolbar;
    private ImageView headerImage;
    private TextView headerText;
    private TextView switchSubtitle;
    private TextView spinnerText;
    private CircleSpinnerDialog circleSpinnerDialog;
    private Switch locationSwitch;
    /**
     * Last list received. circleSelectedListener turns a chooser row into a circle by indexing
     * this list, so it must be replaced together with circleSpinnerDialog.setCircles.
     */
    private List<CircleEntity> circles;
    /**
     * Null when the user has no circles or loading failed; updateSwitchState then shows sharing as
     * on but disabled.
     */
    private CircleEntity currentCircle;
    /**
     * Set through onDataHandled or setPushCircleId. It wins over the saved id on the next load and
     * is cleared only once a matching circle is found, so an id that matches nothing stays pending
     * for a later refresh.
     */
    private String pushCircleId;
    /**
     * Static, so it outlives activity recreation within the process: the "first" permission event
     * is logged only for the first permission result the process sees.
     */
    private static boolean firstRun = true;

    /**
     * Receives the row the user picked; the position indexes the circles field, and the choice is
     * then saved, passed to the map and shown on the switch.
     */
    CircleSpinnerDialog.OnItemSelectedListener circleSelectedListener = new CircleSpinnerDialog.OnItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            ReportHelper.logEvent("circle_choose");

            CircleEntity circle = circles.get(position);
            spinnerText.setText(circle.getName());
            setCurrentCircle(circle);
            mainFragment.updateCircle(currentCircle);
            updateSwitchState(currentCircle);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initViews must run first, because the load callbacks use spinnerText,
        // circleSpinnerDialog, mainFragment and the switch that it looks up.
        initViews();
        loadCircles();

        RatingManager.checkAndShowRating(MainActivity.this);

        /* track appsflyer */
        AppsFlyerLib.getInstance().sendDeepLinkData(MainActivity.this);

        ReportHelper.logEvent("main_in");
        // Calling getActivityRef here also fills activityRef before any callback reads it.
        GoogleServiceHelper.checkGooglePlayServices(getActivityRef());

        // May report a circle id through onDataHandled. If that id is stored before the circle
        // list arrives, loadCircles prefers it over the saved id.
        StartDataHandler.handleIntent(getActivityRef(), getIntent(), this);

        // Background periodic updates are paused while this screen is alive, and onDestroy starts
        // them again.
        LocationUpdateWorkerManager.getInstance().stopUpdates();

        // The receiver stays registered for the activity's whole lifetime, also while it is
        // stopped, and is removed in onDestroy.
        IntentFilter intentFilter = new IntentFilter("familylocator.maps.friendslocator.data.circle");
        registerReceiver(circleReceiver, intentFilter);

    }

    private void initViews() {
        // The fragment is declared in the layout, so it exists once setContentView returns.
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main);

        toolbar = findViewById(R.id.toolbar_main);
        // Second toolbar, used only in selection mode; setSelectionMode swaps the visibility of
        // the two toolbars.
        selectionToolbar = findViewById(R.id.toolbar_main_2);

        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Ties the drawer to the main toolbar's navigation button, and syncState draws the icon
        // that matches the current drawer state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Most drawer controls live in the navigation header rather than the menu, so they report
        // through onClick instead of onNavigationItemSelected.
        View navHeader = navigationView.getHeaderView(0);
        navHeader.findViewById(R.id.ll_user).setOnClickListener(this);
        headerImage = navHeader.findViewById(R.id.imageView_nav_header);
        headerText = navHeader.findViewById(R.id.text_nav_header);
        navHeader.findViewById(R.id.tv_my_circle).setOnClickListener(this);
        navHeader.findViewById(R.id.btn_join_circle).setOnClickListener(this);
        navHeader.findViewById(R.id.btn_create_circle).setOnClickListener(this);
        navHeader.findViewById(R.id.rela_location_sharing).setOnClickListener(this);
        switchSubtitle = navHeader.findViewById(R.id.tv_switch_subtitle);
        locationSwitch = navHeader.findViewById(R.id.switch_location_sharing);
        locationSwitch.setOnClickListener(this);

        spinnerText = findViewById(R.id.tv_spinner);

        // Created with no rows and no listener; loadCircles supplies both once the list is known.
        circleSpinnerDialog = new CircleSpinnerDialog(this);

        spinnerText.setOnClickListener(this);

        selectionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection toolbar's back arrow leaves selection mode, the same as the back
                // key does in onBackPressed.
                setSelectionMode(false, null, -1);
            }
        });

    }

    private void loadCircles() {
        // Called only so that activityRef is set, since the callbacks below read the field
        // directly.
        getActivityRef();
        LocatorFacade.getInstance().getAllCirclesInfo(new DataRequestListener.DataListener() {
            @Override
            public void start() {
                DialogUtils.showLoading(getActivityRef());
            }

            @Override
            public void success(Object t) {
                onCirclesLoaded((List<CircleEntity>) t);
            }

            @Override
            public void failed(Exception e) {
                // On failure the screen falls back to no circle: the map gets a null initial
                // circle and the spinner is hidden, but the chooser still gets its listener.
                MainActivity activity = MainActivity.this.activityRef != null ?
                        MainActivity.this.activityRef.get() : null;
                if (activity != null && !activity.isFinishing()) {
                    DialogUtils.dismissLoading();
                    currentCircle = null;
                    if (mainFragment != null) {
                        mainFragment.setInitialCircle(currentCircle);
                    }
                    if (circleSpinnerDialog != null) {
                        circleSpinnerDialog.setOnItemSelectedListener(circleSelectedListener);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinnerText.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // Chooses the current circle in this order: the pending push id, else the saved id,
            // else the first circle, and any id that matches nothing falls back to the first
            // circle. For example, with circles A, B, C, no push id and saved id B, B becomes
            // current; with saved id D nothing matches and A is used.
            public void onCirclesLoaded(List<CircleEntity> circles) {
                MainActivity activity = MainActivity.this.activityRef != null ?
                        MainActivity.this.activityRef.get() : null;
                if (activity != null && !activity.isFinishing()) {
                    DialogUtils.dismissLoading();
                    spinnerText.setVisibility(View.VISIBLE);
                    MainActivity.this.circles = circles;
                    // With a null or empty list nothing is selected, so currentCircle keeps its
                    // prior value (null on a first load) and the spinner text is left unchanged.
                    if (MainActivity.this.circles != null && !MainActivity.this.circles.isEmpty()) {

                        if (!TextUtils.isEmpty(pushCircleId)) {

                            for (int i = 0; i < MainActivity.this.circles.size(); i++) {
                                if (pushCircleId.equals(MainActivity.this.circles.get(i).getId())) {
                                    setCurrentCircle(MainActivity.this.circles.get(i));
                                    pushCircleId = null;
                                    Log.e("MainActivity", "get Push Circle Id success ");
                                    break;
                                }
                            }

                        } else {

                            if (!TextUtils.isEmpty(getLastCircleId())) {
                                for (int i = 0; i < MainActivity.this.circles.size(); i++) {
                                    if (("" + getLastCircleId()).equals(MainActivity.this.circles.get(i).getId())) {
                                        setCurrentCircle(MainActivity.this.circles.get(i));
                                        Log.e("MainActivity", "get last Circle Id success: " + currentCircle.getName());
                                        break;
                                    }
                                }
                            } else {
                                setCurrentCircle(MainActivity.this.circles.get(0));
                            }
                        }

                        if (currentCircle == null) {
                            setCurrentCircle(MainActivity.this.circles.get(0));
                        }

                        updateSwitchState(currentCircle);
                        spinnerText.setVisibility(circles.size() > 0 ? View.VISIBLE : View.GONE);
                        spinnerText.setText(currentCircle.getName());
                        circleSpinnerDialog.setCircles(MainActivity.this.circles);
                    }
                    // The listener is attached after the list is stored, so a pick indexes the
                    // list that was just loaded.
                    circleSpinnerDialog.setOnItemSelectedListener(circleSelectedListener);
                    if (mainFragment != null) {
                        // setInitialCircle is used for the first load; later changes go through
                        // updateCircle.
                        mainFragment.setInitialCircle(currentCircle);
                    }

                }
            }
        });
    }

    /**
     * Time in milliseconds of the last refresh that was let through, used to drop repeated calls.
     */
    long lastRefreshTime = 0;

    public void refreshCircles() {
        // Drops calls less than one second after the last accepted one. With lastRefreshTime at
        // 5000, a call at 5800 gives 4800 < 5000 and returns; a call at 6000 gives 5000 < 5000,
        // which is false, so it proceeds.
        if (System.currentTimeMillis() - 1000 < lastRefreshTime) {
            return;
        }
        lastRefreshTime = System.currentTimeMillis();

        LocatorFacade.getInstance().getAllCirclesInfo(new DataRequestListener.DataListener() {
            @Override
            public void start() {
                DialogUtils.showLoading(MainActivity.this.getActivityRef());
            }

            @Override
            public void success(Object t) {
                onCirclesRefreshed((List<CircleEntity>) t);
            }

            @Override
            public void failed(Exception e) {
                MainActivity activity = MainActivity.this.activityRef != null ?
                        MainActivity.this.activityRef.get() : null;
                if (activity != null && !activity.isFinishing()) {
                    DialogUtils.dismissLoading();
                }
            }

            // Unlike loadCircles, this keeps the current selection instead of restoring a saved
            // one, and a pending push id is only checked when the current circle is still in the
            // list.
            public void onCirclesRefreshed(final List<CircleEntity> circles) {
                MainActivity activity = MainActivity.this.activityRef != null ?
                        MainActivity.this.activityRef.get() : null;
                if (activity != null && !activity.isFinishing()) {
                    DialogUtils.dismissLoading();
                    MainActivity.this.circles = circles;
                    // The chooser always gets the new list, because circleSelectedListener's
                    // position indexes this list.
                    if (circles != null) {
                        circleSpinnerDialog.setCircles(circles);
                    }
                    if (MainActivity.this.circles != null && !MainActivity.this.circles.isEmpty()) {
                        int index = MainActivity.this.circles.indexOf(currentCircle);
                        // The screen is only updated when the circle already selected is still in
                        // the new list, matched through CircleEntity's equals. If it was removed,
                        // or nothing was selected, only the stored list and the chooser's rows
                        // change; the spinner text, switch and map keep their old state.
                        if (currentCircle != null && index >= 0) {
                            // Swaps in the equal object from the new list, so later reads see its
                            // fresh name and sharing status.
                            setCurrentCircle(MainActivity.this.circles.get(index));

                            if (!TextUtils.isEmpty(pushCircleId)) {

                                for (int i = 0; i < MainActivity.this.circles.size(); i++) {
                                    if (pushCircleId.equals(MainActivity.this.circles.get(i).getId())) {
                                        setCurrentCircle(MainActivity.this.circles.get(i));
                                        pushCircleId = null;
                                        Log.e("MainActivity", "get Push Circle Id success ");
                                        break;
                                    }
                                }

                            }

                            updateSwitchState(currentCircle);
                            spinnerText.setVisibility(circles.size() > 0 ? View.VISIBLE : View.GONE);
                            spinnerText.setText(currentCircle.getName());

                            // Posted, so the map update and a second switch update run on the UI
                            // thread after this callback has finished.
                            spinnerText.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainFragment.updateCircle(currentCircle);
                                    updateSwitchState(currentCircle);
                                }
                            });

                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every branch except the sharing toggle closes the drawer once the click is handled.
        switch (v.getId()) {
            case R.id.ll_user:
                startActivity(new Intent(this, UserProfileActivity.class));
                ReportHelper.logEvent("click_profile");
                break;

            case R.id.tv_my_circle:
                startActivity(new Intent(this, MyCircleActivity.class));
                break;

            case R.id.btn_join_circle:
                Intent joinIntent = new Intent(this, JoinCircleActivity.class);
                joinIntent.putExtra("join_circle_from",
                        "from_main_navigation");
                startActivity(joinIntent);

                ReportHelper.logEvent("join_circle_sidebar_click");
                break;

            case R.id.btn_create_circle:


                Intent intent = new Intent(this, CreateCircleActivity.class);
                intent.putExtra("create_circle_from",
                        "from_main_navigation");
                startActivity(intent);


                ReportHelper.logEvent("create_circle_sidebar_click");
                break;

            // These two ids get this listener only in onRequestPermissionsResult after a denial;
            // the banner is hidden at once if permission was granted in the meantime.
            case R.id.btn_permission:
            case R.id.content_permission:
                if (!PermissionManager.hasLocationPermission(this)) {
                    ReportHelper.logEvent("locate_notify_main_click");
                    PermissionManager.requestLocationPermission(this);
                } else {
                    findViewById(R.id.content_permission).setVisibility(View.GONE);
                }
                break;

            case R.id.switch_location_sharing:
            case R.id.rela_location_sharing:
                // the drawer stays open while sharing is toggled
                toggleSharing(currentCircle);
                return;

            case R.id.tv_spinner:
                // The dialog is normally created in initViews; this branch rebuilds it with the
                // current list and listener.
                if (circleSpinnerDialog != null) {
                    circleSpinnerDialog.show();
                } else {
                    circleSpinnerDialog = new CircleSpinnerDialog(this);
                    circleSpinnerDialog.setCircles(circles);
                    circleSpinnerDialog.setOnItemSelectedListener(circleSelectedListener);
                }

                ReportHelper.logEvent("choose_circle_navagation_click");
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Each drawer menu item opens a screen, a dialog or an external intent and logs an analytics
     * event, then the drawer closes.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.faq:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "http://locator.example/faqs.html");
                startActivity(intent);

                ReportHelper.logEvent("faq_click");
                break;

            case R.id.information:
                startActivity(new Intent(this, InformationActivity.class));

                ReportHelper.logEvent("info_sidebar_click");
                break;

            case R.id.feedback:
                new FeedbackDialog(this).show();

                ReportHelper.logEvent("feedback_sidebar_click");
                break;

            case R.id.like_fb:
                Intent likeIntent = new Intent(Intent.ACTION_VIEW);
                // Uses the app's own URI scheme when its package is installed and a web link
                // otherwise; startActivity is wrapped because no activity may handle the intent.
                if (AppUtils.isAppInstalled(getActivityRef(), "com.facebook.katana")) {
                    likeIntent.setData(Uri.parse("fb://page/1234567890"));
                } else {
                    likeIntent.setData(Uri.parse("https://www.facebook.com/1234567890"));
                }
                try {
                    startActivity(likeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ReportHelper.logEvent("fblike_click");
                break;

            case R.id.rate:
                new RatingDialog(this).show();

                ReportHelper.logEvent("evaluation_sidebar");
                break;

            case R.id.share:
                String shareText = getString(R.string.share_app_content);
                // The share text resource is formatted with the app name first and the store link
                // second.
                shareText = String.format(shareText, getString(R.string.app_name),
                        "https://play.google.com/store/apps/details?id=familylocator.maps.friendslocator");
                ShareUtils.shareText(this, shareText);

                ReportHelper.logEvent("share_app");
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Refreshes the drawer header from the locally held user, and runs a local logout when there
     * is none. It is called from onResume, so profile changes made on other screens show on
     * return.
     */
    private void loadUserInfo() {
        UserEntity user = LocatorFacade.getInstance().getCurrentUser();
        if (user != null) {
            Glide.with(this).load(user.getPhotoUrl())
                    .apply(new RequestOptions()
                            .circleCrop()
                            .error(R.drawable.ic_user_default))
                    .into(headerImage);
            headerText.setText(user.getName());
        } else {
            LocatorFacade.getInstance().localLogout(this);
        }
    }

    /**
     * Entering hides the main toolbar, shows the selection toolbar with the given title and locks
     * the drawer closed. Leaving undoes this and recenters the map on the user's own location.
     */
    public void setSelectionMode(boolean isSelectionMode, @Nullable String title, @Nullable int position) {
        if (isSelectionMode) {
            toolbar.setVisibility(View.GONE);
            selectionToolbar.setVisibility(View.VISIBLE);
            selectionToolbar.setTitle(title);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(null);
            selectionToolbar.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mainFragment.showMyLocation();
        }
    }

    /**
     * Delegates to MainFragment, passing all three values through unchanged.
     */
    public void showPlace(PlaceEntity place, String name, int position) {
        mainFragment.focusMember(place, name, position);
    }

    public void scrollMapToOffset(float offset) {
        mainFragment.scrollToOffset(offset);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserInfo();
        // Checked again on each resume because permission can be granted in system settings while
        // this screen is in the background.
        if (PermissionManager.hasLocationPermission(this)) {
            findViewById(R.id.content_permission).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering is wrapped because it throws when the receiver is not registered.
        if (circleReceiver != null) {
            try {
                unregisterReceiver(circleReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Restarts background location updates for the time this screen is gone, undoing the stop
        // in onCreate.
        LocationUpdateWorkerManager.getInstance().startPeriodicUpdates();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves selection mode and does not close the screen.
        if (selectionToolbar.getVisibility() == View.VISIBLE) {
            setSelectionMode(false, null, -1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for 1004 marks the fragment's location as resolved and starts
        // updates, but only while the fragment is attached; 1005 comes from showPlacePicker.
        if (requestCode == 1004) {
            if (resultCode == RESULT_OK && mainFragment != null && mainFragment.isAdded()) {
                mainFragment.locationResolved = true;
                mainFragment.requestLocationUpdates();
            }
        } else if (requestCode == 1005) {
            if (resultCode == RESULT_OK) {
                checkInPlace(PlacePicker.getPlace(this, data));
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both permission blocks apply the same UI rule. With permission, the map gets my-location
        // and updates and the banner is hidden; without it, the banner is shown and its two click
        // targets are wired to onClick.
        if (requestCode == 1002) {
            if (PermissionManager.hasLocationPermission(this)) {
                if (mainFragment != null && mainFragment.isAdded()) {
                    mainFragment.enableMyLocation();
                    mainFragment.requestLocationUpdates();
                }
                findViewById(R.id.content_permission).setVisibility(View.GONE);
            } else {
                findViewById(R.id.content_permission).setVisibility(View.VISIBLE);
                findViewById(R.id.content_permission).setOnClickListener(this);
                findViewById(R.id.btn_permission).setOnClickListener(this);
            }
        }

        // Logs whether location is enabled just once, on the first permission result the process
        // receives.
        if (firstRun) {
            ReportHelper.logEvent(PermissionManager.hasLocationPermission(this) ? "locate_enabled_first" : "locate_disabled_first");
        }
        firstRun = false;

        if (requestCode == PermissionManager.REQUEST_LOCATION) {

            if (PermissionManager.hasLocationPermission(this)) {

                if (mainFragment != null && mainFragment.isAdded()) {
                    mainFragment.enableMyLocation();
                    mainFragment.requestLocationUpdates();
                }
                findViewById(R.id.content_permission).setVisibility(View.GONE);
                ReportHelper.logEvent("locate_enabled_after_notify");
            } else {

                findViewById(R.id.content_permission).setVisibility(View.VISIBLE);
                findViewById(R.id.content_permission).setOnClickListener(this);
                findViewById(R.id.btn_permission).setOnClickListener(this);
                ReportHelper.logEvent("locate_disabled__notify");

            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check_in) {
            showPlacePicker();

            ReportHelper.logEvent("checkin_click");
        }
        return true;
    }

    /**
     * Returns this activity, creating the soft reference on first use or after it was cleared.
     * Because the reference points at the activity itself, which the caller holds, the result is
     * not null.
     */
    public MainActivity getActivityRef() {
        if (activityRef == null || activityRef.get() == null) {
            activityRef = new SoftReference<>(this);
        }
        return activityRef.get();
    }

    private void showPlacePicker() {
        try {
            PlacePicker.IntentBuilder intentBuilder =
                    new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(this);
            // Request code 1005 sends the picked place to checkInPlace through onActivityResult.
            startActivityForResult(intent, 1005);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            // Both Play Services exceptions are answered the same way, by rerunning the check that
            // onCreate makes.
            GoogleServiceHelper.checkGooglePlayServices(this);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            GoogleServiceHelper.checkGooglePlayServices(this);
        }
    }

    /**
     * Reacts to a circle-change broadcast by reading the facade's cached list rather than the
     * intent; changed_cid, when present, names the circle to select.
     */
    private BroadcastReceiver circleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("familylocator.maps.friendslocator.data.circle")) {
                circles = LocatorFacade.getInstance().getCircleEntityList();
                applyCircles(circles, intent.getStringExtra("changed_cid"));
            }
        }
    };

    private void checkInPlace(Place lastPlace) {
        // A check-in needs a picked place and a current circle with an id; otherwise it returns
        // without any message.
        if (lastPlace == null || currentCircle == null || TextUtils.isEmpty(currentCircle.getId())) return;

        final PlaceEntity placeEntity = new PlaceEntity();

        placeEntity.setName(lastPlace.getName().toString());
        // A null address becomes an empty string, so the success toast can fall through to
        // coordinates.
        placeEntity.setAddress(lastPlace.getAddress() != null ? lastPlace.getAddress().toString() : "");
        placeEntity.setLatitude(lastPlace.getLatLng().latitude);
        placeEntity.setLongitude(lastPlace.getLatLng().longitude);

        getActivityRef();
        LocatorFacade.getInstance().checkin(placeEntity, currentCircle.getId(), new DataRequestListener.DataListener() {
            @Override
            public void start() {
                DialogUtils.showLoading(getActivityRef());
            }

            @Override
            public void success(Object t) {
                onCheckInDone((String) t);
            }

            @Override
            public void failed(Exception e) {
                MainActivity activity = MainActivity.this.activityRef != null ?
                        MainActivity.this.activityRef.get() : null;
                if (activity != null) {
                    DialogUtils.dismissLoading();
                    Toast toast = Toast.makeText(activity, getString(R.string.check_in_failed), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            // The toast names the place by the first non-empty value among name, address and
            // coordinates. With an empty name and address at latitude 40.5 and longitude -73.2, it
            // shows "40.5,-73.2".
            public void onCheckInDone(String message) {
                MainActivity activity = MainActivity.this.activityRef != null ?
                        MainActivity.this.activityRef.get() : null;
                if (activity != null) {
                    DialogUtils.dismissLoading();
                    String name = "";
                    if (!TextUtils.isEmpty(placeEntity.getName())) {
                        name = placeEntity.getName();
                    } else if (!TextUtils.isEmpty(placeEntity.getAddress())){
                        name = placeEntity.getAddress();
                    } else {
                        name = placeEntity.getLatitude() + "," + placeEntity.getLongitude();
                    }
                    Toast toast = Toast.makeText(activity, String.format(getString(R.string.check_in_succeed), name), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // This event is logged even when the activity is gone.
                ReportHelper.logEvent("checkin_success");
            }
        });
    }

    /* location sharing */

    private void updateSwitchState(CircleEntity circle) {
        // A status of 1 means sharing is on and any other value means off. With no circle the
        // switch is checked and disabled, and the subtitle reads as on.
        boolean shareEnabled = false;
        if (circle == null) {
            shareEnabled = true;
            locationSwitch.setChecked(true);
            locationSwitch.setEnabled(false);
        } else {
            shareEnabled = circle.getStatus() == 1;
            locationSwitch.setEnabled(true);
            locationSwitch.setChecked(shareEnabled);
        }

        switchSubtitle.setText(getString(shareEnabled ? R.string.switch_location_sharing_subtitle_on
                : R.string.switch_location_sharing_subtitle_off));
    }

    /**
     * Flips the status locally before the request is sent. On failure it flips the status back and
     * redraws; for example, status 1 sends 0, and a failed call returns the circle to 1. The
     * subtitle and switch state are set by updateSwitchState only inside the callbacks.
     */
    private void toggleSharing(CircleEntity circle) {
        if (circle == null) return;

        // This object is the one held as currentCircle and in circles, so the change is visible
        // there before the server answers.
        circle.setStatus(circle.getStatus() == 1 ? 0 : 1);

        getActivityRef();
        LocatorFacade.getInstance().circleSettingWithSharable(circle.getId(),
                circle.getStatus(), new DataRequestListener.DataListener() {
                    @Override
                    public void start() {
                        DialogUtils.showLoading(getActivityRef());
                    }

                    @Override
                    public void success(Object t) {
                        onSharingChanged((String) t);
                    }

                    @Override
                    public void failed(Exception e) {
                        MainActivity activity = MainActivity.this.activityRef != null ?
                                MainActivity.this.activityRef.get() : null;
                        if (activity != null) {
                            DialogUtils.dismissLoading();
                            Toast.makeText(activity, getString(R.string.switch_location_sharing_failed), Toast.LENGTH_SHORT).show();
                            circle.setStatus(circle.getStatus() == 1 ? 0 : 1);
                            updateSwitchState(circle);
                        }
                    }

                    public void onSharingChanged(String message) {
                        MainActivity activity = MainActivity.this.activityRef != null ?
                                MainActivity.this.activityRef.get() : null;
                        if (activity != null) {
                            if (circle.getStatus() == 1) {
                                ReportHelper.logEvent("open_share_location");
                            } else {
                                ReportHelper.logEvent("close_share_location");
                            }
                            DialogUtils.dismissLoading();
                            updateSwitchState(circle);
                        }
                    }
                }
        );
    }

    /**
     * Applies a broadcast list. An empty list clears the selection and hides the spinner; a
     * changed id selects the matching circle; otherwise the current circle is kept if it is still
     * present by equals, else the first circle is taken. For example, with circles A, B and
     * current C, the index is -1, so A becomes current. When changedId matches nothing, the
     * selection and spinner text stay as they were.
     */
    private void applyCircles(List<CircleEntity> circles, String changedId) {
        if (circles == null || circles.isEmpty()) {
            spinnerText.setText("");
            spinnerText.setVisibility(View.GONE);
            setCurrentCircle(null);
            mainFragment.updateCircle(currentCircle);
        } else {
            spinnerText.setVisibility(View.VISIBLE);
            // Set before any selection, so chooser positions line up with the circles field that
            // the receiver has just assigned.
            circleSpinnerDialog.setCircles(circles);

            if (!TextUtils.isEmpty(changedId)) {
                for (int i = 0; i < circles.size(); i++) {
                    if (changedId.equals(circles.get(i).getId())) {
                        setCurrentCircle(circles.get(i));
                        spinnerText.setText(currentCircle.getName());
                        mainFragment.updateCircle(currentCircle);
                        break;
                    }
                }
            } else if (currentCircle != null) {
                int index = circles.indexOf(currentCircle);
                if (index < 0) {
                    setCurrentCircle(circles.get(0));
                    mainFragment.updateCircle(currentCircle);
                }
                spinnerText.setText(currentCircle.getName());
            } else {
                setCurrentCircle(circles.get(0));
                if (currentCircle != null) {
                    spinnerText.setText(currentCircle.getName());
                } else {
                    spinnerText.setText("");
                    spinnerText.setVisibility(View.GONE);
                }
                mainFragment.updateCircle(currentCircle);
            }
        }
        // Runs after every branch, so the switch matches the final selection, including the
        // disabled state for no circle.
        updateSwitchState(currentCircle);
    }

    /**
     * Result from StartDataHandler; the id is only stored here and is used by the next load or
     * refresh.
     */
    @Override
    public void onDataHandled(String pushCircleId) {
        this.pushCircleId = pushCircleId;
    }

    /**
     * Stores the id the same way as onDataHandled; it does not start a load or refresh by itself.
     */
    public void setPushCircleId(String pushCircleId) {
        this.pushCircleId = pushCircleId;
    }

    //Save last circle id
    private void setCurrentCircle(CircleEntity circle) {
        // Every selection change ends here, and the id is saved at once, as an empty string when
        // there is no circle, which loadCircles treats as no saved choice.
        currentCircle = circle;
        PrefUtils.putString(getActivityRef(), "pref_current_circle_id", currentCircle != null ? currentCircle.getId() : "");
    }

    /**
     * Read only by loadCircles; an empty result means no saved choice.
     */
    private String getLastCircleId() {
        return PrefUtils.getString(getActivityRef(), "pref_current_circle_id", "");
    }

}
