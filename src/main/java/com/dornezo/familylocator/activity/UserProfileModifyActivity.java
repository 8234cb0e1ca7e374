/*
 * A profile step where the user sets a name and photo and then goes on to the main screen. The
 * name is edited in place, and a cropped photo is held in newPhotoPath and hasNewPhoto. The next
 * button saves only when one of them changed, and otherwise moves straight on. Saving uploads the
 * photo first, then sends a partial UserEntity, and on success moves on through the overridden
 * onBackPressed, which always opens the main screen and finishes this one. Network callbacks check
 * the soft reference set by getActivityRef before touching the UI.
 */
package com.dornezo.familylocator.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.component.firebase_storage.FileUploadManager;
import com.dornezo.familylocator.component.firebase_storage.OnImageUploadListener;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.component.select_picture.CropImageUtils;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.ui.dialog.ChooseImageDialog;
import com.dornezo.familylocator.util.DialogUtils;

import java.lang.ref.SoftReference;

public class UserProfileModifyActivity extends BaseActivity implements View.OnClickListener {

    private ImageView headerImage;

    private EditText nameEdit;

    private UserEntity currentUser;

    private boolean hasNewPhoto;

    private String newPhotoPath;

    public SoftReference<UserProfileModifyActivity> activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_modify);
        initViews();
        // Logged after initViews, so it fires even when initViews has finished the screen for lack
        // of a user.
        ReportHelper.logEvent("profile_show");
    }

    private void initViews(){
        headerImage = findViewById(R.id.img_user_header);
        nameEdit = findViewById(R.id.et_user_name);
        findViewById(R.id.img_user_header_modify).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);

        currentUser = LocatorFacade.getInstance().getCurrentUser();
        // Without a signed-in user the screen closes before any view is filled.
        if (currentUser == null) {
            finish();
            return;
        }

        Glide.with(this)
                .load(currentUser.getPhotoUrl())
                .apply(new RequestOptions().circleCrop().error(R.drawable.ic_user_default))
                .into(headerImage);
        nameEdit.setText(currentUser.getName());
        // Puts the cursor after the existing name.
        nameEdit.setSelection(nameEdit.getText().length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_user_header_modify://修改头像
                new ChooseImageDialog(this)
                        .show();
                break;
            case R.id.btn_next:

                // A plain equals: a null stored name never matches the text, so the save path runs
                // in that case; with a stored name "Ann", the text "Ann" and no photo, it goes
                // straight to the main screen.
                if (hasNewPhoto || !nameEdit.getText().toString().equals(currentUser.getName())) {
                    saveProfile();
                } else {
                    onBackPressed();
                }
                // Logged after either branch.
                ReportHelper.logEvent("profile_next_click");
                break;
        }
    }

    private void saveProfile() {
        getActivityRef();
        // The loading dialog is shown here because submitUserInfo's start callback is empty.
        DialogUtils.showLoading(this);

        final UserEntity user = new UserEntity();
        user.setUid(currentUser.getUid());
        user.setToken(currentUser.getToken());
        // Only uid and token are always sent; the name is added only when it differs and the photo
        // URL only after a successful upload.
        if (!nameEdit.getText().toString().equals(currentUser.getName())) {
            user.setName(nameEdit.getText().toString());
        }
        if (hasNewPhoto) {
            FileUploadManager manager = new FileUploadManager();
            manager.uploadImage(newPhotoPath, new OnImageUploadListener() {
                @Override
                public void onFailure() {
                    // An upload failure sends no update and keeps the user here with a toast.
                    showUpdateError();
                }

                @Override
                public void onSuccess(String url) {
                    user.setPhotoUrl(url);
                    // No update is sent if the screen reference was cleared during the upload.
                    final UserProfileModifyActivity activity = activityRef != null ? activityRef.get() : null;
                    if (activity != null) {
                        submitUserInfo(user);
                    }
                }
            });
        } else {
            submitUserInfo(user);
        }
    }

    private void submitUserInfo(final UserEntity user) {
        LocatorFacade.getInstance().updateUserInfo(user, new DataRequestListener.DataListener<UserEntity>() {
            @Override
            public void success(UserEntity userEntity) {
                final UserProfileModifyActivity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null) {
                    DialogUtils.dismissLoading();
                    // onBackPressed is overridden, so a successful save opens the main screen and
                    // finishes this one, unless Back has already done so.
                    if (!activity.isFinishing()) {
                        onBackPressed();
                    }
                }
            }

            @Override
            public void failed(Exception exception) {
                exception.printStackTrace();
                // A failure keeps the user on this screen with an error toast, so they can try
                // again.
                showUpdateError();
            }

            @Override
            public void start() {

            }
        });
    }

    /**
     * Shared by upload and update failures; it dismisses the loading dialog and toasts only while
     * the reference is alive.
     */
    private void showUpdateError() {
        final UserProfileModifyActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            DialogUtils.dismissLoading();
            Toast.makeText(this, getString(R.string.error_update_user_info), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(UserProfileModifyActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request 1008, one granted result opens the picker; for 1007, at least two results,
        // both granted, open the camera; a denial does nothing.
        if (requestCode == 1008) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImageUtils.getInstance().pickImage(this);
            }
        } else if (requestCode == 1007) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                CropImageUtils.getInstance().takePhoto(this);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Captured and picked images both go to cropping; the crop result only keeps the photo,
        // since this screen has no save item to show.
        CropImageUtils.getInstance().onActivityResult(getActivityRef(), requestCode, resultCode, data, new CropImageUtils.OnResultListener() {
            @Override
            public void onCaptured(String srcPath) {
                CropImageUtils.getInstance().cropImage(UserProfileModifyActivity.this, srcPath);
            }

            @Override
            public void onPicked(String srcPath) {
                CropImageUtils.getInstance().cropImage(UserProfileModifyActivity.this, srcPath);
            }

            @Override
            public void onCropped(String targetPath) {
                newPhotoPath = targetPath;
                hasNewPhoto = true;
                Glide.with(UserProfileModifyActivity.this)
                        .load(targetPath)
                        .apply(new RequestOptions().circleCrop())
                        .into(headerImage);
            }
        });
    }
    /**
     * Creates a soft reference to this screen only when none exists or its target was cleared, and
     * returns the target.
     */
    public UserProfileModifyActivity getActivityRef() {
        if (activityRef == null || activityRef.get() == null) {
            activityRef = new SoftReference<>(this);
        }
        return activityRef.get();
    }
}
