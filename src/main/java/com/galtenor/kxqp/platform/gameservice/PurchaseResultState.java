/*
 * Task state that waits up to 125000 ms for a pay result for its ConsumeGemTask. A what 6 message
 * carrying a PayResult with this task's id completes the task, hides the progress dialog and
 * broadcasts state 0 on success or 3 otherwise, with the current gem count.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Intent;
import android.os.Message;

class PurchaseResultState extends ServiceState {
    public PurchaseResultState() {
        setTimeout(125000);
    }

    @Override
    public void handleMessage(ServiceTask task, Message message) {
        switch (message.what) {
            case 6:
                if (!(task instanceof ConsumeGemTask)) return;
                PayResult result = (PayResult) message.obj;
                ConsumeGemTask consumeGemTask = (ConsumeGemTask) task;
                // Results for other task ids are skipped, leaving this task waiting.
                if (result.getTaskId() != task.getTaskId()) {
                    break;
                }

                task.setCompleted(true);
                PlatService.getInstance().dismissProgressDialog();

                Intent intent = new Intent(PlatService.consumeGemResultAction);
                intent.putExtra("clientId", task.getName());

                int state = 0;
                // Any nonzero result code counts as failure and maps to state 3.
                if (result.getResult() != 0) {
                    state = 3;
                } else {
                    state = 0;
                    GameDataManager.getDefaultInstance().getGemCount();

                }
                intent.putExtra("state", state);
                intent.putExtra("gemCount", GameDataManager.getDefaultInstance().getGemCount());
                PlatService.broadcastIntent(intent);

                break;
            default:
                break;
        }
    }
}
