/*
 * Checks the username and password login screen. It covers storing the chosen server in the
 * session, enabling the button only when all fields are filled, showing a refusal from the server,
 * copying the instance id to the clipboard and linking to single sign-on. The click only starts a
 * login service, so logIn also runs that service before the tests read the session or the toast.
 */
package nl.obtanex.android.approval.activity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.service.Services;
import nl.obtanex.android.approval.session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The singleton session is shared with the activity, so the tests read the login results from
     * it directly.
     */
    private final SessionManager session = SessionManager.getInstance(context);
    private LoginActivity activity;

    @Before
    public void openLogin() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void fill(String user, String password, String organization) {
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.txtOrganization)).setText(organization);
    }

    private void logIn() throws Exception {
        activity.findViewById(R.id.btnLogin).performClick();
        // Runs the service the click started, so its outcome is in place when the assertions run.
        Services.runStartedBy(activity);
    }

    @Test
    public void loginOnTheChosenServerOpensTheStart() throws Exception {
        // Picking the second server radio changes the server URL the session stores; the refused
        // login below makes no choice and keeps the first server.
        activity.findViewById(R.id.radio_second_server).performClick();
        fill("anna", "anna123", "Acme");

        logIn();

        assertEquals("https://server-test.example/", session.getServerUrl());
        assertTrue(session.isUserLoggedIn());
        assertEquals("Jansen", session.getUser().getLastName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonIsEnabledOnlyWhileAllThreeAreFilled() {
        // The button turns on only when user, password and organization are all non-empty;
        // clearing any one turns it off again.
        fill("anna", "anna123", "");
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        fill("anna", "anna123", "Acme");
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        fill("", "anna123", "Acme");
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void refusedLoginShowsTheServersText() throws Exception {
        fill("anna", "wrong", "Acme");

        logIn();

        assertEquals("https://server.example/", session.getServerUrl());
        assertFalse(session.isUserLoggedIn());
        // The toast carries the refusal text as the server sent it, not a string resource.
        assertEquals("The user name, password or organization is not correct.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void instanceIdIsCopiedOnATap() {
        activity.findViewById(R.id.instanceId).performClick();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must hold exactly the session's instance id.
        assertEquals(session.getInstanceId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void linkOpensSingleSignOn() {
        activity.findViewById(R.id.linkSSOLogin).performClick();

        assertEquals(LoginSSOActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
