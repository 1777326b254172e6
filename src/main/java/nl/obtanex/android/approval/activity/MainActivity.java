/*
 * Acts as the launch router: each onCreate decides which screen to start, or finishes the
 * activity. The checks run in a fixed order: the exit request, a version check that logs out after
 * an upgrade, the root check, locale setup from preferences, and the network check. After that,
 * the session chooses between SSO login, PIN setup, PIN entry, or reopening the list screen saved
 * under LastActivity. Each target is started with NEW_TASK and CLEAR_TASK, so the back stack
 * starts fresh. Language, version and last-screen values live in default shared preferences; login
 * and PIN state live in the shared session manager.
 */
package nl.obtanex.android.approval.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.security.certs.CertificateStore;
import app.security.certs.Logger;
import app.security.certs.RootDetector;

import java.util.Locale;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.consultations.ConsultationListActivity;
import nl.obtanex.android.approval.activity.invoices.InvoiceListActivity;
import nl.obtanex.android.approval.activity.requisitions.RequisitionListActivity;
import nl.obtanex.android.approval.activity.session.LoginSSOActivity;
import nl.obtanex.android.approval.activity.settings.SettingsActivity;
import nl.obtanex.android.approval.activity.timesheets.TimesheetListActivity;

public class MainActivity extends BaseActivity implements CertificateStore {


    private static final String TAG = MainActivity.class.getSimpleName();

    //Determine if app should exit
    private boolean handleExitRequest() {
        // An intent carrying EXIT_APPLICATION true makes this launch close the app. A missing
        // extra reads as false.
        boolean exitApp = getIntent().getBooleanExtra("EXIT_APPLICATION", false);

        Logger.info(TAG, "exit app is " + exitApp);

        if (exitApp) {
            //manually set the pin verified to false
            sessionManager.setPinVerified(false);

            // Pin verification is cleared before finishing, and true is returned so that onCreate
            // stops before any other check or redirect.
            finish();

            return true;
        }

        return false;
    }

    /*
     * Fixes the language and sets up the preferences used
     * to tell what language the app is using otherwise.
     */
    private void updateAppLocale() {
        //figure out current UI language and preference
        SharedPreferences sharedPref =
                PreferenceManager
                        .getDefaultSharedPreferences(this);

        // Null means the language preference was never stored, which selects the first-run branch
        // below.
        String settingsLanguage = sharedPref.getString(
                    getString(R.string.pref_language_key),
                    null);
        final Configuration baseConfiguration =
                getBaseContext().getResources().getConfiguration();

        //get the language from phone
        String phoneLanguage = baseConfiguration.locale.getLanguage();

        Logger.info(TAG, "preferences language: " + settingsLanguage);
        Logger.info(TAG, "phone language: " + phoneLanguage);

        // On first run a preference is only stored, taken from the phone language: a Dutch phone
        // gets the Dutch value and anything else gets English. The method then returns without
        // changing the locale, so the stored value takes effect on a later launch.
        if (settingsLanguage == null) { //the language was never configured,
            //set and save the preference in the app settings
            if ("nl".equals(phoneLanguage)) {
                Logger.info(TAG, "setting language preference to 'nl_NL'");
                sharedPref.edit()
                        .putString(getString(R.string.pref_language_key),
                                getString(R.string.pref_language_dutch))
                        .apply();
            } else {
                Logger.info(TAG, "setting language preference to 'en_US'");
                sharedPref.edit()
                        .putString(getString(R.string.pref_language_key),
                                getString(R.string.pref_language_english))
                        .apply();
            }

            return;
        } else if (!phoneLanguage.equals(settingsLanguage.substring(0, 2))
                && settingsLanguage.contains("_")) {
            // The locale changes only when the first two characters of the stored value differ
            // from the phone language and the value contains an underscore. For example, nl_NL
            // stored on an English phone splits into language nl and country NL. A stored value
            // that matches the phone language is left alone.
            Logger.info(TAG, "changing locale");

            //apply the preferred locale to the base context
            String[] localeArray = settingsLanguage.split("_");
            Locale locale = new Locale(localeArray[0], localeArray[1]);
            // Sets the JVM default locale as well as the resource configuration, so
            // Locale.getDefault callers and resource lookups agree.
            Locale.setDefault(locale);
            Configuration config =
                    new Configuration(baseConfiguration);
            config.locale = locale;
            // updateConfiguration rewrites the base context's resources in place, so strings
            // loaded afterwards come from the chosen language.
            getBaseContext().getResources()
                    .updateConfiguration(config,
                            getBaseContext()
                                    .getResources()
                                    .getDisplayMetrics());
        }


    }

    /**
     * Compares the running version code from the session manager with CurrentVersionCode in
     * preferences. For example, running 12 against a stored 11 logs the user out and stores 12. An
     * equal or lower running code changes nothing.
     */
    private void checkAppVersion() {
        Logger.info(TAG, "checking version");

        SharedPreferences sharedPref =
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
        //get current version
        int currentVersion = sessionManager.getVersionCode();

        Logger.info(TAG, "currentVersion: " + currentVersion);

        //get version stored in preferences
        int preferenceVersion = sharedPref.getInt(
                        "CurrentVersionCode",
                        0);

        // Zero is also getInt's default, so a missing key and a stored 0 are treated alike: the
        // current code is saved without logging out.
        if (preferenceVersion != 0) {
            Logger.info(TAG, "preferenceVersion: " + preferenceVersion);
            //check if the user just ran a newer version
            if (currentVersion > preferenceVersion) {
                Logger.info(TAG, "newer version installed, logging out");
                //user has an updated build, needs to re-login
                sessionManager.logout();
                sharedPref.edit()
                        .putInt("CurrentVersionCode", currentVersion)
                        .apply();
            }
        } else {
            //no version stored yet
            //save version in preferences
            sharedPref.edit()
                    .putInt("CurrentVersionCode", currentVersion)
                    .apply();
        }
    }

    //Redirect to SSO login
    private void redirectToSsoLogin() {
        Logger.info(TAG, "starting redirect to SSO login activity");

        // Clearing the task means back from the login screen cannot return to this router.
        Intent redirectActivity = new Intent(this, LoginSSOActivity.class);
        redirectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        redirectActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(redirectActivity);
    }

    //Open the settings screen for setting up the PIN
    private void openPinSettings() {
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        // The settingsPIN value travels under SettingsExtra to the settings screen with this
        // intent.
        settingsActivity.putExtra(
                "SettingsExtra",
                "settingsPIN");
        // As with the other redirects, the new task replaces the back stack.
        settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(settingsActivity);
    }

    private void openLastActivity() {
        Logger.info(TAG, "checking last activity");

        SharedPreferences sharedPref =
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
        String lastActivity = sharedPref.getString(
                                    "LastActivity",
                                    "RequisitionsForApproval");

        /*
         * Open the screen that was shown last; requisitions for approval
         * is used when it was never set.
         */
        Intent openActivity;

        // Each key maps to a list activity plus a type extra whose name depends on the list:
        // CONSULTATION_TYPE, INVOICE_TYPE, REQUISITION_TYPE or TIMESHEET_TYPE. For example,
        // InvoicesRejected opens the invoice list with INVOICE_TYPE set to Rejected. Keys match
        // exactly, case included.
        switch (lastActivity) {
            case "AboutPage":
                // The about screen is the only target that gets no type extra.
                openActivity = new Intent(this, AboutActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case "ConsultationsAnswered":
                openActivity = new Intent(this, ConsultationListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("CONSULTATION_TYPE", "Answered");
                break;
            case "ConsultationsPending":
                openActivity = new Intent(this, ConsultationListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("CONSULTATION_TYPE", "Pending");
                break;
            case "ConsultationsSent":
                openActivity = new Intent(this, ConsultationListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("CONSULTATION_TYPE", "Sent");
                break;
            case "InvoicesApproved":
                openActivity = new Intent(this, InvoiceListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("INVOICE_TYPE", "Approved");
                break;
            case "InvoicesForApproval":
                openActivity = new Intent(this, InvoiceListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("INVOICE_TYPE", "ForApproval");
                break;
            case "InvoicesRejected":
                openActivity = new Intent(this, InvoiceListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("INVOICE_TYPE", "Rejected");
                break;
            case "RequisitionsApproved":
                openActivity = new Intent(this, RequisitionListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("REQUISITION_TYPE", "Approved");
                break;
            case "RequisitionsForApproval":
                openActivity = new Intent(this, RequisitionListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("REQUISITION_TYPE", "ForApproval");
                break;
            case "RequisitionsRejected":
                openActivity = new Intent(this, RequisitionListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("REQUISITION_TYPE", "Rejected");
                break;
            case "TimesheetsApproved":
                openActivity = new Intent(this, TimesheetListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("TIMESHEET_TYPE", "Approved");
                break;
            case "TimesheetsForApproval":
                openActivity = new Intent(this, TimesheetListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("TIMESHEET_TYPE", "ForApproval");
                break;
            case "TimesheetsRejected":
                openActivity = new Intent(this, TimesheetListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("TIMESHEET_TYPE", "Rejected");
                break;
            // Reached only for a stored value that matches no case, since a missing key already
            // yields RequisitionsForApproval. The result is the same screen.
            default:
                Logger.info(TAG, "Last activity not set, using default 'Req for Approval'");
                openActivity = new Intent(this, RequisitionListActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openActivity.putExtra("REQUISITION_TYPE", "ForApproval");
                break;
        }

        // finish is not called on this path; the clear-task flag makes the new screen replace the
        // existing task.
        startActivity(openActivity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "Starting main activity");

        // The false argument applies the XML defaults only if they were never applied, so values
        // the user already chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings_preferences, false);

        // The exit check comes first, so an exit request never triggers the version, root or
        // network work.
        if (handleExitRequest()) {
            return;
        }

        //get version info
        checkAppVersion();

        // The version check has already run by this point, so an upgrade logout happens even on a
        // rooted device. A rooted device then has its whole session cleared, and the app closes
        // after a long toast.
        if (RootDetector.isDeviceRooted()) {
            Logger.info(TAG, "device root detected, exiting the app");

            Toast.makeText(getApplicationContext(),
                    getString(R.string.security_rooted_device),
                    Toast.LENGTH_LONG).show();

            sessionManager.clearSession();

            finish();

            return;
        }

        Logger.info(TAG, "Device is not rooted");

        // The locale is updated after the root check passes and before any screen is started.
        updateAppLocale();

        //check the status of the app
        if (!sessionManager.isNetworkAvailable()) {
            Logger.info(TAG, "there was no network available, exiting the app");

            Toast.makeText(getApplicationContext(),
                    getString(R.string.main_no_connection_available),
                    Toast.LENGTH_LONG).show();

            // With no network only PIN verification is cleared, unlike the rooted case, which
            // clears the whole session.
            sessionManager.setPinVerified(false);

            finish();

            return;
        }

        // The order matters: login comes first, then PIN setup, then PIN entry. Only a logged-in
        // user who needs neither PIN setup nor PIN entry reaches the saved screen.
        if (!sessionManager.isUserLoggedIn()) {
            Logger.info(TAG, "user not logged in, redirecting to Login SSO activity");

            redirectToSsoLogin();
        } else if (sessionManager.isPinSetupNeeded()) {
            openPinSettings();
        } else if (sessionManager.isPinRequired()) {
            // redirectToEnterPin comes from BaseActivity and also clears the task.
            redirectToEnterPin();
        } else {
            openLastActivity();

        }
    }

    @Override
    protected void onResume() {
        // This class extends BaseActivity directly, not the PIN guard, so resuming does no PIN
        // check. Routing happens only in onCreate.
        super.onResume();

        Logger.info(TAG, "resuming main activity");
    }
}
