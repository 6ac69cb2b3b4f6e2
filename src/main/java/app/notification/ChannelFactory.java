/*
 * Static helper that builds a NotificationChannel from an id, a name and an importance.
 */
package app.notification;

import android.app.NotificationChannel;

public abstract class ChannelFactory {

	public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
		return new NotificationChannel(channelId, name, importance);
	}
	
}
