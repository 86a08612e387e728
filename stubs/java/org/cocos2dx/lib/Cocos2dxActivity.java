// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine can't be had here): an Activity that
// loads the game's native side, holds the GL view as its content and answers getContext().
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";
    private static Cocos2dxActivity sContext;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    static {
        loadNativeSide();
    }

    /**
     * Loads the game's native library named by the game.native.lib property. Each class loader gets
     * its own copy of the file, because the JVM binds one library file to one class loader.
     */
    private static void loadNativeSide() {
        // Takes the library path from a system property at class load, whereas the engine's
        // activity loads the library named by the manifest's android.app.lib_name meta-data during
        // onCreate.
        String path = System.getProperty("game.native.lib");
        if (path == null || !new File(path).isFile()) {
            Log.w(TAG, "game native library not found: " + path);
            return;
        }
        try {
            File copy = File.createTempFile("libgame", ".so");
            copy.deleteOnExit();
            Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        } catch (IOException e) {
            throw new UnsatisfiedLinkError("cannot load " + path + ": " + e);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos2dxHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sContext == this) {
            sContext = null;
        }
    }
}
