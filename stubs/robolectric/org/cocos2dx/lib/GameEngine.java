// Stand-in for the state of the game's native side (Cocos2d-x engine and the game's C++/JS), read
// by the Robolectric shadows that replace the engine's native library. It records what the Java
// layer hands to the game and holds what the game would answer with.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameEngine {

    /** What the Java layer handed to the game, as "name(arg,...)", in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The session key the game holds (GSAccount.getSessionKey). */
    public static volatile String sessionKey = "";
    /** Whether the game's socket is online (GSNativeMethod.getSocketIsOnline). */
    public static volatile boolean socketOnline = false;
    /** What the game answers to GSNativeMethod.getNeedDrt. */
    public static volatile String needDrt = "";

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                call.append(',');
            }
            call.append(args[i]);
        }
        String entry = call.append(')').toString();
        calls.add(entry);
        Log.i("GameEngine", entry);
    }

    /** Clears the calls and puts the state back to its start. */
    public static void reset() {
        calls.clear();
        sessionKey = "";
        socketOnline = false;
        needDrt = "";
    }
}
