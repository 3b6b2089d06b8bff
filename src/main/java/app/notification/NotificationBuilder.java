package app.notification;

import android.app.Notification;
import android.content.Context;

/**
 * Android's Notification.Builder under the name NotificationReceiver, DownloadComponentService and
 * PlatformService build their notifications with.
 */
public class NotificationBuilder extends Notification.Builder {

	public NotificationBuilder(Context context) {
		super(context);
	}
}
