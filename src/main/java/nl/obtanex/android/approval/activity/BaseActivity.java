/*
 * Base for the app's screens. onCreate obtains the shared session manager and blocks screenshots
 * with FLAG_SECURE. Each foreground period is bracketed by session calls: activity is marked on
 * pause and the timer is cleared on resume. Subclasses get redirectToEnterPin.
 */
package nl.obtanex.android.approval.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import nl.obtanex.android.approval.activity.session.EnterPinActivity;
import nl.obtanex.android.approval.session.SessionManager;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate, so subclasses must call super.onCreate before using it.
     */
    protected SessionManager sessionManager;

    protected void redirectToEnterPin() {
        Intent redirectActivity = new Intent(this, EnterPinActivity.class);
        redirectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK with CLEAR_TASK discards the current back stack, so back from the PIN screen
        // cannot return here.
        redirectActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(redirectActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get a session manager instance
        sessionManager = SessionManager.getInstance(getApplicationContext());

        /* Prevent screen shots. */
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* Mark time for every activity call. */
        sessionManager.markActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        sessionManager.clearActivityTimer();
    }

}
