/*
 * Hosts the sign-in pages in one container and starts them with SignInFragment, which gets the
 * whole launch extras so the first page sees the dialog type. Every activity result this activity
 * receives goes to RSCallbackManager after the base class has handled it.
 */
package com.solrotra.sdk.oversea.na.module.user.activity;

import android.content.Intent;
import android.os.Bundle;

import com.solrotra.sdk.oversea.na.base.BaseActivity;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.user.email.SignInFragment;

/**
 * Login dialog started by UserManager for a result, with "extra_login_dialog_type" 1 (login) or 2
 * (switch account). It hosts the sign-in pages, SignInFragment first; the pages set the result
 * (RESULT_OK on success, RESULT_CANCELED with the dialog type when the user backs out) and close
 * it.
 */
public class RSLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourcesUtils.getLayoutID("rastar_sdk_activity_login", this));
        // Set before the first page is added, since that page is placed in this container.
        setContainerId(ResourcesUtils.getID("rs_fl_login_container", this));
        // A recreated activity gets its pages back from the fragment manager.
        if (savedInstanceState == null) {
            // Added without animation, so the dialog opens with the first page already shown.
            addFragmentToStackWithoutAnimation(SignInFragment.newInstance(getIntent().getExtras()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in modules are started from this activity; their results go to the callback manager.
        RSCallbackManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
