package com.sylelor;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Temporary image files shared with the camera and the crop screen through the app's FileProvider
 * (res/xml/file_paths: files-path "temp_images/").
 */
public class GSFileUtility {

    /**
     * A new empty file in getFilesDir()/temp_images/ as a content Uri of authority
     * package + ".provider"; null when none can be made.
     */
    public static Uri createTemporaryImageUri(String prefix, String suffix) {
        Context context = GSGameInstance.getSharedInstance().getContext();
        try {
            File dir = new File(context.getFilesDir(), "temp_images");
            dir.mkdirs();
            File file = File.createTempFile(prefix, suffix, dir);
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes the file behind a Uri made by createTemporaryImageUri (FileProvider deletes it).
     */
    public static void deleteFileByUri(Uri uri) {
        GSGameInstance.getSharedInstance().getContext().getContentResolver().delete(uri, null, null);
    }
}
