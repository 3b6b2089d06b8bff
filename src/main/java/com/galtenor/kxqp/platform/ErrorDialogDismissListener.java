/*
 * Button handler for the error dialog: it dismisses the dialog and sets the adapter's errorDialog
 * field to null.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

// 错误对话框取消按钮事件监听
class ErrorDialogDismissListener implements DialogInterface.OnClickListener {

	final AppShortcutGridAdapter adapter;

	ErrorDialogDismissListener(AppShortcutGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		adapter.errorDialog = null;
	}
}
