/*
 * Checks PIN entry for a signed-in session whose PIN is 1234 and is marked not yet verified. The
 * right PIN clears the PIN requirement and starts the main screen. Wrong entries report the
 * attempts left, and the third wrong entry signs the user out and starts the single sign-on
 * screen.
 */
package nl.obtanex.android.approval.activity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.SignedIn;
import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class EnterPinActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SessionManager session;
    private EnterPinActivity activity;

    @Before
    public void askPin() {
        session = SignedIn.withPin("1234");
        // Marking the PIN unverified sets up the state the right-PIN test expects isPinRequired to
        // leave.
        session.setPinVerified(false);
        activity = Robolectric.buildActivity(EnterPinActivity.class).setup().get();
    }

    /**
     * Fills the field and presses OK in one step, so each call counts as one attempt.
     */
    private void enter(String pin) {
        ((EditText) activity.findViewById(R.id.pref_usepin_text_id)).setText(pin);
        activity.findViewById(R.id.pref_pin_ok_btn).performClick();
    }

    @Test
    public void rightPinOpensTheStart() {
        enter("1234");

        assertFalse(session.isPinRequired());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPinShowsAttemptsLeftAndTheThirdLogsOut() {
        enter("0000");
        // After one wrong entry the message is formatted with 2 attempts left, so three wrong
        // entries use up every attempt.
        assertEquals(context.getString(R.string.enterpin_activity_error_nomatch, 2),
                ((TextView) activity.findViewById(R.id.pref_pin_message_id)).getText().toString());
        enter("0000");
        enter("0000");

        assertFalse(session.isUserLoggedIn());
        // The sign-on screen is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginSSOActivity.class.getName(), next.getComponent().getClassName());
    }
}
