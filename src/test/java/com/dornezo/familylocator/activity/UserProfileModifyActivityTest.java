/*
 * Drives the profile setup screen through a gallery pick and a crop, then the Next button. The
 * test plays both outside apps itself. It writes the picked file and returns it, then writes bytes
 * to the crop intent's EXTRA_OUTPUT location and returns OK. After the rename and Next, the screen
 * must finish into MainActivity, with the server user holding the new name and a photoUrl whose
 * file holds the cropped bytes.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

public class UserProfileModifyActivityTest extends AppTest {

    /**
     * Signs in first so the screen can prefill the stored name.
     */
    private UserProfileModifyActivity open(String account, String name) {
        signIn(account, name);
        return Robolectric.buildActivity(UserProfileModifyActivity.class).setup().get();
    }

    /**
     * Waits for the activity to finish, then returns the class name of the activity it started.
     */
    private static String reached(Activity a) {
        await(a::isFinishing);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void nextSavesNewNameAndGalleryPhotoThenOpensMain() throws Exception {
        // Mounted external storage is needed because the picked image is written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserProfileModifyActivity a = open("modify-photo", "Ann");
        // The write permission is granted on the shadow application so the activity's permission
        // check passes.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditText name = a.findViewById(R.id.et_user_name);
        assertEquals("Ann", name.getText().toString());

        // Gallery: the picked image, then the crop app writes its output.
        a.findViewById(R.id.img_user_header_modify).performClick();
        // Tapping the avatar shows a chooser dialog; its albums entry starts the ACTION_PICK
        // intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_albums).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/ann.jpg");
        picked.getParentFile().mkdirs();
        // The picked bytes (1,2,3,4) differ from the crop output (5,6,7), so the final check
        // proves the cropped file was uploaded and not the original.
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        // Answering the pick makes the activity start the crop intent next.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the crop app by writing to the output uri the activity chose.
        Files.write(new File(out.getPath()).toPath(), new byte[]{5, 6, 7});
        // The crop result carries no data, so the activity must rely on its own output path.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        name.setText("Anna");
        a.findViewById(R.id.btn_next).performClick();
        assertEquals(MainActivity.class.getName(), reached(a));
        BackendServer.User u = server.getUser(LocatorFacade.getInstance().getCurrentUser().getUid());
        assertEquals("Anna", u.name);
        // The stored photoUrl parses to a local file path whose bytes must be the cropped ones.
        assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(new File(Uri.parse(u.photoUrl).getPath()).toPath()));
        assertEquals(u.photoUrl, LocatorFacade.getInstance().getCurrentUser().getPhotoUrl());
    }
}
