/*
 * Click handler that opens the GameCenterActivity's settings dialog by calling showSettingDialog.
 */
package com.galtenor.kxqp.platform;

import android.view.View;

class GameCenterClickListener implements View.OnClickListener {
	final GameCenterActivity activity;

	GameCenterClickListener(GameCenterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showSettingDialog();
	}
}
