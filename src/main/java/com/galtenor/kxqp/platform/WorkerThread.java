/*
 * Runs game launch requests one at a time on a background thread. The submit methods start
 * GameActivity at once when the worker is busy with the same package; otherwise they queue the
 * request and wake run(). run() handles only the newest queued request. It waits until setState
 * makes the state idle, then records the game id and starts the game. stateLock guards state, and
 * pending has its own monitor.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// 后台工作线程类
class WorkerThread extends Thread {
	
	public static final int STATE_INIT = 1;
	public static final int STATE_IDLE = 3;
	public static final int STATE_BUSY = 5;
	
	private final String threadName = "PlatformService Worker";
	private Context context;
	private int state = STATE_INIT;
	/**
	 * Raw list of PendingAction. run() takes only the last element and clears the rest, so with
	 * three queued requests only the third is handled.
	 */
	private List pending = new ArrayList();
	private Object stateLock = new Object();
	/**
	 * Package of the request being handled, set by run(). The submit methods compare against it to
	 * send repeat requests from the same game straight to GameActivity.
	 */
	private String currentPackage = null;
	
	public WorkerThread(Context context) {
		this.context = context;
	}
	
	// 等待状态变换
	public void awaitStateChange() {
		// The state is tested again under the lock, so a change made after the caller's test is not
		// missed. This waits for one notify, so callers must recheck state in a loop, as run() does.
		synchronized (stateLock) {
			try {
				if (state != STATE_IDLE) {
					stateLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 设置当前状态值
	public void setState(int state) {
		synchronized (stateLock) {
			this.state = state;
			stateLock.notifyAll();	
		}
	}
	
	// 提交Intent请求
	public void submitIntent(Intent intent) {
		String packageName = intent.getStringExtra("extra.orig.package");
		/* 来自同一个游戏的客户端请求直接启动GameActivity */
		synchronized (stateLock) {
			// equals is called only when the state is busy, and in that case the intent must carry
			// extra.orig.package.
			if (state == STATE_BUSY && packageName.equals(currentPackage)) {
				// 直接进入游戏
				intent.setClass(context, GameActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				synchronized (pending) { // 提交到后台处理
					pending.add(new PendingAction(intent, null));
					pending.notify();
				}
			}
		}
	}
	
	// 提交带回调请求
	public void submitRequest(PendingAction action) {
		String packageName = action.intent.getStringExtra("extra.orig.package");
		synchronized (stateLock) { // 来自同一个游戏的客户端请求直接启动GameActivity
			if (state == STATE_BUSY && packageName.equals(currentPackage)) {
				// 直接进入游戏
				Intent intent = action.intent;
				intent.setClass(context, GameActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				synchronized (pending) { // 提交到后台处理
					pending.add(action);
					pending.notify();
				}
			}
		}
	}
	
	@Override
	public void run() {
		PendingAction action = null;
		while (true) {
			// 获取最后提交的请求
			synchronized (pending) {
				if (pending.isEmpty()) {
					try {
						pending.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				int size = pending.size();
				action = (PendingAction) pending.get(size - 1);
				currentPackage = action.intent.getStringExtra("extra.orig.package");
				pending.clear();
			}
			if (action != null) {
				// 等待远程服务进入空闲状态
				while (state != STATE_IDLE) {
					if (state == STATE_BUSY && PlatformService.activeTask != null) {
						PlatformService.activeTask.signalBound();
					}
					if (state == STATE_INIT) {
						Intent intent = new Intent(context, PlatformService.class);
						intent.setAction("com.galtenor.kxqp.platform.gameplugin.action.BIND_REMOTE");
						context.startService(intent);
					}
					awaitStateChange();
				}
				boolean hasActivity = action.intent.getBooleanExtra("hasActivity", false);
				String gameId = action.intent.getStringExtra("gameId");
				if (gameId != null) {
					// From Honeycomb on, MODE_MULTI_PROCESS is added so that other processes
					// reading gameInfo reload the file and see the new currentGameId. commit
					// writes it before the game starts.
					context.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
						.edit()
						.putString("currentGameId", gameId)
						.commit();
				}
				// With hasActivity, PlatformService starts the game and runs the request's
				// callback. Otherwise GameActivity is opened directly with NEW_TASK, and the
				// callback is not used.
				if (hasActivity) { // 通过平台服务启动游戏
					Log.d("PlatformService Worker", "startThirdPartyGame PlatformService");
					PlatformService.startTask(context, action.intent, action.callback);
				} else { // 直接启动Activity
					action.intent.setClass(context, GameActivity.class);
					action.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(action.intent);
				}
			}
		}
	}	
}
