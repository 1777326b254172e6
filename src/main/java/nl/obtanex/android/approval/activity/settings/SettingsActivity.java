/*
 * Puts either the preference list or the PIN entry into R.id.settings_frame, chosen from the
 * SettingsExtra extra on first creation. A language change is written at once and restarts the
 * app. Tapping the PIN preference swaps in EnterPinFragment, which reports back through the
 * channel methods. A confirmed PIN is stored with the attempts value set to 3 and marked verified,
 * and then MainActivity starts in a fresh task. An abandoned or cancelled setup returns to the
 * preferences, or closes the screen while the organization still demands a PIN.
 */
package nl.obtanex.android.approval.activity.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import app.security.certs.AppRestarter;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.activity.PinGuardActivity;

/**
 * The preferences, and the PIN setup in EnterPinFragment (extra SettingsExtra = "settingsPIN").
 */
public class SettingsActivity extends PinGuardActivity implements EnterPinFragment.SettingsPinFragmentChannel {

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preferences);

            findPreference(getString(R.string.pref_language_key)).setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Stored at once, since the restart ends this process.
                            preference.getSharedPreferences().edit()
                                    .putString(preference.getKey(), (String) newValue).commit();
                            AppRestarter.restartApp(getActivity().getApplicationContext());
                            return true;
                        }
                    });

            findPreference(getString(R.string.pref_pin_key)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            ((SettingsActivity) getActivity()).showFragment(new EnterPinFragment());
                            return true;
                        }
                    });
        }
    }

    /**
     * Replaces whatever is in the frame without adding a back stack entry, so Back leaves the
     * screen instead of showing the previous fragment. commitAllowingStateLoss does not throw when
     * it is called after the activity saved its state.
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_frame, fragment)
                .commitAllowingStateLoss();
    }

    /* Back to the preferences, or closed while the PIN setup is still needed. */
    private void leavePinSetup() {
        if (sessionManager.isPinSetupNeeded()) {
            finish();
        } else {
            getSupportActionBar().setTitle(R.string.settings_title);
            showFragment(new SettingsFragment());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_title);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the shown fragment itself; adding one here
        // would replace it with a fresh copy.
        if (savedInstanceState == null) {
            if ("settingsPIN".equals(getIntent().getStringExtra("SettingsExtra"))) {
                showFragment(new EnterPinFragment());
            } else {
                showFragment(new SettingsFragment());
            }
        }
    }

    @Override
    public void onPinConfirmed(String pin) {
        // commit rather than apply, so the PIN and the attempts value are written synchronously
        // before the task is cleared.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.pref_pinvalue_key), pin)
                .putInt(getString(R.string.pref_pinattemps_key), 3)
                .commit();
        sessionManager.setPinVerified(true);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK removes this settings screen and everything under it, so Back cannot return
        // to the PIN setup.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onPinAbandoned() {
        leavePinSetup();
    }

    @Override
    public void onPinCancelled() {
        leavePinSetup();
    }
}
