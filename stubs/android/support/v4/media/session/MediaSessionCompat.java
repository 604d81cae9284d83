/*
 * Stand-in for the support library's MediaSessionCompat, of which MusicService uses only Token: a
 * wrapper of the framework's android.media.session.MediaSession.Token.
 */
package android.support.v4.media.session;

import android.media.session.MediaSession;

public class MediaSessionCompat {

    public static final class Token {

        public final MediaSession.Token token;

        private Token(MediaSession.Token token) {
            this.token = token;
        }

        /** Wraps a framework MediaSession.Token. */
        public static Token a(Object token) {
            return new Token((MediaSession.Token) token);
        }
    }
}
