/*
 * Keeps the radio's notification and media-button registration for as long as the service runs.
 * All track state comes from the MainActivity instance: title, subtitle, image URL, cached bitmap
 * and play status. The service stores itself in that activity's musicService field, where the
 * activity can reach it. Each notification button is a broadcast to NotificationBroadcast, told
 * apart by its action word. onDestroy cancels the notification, drops the media-button
 * registration and clears the activity's field only if it still points here.
 */
package com.norrira.cliggo_music.valentine_music_radio.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import com.norrira.cliggo_music.valentine_music_radio.MainActivity;
import com.norrira.cliggo_music.valentine_music_radio.R;

import java.net.URL;

public class MusicService extends Service {

    /**
     * Every notify uses this id, so each call replaces the one notification instead of adding
     * another; onDestroy cancels by the same id.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used only on Android 8 and later; re-creating a channel with an existing id does not add a
     * second channel, so newNotification can create it on every update.
     */
    private static final String CHANNEL_ID = "radio";

    /**
     * Kept so onDestroy unregisters the same component that onCreate registered.
     */
    private ComponentName mediaButtonReceiver;

    // Url of the image kept in currentNotificationBitmap
    private String bitmapURL = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // If no activity exists yet, the service is not linked to one, and newNotification returns
        // without posting until an instance exists.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null)
            mainActivity.musicService = this;

        // Headset and media keys go to NotificationBroadcast
        mediaButtonReceiver = new ComponentName(this, new NotificationBroadcast().ComponentName());
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).registerMediaButtonEventReceiver(mediaButtonReceiver);
        // Posts the first notification at once, from whatever track state the activity holds at
        // creation.
        newNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void newNotification() {
        MainActivity mainActivity = MainActivity.getInstance();
        // Without an activity there is no track state, so nothing is posted or changed.
        if (mainActivity == null) return;

        // Fetch the image again only when its url changes
        URL url = mainActivity.currentNotificationBitmapURL;
        // Example: the first call with url A and no bitmap fetches A. A later call with A again
        // reuses the bitmap, and a call with B fetches again. If a fetch returns null, the next
        // call fetches again, because the bitmap is still null.
        if (url != null && (mainActivity.currentNotificationBitmap == null || !url.toString().equals(bitmapURL))) {
            bitmapURL = url.toString();
            mainActivity.currentNotificationBitmap = mainActivity.getBitmapFromURL(url, true);
        }
        // With no url the default icon is used even if a bitmap is still cached, so an image from
        // a cleared track is not shown.
        Bitmap largeIcon = url != null && mainActivity.currentNotificationBitmap != null
                ? mainActivity.currentNotificationBitmap : mainActivity.getDefaultNotificationIcon();
        // Play status picks the middle button and sets ongoing. While playing, the notification
        // cannot be swiped away; once paused it can, which fires the delete broadcast.
        boolean playing = mainActivity.getPlayingStatus();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from Android 8 (O); older versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle(mainActivity.currentTrackTitle)
                .setContentText(mainActivity.currentSubTitle)
                .setContentIntent(broadcast("show_activity"))
                .setDeleteIntent(broadcast("delete"))
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, "Previous", broadcast("previous"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", broadcast(playing ? "pause" : "play"))
                .addAction(android.R.drawable.ic_media_next, "Next", broadcast("next"));
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // A broadcast to NotificationBroadcast with the action it reads
    private PendingIntent broadcast(String name) {
        // The action is the fixed package prefix plus the word, e.g. "play" gives
        // com.norrira.cliggo_music.valentine_music_radio.play.
        Intent intent = new Intent("com.norrira.cliggo_music.valentine_music_radio." + name);
        intent.setClass(this, NotificationBroadcast.class);
        // Every button uses request code 0, so the PendingIntents differ only by action;
        // FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        MainActivity mainActivity = MainActivity.getInstance();
        // Only clears the link if it still refers to this instance, so a newer service that has
        // already registered itself stays linked.
        if (mainActivity != null && mainActivity.musicService == this)
            mainActivity.musicService = null;
        super.onDestroy();
    }
}
