// Stand-in for the Cocos2d-x JS engine bridge: keeps and logs each script instead of running it.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    /** Every script handed to the JS engine, in order. Tests and runs may read and clear it. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static void evalString(String value) {
        scripts.add(value);
        Log.i("Cocos2dxJavascriptJavaBridge", value);
    }
}
