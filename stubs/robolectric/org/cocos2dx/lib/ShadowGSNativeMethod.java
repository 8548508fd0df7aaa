// Robolectric shadow standing in for the engine's native library behind GSNativeMethod's natives.
package org.cocos2dx.lib;

import com.sylelor.GSNativeMethod;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the game's outgoing calls in GameEngine.calls and answers its getters from GameEngine's
 * fields instead of native code.
 */
@Implements(GSNativeMethod.class)
public class ShadowGSNativeMethod {

    @Implementation
    protected static void sendSocketString(String str) {
        GameEngine.record("sendSocketString", str);
    }

    @Implementation
    protected static void receiveSocketString(String str) {
        GameEngine.record("receiveSocketString", str);
    }

    @Implementation
    protected static void postNotificationMessage(String str) {
        GameEngine.record("postNotificationMessage", str);
    }

    @Implementation
    protected static void postNotificationMessageWithValue(String msg, String value) {
        GameEngine.record("postNotificationMessageWithValue", msg, value);
    }

    @Implementation
    protected static boolean getSocketIsOnline() {
        return GameEngine.socketOnline;
    }

    @Implementation
    protected static void notifyTargetSocketResult(String strScoketTarget) {
        GameEngine.record("notifyTargetSocketResult", strScoketTarget);
    }

    /** The game has no string table here, so the lookup answers the key itself. */
    @Implementation
    protected static String getNativeLocalizedString(String key) {
        return key;
    }

    @Implementation
    protected static String getNeedDrt() {
        return GameEngine.needDrt;
    }
}
