/*
 * Copies the never-remind check box state into the adapter's isNeverRemindChecked flag, which the
 * install and first-launch confirm handlers read.
 */
package com.galtenor.kxqp.platform;

import android.widget.CompoundButton;

// 选中不再提醒的检查框事件监听
class NeverRemindCheckListener implements CompoundButton.OnCheckedChangeListener {

	final AppShortcutGridAdapter adapter;

	NeverRemindCheckListener(AppShortcutGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		adapter.isNeverRemindChecked = isChecked;
	}
}
