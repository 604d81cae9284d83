/*
 * Stand-in for the notification builder family that MusicService calls under shrunk names: a thin
 * adapter that hands on to android.app.Notification.Builder and Notification.Action.
 */
package b0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class j_2 {

    /** A notification action. */
    public static class a_2 {

        final Notification.Action action;

        a_2(Notification.Action action) {
            this.action = action;
        }

        /** Builds an action from its icon, title and intent. */
        public static class a_3 {

            private final Notification.Action.Builder builder;

            public a_3(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public a_2 a() {
                return new a_2(builder.build());
            }
        }
    }

    /** Builds the notification on a channel. */
    public static class c_2 {

        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public c_2 s(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public c_2 q(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public c_2 l(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c_2 k(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public c_2 o(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public c_2 a(a_2 action) {
            builder.addAction(action.action);
            return this;
        }

        public c_2 j(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public c_2 r(Notification.Style style) {
            builder.setStyle(style);
            return this;
        }

        public c_2 p(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
