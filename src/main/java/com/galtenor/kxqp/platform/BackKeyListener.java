/*
 * Swallows the Back key for a dialog: onKey reports the back key code as consumed, so the dialog
 * does not handle it, and returns false for every other key.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

// 处理退出键的监听类
class BackKeyListener implements DialogInterface.OnKeyListener {
   final GameActivity activity;

	BackKeyListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      boolean consumed = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: 
            consumed = true;
            break;
			default:
            consumed = false;
		}
      return consumed;
	}
}
