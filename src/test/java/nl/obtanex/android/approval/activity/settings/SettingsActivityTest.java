/*
 * Robolectric tests of the settings screen. Each test signs in with a PIN, sets up MainActivity
 * and then SettingsActivity, and idles the main looper. It then looks up preferences in whichever
 * fragment sits in settings_frame. The tests check the listed items and two stored defaults, check
 * that a language change is saved and schedules an alarm aimed at MainActivity, and check that the
 * PIN item swaps in EnterPinFragment and that cancelling brings SettingsFragment back.
 */
package nl.obtanex.android.approval.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import nl.obtanex.android.approval.NoExit;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.SignedIn;
import nl.obtanex.android.approval.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences of the application, so the assertions read the values the
     * settings screen stores.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private SettingsActivity activity;

    @Before
    public void openSettings() {
        SignedIn.withPin("1234");
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Fragment transactions are queued on the main looper, so without this idle
        // findFragmentById could find no fragment yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the fragment now in settings_frame: SettingsFragment, EnterPinFragment after the PIN
     * item is clicked, or null if none.
     */
    private android.app.Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    /**
     * The int is a string resource id whose text is the preference key; the cast throws
     * ClassCastException while EnterPinFragment is shown.
     */
    private Preference preference(int key) {
        return ((PreferenceFragment) shown()).findPreference(context.getString(key));
    }

    @Test
    public void showsLanguageDrawerItemsThresholdsAndPin() {
        for (int key : new int[] {R.string.pref_language_key, R.string.pref_show_req_key, R.string.pref_show_inv_key,
                R.string.pref_show_con_key, R.string.pref_show_tsh_key, R.string.pref_requisition_threshold_key,
                R.string.pref_invoice_threshold_key, R.string.pref_pin_key}) {
            // The resource entry name is the failure message, so a missing preference is reported
            // by its key name.
            assertNotNull(context.getResources().getResourceEntryName(key), preference(key));
        }
        // These read the stored values, not the widgets: the consultations drawer item is on by
        // default, and the invoice threshold is stored as the string "1000", not as a number.
        assertTrue(preferences.getBoolean(context.getString(R.string.pref_show_con_key), false));
        assertEquals("1000", preferences.getString(context.getString(R.string.pref_invoice_threshold_key), null));
    }

    @Test
    public void changedLanguageIsStoredAndRestartsTheApp() {
        final Preference language = preference(R.string.pref_language_key);

        // Calls the change listener directly with "nl_NL" instead of picking from the list UI,
        // wrapped in NoExit.during.
        NoExit.during(() -> language.getOnPreferenceChangeListener().onPreferenceChange(language, "nl_NL"));

        assertEquals("nl_NL", preferences.getString(context.getString(R.string.pref_language_key), null));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm's operation is a PendingIntent; its saved intent must name MainActivity, which
        // is how the restart is verified.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pinItemOpensPinChangeAndCancelReturns() {
        Preference pin = preference(R.string.pref_pin_key);
        pin.getOnPreferenceClickListener().onPreferenceClick(pin);
        // Idles so the fragment replacement started by the click is committed before shown() is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof EnterPinFragment);

        // The cancel button is found through the activity's view tree because the PIN fragment's
        // view is attached there.
        activity.findViewById(R.id.pref_pin_cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof SettingsActivity.SettingsFragment);
    }
}
