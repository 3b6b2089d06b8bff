/*
 * Long-click handler that logs, then calls the adapter's setIsShowDelete. It returns true so the
 * long press is consumed and no ordinary click follows it.
 */
package com.galtenor.kxqp.platform;

import android.util.Log;
import android.view.View;

public class ShortcutLongClickListener implements View.OnLongClickListener {
	private AppShortcutGridAdapter adapter;
	private GaltenorAppInfo appInfo;
	private final String tag = "ShortcutLongClickListener";
	
	public ShortcutLongClickListener(AppShortcutGridAdapter adapter, GaltenorAppInfo appInfo) {
		this.adapter = adapter;
		this.appInfo = appInfo;
	}
	
	@Override
	public boolean onLongClick(View v) {
		Log.d(tag, "onLongClick enter");
		adapter.setIsShowDelete();
		return true;
	}

}
