/*
 * Runs the date, country and photo pickers and the web view's image chooser end to end, on a game
 * activity from ServicesTest.startGame. Dialogs are taken as the latest shadow alert dialog after
 * idling, and activity results are fed back through the shadow activity. What reaches the game is
 * read from GameEngine.calls. Uploads go to an HttpServer on a loopback ephemeral port, whose
 * handler records the request and replies with a fixed body and a status that each test picks.
 * Upload results arrive from another thread, so the tests poll for them with a bound.
 */
package com.sylelor;

import static com.sylelor.ServicesTest.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.activity.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Scanner;

import org.cocos2dx.lib.GameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private GameActivity activity;
    private ShadowActivity shadow;
    private HttpServer server;
    /**
     * status is written by the test and read on the server's handler thread, hence volatile;
     * request carries data the other way.
     */
    private volatile int status;
    private volatile String request;

    @Before
    public void setUp() throws Exception {
        activity = ServicesTest.startGame();
        shadow = shadowOf(activity);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Records the request URI and the whole body; the \A delimiter makes next() return
                // everything up to the end of the stream, decoded as ISO-8859-1 so each byte maps
                // to one char.
                request = ex.getRequestURI() + " " + new Scanner(ex.getRequestBody(), "ISO-8859-1").useDelimiter("\\A").next();
                byte[] answer = "stored.jpg".getBytes();
                // The body is always stored.jpg, while the status comes from the field the test
                // set.
                ex.sendResponseHeaders(status, answer.length);
                ex.getResponseBody().write(answer);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        // Port 0 was requested, so the real port is read from the bound address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AlertDialog menu() {
        // Idles first so that a dialog posted to the main thread exists before the latest one is
        // fetched.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Uri photoFile() throws Exception {
        File file = new File(activity.getCacheDir(), "pick.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private void answer(int requestCode, Intent data) {
        // Takes the next pending startActivityForResult, checks its request code and answers it
        // with RESULT_OK and the given data.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    // Waits (bounded) for the upload thread's result dialog.
    private AlertDialog resultDialog(AlertDialog progress) throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, until a dialog newer than
        // the progress one is the latest; if none appears, it returns whatever is latest then.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == progress; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dateAndCountryReachTheGame() throws Exception {
        // The picker is expected to open in the year 2000 for this seconds value.
        GSPickers.showDatePicker("946728000");
        DatePickerDialog date = (DatePickerDialog) menu();
        assertEquals(2000, date.getDatePicker().getYear());
        // Month is zero-based in both DatePicker and Calendar, so 4 is May.
        date.updateDate(1990, 4, 15);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        String call = GameEngine.calls.get(0);
        Calendar chosen = Calendar.getInstance();
        // The call carries the chosen date in seconds; stripping every non-digit leaves that
        // number, and multiplying by 1000 gives the milliseconds Calendar needs.
        chosen.setTimeInMillis(Long.parseLong(call.replaceAll("\\D", "")) * 1000);
        assertEquals(asList(1990, 4, 15), asList(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)));

        GSPickers.showCountryPicker();
        AlertDialog countries = menu();
        assertEquals("Vietnam(+84)", countries.getListView().getAdapter().getItem(0).toString());
        // Item 0 is Vietnam; item 1 should report Taiwan with its dialing code.
        shadowOf(countries).clickOnItem(1);
        idle();
        // The date call stays first and the country call is appended after it.
        assertEquals(asList(call, "countryChange(Taiwan(+886))"), GameEngine.calls);
    }

    @Test
    public void datePickerKeepsDatesWithinHundredYearsBeforeToday() {
        GSPickers.showDatePicker("946728000");
        DatePickerDialog date = (DatePickerDialog) menu();
        Calendar today = Calendar.getInstance();
        // A date after today is pulled back to today.
        date.updateDate(today.get(Calendar.YEAR) + 1, 0, 1);
        assertEquals(asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                asList(date.getDatePicker().getYear(), date.getDatePicker().getMonth(), date.getDatePicker().getDayOfMonth()));
        // A date 101 years back is clamped to 100 years before today, keeping today's month.
        date.updateDate(today.get(Calendar.YEAR) - 101, 0, 1);
        assertEquals(today.get(Calendar.YEAR) - 100, date.getDatePicker().getYear());
        assertEquals(today.get(Calendar.MONTH), date.getDatePicker().getMonth());
    }

    @Test
    public void albumPhotoIsCroppedAndSentToTheGameAsBase64() throws Exception {
        GSPickers.showPhotoPickerCallback();
        // Item 1 of the photo menu opens the album.
        shadowOf(menu()).clickOnItem(1);
        idle();
        answer(GSPickers.ACTIVITY_PHOTO_ALBUM_CODE, new Intent().setData(photoFile()));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(GSPickers.ACTIVITY_PHOTO_CROP_CODE, crop.requestCode);
        // The crop screen's output URI path is resolved under the files dir, and the test writes a
        // 32x32 JPEG there itself as the crop result.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream os = new FileOutputStream(new File(activity.getFilesDir(), out.getPath()));
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(1, GameEngine.calls.size());
        // Exactly one call is expected, starting with _9j_, which is the /9j/ that the Base64 of a
        // JPEG begins with, with slashes turned into underscores.
        assertTrue(GameEngine.calls.get(0).startsWith("setPlayerPhotoBase64String(_9j_"));
        // The temp_images folder in the files dir must be empty once the photo has been sent.
        assertEquals(0, new File(activity.getFilesDir(), "temp_images").list().length);
    }

    @Test
    public void cameraPhotoUploadAnswered200OrNot() throws Exception {
        GameEngine.sessionKey = "sk1";
        // The camera menu item needs the camera feature reported as present.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The %s and %d are filled with the session key and a number, as the request pattern below
        // shows.
        GSPickers.setCustomUploadURL(url("/up?k=%s&r=%d"));
        for (int code : new int[] {200, 500}) {
            status = code;
            request = null;
            GSPickers.showPhotoPicker();
            shadowOf(menu()).clickOnItem(0);
            idle();
            // The camera result carries a 20x20 thumbnail bitmap in its data extra.
            Intent camera = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
            answer(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, camera);
            // At this point the latest dialog is the progress dialog; the helper waits for the one
            // that replaces it.
            AlertDialog result = resultDialog(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(request.matches("(?s)/up\\?k=sk1&r=\\d+ .*filename=\"iPhoneProfile.jpg\".*"));
            // Status 200 shows the success message and status 500 the failure message.
            assertEquals(code == 200 ? "修改成功" : "修改失敗，請稍候再試", shadowOf(result).getMessage().toString());
        }
        // Of the two uploads, only the one answered with 200 reaches the game, with /9j/ Base64
        // image data and a number.
        assertEquals(1, GameEngine.calls.size());
        assertTrue(GameEngine.calls.get(0).matches("setPlayerPhotoImageData\\(/9j/.*,\\d+\\)"));
        // Extras without a thumbnail: the photo written to EXTRA_OUTPUT goes to the crop screen.
        GSPickers.showPhotoPicker();
        shadowOf(menu()).clickOnItem(0);
        idle();
        // The extras hold only an orientation value.
        answer(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, new Intent().putExtra("orientation", 0));
        assertEquals(GSPickers.ACTIVITY_PHOTO_CROP_CODE, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void webLayerImagesGoToThePageInputOrUploadServer() throws Exception {
        status = 200;
        // Uploads from the web layer go to the /web context of the local server.
        GSPickers.setCustomUploadToWebViewURL(url("/web"));
        // The WebView is the first child of the shared GSWebView.
        WebView web = (WebView) GSWebView.getSharedInstance().getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(web);
        final Uri[][] chosen = new Uri[1][];
        // Calls the chrome client's file chooser directly, as a page would; the callback keeps
        // whatever URIs are handed back.
        shadowWeb.getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        Uri photo = photoFile();
        // For the basic chooser, the picked URI is passed to the page's callback unchanged and
        // alone.
        answer(GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC, new Intent().setData(photo));
        assertEquals(asList(photo), asList(chosen[0]));

        ((GSWebView.GSWebJSInterface) shadowWeb.getJavascriptInterface("gsweb")).pickImage();
        // When the image is picked through the gsweb JavaScript interface, it is uploaded instead
        // of handed over.
        answer(GSPickers.ACTIVITY_IMAGE_TO_WEB_JS, new Intent().setData(photo));
        // The upload runs off the main thread, so this polls for up to about five seconds until
        // some script has been evaluated.
        for (int i = 0; i < 500 && shadowWeb.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The server's reply body becomes the string argument of onGSWebImageUploaded.
        assertEquals("onGSWebImageUploaded(\"stored.jpg\");", shadowWeb.getLastEvaluatedJavascript());
        // The request body is a form field holding a JPEG data URL, whose Base64 again has
        // underscores in place of slashes.
        assertTrue(request.startsWith("/web imageData=data:image/jpeg;base64,_9j_"));
    }
}
