/*
 * Turns a view click into a call to the builder's negative DialogInterface listener, passing the
 * dialog and BUTTON_NEGATIVE. The listener is read from the builder at click time.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.view.View;

// 取消按钮的监听
class NegativeClickListener implements View.OnClickListener {

	final AlertDialogBuilder builder;
	final ThemedDialog dialog;

	NegativeClickListener(AlertDialogBuilder builder, ThemedDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		builder.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

}
