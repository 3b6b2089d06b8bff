/*
 * Uninstall confirm handler. After dismissing the dialog, it cancels the game's notification,
 * removes the game's resources and grid entry, updates its list priority, sets its state in
 * GameDownloadManager, refreshes the adapter and notifies mDataListener if one is registered.
 */
package com.galtenor.kxqp.platform;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.galtenor.kxqp.GameDownloadManager;

// 卸载验证对话框确认按钮事件监听
class UninstallConfirmListener implements DialogInterface.OnClickListener {

	final AppShortcutGridAdapter adapter;
	final GaltenorAppInfo appInfo;

	UninstallConfirmListener(AppShortcutGridAdapter adapter, GaltenorAppInfo appInfo) {
		this.adapter = adapter;
		this.appInfo = appInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		NotificationManager notificationManager = (NotificationManager) adapter.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The game id doubles as the notification id, so it must parse as an int; otherwise
		// NumberFormatException stops every step after the dismiss.
		notificationManager.cancel(Integer.parseInt(appInfo.getGameId()));
		adapter.removeGameRes(appInfo); // 删除对应的游戏资源和快捷方式
		adapter.remove(appInfo.getAppPackageName()); // 移除GridView对应的快捷方式项

		// 更新游戏列表中游戏优先级
		adapter.updateListPriority(appInfo.getGameId(),AppShortcutGridAdapter.SHORTCUT_OP_REMOVE); 
		
		// 更新GameDownloadManager中游戏状态
		GameDownloadManager.getInstance().updateState(appInfo.getGameId(), 3, null);
		
		adapter.updateData(); // 更新adapter数据
		adapter.uninstallDialog = null;
		if (adapter.mDataListener != null) {
			adapter.mDataListener.onDataChanged();
		}
	}
}
