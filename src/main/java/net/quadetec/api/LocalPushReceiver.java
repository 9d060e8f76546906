package net.quadetec.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a local push when its alarm, set by ExternalInterface.SetDelayTime, comes due. It posts on
 * the notification channel whose id is the push ID, with the app's own icon.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    static final String EXTRA_ID = "m_strID";
    static final String EXTRA_TITLE = "m_strTitle";
    static final String EXTRA_DESC = "m_strDesc";

    @Override
    public void onReceive(Context context, Intent intent) {
        String strID = intent.getStringExtra(EXTRA_ID);
        Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new Notification.Builder(context, strID)
                : new Notification.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_DESC))
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push ID is the notification's tag, so a later push of the same ID replaces it.
        notificationManager.notify(strID, 0, builder.build());
    }
}
