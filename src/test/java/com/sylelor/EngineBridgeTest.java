/*
 * Exercises the game's Java side under Robolectric: events sent to the script engine and the
 * quoting of their strings, the installed-app list as JSON, the log overlay's text, margins and
 * visibility, the switch for native localized strings, and int-to-enum lookups with out-of-range
 * input. Script calls are read back from the static list in Cocos2dxJavascriptJavaBridge.scripts.
 * Log-view calls go through reflection and are followed by a main-looper idle. Tests that change
 * static state reset it, in setUp or in a finally block.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.sylelor.GSPickers.GSPickersMessage;
import com.sylelor.GSPickers.GSPickersType;
import com.sylelor.activity.GSJSNativeMethod;
import com.sylelor.activity.GameActivity;
import com.sylelor.activity.GameInstance.GodGameMessages;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {

    @Before
    public void setUp() {
        // The script list is static and shared across tests, so it is emptied before each one; the
        // first test compares the whole list and would fail on leftovers.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
    }

    @Test
    public void eventsReachJsQuoted() {
        // Inner double quotes and the newline must come out escaped inside the quoted argument, so
        // the text say "hi" plus a newline reaches the script as "say \"hi\"\n".
        GSJSNativeMethod.postNotificationMessage("say \"hi\"\n");
        // With a value the script gets two quoted arguments; the single quote passes through
        // unchanged while the double quote is escaped.
        GSJSNativeMethod.postNotificationMessageWithValue("buy", "a'b\"c");
        assertEquals(Arrays.asList("GS.dispatchCustomEvent(\"say \\\"hi\\\"\\n\");",
                "GS.dispatchCustomEvent(\"buy\",\"a'b\\\"c\");"), Cocos2dxJavascriptJavaBridge.scripts);
    }

    @Test
    public void installedAppsAsJson_emptyWithoutContext() throws Exception {
        // No context is passed to GSInstalledApp before the first query, so the list below relies
        // on the one the activity setup leaves in place.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.chat";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(game.getPackageManager()).installPackage(pi);
        String json = GSInstalledApp.getInstalledAppString();
        assertTrue(json.contains("\"com.example.chat\""));
        assertTrue(json.contains("\"" + game.getPackageName() + "\""));
        // Exactly two entries are expected: the game itself and the one package installed above.
        assertEquals(2, new JSONArray(json).length());
        GSInstalledApp.setMainContext(null);
        // Once the context is cleared, the result is an empty string rather than an empty JSON
        // array.
        assertEquals("", GSInstalledApp.getInstalledAppString());
    }

    /**
     * Calls a static GSLogView method by name and exact parameter types with a null receiver, then
     * idles the main looper so work posted there has run before the caller inspects the views.
     */
    private static void log(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GSLogView.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first ScrollView whose parent is a RelativeLayout, the shape the
     * overlay is expected to have; returns null when the tree has none.
     */
    private static ScrollView find(View v) {
        if (v instanceof ScrollView && v.getParent() instanceof RelativeLayout) return (ScrollView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ScrollView s = find(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    @Test
    public void logOverlayTextMarginsVisibility() throws Exception {
        Class<?>[] i4 = {int.class, int.class, int.class, int.class};
        ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class).setup();
        // Margins are set while a first game activity is alive, and that activity is then
        // destroyed, so the calls that follow run against the second activity.
        log("setTextViewMargins", i4, 0, 0, 0, 0);
        first.pause().stop().destroy();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        log("setTextViewMargins", i4, 1, 2, 3, 4);
        log("setTextViewText", new Class<?>[] {String.class}, "a");
        log("setTextViewAppendText", new Class<?>[] {String.class}, "b");
        log("setTextViewVisible", new Class<?>[] {boolean.class}, true);
        ScrollView scroll = find(game.getWindow().getDecorView());
        // Setting "a" and then appending "b" yields "ab" in the EditText that is the scroll view's
        // first child.
        assertEquals("ab", ((EditText) scroll.getChildAt(0)).getText().toString());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scroll.getLayoutParams();
        // The four arguments map in order to the left, top, right and bottom margins.
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
        // Visibility is toggled on the scroll view's parent layout, not on the scroll view itself.
        View overlay = (View) scroll.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        log("setTextViewVisible", new Class<?>[] {boolean.class}, false);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void localizedStringNativeOnlyWhenEnabled() {
        // While the flag is off, the default text comes back untouched.
        assertEquals("Play", GSNativeMethod.getSafeNativeLocalizedString("btn_play", "Play"));
        GSNativeMethod.s_UseNativeLocalizedString = true;
        try {
            // With the flag on, the result is the key, not the default.
            assertEquals("btn_play", GSNativeMethod.getSafeNativeLocalizedString("btn_play", "Play"));
        } finally {
            // The flag is static; restoring it in finally keeps other tests on the default path
            // even when the assertion above fails.
            GSNativeMethod.s_UseNativeLocalizedString = false;
        }
    }

    @Test
    public void enumsFromIntsOutOfRangeGiveNull() {
        assertEquals(GSPermissionEnum.WRITE_EXTERNAL_STORAGE, GSPermissionEnum.valueOf(7));
        assertEquals(GSPermissionEnum.NONE, GSPermissionEnum.valueOf(8));
        assertEquals(GSPermissionEnum.NONE, GSPermissionEnum.valueOf(-1));
        assertEquals(GSPickersType.GS_PICK_PHOTO, GSPickersType.valueOf(3));
        assertEquals(GSPickersType.GS_NULL, GSPickersType.valueOf(4));
        assertEquals(GSPickersMessage.GS_SHOW_DATE_PICKER, GSPickersMessage.valueOf(0));
        assertEquals(GSPickersMessage.GS_NULL, GSPickersMessage.valueOf(-1));
        assertEquals(GodGameMessages.PURCHASE_CLOSE_POPWINDOW, GodGameMessages.valueOf(15));
        assertEquals(GodGameMessages.GODGAME_NULL, GodGameMessages.valueOf(99));
    }
}
