/*
 * State that waits up to 20 seconds for the OrderResult belonging to its own task.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Intent;
import android.os.Message;

class PayResultHandler extends ServiceState {
	public PayResultHandler() {
		setTimeout(20000L);
	}

	@Override
	public void handleMessage(ServiceTask task, Message msg) {
		// Handles only message 4 for a ConsumeGemTask and ignores results carrying another task's
		// id, because every task receives every message.
		if (msg.what == 4 && task instanceof ConsumeGemTask) {
			OrderResult result = (OrderResult) msg.obj;
			ConsumeGemTask t = (ConsumeGemTask) task;
			if (result.getTaskId() == task.getTaskId()) {
				// A failed order broadcasts state 3 with the current gem count, completes the task
				// so the handler drops it, and closes the progress dialog. A paid order moves the
				// task to PurchaseResultState, which brings a new timeout.
				if (!result.isPaid()) {
					Intent intent = new Intent(PlatService.consumeGemResultAction);
					intent.putExtra("clientId", task.getName());
					intent.putExtra("state", 3);
					intent.putExtra("gemCount", GameDataManager.getDefaultInstance().getGemCount());					
					PlatService.broadcastIntent(intent);
					task.setCompleted(true);
					PlatService.getInstance().dismissProgressDialog();
				} else {
					t.setHandler(new PurchaseResultState());
					String tmp = t.getAmount()+t.getCurrency();
				}
			}
		} 
	}
}
