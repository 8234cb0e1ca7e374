/*
 * Offers two ways to get a picture: take a photo or pick one from albums. Each choice checks the
 * runtime permissions it needs. If any is missing it asks for them from the activity behind the
 * dialog; otherwise it hands off to CropImageUtils with that activity. In both cases the dialog
 * closes right away.
 */
package com.dornezo.familylocator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.component.PermissionManager;
import com.dornezo.familylocator.component.select_picture.CropImageUtils;
import com.dornezo.familylocator.util.AppUtils;

public class ChooseImageDialog extends AlertDialog implements View.OnClickListener {
    public ChooseImageDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_choose_image, null);
        TextView tvTakePhoto = view.findViewById(R.id.tv_take_photo);
        TextView tvAlbums = view.findViewById(R.id.tv_albums);

        tvTakePhoto.setOnClickListener(this);
        tvAlbums.setOnClickListener(this);

        setTitle(getContext().getString(R.string.dialog_choose_image_title));

        setView(view);

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_take_photo: {
                // A photo needs both camera and storage permission. If either is missing, only the
                // permission request with code 1007 is sent and no photo is taken, so the user
                // must choose again after granting.
                if (!PermissionManager.hasCameraPermission(getContext()) || !PermissionManager.hasStoragePermission(getContext())) {
                    PermissionManager.requestCameraPermissions(AppUtils.getActivity(getContext()), 1007);
                } else {
                    takePhoto();
                }
                dismiss();
            }
            break;
            case R.id.tv_albums: {
                if (!PermissionManager.hasStoragePermission(getContext())) {
                    // Albums need only storage permission. Request code 1008 lets the permission
                    // result tell this request apart from the camera one with 1007.
                    PermissionManager.requestStoragePermission(AppUtils.getActivity(getContext()), 1008);
                } else {
                    openAlbums();
                }
                dismiss();
            }
            break;
            // Clicks from any other view are ignored and leave the dialog open.
            default:
        }

    }

    private void openAlbums() {
        CropImageUtils.getInstance().pickImage(AppUtils.getActivity(getContext()));
    }

    private void takePhoto() {
        CropImageUtils.getInstance().takePhoto(AppUtils.getActivity(getContext()));
    }
}
