/*
 * Registers the low-importance notification channel, with the music_Service string as id and the
 * app name as label, each time the service is created, before any notification is posted to it.
 */
package com.zenneno.playbackmusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

/**
 * Creates the notification channel that MusicService posts its foreground notification to.
 */
public abstract class BaseMusicService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                getString(R.string.music_Service), getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
    }
}
