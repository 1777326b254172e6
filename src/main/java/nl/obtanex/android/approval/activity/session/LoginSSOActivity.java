/*
 * Shows this install's instance id and opens the server's single sign-on page in the browser, with
 * that id sent as InstanceID. The second link opens LoginActivity for sign-in with a password
 * instead. The page url is the stored server url with the endpoint appended directly, so the
 * stored url needs its trailing slash.
 */
package nl.obtanex.android.approval.activity.session;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.BaseActivity;

/**
 * Sign-in through the server's single sign-on page in the browser. The page ends on a link that
 * opens GetUserActivity with a token.
 */
public class LoginSSOActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_sso_activity);

        // Read once and used by both the label and the click handler, so the id the user sees is
        // the id the page receives.
        final String instanceId = sessionManager.getInstanceId();
        ((TextView) findViewById(R.id.sso_instance_id)).setText(instanceId);

        findViewById(R.id.sso_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri signInPage = Uri.parse(sessionManager.getServerUrl() + "ViewMobile-SSO?InstanceID=" + instanceId);
                startActivity(new Intent(Intent.ACTION_VIEW, signInPage));
            }
        });

        findViewById(R.id.sso_login_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginSSOActivity.this, LoginActivity.class));
            }
        });
    }
}
