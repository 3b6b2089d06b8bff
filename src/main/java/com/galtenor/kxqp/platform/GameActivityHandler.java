/*
 * Handler bound to a GameActivity whose handleMessage ignores every message, because its switch
 * has only a default case that returns.
 */
package com.galtenor.kxqp.platform;

import android.os.Handler;
import android.os.Message;

// GameActivity的Handler类
class GameActivityHandler extends Handler {
	final GameActivity activity;

	GameActivityHandler(GameActivity gameactivity) {
		activity = gameactivity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			default:
				return;
		}
	}
}
