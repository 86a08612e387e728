// Stand-in for the Cocos2d-x engine's GL view (no renderer here): queued events run in order on one
// engine thread, as the engine's GL thread would run them; the multi-touch setting is kept and logged.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static final String TAG = "Cocos2dxGLSurfaceView";
    private static Cocos2dxGLSurfaceView sInstance;
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });
    private boolean multipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public void queueEvent(Runnable r) {
        engineThread.execute(r);
    }

    @Override
    public void onResume() {
        // Only logs, whereas GLSurfaceView's own onResume and onPause resume and pause its GL
        // thread.
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void setMultipleTouchEnabled(boolean enabled) {
        multipleTouchEnabled = enabled;
        System.out.println("engine multiple touch: " + enabled);
    }

    public boolean isMultipleTouchEnabled() {
        return multipleTouchEnabled;
    }
}
