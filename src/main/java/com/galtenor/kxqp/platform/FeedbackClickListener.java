/*
 * Checks the feedback dialog's phone and message fields when its button is clicked and shows an
 * error dialog for the first rule broken; otherwise it sends the feedback on a FeedbackThread,
 * shows a success toast and closes the dialog.
 */
package com.galtenor.kxqp.platform;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class FeedbackClickListener implements View.OnClickListener {
    final GameCenterActivity activity;
    final EditText phoneEditText;
    final EditText contentEditText;
    final Dialog dialog;

    FeedbackClickListener(GameCenterActivity activity, EditText phoneEditText,
                          EditText contentEditText, Dialog dialog) {
        this.activity = activity;
        this.phoneEditText = phoneEditText;
        this.contentEditText = contentEditText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String phoneNumString = phoneEditText.getText().toString();
        String contentString = contentEditText.getText().toString();
        // Checks run in order and stop at the first failure, leaving the dialog open: a phone of
        // 33 characters fails here, while an empty phone passes.
        if (phoneNumString.length() > 32) {
            // Messages are looked up by resource name at run time, so each named string must exist
            // in the app's package.
            int errorStringId = activity.getResources().getIdentifier("error_ceelphone_long", "string", activity.getPackageName());
            activity.showErrorDialog(activity.getResources().getString(errorStringId));
        } else if (contentString == null || contentString.length() <= 0) {
            int errorStringId = activity.getResources().getIdentifier("error_feedback_content", "string", activity.getPackageName());
            activity.showErrorDialog(activity.getResources().getString(errorStringId));
        } else if (contentString.length() > 128) {
            int errorStringId = activity.getResources().getIdentifier("error_feedback_content_long", "string", activity.getPackageName());
            activity.showErrorDialog(activity.getResources().getString(errorStringId));
        } else {
            // The toast and the dismissal do not wait for the thread, so success is shown before
            // the feedback has been sent.
            new FeedbackThread(this, phoneNumString, contentString).start();
            int messageStringId = activity.getResources().getIdentifier("feedback_success_tips", "string", activity.getPackageName());
            activity.showToast(activity.getResources().getString(messageStringId));
            dialog.dismiss();
        }
    }
}
