/*
 * Handles the cancel button of the purchase confirmation dialog: it closes the dialog held in the
 * shared BuyDialogState, marks the task completed, and broadcasts a consume-gem result with state
 * 2 and the current gem count.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Intent;
import android.view.View;

class BuyCancelClickListener implements View.OnClickListener {
    final BuyDialogState state;
    final ConsumeGemTask task;

    BuyCancelClickListener(BuyDialogState state, ConsumeGemTask task) {
        this.state = state;
        this.task = task;
    }

    public void onClick(View view) {
        if (state.confirmDialog != null) {
            state.confirmDialog.dismiss();
            // Clearing the field makes showBuyConfirmDialog build a fresh dialog next time.
            state.confirmDialog = null;
        }
        task.setCompleted(true);
        Intent intent = new Intent(PlatService.consumeGemResultAction);
        intent.putExtra("clientId", task.getName());
        intent.putExtra("state", 2);
        intent.putExtra("gemCount", GameDataManager.getDefaultInstance().getGemCount());
        PlatService.broadcastIntent(intent);
    }
}
