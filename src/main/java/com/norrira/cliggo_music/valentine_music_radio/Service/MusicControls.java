/*
 * Requests and releases audio focus for the music stream. Both methods share one static listener,
 * so pauseControl gives up the same focus that playControl asked for. Each call looks up the
 * AudioManager from the given context; nothing else is kept between calls.
 */
package com.norrira.cliggo_music.valentine_music_radio.Service;

import android.content.Context;
import android.media.AudioManager;

public class MusicControls {

    // Holds the audio focus for the radio stream; the page itself plays and pauses it
    private static final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus changes are received but not acted on, so losing focus to another app changes
        // nothing here.
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    public static void playControl(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void pauseControl(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(focusListener);
    }
}
