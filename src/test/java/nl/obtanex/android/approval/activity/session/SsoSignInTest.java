/*
 * Drives single sign-on from end to end. The SSO screen opens a browser page that carries the
 * session's instance id. The page's final link is resolved the way the system routes a browser
 * link, which reaches GetUserActivity, and that activity starts a service that signs the user in.
 * follow asserts the routing before running that service, so a change in how links reach the app
 * fails there. Outcomes show up as toasts or a dialog, and the session tells whether a sign-in
 * took.
 */
package nl.obtanex.android.approval.activity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.SignedIn;
import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.service.Services;
import nl.obtanex.android.approval.session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(context);

    /** The sign-in page the SSO screen opens in the browser. */
    private String signInPage() {
        // A fresh SSO screen is built on every call, and its button starts the browser.
        LoginSSOActivity sso = Robolectric.buildActivity(LoginSSOActivity.class).setup().get();
        sso.findViewById(R.id.sso_login_button).performClick();
        // The page address is the data of the intent the button started.
        return shadowOf(sso).getNextStartedActivity().getDataString();
    }

    /** Opens the page's final link as the system does, and runs the service it starts. */
    private GetUserActivity follow(String link) throws Exception {
        // The browsable category is added because browser links carry it, and resolution then
        // succeeds only if the activity's filter declares that category.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(GetUserActivity.class.getName(), target.activityInfo.name);
        GetUserActivity activity = Robolectric.buildActivity(GetUserActivity.class, view).setup().get();
        Services.runStartedBy(activity);
        return activity;
    }

    @Test
    public void signInPageLinkSignsInAndOpensTheStart() throws Exception {
        String page = signInPage();
        String instanceId = session.getInstanceId();
        // The page must end with an InstanceID query holding the session's instance id.
        assertEquals("https://server.example/ViewMobile-SSO?InstanceID=" + instanceId, page);
        LoginSSOActivity sso = Robolectric.buildActivity(LoginSSOActivity.class).setup().get();
        // The SSO screen shows the same instance id as text.
        assertEquals(instanceId, ((TextView) sso.findViewById(R.id.sso_instance_id)).getText().toString());

        GetUserActivity activity = follow(SignedIn.signInPage(page, "anna", "anna123", "Acme"));

        assertTrue(session.isUserLoggedIn());
        assertEquals("Anna", session.getUser().getFirstName());
        assertEquals("Acme", session.getOrganization().getName());
        assertEquals(context.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // GetUserActivity finishes itself once it has started the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachRefusalShowsItsText() throws Exception {
        String page = signInPage();
        String link = SignedIn.signInPage(page, "anna", "anna123", "Acme");
        follow(link);
        session.clearSession();

        // The same link worked the first time; used again after the session is cleared, it is
        // expected to be refused as invalid credentials.
        follow(link);
        assertEquals(context.getString(R.string.login_invalid_credentials), ShadowToast.getTextOfLatestToast());

        // Each of the other users leads to a different refusal text.
        follow(SignedIn.signInPage(page, "carla", "carla123", "Acme"));
        assertEquals(context.getString(R.string.login_mobile_not_active), ShadowToast.getTextOfLatestToast());

        follow(SignedIn.signInPage(page, "bert", "bert123", "Acme"));
        assertEquals(context.getString(R.string.login_account_locked), ShadowToast.getTextOfLatestToast());

        // Setting the installed versionCode to 0 makes an otherwise valid sign-in end in the
        // invalid-version dialog.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 0;
        follow(SignedIn.signInPage(page, "anna", "anna123", "Acme"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.dialog_invalid_version_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // None of the refusals, including the version dialog, may leave a signed-in session.
        assertFalse(session.isUserLoggedIn());
    }

    @Test
    public void linkWithoutTokenLogsOut() {
        // Starts from a signed-out session, and the link has no query at all.
        SignedIn.session(false);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://server.example/ViewMobile-SSO/"));

        // Building the activity must not throw even with nothing to read from the link.
        Activity activity = Robolectric.buildActivity(GetUserActivity.class, view).setup().get();

        assertNotNull(activity);
        assertFalse(session.isUserLoggedIn());
        assertEquals(context.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
        // The sign-on screen is started from the application context, so it is read from the
        // application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginSSOActivity.class.getName(), next.getComponent().getClassName());
    }
}
