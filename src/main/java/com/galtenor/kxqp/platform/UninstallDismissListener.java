/*
 * Cancel handler for the uninstall dialog: it dismisses the dialog and sets the adapter's
 * uninstallDialog to null, leaving the game untouched.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

/**
 * UninstallAppDialog的取消按钮事件监听
 *
 */
class UninstallDismissListener implements DialogInterface.OnClickListener {

	final AppShortcutGridAdapter adapter;

	UninstallDismissListener(AppShortcutGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		adapter.uninstallDialog = null;
	}
}
