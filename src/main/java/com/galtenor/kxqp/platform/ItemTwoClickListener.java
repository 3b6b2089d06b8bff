package com.galtenor.kxqp.platform;

import android.util.Log;
import android.view.View;

/**
 * Settings menu item two, which opens the feedback dialog.
 */
class ItemTwoClickListener implements View.OnClickListener {
    final GameCenterActivity activity;

    ItemTwoClickListener(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Log.d(GameCenterActivity.logTag, "showSettingDialog item2 clicked");
        activity.showFeedbackDialog();
    }
}
