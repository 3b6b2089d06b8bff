/*
 * Runs a self-rescheduling notification check driven by intents sent to the hosting service. An
 * NSTSCHECK intent decides whether to query the server, parses its XML reply into settings and
 * notifications, then stores the next wake-up time and sets an RTC_WAKEUP alarm that sends
 * NSTSCHECK again, so each check arms the next one. State is shared through the "notification"
 * preferences (TimeList, Period, NextTime, LastGetServerDataTime, LastId) and the static notifyId.
 * Time slots are seconds since local midnight and match within a ±4-second window.
 */
package com.galtenor.kxqp.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.BaseService;
import com.galtenor.kxqp.KXQP;

import java.io.StringReader;
import java.net.URI;
import java.util.Calendar;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NotificationReceiver extends BaseService {
	/**
	 * Static and reassigned by every constructor, so the most recently built instance's context is
	 * the one used for package names and PendingIntents.
	 */
	static Context context;

	public NotificationReceiver(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * A null or empty URL, or an empty reply, skips parsing, so all previously stored settings
	 * stay in force.
	 */
	private void syncServerData() {
		String data = null;
		String uri = buildServerUrl();

		if (uri != null && uri.length() > 0) {
			data = AppInfo.fetchString(URI.create(uri));
		}

		if (data != null && data.length() > 0) {
			parseServerData(data);
		}
	}

	/**
	 * Notification id. findMatchingTime resets it to 9888 and adds the matched slot index plus
	 * one, e.g. a match at index 1 gives 9890; it is paired with the message-id tag in
	 * showNotification.
	 */
	private static int notifyId = 9888;

	static boolean pushAlarmsSet = false;

	private void saveLastId(int newId) {
		getSharedPreferences("notification", Context.MODE_PRIVATE).edit().putInt("LastId", newId).commit();
	}

	private void savePeriod(long period) {
		getSharedPreferences("notification", Context.MODE_PRIVATE).edit().putLong("Period", period).commit();
	}

	/**
	 * Only type-1 items with message id 2 or 3 are rewritten; they treat the message as a
	 * comma-separated list, e.g. "a,b," is trimmed to "a,b", one entry is picked at random and
	 * formatted into a fixed template. Items built in parseServerData have type 2 and pass through
	 * unchanged.
	 */
	private String formatMessage(NotificationItem item) {
		String msg = item.getMessage();
		if (item.getType() == 1) {
			if (item.getMessageId() == 2) {
				if (msg.lastIndexOf(",") == msg.length() - 1) {
					msg = msg.substring(0, msg.length() - 1);
				}

				String[] gameNames = msg.split(",");
				Random r = new Random();
				int index = r.nextInt(gameNames.length);
				msg = String.format(
						"\u7039\u8235\u68cc\u93c8\u5909\u7c21\u93c2\u7248\u579a\u935b\ufffd%s\u951b\u5c7d\u63e9\u93c9\u30e4\u7d8b\u6960\u5c7d\u60c2!",
						gameNames[index]);
			} else if (item.getMessageId() == 3) {
				if (msg.lastIndexOf(",") == msg.length() - 1) {
					msg = msg.substring(0, msg.length() - 1);
				}
				String[] gameNames = msg.split(",");
				Random r = new Random();
				int index = r.nextInt(gameNames.length);
				msg = String.format(
						"\u6d93\u8bb3\u6c49,\u93b4\u621c\u6ed1\u9358\u8364\u6e45\u942a\u5b2b\u67ca\u9428\ufffd%s\u5a13\u544a\u5799\u935a\ufffd!",
						gameNames[index]);
			}
		}
		return msg;
	}

	/**
	 * Posts one notification whose click and delete actions both go back to this service with the
	 * item id as "msgid", then records that id as LastId.
	 */
	private void showNotification(NotificationItem item) {
		if (item != null) {
			String msg = formatMessage(item);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent();
			intent.setAction(context.getPackageName() + ".action.NSTSCLICK");
			intent.setPackage(context.getPackageName());
			intent.putExtra("msgid", item.getId());
			PendingIntent pendingIntent = PendingIntent.getService(context, 0,
					intent, 0);

			Intent cancelIntent = new Intent();
			cancelIntent.setAction(context.getPackageName() + ".action.NSTSCANCEL");
			cancelIntent.setPackage(context.getPackageName());
			cancelIntent.putExtra("msgid", item.getId());
			PendingIntent cancelPendingIntent = PendingIntent.getService(context, 0,
					cancelIntent, 0);

			// Stays 0 if the application info lookup throws, and that value is passed to
			// setSmallIcon.
			int iconRid = 0;
			try {
				ApplicationInfo appInfo = getPackageManager()
						.getApplicationInfo(getPackageName(), 0);
				iconRid = appInfo.icon;
			} catch (Exception e) {

			}

			Notification.Builder builder = new Notification.Builder(
					context);
			builder.setContentIntent(pendingIntent).setDeleteIntent(cancelPendingIntent)
					.setContentText(msg).setContentTitle(item.getTitle())
					.setSmallIcon(iconRid).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

			// The tag is the message id, so items with different message ids show as separate
			// notifications even when they share notifyId.
			notificationManager.notify(String.valueOf(item.getMessageId()),
					notifyId, builder.build());
			saveLastId(item.getId());
		}
	}

	private static final String DEFAULT_NOTIFICATION_SERVER_DOMAIN = "notify-server.example";

	private String buildServerUrl() {
		String url = null;

		try {
			SharedPreferences prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

			String domain = AppInfo.getServerDomain(context);

			if (domain == null || domain.length() <= 0) {
				domain = DEFAULT_NOTIFICATION_SERVER_DOMAIN;
			}

			String prefix = "http://game.";
			String suffix = "/getmsg.php";

			url = new StringBuilder(prefix).append(domain).append(suffix)
					.append("?chid=").append(AppInfo.getChannelId(context))
					.append("&subchid=").append(AppInfo.getSubChannelId(context))
					.append("&uid=")
					.append(prefs.getString("uid", "-1"))
					.append("&time=")
					.append(String.valueOf(findMatchingTime()))
					.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	private void saveNextTime(long time) {
		getSharedPreferences("notification", Context.MODE_PRIVATE).edit().putLong("NextTime", time).commit();
	}

	/**
	 * Expects a root with optional "period" and "time" attributes, an optional upinfo holding info
	 * elements, and msglist/mlist entries carrying mid, mti and mcon. Any exception aborts the
	 * remaining steps silently, so LastGetServerDataTime is saved only when the whole reply is
	 * processed.
	 */
	private void parseServerData(String data) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputSource is = new InputSource();
			StringReader reader = new StringReader(data);
			is.setCharacterStream(reader);

			Document doc = builder.parse(is);

			Element root = doc.getDocumentElement();
			if (root != null) {
				String period = root.getAttribute("period");
				if (period != null && period.length() > 0) {
					// A non-numeric period throws and abandons the rest of the reply.
					savePeriod(Long.parseLong(period));
				}

				String time = root.getAttribute("time");
				if (time != null && time.length() > 0) {
					saveTimeList(time);
				}

				boolean hasNewInformationToDownload = false;
				NodeList upinfos = root.getElementsByTagName("upinfo");
				NodeList infos = null;

				if (upinfos != null && upinfos.getLength() > 0) {
					Element upinfo = (Element) upinfos.item(0);
					infos = upinfo.getElementsByTagName("info");
					if (infos != null && infos.getLength() > 0) {
						hasNewInformationToDownload = true;
					}
				}

				// Called on every parsed reply, with false when no upinfo or no info element is
				// present.
				NotificationStore.getInstance().refreshNotification(context,
						hasNewInformationToDownload);

				NodeList msgList = root.getElementsByTagName("msglist");
				if (msgList != null && msgList.getLength() > 0) {
					Element msglist = (Element) msgList.item(0);
					NodeList mlist = msglist.getElementsByTagName("mlist");
					for (int i = 0; i < mlist.getLength(); i++) {
						Element emsg = (Element) mlist.item(i);
						NotificationItem item = new NotificationItem();
						item.setType(2);
						// getAttribute returns "" for a missing mid, which makes parseInt throw
						// and stops the remaining messages.
						item.setMessageId(Integer.parseInt(emsg
								.getAttribute("mid")));
						String mti = emsg.getAttribute("mti");
						item.setTitle(mti);
						item.setMessage(emsg.getAttribute("mcon"));

						showNotification(item);
					}

				}

			}

			saveLastServerTime(System.currentTimeMillis() / 1000);
		} catch (Exception e) {

		}
	}

	/**
	 * Cancels the pending check and re-arms it at NextTime seconds converted to milliseconds; if
	 * NextTime is not positive, no alarm remains set and the check cycle stops.
	 */
	private void scheduleAlarm() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getPackageName()
				+ ".action.NSTSCHECK");
		intent.setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, 0);
		alarmManager.cancel(pendingIntent);
		if (getNextTime() > 0) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, getNextTime() * 1000,
					pendingIntent);
		}
	}

	private void saveLastServerTime(long time) {
		getSharedPreferences("notification", Context.MODE_PRIVATE).edit().putLong("LastGetServerDataTime", time)
				.commit();
	}

	private void saveTimeList(String timeList) {
		getSharedPreferences("notification", Context.MODE_PRIVATE).edit().putString("TimeList", timeList).commit();
	}

	/**
	 * Resets notifyId, then returns the first listed slot within 4 seconds of now, or -1. Example:
	 * TimeList "3600,7200" at 02:00:03 gives now 7203, index 1 matches, notifyId becomes 9890 and
	 * 7200 is returned.
	 */
	private long findMatchingTime() {
		long point = -1;

		String timeList = getTimeList();

		notifyId = 9888;

		if (timeList != null && !timeList.equals("-1") && timeList.length() > 0) {
			String[] times = timeList.split(",");

			if (times != null && times.length > 0) {
				Calendar calendar = Calendar.getInstance();

				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);

				int now = hour * 60 * 60 + minute * 60 + second;

				for (int i = 0; i < times.length; i++) {
					if (times[i].length() > 0) {
						// A non-numeric entry throws; inside buildServerUrl this produces a null
						// URL.
						long slotTime = Long.parseLong(times[i]);
						if (now - slotTime < 5 && now - slotTime > -5) {
							notifyId += i + 1;
							point = slotTime;
							break;
						}
					}
				}

			}
		}

		return point;
	}

	/**
	 * Chooses the smaller of the time until the next slot and the period, or the period when there
	 * are no slots; e.g. period 259200 and a slot 3600 s away gives 3600.
	 */
	private long getNextDelay() {

		long timeUntilNext = getTimeUntilNextSlot();
		long period = getPeriod();

		if (timeUntilNext > period || timeUntilNext == -1) {
			return period;
		} else {
			return timeUntilNext;
		}
	}

	/**
	 * Returns seconds until the first slot in list order that is at least 5 s ahead. If none is,
	 * it wraps to tomorrow's earliest slot: at 22:00 (now 79200) with slot 28800, 86400 - 79200 +
	 * 28800 = 36000. Returns -1 when there are no slots.
	 */
	private long getTimeUntilNextSlot() {
		long time = -1;

		String timeList = getTimeList();
		if (timeList != null && !timeList.equals("-1") && timeList.length() > 0) {
			String[] times = timeList.split(",");
			if (times != null && times.length > 0) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);

				long now = hour * 60 * 60 + minute * 60 + second;

				long first = 86400;

				for (int i = 0; i < times.length; i++) {
					if (times[i].length() > 0) {
						long slotTime = Long.parseLong(times[i]);
						if (slotTime < first) {
							first = slotTime;
						}

						if ((slotTime - now) >= 5) {
							time = slotTime - now;
							break;
						}
					}
				}

				if (time == -1 && first < 86400) {
					time = 86400 - now + first;
				}
			}

		}

		return time;
	}

	/**
	 * Uses the same ±4-second window as findMatchingTime, but without changing notifyId.
	 */
	private boolean isInTimeSlot() {
		boolean inTimeSlot = false;

		String timeList = getTimeList();
		if (timeList != null && !timeList.equals("-1") && timeList.length() > 0) {
			String[] times = timeList.split(",");
			if (times != null && times.length > 0) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);

				long now = hour * 60 * 60 + minute * 60 + second;

				for (int i = 0; i < times.length; i++) {
					if (times[i].length() > 0) {
						long slotTime = Long.parseLong(times[i]);
						if ((now - slotTime) < 5 && (now - slotTime) > -5) {
							inTimeSlot = true;
							break;
						}
					}
				}

			}

		}

		return inTimeSlot;
	}

	private String getTimeList() {
		// "-1" is the stored marker for no slots, and all three slot parsers skip it.
		return getSharedPreferences("notification", Context.MODE_PRIVATE).getString("TimeList", "-1");
	}

	private long getPeriod() {
		// Defaults to three days in seconds (259200).
		return getSharedPreferences("notification", Context.MODE_PRIVATE).getLong("Period", 3 * 24 * 60 * 60);
	}

	private long getNextTime() {
		return getSharedPreferences("notification", Context.MODE_PRIVATE).getLong("NextTime", -1);
	}

	private long getLastServerTime() {
		return getSharedPreferences("notification", Context.MODE_PRIVATE).getLong("LastGetServerDataTime", -1);
	}

	/**
	 * Fetches on the first run (no stored time), once the period has elapsed, or while inside a
	 * slot. Example: last fetch 1000, now 100000, default period and no slot gives false.
	 */
	private boolean shouldFetchServerData() {
		boolean shouldFetch = true;

		long lastServerTime = getLastServerTime();
		if (lastServerTime != -1) {
			long now = System.currentTimeMillis() / 1000;
			long period = getPeriod();
			boolean isInSlot = isInTimeSlot();
			if (!(now - lastServerTime >= period || isInSlot)) {
				shouldFetch = false;
			}
		}

		return shouldFetch;
	}

	/**
	 * For checks, NextTime must be saved before scheduleAlarm because scheduleAlarm reads it back
	 * from preferences. NSTSCANCEL intents match neither branch and have no effect here.
	 */
	public void handleIntent(Intent intent) {
		if (intent.getAction().equals(getPackageName() + ".action.NSTSCHECK")) {

			if (shouldFetchServerData()) {
				syncServerData();
			}

			saveNextTime((System.currentTimeMillis() / 1000) + getNextDelay());

			scheduleAlarm();

		} else if (intent.getAction().contains(".action.NSTSCLICK")) {
			Intent i = new Intent(context, KXQP.class);
			// Required to start an activity from a non-activity context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

}
