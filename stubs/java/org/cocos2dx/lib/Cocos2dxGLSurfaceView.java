// Stand-in for the Cocos2d-x engine's GL view. No renderer is set: there is no GL thread here.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private static Cocos2dxGLSurfaceView sInstance = null;

    /** Null until Cocos2dxActivity.onCreate has made the view. */
    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }
}
