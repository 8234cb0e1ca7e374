/*
 * Resolves a content, document or file Uri to a filesystem path that CropImageUtils can open as a
 * File. getPath translates document Uris from the external storage, downloads and media providers
 * into a path or a provider query. Other content Uris are queried directly, and file Uris yield
 * their own path. Every query goes through getDataColumn, which reads the "_data" column of the
 * first row, and any Uri that cannot be mapped yields null.
 */
package com.dornezo.familylocator.component.select_picture;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class GetPathFromUri {

    private static GetPathFromUri instance;

    /**
     * Creates the shared instance lazily on first use. It holds no state, so sharing it is only a
     * convenience.
     */
    public static GetPathFromUri getInstance(){
        if(instance == null){
            synchronized (GetPathFromUri.class){
                if(instance == null){
                    instance = new GetPathFromUri();
                }
            }
        }
        return instance;
    }

    public String getPath(Context context, Uri uri) {
        // Document Uris are checked first because they also use the content scheme and would
        // otherwise be queried directly.
        if(DocumentsContract.isDocumentUri(context, uri)){
            // ExternalStorageProvider
            if(isExternalStorageDocument(uri)){
                String docId = DocumentsContract.getDocumentId(uri);
                // An id such as "primary:DCIM/a.jpg" maps to <external storage root>/DCIM/a.jpg.
                // Ids for other volumes fall through to the final null.
                String[] split = docId.split(":");
                String type = split[0];
                if("primary".equalsIgnoreCase(type)){
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }else if(isDownloadsDocument(uri)){
                String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a numeric row id. A non-numeric id, such as
                // "msf:12" on newer platform versions, maps to null.
                if(!id.matches("\\d+")){
                    return null;
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());
                return getDataColumn(context, contentUri, null, null);
            }else if(isMediaDocument(uri)){
                String docId = DocumentsContract.getDocumentId(uri);
                // An id such as "image:42" selects the images table and row 42. Any other type
                // maps to null.
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri = null;
                if("image".equals(type)){
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }else if("video".equals(type)){
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }else if("audio".equals(type)){
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }else{
                    return null;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[] {split[1]};
                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }else if("content".equalsIgnoreCase(uri.getScheme())){
            // Plain content Uris, such as one returned by the gallery pick intent, are queried for
            // their _data column as they are.
            return getDataColumn(context, uri, null, null);
        }else if("file".equalsIgnoreCase(uri.getScheme())){
            // A file Uri already carries the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns the first row's _data value, or null when the query gives no cursor or no rows. If
     * the provider has no _data column, getColumnIndexOrThrow throws to the caller, and finally
     * still closes the cursor.
     */
    public String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs){
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try{
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        }finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * These three checks identify the system external storage, downloads and media document
     * providers by their fixed authorities.
     */
    public boolean isExternalStorageDocument(Uri uri){
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public boolean isDownloadsDocument(Uri uri){
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
