/*
 * Exercises the invoice screens under Robolectric with a sign-in before every test. It covers the
 * lists for each type, the detail with its comments and attachments, the approve and reject flow,
 * and the attachment download. Screens are opened with explicit intents that carry the invoice
 * type and, for the detail, the invoice UUID. Later screens are reached by triggering a page
 * action and collecting the activity that the previous screen started. Decisions move invoices
 * between lists, so each flow ends by checking both the confirmation toast and the target list.
 */
package nl.obtanex.android.approval.activity.invoices;

import static nl.obtanex.android.approval.Screens.dialog;
import static nl.obtanex.android.approval.Screens.message;
import static nl.obtanex.android.approval.Screens.next;
import static nl.obtanex.android.approval.Screens.open;
import static nl.obtanex.android.approval.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import nl.obtanex.android.approval.Pages;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.service.Services;

@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {

    /**
     * The Robolectric application context builds the intents and resolves the expected strings, so
     * assertions follow the current resource values.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so each screen opens in a signed-in session whose data contains the
     * invoice numbers asserted below.
     */
    @Before
    public void signIn() {
        Services.logIn("anna", "anna123", "Acme");
    }

    private InvoiceListActivity list(String type) {
        // The type goes in as the INVOICE_TYPE extra; the tests use "ForApproval", "Approved" and
        // "Rejected".
        return open(InvoiceListActivity.class, new Intent(context, InvoiceListActivity.class).putExtra("INVOICE_TYPE", type));
    }

    private InvoiceDetailActivity detail(String uuid) {
        // The detail is always opened as a ForApproval invoice, so decide is only used on invoices
        // still waiting for a decision.
        return open(InvoiceDetailActivity.class, new Intent(context, InvoiceDetailActivity.class)
                .putExtra("INVOICE_TYPE", "ForApproval").putExtra("InvoiceUUID", uuid));
    }

    /** Decides from the detail, with this comment, and confirms. */
    private void decide(String uuid, String decision, String comment) throws Exception {
        InvoiceDetailActivity detail = detail(uuid);
        // The action name is built from the decision, so "Approve" gives
        // AndroidDetails.goToApproveInvoice and "Reject" gives AndroidDetails.goToRejectInvoice.
        Pages.click(Pages.web(detail), "AndroidDetails.goTo" + decision + "Invoice");
        InvoiceProcessActivity process = next(detail, InvoiceProcessActivity.class);
        // The process action uses the lowercased decision, so "Approve" becomes
        // AndroidProcess.approveInvoice, and the comment is passed as its argument.
        Pages.click(Pages.web(process), "AndroidProcess." + decision.toLowerCase() + "Invoice", comment);
        // Polls until the confirmation dialog is showing, because press needs a dialog on screen
        // to act on.
        Pages.await(() -> dialog() != null && dialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void listsMarkAmountsAboveTheThreshold() throws Exception {
        InvoiceListActivity forApproval = list("ForApproval");
        String page = Pages.page(Pages.web(forApproval));

        assertEquals(context.getString(R.string.invoices_for_approval_title), forApproval.getSupportActionBar().getTitle());
        // F-2001 is expected to carry the marking and F-2002 is not, which fixes which side of the
        // threshold each amount falls on.
        assertTrue(Pages.row(page, "F-2001").contains("marked"));
        assertFalse(Pages.row(page, "F-2002").contains("marked"));
        // A second list type is opened to check that the list loads the data for the type it was
        // given.
        assertTrue(Pages.page(Pages.web(list("Rejected"))).contains("F-2005"));
    }

    @Test
    public void rowOpensTheDetailWithCommentsAndAttachment() throws Exception {
        InvoiceListActivity forApproval = list("ForApproval");
        // The row action starts the detail; next picks up that started activity, and its page must
        // hold the invoice description.
        Pages.click(Pages.web(forApproval), "AndroidList.openInvoiceDetails");
        InvoiceDetailActivity detail = next(forApproval, InvoiceDetailActivity.class);
        assertTrue(Pages.page(Pages.web(detail)).contains("Cleaning services March"));

        // The comments and attachments screens are both started from the same detail, so each next
        // reads the activity that detail started most recently.
        Pages.click(Pages.web(detail), "AndroidDetails.goToInvoiceComments");
        assertTrue(Pages.page(Pages.web(next(detail, InvoiceCommentActivity.class))).contains("Monthly invoice."));

        Pages.click(Pages.web(detail), "AndroidDetails.showAttachments");
        assertTrue(Pages.page(Pages.web(next(detail, InvoiceAttachmentActivity.class))).contains("invoice.pdf"));
    }

    @Test
    public void approveAndRejectMoveTheInvoices() throws Exception {
        // Approving with an empty comment goes through, unlike the empty reject below.
        decide("inv-2003", "Approve", "");
        // The toast arrives after the decision completes, so it is polled rather than asserted at
        // once.
        Pages.await(() -> context.getString(R.string.invoice_approved_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Pages.page(Pages.web(list("Approved"))).contains("F-2003"));

        InvoiceDetailActivity detail = detail("inv-2006");
        Pages.click(Pages.web(detail), "AndroidDetails.goToRejectInvoice");
        InvoiceProcessActivity process = next(detail, InvoiceProcessActivity.class);
        // An empty reject must not proceed; the dialog it raises asks for a comment and is read
        // straight after the call.
        Pages.clickOnBridgeThread(Pages.web(process), "AndroidProcess.rejectInvoice", "");
        assertEquals(context.getString(R.string.invoice_reject_dialog_comment_message), message(dialog()));

        // The empty attempt leaves inv-2006 waiting, so decide opens a fresh detail for it and
        // rejects with a comment.
        decide("inv-2006", "Reject", "Wrong month.");
        Pages.await(() -> context.getString(R.string.invoice_rejected_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Pages.page(Pages.web(list("Rejected"))).contains("F-2006"));
    }

    @Test
    public void downloadSavesUnderDownloadsOnceAllowed() throws Exception {
        InvoiceDetailActivity detail = detail("inv-2001");
        Pages.click(Pages.web(detail), "AndroidDetails.downloadAttachment");
        // Answers the request with a denial, reusing the request code the activity itself asked
        // with, so only the permission toast should follow.
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.attachment_download_permission), ShadowToast.getTextOfLatestToast());

        // Granting the permission for the whole application lets the second download go ahead
        // without another request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Pages.clickOnBridgeThread(Pages.web(detail), "AndroidDetails.downloadAttachment");
        // String.valueOf turns a null message into the text "null", so the polling condition
        // cannot throw while the dialog is still empty.
        Pages.await(() -> dialog() != null && String.valueOf(message(dialog())).contains("invoice.pdf"));

        // The expected path is Downloads, a fixed folder, the localized invoices menu title, the
        // invoice number and then the file name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Esize/" + context.getString(R.string.menu_title_invoices) + "/F-2001/invoice.pdf");
        // A length above zero shows that content was written, not just an empty file created.
        assertTrue(saved.length() > 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the result dialog opens the saved file with the PDF MIME type.
        assertEquals("application/pdf", shadowOf(detail).getNextStartedActivity().getType());

        // Calls the download directly with a name containing a parent-directory segment; the
        // expected result is the error dialog instead of a saved file.
        Pages.call(Pages.web(detail), "AndroidDetails.downloadAttachment", "inv-2001", "att-i1", "../escaped.pdf", "F-2001");
        Pages.await(() -> context.getString(R.string.attachment_download_error_message).equals(message(dialog())));
        // Two getParentFile calls climb from F-2001 to the menu-title folder, which is where
        // "../escaped.pdf" would have landed.
        assertFalse(new File(saved.getParentFile().getParentFile(), "escaped.pdf").exists());
    }
}
