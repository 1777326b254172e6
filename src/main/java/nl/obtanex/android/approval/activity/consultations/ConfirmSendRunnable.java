/*
 * Shows a confirmation dialog before a consultation is sent. The bridge posts it to the main
 * thread, and only the OK button hands the bridge and message on to ConfirmSendClickListener,
 * which does the sending.
 */
package nl.obtanex.android.approval.activity.consultations;

import android.app.AlertDialog;
import android.content.DialogInterface;

import nl.obtanex.android.approval.R;

class ConfirmSendRunnable implements Runnable {
    final ConsultationCreateActivity.CreateConsultationJsBridge bridge;
    final String message;

    ConfirmSendRunnable(ConsultationCreateActivity.CreateConsultationJsBridge bridge, String message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(bridge.activity);
        builder.setMessage(bridge.activity.getString(R.string.consultation_dialog_message))
                .setTitle(bridge.activity.getString(R.string.consultation_dialog_title));
        builder.setPositiveButton(R.string.button_ok, new ConfirmSendClickListener(this));
        // Cancel sends nothing; the dialog just closes.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
