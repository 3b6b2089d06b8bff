/*
 * Process-wide singleton holding the user's uid and a map of user data. When created with a
 * Context it loads the uid from the userInfo preferences, and if none is stored it starts a
 * GenUserThread to fetch one. Order creation is handed to GenOrderThread, which reads uid and
 * context directly from this object. getDefaultInstance returns whatever instance already exists,
 * so callers get the one PlatService.onCreate built with its Context.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Hashtable;
import java.util.Map;

public class GameDataManager {
	private static GameDataManager instance = null;
	private ShopList shopList = null;
	private Map listCache = null;
	private Map userData = new Hashtable();
	private final boolean testMode = true;
	private boolean userLoaded = false;
	private boolean orderPending = false;
	private boolean dataLoaded = false;
	private boolean syncing = false;
	private boolean ready = false;
	private final String TAG = "PlatService GameDataManager";

	public synchronized void fetchUid() {
		GenUserThread t = new GenUserThread(this);
		t.start();
	}

	public synchronized void startOrder(int taskId, float amount, String coin) {
		GenOrderThread t = new GenOrderThread(this, amount, coin, taskId);
		t.start();
	}

	private GameDataManager() {
	}

	String uid = null;
	Context context = null;

	private GameDataManager(Context c) {
		context = c;
		// From Honeycomb on, MODE_MULTI_PROCESS is used so that writes to userInfo from other
		// processes are seen; older platforms get MODE_PRIVATE.
		SharedPreferences prefs = c.getSharedPreferences("userInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
		uid = prefs.getString("uid", null);
		if (uid == null) {
			fetchUid();
		}
	}

	public static synchronized GameDataManager getInstance(Context c) {
		if (instance == null) {
			instance = new GameDataManager(c);
		}
		return instance;
	}

	/**
	 * 返回已有的实例，不存在时创建一个没有context的实例
	 */
	public static synchronized GameDataManager getDefaultInstance() {
		if (instance == null) {
			instance = new GameDataManager();
		}
		return instance;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Returns 0 when there is no gemCount entry; a stored value must be an Integer, because it is
	 * cast without a check.
	 */
	public int getGemCount() {
		if (userData.containsKey("gemCount"))
			return ((Integer) (userData.get("gemCount"))).intValue();
		else
			return 0;
	}

	/**
	 * Returns the live userData map itself, so getUserInfo and the property broadcast share this
	 * same object.
	 */
	public Map getGemMap() {
		return userData;
	}

}
