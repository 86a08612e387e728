/*
 * STAND-IN for the LiveOps push SDK, named as the LIVEOPS PUSH module in
 * assets/rsdk/rsdk_channel_config_liveops.xml and reached through PushManager. It does the local
 * side only: a client push event is posted at once as a notification (NotificationManager) with the
 * icon style set by setLiveOpsNotificationIconStyle. There is no LiveOps server here, so nothing is
 * sent for target users or statistics and there are no popup campaigns.
 */
package stub.liveops;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.push.RSAbsPush;

public class LiveOpsPush extends RSAbsPush {

    static final String CHANNEL_ID = "liveops_local_push";

    /** The notification's small icon; 0 until a style is set (the app's icon then). */
    private int iconResId;
    private boolean enabled = true;
    /** Notification defaults: sound and vibration as setLiveOpsNotificationOption asks. */
    private int defaults;

    /**
     * The icon is resId when given (not -1), else the drawable named iconName. The large icon at
     * url would be fetched by LiveOps' server side; the stand-in shows none.
     */
    @Override
    public void setLiveOpsNotificationIconStyle(Context context, String iconName, String url, int resId) {
        iconResId = resId != -1 ? resId
                : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        LogUtils.d("liveops icon style: " + iconName + " -> " + iconResId);
    }

    /**
     * Turned off, push events post nothing.
     */
    @Override
    public void enableLiveOpsService(Context context, boolean enable) {
        enabled = enable;
    }

    @Override
    public void setLiveOpsTargetUserDate(Context context, String userId, String data) {
        LogUtils.d("liveops target user " + userId + " not sent: no LiveOps server.");
    }

    /**
     * 1 turns sound or vibration on for the next notifications, anything else off.
     */
    @Override
    public void setLiveOpsNotificationOption(Context context, int sound, int vibrate) {
        defaults = (sound == 1 ? NotificationCompat.DEFAULT_SOUND : 0)
                | (vibrate == 1 ? NotificationCompat.DEFAULT_VIBRATE : 0);
    }

    /**
     * Answers 200 with an empty list: without a server there are no popup campaigns.
     */
    @Override
    public void requestLiveOpsPopupResources(Context context, RastarCallback callback) {
        if (callback != null) {
            callback.onResult(new RastarResult(200, "[]", "no popup resources"));
        }
    }

    /**
     * Posts the notification now: eventType is its id (a newer event of the same type replaces it),
     * stringValue its text and intValue its number.
     */
    @Override
    public void setLiveOpsNormalClientPushEvent(Context context, int eventType, String stringValue, int intValue, boolean isStatistic) {
        if (!enabled) {
            LogUtils.d("liveops service off, push event " + eventType + " dropped.");
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "LiveOps", NotificationManager.IMPORTANCE_DEFAULT));
        }
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconResId != 0 ? iconResId : context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(stringValue)
                .setNumber(intValue)
                .setDefaults(defaults)
                .setAutoCancel(true);
        manager.notify(eventType, builder.build());
        LogUtils.d("liveops local push " + eventType + (isStatistic ? " (statistics: no LiveOps server)" : "") + ": " + stringValue);
    }
}
