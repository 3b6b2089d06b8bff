/*
 * Service-side implementation of the binder calls. Read-only calls go through the default
 * GameDataManager. payReq builds a ConsumeGemTask, adds it to the service's task list, starts it,
 * and makes sure the poll timer is running so finished and timed-out tasks get cleared.
 * sdkConfirmConsumeGem hands message 16 directly to the matching task.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.AppInfo;

import java.util.Timer;

public class PlatHelperImpl extends PlatHelperStub {
	final PlatService service;
	public PlatHelperImpl(PlatService service) {
		this.service = service;
	}
	
	@Override
	public int getGemCount() {
		return GameDataManager.getDefaultInstance().getGemCount();
	}

	/**
	 * 返回服务中当前用户的资料
	 * @return 用户资料
	 */
	@Override
	public ParcelMap getUserInfo() {
		GameDataManager dataManager = GameDataManager.getDefaultInstance();
		ParcelMap userInfo = new ParcelMap();
		userInfo.setData(dataManager.getGemMap());
		return userInfo;
	}

	@Override
	public String getVersion() {
		Context context = AppInfo.getInstance().getContext();
		// For example, version code 12 gives "puresdk12".
		return "puresdk"+AppInfo.getVersionCode(context);
	}

	@Override
	public void payReq(String id,String productId,float amount,String currency) {
		ConnectivityManager cm = (ConnectivityManager) AppInfo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// The task is built before the network check so the failure broadcast can use its name as
		// clientId.
		ServiceTask task = new ConsumeGemTask(id, productId, amount, currency);
		Log.d("PlatService", "consumeGemReq id="+id);
		// With no active network, or one that is not connected, the client gets state 6 and no
		// task is queued.
		if (networkInfo == null || networkInfo.getState()!=NetworkInfo.State.CONNECTED) {
			//无网络
			Intent intent = new Intent(PlatService.consumeGemResultAction);
			intent.putExtra("clientId", task.getName());
			intent.putExtra("state", 6);			
			PlatService.broadcastIntent(intent);
		} else {
			Log.d("PlatService", "start a new task");
			// Message 102 asks the handler to show the progress dialog, which happens later on the
			// handler's thread.
			Message msg = service.handler.obtainMessage(102);
			service.handler.sendMessage(msg);
			// Locked because the handler thread iterates over this list and prunes it.
			synchronized(service.tasks) {
				service.tasks.add(task);
			}
			task.execute();
			// At most one timer exists at a time; the poll cancels it and sets it to null once the
			// list is empty, so the next request starts a new one. The first poll comes after 10
			// seconds, then one every 10 seconds.
			if (service.timer == null) {
				Log.d("PlatService", "timer started");
				service.timer = new Timer();
				service.timerTask = new PollTask(this);
				service.timer.schedule(service.timerTask, 10000,10000);
			}
		}
	}

	@Override
	public void sdkConfirmConsumeGem(String id) {
		ServiceTask task = service.findTask(id);
		if (task != null && (task instanceof ConsumeGemTask)) {
			// The message goes straight to the task on the calling thread rather than being posted
			// through the handler.
			task.handleMessage(service.handler.obtainMessage(16));
		}
	}

}
