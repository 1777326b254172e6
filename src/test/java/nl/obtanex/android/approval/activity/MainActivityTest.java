/*
 * Covers the branches MainActivity takes when launched. Each test arranges the session,
 * preferences or device state, builds the activity with setup, and reads the one intent it
 * launched from its shadow, or checks that it finished without one. JUnit creates a new instance
 * per test, so the context and preferences fields are fetched fresh each time. Within one test,
 * start may run several times, and each build sees what earlier ones wrote.
 */
package nl.obtanex.android.approval.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.SignedIn;
import nl.obtanex.android.approval.activity.consultations.ConsultationListActivity;
import nl.obtanex.android.approval.activity.invoices.InvoiceListActivity;
import nl.obtanex.android.approval.activity.requisitions.RequisitionListActivity;
import nl.obtanex.android.approval.activity.session.EnterPinActivity;
import nl.obtanex.android.approval.activity.session.LoginSSOActivity;
import nl.obtanex.android.approval.activity.settings.SettingsActivity;
import nl.obtanex.android.approval.activity.timesheets.TimesheetListActivity;
import nl.obtanex.android.approval.session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signedOutStartOpensSingleSignOn() {
        // With no session at all, the first screen is single sign-on.
        Intent next = started(start());

        assertEquals(LoginSSOActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void exitRequestClosesWithoutRoutingAndAsksThePinNextTime() {
        SessionManager session = SignedIn.withPin("1234");
        // This is the same extra that AboutActivity's second back press sends.
        Intent exit = new Intent(context, MainActivity.class).putExtra("EXIT_APPLICATION", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, exit).setup().get();

        assertTrue(activity.isFinishing());
        // Null means no screen was started: the exit path skips routing entirely.
        assertNull(started(activity));
        // The PIN was verified before the exit, yet the next start must ask for it again.
        assertTrue(session.isPinRequired());
    }

    @Test
    public void newerVersionLogsOutOnce() {
        SessionManager session = SignedIn.session(false);
        // A stored code of 1 against an installed versionCode of 2 counts as an update and clears
        // the session.
        preferences.edit().putInt("CurrentVersionCode", 1).commit();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;

        start();
        assertFalse(session.isUserLoggedIn());

        // Signing in again and restarting keeps the session, so the first start must have stored
        // the new code 2.
        SignedIn.session(false);
        start();
        assertTrue(session.isUserLoggedIn());
    }

    @Test
    public void rootedDeviceClearsTheSessionAndCloses() {
        SessionManager session = SignedIn.session(false);
        // A test-keys tag among the build tags is what marks the device as rooted here.
        ShadowBuild.setTags("release-keys,test-keys");

        MainActivity activity = start();

        assertTrue(activity.isFinishing());
        assertFalse(session.isUserLoggedIn());
        assertEquals(context.getString(R.string.security_rooted_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageIsStoredOnFirstStartAndAppliedLater() {
        // With no stored language, the default locale is saved in Locale's toString form, en_US. A
        // stored nl_NL then becomes the default locale, and resource lookups follow it.
        Locale.setDefault(Locale.US);
        start();
        assertEquals("en_US", preferences.getString(context.getString(R.string.pref_language_key), null));

        preferences.edit().putString(context.getString(R.string.pref_language_key), "nl_NL").commit();
        start();
        assertEquals(new Locale("nl", "NL"), Locale.getDefault());
        assertEquals("Aanvragen", context.getString(R.string.menu_title_requisitions));
    }

    @Test
    public void noNetworkCloses() {
        SignedIn.session(false);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection: the activity closes with a toast and
        // starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = start();

        assertTrue(activity.isFinishing());
        assertNull(started(activity));
        assertEquals(context.getString(R.string.main_no_connection_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mandatoryPinWithoutOneOpensPinSetup() {
        // A mandatory PIN with none stored routes to Settings, with SettingsExtra set to
        // settingsPIN.
        SignedIn.session(true);

        Intent next = started(start());

        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("settingsPIN", next.getStringExtra("SettingsExtra"));
    }

    @Test
    public void storedPinNotVerifiedAsksForIt() {
        // A stored but unverified PIN routes to EnterPinActivity instead.
        SignedIn.withPin("1234").setPinVerified(false);

        Intent next = started(start());

        assertEquals(EnterPinActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void everyStoredLastListOpensItsOwnList() {
        SignedIn.session(false);
        // Each row holds the stored LastActivity value, the expected screen, the extra key and its
        // expected value. A missing value and an unrecognised one both fall back to requisitions
        // for approval, and About takes no extra.
        Object[][] lists = {
                {null, RequisitionListActivity.class, "REQUISITION_TYPE", "ForApproval"},
                {"AboutPage", AboutActivity.class, null, null},
                {"ConsultationsAnswered", ConsultationListActivity.class, "CONSULTATION_TYPE", "Answered"},
                {"ConsultationsPending", ConsultationListActivity.class, "CONSULTATION_TYPE", "Pending"},
                {"ConsultationsSent", ConsultationListActivity.class, "CONSULTATION_TYPE", "Sent"},
                {"InvoicesApproved", InvoiceListActivity.class, "INVOICE_TYPE", "Approved"},
                {"InvoicesForApproval", InvoiceListActivity.class, "INVOICE_TYPE", "ForApproval"},
                {"InvoicesRejected", InvoiceListActivity.class, "INVOICE_TYPE", "Rejected"},
                {"RequisitionsApproved", RequisitionListActivity.class, "REQUISITION_TYPE", "Approved"},
                {"RequisitionsRejected", RequisitionListActivity.class, "REQUISITION_TYPE", "Rejected"},
                {"TimesheetsApproved", TimesheetListActivity.class, "TIMESHEET_TYPE", "Approved"},
                {"TimesheetsForApproval", TimesheetListActivity.class, "TIMESHEET_TYPE", "ForApproval"},
                {"TimesheetsRejected", TimesheetListActivity.class, "TIMESHEET_TYPE", "Rejected"},
                {"Unknown", RequisitionListActivity.class, "REQUISITION_TYPE", "ForApproval"},
        };
        for (Object[] list : lists) {
            // putString with null removes the key, which is how the first row covers the missing
            // case.
            preferences.edit().putString("LastActivity", (String) list[0]).commit();

            Intent next = started(start());

            // The stored value is the assertion message, so a failing row names itself ("null" for
            // the first row).
            assertEquals(String.valueOf(list[0]), ((Class<?>) list[1]).getName(), next.getComponent().getClassName());
            if (list[2] != null) {
                assertEquals(String.valueOf(list[0]), list[3], next.getStringExtra((String) list[2]));
            }
            // Masking lets other flags pass while requiring both NEW_TASK and CLEAR_TASK, so the
            // chosen list replaces the whole task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}
