// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (no audio engine here): background music state is
// kept and logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";
    private static boolean sMusicPlaying = true;

    public static void onResume() {
        // Only logs; the engine's helper also re-enables its accelerometer here.
        Log.d(TAG, "onResume");
    }

    public static void resumeBackgroundMusic() {
        sMusicPlaying = true;
        Log.d(TAG, "background music resumed");
    }

    public static void pauseBackgroundMusic() {
        sMusicPlaying = false;
        Log.d(TAG, "background music paused");
    }

    public static boolean isBackgroundMusicPlaying() {
        return sMusicPlaying;
    }
}
