/*
 * Shows the signed-in user's photo, name and login source, and lets them change the photo and
 * name, log out or delete the account. Edits are held locally first: a new name lives only in the
 * label, and a cropped photo lives in newPhotoPath and hasNewPhoto. The menu's save item appears
 * once something differs. Saving uploads the photo first when there is one, then sends a partial
 * UserEntity through the facade. Every network path goes through getActivityRef, and the result
 * handlers check the soft reference it sets before they dismiss the loading dialog or touch views.
 */
package com.dornezo.familylocator.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.component.firebase_storage.FileUploadManager;
import com.dornezo.familylocator.component.firebase_storage.OnImageUploadListener;
import com.dornezo.familylocator.component.select_picture.CropImageUtils;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.ui.dialog.ChooseImageDialog;
import com.dornezo.familylocator.ui.dialog.EditTextDialog;
import com.dornezo.familylocator.util.DialogUtils;

import java.lang.ref.SoftReference;

public class UserProfileActivity extends BaseActivity implements View.OnClickListener {

    private ImageView headerImage;

    private TextView nameText;

    private UserEntity currentUser;

    /**
     * Set only by onCropped; while it is true, saving uploads newPhotoPath before the profile is
     * sent.
     */
    private boolean hasNewPhoto;

    private String newPhotoPath;

    public SoftReference<UserProfileActivity> activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        initViews();
    }

    private void initViews(){
        headerImage = findViewById(R.id.img_user_header);
        headerImage.setOnClickListener(this);
        nameText = findViewById(R.id.tv_user_name);
        findViewById(R.id.rela_user_name_modify).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.tv_delete_account).setOnClickListener(this);

        // With no signed-in user the screen closes before any view is filled.
        currentUser = LocatorFacade.getInstance().getCurrentUser();
        if (currentUser == null) {
            finish();
            return;
        }

        Glide.with(this)
                .load(currentUser.getPhotoUrl())
                .apply(new RequestOptions().circleCrop().error(R.drawable.ic_user_default))
                .into(headerImage);
        nameText.setText(currentUser.getName());
        setToolbarTitle(currentUser.getName());
        // A provider string containing "google" shows Google, one containing "facebook" shows
        // Facebook, and null or anything else leaves the text empty.
        String provider="";
        if(currentUser.getProvider()!=null&&currentUser.getProvider().contains("google")){
            provider="Google";
        }else if(currentUser.getProvider()!=null&&currentUser.getProvider().contains("facebook")){
            provider="Facebook";
        }
        // The email wins over the phone number, and with both empty the account text is an empty
        // string; for example, an empty email and a set phone number gives the phone number.
        String account="";
        if(!TextUtils.isEmpty(currentUser.getEmail())){
            account=currentUser.getEmail();
        }else if(!TextUtils.isEmpty(currentUser.getPhoneNumber())){
            account=currentUser.getPhoneNumber();
        }
        ((TextView)findViewById(R.id.tv_tip)).setText(String.format(getString(R.string.login_with),provider,account));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_user_header://修改头像
                new ChooseImageDialog(this)
                        .show();
                break;
            case R.id.rela_user_name_modify://修改用户名

                // The dialog starts from the label's current text, so a second edit begins with
                // the last unsaved name.
                EditTextDialog editTextDialog = new EditTextDialog(this, nameText.getText().toString(), new EditTextDialog.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String text) {
                        // The label always takes the entered text, so going back to the stored
                        // name shows it again and saving sends no name. Prefixing "" turns a null
                        // stored name into the text "null" instead of throwing, so typing "null"
                        // counts as unchanged.
                        nameText.setText(text);
                        if (!(""+currentUser.getName()).equals(text)) {
                            showSaveButton();
                        }
                    }
                });
                editTextDialog.show();
                break;
            case R.id.tv_logout:
                logout();
                break;
            case R.id.tv_delete_account:
                // The account is deleted only after the positive button; the negative button does
                // nothing.
                new AlertDialog.Builder(UserProfileActivity.this)
                        .setTitle(getString(R.string.delete_account))
                        .setMessage(getString(R.string.delete_account_message))
                        .setNegativeButton(getString(R.string.button_negative),null)
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount();
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    private void saveProfile() {
        getActivityRef();
        // The loading dialog is shown here because submitUserInfo's start callback is empty.
        DialogUtils.showLoading(this);

        // Only uid and token are always set; the name is added only when it changed and the photo
        // URL only after a successful upload, so unchanged fields stay unset.
        final UserEntity user = new UserEntity();
        user.setUid(currentUser.getUid());
        user.setToken(currentUser.getToken());
        if (!nameText.getText().toString().equals(""+currentUser.getName())) {
            user.setName(nameText.getText().toString());
        }
        if (hasNewPhoto) {
            FileUploadManager manager = new FileUploadManager();
            // The upload runs before the update so its URL can be included; if the upload fails,
            // no update is sent.
            manager.uploadImage(newPhotoPath, new OnImageUploadListener() {
                @Override
                public void onFailure() {
                    showUpdateError();
                }

                @Override
                public void onSuccess(String url) {
                    user.setPhotoUrl(url);
                    // The URL is set first, but nothing is submitted if the screen reference has
                    // been cleared.
                    final UserProfileActivity activity = activityRef!=null?activityRef.get():null;
                    if (activity != null) {
                        submitUserInfo(user);
                    }
                }
            });
        } else {
            submitUserInfo(user);
        }
    }

    private void submitUserInfo(UserEntity user) {
        LocatorFacade.getInstance().updateUserInfo(user, new DataRequestListener.DataListener<UserEntity>() {
            @Override
            public void success(UserEntity userEntity) {
                // onSaveSuccess checks the screen reference itself.
                onSaveSuccess();
            }

            @Override
            public void failed(Exception exception) {
                exception.printStackTrace();
                showUpdateError();
            }

            @Override
            public void start() {

            }
        });
    }

    private void logout(){
        getActivityRef();
        // Success and failure both end in onLogoutDone, so the local session is cleared even when
        // the server call fails.
        LocatorFacade.getInstance().userLogout(new DataRequestListener.DataListener<String>() {
            @Override
            public void success(String s) {
                onLogoutDone();
            }

            @Override
            public void failed(Exception e) {
                onLogoutDone();
            }

            @Override
            public void start() {
                DialogUtils.showLoading(getActivityRef());
            }
        });
    }

    private void deleteAccount(){
        getActivityRef();
        LocatorFacade.getInstance().userDelete(new DataRequestListener.DataListener<String>() {
            @Override
            public void start() {
                DialogUtils.showLoading(getActivityRef());
            }

            @Override
            public void success(String s) {
                onLogoutDone();
            }

            @Override
            public void failed(Exception e) {
                // A failed delete only reports an error and leaves the user signed in, unlike
                // logout.
                showUpdateError();
            }
        });
    }

    /**
     * Shared failure path for the upload, the update and the delete; it dismisses the loading
     * dialog and toasts only while the screen reference is alive.
     */
    private void showUpdateError() {
        final UserProfileActivity activity = activityRef!=null?activityRef.get():null;
        if (activity != null) {
            DialogUtils.dismissLoading();
            Toast.makeText(this, getString(R.string.error_update_user_info), Toast.LENGTH_SHORT).show();
        }
    }

    private void onSaveSuccess() {
        final UserProfileActivity activity = activityRef!=null?activityRef.get():null;
        if (activity != null) {
            DialogUtils.dismissLoading();
            // Hides save and copies the label's name into the toolbar title.
            hideSaveButton();

            setToolbarTitle(nameText.getText().toString());
        }
    }

    private void onLogoutDone(){
        UserProfileActivity activity = activityRef!=null?activityRef.get():null;
        if (activity != null) {
            DialogUtils.dismissLoading();
            // The local logout runs with this screen passed in, after the loading dialog is
            // dismissed.
            LocatorFacade.getInstance().localLogout(this);
        }
    }

    /**
     * Stored in onPrepareOptionsMenu and null until the menu is first prepared, so showing or
     * hiding save does nothing before then.
     */
    private Menu optionsMenu;

    private void showSaveButton() {
        // Item 0 of the inflated menu is treated as the save action.
        if (optionsMenu != null && optionsMenu.getItem(0) != null) {
            optionsMenu.getItem(0).setVisible(true);

        }
    }

    private void hideSaveButton() {
        if (optionsMenu != null && optionsMenu.getItem(0) != null) {
            optionsMenu.getItem(0).setVisible(false);

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            this.optionsMenu = menu;
            // Each prepare hides save, so it stays hidden until an edited name or a crop calls
            // showSaveButton.
            hideSaveButton();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.save) {
            // Saving proceeds when there is a new photo or the label differs from the stored name;
            // otherwise the save item is just hidden again.
            if (hasNewPhoto || !nameText.getText().toString().equals(""+currentUser.getName())) {
                saveProfile();
            } else {
                hideSaveButton();
            }
        }
        // Returning true for every item, handled or not, marks each selection as consumed.
        return true;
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
        // Captured and picked images both go to cropping, and only the crop result is kept for
        // saving.
        CropImageUtils.getInstance().onActivityResult(getActivityRef(), requestCode, resultCode, data, new CropImageUtils.OnResultListener() {
            @Override
            public void onCaptured(String srcPath) {
                CropImageUtils.getInstance().cropImage(UserProfileActivity.this, srcPath);
            }

            @Override
            public void onPicked(String srcPath) {
                CropImageUtils.getInstance().cropImage(UserProfileActivity.this, srcPath);
            }

            @Override
            public void onCropped(String targetPath) {
                // Keeps the crop: the path and flag for saveProfile, the visible save item, and a
                // circular preview in place of the current photo.
                newPhotoPath = targetPath;
                hasNewPhoto = true;
                showSaveButton();
                Glide.with(UserProfileActivity.this)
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
    public UserProfileActivity getActivityRef() {
        if (activityRef == null || activityRef.get() == null) {
            activityRef = new SoftReference<>(this);
        }
        return activityRef.get();
    }
}
