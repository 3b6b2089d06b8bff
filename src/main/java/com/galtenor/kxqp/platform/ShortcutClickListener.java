/*
 * Click handler for one shortcut. Normally it starts the app through the adapter; while the
 * adapter's show-delete flag is set, it opens the uninstall dialog instead.
 */
package com.galtenor.kxqp.platform;

import android.view.View;

public class ShortcutClickListener implements View.OnClickListener {
	private AppShortcutGridAdapter adapter;
	private GaltenorAppInfo appInfo;
	private final String tag = "ShortcutClickListener";

	public ShortcutClickListener(AppShortcutGridAdapter adapter,
			GaltenorAppInfo appInfo) {
		this.adapter = adapter;
		this.appInfo = appInfo;
	}

	@Override
	public void onClick(View v) {
		if (adapter.getIsShowDelete() == false) {
			adapter.startApp(appInfo);
		} else {
			adapter.showUninstallDialog(appInfo);
		}
	}
}
