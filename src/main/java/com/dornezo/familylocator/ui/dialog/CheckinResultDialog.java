/*
 * Shows a check-in result: a fixed background image, the user's avatar loaded from imageUrl and
 * cropped to a circle, the user name, and the location's name and address. A single close button
 * dismisses it. All values come from the constructor and are bound once in onCreate.
 */
package com.dornezo.familylocator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dornezo.familylocator.R;

public class CheckinResultDialog extends AlertDialog {
    private String userName;
    private String locationName;
    private String locationAddress;
    private String imageUrl;

    public CheckinResultDialog(@NonNull Context context, String userName, String locationName, String locationAddress, String imageUrl) {
        super(context);
        this.userName = userName;
        this.locationName = locationName;
        this.locationAddress = locationAddress;
        this.imageUrl = imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflated with a null parent; setView below makes it the dialog's custom content.
        View view = getLayoutInflater().inflate(R.layout.dialog_check_in_result, null);
        ImageView bgImg = view.findViewById(R.id.img_bg);
        ImageView headerImg = view.findViewById(R.id.img_header);
        TextView usernameTv = view.findViewById(R.id.tv_username);
        TextView locationNameTv = view.findViewById(R.id.tv_location_name);
        TextView locationAddressTv = view.findViewById(R.id.tv_location_address);

        Glide.with(getContext()).load(R.drawable.image_check_in).into(bgImg);
        // Glide loads the avatar asynchronously into the header view, and the circleCrop option
        // masks it to a circle.
        Glide.with(getContext()).load(imageUrl).apply(new RequestOptions().circleCrop()).into(headerImg);

        usernameTv.setText(userName);
        locationNameTv.setText(locationName);
        locationAddressTv.setText(locationAddress);

        setView(view);

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // AlertDialog builds its layout in super.onCreate from the view and buttons set so far, so
        // setView and setButton must come before this call.
        super.onCreate(savedInstanceState);
    }
}
