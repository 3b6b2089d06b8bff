/*
 * Turns a view click into a call to the builder's positive DialogInterface listener, passing the
 * dialog and BUTTON_POSITIVE. The listener is read from the builder at click time.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.view.View;

// 确定按钮的监听
class PositiveClickListener implements View.OnClickListener {

	final AlertDialogBuilder builder;
	final ThemedDialog dialog;

	PositiveClickListener(AlertDialogBuilder builder, ThemedDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

}
