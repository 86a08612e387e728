/*
 * Reads commands line by line, skipping blank lines and lines starting with #. Each line runs
 * through run(), and report() then prints what appeared since the previous report. Three counters
 * kept on the instance across report calls make each toast, notification and game log line print
 * once. The host is stopped in finally, even when a command throws.
 */
package com.veltalio.ygtw;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the game under Robolectric against the backend stand-in and plays the lines of the
 * file named by -Dgame.input (standard input without it), one command a line:
 * {@code jniLogin {}} (any jni* entry point with its data), {@code tap <view id name>},
 * {@code type <view id name> <text>}, {@code typecode <view id name> <email>} (the code the backend
 * mailed to that address), {@code back}, {@code wait <ms>}, {@code pick <file>} or {@code pick cancel}
 * (the user's answer to the image picker), {@code account <type> <name>} (a device account, e.g.
 * com.google, for the sign-in stand-ins), {@code drag <view id name> <x1> <y1> <x2> <y2>} (a finger on
 * that view's window, e.g. the float ball; the same point twice is a tap), {@code shot <name>} (PNG
 * under target/shots). After each line it prints the new toasts, notifications and what is on top;
 * the native side prints what it receives itself. Surefire runs it only when named: -Dtest=GameStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    /**
     * How many toasts, game log lines and notifications have already been printed. report() moves
     * each one forward.
     */
    private int toastsShown;
    private int resultsShown;
    private int notificationsShown;

    @Test
    public void play() throws Exception {
        // Without the game.input property, commands are read from standard input until it ends.
        String input = System.getProperty("game.input");
        GameHost host = new GameHost().startBackend();
        try (InputStream in = input == null ? System.in : new FileInputStream(input)) {
            host.startGame();
            report(host, "start");
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                run(host, line);
                report(host, line);
            }
        } finally {
            host.stop();
        }
    }

    private void run(GameHost host, String line) throws Exception {
        // A limit of three keeps the spaces in the last word. For example, "type rs_et_x hello
        // world" types "hello world".
        String[] words = line.split(" ", 3);
        String command = words[0];
        boolean done = true;
        if (command.startsWith("jni")) {
            // The data is all text after the command and one space: "jniLogin {}" passes "{}", and
            // a bare "jniExitGame" passes null. getMethod needs a public method taking one String,
            // so an unknown name throws NoSuchMethodException and ends the run.
            String data = line.length() > command.length() ? line.substring(command.length() + 1) : null;
            AppActivity.class.getMethod(command, String.class).invoke(null, data);
            host.pump(1500);
        } else if ("tap".equals(command)) {
            done = host.tap(words[1]);
            host.pump(1200);
        } else if ("type".equals(command)) {
            // With no text after the view id name, the field is typed empty.
            done = host.type(words[1], words.length > 2 ? words[2] : "");
        } else if ("typecode".equals(command)) {
            // The third word is an email address, and what is typed is the latest code the backend
            // holds for it.
            done = host.type(words[1], host.backend.latestCode(words[2]));
        } else if ("back".equals(command)) {
            host.back();
            host.pump(1200);
        } else if ("wait".equals(command)) {
            host.pump(Long.parseLong(words[1]));
        } else if ("pick".equals(command)) {
            // "cancel" answers the picker with null, and any other word is a path made into a file
            // URI.
            host.pick("cancel".equals(words[1]) ? null : android.net.Uri.fromFile(new java.io.File(words[1])));
            host.pump(1200);
        } else if ("account".equals(command)) {
            LoginSteps.addDeviceAccount(words[1], words[2]);
        } else if ("drag".equals(command)) {
            // Splits the whole line again, because a drag needs six words and the three-way split
            // would leave the coordinates joined.
            done = drag(host, line.split(" "));
        } else if ("shot".equals(command)) {
            System.out.println("shot: " + host.shot(words[1]).getAbsolutePath());
        } else {
            // An unknown command is printed as not done rather than failing the run.
            done = false;
        }
        if (!done) {
            System.out.println("not done: " + line);
        }
    }

    /** drag <view id name> x1 y1 x2 y2: a finger from (x1, y1) to (x2, y2) on that view's window. */
    private static boolean drag(GameHost host, String[] words) {
        // With no view of that id name, the line is reported as not done and no finger is moved.
        android.view.View view = host.find(words[1]);
        if (view == null) {
            return false;
        }
        host.drag(view, Float.parseFloat(words[2]), Float.parseFloat(words[3]),
                Float.parseFloat(words[4]), Float.parseFloat(words[5]));
        host.pump(1200);
        return true;
    }

    private void report(GameHost host, String line) {
        List<String> toasts = host.toasts();
        // Starts where the last report stopped. For example, with 2 toasts printed and 3 now
        // present, only the third is printed.
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + toasts.get(toastsShown));
        }
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsShown < shown.size(); notificationsShown++) {
            System.out.println("notification: "
                    + shown.get(notificationsShown).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        List<String> results = host.gameLog();
        for (; resultsShown < results.size(); resultsShown++) {
            System.out.println("sdk: " + results.get(resultsShown));
        }
        // Ends each report with the command and the name of what is now on top.
        System.out.println("> " + line + "  ==>  screen: " + host.screen());
    }
}
