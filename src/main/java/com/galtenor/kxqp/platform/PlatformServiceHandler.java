/*
 * Handler for messages from the bound service. It forwards pids and exit statuses to the active
 * task and notification text to PlatformService.
 */
package com.galtenor.kxqp.platform;

import android.os.Handler;
import android.os.Message;

final class PlatformServiceHandler extends Handler {
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		// what 3 reports a result in arg1 and moves the worker to STATE_BUSY.
		case 3:
			if (PlatformService.activeTask != null) {
				// arg1 is passed to the active task as its pid.
				PlatformService.activeTask.setPid(message.arg1);
			}
			if (PlatformService.worker != null) {
				PlatformService.worker.setState(WorkerThread.STATE_BUSY);
			}
			break;
		case 4:
			if (PlatformService.activeTask != null) {
				// arg1 here carries the process's exit status. The worker state is not changed.
				PlatformService.activeTask.setExitStatus(message.arg1);
			}
			break;
		case 5:
			String text = (String) message.obj;
			// The message's obj must be a String. A null obj produces no notification.
			if (text != null)
				PlatformService.showNotification(text);
			break;
		default:
			break;
		}
	}
}
