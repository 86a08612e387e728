/*
 * Keeps one shared permission list and the state of a single pending check. Calls go in this
 * order. First addPermissions builds the list. Then checkPermissions stores the callback, the flag
 * and the activity and asks the system. The host must then pass the system's answer to
 * onRequestResult. That method collects the denied required permissions and calls answer. answer
 * clears the callback before calling it, so each check is answered at most once.
 */
package com.solrotra.sdk.oversea.na.framework.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the listed runtime permissions and answers once: 1005 when every required one is
 * granted (optional ones may be denied), 1006 with the denied required ones otherwise. A denied
 * init permission makes CoreSdkManager exit the game (1003).
 */
public class PermissionManager {

    /**
     * Sent with every request and compared in onRequestResult; it lies outside
     * RSCallbackManagerImpl's 0x7A00-based codes.
     */
    public static final int REQUEST_CODE = 0x5250;

    private static PermissionManager instance;

    private final List<RSPermissionWrapper> permissions = new ArrayList<>();
    private RastarCallback callback;
    /**
     * Changes only the wording of the log and the answer: "init permissions" or "permissions".
     */
    private boolean initRequest;
    /**
     * The asking activity, kept so isGranted can check the current state when the result arrives;
     * clear drops it.
     */
    private Context context;

    private PermissionManager() {
    }

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Adds to the listed permissions; each wrapper says whether it is required.
     *
     * @param distinct true: a permission listed already is not added again
     */
    public void addPermissions(List<RSPermissionWrapper> list, boolean distinct) {
        for (RSPermissionWrapper wrapper : list) {
            // With distinct false, the same permission can be listed twice; it is then requested
            // twice and, if required and denied, named twice in the 1006 answer.
            if (distinct && find(wrapper.getPermission()) != null) {
                continue;
            }
            permissions.add(wrapper);
        }
    }

    /**
     * Empties the list, so the next check asks only for what is added after.
     */
    public void reset() {
        // Unlike clear, reset keeps a pending callback. If it runs between asking and the result,
        // the result is judged against an empty list and answers 1005.
        permissions.clear();
    }

    /**
     * Forgets the list and a pending answer.
     */
    public void clear() {
        permissions.clear();
        callback = null;
        context = null;
    }

    public boolean hasPermission(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the listed permissions not granted yet; when all are granted it answers at once.
     * Before asking again for one the user denied, its title and description are shown.
     *
     * @param initRequest true for the permissions init needs
     */
    public void checkPermissions(final Activity activity, boolean initRequest, RastarCallback callback) {
        // These overwrite any earlier pending check, whose callback is then dropped without an
        // answer.
        this.callback = callback;
        this.initRequest = initRequest;
        this.context = activity;
        // Collects every listed permission not yet granted, optional ones too; only
        // onRequestResult tells required from optional.
        final List<String> missing = new ArrayList<>();
        RSPermissionWrapper explain = null;
        for (RSPermissionWrapper wrapper : permissions) {
            if (!hasPermission(activity, wrapper.getPermission())) {
                missing.add(wrapper.getPermission());
                // Only the first permission that needs a rationale is explained, in a single
                // dialog, even when several qualify.
                if (explain == null && ActivityCompat.shouldShowRequestPermissionRationale(activity, wrapper.getPermission())) {
                    explain = wrapper;
                }
            }
        }
        // All granted: answering with an empty list gives 1005 at once, with no system dialog.
        if (missing.isEmpty()) {
            answer(new ArrayList<String>());
            return;
        }
        LogUtils.d((initRequest ? "init " : "") + "permissions request: " + missing);
        if (explain == null) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            return;
        }
        // The dialog cannot be cancelled, so OK is the only way out, and OK always goes on to the
        // system request.
        new AlertDialog.Builder(activity)
                .setTitle(explain.getTitle())
                .setMessage(explain.getDescription())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
                    }
                })
                .show();
    }

    /**
     * The result of the request made by checkPermissions; other request codes are not ours.
     */
    public void onRequestResult(int requestCode, String[] names, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> deniedRequired = new ArrayList<>();
        // Loops over all listed wrappers rather than the names in the result, because permissions
        // granted earlier were not requested this time.
        for (RSPermissionWrapper wrapper : permissions) {
            // Optional permissions are skipped, so a denied optional one still yields 1005.
            if (wrapper.isRequired() && !isGranted(wrapper.getPermission(), names, grantResults)) {
                deniedRequired.add(wrapper.getPermission());
            }
        }
        answer(deniedRequired);
    }

    /**
     * A permission missing from the result (an interrupted request) counts as it stands now.
     */
    private boolean isGranted(String permission, String[] names, int[] grantResults) {
        for (int i = 0; i < names.length && i < grantResults.length; i++) {
            if (names[i].equals(permission)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        // Reached for a permission absent from the result, such as one granted before asking or
        // any permission when names is empty.
        return hasPermission(context, permission);
    }

    private void answer(List<String> deniedRequired) {
        RastarCallback cb = callback;
        // Because the field is cleared first, a second result for the same request finds no
        // callback and is ignored.
        callback = null;
        if (cb == null) {
            return;
        }
        String what = initRequest ? "init permissions" : "permissions";
        if (deniedRequired.isEmpty()) {
            cb.onResult(new RastarResult(1005, null, what + " granted"));
        } else {
            LogUtils.d(what + " denied: " + deniedRequired);
            // The second argument is the list's text, e.g. "[android.permission.CAMERA]".
            cb.onResult(new RastarResult(1006, deniedRequired.toString(), what + " denied"));
        }
    }

    /**
     * Linear search by exact name, used by addPermissions for its distinct check.
     */
    private RSPermissionWrapper find(String permission) {
        for (RSPermissionWrapper wrapper : permissions) {
            if (wrapper.getPermission().equals(permission)) {
                return wrapper;
            }
        }
        return null;
    }
}
