/*
 * Click handler that dismisses the dialog passed in with its GameCenterActivity, whichever view it
 * is attached to.
 */
package com.galtenor.kxqp.platform;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener {
    final Dialog dialog;
    final GameCenterActivity activity;

    DialogDismissListener(GameCenterActivity theActivity, Dialog theDialog) {
        this.activity = theActivity;
        this.dialog = theDialog;
    }

    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
