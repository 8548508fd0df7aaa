// The start: runs the app as Android starts it, on Robolectric (this machine's Android host).
// The launcher intent goes into EntryActivity, the intent it starts into GameActivity, which is set
// up and resumed; then it prints what came up. Run: mvn -q test -Dtest=StartApp
package com.sylelor.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.sylelor.activity.EntryActivity;
import com.sylelor.activity.GameActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.GameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        System.out.println("EntryActivity finishing: " + entry.isFinishing() + ", started: " + next.getComponent().getClassName());

        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        // The ad-id report is made on a thread of its own: wait for it, 5 s at most.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !sent("preget_adID.php");)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            System.out.println("layer " + i + ": " + content.getChildAt(i).getClass().getName());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("AsyncHttpClient") || item.tag.equals("GSDataClient")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("engine calls: " + GameEngine.calls);
        System.out.println("scripts: " + Cocos2dxJavascriptJavaBridge.scripts);
    }

    private static boolean sent(String page) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsyncHttpClient")) {
            if (item.msg.contains(page))
                return true;
        }
        return false;
    }
}
