/*
 * Stand-in for the media notification style that MusicService calls under a shrunk name: a thin
 * adapter over android.app.Notification.MediaStyle.
 */
package androidx.media.app;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

public class c_2 extends Notification.MediaStyle {

    /** The actions shown in the compact view, by their index. */
    public c_2 s(int... actions) {
        setShowActionsInCompactView(actions);
        return this;
    }

    public c_2 r(MediaSessionCompat.Token token) {
        setMediaSession(token.token);
        return this;
    }
}
