// Robolectric shadow standing in for the engine's native library behind GSPickers' natives.
package org.cocos2dx.lib;

import android.util.Base64;

import com.sylelor.GSPickers;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GSPickers.class)
public class ShadowGSPickers {

    @Implementation
    protected static void datePickerChange(String time) {
        GameEngine.record("datePickerChange", time);
    }

    @Implementation
    protected static void countryChange(String countryString) {
        GameEngine.record("countryChange", countryString);
    }

    @Implementation
    protected static void setPlayerPhotoBase64String(String base64String) {
        GameEngine.record("setPlayerPhotoBase64String", base64String);
    }

    /** The image is recorded as Base64 (NO_WRAP), followed by the length given. */
    @Implementation
    protected static void setPlayerPhotoImageData(byte[] imageData, int length) {
        GameEngine.record("setPlayerPhotoImageData", Base64.encodeToString(imageData, 0, length, Base64.NO_WRAP), length);
    }
}
