// Stand-in for a platform's sign-in SDK (Google, Facebook) behind a channel USER module: the
// account signed in is the device's account of the platform's type in AccountManager; a device
// without one answers as if the user cancelled the sign-in.
package stub.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.user.RSAbsUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Answers login with 2001 and the platform's sign-in data as a flat JSON object of strings
 * (what UserManager, ThirdPartyLogin and SocialLoginPresenter put into a Bundle), or 2003 when
 * there is no account to sign in with.
 */
public abstract class DeviceAccountSignIn extends RSAbsUser {

    private final String accountType;

    protected DeviceAccountSignIn(String accountType) {
        this.accountType = accountType;
    }

    /** The sign-in data the SDK sends on to its backend for this account. */
    protected abstract JSONObject signInData(Account account) throws JSONException;

    /** The platform's id of the account: the same for the same device account every time. */
    protected String stableId(Account account) {
        return UUID.nameUUIDFromBytes((accountType + ":" + account.name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public void login(Activity activity, String extParams, RastarCallback callback) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(accountType);
        if (accounts.length == 0) {
            LogUtils.d("sign-in " + accountType + ": no account on this device, cancelled");
            callback.onResult(new RastarResult(2003, null, "sign-in cancelled"));
            return;
        }
        try {
            // The first account of the type is taken without asking, whereas Google's and
            // Facebook's sign-in let the user pick or enter an account in their own screens.
            callback.onResult(new RastarResult(2001, signInData(accounts[0]).toString(), "sign-in success"));
        } catch (JSONException e) {
            callback.onResult(new RastarResult(2002, null, "sign-in failed: " + e.getMessage()));
        }
    }

    @Override
    public void logout(RastarCallback callback) {
        // Nothing is signed out here: the next login signs in the same device account again.
        callback.onResult(new RastarResult(2010, null, "Logout success"));
    }

    /** Lets the user sign in again. */
    @Override
    public void switchAccount(Activity activity, String extParams, RastarCallback callback) {
        login(activity, extParams, callback);
    }

    @Override
    public void dispose() {
        // the stand-in holds nothing between calls
    }
}
