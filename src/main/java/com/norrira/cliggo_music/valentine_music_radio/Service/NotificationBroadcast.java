/*
 * Turns hardware media-button key events and the app's own custom action broadcasts into playback
 * calls on the running MainActivity instance, which it fetches through a static getter. The
 * "delete" action stops MusicService and reopens the activity, while "show_activity" brings the
 * activity forward and closes the notification shade. After any handled intent, the notification
 * is rebuilt so its controls match the new state.
 */
package com.norrira.cliggo_music.valentine_music_radio.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.norrira.cliggo_music.valentine_music_radio.MainActivity;

public class NotificationBroadcast extends BroadcastReceiver {


    /**
     * The system instantiates manifest-declared receivers through a public no-argument
     * constructor.
     */
    public NotificationBroadcast() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {



        MainActivity mainActivity = MainActivity.getInstance();
        // Every action needs the activity, so with no live instance the broadcast is dropped, even
        // "delete".
        if (mainActivity == null) return;
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only key-down passes; otherwise one press would fire twice, and the play/pause
            // toggle would undo itself.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Play/pause and the headset hook share one toggle, chosen by the activity's
                    // current playing status.
                    if (mainActivity.getPlayingStatus()) {
                        mainActivity.javascriptPlayerPause();
                    } else {
                        mainActivity.javascriptPlayerPlay();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mainActivity.javascriptPlayerPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mainActivity.javascriptPlayerPause();
                    break;
                // Stop is treated as pause, so the service keeps running.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    mainActivity.javascriptPlayerPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_NEXT");
                    mainActivity.javascriptPlayerNext();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_PREVIOUS");
                    mainActivity.javascriptPlayerPrevious();
                }
                break;
            }
        } else if (intent.getAction().equals("com.norrira.cliggo_music.valentine_music_radio.play"))
            mainActivity.javascriptPlayerPlay();
        else if (intent.getAction().equals("com.norrira.cliggo_music.valentine_music_radio.pause"))
            mainActivity.javascriptPlayerPause();
        else if (intent.getAction().equals("com.norrira.cliggo_music.valentine_music_radio.next"))
            mainActivity.javascriptPlayerNext();
        else if (intent.getAction().equals("com.norrira.cliggo_music.valentine_music_radio.delete")) {

            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
            // context, not from an activity.
            context.stopService(new Intent(context, MusicService.class));
            Intent activityIntent = new Intent(context, mainActivity.getClass());
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);

        } else if (intent.getAction().equals("com.norrira.cliggo_music.valentine_music_radio.previous")) {
            mainActivity.javascriptPlayerPrevious();
        } else if (intent.getAction().equals("com.norrira.cliggo_music.valentine_music_radio.show_activity")) {
            try {
                Intent activityIntent = new Intent(context, mainActivity.getClass());
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a new
                // one, and the close-dialogs broadcast collapses the notification shade; any
                // exception here is swallowed.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(activityIntent);
                Intent closeSystemDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeSystemDialogs);
            } catch (Exception e) {
            }
        }
        // Key-up events returned earlier, so they never reach this refresh.
        if (mainActivity.musicService != null) {
            mainActivity.musicService.newNotification();
        }


    }

    /**
     * Returns the fully qualified class name of this receiver.
     */
    public String ComponentName() {

        return getClass().getName();
    }
}
