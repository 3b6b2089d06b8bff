/*
 * Robolectric tests that drive the notification check, the connectivity receiver and the
 * data-folder watcher against a local PlatformServer. They read the results back from the
 * notification manager, the alarm manager, shared preferences and the kxqp.db database. setUp
 * points the "server_domain" setting at the running server and clears NotificationStore's static
 * instance field, so every test starts from its own application; tearDown stops the server. The
 * deliver helper resolves an intent as the system would, runs KXQPService on it and joins the
 * worker thread named KXQPService, so assertions only run once the service's work has ended.
 */
package com.galtenor.kxqp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.GameJNI;
import com.galtenor.kxqp.KXQP;
import com.galtenor.kxqp.KXQPService;
import com.galtenor.kxqp.StaticsService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.PlatformServer;

/** J16 (server notifications), J17 (network change), J18 (uninstall feedback). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Gives each test fresh folders for the server's files and the watched data folder, and
	 * removes them after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private String pkg;
	private PlatformServer server;
	/**
	 * The "notification" preferences, where the check keeps Period, NextTime, TimeList and
	 * LastGetServerDataTime; all four fields are set anew in setUp for every test.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new PlatformServer(0, tmp.newFolder("server"));
		server.start();
		// commit writes synchronously, so the domain is stored before any code under test reads
		// it.
		app.getSharedPreferences("settings", 0).edit().putString("server_domain", server.getDomain()).commit();
		AppInfo.getInstance().setContext(app);
		prefs = app.getSharedPreferences("notification", 0);
		// The store keeps the first helper it finds, as in an app's one process; each test has a new app.
		Field store = NotificationStore.class.getDeclaredField("instance");
		// getDeclaredField with setAccessible reaches the field whatever its access; the null
		// target works because the field is static.
		store.setAccessible(true);
		store.set(null, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Seconds, the unit the preferences use; alarm trigger times are in milliseconds, so the tests
	 * compare them against NextTime * 1000.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Local time of day in seconds, 0..86399; for example 14:05:30 gives 14*3600 + 5*60 + 30 =
	 * 50730.
	 */
	private static long secondOfDay() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}

	/** Delivers the intent to the service the manifest names for it, as the system does, and waits for its thread. */
	private void deliver(Intent intent) throws Exception {
		// resolveService returns null when no manifest entry matches, and the next line would then
		// fail, so this also checks the manifest routing.
		ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
		assertEquals(KXQPService.class.getName(), ri.serviceInfo.name);
		// The service is created and then onStartCommand is called directly with startId 1, as a
		// start by the system would.
		Robolectric.buildService(KXQPService.class, intent).create().get().onStartCommand(intent, 0, 1);
		// Joins every live thread named KXQPService for up to 20 s each; if none was started, the
		// loop returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("KXQPService")) t.join(20000);
		}
	}

	private Intent check() {
		return new Intent(pkg + ".action.NSTSCHECK").setPackage(pkg);
	}

	/** The notification of server message mid in the slot's id. */
	private Notification notification(int mid, int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(String.valueOf(mid), id);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private int newVersionValid() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("kxqp.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Reads the row of TYPE 1 and MESSAGE_ID 1, which this test treats as the new-version
		// entry; the helper returns -1 when there is no row.
		Cursor c = db.rawQuery("select VALID from notification where TYPE=? and MESSAGE_ID=?", new String[] {"1", "1"});
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
			db.close();
		}
	}

	@Test
	public void checkShowsServerMessagesAndClickOpensApp() throws Exception {
		server.setSchedule(7200L, "");
		server.setNewVersion(true);
		server.addMessage(5, "Title 5", "Content 5");

		long before = now();
		deliver(check());

		String req = server.awaitRequest("/getmsg.php", 1000);
		// A first fetch sends uid=-1 and time=-1 because nothing has been fetched before.
		assertEquals("/getmsg.php?chid=1000&subchid=0&uid=-1&time=-1", req);
		Notification n = notification(5, 9888);
		assertNotNull(n);
		assertEquals("Title 5", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Content 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(7200, prefs.getLong("Period", 0));
		assertEquals(1, newVersionValid());
		long next = prefs.getLong("NextTime", 0);
		// NextTime is the fetch time plus the 7200 s period; the fetch fell between before and
		// now(), so the value must fall in that window.
		assertTrue(next >= before + 7200 && next <= now() + 7200);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		assertEquals(next * 1000, alarm.getTriggerAtMs());
		assertEquals(pkg + ".action.NSTSCHECK", shadowOf(alarm.operation).getSavedIntent().getAction());

		// Tapping the notification: its intent goes to the service, which opens the app.
		deliver(shadowOf(n.contentIntent).getSavedIntent());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(KXQP.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void checkInTimeSlotFetchesEarlyWithSlotIdAndSchedulesNextSlot() throws Exception {
		long sod = secondOfDay();
		// Builds a slot 600 s ahead that wraps past midnight: for example sod 50730 gives 51330,
		// and sod 86100 gives (86100+600) % 86400 = 300.
		long nextSlot = (sod + 600) % 86400;
		long slotAt = now() + 600;
		// The last fetch is now and the period is a day, so only the time-list slot at the current
		// second can make this check fetch.
		prefs.edit().putLong("LastGetServerDataTime", now()).putLong("Period", 86400)
				.putString("TimeList", nextSlot + "," + sod).commit();
		server.addMessage(7, "Slot", "In slot");

		deliver(check());

		String req = server.awaitRequest("/getmsg.php", 1000);
		assertNotNull(req);
		// The time parameter carries the slot's second of day instead of -1.
		assertTrue(req, req.matches("/getmsg.php\\?.*&time=" + sod));
		// The slot-triggered message is shown under id 9890, where the periodic fetch used 9888.
		assertNotNull(notification(7, 9890));
		// 0 here because this test never called setNewVersion on the server.
		assertEquals(0, newVersionValid());
		// The next check is scheduled for the next slot; the 1 s tolerance covers a second
		// boundary passed during the test.
		assertTrue(Math.abs(prefs.getLong("NextTime", 0) - slotAt) <= 1);
	}

	@Test
	public void checkNotDueSkipsServerAndFailedFetchKeepsItDue() throws Exception {
		long last = now();
		prefs.edit().putLong("LastGetServerDataTime", last).commit();

		deliver(check());

		assertTrue(server.getRequests().isEmpty());
		long next = prefs.getLong("NextTime", 0);
		// With no Period stored, the wait is three days: NextTime = last + 3 * 86400.
		assertTrue(next >= last + 3 * 86400 && next <= now() + 3 * 86400);
		assertNotNull(alarm());

		// Due, but the server is down: nothing shown, and the last fetch time stays so the next check fetches.
		last = now() - 4 * 86400;
		prefs.edit().putLong("LastGetServerDataTime", last).commit();
		server.stop();
		deliver(check());
		// size 0 means no notification was posted at all.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(last, prefs.getLong("LastGetServerDataTime", 0));
	}

	/**
	 * Drains the queue of started services, checks that each one targets this package, and appends
	 * "+checkPeriod" when that boolean extra is true.
	 */
	private List<String> startedServices() {
		List<String> actions = new ArrayList<String>();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(pkg, i.getPackage());
			actions.add(i.getAction() + (i.getBooleanExtra("checkPeriod", false) ? "+checkPeriod" : ""));
		}
		return actions;
	}

	private void connectivityChange(int type) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no active network; otherwise a connected network of that type is
		// made active.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		// Instantiates the one receiver the manifest registers for the connectivity action and
		// calls it directly; the main looper then runs whatever it posted.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
		receiver.onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkChangeChecksDownloadsSetsPushAlarmsOnceAndStartsPushOnWifi() throws Exception {
		// The flag is static, so it is reset here so that this test takes the path where the
		// alarms are not set yet.
		NotificationReceiver.pushAlarmsSet = false;

		connectivityChange(-1);
		assertTrue(startedServices().isEmpty());

		connectivityChange(ConnectivityManager.TYPE_MOBILE);
		List<String> started = startedServices();
		assertEquals(pkg + ".action.downloadcomp+checkPeriod", started.get(0));
		assertEquals(KXQPService.class.getName(), app.getPackageManager()
				.resolveService(new Intent(pkg + ".action.downloadcomp").setPackage(pkg), 0).serviceInfo.name);
		// Order matters: the download check comes first, then the two alarm actions.
		assertEquals(pkg + ".action.GAMETSCKERSVCALARM", started.get(1));
		assertEquals(pkg + ".action.GAMETSIMPLALARM", started.get(2));
		assertEquals(3, started.size());
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		List<String> alarmActions = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
			alarmActions.add(shadowOf(a.operation).getSavedIntent().getAction() + "/" + a.getIntervalMs());
		}
		// The two repeating alarms fire hourly (3600000 ms) and daily (86400000 ms).
		assertTrue(alarmActions.contains(pkg + ".action.GAMETSCKERSVCALARM/3600000"));
		assertTrue(alarmActions.contains(pkg + ".action.GAMETSIMPLALARM/86400000"));
		assertTrue(app.getSharedPreferences("gamepush", 0).getLong("LastPushImplCheck", 0) > 0);

		connectivityChange(ConnectivityManager.TYPE_WIFI);
		// On wifi the alarms are not set again, since the flag is now set, and the push service is
		// started instead.
		started = startedServices();
		assertEquals(2, started.size());
		assertEquals(pkg + ".action.downloadcomp+checkPeriod", started.get(0));
		assertEquals(pkg + ".action.GAMETSIMPLSVC", started.get(1));
	}

	private int count(String prefix) {
		int n = 0;
		for (String r : server.getRequests()) {
			if (r.startsWith(prefix)) n++;
		}
		return n;
	}

	// J18: two starts of StaticsService leave one watcher of the app's data folder, which reports
	// nothing while the folder is there and once it is removed; another folder is watched apart.
	@Test
	public void observerOpensFeedbackPageOnceDataFolderIsGone() throws Exception {
		Intent intent = new Intent(app, StaticsService.class);
		// Both starts go through the same intent; the test then expects a single report when the
		// folder is removed.
		Robolectric.buildService(StaticsService.class, intent).create().startCommand(0, 1);
		Robolectric.buildService(StaticsService.class, intent).create().startCommand(0, 1);
		File data = tmp.newFolder("data");
		GameJNI.bgobserver(data.getPath(), pkg + ":stat", "http://game." + server.getDomain()
				+ "/uninstallfeedback.php?chid=own", 35);
		// Gives the watcher 1.5 s to report anything while the app's data folder still exists.
		Thread.sleep(1500);
		assertEquals(0, count("/uninstallfeedback.php"));

		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new File(app.getApplicationInfo().dataDir).toPath())) {
			// Reverse order puts children before their parents, so every folder is already empty
			// when it is deleted.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		String req = server.awaitRequest("/uninstallfeedback.php", 10000);
		assertNotNull(req);
		assertTrue(req, req.matches("/uninstallfeedback.php\\?chid=1000&subchid=0&vercode=1.0&vmver=.+&uid=null&data=.+"));
		// Waits another 2.5 s to show that removing the folder is reported only once.
		Thread.sleep(2500);
		assertEquals(1, count("/uninstallfeedback.php"));
		assertTrue(data.delete());
		// Polls up to 100 times at 100 ms, that is 10 s, for the separately watched folder's
		// report.
		for (int i = 0; i < 100 && count("/uninstallfeedback.php?chid=own") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, count("/uninstallfeedback.php?chid=own"));
	}
}
