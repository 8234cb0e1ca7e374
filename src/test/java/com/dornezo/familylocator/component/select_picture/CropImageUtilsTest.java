/*
 * Covers CropImageUtils' three request flows and how results come back through OnResultListener.
 * takePhoto uses request 2001 and shares a FileProvider uri under cropDirectory as the camera's
 * output. cropImage uses 2003, crops that same uri, and writes to a picture_crop_ file. pickImage
 * uses 2002 and turns picked uris into existing file paths. Cancelled results, missing files, http
 * uris and download documents with non-numeric ids produce no callback. A stub Gallery provider
 * answers media queries, and @Before realigns storage paths for the shared singleton.
 */
package com.dornezo.familylocator.component.select_picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.dornezo.familylocator.activity.InformationActivity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CropImageUtilsTest extends AppTest {
    /**
     * A process-wide singleton, so state such as cropDirectory outlives each test.
     */
    private final CropImageUtils crop = CropImageUtils.getInstance();
    /**
     * Each entry is prefixed with the callback that produced it, so order and kind are both
     * checked.
     */
    private final List<String> results = new ArrayList<>();
    private final CropImageUtils.OnResultListener listener = new CropImageUtils.OnResultListener() {
        public void onPicked(String path) { results.add("picked " + path); }
        public void onCaptured(String path) { results.add("captured " + path); }
        public void onCropped(String path) { results.add("cropped " + path); }
    };
    private Activity act;

    /** The device's gallery: answers the _data column of any image row. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before registering the provider; every query, whatever its
         * uri or projection, returns one row with this path.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void mountedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // cropDirectory and FileProvider's roots are fixed on first use in the test JVM, while each
        // test gets its own external storage folder: line them up again.
        ShadowEnvironment.setExternalStorageDirectory(new File(CropImageUtils.cropDirectory).getParentFile().getParentFile().toPath());
        // FileProvider keeps its per-authority path roots in the static sCache; clearing it makes
        // the roots be read again against the current storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        act = Robolectric.buildActivity(InformationActivity.class).setup().get();
    }

    /**
     * Pops the next intent started for a result and checks it used the expected request code.
     */
    private Intent started(int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    @Test
    public void cameraThenCropHandBackTheirFiles() throws Exception {
        crop.takePhoto(act);
        Intent camera = started(2001);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shared = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera receives a content uri from the app's FileProvider, not a file uri.
        assertEquals("familylocator.maps.friendslocator.provider", shared.getAuthority());
        // The shared uri's last segment is the photo's file name inside cropDirectory.
        File photo = new File(CropImageUtils.cropDirectory, shared.getLastPathSegment());
        // A cancelled capture gives no callback.
        crop.onActivityResult(act, 2001, Activity.RESULT_CANCELED, null, listener);
        assertTrue(results.isEmpty());
        // The file does not exist yet; creating it stands in for the camera writing there, since
        // the OK result carries no data.
        assertTrue(photo.createNewFile());
        crop.onActivityResult(act, 2001, Activity.RESULT_OK, null, listener);
        assertEquals(Arrays.asList("captured " + photo.getPath()), results);

        crop.cropImage(act, photo.getPath());
        Intent cropping = started(2003);
        assertEquals("com.android.camera.action.CROP", cropping.getAction());
        // The crop input is the same content uri that was handed to the camera.
        assertEquals(shared, cropping.getData());
        File cropped = new File(((Uri) cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // For example, picture_X.jpg is cropped to picture_crop_X.jpg.
        assertEquals(photo.getName().replace("picture_", "picture_crop_"), cropped.getName());
        assertTrue(cropped.createNewFile());
        crop.onActivityResult(act, 2003, Activity.RESULT_OK, null, listener);
        assertEquals("cropped " + cropped.getPath(), results.get(1));
    }

    @Test
    public void pickedImageResolvesGalleryAndFileUrisToExistingFiles() throws Exception {
        File image = new File(act.getCacheDir(), "pick.jpg");
        assertTrue(image.createNewFile());
        Gallery.path = image.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        crop.pickImage(act);
        assertEquals(Intent.ACTION_PICK, started(2002).getAction());
        // The gallery uri resolves through _data to the existing image and the file uri to itself;
        // the missing gone.jpg and the http uri produce nothing, so two results remain.
        for (Uri picked : new Uri[]{Uri.parse("content://media/external/images/media/42"), Uri.fromFile(image),
                Uri.fromFile(new File(act.getCacheDir(), "gone.jpg")), Uri.parse("http://x/y.jpg")}) {
            crop.onActivityResult(act, 2002, Activity.RESULT_OK, new Intent().setData(picked), listener);
        }
        assertEquals(Arrays.asList("picked " + image.getPath(), "picked " + image.getPath()), results);
        // An empty path yields no image path.
        assertNull(CropImageUtils.createImagePath(""));
    }

    @Test
    public void pickedDownloadWithNonNumericIdIsIgnored() {
        ProviderInfo docs = new ProviderInfo();
        docs.packageName = act.getPackageName();
        docs.name = "Downloads";
        docs.authority = "com.android.providers.downloads.documents";
        // Registers a provider for the downloads documents authority with the documents-provider
        // interface filter, so the picked uri can be seen as a document of that provider.
        shadowOf(act.getPackageManager()).addOrUpdateProvider(docs);
        shadowOf(act.getPackageManager()).addIntentFilterForProvider(new ComponentName(docs.packageName, docs.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The document id msf:12 is not numeric; the test expects no callback for it.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A12");
        crop.onActivityResult(act, 2002, Activity.RESULT_OK, new Intent().setData(picked), listener);
        assertTrue(results.isEmpty());
    }
}
