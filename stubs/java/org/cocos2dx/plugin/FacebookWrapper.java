// Stand-in for the Cocos2d-x plugin-x FacebookWrapper. There is no Facebook SDK here, so it has
// nothing to set up and takes no results.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;

public class FacebookWrapper {

    public static void onCreate(Activity activity) {
    }

    // The name's spelling is the one GameActivity calls.
    public static void onAcitivityResult(int requestCode, int resultCode, Intent data) {
    }
}
