/*
 * State a task is in while a uid is fetched. On message 24 carrying true it moves the
 * ConsumeGemTask to BuyDialogState and posts message 18 with the task id. A false result is
 * ignored, so the task waits for its timeout.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Message;

class GenUserResultHandler extends ServiceState {
	@Override
	public void handleMessage(ServiceTask task, Message msg) {
		if (msg.what==24 && ((Boolean)(msg.obj)).booleanValue()) {
			ConsumeGemTask t = (ConsumeGemTask) task;
			t.setHandler(new BuyDialogState());
			PlatService.postMessage(PlatService.getHandler().obtainMessage(18,
					t.getTaskId()));
		}		
	}
}
