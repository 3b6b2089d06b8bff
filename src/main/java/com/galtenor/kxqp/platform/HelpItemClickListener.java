/*
 * Click handler for one settings entry: it logs the click and asks the GameCenterActivity it was
 * built with to show the help dialog.
 */
package com.galtenor.kxqp.platform;

import android.util.Log;
import android.view.View;

/**
 * The settings menu item that opens the help dialog.
 */
class HelpItemClickListener implements View.OnClickListener {
    final GameCenterActivity activity;

    HelpItemClickListener(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Log.d(GameCenterActivity.logTag, "showSettingDialog item1 clicked");
        activity.showHelpDialog();
    }
}
