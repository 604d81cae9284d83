/*
 * Runs the base application setup first, then passes the application and an empty configure
 * callback to m_2.a.
 */
package com.zenneno.playbackmusic;

import l3.m_2;
import q3.b_2;

public class PlaybackApp extends BasePlaybackApp {

    @Override
    public void onCreate() {
        super.onCreate();
        m_2.a(this, PlaybackApp::configure);
    }

    private static void configure(b_2 config) {
        // No action needed once initialization completes
    }
}
