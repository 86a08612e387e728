/*
 * Hosts a stack of pages in one container view. A subclass sets the container id first. Each push
 * replaces the container's content and records a back-stack entry, and the back key goes to the
 * top page when it is a BaseFragment.
 */
package com.solrotra.sdk.oversea.na.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Host of BaseFragment pages: one container whose pages form the fragment back stack. The back
 * key goes to the page on top.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Set through setContainerId before any page is pushed; both the push and the back-key lookup
     * use it.
     */
    private int containerId;

    /**
     * The view that shows the pages.
     */
    protected void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    /**
     * Shows the fragment in the container, on top of the back stack.
     */
    protected void addFragmentToStackWithoutAnimation(Fragment fragment) {
        // commitAllowingStateLoss lets a push made after onSaveInstanceState go through instead of
        // throwing, at the cost that the change can be lost when the activity is restored.
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Subclasses handle the clicks of their own views.
     */
    @Override
    public void onClick(View v) {
    }

    public void exit() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // A top page that is not a BaseFragment, or no page at all, gets the default back handling
        // of FragmentActivity.
        Fragment top = getSupportFragmentManager().findFragmentById(containerId);
        if (top instanceof BaseFragment) {
            ((BaseFragment) top).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
