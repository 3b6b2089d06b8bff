package com.galtenor.kxqp.platform;

import android.util.Log;
import android.view.View;

/**
 * Settings menu item one, which opens the help dialog.
 */
class ItemOneClickListener implements View.OnClickListener {
    final GameCenterActivity activity;

    ItemOneClickListener(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Log.d(GameCenterActivity.logTag, "showSettingDialog item1 clicked");
        activity.showHelpDialog();
    }
}
