// Robolectric shadow standing in for the engine's native library behind GSGooglePlayGame's natives.
package org.cocos2dx.lib;

import com.sylelor.GSGooglePlayGame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GSGooglePlayGame.class)
public class ShadowGSGooglePlayGame {

    @Implementation
    protected static void onSignInFailed() {
        GameEngine.record("onSignInFailed");
    }

    @Implementation
    protected static void onSignInSucceeded(String id) {
        GameEngine.record("onSignInSucceeded", id);
    }
}
