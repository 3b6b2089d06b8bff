/*
 * Robolectric tests that play a game process talking to PlatService: bind registers the service's
 * binder for Robolectric's bindService and takes it from the connection, and call writes raw
 * IPlatHelper transactions into a Parcel. Purchase results come back as
 * "<package>.ConsumeGemResult" broadcasts matched by clientId, and both the buy dialog and those
 * broadcasts are found by polling, idling the main looper between 50 ms sleeps. setUp empties
 * GameDataManager's singleton and points "server_domain" at a local PlatformServer. tearDown joins
 * uid threads before stopping the service's timer, the service and the server. States seen: 2 on
 * cancel or back, 3 after OK, 6 without network, 8 on timeout.
 */
package com.galtenor.kxqp.platform.gameservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;


import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.PlatformServer;

/** J19: a game binds PlatService and calls IPlatHelper through the binder. */
@RunWith(RobolectricTestRunner.class)
public class GemPurchaseTest {
	private static final String DESCRIPTOR = "com.galtenor.kxqp.platform.gameservice.IPlatHelper";
	private Application app;
	private PlatformServer server;
	private ServiceController<PlatService> controller;
	private PlatService service;
	private IBinder binder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The singleton field is emptied by reflection so no test is handed the GameDataManager,
		// and its gem map, of an earlier one.
		Field f = GameDataManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		server = new PlatformServer(0, app.getFilesDir());
		server.start();
		setDomain(server.getDomain());
	}

	@After
	public void tearDown() throws Exception {
		joinGenUser();
		if (service != null && service.timer != null) service.timer.cancel();
		if (controller != null) controller.destroy();
		server.stop();
	}

	private void setDomain(String domain) {
		app.getSharedPreferences("settings", 0).edit().putString("server_domain", domain).commit();
	}

	/** The system's part: creates the service and hands its binder to the game's bindService. */
	private void bind() throws Exception {
		Intent intent = new Intent().setComponent(new ComponentName(app, PlatService.class));
		controller = Robolectric.buildService(PlatService.class, intent).create();
		service = controller.get();
		// Robolectric hands this binder to bindService for the component, but posts
		// onServiceConnected to the main looper, which is why the looper is idled before the
		// binder is read.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		final IBinder[] got = new IBinder[1];
		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder b) { got[0] = b; }
			public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		binder = got[0];
		assertNotNull(binder);
	}

	/** Joins the uid requests running now, as the service's start fires one. */
	private void joinGenUser() throws Exception {
		// Scans every live thread; each GenUserThread gets at most 10 s, and one not started yet
		// is not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof GenUserThread) t.join(10000);
		}
	}

	private Parcel call(int code, Object... args) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(DESCRIPTOR);
		for (Object a : args) {
			// Floats go in as floats and every other argument is cast to String, written in the
			// order given.
			if (a instanceof Float) data.writeFloat((Float) a); else data.writeString((String) a);
		}
		assertTrue(binder.transact(code, data, reply, 0));
		// readException rethrows an exception the service wrote into the reply; otherwise the
		// reply is left at the return value.
		reply.readException();
		return reply;
	}

	private void payReq(String id) throws Exception {
		// A 6.0 CNY order for gem60; the later genorder request must carry amt=6.0 and end with
		// coin=CNY.
		call(PlatHelperStub.TRANSACTION_payReq, id, "gem60", 6.0f, "CNY");
	}

	private Intent awaitResult(String id) throws Exception {
		// At most 200 rounds of 50 ms, about 10 s; the broadcast list keeps every sent intent, so
		// each round scans it all for the action and clientId.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (Intent in : sent) {
				if (in.getAction().equals(app.getPackageName() + ".ConsumeGemResult") && id.equals(in.getStringExtra("clientId"))) return in;
			}
			Thread.sleep(50);
		}
		fail("no ConsumeGemResult for " + id);
		return null;
	}

	private Dialog awaitDialog() throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) return d;
			Thread.sleep(50);
		}
		fail("no buy dialog");
		return null;
	}

	private View view(Dialog d, String name) {
		return d.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	private String uid() {
		return app.getSharedPreferences("userInfo", 0).getString("uid", null);
	}

	@Test
	public void buyThroughBinder() throws Exception {
		bind();
		joinGenUser();
		assertNotNull(uid());
		payReq("c1");
		Dialog d = awaitDialog();
		String text = ((TextView) view(d, "dialog_info")).getText().toString();
		assertTrue(text, text.contains("CNY") && text.contains("gem60"));
		view(d, "OkButton").performClick();
		assertFalse(d.isShowing());
		Intent result = awaitResult("c1");
		assertEquals(3, result.getIntExtra("state", -1));
		assertEquals(0, result.getIntExtra("gemCount", -1));
		String order = server.awaitRequest("/genorder.php", 1000);
		assertTrue(order, order.contains("uid=" + uid()) && order.contains("&amt=6.0") && order.endsWith("&coin=CNY"));

		// the server can't be reached: the order fails at once
		server.stop();
		payReq("c7");
		view(awaitDialog(), "OkButton").performClick();
		assertEquals(3, awaitResult("c7").getIntExtra("state", -1));
	}

	@Test
	public void cancelAndBackKeyEndTheTask() throws Exception {
		bind();
		joinGenUser();
		payReq("c2");
		Dialog d = awaitDialog();
		// the game's confirm reaches the open task, which has nothing to do with it yet
		call(PlatHelperStub.TRANSACTION_sdkConfirmConsumeGem, "c2");
		assertTrue(d.isShowing());
		assertNotNull(service.findTask("c2"));
		view(d, "cancelButton").performClick();
		assertEquals(2, awaitResult("c2").getIntExtra("state", -1));
		payReq("c3");
		d = awaitDialog();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(d.isShowing());
		assertEquals(2, awaitResult("c3").getIntExtra("state", -1));
		// No genorder request reached the server for either ended task.
		assertNull(server.awaitRequest("/genorder.php", 0));
	}

	@Test
	public void noNetworkAnswersAtOnce() throws Exception {
		bind();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes payReq answer state 6 at once, with no task kept and no
		// timer made.
		shadowOf(cm).setActiveNetworkInfo(null);
		payReq("c4");
		assertEquals(6, awaitResult("c4").getIntExtra("state", -1));
		assertNull(service.findTask("c4"));
		assertNull(service.timer);
	}

	@Test
	public void noUidYetFetchesOneFirst() throws Exception {
		// A free port is taken and closed again, so requests to it fail and the uid request fired
		// at bind leaves no uid.
		ServerSocket closed = new ServerSocket(0);
		setDomain("localhost:" + closed.getLocalPort());
		closed.close();
		bind();
		joinGenUser();
		assertNull(uid());
		// With the server back, payReq first fetches a uid through genuser.php before the dialog
		// shows.
		setDomain(server.getDomain());
		payReq("c5");
		Dialog d = awaitDialog();
		assertNotNull(server.awaitRequest("/genuser.php", 0));
		assertNotNull(uid());
		view(d, "cancelButton").performClick();
		assertEquals(2, awaitResult("c5").getIntExtra("state", -1));
	}

	@Test
	public void paidOrderWithoutPayResultTimesOut() throws Exception {
		bind();
		joinGenUser();
		server.payNextOrder(uid());
		payReq("c6");
		view(awaitDialog(), "OkButton").performClick();
		server.awaitRequest("/genorder.php", 5000);
		// Up to 100 rounds of 50 ms, about 5 s, for the paid order to move the task to
		// PurchaseResultState.
		for (int i = 0; i < 100 && !(((ConsumeGemTask) service.findTask("c6")).handler instanceof PurchaseResultState); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(((ConsumeGemTask) service.findTask("c6")).handler instanceof PurchaseResultState);
		// a poll before the 125 s keeps the task, the one after ends it with state 8
		service.timerTask.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(service.findTask("c6"));
		// System.currentTimeMillis is the real clock here: the state's start moves back past its 125 s
		service.findTask("c6").setStartTime(System.currentTimeMillis() - 126000);
		// 126000 ms back is 1 s past the 125000 ms limit, so this poll ends the task and clears
		// the timer.
		service.timerTask.run();
		assertEquals(8, awaitResult("c6").getIntExtra("state", -1));
		assertNull(service.findTask("c6"));
		assertNull(service.timer);
	}

	@Test
	public void otherBinderCalls() throws Exception {
		bind();
		Map gems = GameDataManager.getDefaultInstance().getGemMap();
		gems.put("gemCount", Integer.valueOf(30));
		gems.put("name", "player");
		assertEquals(30, call(PlatHelperStub.TRANSACTION_getGemCount).readInt());
		Parcel reply = call(PlatHelperStub.TRANSACTION_getUserInfo);
		// getUserInfo answers 1 followed by the map, compared with a HashMap copy of the gem map.
		assertEquals(1, reply.readInt());
		assertEquals(new HashMap(gems), reply.readHashMap(getClass().getClassLoader()));
		assertEquals("puresdk1", call(PlatHelperStub.TRANSACTION_getVersion).readString());
	}
}
