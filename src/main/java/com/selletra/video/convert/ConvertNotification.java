/*
 * Creates the two conversion notification channels, then builds and posts the progress,
 * foreground-service and finished notifications through the system NotificationManager. On Android
 * 8.0 and later, createChannels has to run before anything is posted, because a notification on a
 * channel that does not exist is not shown. Progress, foreground and cancelNotification all use id
 * 2222, so they act on one shared notification, while each finished notification takes a new id
 * from a counter. The finished and outputs builders return null for a null result or an empty
 * array, and their show methods then post nothing.
 */
package com.selletra.video.convert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selletra.video.picker.MediaEntity;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.videoking.R;
import com.library.common.base.AppHolder;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Objects, and methods for creating Converter notifications
 *
 */
public final class ConvertNotification {

    public static final ConvertNotification INSTANCE = new ConvertNotification();

    /**
     * Finished and outputs notifications take their ids from here. The first one posted gets 223
     * and each later one a new id, so results do not replace each other.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(222);

    /**
     * Read once at class load; the converting string is formatted with an empty argument, so the
     * channel name carries no percentage.
     */
    private final static String convertingTitle = ResourceUtilKt.getString2(R.string.converting, "");

    private final static String completedTitle = ResourceUtilKt.getString2(R.string.convert_completed);

    private ConvertNotification() {

    }

    private Notification buildConvertingNotification(String content, int progress) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(AppHolder.getContext(), "com.selletra.videoking.CONVERTING");
        // The progress fills the string's format argument, so 42 becomes "42%"; the caller's title
        // is shown as the body text.
        builder.setContentTitle(ResourceUtilKt.getString2(R.string.converting, progress + "%"));
        builder.setContentText(content);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.drawable.icon_logo_notification);
        // Later updates reposted under id 2222 replace the old notification without sounding or
        // vibrating again.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setContentIntent(ConvertActivity.Companion.createPendingIntent());
        builder.setWhen(AndroidUtilsKt.now());
        return builder.build();
    }

    private Notification buildFinishedNotification(MediaEntity result) {
        // A null result yields null, so showFinishedNotification then posts and logs nothing.
        if (result != null) {
            final PendingIntent pendingIntent = MediaResultActivity.Companion.createPendingIntent(result);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(AppHolder.getContext(), "com.selletra.videoking.CONVERT_FINISHED");
            builder.setContentTitle(ResourceUtilKt.getString2(R.string.convert_completed));
            builder.setContentText(result.getFullName());
            builder.setSmallIcon(R.drawable.icon_logo_notification);
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(AndroidUtilsKt.now());
            // The same PendingIntent serves as both the tap action and the full-screen intent.
            builder.setFullScreenIntent(pendingIntent, true);
            return builder.build();
        } else return null;

    }

    private Notification buildOutputsNotification(String[] outputs) {
        // An empty array yields null and no notification. Otherwise only the first path is shown
        // as text, while the tap intent is built from the whole array.
        if (outputs.length == 0) return null;
        final PendingIntent pendingIntent = ConvertResultListActivity.Companion.getPendingIntent(outputs);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(AppHolder.getContext(), "com.selletra.videoking.CONVERT_FINISHED");
        builder.setContentTitle(ResourceUtilKt.getString2(R.string.convert_completed));
        builder.setContentText(outputs[0]);
        builder.setSmallIcon(R.drawable.icon_logo_notification);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(AndroidUtilsKt.now());
        builder.setFullScreenIntent(pendingIntent, true);
        return builder.build();
    }

    private Notification buildForegroundNotification() {
        // Built for startForeground; it uses the converting channel and has no tap action or body
        // text.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(AppHolder.getContext(), "com.selletra.videoking.CONVERTING");
        builder.setContentTitle(ResourceUtilKt.getString2(R.string.converting, ""));
        builder.setSmallIcon(R.drawable.icon_logo_notification);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setWhen(AndroidUtilsKt.now());
        return builder.build();
    }

    private void createChannel(String channelId, String channelName, int importance) {
        // Channels exist only from API 26; on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // Lets the notification's content show on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            final NotificationManager notificationManager = getNotificationManager();
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private int nextNotificationId() {
        return idCounter.incrementAndGet();
    }

    private NotificationManager getNotificationManager() {
        final Object systemService = AppHolder.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when the service is unavailable, and every caller then skips its work.
        return systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
    }

    /**
     * With no notification manager, the notification is dropped silently.
     */
    private void postNotification(int id, Notification notification) {
        try {
            final NotificationManager notificationManager = getNotificationManager();
            if (notificationManager != null) {
                notificationManager.notify(id, notification);
            }
        } catch (Exception e) {
            // failures are only rethrown in debug builds
            if (AppHolder.isDebug()) {
                throw e;
            }
        }
    }

    public void cancelNotification() {
        final NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            // Removes whatever is posted under 2222, which is both the progress notification and
            // the foreground notification.
            notificationManager.cancel(2222);
        }
        AndroidUtilsKt.logDebug("ConvertService", "cancelConvertNotification");
    }

    public void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // 在 API >= 26 的设备上创建通知渠道
        createChannel("com.selletra.videoking.CONVERTING", convertingTitle, NotificationManager.IMPORTANCE_DEFAULT);
        // Completed results use high importance so they can appear as heads-up alerts, while
        // progress stays at default importance.
        createChannel("com.selletra.videoking.CONVERT_FINISHED", completedTitle, NotificationManager.IMPORTANCE_HIGH);
    }

    public void showConvertingNotification(String title, int progress) {
        final Notification notification = buildConvertingNotification(title, progress);
        // The fixed id 2222 makes each progress call overwrite the previous one.
        if (notification != null) postNotification(2222, notification);
    }

    public void showOutputsNotification(String[] outputs) {
        final Notification notification = buildOutputsNotification(outputs);
        if (notification != null) postNotification(nextNotificationId(), notification);
    }

    public void showFinishedNotification(MediaEntity result) {
        final Notification notification = buildFinishedNotification(result);
        if (notification != null) {
            postNotification(nextNotificationId(), notification);
            AndroidUtilsKt.logDebug("ConvertService", "sendFinishNotification");
        }
    }

    public void startForeground(ConvertService service) {
        // Uses id 2222, the same as the progress notification, so the first progress update
        // replaces this placeholder in place.
        service.startForeground(2222, buildForegroundNotification());
    }
}
