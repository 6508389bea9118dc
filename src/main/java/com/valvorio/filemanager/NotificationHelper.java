/*
 * Builds and posts a status-bar notification whose tap opens MainActivity, using the Context given
 * at construction for the intent, the builder and the notification service.
 */
package com.valvorio.filemanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a plain notification that opens the app when tapped.
 */
public class NotificationHelper {

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void showNotification(String ticker, String title, String text, int id) {
        // The id doubles as the request code, so each notification id gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT reuses it when the same id comes again.
        PendingIntent intent = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once tapped, and notifying again with the same id
        // replaces the one shown.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .getNotification();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
