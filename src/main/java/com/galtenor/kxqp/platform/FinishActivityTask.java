/*
 * Runnable that logs, then finishes the activity held by the DelayedLaunchThread that created it.
 */
package com.galtenor.kxqp.platform;

import android.util.Log;

// 游戏完成任务类
class FinishActivityTask implements Runnable {

	final DelayedLaunchThread launchThread;

	FinishActivityTask(DelayedLaunchThread thread) {
		launchThread = thread;
	}

	public void run() {
		Log.d("PlatformService GameActivity", "finish activity");
		launchThread.activity.finish();
	}
}
