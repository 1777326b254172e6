/*
 * Handles the OK button of the send-confirmation dialog by logging the object id, then having the
 * bridge build the send parameters from the stored message and submit them.
 */
package nl.obtanex.android.approval.activity.consultations;

import android.content.DialogInterface;
import android.util.Pair;

import app.security.certs.Logger;

import java.util.List;

class ConfirmSendClickListener implements DialogInterface.OnClickListener {
    final ConfirmSendRunnable runnable;

    ConfirmSendClickListener(ConfirmSendRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.info(runnable.bridge.tag, "Processing invoice id: " + runnable.bridge.activity.objectUuid);
        // Reached only after the user confirms the dialog.
        List<Pair<String, String>> paramsList = runnable.bridge.buildSendParams(runnable.message);
        runnable.bridge.sendConsultation(paramsList);
    }
}
