// Robolectric shadow standing in for the engine's native library behind GSIronSource's native.
package org.cocos2dx.lib;

import com.sylelor.GSIronSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GSIronSource.class)
public class ShadowGSIronSource {

    /** type is a GSIronSourceEnum ordinal; error is -1 except for a failed show. */
    @Implementation
    protected static void ironSourceCallback(int type, int error) {
        GameEngine.record("ironSourceCallback", type, error);
    }
}
