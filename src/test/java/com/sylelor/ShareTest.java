/*
 * Checks GSOpenApp's sharing and app-opening calls on a fresh game activity, reaching them by
 * reflection with all-String parameters. Packages are installed into the shadow package manager to
 * decide which apps count as present, and started intents are read back from the shadow activity.
 * Photo sharing is followed through the write-storage permission request, the grant or denial
 * result, and the chooser, whose content URI is then read back through the content resolver.
 */
package com.sylelor;

import static com.sylelor.ServicesTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import com.godgame.ToolBox.R;
import com.sylelor.activity.GameActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.GameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The one permission that photo sharing requests, in the array form that
     * onRequestPermissionsResult takes.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private GameActivity activity;
    private ShadowActivity shadow;
    private ShadowPackageManager pm;

    @Before
    public void setUp() throws Exception {
        activity = ServicesTest.startGame();
        shadow = shadowOf(activity);
        pm = shadowOf(activity.getPackageManager());
    }

    private Object open(String name, Object... args) throws Exception {
        // Every parameter is typed String, so this helper cannot reach a method that takes other
        // types.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        return ServicesTest.call(GSOpenApp.class, name, types, args);
    }

    private void install(String pkg) {
        // A minimal PackageInfo, with the same packageName in its ApplicationInfo, is enough to
        // mark the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
    }

    /**
     * Writes a 40x30 PNG to the cache dir and returns its path, which the share call takes as a
     * string.
     */
    private String photo() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void textSharesAndAppsOpenOnlyWhenInstalled() throws Exception {
        // Before anything is installed, each call returns false and starts nothing.
        assertEquals(false, open("shareMessageByWhatsapp", "hi"));
        assertEquals(false, open("shareMessageByLine", "hi"));
        assertEquals(false, open("openLineOfficialAccount"));
        assertNull(shadow.getNextStartedActivity());
        install("com.whatsapp");
        install("jp.naver.line.android");

        assertEquals(true, open("shareMessageByWhatsapp", "hi there"));
        Intent wa = shadow.getNextStartedActivity();
        // WhatsApp sharing targets its ContactPicker component, with the text as EXTRA_TEXT.
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"), wa.getComponent());
        assertEquals("hi there", wa.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(true, open("shareMessageByLine", "a b"));
        // The text is URL-encoded into the line URI, with the space becoming %20.
        assertEquals("line://msg/text/a%20b", shadow.getNextStartedActivity().getDataString());
        assertEquals(true, open("openLineOfficialAccount"));
        assertEquals("line://ti/p/@exampleofficial", shadow.getNextStartedActivity().getDataString());
        // The SMS app is opened as ACTION_MAIN with the mms-sms type; the return value is not
        // checked.
        open("openSMSApp");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
    }

    @Test
    public void smsFallsBackToTextSend() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // ACTION_MAIN intent cannot start here.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName sender = new ComponentName("com.example.sms", "com.example.sms.Send");
        pm.addActivityIfNotPresent(sender);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // Only this activity resolves, and it takes ACTION_SEND of text/plain in the default
        // category.
        pm.addIntentFilterForActivity(sender, filter);
        open("openSMSApp");
        Intent send = shadow.getNextStartedActivity();
        // openSMSApp falls back to a plain-text send when the first intent cannot start.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void photoShareAsksPermissionThenSharesThroughChooser() throws Exception {
        install("jp.naver.line.android");
        // The call returns true while the permission is still pending.
        assertEquals(true, open("sharePhotoByLine", photo()));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The request code is the ordinal of WRITE_EXTERNAL_STORAGE.
        assertEquals(GSPermissionEnum.WRITE_EXTERNAL_STORAGE.ordinal(), request.requestCode);
        assertEquals(WRITE[0], request.requestedPermissions[0]);
        // Robolectric also records the permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent, which must be taken off the queue before the chooser can be read.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        // Granting with the same code resumes the share once the main looper idles.
        activity.onRequestPermissionsResult(request.requestCode, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is exposed through the app's own FileProvider authority: the package name plus
        // .provider.
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        // Decoding through the resolver gives back the 40-pixel-wide photo written above.
        Bitmap shared = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        assertEquals(40, shared.getWidth());
    }

    @Test
    public void photoShareDenialShowsToastOrSettings() throws Exception {
        // With the rationale flag set, a denial only shows the share-photo toast and starts
        // nothing.
        pm.setShouldShowRequestPermissionRationale(WRITE[0], true);
        // Request code 7 is passed directly, with no earlier request made in this test.
        activity.onRequestPermissionsResult(7, WRITE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_share_photo_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        pm.setShouldShowRequestPermissionRationale(WRITE[0], false);
        // Without the rationale flag, a denial sends the user to the app's details screen in
        // system settings.
        activity.onRequestPermissionsResult(7, WRITE, new int[] {PackageManager.PERMISSION_DENIED});
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
