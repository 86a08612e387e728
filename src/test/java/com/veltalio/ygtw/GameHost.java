/*
 * Drives a Robolectric-built game activity and every activity it launches as a stack of three
 * parallel lists: the controllers, and for each one the request code and intent that started it,
 * with -1 and null for the game at index 0. Every wait goes through step, which moves the main
 * looper's clock by the wall time since the last step, then answers a new permission prompt,
 * launches at most one requested activity, and tears down finished ones, handing their results to
 * the screen below. pump, await, touch and the lifecycle helpers all call step, so both clocks
 * move together. Views are looked up by resource id name across all shown windows, newest first,
 * so dialogs and the float ball can be found as well as activities.
 */
package com.veltalio.ygtw;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.backend.SdkBackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around AppActivity under Robolectric, for the start and the tests: it runs the
 * backend stand-in, builds the game, answers permission prompts as the user would, starts the
 * activities that the SDK asks for and hands their results back, and finds views by their id names.
 */
public class GameHost {
    /**
     * The port the backend listens on; the web pages the tests expect are served there.
     */
    public static final int PORT = 18088;

    /**
     * One backend per host, started by startBackend and stopped by stop.
     */
    public final SdkBackendServer backend = new SdkBackendServer(PORT);
    /**
     * Set from GAME_NATIVE_LOG, or target/native.log when that is unset, and deleted at
     * construction so lines from an earlier run cannot satisfy awaitNative.
     */
    public final File nativeLog;
    /** Intents for other apps (image picker, browser): the host records them and starts nothing. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /**
     * Index 0 is always the game and the last entry is the top; closeFinishedActivities never
     * removes index 0.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Parallel to screens; -1 marks a screen whose result nobody waits for.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> requestIntents = new ArrayList<>();
    /**
     * Compared by identity, because the shadow keeps returning the last request and must not be
     * answered twice.
     */
    private ShadowActivity.PermissionsRequest lastPrompt;
    /**
     * Keeps stop from stopping a backend that was never started or is already stopped.
     */
    private boolean backendUp;
    /**
     * Zero until the first step, which therefore idles the looper for 0 ms.
     */
    private long lastStep;
    /**
     * Read at each prompt, so a test can switch it off before the prompt comes to have every
     * permission denied.
     */
    public boolean grantPermissions = true;

    public GameHost() {
        String log = System.getenv("GAME_NATIVE_LOG");
        nativeLog = new File(log != null ? log : "target/native.log");
        nativeLog.delete();
    }

    public GameHost startBackend() {
        backend.start();
        backendUp = true;
        return this;
    }

    public void stop() {
        if (backendUp) {
            backend.stop();
            backendUp = false;
        }
    }

    /** Builds AppActivity as the launcher would and lets the SDK's start-up run. */
    public AppActivity startGame() {
        // a device has an ANDROID_ID; Robolectric's has none until one is set
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b9c0d7e1a4b36");
        // setup runs the activity through create, start and resume, as a launch would.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        screens.add(game);
        // Placeholder entries keep the three lists aligned for the game at index 0.
        requestCodes.add(-1);
        requestIntents.add(null);
        // 1.5 s of wall time gives the start-up's background HTTP calls time to come back.
        pump(1500);
        return game.get();
    }

    /** Puts the given text in place of a packaged asset, as another build of the game would ship. */
    public static void overrideAsset(String name, String text) throws Exception {
        // A temporary zip laid out like an APK, with the file under assets/, so the asset manager
        // can find it by its asset name.
        File apk = File.createTempFile("assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is not public API, so it is called by reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
    }

    public Activity top() {
        // The top screen is always the last controller in the list.
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the main looper for the given wall time while background work (HTTP) comes back. */
    public void pump(long millis) {
        // do-while, so even pump(0) runs one step.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds, for at most 10 s; false when it never held. */
    public boolean await(BooleanSupplier condition) {
        // 10 s of wall time; the condition is tested after each step, so a condition that already
        // holds still costs one step.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Moves the main looper's clock on, running what comes due, as if that time had passed. */
    public void advance(long millis) {
        // idleFor jumps the looper clock without sleeping, so a 3 s timer fires at once; the step
        // after it deals with any prompt or activity this caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        step();
    }

    /** Runs what is due; the looper's clock keeps pace with the wall clock. */
    private void step() {
        long now = System.currentTimeMillis();
        // Example: steps at wall times 1000 and 1012 idle the looper for 12 ms. Only wall-clock
        // gaps are added, so after advance the looper stays ahead of the wall clock by that
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastStep == 0 ? 0 : now - lastStep));
        lastStep = now;
        // Prompts are answered first, then new activities are launched, then finished ones are
        // closed, so a screen that asks and finishes in one step is handled in that order.
        answerPermissionPrompt();
        startRequestedActivities();
        closeFinishedActivities();
        try {
            // A short sleep, so server and HTTP threads get time between steps.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answerPermissionPrompt() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // Only the top activity's prompt is checked.
        if (prompt == null || prompt == lastPrompt) {
            return;
        }
        lastPrompt = prompt;
        // Every requested permission gets the same answer.
        int[] results = new int[prompt.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Application app = RuntimeEnvironment.getApplication();
        if (grantPermissions) {
            // The grant or denial is also recorded on the application, so later permission checks
            // match the answer that was handed in.
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(prompt.requestedPermissions);
        }
        // the permission screen closes as the system's does, so the activity may ask again later
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
    }

    private void startRequestedActivities() {
        // Scans from the top down and launches at most one activity per step, so a chain of
        // launches takes several steps.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) {
                continue;
            }
            Intent intent = started.intent;
            // An intent with no component, or one aimed at another package, is only recorded; pick
            // answers it later.
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                outsideIntents.add(intent);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // The current top is paused before the new activity is built, in the order the
                // system uses.
                screens.get(screens.size() - 1).pause();
                // Built with the same intent, so the new activity sees its extras.
                screens.add(Robolectric.buildActivity(type, intent).setup());
                requestCodes.add(started.requestCode);
                requestIntents.add(intent);
            } catch (ClassNotFoundException e) {
                // A component in this package whose class cannot be loaded fails the step at once
                // instead of being skipped.
                throw new IllegalStateException(e);
            }
            return;
        }
    }

    private void closeFinishedActivities() {
        // Stops above index 0 so the game is never closed, and runs top-down so a removal does not
        // shift the indices not yet visited.
        for (int i = screens.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isFinishing()) {
                continue;
            }
            // The shadow is taken before destroy, so the result code and intent can still be read
            // afterwards.
            ShadowActivity closed = shadowOf(screen.get());
            screen.pause().stop().destroy();
            screens.remove(i);
            int requestCode = requestCodes.remove(i);
            Intent request = requestIntents.remove(i);
            ActivityController<? extends Activity> below = screens.get(i - 1);
            // Only a launch for a result (code 0 or more) hands the result back; e.g. code 5 with
            // RESULT_OK reaches the screen below through receiveResult.
            if (requestCode >= 0) {
                shadowOf(below.get()).receiveResult(request, closed.getResultCode(), closed.getResultIntent());
            }
            // The screen below is resumed only if it is now the top; when a middle screen
            // finishes, the top screen stays as it was.
            if (i - 1 == screens.size() - 1) {
                below.resume();
            }
        }
    }

    /** The player leaves the game (home key): the screen on top is paused and stopped. */
    public void leaveGame() {
        // Only the top screen moves; screens under it keep their state.
        screens.get(screens.size() - 1).pause().stop();
        step();
    }

    /** The player comes back to the game: the screen on top starts and resumes again. */
    public void returnToGame() {
        screens.get(screens.size() - 1).restart().resume();
        step();
    }

    /** Root views of every window, oldest first: activities, dialogs and the float ball. */
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        // Root views are kept in the order their windows were added; hidden ones are dropped.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                shown.add(root);
            }
        }
        return shown;
    }

    /** The view with that id name in the newest window that has one, or null. */
    public View find(String idName) {
        // Resolved against the top activity's package; an unknown name gives 0, and then no window
        // matches.
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        List<View> roots = windows();
        // Newest first, so a dialog's view is found before one with the same id under it.
        Collections.reverse(roots);
        for (View root : roots) {
            View view = id == 0 ? null : root.findViewById(id);
            // isShown also needs every ancestor to be visible, so views in hidden parts of a
            // window are skipped.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    public boolean tap(String idName) {
        View view = find(idName);
        if (view == null) {
            return false;
        }
        // performClick calls the click listener directly, without touch events; the 300 ms pump
        // lets the result show.
        view.performClick();
        pump(300);
        return true;
    }

    /**
     * One touch event at raw screen position (x, y) on the window of that view (the float ball takes
     * its touches on its window's root), as a finger would send it.
     */
    public void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // obtain puts x and y in with no offset, so the same values are the event's raw position.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        // Each event is handed back to the pool once dispatched, and the step after it lets any
        // work it posted run before the next event.
        event.recycle();
        step();
    }

    /**
     * A finger from (x1, y1) to (x2, y2) on that view's window through the midpoint; the same point
     * twice is a tap (down and up only).
     */
    public void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, android.view.MotionEvent.ACTION_DOWN, x1, y1);
        if (x1 != x2 || y1 != y2) {
            // Example: a drag from (10, 235) to (250, 120) moves through (130, 177.5) before
            // reaching the end point.
            touch(view, android.view.MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
            touch(view, android.view.MotionEvent.ACTION_MOVE, x2, y2);
        }
        touch(view, android.view.MotionEvent.ACTION_UP, x2, y2);
    }

    public boolean type(String idName, String text) {
        View view = find(idName);
        // False when the view is missing or cannot take text; setText replaces the whole text, so
        // typing again overwrites it.
        if (!(view instanceof EditText)) {
            return false;
        }
        ((EditText) view).setText(text);
        return true;
    }

    public void back() {
        Activity activity = top();
        // AppActivity gets the key through onKeyDown so its own key handling runs; other
        // activities get onBackPressed.
        if (activity instanceof AppActivity) {
            activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                    new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        } else {
            activity.onBackPressed();
        }
        pump(300);
    }

    /** Draws the newest window into a PNG under target/shots. */
    public File shot(String name) throws IOException {
        List<View> roots = windows();
        // The newest shown window; with no shown window at all this call throws.
        View root = roots.get(roots.size() - 1);
        // At least 1×1, because a bitmap cannot have a zero size and a window may not be laid out
        // yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Lines the game's native side printed so far. */
    public List<String> nativeLines() {
        try {
            // Empty until the native side has written the file.
            return nativeLog.exists() ? Files.readAllLines(nativeLog.toPath()) : new ArrayList<String>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean awaitNative(String prefix) {
        return awaitLine(this::nativeLines, prefix);
    }

    /** What the game's SDK callback logged, one line a result. */
    public List<String> gameLog() {
        List<String> lines = new ArrayList<>();
        // ShadowLog keeps log lines by tag; only the game's tag is read.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppActivity.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    public boolean awaitGameLog(String prefix) {
        return awaitLine(this::gameLog, prefix);
    }

    /** Pumps until one of the lines starts with the prefix (see {@link #await}). */
    private boolean awaitLine(Supplier<List<String>> lines, String prefix) {
        // Prefix matching lets tests give only the start of a line, such as the first part of a
        // result dump.
        return await(() -> lines.get().stream().anyMatch(line -> line.startsWith(prefix)));
    }

    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toast text is read from the shadow's private field by reflection; String.valueOf
            // turns a missing text into "null".
            texts.add(String.valueOf(org.robolectric.util.ReflectionHelpers.<String>getField(shadowOf(toast), "text")));
        }
        return texts;
    }

    /** What is on top: the activity, its top fragment and the newest dialog's title or text. */
    public String screen() {
        Activity activity = top();
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        // From the fragment manager's list, the last visible fragment is taken as the top one.
        if (activity instanceof android.support.v4.app.FragmentActivity) {
            List<android.support.v4.app.Fragment> fragments =
                    ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                if (fragments.get(i).isVisible()) {
                    text.append('/').append(fragments.get(i).getClass().getSimpleName());
                    break;
                }
            }
        }
        List<View> roots = windows();
        View newest = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        // A window newer than the activity's own, such as a dialog, adds its first text, e.g.
        // AppActivity + window "Exit game".
        if (newest != null && newest != activity.getWindow().getDecorView()) {
            text.append(" + window ").append(firstText(newest));
        }
        return text.toString();
    }

    private static String firstText(View view) {
        // Depth-first: the first TextView with text, in quotes.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return "\"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        // A leaf without text gives its class name, so an image-only window still shows something;
        // a group with nothing gives an empty string, so the search goes on.
        return view instanceof ViewGroup ? "" : view.getClass().getSimpleName();
    }

    /** Answers the image picker the game opened last as the user would: the picked file, or a cancel (null). */
    public void pick(Uri picked) {
        // The most recent outside intent is taken as the request, and the result always goes to
        // the game at index 0.
        Intent request = outsideIntents.get(outsideIntents.size() - 1);
        shadowOf(screens.get(0).get()).receiveResult(request,
                picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
        pump(300);
    }

    /** The game's activity, to move its lifecycle as the system would. */
    public ActivityController<? extends Activity> game() {
        return screens.get(0);
    }

    /** Ships the ini with autoLogin=true: with no account on the device, a login logs a guest in directly. */
    public static void autoGuestLogin() throws Exception {
        overrideIni("autoLogin=false", "autoLogin=true");
    }

    /** Ships the game's ini with that setting's text replaced. */
    public static void overrideIni(String setting, String replacement) throws Exception {
        // Read from the source tree relative to the working directory; replace swaps every literal
        // occurrence and leaves the ini as it is when the setting is missing.
        String ini = new String(Files.readAllBytes(new File("src/main/assets/rsdk/rastar_na_config.ini").toPath()),
                StandardCharsets.UTF_8);
        overrideAsset("rsdk/rastar_na_config.ini", ini.replace(setting, replacement));
    }
}
