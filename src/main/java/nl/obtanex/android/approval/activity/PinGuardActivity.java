/*
 * Sends the user to the PIN screen on every resume where the session reports a PIN is required.
 */
package nl.obtanex.android.approval.activity;

public abstract class PinGuardActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();

        if (sessionManager.isPinRequired()) {
            redirectToEnterPin();
        }
    }
}
