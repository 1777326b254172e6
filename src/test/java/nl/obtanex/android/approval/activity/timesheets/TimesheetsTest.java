/*
 * End-to-end Robolectric tests of the timesheet screens. Before each test Services.logIn signs in
 * as "anna". Activities are opened with the extras they read, "TIMESHEET_TYPE" and
 * "TimesheetUUID". The Pages helpers drive each screen's web page through its JavaScript bridge
 * calls, next() follows the activity each call starts, and the results are checked through page
 * text, toasts and dialogs. Approving or rejecting changes what later list pages return, which the
 * last test relies on.
 */
package nl.obtanex.android.approval.activity.timesheets;

import static nl.obtanex.android.approval.Screens.dialog;
import static nl.obtanex.android.approval.Screens.message;
import static nl.obtanex.android.approval.Screens.next;
import static nl.obtanex.android.approval.Screens.open;
import static nl.obtanex.android.approval.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import nl.obtanex.android.approval.Pages;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.service.Services;

@RunWith(RobolectricTestRunner.class)
public class TimesheetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // Runs before every test, so each screen loads as this user of organization "Acme".
        Services.logIn("anna", "anna123", "Acme");
    }

    /**
     * The type, such as "ForApproval", "Approved" or "Rejected", selects both the listed
     * timesheets and the action bar title.
     */
    private TimesheetListActivity list(String type) {
        return open(TimesheetListActivity.class, new Intent(context, TimesheetListActivity.class).putExtra("TIMESHEET_TYPE", type));
    }

    /**
     * Opens the detail of one timesheet awaiting approval and calls its bridge, e.g. decision
     * "Approve" calls "AndroidDetails.goToApproveTimeSheet". The decision must be capitalised this
     * way. The method returns the TimesheetProcessActivity that the call starts.
     */
    private TimesheetProcessActivity process(String uuid, String decision) throws Exception {
        TmesheetDetailActivity detail = open(TmesheetDetailActivity.class, new Intent(context, TmesheetDetailActivity.class)
                .putExtra("TIMESHEET_TYPE", "ForApproval").putExtra("TimesheetUUID", uuid));
        Pages.click(Pages.web(detail), "AndroidDetails.goTo" + decision + "TimeSheet");
        return next(detail, TimesheetProcessActivity.class);
    }

    @Test
    public void listsShowTheirTimesheets() throws Exception {
        TimesheetListActivity rejected = list("Rejected");

        assertTrue(Pages.page(Pages.web(rejected)).contains("T-3004"));
        assertEquals(context.getString(R.string.timesheets_rejected_title), rejected.getSupportActionBar().getTitle());
        assertTrue(Pages.page(Pages.web(list("ForApproval"))).contains("T-3001"));
    }

    @Test
    public void rowWithoutIdGoesBackToTheStart() throws Exception {
        TimesheetListActivity forApproval = list("ForApproval");
        // The page is read once before the bridge call; its text is not checked here.
        Pages.page(Pages.web(forApproval));

        // An empty id stands for a row without one; the screen must show general_error and start
        // MainActivity.
        Pages.call(Pages.web(forApproval), "AndroidList.openTimeSheetDetails", "");

        assertEquals(context.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(forApproval).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // Exactly these two flags are expected, so the task is cleared and MainActivity starts a
        // new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
    }

    @Test
    public void rowOpensTheDetailAndItsComments() throws Exception {
        TimesheetListActivity forApproval = list("ForApproval");
        Pages.click(Pages.web(forApproval), "AndroidList.openTimeSheetDetails");
        TmesheetDetailActivity detail = next(forApproval, TmesheetDetailActivity.class);
        assertTrue(Pages.page(Pages.web(detail)).contains("Week 10"));

        Pages.click(Pages.web(detail), "AndroidDetails.goToTimesheetComments");
        assertTrue(Pages.page(Pages.web(next(detail, TimesheetCommentActivity.class))).contains("Busy week."));
    }

    @Test
    public void approveAndRejectMoveTheTimesheets() throws Exception {
        Pages.click(Pages.web(process("tsh-3002", "Approve")), "AndroidProcess.approveTimeSheet", "");
        // Approving with an empty comment must first show a confirmation dialog; its positive
        // button sends the decision, and the success toast is awaited before the Approved list is
        // checked for T-3002.
        Pages.await(() -> dialog() != null && dialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
        Pages.await(() -> context.getString(R.string.timesheet_approved_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Pages.page(Pages.web(list("Approved"))).contains("T-3002"));

        TimesheetProcessActivity reject = process("tsh-3005", "Reject");
        // Rejecting with an empty comment must not ask for confirmation; the dialog asks for a
        // comment instead, and its message is asserted right away.
        Pages.clickOnBridgeThread(Pages.web(reject), "AndroidProcess.rejectTimeSheet", "");
        assertEquals(context.getString(R.string.timesheet_reject_dialog_comment_message), message(dialog()));
        Pages.click(Pages.web(reject), "AndroidProcess.rejectTimeSheet", "Hours missing.");
        // Waits until the showing dialog carries the confirm-reject message rather than the
        // earlier comment prompt.
        Pages.await(() -> dialog().isShowing() && context.getString(R.string.timesheet_dialog_reject_message).equals(message(dialog())));
        press(AlertDialog.BUTTON_POSITIVE);
        Pages.await(() -> context.getString(R.string.timesheet_rejected_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Pages.page(Pages.web(list("Rejected"))).contains("T-3005"));
    }
}
