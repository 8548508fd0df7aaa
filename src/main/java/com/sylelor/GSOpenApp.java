/*
 * Opens external apps for sharing from the game. It checks the installed package list for specific
 * messaging and photo apps, sends text to them with explicit or URL-scheme intents, opens the SMS
 * app, and shares an image through the system chooser. Image sharing has two steps: share stores
 * the path and checks write-storage permission, then goShare runs at once or later from
 * onPermissionsGranted. The check-and-share methods return whether the target app is installed,
 * not whether sharing worked.
 */
package com.sylelor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.godgame.ToolBox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSOpenApp {

    /**
     * Holds the image path between share and goShare so it survives the permission request. A
     * later share call overwrites it.
     */
    private static String mSavePath = "";
    private static String TAG = "GS_OPEN_APP_TAG";
    /**
     * Status strings, each equal to its own name.
     */
    public static String GS_OPEN_APP_IMAGE_NOT_FIND = "GS_OPEN_APP_IMAGE_NOT_FIND";
    public static String GS_OPEN_APP_ERROR = "GS_OPEN_APP_ERROR";
    public static String GS_OPEN_APP_CANCEL = "GS_OPEN_APP_CANCEL";
    public static String GS_OPEN_APP_SUCCESSFUL = "GS_OPEN_APP_SUCCESSFUL";
    
    /**
     * Collects every installed package name into a set and tests for one name. The other install
     * checks repeat this scan with their own package names.
     */
    private static boolean isWhatAppInstalled() {
        Activity context = GSGameInstance.getSharedInstance().getActivity();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> installedApplications = 
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        Set<String> packageNames = new HashSet<String>();
        for (ApplicationInfo info : installedApplications) {
            packageNames.add(info.packageName);
        }
        return packageNames.contains("com.whatsapp");
    }
    
    private static boolean shareMessageByWhatsapp(final String message)
    {
        final Activity context = GSGameInstance.getSharedInstance().getActivity();
        boolean isIns = isWhatAppInstalled();

        if (isIns) {
            // The result reflects only the install check. The intent is started inside the
            // runnable.
            GSGameInstance.getSharedInstance().runOnUIThread(
                    new Runnable() 
                    {
                        public void run() {
                            // Targets the app's contact picker component directly, with the
                            // message as a plain-text extra.
                            ComponentName comp = new ComponentName(
                                    "com.whatsapp",
                                    "com.whatsapp.ContactPicker");
                            Intent intent = new Intent();
                            intent.setComponent(comp);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                   message);
                            context.startActivity(intent);
                        }
            });
        }
        return isIns;
    }
    
    /**
     * The install check only gates the image flow. The image itself goes through share, which
     * opens the system chooser instead of this app.
     */
    private static boolean sharePhotoByWhatsapp(final String paths) {
        boolean isIns = isWhatAppInstalled();

        if (isIns) {
            share(paths);
        }
        return isIns;
    }
    
    private static boolean isLineInstalled() {
        Activity context = GSGameInstance.getSharedInstance().getActivity();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> installedApplications = 
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        Set<String> packageNames = new HashSet<String>();
        for (ApplicationInfo info : installedApplications) {
            packageNames.add(info.packageName);
        }
        return packageNames.contains("jp.naver.line.android");
    }
    
    private static boolean shareMessageByLine(final String message)
    {
        final Activity context = GSGameInstance.getSharedInstance().getActivity();
        boolean isIns = isLineInstalled();

        if (isIns) {
            GSGameInstance.getSharedInstance().runOnUIThread(
                    new Runnable() {
                        public void run() {
                            String urlScheme = "line://msg/text/%s";
                            String urlString = String.format(urlScheme, Uri.encode(message));
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                        }
            });
        }
        return isIns;
    }

    private static boolean sharePhotoByLine(final String paths) {
        boolean isIns = isLineInstalled();

        if (isIns) {
            share(paths);
        }
        return isIns;
    }
    
    private static boolean openLineOfficialAccount()
    {
        final Activity context = GSGameInstance.getSharedInstance().getActivity();
        boolean isIns = isLineInstalled();

        if (isIns) {
            GSGameInstance.getSharedInstance().runOnUIThread(
                    new Runnable() {
                        public void run() {
                            String id = "@exampleofficial";
                            // Puts the account id into the profile URL with replace instead of
                            // format, so no other format specifiers are interpreted.
                            String urlString = "line://ti/p/%s".replace("%s", id);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                        }
            });
        }
        return isIns;
    }
    
    private static boolean isInstagramInstalled() {
        Activity context = GSGameInstance.getSharedInstance().getActivity();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> installedApplications = 
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        Set<String> packageNames = new HashSet<String>();
        for (ApplicationInfo info : installedApplications) {
            packageNames.add(info.packageName);
        }
        return packageNames.contains("com.instagram.android");
    }

    private static boolean sharePhotoByInstagram(final String paths) {
        boolean isIns = isInstagramInstalled();

        if (isIns) {
            share(paths);
        }
        return isIns;
    }
    
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static void openSMSApp()
    {
        GSGameInstance.getSharedInstance().runOnUIThread(
                new Runnable() {
                    public void run() {
                        final Activity context = GSGameInstance.getSharedInstance().getActivity();
                        // KITKAT is API 19. From that level the MMS/SMS type intent is tried
                        // first. If no activity handles it, a plain-text send intent is tried
                        // instead, aimed at the default SMS app when one exists and otherwise open
                        // to any app that accepts it. Any other failure is logged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // At least KitKat
                            try {
                                Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                                sendIntent.setType("vnd.android-dir/mms-sms");
                                context.startActivity(sendIntent);
                            } catch (ActivityNotFoundException ex){
                                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");

                                if (defaultSmsPackageName != null)//Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
                                {
                                    sendIntent.setPackage(defaultSmsPackageName);
                                }
                                    context.startActivity(sendIntent);
                            }
                            catch(Exception e){
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        }
                        else {
                            // Before KitKat the same intent is started with no fallback and no
                            // catch.
                            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                            sendIntent.setType("vnd.android-dir/mms-sms");
                            context.startActivity(sendIntent);
                        }
                    }
        });
        
    }
    
    /**
     * Stores the path first, because both branches end in goShare reading mSavePath. Without the
     * permission, the request runs on the UI thread with the WRITE_EXTERNAL_STORAGE ordinal, 7, as
     * its request code. Sharing then resumes only if onPermissionsGranted is called later.
     */
    public static void share(String paths) {
        mSavePath = paths;
        final Activity context = GSGameInstance.getSharedInstance().getActivity();
        final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(context, perms)) {
            goShare();
        } else {
            GSGameInstance.getSharedInstance().runOnUIThread(
                    new Runnable() 
                    {
                        public void run() 
                        {
                            EasyPermissions.requestPermissions(context,
                                      context.getString(R.string.permission_write_external_storage_ask),
                                      GSPermissionEnum.WRITE_EXTERNAL_STORAGE.ordinal(), perms);
                        }
                    });
        }
    }
    
    /**
     * Decodes the image, rewrites it as a PNG in a temp folder, builds a shareable URI and opens a
     * chooser. Failures are logged, and the chooser is skipped when no URI was made.
     */
    public static void goShare()
    {
        GSGameInstance.getSharedInstance().runOnUIThread(
            new Runnable() {
                public void run() {
                    try {
                        final Context context = GSGameInstance.getSharedInstance().getContext();
                        final Context activity = GSGameInstance.getSharedInstance().getActivity();
                        final Bitmap bmpImage = BitmapFactory.decodeFile(mSavePath);

                        Uri uri = null;

                        try {
                            File file = null;
                            try {
                                String path = "";
                                // M is API 23. API 24 and up write into the app's files directory
                                // and share through a FileProvider. API 23 and lower write to the
                                // external storage root and share a file URI.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    path = activity.getFilesDir().getAbsolutePath();
                                } else {
                                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                }
                                File picturePath = new File(path + "/temp_images/");
                                if (!picturePath.exists()) {
                                    picturePath.mkdirs();
                                }

                                // createTempFile reserves a unique name of the form
                                // to-share<number>.png. Deleting the file keeps only the name, and
                                // the stream below creates the file again.
                                file = File.createTempFile("to-share", ".png", picturePath);
                                file.delete();
                            } catch (Exception e) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }

                            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                // PNG is lossless, so the quality argument of 90 has no effect on
                                // the output.
                                bmpImage.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                            }

                            try {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    // The authority is the package name plus ".provider", which
                                    // must match a provider declared for this app.
                                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                                } else {
                                    uri = Uri.fromFile(file);
                                }
                            } catch (Exception e) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
                        } catch (Exception e) {
                            Log.d(TAG, e.getLocalizedMessage());
                        }

                        if (uri != null) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/*");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            // Lets the receiving app read the content URI without holding storage
                            // permission of its own.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.gsopenapp_select_app)));
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                }
        });
    }
    
    /**
     * Shares the path saved by the earlier share call.
     */
    public static void onPermissionsGranted(int requestCode, List<String> perms) {
        GSGameInstance.getSharedInstance().getActivity().onWindowFocusChanged(true);
        goShare();
    }

    public static void onPermissionsDenied(int requestCode, List<String> perms) {
        final Activity act = GSGameInstance.getSharedInstance().getActivity();
        act.onWindowFocusChanged(true);
        // A permanently denied permission can't be requested again, so the user is sent to the app
        // settings dialog. Otherwise a short toast explains the denial.
        if (EasyPermissions.somePermissionPermanentlyDenied(act, perms)) {
            AppSettingsDialog appSettingsDialog = new AppSettingsDialog.Builder(act).build();
            appSettingsDialog.show();
        } else {
            String denied = act.getString(R.string.permission_share_photo_denied);
            Toast.makeText(act, denied, Toast.LENGTH_SHORT).show();
        }
    }
}
