/*
 * Passes a bubble on/off flag straight to the platform setter on a notification channel.
 */
package app.db;

import android.app.NotificationChannel;

public final class ChannelBubbleHelper {
    public static void setAllowBubbles(NotificationChannel channel, boolean allowBubbles) {
        channel.setAllowBubbles(allowBubbles);
    }
}
