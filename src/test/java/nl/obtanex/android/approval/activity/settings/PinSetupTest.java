/*
 * Checks PIN setup in the settings screen when it opens on its PIN page. A PIN is entered twice
 * and stored only when both entries match, after which the session no longer needs a PIN and the
 * main screen starts. A mismatch keeps setup pending, and cancel closes the screen while setup is
 * still needed. The helpers only fill or read views, and each test presses OK itself, so the
 * button state can be checked between steps.
 */
package nl.obtanex.android.approval.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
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
public class PinSetupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SessionManager session;
    private SettingsActivity activity;

    @Before
    public void openPinSetup() {
        session = SignedIn.session(true);
        // The "settingsPIN" value of the SettingsExtra extra makes the screen open on PIN setup.
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("SettingsExtra", "settingsPIN");
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling the main looper runs any work that setup posted to the main thread before the
        // tests look up the PIN views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enter(String pin) {
        ((EditText) activity.findViewById(R.id.pref_usepin_text_id)).setText(pin);
    }

    private Button ok() {
        return activity.findViewById(R.id.pref_pin_ok_btn);
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.pref_pin_message_id)).getText().toString();
    }

    @Test
    public void samePinTwiceIsStoredAndOpensTheStart() {
        // The notice that a PIN is mandatory is visible at the start, while isPinSetupNeeded is
        // still true.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pref_pin_mandatory_id).getVisibility());
        enter("123");
        // Three digits keep OK disabled; the four-digit PIN entered next enables it.
        assertFalse(ok().isEnabled());
        enter("1234");
        ok().performClick();
        // After the first press the message asks for confirmation, and the same field takes the
        // second entry.
        assertEquals(context.getString(R.string.pref_usepin_fragment_confirm_message), message());
        enter("1234");
        ok().performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("1234", preferences.getString(context.getString(R.string.pref_pinvalue_key), null));
        // Storing the PIN also writes 3 under the attempts key, consistent with the three tries
        // the PIN entry screen allows.
        assertEquals(3, preferences.getInt(context.getString(R.string.pref_pinattemps_key), 0));
        assertFalse(session.isPinRequired());
        assertFalse(session.isPinSetupNeeded());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void differentSecondPinShowsNoMatch() {
        enter("1234");
        ok().performClick();
        enter("4321");
        ok().performClick();

        // A second PIN that differs from the first shows the no-match message and leaves setup
        // still needed.
        assertEquals(context.getString(R.string.pref_usepin_fragment_error_nomatch), message());
        assertTrue(session.isPinSetupNeeded());
    }

    @Test
    public void cancelWhileThePinIsStillNeededCloses() {
        activity.findViewById(R.id.pref_pin_cancel_btn).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(session.isPinSetupNeeded());
    }
}
