/*
 * Collects username, password and organization, and starts LoginService with them when the login
 * button is pressed. Three text watchers each keep a filled flag for their own field and enable
 * the button only when the other two flags are also set; emptying any field disables it. Before
 * the service starts, the chosen server URL is stored in sessionManager. The service answers with
 * a broadcast that either opens MainActivity or shows an error. The screen also shows the instance
 * id, copied by tapping it, and a link that switches to the SSO login screen.
 */
package nl.obtanex.android.approval.activity.session;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.security.certs.CertificateStore;
import app.security.certs.Logger;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.BaseActivity;
import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.service.LoginService;

public class LoginActivity extends BaseActivity implements CertificateStore {

    private final String tag = LoginActivity.class.getSimpleName();
    private TextView instanceIdView;
    private TextView ssoLinkView;

    EditText usernameInput;
    EditText passwordInput;
    EditText organizationInput;
    Button loginButton;

    /**
     * These flags record whether each field holds text. They start false and change only inside
     * the watchers, so a watcher enables the button only after each field has been edited at least
     * once.
     */
    private boolean usernameFilled = false;
    private boolean passwordFilled = false;
    private boolean organizationFilled = false;
    /**
     * Server URL handed to sessionManager on login; only onRadioButtonClicked sets it, and it is
     * null until that runs.
     */
    private String serverUrl;

    private void bindInstanceIdView() {

        this.instanceIdView = findViewById(R.id.instanceId);
        // Shown as sessionManager returns it; a tap copies the current text to the clipboard under
        // a label from resources.
        String instanceId = this.sessionManager.getInstanceId();
        this.instanceIdView.setText(instanceId);

        this.instanceIdView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ClipboardManager cb = (ClipboardManager)getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cp = ClipData.newPlainText(getString(R.string.login_sso_activity_instance_id_label), instanceIdView.getText());
                cb.setPrimaryClip(cp);
                Toast.makeText(getApplicationContext(), "Copied to clipboard",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindLoginButton() {

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored first, so the chosen server is already in sessionManager when
                // LoginService is started.
                sessionManager.setServerUrl(serverUrl);

                startLoginService();
            }
        });
    }
    private void startLoginService() {
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        // Fields are trimmed before sending, so leading or trailing spaces, even in the password,
        // are not sent. A field holding only spaces counts as filled for the button but is sent as
        // an empty string.
        String user = usernameInput.getText().toString().trim();
        String pass = passwordInput.getText().toString().trim();
        String org = organizationInput.getText().toString().trim();

        Intent login = new Intent(this, LoginService.class);
        login.putExtra("Login", user);
        login.putExtra("Password", pass);
        login.putExtra("DomainName", org);
        startService(login);
    }

    private void addUsernameWatcher() {
        this.usernameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Example: with password and organization already filled, typing the first
                // username letter enables the button. Deleting it disables the button at once,
                // whatever the other fields hold.
                if (s.length() == 0) {
                    usernameFilled = false;
                    loginButton.setEnabled(false);
                }
                else {
                    usernameFilled = true;
                    if(passwordFilled && organizationFilled) {
                        loginButton.setEnabled(true);
                    }
                }
            }
        });
    }

    private void addOrganizationWatcher() {
        this.organizationInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) {
                    organizationFilled = false;
                    loginButton.setEnabled(false);
                }
                else {
                    organizationFilled = true;
                    if(passwordFilled && usernameFilled) {
                        loginButton.setEnabled(true);
                    }
                }
            }
        });
    }

    private void addPasswordWatcher() {
        this.passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) {
                    passwordFilled = false;
                    loginButton.setEnabled(false);
                }
                else {
                    passwordFilled = true;
                    if (usernameFilled && organizationFilled) {
                        loginButton.setEnabled(true);
                    }
                }
            }
        });
    }

    private void bindSsoLinkView() {

        ssoLinkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info(tag, "starting redirect to SSO login activity");

                Intent intent = new Intent(getApplicationContext(), LoginSSOActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task with the SSO screen, so Back
                // does not return to this login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(tag, "Starting onReceive on BroadcastReceiver");
            // Works like GetUserActivity's receiver, but reads LOGIN_RESULT. On "ERROR" it shows
            // the broadcast's ERROR_MESSAGE text as is instead of mapping a code.
            String loginResult = intent.getStringExtra("LOGIN_RESULT");

            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            if (loginResult == null || loginResult.isEmpty()) {
                Logger.warn(tag, "Could not get Extra from login");
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                return;
            }

            // After login, redirect to main activity
            if (loginResult.equals("OK")) {

                Logger.info(tag, "Login was OK");

                Toast.makeText(getApplicationContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show();

                Intent nextActivity = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(nextActivity);
                finish();
            } else if (loginResult.equals("ERROR")) {

                Logger.info(tag, "Login ERROR");
                String errorMessage = intent.getStringExtra("ERROR_MESSAGE");

                if (errorMessage == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    return;
                }

                Logger.info(tag, "Error message:" + errorMessage);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        this.usernameInput = findViewById(R.id.txtUsername);
        this.passwordInput = findViewById(R.id.txtPassword);
        this.organizationInput = findViewById(R.id.txtOrganization);
        this.loginButton = findViewById(R.id.btnLogin);

        // Enables the button only if all three fields already hold text here; the watchers added
        // below keep it in step afterwards.
        if(this.usernameInput.getText().length() > 0 &&
                this.passwordInput.getText().length() > 0 &&
                this.organizationInput.getText().length() > 0) {
            this.loginButton.setEnabled(true);
        }

        // Register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("nl.obtanex.android.approval.login.BROADCAST");
        // Registered before any login can start; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, resultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        bindLoginButton();
        addUsernameWatcher();
        addPasswordWatcher();
        addOrganizationWatcher();

        this.ssoLinkView = findViewById(R.id.linkSSOLogin);
        bindSsoLinkView();

        this.instanceIdView = findViewById(R.id.instanceId);
        bindInstanceIdView();
    }

    @Override
    protected void onDestroy() {
        Logger.info(tag, "destroying LoginActivity");
        unregisterReceiver(resultReceiver);

        super.onDestroy();
    }

    /**
     * Sets serverUrl from the clicked radio button. Checking the second button sets the test URL
     * and returns, and a click that leaves either button unchecked returns with no change.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_first_server:
                if (checked)
                    break;
                return;
            case R.id.radio_second_server:
                if (checked)
                    serverUrl = "https://server-test.example/";
                return;
            default:
                break;
        }
        // Reached when the first button is checked or the view is neither button. Example:
        // checking the first button after the second replaces the test URL with this one.
        serverUrl = "https://server.example/";
    }

}
