/*
 * Stand-in for the ad SDK's initialisation, which PlaybackApp calls under a shrunk name. Ads are
 * not rebuilt: it reports at once that initialisation is complete, with an empty status.
 */
package l3;

import android.content.Context;

import q3.b_2;

public class m_2 {

    /** Told when initialisation is complete. */
    public interface Listener {
        void a(b_2 status);
    }

    public static void a(Context context, Listener listener) {
        listener.a(new b_2());
    }
}
