/*
 * Bound Android service that hosts the pay flow. It exposes PlatHelperImpl as its binder, keeps
 * the list of in-progress tasks, and owns the ServiceHandler through which every state message
 * passes. Static helpers give threads and states access to the single running instance; while
 * there is none, postMessage and broadcastIntent do nothing and getHandler returns null. onCreate
 * builds the broadcast action names from the package name and creates the GameDataManager.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlatService extends Service {
	public static String gemCountResultAction = null;
	public static String consumeGemResultAction = null;
	public static String userInfoResultAction = null;
	public static String userPropertyChangedAction = null;
	private final String TAG = "PlatService";
	
	/**
	 * Shared by binder threads and the handler thread; every access shown here holds the list's
	 * lock.
	 */
	List tasks = new LinkedList();

	private IBinder binder = new PlatHelperImpl(this);

	Timer timer = null;
	TimerTask timerTask = null;
	private static PlatService instance = null;
	/**
	 * Pre-incremented, so the first id handed out is 1001.
	 */
	private static int taskIdCounter = 1000;
	private Dialog progressDialog = null;
	Handler handler = new ServiceHandler(this);
	

	public static final int nextTaskId() {
		return ++taskIdCounter;
	}

	/**
	 * The first object constructed becomes the static instance; onDestroy clears it so a later
	 * service object can take its place.
	 */
	public PlatService() {
		if (instance == null)
			instance = this;
	}

	ServiceTask findTask(String id) {
		synchronized (tasks) {
			Iterator i = tasks.iterator();
			Log.d(TAG, "task count="+tasks.size());
			while (i.hasNext()) {
				ServiceTask t = (ServiceTask)(i.next());
				// Compares each task's getName with the id the client passed and returns the first
				// match.
				if (t.getName().equals(id)) {
					return t;
				}
			}
			return null;
		}
	}
	
	public static void broadcastIntent(Intent intent) {
		if (instance != null) {
			Log.d("PlatService", "broadcast Intent:"+intent);
			instance.sendBroadcast(intent);
		}
	}
	
	public static void postMessage(Message msg) {
		if (instance != null) {
			getHandler().sendMessage(msg);
		}
	}

	/**
	 * 返回服务的handler，服务未运行时返回null
	 */
	public static Handler getHandler() {
		return instance != null ? instance.handler : null;
	}
	
	public static boolean isRunning() {
		return instance != null;
	}
	
	public static PlatService getInstance() {
		return instance;
	}

	
	public void showProgressDialog(boolean value) {
		Log.d("LOG", "PlatService ->showProgressDialog():mProgressDialog="+progressDialog+", pay = "+value);
	}
	
	public void dismissProgressDialog() {
		// Removes any queued 102 message so a dialog that was requested but not yet shown does not
		// appear after the flow has ended.
		handler.removeMessages(102);
		Log.d("LOG", "PlatService ->dismissProgressDialog():mProgressDialog="+progressDialog);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.d("LOG", "PlatService ->onCreate");
		super.onCreate();
		// Action names are scoped to the package; for package a.b, the consume result action is
		// a.b.ConsumeGemResult.
		String pkg = this.getPackageName();
		gemCountResultAction = pkg + ".GemCountResult";
		consumeGemResultAction = pkg + ".ConsumeGemResult";
		userInfoResultAction = pkg + ".UserInfoResult";
		userPropertyChangedAction = pkg + ".UserPropertyChanged";
		GameDataManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		Log.d("LOG", "PlatService ->onDestory");
		super.onDestroy();
		// Cancels the poll timer so it stops posting to this handler.
		if (timer != null) {
			timer.cancel();
		}
		instance = null;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("LOG", "PlatService ->onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("LOG", "PlatService ->onUnbind");
		return super.onUnbind(intent);
	}

}
