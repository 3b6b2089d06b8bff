/*
 * Dispatcher for every service message. Code 102 shows the progress dialog, code 0 broadcasts a
 * user property change, and code 21 prunes the task list. Every other code is offered to each
 * unfinished task in turn, and its current state decides whether the message is meant for it.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;

class ServiceHandler extends Handler {
	final PlatService service;

	ServiceHandler(PlatService service) {
		this.service = service;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void handleMessage(Message msg) {
		Log.d("PlatService", "handleMessage msg.what=" + msg.what);
		if (msg.what == 102) {
			service.showProgressDialog(false);
		} else if (msg.what == 0) {
			Intent intent = new Intent(
					PlatService.userPropertyChangedAction);
			// arg1 identifies the property: 6 sends the int in arg2, 255 sends the whole user data
			// map, and any other id sends no value.
			intent.putExtra("propId", msg.arg1);
			switch (msg.arg1) {
			case 6:
				intent.putExtra("value", msg.arg2);
				break;
			case 255:
				SerializableMap map = new SerializableMap();
				map.setMap(GameDataManager.getDefaultInstance()
						.getGemMap());
				intent.putExtra("value", map);
				break;
			default:
			}
			service.sendBroadcast(intent);
		} else {
			// the pollTask
			if (msg.what == 21) {
				synchronized (service.tasks) {
					Iterator i = service.tasks.iterator();
					Log.d("PlatService", "task count=" + service.tasks.size());
					while (i.hasNext()) {
						ServiceTask t = (ServiceTask) (i.next());
						// Completed tasks are removed silently; a timed-out task first gets
						// onReset so its client is told.
						if (t.isCompleted()) {
							i.remove();
							continue;
						}
						if (t.isTimedOut()) {
							t.onReset();
							i.remove();
						}
					}
					// When no tasks remain, the timer is cancelled and cleared, so the next payReq
					// starts a new one.
					if (service.tasks.size() == 0) {
						Log.d("PlatService", "no ongoing task, stop timer");
						service.timer.cancel();
						service.timer = null;
						service.timerTask = null;
					}
				}
			} else {
				synchronized (service.tasks) {
					Iterator i = service.tasks.iterator();
					Log.d("PlatService", "task count=" + service.tasks.size());
					while (i.hasNext()) {
						ServiceTask t = (ServiceTask) (i.next());
						// A task this message completes is removed in the same pass.
						if (!t.isCompleted()) {
							t.handleMessage(msg);
						}
						if (t.isCompleted()) {
							i.remove();
						}
					}
					Log.d("PlatService",
							"all task handled:" + service.tasks.size());
				}
			}
		}
	}
}
