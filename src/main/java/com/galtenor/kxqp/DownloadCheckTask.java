/*
 * A background thread that reloads the game list, queues auto-download games once the daily period
 * has passed, and then always asks the service to start whatever is pending.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

// 没有gameid的下载检查：定时检查和NextChapter的检查启动等待中的任务；周期检查在打开自动下载时把需要自动下载的游戏加入等待
class DownloadCheckTask extends Thread {

	private static final String TAG = "DownloadCheckTask";
	// 自动下载的检查周期
	private static final long UPDATE_PERIOD = 24 * 60 * 60 * 1000L;

	final DownloadComponentService service;
	final GameDownloadManager dlManager;
	final boolean alarmCheck;
	final boolean check;
	final boolean checkPeriod;

	DownloadCheckTask(DownloadComponentService service, GameDownloadManager dlManager, boolean alarmCheck, boolean check, boolean checkPeriod) {
		this.service = service;
		this.dlManager = dlManager;
		this.alarmCheck = alarmCheck;
		this.check = check;
		this.checkPeriod = checkPeriod;
	}

	@Override
	public void run() {
		Log.d(TAG, "alarmCheck=" + alarmCheck + ", check=" + check + ", checkPeriod=" + checkPeriod);
		dlManager.init(service);
		if (checkPeriod) {
			// The auto_download preference defaults to true, so games are queued on a device whose
			// setting was never changed.
			boolean autoDownload = service.getPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS).getBoolean("auto_download", true);
			long now = System.currentTimeMillis();
			if (autoDownload && now >= service.getNextUpdateTime()) {
				synchronized (DownloadComponentService.pendingMap) {
					// On Wi-Fi every game is considered (type 2); otherwise only the games that
					// getGames keeps for type 0.
					Iterator it = dlManager.getGames(GameJNI.isWifiConnected() ? 2 : 0).iterator();
					while (it.hasNext()) {
						DownloadTask task = (DownloadTask) it.next();
						// 已下载(1)和已安装(5)的不再下载
						if (task.autoDownload && task.state != 1 && task.state != 5) {
							Log.d(TAG, "pending " + task.gameId);
							DownloadComponentService.pendingMap.put(task.gameId, task);
						}
					}
				}
				// The next check is scheduled even if nothing was queued, so the next queueing
				// waits 24 hours from now.
				service.saveNextUpdateTime(now + UPDATE_PERIOD);
			}
		}
		// Runs whether or not the period check ran, so a plain check only restarts tasks that are
		// already pending.
		service.startPendingDownloads();
	}
}
