/*
 * Exercises the requisition screens after a sign-in. It covers lists with threshold marking and
 * pull-to-refresh, the detail with comments and an inline PDF, a reject that demands a comment,
 * and an approval above budget that needs a second confirmation. It also covers the attachment
 * download together with its runtime permission. Screens are opened through intents carrying
 * REQUISITION_TYPE and, for the detail, RequisitionUUID, and later screens are collected as the
 * activity the previous one started. Decisions move requisitions between lists, and each flow ends
 * by checking the list it moved to.
 */
package nl.obtanex.android.approval.activity.requisitions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static nl.obtanex.android.approval.Screens.dialog;
import static nl.obtanex.android.approval.Screens.message;
import static nl.obtanex.android.approval.Screens.next;
import static nl.obtanex.android.approval.Screens.open;
import static nl.obtanex.android.approval.Screens.press;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import nl.obtanex.android.approval.Pages;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.service.Services;

@RunWith(RobolectricTestRunner.class)
public class RequisitionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        Services.logIn("anna", "anna123", "Acme");
    }

    private RequisitionListActivity list(String type) {
        // The type goes in as the REQUISITION_TYPE extra, for example "ForApproval", "Approved" or
        // "Rejected".
        return open(RequisitionListActivity.class,
                new Intent(context, RequisitionListActivity.class).putExtra("REQUISITION_TYPE", type));
    }

    /** The approve or reject form, reached from the detail. */
    private RequisitionProcessActivity process(String uuid, String decision) throws Exception {
        RequisitionDetailActivity detail = detail(uuid);
        // The decision word selects the detail action, so "Reject" gives
        // AndroidDetails.goToRejectRequisition; the form returned is the activity that action
        // started.
        Pages.click(Pages.web(detail), "AndroidDetails.goTo" + decision + "Requisition");
        return next(detail, RequisitionProcessActivity.class);
    }

    private RequisitionDetailActivity detail(String uuid) {
        // Like the invoice tests, the detail is always opened as ForApproval.
        return open(RequisitionDetailActivity.class, new Intent(context, RequisitionDetailActivity.class)
                .putExtra("REQUISITION_TYPE", "ForApproval").putExtra("RequisitionUUID", uuid));
    }

    @Test
    public void listsMarkAmountsAboveTheThresholdAndRefresh() throws Exception {
        RequisitionListActivity list = list("ForApproval");
        String page = Pages.page(Pages.web(list));
        assertEquals(context.getString(R.string.requisitions_for_approval_title), list.getSupportActionBar().getTitle());
        // The navigation drawer must show the item for the opened list type as checked.
        assertTrue(((NavigationView) list.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.requisitions_for_approval).isChecked());
        // With the threshold as the test starts, R-1001 is not marked.
        assertFalse(Pages.row(page, "R-1001").contains("marked"));

        // commit writes the preference synchronously, so the refresh below already sees the
        // threshold of "500".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_requisition_threshold_key), "500").commit();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_layout);
        // The refresh listener is held in the private mListener field of SwipeRefreshLayout, so it
        // is fetched by reflection and invoked as a swipe would; the page is read after that call.
        page = Pages.pageAfter(Pages.web(list),
                () -> ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh());
        // Once the threshold drops to 500, R-1001 becomes marked, which shows that the threshold
        // is read again on refresh.
        assertTrue(Pages.row(page, "R-1001").contains("marked"));
        // The refresh indicator must be stopped once the reload has finished.
        assertFalse(swipe.isRefreshing());

        RequisitionListActivity approved = list("Approved");
        assertTrue(Pages.page(Pages.web(approved)).contains("R-1004"));
        assertEquals(context.getString(R.string.requisitions_approved_title), approved.getSupportActionBar().getTitle());
    }

    @Test
    public void rowOpensTheDetailWithCommentsAndAttachment() throws Exception {
        // No REQUISITION_TYPE extra is given here, so the row and detail come from whatever list
        // the screen shows without one.
        RequisitionListActivity list = open(RequisitionListActivity.class, new Intent(context, RequisitionListActivity.class));
        Pages.click(Pages.web(list), "AndroidList.openRequisitionDetails");
        RequisitionDetailActivity detail = next(list, RequisitionDetailActivity.class);
        assertTrue(Pages.page(Pages.web(detail)).contains("Office chairs"));

        Pages.click(Pages.web(detail), "AndroidDetails.goToRequisitionComments");
        RequisitionCommentActivity comments = next(detail, RequisitionCommentActivity.class);
        assertTrue(Pages.page(Pages.web(comments)).contains("Needed for the new team."));

        Pages.click(Pages.web(detail), "AndroidDetails.showPdfAttachment");
        RequisitionAttachmentActivity attachment = next(detail, RequisitionAttachmentActivity.class);
        // The attachment screen embeds the PDF as a base64 data URI in its page.
        assertTrue(Pages.page(Pages.web(attachment)).contains("data:application/pdf;base64,"));
    }

    @Test
    public void rejectNeedsACommentThenMovesTheRequisition() throws Exception {
        RequisitionProcessActivity process = process("req-1003", "Reject");

        // An empty reject must raise the dialog that asks for a comment, and that dialog is read
        // straight after the call.
        Pages.clickOnBridgeThread(Pages.web(process), "AndroidProcess.rejectRequisition", "");
        assertEquals(context.getString(R.string.requisition_reject_dialog_comment_message), message(dialog()));

        // With a comment, the form shows the reject confirmation, and only pressing its positive
        // button sends the rejection.
        Pages.click(Pages.web(process), "AndroidProcess.rejectRequisition", "Not this quarter.");
        Pages.await(() -> dialog() != null && message(dialog()).equals(context.getString(R.string.requisition_dialog_reject_message)));
        press(AlertDialog.BUTTON_POSITIVE);
        Pages.await(() -> context.getString(R.string.requisition_rejected_success).equals(ShadowToast.getTextOfLatestToast()));
        // After success the form starts the requisition list.
        Intent list = shadowOf(process).getNextStartedActivity();
        assertEquals(RequisitionListActivity.class.getName(), list.getComponent().getClassName());

        assertTrue(Pages.page(Pages.web(list("Rejected"))).contains("R-1003"));
    }

    @Test
    public void approvalAboveBudgetIsConfirmedFirst() throws Exception {
        RequisitionProcessActivity process = process("req-1002", "Approve");
        // The first dialog after an empty-comment approve is the ordinary confirmation.
        Pages.click(Pages.web(process), "AndroidProcess.approveRequisition", "");
        Pages.await(() -> dialog() != null && dialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);

        // R-1002 is over budget, so a second dialog follows and must also be accepted before the
        // approval succeeds.
        Pages.await(() -> message(dialog()).equals(context.getString(R.string.requisition_approve_budget_exceeded_message)));
        press(AlertDialog.BUTTON_POSITIVE);

        Pages.await(() -> context.getString(R.string.requisition_approved_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Pages.page(Pages.web(list("Approved"))).contains("R-1002"));
    }

    @Test
    public void downloadAsksPermissionAndSavesUnderDownloads() throws Exception {
        RequisitionDetailActivity detail = detail("req-1001");
        Pages.click(Pages.web(detail), "AndroidDetails.downloadAttachment");
        // The first click must request only the storage write permission.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        // The result is delivered with request code 1024; the denial toast below is expected only
        // if the activity answers to that code.
        detail.onRequestPermissionsResult(1024, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.attachment_download_permission), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Pages.clickOnBridgeThread(Pages.web(detail), "AndroidDetails.downloadAttachment");
        Pages.await(() -> dialog() != null && message(dialog()).contains("quote.pdf"));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Acmeco/" + context.getString(R.string.menu_title_requisitions) + "/R-1001/quote.pdf");
        // Decoding as ISO-8859-1 maps each byte to one character, so the PDF header can be checked
        // as text whatever the rest of the file holds.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF"));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(detail).getNextStartedActivity();
        // The positive button opens the saved file through its file URI.
        assertEquals("file://" + saved.getPath(), view.getDataString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button opens the containing folder instead, with the directory document
        // type.
        assertEquals("vnd.android.document/directory", shadowOf(detail).getNextStartedActivity().getType());

        // Three parent segments would climb from R-1001 past the menu-title folder and the fixed
        // folder into Downloads itself, and that is the spot checked below.
        Pages.call(Pages.web(detail), "AndroidDetails.downloadAttachment", "req-1001", "att-r1", "../../../escaped.pdf", "R-1001");
        Pages.await(() -> message(dialog()).equals(context.getString(R.string.attachment_download_error_message)));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "escaped.pdf").exists());
    }
}
