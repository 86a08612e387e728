// Stand-in for Google sign-in (the GOOGLE channel's USER module): signs in the device's Google
// account ("com.google" in AccountManager); none: cancelled.
package stub.signin;

import android.accounts.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignIn extends DeviceAccountSignIn {

    public GoogleSignIn() {
        super("com.google");
    }

    /** player_id is the account's stable id (RequestParams' bind_v for Google), display_name its name. */
    @Override
    protected JSONObject signInData(Account account) throws JSONException {
        JSONObject data = new JSONObject();
        // This id is made on the device from the account's type and name; Google does not issue
        // it.
        data.put("player_id", stableId(account));
        data.put("display_name", account.name);
        return data;
    }
}
