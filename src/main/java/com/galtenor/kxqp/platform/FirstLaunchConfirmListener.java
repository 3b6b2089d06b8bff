/*
 * Positive-button handler of the first-launch dialog. When the game has never been played (play
 * time -1), it may record the never-remind choice in the shortcutinfo preferences, then starts
 * PlatformService to launch the game from its shortcut. The stored value is a ';'-separated list
 * of gameId:flag:field entries.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

// 首次启动游戏快捷方式对话框确认按钮事件监听
class FirstLaunchConfirmListener implements DialogInterface.OnClickListener {

	final AppShortcutGridAdapter adapter;
	final GaltenorAppInfo appInfo;

	FirstLaunchConfirmListener(AppShortcutGridAdapter adapter, GaltenorAppInfo appInfo) {
		this.adapter = adapter;
		this.appInfo = appInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (appInfo.getPlayTime() == -1) {
			if (adapter.isNeverRemindChecked) {
				SharedPreferences pref = adapter.mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				String neverRemindData = pref.getString("pref_key_shortcut_games_never_remind", null);
				String gameId = appInfo.getGameId();
				int index = -1;
				String setData = null;
				if (neverRemindData != null) {
					StringBuilder sb = new StringBuilder(neverRemindData);
					// Prefixing ';' makes the match cover whole ids and makes the index equal the
					// entry's offset in sb. For data "12:0:1;34:0:1" and id "34", index is 7, so
					// the one-character fields at 10 and 12 become 1 and 0, giving
					// "12:0:1;34:1:0". This relies on both fields being one character.
					index = (";" + neverRemindData).indexOf(";" + gameId + ":");
					if (index >= 0) {
						int len = gameId.length();
						sb.delete(len + index + 1, len + index + 2);
						sb.insert(len + index + 1, adapter.isNeverRemindChecked ? "1" : "0");
						sb.delete(len + index + 3, len + index + 4);
						sb.insert(len + index + 3, "0"); 
						setData = sb.toString();
					}
				} 
				if (index == -1) {
					// With no match, a new entry is added whose third field is 0.
					setData = (neverRemindData != null ? neverRemindData + ";" : "") + gameId + ":" + (adapter.isNeverRemindChecked ? "1" : "0") + ":" + 0;
				} 
				editor.putString("pref_key_shortcut_games_never_remind", setData);
				editor.commit();
			}

			// 启动平台服务
			try{
				// 启动平台服务
				Intent intent = new Intent(adapter.mContext, PlatformService.class);
				intent.putExtra("extra.orig.package", appInfo.getAppPackageName());
				intent.putExtra("extra.apk.path", appInfo.getPath());
				intent.putExtra("gameId", appInfo.getGameId());	
				// Any failure to start the service is ignored, and the dialog is still treated as
				// handled.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				intent.setAction("com.galtenor.kxqp.platform.gameplugin.action.START_FROM_SHORTCUT");
				adapter.mContext.startService(intent);
				
			}catch(Exception e){
			}						
		}
		// Cleared in every case, including when play time is not -1.
		adapter.installDialog = null;
	}
}
