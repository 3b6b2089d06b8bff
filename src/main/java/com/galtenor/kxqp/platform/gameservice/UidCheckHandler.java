/*
 * First state of a ConsumeGemTask, reacting to the message 17 that execute posts.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Message;
import android.util.Log;

class UidCheckHandler extends ServiceState {
	@Override
	public void handleMessage(ServiceTask task, Message msg) {
		if (msg.what == 17) {
			// Checks the id because every task receives every message. With no uid, the task waits
			// for GenUserThread under GenUserResultHandler; with a uid, it moves straight to
			// BuyDialogState by posting message 18.
			if (((Integer)msg.obj).intValue() == task.getTaskId()) {
				Log.d("PlatService State", "arg1="+msg.obj+", taskId="+task.getTaskId());
				ConsumeGemTask t = (ConsumeGemTask)task;
				GameDataManager dataManager = GameDataManager.getDefaultInstance();
				if (dataManager.getUid() == null) {
					t.setHandler(new GenUserResultHandler());
					dataManager.fetchUid();
				} else {
					t.setHandler(new BuyDialogState());
					PlatService.postMessage(PlatService.getHandler().obtainMessage(18, t.getTaskId()));					
				}
			}
		}
	}
}
