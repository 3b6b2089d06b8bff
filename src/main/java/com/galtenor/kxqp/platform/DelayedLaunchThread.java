/*
 * Background thread that waits 300 ms, then asks PlatformService to start the intent's task for
 * the activity, passing a FinishActivityTask that finishes that activity as the callback.
 */
package com.galtenor.kxqp.platform;

import android.content.Intent;

// 延迟启动线程类
class DelayedLaunchThread extends Thread {

	final GameActivity activity;
	final Intent intent;

	DelayedLaunchThread(GameActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void run() {
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		PlatformService.startTask(activity, intent, new FinishActivityTask(this));
	}
}
