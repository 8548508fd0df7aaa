/*
 * Shows native date, country-code and photo pickers for the game and hands each result back to the
 * game through the native methods at the end of the class. The country and photo pickers share one
 * context menu on the GL surface view. A show method stores selectType and opens the menu, then
 * onCreateContextMenu fills it and onContextItemSelected acts on the chosen item, so the host
 * activity must forward those two callbacks and onActivityResult to this class. A photo goes from
 * the camera or the album through onActivityResult, sometimes through a crop screen, and becomes
 * JPEG bytes. startUploadPhotoImage then either passes them to the game as Base64 or posts them
 * over HTTP on a worker thread. Dialogs are built on the UI thread and native callbacks run on the
 * GL thread.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.godgame.ToolBox.GameRandom;
import com.godgame.ToolBox.R;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class GSPickers {
    /**
     * Picks what the shared context menu shows: onCreateContextMenu and onContextItemSelected
     * branch only on GS_PICK_COUNTRY and GS_PICK_PHOTO. valueOf maps ints by declaration order: 0
     * none, 1 date, 2 country, 3 photo.
     */
    public enum GSPickersType {
        GS_NULL,
        GS_PICK_DATE,            // 開啟日期選擇器
        GS_PICK_COUNTRY,         // 開啟國碼選擇表
        GS_PICK_PHOTO;           // 開啟相片選擇器

        /**
         * Any int outside 0..3, including negatives, becomes GS_NULL. Reordering or inserting
         * constants changes which int selects which picker.
         */
        public static GSPickersType valueOf(int pickersType) {
            GSPickersType type;
            try {
                type = GSPickersType.values()[pickersType];
            } catch (ArrayIndexOutOfBoundsException e) {
                type = GSPickersType.GS_NULL;
            }
            return type;
        }
    };

    /**
     * Here GS_NULL is declared last, so valueOf maps 0 to the date picker, 1 to the country table,
     * and 2 or any int outside 0..2 (a negative index also throws ArrayIndexOutOfBoundsException)
     * to GS_NULL.
     */
    public enum GSPickersMessage {
        GS_SHOW_DATE_PICKER,        // 開啟日期選擇器
        GS_VERIFY_OPEN_COUNTRY,     // 開啟國碼選擇表
        GS_NULL;

        public static GSPickersMessage valueOf(int message) {
            GSPickersMessage pickerMessage;
            try {
                pickerMessage = GSPickersMessage.values()[message];
            } catch (ArrayIndexOutOfBoundsException e) {
                pickerMessage = GSPickersMessage.GS_NULL;
            }
            return pickerMessage;
        }
    };

    /**
     * Request codes given to startActivityForResult and matched in the onActivityResult switch.
     * They must not collide with other request codes the host activity forwards here, or the wrong
     * branch will run.
     */
    public static final int ACTIVITY_PHOTO_ALBUM_CODE = 0x10312000;     // 相簿ActivityCode
    public static final int ACTIVITY_PHOTO_CAMERA_CODE = 0x10312001;    // 相機ActivityCode
    public static final int ACTIVITY_PHOTO_CROP_CODE = 0x10312002;      // 圖片裁切ActivityCode

    public static final int ACTIVITY_IMAGE_TO_WEB_BASIC = 0x10312010;   // 選擇圖片，上傳到webView，使用最基本的input file，不需Local的js
    public static final int ACTIVITY_IMAGE_TO_WEB_JS = 0x10312011;      // 選擇圖片，上傳到webView，使用input file + base64 data URI 的js

    /**
     * Used as both width and height, so profile photos always end up as a 256x256 square. It is
     * also the maximum size passed to the crop screen.
     */
    private static final int PHOTO_BITMAP_WIDTH = 256;                  // 預設的圖片大小
    /**
     * The longer edge of an image sent to the web view is scaled up or down to exactly this many
     * pixels.
     */
    private static final int WEB_UPLOAD_BITMAP_WIDTH = 1024;            // 網頁上傳預設最長邊

    /**
     * Written by each show method and read later by the context-menu callbacks, so the most recent
     * show call decides what the menu contains and how a selection is handled.
     */
    private static GSPickersType selectType = GSPickersType.GS_NULL;    //決定要產生哪種Picker
    /**
     * Read by startUploadPhotoImage: true hands the JPEG to the game as Base64, false posts it to
     * s_PhotoUploadUrl. showPhotoPicker and showPhotoPickerCallback each reset it.
     */
    private static boolean s_photoPickerNeedCallback = false;           //挑選照片是否回Callback

    /**
     * Temporary file the camera is asked to write into. It is also the crop source, and
     * clearAllImageUri deletes it.
     */
    private static Uri s_inputImageUri;                                 //原始像片Uri
    /**
     * Crop destination created by showImageCrop and decoded when the crop result arrives.
     */
    private static Uri s_outImageUri;                                   //裁切後像片Uri

    private static String s_ImageUploadToWebViewUrl = "https://www.photo-upload.example/personalpage/upload_pic_bug.php";

    /**
     * Filled by String.format with the session key for %s and a random number for %d. A URL set
     * through setCustomUploadURL goes through the same call, so a mismatched conversion throws
     * inside the upload try block and leads to the failure dialog.
     */
    private static String s_PhotoUploadUrl = "https://www.photo-upload.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";

    /**
     * Three states: -1 not yet checked, 0 checked and no FileProvider found (or the check threw),
     * 1 found. The value decides whether album photos go through the crop screen.
     */
    private static int s_haveFileProvider = -1;

    /**
     * Read only when an upload thread builds its request, so the change affects later uploads.
     */
    public static void setCustomUploadURL(String url) {
        s_PhotoUploadUrl = url;
    }

    public static void setCustomUploadToWebViewURL(String url) {
        s_ImageUploadToWebViewUrl = url;
    }

    /**
     * birthTimeString must be Unix seconds in decimal. Long.parseLong throws on anything else, and
     * that happens on the UI thread.
     */
    public static void showDatePicker(final String birthTimeString) {
        selectType = GSPickersType.GS_PICK_DATE;
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {// 只有可以在MainThread改UI
            @Override
            public void run() {
                // 取出舊資料的生日
                final Calendar calendar = Calendar.getInstance();
                // Seconds become milliseconds for Calendar; for example "86400" gives 86400000 ms,
                // which is shown as a date in the device's time zone.
                final long timeMills = Long.parseLong(birthTimeString) * 1000;
                calendar.setTimeInMillis(timeMills);

                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog
                // uses, so no adjustment is needed.
                int monthOfYear = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                Context context = GSGameInstance.getSharedInstance().getContext();

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    // 完成後的callback
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        final Calendar calendar = Calendar.getInstance();
                        // set() changes only year, month and day, so the returned time keeps the
                        // current time of day. The value is then divided by 1000 back to seconds.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                datePickerChange(Long.toString(calendar.getTimeInMillis() / 1000));//換羅輯的Thread
                            }
                        });
                    }
                };

                DatePickerDialog datePickerDialog = new DatePickerDialog(context, listener, year, monthOfYear, dayOfMonth) {
                    // Clamps the selection to the range from the date 100 years before today up to
                    // today. For today Y-M-D, scrolling to year Y-101 re-inits the picker at
                    // Y-100-M-D, and re-init passes this as the listener so clamping goes on.
                    public void onDateChanged(DatePicker picker, int year, int month, int day) {
                        Calendar today = Calendar.getInstance(); // 現在
                        Calendar minAvailableDate = Calendar.getInstance(); // 最舊可用日
                        minAvailableDate.set(today.get(Calendar.YEAR) - 100,
                                today.get(Calendar.MONTH),
                                today.get(Calendar.DAY_OF_MONTH));

                        Calendar selectDate = Calendar.getInstance();
                        selectDate.set(year, month, day);

                        // All three calendars come from getInstance a few milliseconds apart and
                        // keep that time of day, so choosing today itself can compare as after
                        // today; the picker is then re-initialised to the same date.
                        if (selectDate.compareTo(minAvailableDate) == -1) { // selectDate
                            // before
                            // minAvailableDate
                            picker.init(minAvailableDate.get(Calendar.YEAR), minAvailableDate.get(Calendar.MONTH), minAvailableDate.get(Calendar.DAY_OF_MONTH), this);
                        } else if (selectDate.compareTo(today) == 1) {// selectDate
                            // after
                            // today
                            picker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
                        }
                    }
                };
                datePickerDialog.show();
            }
        });
    }

    /**
     * Only opens the menu and does nothing if the view or activity is missing. The item list is
     * built in onCreateContextMenu from the country menu resource.
     */
    public static void showCountryPicker() {
        selectType = GSPickersType.GS_PICK_COUNTRY;
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {// 只有可以在MainThread改UI
            @Override
            public void run() {
                GLSurfaceView glsview = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();
                if (glsview != null && activity != null) {
                    activity.openContextMenu(glsview); //這行會觸發onCreateContextMenu
                }
            }
        });
    }

    public static void showPhotoPicker() {
        selectType = GSPickersType.GS_PICK_PHOTO;
        // Selects the HTTP upload path for the picked photo instead of the Base64 callback.
        s_photoPickerNeedCallback = false;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Lazy one-time lookup done on the UI thread. The flag is set to 0 first, so an
                // exception, including a null providers array in the loop, leaves 0 and the check
                // is never repeated.
                if (s_haveFileProvider == -1) {
                    s_haveFileProvider = 0;
                    Context context = GSGameInstance.getSharedInstance().getContext();

                    try {
                        String appPackageName;
                        String fileProviderName = "android.support.v4.content.FileProvider";

                        appPackageName = context.getPackageName();
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName, PackageManager.GET_PROVIDERS);

                        ProviderInfo[] providerInfo = packageInfo.providers;
                        for (ProviderInfo provider: providerInfo) {
                            // Compares each provider declared in this app's manifest with the
                            // support-library FileProvider class name; the first match sets 1.
                            if (provider.name.equals(fileProviderName)) {
                                s_haveFileProvider = 1;
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                GLSurfaceView glsview = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();
                if (glsview != null && activity != null) {
                    activity.openContextMenu(glsview); //這行會觸發onCreateContextMenu
                }
            }
        });
    }

    // 回傳Base64給遊戲
    public static void showPhotoPickerCallback() {
        // Same menu as showPhotoPicker, but the final JPEG is returned to the game as Base64
        // through setPlayerPhotoBase64String instead of being uploaded.
        selectType = GSPickersType.GS_PICK_PHOTO;
        s_photoPickerNeedCallback = true;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Same one-time check as in showPhotoPicker; whichever method runs first decides
                // the flag for both.
                if (s_haveFileProvider == -1) {
                    s_haveFileProvider = 0;
                    Context context = GSGameInstance.getSharedInstance().getContext();

                    try {
                        String appPackageName;
                        String fileProviderName = "android.support.v4.content.FileProvider";

                        appPackageName = context.getPackageName();
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName, PackageManager.GET_PROVIDERS);

                        ProviderInfo[] providerInfo = packageInfo.providers;
                        for (ProviderInfo provider: providerInfo) {
                            if (provider.name.equals(fileProviderName)) {
                                s_haveFileProvider = 1;
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                GLSurfaceView glsview = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();
                if (glsview != null && activity != null) {
                    activity.openContextMenu(glsview); //這行會觸發onCreateContextMenu
                }
            }
        });
    }

    // Activity onActivityResult 的回傳值
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each case matches one of the request codes above; any other code falls through to
        // default and is ignored.
        final Activity activity = GSGameInstance.getSharedInstance().getActivity();

        switch (requestCode) {
            case ACTIVITY_PHOTO_CAMERA_CODE: // 拍照進來
                if (resultCode == Activity.RESULT_OK) {
                    // Some camera apps return a small bitmap in the "data" extra instead of
                    // writing to EXTRA_OUTPUT. That bitmap is uploaded directly with no crop step.
                    // Without it, the full photo at s_inputImageUri goes to the crop screen.
                    if (data != null) {
                        Bundle bundleData = data.getExtras();
                        /*some device no require crop but only getExtras*/

                        if (bundleData != null && bundleData.get("data") != null) {
                            Bitmap bm = (Bitmap) bundleData.get("data");

                            if (bm != null) {
                                ByteArrayOutputStream bmp = new ByteArrayOutputStream();
                                // createScaledBitmap ignores aspect ratio, so a 160x120 thumbnail
                                // is stretched to 256x256 before JPEG encoding.
                                getScaledPhotoBitmapByteArray(bm, bmp, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
                                bm.recycle();
                                startUploadPhotoImage(bmp);
                                try {
                                    bmp.close();
                                } catch (IOException e)  {
                                }
                            }

                            // The camera did not use the EXTRA_OUTPUT file in this case, so the
                            // temporary files are deleted right away.
                            GSPickers.clearAllImageUri();
                        } else if (s_inputImageUri != null) {
                            GSPickers.showImageCrop(s_inputImageUri);
                        }
                    } else if (s_inputImageUri != null) {
                        showImageCrop(s_inputImageUri);
                    }
                } else {
                    // The camera was cancelled or failed; the unused temporary file is deleted.
                    GSPickers.clearAllImageUri();
                }
                break;
            case ACTIVITY_PHOTO_ALBUM_CODE: // 相簿進來
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            Uri selectedImage = data.getData();
                            // With a FileProvider the selected content Uri goes straight to the
                            // crop screen, and the upload happens in the crop case. Without one
                            // the image is decoded here and uploaded uncropped.
                            if (s_haveFileProvider == 1) {
                                GSPickers.showImageCrop(selectedImage);
                            } else {
                                // Asks the content resolver for the file-system path in the
                                // MediaStore DATA column, so that BitmapFactory can decode from a
                                // path.
                                String[] filePaths = {MediaStore.Images.Media.DATA};
                                Cursor c = activity.getContentResolver().query(selectedImage, filePaths, null, null, null);
                                String imageFilePath = null;
                                if (c != null) {
                                    try {
                                        int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                        c.moveToFirst();
                                        imageFilePath = c.getString(columnIndex);
                                    } catch (Exception e) {
                                        // No data column or no row: the Uri's own path is tried below.
                                    } finally {
                                        c.close();
                                    }
                                }

                                if (imageFilePath == null) {
                                    imageFilePath = selectedImage.getPath();
                                }

                                // Two passes: the first reads only the bounds, the second decodes
                                // with a power-of-two sample size. If the path is unreadable, the
                                // bounds stay -1, the sample size is 1 and decodeFile returns
                                // null, which leads to the stream fallback.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imageFilePath, options);
                                options.inJustDecodeBounds = false;
                                // For a 3000x2000 photo this gives 4 (see getBitmapInSampleSize),
                                // so about 750x500 is decoded instead of the full image.
                                options.inSampleSize = getBitmapInSampleSize(options.outWidth, options.outHeight, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
                                Bitmap bm = BitmapFactory.decodeFile(imageFilePath, options);

                                if (bm == null) {
                                    // The stream fallback decodes at full size without sampling.
                                    // It covers Uris with no readable file path.
                                    try (InputStream in = activity.getContentResolver().openInputStream(selectedImage)) {
                                        bm = BitmapFactory.decodeStream(in);
                                    }
                                }

                                if (bm != null) {
                                    ByteArrayOutputStream bmp = new ByteArrayOutputStream();
                                    // Whatever size was decoded, the result is scaled to a 256x256
                                    // JPEG at quality 80.
                                    getScaledPhotoBitmapByteArray(bm, bmp, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
                                    bm.recycle();
                                    startUploadPhotoImage(bmp);
                                    try {
                                        bmp.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case ACTIVITY_PHOTO_CROP_CODE: // 裁切
                // The crop output is read from s_outImageUri. If that Uri is null, getPath throws
                // and the catch only prints the stack trace.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String imageFilePath;
                        Uri imageUri = s_outImageUri;
                        imageFilePath = imageUri.getPath();

                        Bitmap bm = BitmapFactory.decodeFile(imageFilePath);
                        if (bm == null) {
                            try (InputStream in = activity.getContentResolver().openInputStream(imageUri)) {
                                bm = BitmapFactory.decodeStream(in);
                            }
                        }
                        if (bm != null) {
                            // EXIF orientation is read from the file path, so a bitmap decoded
                            // through the stream fallback is rotated only if that path is also
                            // readable.
                            bm = imageOreintationValidator(bm, imageFilePath);
                            ByteArrayOutputStream bmp = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 80, bmp);
                            bm.recycle();
                            startUploadPhotoImage(bmp);
                            try {
                                bmp.close();
                            } catch (IOException e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after success, failure and cancel alike, so both temporary files are
                // removed once the crop flow ends.
                GSPickers.clearAllImageUri();
                break;
            case ACTIVITY_IMAGE_TO_WEB_BASIC:
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The basic web upload is handled entirely by GSWebView; nothing happens
                        // here if no shared web view exists.
                        if (GSWebView.getSharedInstance() != null) {
                            GSWebView.getSharedInstance().uploadImageToWebViewCallbackBasic(requestCode, resultCode, data);
                        }
                    }
                }
                break;
            case ACTIVITY_IMAGE_TO_WEB_JS:
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            Uri selectedImage = data.getData();

                            String[] filePaths = {MediaStore.Images.Media.DATA};
                            Cursor c = activity.getContentResolver().query(selectedImage, filePaths, null, null, null);
                            String imageFilePath = null;
                            if (c != null) {
                                try {
                                    int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    c.moveToFirst();
                                    imageFilePath = c.getString(columnIndex);
                                } catch (Exception e) {
                                    // No data column or no row: the Uri's own path is tried below.
                                } finally {
                                    c.close();
                                }
                            }

                            if (imageFilePath == null) {
                                imageFilePath = selectedImage.getPath();
                            }

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imageFilePath, options);
                            options.inJustDecodeBounds = false;
                            // Sampling keeps both sides at least 1024 where possible, and the
                            // exact resize below then sets the final size.
                            options.inSampleSize = getBitmapInSampleSize(options.outWidth, options.outHeight, WEB_UPLOAD_BITMAP_WIDTH, WEB_UPLOAD_BITMAP_WIDTH);
                            Bitmap bm = BitmapFactory.decodeFile(imageFilePath, options);

                            if (bm == null) {
                                try (InputStream in = activity.getContentResolver().openInputStream(selectedImage)) {
                                    bm = BitmapFactory.decodeStream(in);
                                }
                            }

                            if (bm != null) {
                                // force scale up/down to max 1024
                                int previewHeight = bm.getHeight();
                                int previewWidth = bm.getWidth();
                                float widthRatio = WEB_UPLOAD_BITMAP_WIDTH / ((float)previewWidth);
                                float heightRatio = WEB_UPLOAD_BITMAP_WIDTH / ((float)previewHeight);
                                // The smaller ratio makes the longer edge exactly 1024. For
                                // 3000x2000 the sample size is 1, the ratios are 0.3413 and 0.512,
                                // and the result is 1024x683. Images smaller than 1024 are scaled
                                // up the same way.
                                float scaleRatio = (widthRatio < heightRatio) ? widthRatio : heightRatio;

                                ByteArrayOutputStream bmp = new ByteArrayOutputStream();
                                getScaledPhotoBitmapByteArray(bm, bmp, Math.round(previewWidth * scaleRatio), Math.round(previewHeight * scaleRatio));
                                bm.recycle();
                                startUploadImageToWebView(bmp);
                                try {
                                    bmp.close();
                                } catch (IOException e) {
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // 上下文選單回調
    public static void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();
        Context context = GSGameInstance.getSharedInstance().getContext();

        // The country menu titles come as "REGION,code". The loop below rewrites each one to the
        // localized country name followed by "(+code)".
        if (selectType == GSPickersType.GS_PICK_COUNTRY) { // 國碼
            activity.getMenuInflater().inflate(R.menu.godgame_phone_countrycode_menu, menu);

            // For this one device model an extra item with order 853 and title "MO,853" is added
            // before the loop, so it is rewritten like the inflated items.
            if (Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("SM-N9208")) {
                menu.add(0, 0, 853, "MO,853");
            }

            Locale displayLocale = null;

            for (int index = 0; index < menu.size(); index++) {
                MenuItem menuItem = menu.getItem(index);
                String titleWithKey = menuItem.getTitle().toString();
                // Splits on commas and whitespace. Token 0 builds a Locale with the device
                // language, and token 1 completes the title; a one-token title stays unchanged and
                // any further tokens are ignored.
                String[] splitCountryKey = titleWithKey.split("[,\\s]+");
                for (int keyIndex = 0; keyIndex < splitCountryKey.length; keyIndex++) {
                    if (keyIndex == 0) {
                        displayLocale = new Locale(Locale.getDefault().getLanguage(), splitCountryKey[keyIndex]);
                    } else if (keyIndex == 1) {
                        String displayCountry = displayLocale.getDisplayCountry();
                        // For "MO,853" the title becomes the device-language name of region MO
                        // followed by "(+853)". This rewritten text is what onContextItemSelected
                        // later passes to the game.
                        menuItem.setTitle(String.format("%s(+%s)", displayCountry, splitCountryKey[keyIndex]));
                    }
                }
            }
        } else if (selectType == GSPickersType.GS_PICK_PHOTO) {
            activity
                    .getMenuInflater()
                    .inflate(R.menu.godgame_upload_source_menu, menu);

            // Item 0 (camera) stays in the menu but is disabled on devices that lack the camera
            // feature.
            boolean isDeviceSupportCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (!isDeviceSupportCamera) {
                menu.getItem(0).setEnabled(false);
            }
            // Titles are set by position, while onContextItemSelected switches on getOrder, so the
            // menu resource must give the camera item order 0 and the album item order 1.
            menu.getItem(0).setTitle(GSNativeMethod.getNativeLocalizedString("拍攝照片(建議橫向拍攝)"));
            menu.getItem(1).setTitle(GSNativeMethod.getNativeLocalizedString("從手機相片圖庫中選取"));
        }
    }

    // 從上下文選單中選了某項之後的回調
    public static boolean onContextItemSelected(MenuItem item) {
        if (item != null)
        {
            // 國碼
            if (selectType == GSPickersType.GS_PICK_COUNTRY) {
                // The whole rewritten title, for example "name(+853)", is sent to the game, not
                // just the code.
                final String countryString = item.getTitle().toString();
                GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GSPickers.countryChange(countryString);
                    }
                });

                return true;
            } else if (selectType == GSPickersType.GS_PICK_PHOTO) {
                Activity activity = GSGameInstance.getSharedInstance().getActivity();
                switch (item.getOrder()) {
                    case 0:   //照相機

                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The temporary file is created before launch and kept for the crop step.
                        // If it cannot be created, no EXTRA_OUTPUT is set, and Android camera apps
                        // then return a small bitmap in the "data" extra, which the camera case
                        // uploads directly.
                        s_inputImageUri = GSFileUtility.createTemporaryImageUri("inPicture", ".jpg");
                        if (s_inputImageUri != null) {
                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, s_inputImageUri);
                        }
                        try {
                            activity.startActivityForResult(intentCamera, ACTIVITY_PHOTO_CAMERA_CODE);
                        } catch (Exception e) {
                            // A failed launch is only logged; s_inputImageUri stays set until a
                            // later clearAllImageUri call.
                            Log.d("GSPickers", e.getLocalizedMessage());
                        }

                        return true;

                    case 1:   //從相簿選
                        Intent imagePickerIntent = new Intent(android.content.Intent.ACTION_GET_CONTENT).setType("image/*");
                        activity.startActivityForResult(imagePickerIntent, ACTIVITY_PHOTO_ALBUM_CODE);
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the same non-cancelable success or failure alert that the upload thread shows, on the
     * UI thread, with one localized confirm button that only closes it.
     */
    public void showUploadResultDialog(final boolean isSuccessful) {

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {// 只有可以在MainThread改UI
            @Override
            public void run() {
                Context context = GSGameInstance.getSharedInstance().getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.setButton(AlertDialog.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message) null);
                if (isSuccessful) {
                    alert.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
                } else {
                    alert.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
                }
                alert.show();
            }
        });
    }

    /**
     * Creates the destination file and stores it in s_outImageUri before launching, because the
     * crop result case reads it from there. The crop is square and at most 256x256. It returns
     * false, after logging, if creating the file or launching throws.
     */
    private static boolean showImageCrop(Uri sourceUri) {
        boolean isResult = true;

        try {
            Uri destinationUri = GSFileUtility.createTemporaryImageUri("outPicture", ".jpg");
            s_outImageUri = destinationUri;
            Crop.of(sourceUri, destinationUri).asSquare().withMaxSize(PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH).start(GSGameInstance.getSharedInstance().getActivity(), ACTIVITY_PHOTO_CROP_CODE);
        } catch (Exception e) {
            isResult = false;
            Log.d("GSPickers", e.getLocalizedMessage());
        }

        return isResult;
    }

    /**
     * Only the three pure rotations are applied; normal, flipped and unknown orientations, and an
     * unreadable file, return the input bitmap unchanged.
     */
    private static Bitmap imageOreintationValidator(Bitmap bitmap, String path) {
        int orientation;
        Bitmap bitmapResult;

        try {
            ExifInterface ei = new ExifInterface(path);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmapResult = rotateImage(bitmap, 90.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmapResult = rotateImage(bitmap, 180.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmapResult = rotateImage(bitmap, 270.0f);
                break;
            default:
                return bitmap;
        }

        return bitmapResult;
    }

    /**
     * Returns a new bitmap rotated by the angle with filtering, or null if memory runs out.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap resultBitmap;
        try {
            resultBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            resultBitmap = null;
            e.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * Does nothing if either argument is null. Otherwise it writes a JPEG at quality 80 of exactly
     * width x height, stretching if the aspect ratio differs, and recycles only the scaled copy;
     * the caller still owns the input bitmap.
     */
    private static void getScaledPhotoBitmapByteArray(Bitmap bitmap, ByteArrayOutputStream bitmapArray,  int width, int height) {
        if (bitmap == null || bitmapArray == null) {
            return;
        }

        Bitmap scaledPhotoBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        scaledPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bitmapArray);
        scaledPhotoBitmap.recycle();
    }

    /**
     * Deletes both temporary image files and nulls the fields, so the next pick starts without
     * stale Uris.
     */
    private static void clearAllImageUri() {
        if (s_inputImageUri != null) {
            GSFileUtility.deleteFileByUri(s_inputImageUri);
            s_inputImageUri = null;
        }

        if (s_outImageUri != null) {
            GSFileUtility.deleteFileByUri(s_outImageUri);
            s_outImageUri = null;
        }
    }

    private static void startUploadPhotoImage(ByteArrayOutputStream stream) {

        // Callback mode: URL-safe Base64 with no line wraps or padding is handed to the game on
        // the GL thread, and no dialog or network request is made.
        if (s_photoPickerNeedCallback) {
            final String base64String = Base64.encodeToString(stream.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GSPickers.setPlayerPhotoBase64String(base64String);
                }
            });
            return;
        }

        // The worker thread and the later GL-thread callback share this one copy of the JPEG.
        final byte[] bitmapByteArray = stream.toByteArray();

        final Context context = GSGameInstance.getSharedInstance().getContext();
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean isSuccessful = false;

                String twoHyphens = "--";
                // Boundary is 27 dashes and four random ints, each zero-padded to at least seven
                // digits (42 becomes "0000042"). A larger int prints in full, so the boundary
                // length varies.
                String boundaryTag = String.format(
                        "---------------------------%s",
                        String.format(
                                "%07d%07d%07d%07d",
                                GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
                                GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
                                GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
                                GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE)));
                String NEW_LINE = "\r\n";
                HttpURLConnection urlConnection;
                OutputStream writer;
                PrintWriter body;

                try {
                    String contentType = String.format("multipart/form-data; boundary=%s", boundaryTag);
                    // The session key and a random number fill the two placeholders of the current
                    // upload URL format.
                    URL url = new URL(String.format(s_PhotoUploadUrl, GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(1000)));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-Type", contentType);
                    writer = urlConnection.getOutputStream();

                    body = new PrintWriter(new OutputStreamWriter(writer, "UTF-8"), true);
                    // The part starts with a CRLF and the boundary line, then the headers and a
                    // blank line. The PrintWriter is flushed before the raw JPEG bytes are written
                    // straight to the underlying stream, so the header text is sent before the
                    // bytes.
                    body.append(String.format("%s%s%s%s", NEW_LINE, twoHyphens, boundaryTag, NEW_LINE));
                    body.append("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"" + NEW_LINE);
                    body.append(String.format("Content-Length: %d%s", bitmapByteArray.length, NEW_LINE));
                    body.append("Content-Type: application/octet-stream" + NEW_LINE + NEW_LINE).flush();

                    writer.write(bitmapByteArray);
                    writer.flush();

                    // Closing boundary with a trailing "--". Closing the PrintWriter also closes
                    // the connection's output stream before the response is read.
                    body.append(String.format("%s%s%s%s%s", NEW_LINE, twoHyphens, boundaryTag, twoHyphens, NEW_LINE)).flush();
                    body.close();

                    int responseCode = urlConnection.getResponseCode();
                    // Only HTTP 200 counts as success; then the same JPEG bytes are handed to the
                    // game on the GL thread. Any other code or exception leaves isSuccessful false
                    // and leads to the failure alert.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setPlayerPhotoImageData(bitmapByteArray, bitmapByteArray.length);
                                } catch (Exception e) {
                                }
                            }
                        });
                        isSuccessful = true;
                    }
                } catch (Exception e) {
                }

                // Dismissed from the worker thread after every attempt, success or failure, before
                // the result alert is posted to the UI thread.
                progressDialog.dismiss();

                final boolean finalIsSuccess = isSuccessful;

                GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {// 只有可以在MainThread改UI
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message) null);
                        if (!finalIsSuccess) {
                            alert.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
                        } else {
                            alert.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
                        }
                        alert.show();
                    }
                });
            }
        });

        thread.start();

    }

    private static void startUploadImageToWebView(ByteArrayOutputStream stream) {
        // URL-safe Base64 uses - and _ instead of + and /, and it is placed into the form body
        // without further encoding, after a data URI prefix.
        final String base64String = Base64.encodeToString(stream.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        final Context context = GSGameInstance.getSharedInstance().getContext();
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    String postData = "imageData=" + "data:image/jpeg;base64," + base64String;

                    URL reqUrl = new URL(s_ImageUploadToWebViewUrl);
                    HttpURLConnection reqConn = (HttpURLConnection)reqUrl.openConnection();

                    reqConn.setRequestMethod("POST");
                    reqConn.setConnectTimeout(10000);
                    reqConn.setUseCaches(false);
                    reqConn.setDoOutput(true);

                    BufferedWriter reqWriter = new BufferedWriter(new OutputStreamWriter(reqConn.getOutputStream(), "UTF-8"));
                    reqWriter.write(postData);
                    reqWriter.flush();
                    reqWriter.close();

                    int responseCode = reqConn.getResponseCode();
                    // On 200 the response lines are joined without separators and passed to the
                    // web view. Other codes do nothing except dismiss the progress dialog, and no
                    // result alert is shown on this path.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reqReader = new BufferedReader(new InputStreamReader(reqConn.getInputStream()));
                        StringBuilder result = new StringBuilder();
                        String line;

                        while ((line = reqReader.readLine()) != null) {
                            result.append(line);
                        }
                        reqReader.close();
                        if (GSWebView.getSharedInstance() != null) {
                            GSWebView.getSharedInstance().uploadImageToWebViewCallbackJS(result.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        });

        thread.start();
    }

    // 寬高同時減半直到小於要求尺寸，回傳可用的2的次方縮小倍率
    private static int getBitmapInSampleSize(int orignalWidth, int originalHeight, int requestWidth, int requestHeight) {
        int sampleSize = 1;

        int widthTemp = orignalWidth;
        int heightTemp = originalHeight;

        while ((widthTemp >>= 1) >= requestWidth) {
            if ((heightTemp >>= 1) < requestHeight) {
                break;
            } else {
                sampleSize <<= 1;
            }
        }

        return sampleSize;
    }

    /**
     * Implemented on the native side. In this class every call to these four methods is wrapped in
     * runOnGLThread.
     */
    private static native void datePickerChange(String time);
    private static native void countryChange(final String countryString);

    private static native void setPlayerPhotoBase64String(String base64String);
    private static native void setPlayerPhotoImageData(final byte[] imageData, int length);
}
