// Stand-in for the Cocos2d-x plugin-x PluginWrapper. No plugins are loaded here, so there is
// nothing to hand the activity or the GL view to.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

public class PluginWrapper {

    public static void init(Activity activity) {
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
    }

    /** Returns whether a plugin took the result; with no plugins none does. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
