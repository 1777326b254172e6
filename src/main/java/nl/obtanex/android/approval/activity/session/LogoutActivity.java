/*
 * Shows no layout: logout clears the stored session and starts the sign-on screen in a cleared
 * task, and then this screen finishes.
 */
package nl.obtanex.android.approval.activity.session;

import android.os.Bundle;

import nl.obtanex.android.approval.activity.BaseActivity;

/**
 * Ends the session and goes to the sign-in screen.
 */
public class LogoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager.logout();
        finish();
    }
}
