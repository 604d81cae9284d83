/*
 * Stand-in for the notification manager that MusicService calls under a shrunk name: a thin
 * adapter that hands on to android.app.NotificationManager.
 */
package b0;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class m_2 {

    private final NotificationManager manager;

    private m_2(NotificationManager manager) {
        this.manager = manager;
    }

    public static m_2 b(Context context) {
        return new m_2(context.getSystemService(NotificationManager.class));
    }

    public void d(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
