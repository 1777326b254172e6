/*
 * Exercises the drawer shared by screens such as About. Each test starts from withPin, so a PIN is
 * stored and verified, and keeps the ActivityController so the same activity can be paused and
 * resumed. select fires a menu item the way a tap would and returns the intent it launched. The
 * other tests read header views, menu visibility, session state, and the screen launched after
 * logout or a long absence.
 */
package nl.obtanex.android.approval.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.SignedIn;
import nl.obtanex.android.approval.activity.invoices.InvoiceListActivity;
import nl.obtanex.android.approval.activity.session.EnterPinActivity;
import nl.obtanex.android.approval.activity.session.LoginSSOActivity;
import nl.obtanex.android.approval.activity.session.LogoutActivity;
import nl.obtanex.android.approval.activity.timesheets.TimesheetListActivity;
import nl.obtanex.android.approval.session.SessionManager;

/**
 * The drawer, logout and session timeout, on the About screen, a drawer screen behind the PIN.
 * The session package is instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "nl.obtanex.android.approval.session")
public class NavDrawerActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SessionManager session;
    private ActivityController<AboutActivity> controller;
    private AboutActivity activity;

    @Before
    public void openAbout() {
        // The stored PIN gives the timeout test something to ask for. Because it is already
        // verified, opening About starts no PIN screen.
        session = SignedIn.withPin("1234");
        controller = Robolectric.buildActivity(AboutActivity.class).setup();
        activity = controller.get();
    }

    private NavigationView navigation() {
        return activity.findViewById(R.id.navigation_view);
    }

    private Intent select(int item) {
        // Passing flags 0 runs the item's normal selection handling.
        navigation().getMenu().performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void headerShowsOrganizationAndUser() {
        TextView organization = navigation().getHeaderView(0).findViewById(R.id.drawer_menu_header_organization);
        TextView user = navigation().getHeaderView(0).findViewById(R.id.drawer_menu_header_username);

        assertEquals("Acme", organization.getText().toString());
        assertEquals("Anna  Jansen", user.getText().toString());
        // FLAG_SECURE on the window keeps its content out of screenshots and non-secure displays.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void itemOpensItsListWhichOpensAtTheNextStart() {
        Intent list = select(R.id.invoices_rejected);
        assertEquals(InvoiceListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Rejected", list.getStringExtra("INVOICE_TYPE"));

        // Selecting an item records it as the last list, so a fresh MainActivity opens that list
        // next instead of the default.
        select(R.id.timesheets_rejected);
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(TimesheetListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Rejected", next.getStringExtra("TIMESHEET_TYPE"));
    }

    @Test
    public void settingsHideTheirItems() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_show_inv_key), false)
                .putBoolean(context.getString(R.string.pref_show_tsh_key), false)
                .commit();

        // Visibility is checked after a pause and resume, so the drawer must pick up the new show
        // preferences on resume.
        controller.pause().resume();

        Menu menu = navigation().getMenu();
        assertTrue(menu.findItem(R.id.requisitions_menu).isVisible());
        assertFalse(menu.findItem(R.id.invoices_menu).isVisible());
        assertTrue(menu.findItem(R.id.consultations_menu).isVisible());
        assertFalse(menu.findItem(R.id.timesheets_menu).isVisible());
    }

    @Test
    public void headerLogsOut() {
        // Tapping the drawer header is the logout entry point.
        navigation().getHeaderView(0).findViewById(R.id.drawer_menu_header).performClick();
        Intent logout = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());

        LogoutActivity screen = Robolectric.buildActivity(LogoutActivity.class, logout).setup().get();

        // Logout finishes, ends the session and drops the PIN requirement, so the next sign-in is
        // not asked for the old PIN.
        assertTrue(screen.isFinishing());
        assertFalse(session.isUserLoggedIn());
        assertFalse(session.isPinRequired());
        // The sign-in screen is started through the application context, so it is read from the
        // application's shadow, not the logout screen's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginSSOActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void returnAfterTheTimeoutAsksForThePin() {
        controller.pause();
        // One minute away keeps the screen as it is; six minutes away brings up the PIN screen, so
        // the timeout lies between the two. The clock moved here is the one the session package
        // reads, because that package is instrumented.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        controller.resume();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterPinActivity.class.getName(), next.getComponent().getClassName());
    }
}
