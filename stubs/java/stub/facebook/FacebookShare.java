/*
 * STAND-IN for the Facebook SDK's share dialog, named as the FACEBOOK SHARE module in
 * assets/rsdk/rsdk_channel_config_facebook.xml. It takes a photo or video (or, through
 * shareToFacebook, a link) and answers 3001 as a posted share, or 3002 when the content has no URI.
 * The answer comes on the main looper, as the dialog's callback would; dispose drops answers not
 * delivered yet.
 */
package stub.facebook;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.share.RSAbsShare;
import com.solrotra.sdk.oversea.na.share.model.RSShareContent;
import com.solrotra.sdk.oversea.na.share.model.RSSharePhotoContent;
import com.solrotra.sdk.oversea.na.share.model.RSShareVideoContent;

public class FacebookShare extends RSAbsShare {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void share(Activity activity, RSShareContent content, RastarCallback callback) {
        Uri uri = null;
        if (content instanceof RSSharePhotoContent) {
            uri = ((RSSharePhotoContent) content).getPhotoUri();
        } else if (content instanceof RSShareVideoContent) {
            uri = ((RSShareVideoContent) content).getVideoUri();
        }
        // Unlike Facebook's share dialog, no dialog opens and nothing is posted: any photo or
        // video with a URI is answered as shared, and the user never gets to cancel.
        answer(uri, callback);
    }

    /**
     * Shares the link; the dialog's result needs no request code here, it answers the callback.
     */
    @Override
    public void shareToFacebook(Activity activity, Uri inviteUri, int requestCode, RastarCallback callback) {
        answer(inviteUri, callback);
    }

    @Override
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }

    private void answer(final Uri uri, final RastarCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("facebook share: " + uri);
                if (callback == null) {
                    return;
                }
                if (uri == null) {
                    callback.onResult(new RastarResult(3002, null, "Nothing to share: the content has no URI."));
                } else {
                    callback.onResult(new RastarResult(3001, uri.toString(), "Shared to Facebook."));
                }
            }
        });
    }
}
