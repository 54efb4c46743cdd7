package com.norrira.cliggo_music.valentine_music_radio.Data;

/**
 * A song, as handed to MainActivity.updateUI.
 */
public class Song
{
}
