// Stand-in for Facebook login (the FACEBOOK channel's USER module): signs in the device's
// Facebook account ("com.facebook.auth.login" in AccountManager); none: cancelled.
package stub.signin;

import android.accounts.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignIn extends DeviceAccountSignIn {

    public FacebookSignIn() {
        super("com.facebook.auth.login");
    }

    /**
     * access_token is what the SDK sends as the Facebook identity (RequestParams' bind_v); this
     * stand-in's token is the account's stable id, so the backend knows the account again.
     */
    @Override
    protected JSONObject signInData(Account account) throws JSONException {
        JSONObject data = new JSONObject();
        // This token never expires and Facebook never issued it, unlike a real Facebook access
        // token.
        data.put("access_token", stableId(account));
        data.put("name", account.name);
        return data;
    }
}
