/*
 * Task state that shows a purchase confirmation dialog for a ConsumeGemTask. When a message with
 * what 18 carries this task's id, it hides the progress dialog and builds a themed dialog from
 * resources looked up by name, wiring the OK and cancel buttons and the Back key to listeners.
 * Those listeners read and clear confirmDialog, so that field is the state they share.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.app.Dialog;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

class BuyDialogState extends ServiceState {
    /**
     * Package-visible so the listeners can dismiss it and reset it; null means a new dialog is
     * built on the next show.
     */
    Dialog confirmDialog = null;
    private Dialog cancelDialog = null;
    private Dialog alertDialog = null;

    public BuyDialogState() {
        // No timeout for this state, replacing the 10000 ms default from ServiceState.
        setTimeout(0);
    }

    private void showBuyConfirmDialog(ConsumeGemTask task) {
        Log.d(tag, "showBuyConfirmDialog id=" + task.getTaskId() + ",clientId=" + task.getName());

        PlatService.getInstance().dismissProgressDialog();

        // The dialog and its listeners are made only while the field is null, so a repeated
        // message reuses the dialog bound to the task it was first built for.
        if (confirmDialog == null) {
            final GameDataManager gemManager = GameDataManager.getDefaultInstance();
            int messageFormatId = PlatService.getInstance().getResources().getIdentifier("buy_with_cash", "string", PlatService.getInstance().getPackageName());
            // The buy_with_cash string is a format taking amount, currency and product id in that
            // order.
            String msg = String.format(PlatService.getInstance().getResources().getString(messageFormatId), task.getAmount(), task.getCurrency(), task.getProductId());
            int layoutId = PlatService.getInstance().getResources().getIdentifier("custom_dialog", "layout", PlatService.getInstance().getPackageName());
            LayoutInflater factory = LayoutInflater.from(PlatService.getInstance());
            View v = factory.inflate(layoutId, null, false);
            int btnOkId = PlatService.getInstance().getResources().getIdentifier("OkButton", "id", PlatService.getInstance().getPackageName());
            Button btnOk = (Button) v.findViewById(btnOkId);
            btnOk.setOnClickListener(new BuyConfirmClickListener(this, task, gemManager));
            int btnCancelId = PlatService.getInstance().getResources().getIdentifier("cancelButton", "id", PlatService.getInstance().getPackageName());
            ImageButton btnCancel = (ImageButton) v.findViewById(btnCancelId);
            btnCancel.setOnClickListener(new BuyCancelClickListener(this, task));
            int textId = PlatService.getInstance().getResources().getIdentifier("dialog_info", "id", PlatService.getInstance().getPackageName());
            TextView text = (TextView) v.findViewById(textId);
            text.setText(msg);

            int themeId = PlatService.getInstance().getResources().getIdentifier("custom_dialog_theme", "style", PlatService.getInstance().getPackageName());
            confirmDialog = new Dialog(PlatService.getInstance(), themeId);
            confirmDialog.setContentView(v);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setOnKeyListener(new BuyDialogKeyListener(this, task));
            confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void handleMessage(ServiceTask task, Message message) {
        // Expects message.obj to be an Integer task id; other tasks' messages and other what
        // values are ignored.
        if (message.what == 18 && (Integer) message.obj == task.getTaskId()) {
            showBuyConfirmDialog((ConsumeGemTask) task);
        }
    }
}
