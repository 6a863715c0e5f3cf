/*
 * Posts system notifications for campaigns. notifyCampaign takes a trigger time from
 * EventReporter.now, reads target_url and text from the attributes and uses the app name as the
 * title. It then calls showNotification, which builds an expandable notification. Tapping it sends
 * a VIEW intent to BeaconService carrying the url, campaign id and trigger time.
 */
package com.cyrevik.androidsdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyrevik.wire.Messages;

import java.util.Random;

public class NotificationHelper {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void showNotification(Context context, String groupKey, String url,
                                 String title, String body,
                                 String timestamp) {

        // The small icon is the app's own icon, with a bundled drawable used when the package
        // lookup fails.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(getAppIcon(context))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(body)
                .setAutoCancel(true);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText(body);

        builder.setStyle(bigTextStyle);
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("com.cyrevik.androidapp.VIEW");
        intent.putExtra("url", url);
        intent.putExtra("id", groupKey);
        intent.putExtra("trigger_time", timestamp);
        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of another notification still showing.
        PendingIntent pendingIntent = PendingIntent.getService(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tag plus id 0 means a new notification for the same campaign replaces the one already
        // shown.
        notificationManager.notify(groupKey, 0, builder.build());
    }

    private static int getAppIcon(Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            return R.drawable.ic_stat_message;
        }
    }

    /**
     * Show a push notification for given campaign and attributes.
     *
     * @return timestamp of notification trigger
     */
    static String notifyCampaign(final Context context,
                                 final Messages.Campaign campaign,
                                 final Messages.Campaign.Segment.Attributes attributes) {
        String timestamp = EventReporter.now();
        // A missing key passes null for the url or the text.
        showNotification(context, campaign.id, attributes.values.get("target_url"),
                NotificationHelper.getAppName(context),
                attributes.values.get("text"), timestamp);

        return timestamp;
    }

    private static String getAppName(final Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;

        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }

        // "???" becomes the title when the package cannot be found.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "???");
    }
}
