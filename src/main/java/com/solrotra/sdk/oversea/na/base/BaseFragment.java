/*
 * Common base for the SDK pages. It reads the back level from the arguments in onCreate, offers
 * helpers for clicks, password fields and toasts, and moves through the host's fragment back
 * stack. Pushing only works when the host is a BaseActivity, and goBack counts the host's
 * back-stack entries. Each helper that needs the activity checks it for null first, so calls made
 * while the page is detached do nothing.
 */
package com.solrotra.sdk.oversea.na.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solrotra.sdk.oversea.na.module.user.UserManager;

/**
 * Base of the SDK's pages. A page lives on the back stack of its host, a BaseActivity (the float
 * window or the login dialog): startFragment pushes a page, goBack pops pages and closes the host
 * once nothing is left below.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Pages a flow pops to return where it started, from the argument "param_back_level"; 0 when
     * not given.
     */
    protected int backLevel = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read once, at creation. Missing arguments or a missing key leave 0, so hasBackLevel
            // returns false.
            backLevel = arguments.getInt("param_back_level", 0);
        }
    }

    protected boolean hasBackLevel() {
        return backLevel > 0;
    }

    /**
     * Pages override this to handle the clicks they bind.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Sets the click listener and returns the same view.
     */
    protected <T extends View> T bindClick(T view, View.OnClickListener listener) {
        // Generic, so a caller can bind and assign in one expression, for example Button b =
        // bindClick(button, this).
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Password field style: a masked single-line text field that keeps the default typeface
     * (a password type would switch it to monospace).
     */
    protected void setupPasswordInput(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The typeface is set after setInputType, because setInputType with a password variation
        // is what changes it.
        editText.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Pushes a page onto the host's back stack.
     */
    protected void startFragment(Fragment fragment) {
        Activity activity = getActivity();
        // A host of any other type ignores the push silently.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addFragmentToStackWithoutAnimation(fragment);
        }
    }

    protected void goBack() {
        goBack(1);
    }

    /**
     * Pops this page and the levels - 1 pages below it. When that would empty the stack, the host
     * closes instead.
     */
    protected void goBack(int levels) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        // Example: with 3 entries, goBack(2) pops the entry at index 3 - 2 = 1 and everything
        // above it, which leaves 1 entry. goBack(3) or more finishes the host. Callers pass levels
        // of 1 or more.
        int count = manager.getBackStackEntryCount();
        // Reaching or passing the bottom of the stack closes the host instead of emptying the
        // container.
        if (levels >= count) {
            activity.finish();
            return;
        }
        manager.popBackStack(manager.getBackStackEntryAt(count - levels).getId(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Closes the host activity.
     */
    protected void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Closes the login dialog after a success: RESULT_OK tells UserManager it was not cancelled.
     */
    protected void closeDialog() {
        // The result is set before finish so that it is delivered when the activity closes;
        // setting it afterwards would not reach the caller.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    protected void setResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    protected void showToast(CharSequence text) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showToast(int resId) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back key, forwarded by the host: one page back.
     */
    public void onBackPressed() {
        // With one entry left, goBack(1) closes the host rather than popping the last page.
        goBack();
    }

    protected boolean isBoundAccount() {
        // Reads UserManager's state on every call; nothing is cached in the page.
        return UserManager.getInstance().hasBoundAccount();
    }
}
