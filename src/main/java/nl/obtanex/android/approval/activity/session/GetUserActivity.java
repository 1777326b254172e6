/*
 * Handles a link that carries a token. It takes the token from the URI path, hands it to
 * GetUserService and waits for the service's answer on a broadcast. The receiver is registered in
 * onCreate before the service is started and unregistered in onDestroy, so it lives as long as the
 * activity does. A result of "OK" opens MainActivity and closes this screen, and "ERROR" becomes a
 * message chosen by its error code. A missing link or token logs the session out.
 */
package nl.obtanex.android.approval.activity.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.security.certs.CertificateStore;
import app.security.certs.Logger;

import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.BaseActivity;
import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.service.GetUserService;

public class GetUserActivity extends BaseActivity implements CertificateStore {

    private final String tag = GetUserActivity.class.getSimpleName();

    /**
     * Token read from the opened URI; it is set only when the path has at least two segments.
     */
    private String token;

    /**
     * Listens for the action registered in onCreate, the same action string LoginActivity
     * registers. Each broadcast hides the loading panel first, so the spinner goes away on every
     * outcome, malformed ones included.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(tag, "Starting onReceive on BroadcastReceiver");
            String loginResult = intent.getStringExtra("GET_USER_RESULT");

            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            // A broadcast without a result is shown as a generic error, and the activity stays
            // open.
            if (loginResult == null || loginResult.isEmpty()) {
                Logger.warn(tag, "Could not get Extra from login");
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                return;
            }

            // After login, redirect to main activity
            if (loginResult.equals("OK")) {

                Logger.info(tag, "Get user was OK");

                Toast.makeText(getApplicationContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show();

                Intent nextActivity = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(nextActivity);
                // finish removes this screen so Back from MainActivity does not come back to it.
                finish();
            } else if (loginResult.equals("ERROR")) {
                Logger.info(tag, "GetUser ERROR");
                String errorCode = intent.getStringExtra("ERROR_CODE");

                if (errorCode == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    return;
                }
                Logger.info(tag, "Error code:" + errorCode);
                // The error code string is first mapped to a number, and the number then selects
                // the message. Any code not listed keeps -1 and ends in the generic error.
                // Example: "AccountLocked" gives 2, which shows the locked-account toast. Codes
                // are compared exactly, case included.
                int type = -1;
                switch (errorCode) {
                    case "InvalidCredentials":
                        type = 0;
                        break;
                    case "MobileNotActive":
                        type = 1;
                        break;
                    case "AccountLocked":
                        type = 2;
                        break;
                    case "InvalidVersion":
                        type = 3;
                        break;
                }
                switch (type) {
                    case 0:
                        Toast.makeText(getApplicationContext(), getString(R.string.login_invalid_credentials), Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), getString(R.string.login_mobile_not_active), Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), getString(R.string.login_account_locked), Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        // An invalid version gets a dialog instead of a toast; its OK handler is
                        // empty, so pressing it just closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(GetUserActivity.this);
                        builder
                                .setTitle(getString(R.string.dialog_invalid_version_title))
                                .setMessage(getString(R.string.dialog_invalid_version_message))
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                        break;
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getuser_activity);

        // Register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("nl.obtanex.android.approval.login.BROADCAST");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Registering here,
        // before the service is started below, puts the receiver in place before any result is
        // sent.
        ContextCompat.registerReceiver(this, resultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //read the intent sent with the request, get token from it
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            String host = uri.getHost();
            List<String> params = uri.getPathSegments();
            // The token is the second path segment. Example: path /user/abc123 gives segments
            // [user, abc123] and token abc123, while a path with one segment or none leaves the
            // token null. The host is only logged.
            this.token = params.size() > 1 ? params.get(1) : null;
            Logger.info(tag, "host: " + host);
            Logger.info(tag, "params: " + params.size());
            // Only whether the token is present is logged, never its value.
            Logger.info(tag, "token: " + (token != null && !token.isEmpty() ? "present" : "missing"));
            if (this.token != null && !this.token.isEmpty()) {
                //start GetUserService with the read token
                Intent getUserServiceIntent = new Intent(GetUserActivity.this, GetUserService.class);
                getUserServiceIntent.putExtra("Token", this.token);
                startService(getUserServiceIntent);
            } else {
                Logger.info(tag, "token was empty, logging out");
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                // With no usable token there is nothing to look up, so the session ends after the
                // error toast.
                sessionManager.logout();
            }
        } else {
            Logger.info(tag, "Intent was empty, logging out");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            sessionManager.logout();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info(tag, "destroying GetUserActivity");
        // Undoes the registration made in onCreate.
        unregisterReceiver(resultReceiver);

        super.onDestroy();
    }
}
