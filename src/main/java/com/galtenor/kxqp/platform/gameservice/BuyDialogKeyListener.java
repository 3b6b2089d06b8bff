/*
 * Handles keys on the confirmation dialog so that Back acts like the cancel button: it closes the
 * shared dialog, completes the task and broadcasts state 2 with the current gem count.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

class BuyDialogKeyListener implements DialogInterface.OnKeyListener {
    final BuyDialogState state;
    final ConsumeGemTask task;

    BuyDialogKeyListener(BuyDialogState state, ConsumeGemTask task) {
        this.state = state;
        this.task = task;
    }

    /**
     * Returns true only for KEYCODE_BACK, consuming that key; every other key returns false so the
     * dialog's default key handling still runs.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (state.confirmDialog != null) {
                    state.confirmDialog.dismiss();
                    state.confirmDialog = null;
                }
                task.setCompleted(true);
                Intent intent = new Intent(PlatService.consumeGemResultAction);
                intent.putExtra("clientId", task.getName());
                intent.putExtra("state", 2);
                intent.putExtra("gemCount", GameDataManager.getDefaultInstance().getGemCount());
                PlatService.broadcastIntent(intent);
                return true;
        }
        return false;
    }
}
