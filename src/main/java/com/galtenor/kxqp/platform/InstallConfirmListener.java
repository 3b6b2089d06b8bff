/*
 * Positive-button handler of the install dialog. For a game that was never played, it may save the
 * never-remind choice in the same ';'-separated shortcutinfo entry format as the first-launch
 * handler, then opens the system package installer on the game's APK file. Failures to start the
 * installer are ignored.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

// 安装验证对话框确认按钮事件监听
class InstallConfirmListener implements DialogInterface.OnClickListener {

	final AppShortcutGridAdapter adapter;
	final GaltenorAppInfo appInfo;

	InstallConfirmListener(AppShortcutGridAdapter adapter, GaltenorAppInfo appInfo) {
		this.adapter = adapter;
		this.appInfo = appInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (appInfo.getPlayTime() == -1) { // 若游戏从未安装启动过，则启动安装程序
			if (adapter.isNeverRemindChecked) { // 选中了不再提醒则修改提示值配置文件
				SharedPreferences pref = adapter.mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				String neverRemindData = pref.getString("pref_key_shortcut_games_never_remind", null);
				String gameId = appInfo.getGameId();
				int index = -1;
				String setData = null;
				if (neverRemindData != null) {
					StringBuilder sb = new StringBuilder(neverRemindData);
					index = (";" + neverRemindData).indexOf(";" + gameId + ":");
					if (index >= 0) {
						int len = gameId.length();
						sb.delete(len + index + 1, len + index + 2);
						// This line is only reached when the flag is true, so the second field is
						// set to 1 here and the third field is reset to 0.
						sb.insert(len + index + 1, adapter.isNeverRemindChecked ? "1" : "0");
						sb.delete(len + index + 3, len + index + 4);
						sb.insert(len + index + 3, "0");
						setData = sb.toString();
					}
				} 
				if (index == -1) {
					// A new entry gets third field 1, where the first-launch handler writes 0.
					setData = (neverRemindData != null ? neverRemindData + ";" : "") + gameId + ":" + (adapter.isNeverRemindChecked ? "1" : "0") + ":" + 1;
				} 
				editor.putString("pref_key_shortcut_games_never_remind", setData);
				editor.commit();
			}
			try {
				Uri uri = Uri.fromFile(new File(appInfo.getPath()));
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The APK MIME type with a file Uri makes ACTION_VIEW resolve to the package
				// installer. NEW_TASK lets it start from a context that is not an Activity.
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
				adapter.mContext.startActivity(installIntent);
			} catch (Exception e) {
				
			}	
		}
		// Cleared whether or not the installer was started.
		adapter.installDialog = null;
	}
}
