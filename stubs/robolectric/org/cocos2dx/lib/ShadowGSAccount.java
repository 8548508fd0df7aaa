// Robolectric shadow standing in for the engine's native library behind GSAccount.getSessionKey.
package org.cocos2dx.lib;

import com.sylelor.GSAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GSAccount.class)
public class ShadowGSAccount {

    @Implementation
    protected static String getSessionKey() {
        return GameEngine.sessionKey;
    }
}
