/*
 * Handles picking a gallery image, taking a camera photo and cropping an image to a square. Each
 * is done by launching an external activity with request code 2001 (camera), 2002 (pick) or 2003
 * (crop), and onActivityResult routes the results to an OnResultListener. One shared instance
 * holds state between calls: pickImage or takePhoto sets timeStamp, takePhoto sets
 * cameraImagePath, and cropImage sets cropImagePath. onActivityResult reads those paths back, so a
 * result must reach the same instance that started the request. Camera and crop files are written
 * under cropDirectory.
 */
package com.dornezo.familylocator.component.select_picture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CropImageUtils {

    /**
     * Resolved once at class load from the external storage root, and every camera and crop file
     * is created in this folder.
     */
    public static final String cropDirectory = Environment.getExternalStorageDirectory()
            + "/pictures/crop";

    /**
     * Starts empty, and cropImage puts it in the crop file name, so a crop before any pick or
     * capture writes "picture_crop_.jpg".
     */
    private String timeStamp = "";
    private String cameraImagePath;
    private String cropImagePath;

    private static CropImageUtils instance;

    /**
     * Creates the shared instance lazily on first use, and every caller then shares its path
     * fields.
     */
    public static CropImageUtils getInstance(){
        if(instance == null){
            synchronized (CropImageUtils.class){
                if(instance == null){
                    instance = new CropImageUtils();
                }
            }
        }
        return instance;
    }

    public void pickImage(Activity act){
        // This stamp is reused later by cropImage for the crop file name, so a crop that follows
        // this pick is named after it.
        timeStamp = new SimpleDateFormat("yyyy_MMdd_hhmmss").format(new Date());
        if(isSdCardMounted()){
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The picked image comes back as a Uri under code 2002, and no file is written by this
            // call.
            act.startActivityForResult(intent, 2002);
        }else{
            Log.e("cropImageUtils", "sd card not exist");
        }
    }

    public void takePhoto(Activity act){
        timeStamp = new SimpleDateFormat("yyyy_MMdd_hhmmss").format(new Date());
        if(isSdCardMounted()){
            // The camera app writes straight to this path, and onActivityResult later checks that
            // the file exists before reporting a capture.
            cameraImagePath = createImagePath("picture" + "_" + timeStamp);
            File file = new File(cameraImagePath);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri photoURI = FileProvider.getUriForFile(act,
                        "familylocator.maps.friendslocator.provider",
                        file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }
            try {
                act.startActivityForResult(intent, 2001);
            }catch (ActivityNotFoundException ex){
                Log.e("cropImageUtils", "camera not prepared");
            }
        }else{
            Log.e("cropImageUtils", "sd card not exist");
        }
    }

    /**
     * Returns without doing anything on a null activity or an empty path.
     */
    public void cropImage(Activity act, String filePath){
        if(act == null || TextUtils.isEmpty(filePath)) return;
        File pictureFile = new File(filePath);
        if(!pictureFile.getParentFile().exists()){
            pictureFile.getParentFile().mkdirs();
        }
        // Named from the timestamp of the last pick or capture, giving
        // cropDirectory/picture_crop_<timestamp>.jpg.
        cropImagePath = createImagePath("picture_crop" + "_" + timeStamp);
        Intent intent = new Intent("com.android.camera.action.CROP");

        final Uri originalUri;
        final Uri targetUri;
        // Only the source image goes through the FileProvider on N and later, while the crop
        // target is always a file Uri.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            originalUri = FileProvider.getUriForFile(act,
                    "familylocator.maps.friendslocator.provider",
                    pictureFile);
            targetUri = Uri.fromFile(new File(cropImagePath));
        }else {
            originalUri = Uri.fromFile(pictureFile);
            targetUri = Uri.fromFile(new File(cropImagePath));
        }
        intent.setDataAndType(originalUri, "image/*");
        intent.putExtra("crop", "true");
        // Requests a 1:1 crop scaled to 216 by 216 and written as JPEG to targetUri, with face
        // detection turned off.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 216);
        intent.putExtra("outputY", 216);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        act.startActivityForResult(intent, 2003);
    }

    public void onActivityResult(Activity act, int requestCode, int resultCode,
                                 Intent data,
                                 OnResultListener listener){
        // Results are routed by requestCode alone. Whether the listener is called depends on the
        // expected file existing, not on resultCode.
        switch (requestCode){
            case 2001:
                //camera
                if(!TextUtils.isEmpty(cameraImagePath)){
                    File file = new File(cameraImagePath);
                    // The listener fires only if the camera wrote the file. The media scan is
                    // requested either way, so the gallery can index the new image.
                    if(file.isFile()){
                        if(listener != null){
                            listener.onCaptured(cameraImagePath);
                        }
                    }
                    if(act != null){
                        act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                }
                break;
            case 2002:
                //pick picture
                if(data != null){
                    Uri uri = data.getData();
                    if(uri != null){
                        // Converts the returned Uri to a file path. A null or empty path, e.g.
                        // from a document Uri that cannot be mapped, ends this branch with no
                        // callback.
                        String filePath = GetPathFromUri.getInstance().getPath(act, uri);
                        if(!TextUtils.isEmpty(filePath)){
                            File file = new File(filePath);
                            if(file.isFile()){
                                if(listener != null){
                                    listener.onPicked(filePath);
                                }
                            }
                        }
                    }
                }
                break;
            case 2003:
                //crop picture
                if(!TextUtils.isEmpty(cropImagePath)){
                    File file = new File(cropImagePath);
                    if(file.isFile()){
                        if(listener != null){
                            listener.onCropped(cropImagePath);
                        }
                    }
                    if(act != null){
                        act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                }
                break;
        }
    }

    /**
     * Creates cropDirectory if needed, even when name is empty. Returns the absolute path
     * cropDirectory/name.jpg, or null for a null or empty name.
     */
    public static String createImagePath(String name){
        File file = new File(cropDirectory);
        if(!file.exists()){
            file.mkdirs();
        }
        file = !TextUtils.isEmpty(name) ? new File(cropDirectory, name + ".jpg") : null;
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    public boolean isSdCardMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Each callback receives the absolute path of a file that existed when the result was handled.
     */
    public interface OnResultListener{
        void onPicked(String filePath);
        void onCaptured(String filePath);
        void onCropped(String filePath);
    }
}
