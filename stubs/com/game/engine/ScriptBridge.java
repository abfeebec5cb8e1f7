// Stand-in for the game engine's Java-to-script bridge: logs each JavaScript string and keeps it.
package com.game.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScriptBridge {
    private static final List<String> HISTORY = Collections.synchronizedList(new ArrayList<>());

    public static void evalString(String js) {
        Log.i("ScriptBridge", js);
        HISTORY.add(js);
    }

    /** Every string evaluated so far, oldest first (the live list). */
    public static List<String> history() {
        return HISTORY;
    }
}
