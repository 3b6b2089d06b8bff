/*
 * Handles the confirm button: it closes the shared confirmation dialog, gives the task a
 * PayResultHandler, and starts an order with the task's id, amount and currency through
 * GameDataManager.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.view.View;

class BuyConfirmClickListener implements View.OnClickListener {
    final BuyDialogState state;
    final ConsumeGemTask task;
    final GameDataManager gemManager;

    BuyConfirmClickListener(BuyDialogState state, ConsumeGemTask task, GameDataManager gemManager) {
        this.state = state;
        this.task = task;
        this.gemManager = gemManager;
    }

    public void onClick(View view) {
        if (state.confirmDialog != null) {
            state.confirmDialog.dismiss();
            state.confirmDialog = null;
        }
        task.setHandler(new PayResultHandler());
        gemManager.startOrder(task.getTaskId(), task.getAmount(), task.getCurrency());
        state.confirmDialog = null;
        // The progress dialog stays up until PurchaseResultState dismisses it on a matching pay
        // result.
        PlatService.getInstance().showProgressDialog(true);
    }
}
