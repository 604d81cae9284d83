/*
 * Sets up PlaybackStorage at application creation, before any screen or service reads it.
 */
package com.zenneno.playbackmusic;

import android.app.Application;

import storage.PlaybackStorage;

public class BasePlaybackApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PlaybackStorage.init(this);
    }
}
