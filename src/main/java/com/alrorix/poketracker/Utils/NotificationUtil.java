/*
 * Posts a single notification that, when tapped, opens MapsActivity and clears itself. Calls with
 * an empty title, empty text or a null context are ignored. Any exception thrown while building or
 * posting is caught and dropped, so the caller gets no signal either way.
 */
package com.alrorix.poketracker.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.alrorix.poketracker.MapsActivity;
import com.alrorix.poketracker.R;

public class NotificationUtil {

    final static String NOTIFICATION_ID = "123";
    final static String GROUP_KEY_POKEMON = "group_key_pokemon";

    /**
     * Send a simple Notification
     * @param title Title of the Notification
     * @param text Text of the Notification
     * @param context Context to be used
     */
    public static void sendSimpleNotification(String title, String text, Context context) {
        if (UsefulBits.isEmpty(title) || UsefulBits.isEmpty(text) || context == null) return;

        // Each call posts under this same fixed ID, so a new notification replaces the one already
        // shown instead of adding another.
        int NOTIFICATION_ID = 12345;

        try {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.not_white)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setAutoCancel(true);


            Intent targetIntent = new Intent(context, MapsActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse and update the same
            // PendingIntent instead of creating a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nManager.notify(NOTIFICATION_ID, builder.build());
        }
        catch (Exception e) {}
    }


}
