/*
 * Timer job that posts message 21 to the service handler while the service is running, so the
 * handler can prune finished and timed-out tasks. It runs on the timer thread and never touches a
 * task itself.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Message;

import java.util.TimerTask;

class PollTask extends TimerTask {
	final PlatHelperImpl owner;
	PollTask(PlatHelperImpl owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// 每10秒执行一次检查任务是否已完成或是否有超时的任务
		if (PlatService.isRunning()) {
			Message msg = owner.service.handler.obtainMessage(21);
			owner.service.handler.sendMessage(msg);
		}
	}
	
}
