/*
 * Runs consultation flows end to end against the server the test signs in to. Each screen's
 * WebView page is loaded, the test acts on it through Pages calls named after its JavaScript
 * bridge methods, and next follows the activity each action starts. The helpers chain screens in
 * the order the app needs: createFrom leads from an object's detail to the create form, addUsers
 * opens the user picker, returnTo feeds the picker's result back, and send confirms and waits for
 * success. Tests then check the list pages the server returns after each change.
 */
package nl.obtanex.android.approval.activity.consultations;

import static nl.obtanex.android.approval.Screens.dialog;
import static nl.obtanex.android.approval.Screens.message;
import static nl.obtanex.android.approval.Screens.next;
import static nl.obtanex.android.approval.Screens.open;
import static nl.obtanex.android.approval.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.obtanex.android.approval.Pages;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.invoices.InvoiceDetailActivity;
import nl.obtanex.android.approval.activity.invoices.InvoiceConsultationActivity;
import nl.obtanex.android.approval.activity.invoices.InvoiceListActivity;
import nl.obtanex.android.approval.activity.requisitions.RequisitionConsultationActivity;
import nl.obtanex.android.approval.activity.requisitions.RequisitionDetailActivity;
import nl.obtanex.android.approval.activity.requisitions.RequisitionListActivity;
import nl.obtanex.android.approval.service.Services;

@RunWith(RobolectricTestRunner.class)
public class ConsultationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // Every test signs in first, so lists and details come from that account.
        Services.logIn("anna", "anna123", "Acme");
    }

    private ConsultationListActivity list(String type) {
        // The CONSULTATION_TYPE extra picks which list opens, along with its title and checked
        // drawer item.
        return open(ConsultationListActivity.class, new Intent(context, ConsultationListActivity.class).putExtra("CONSULTATION_TYPE", type));
    }

    private ConsultationDetailActivity detail(String uuid) {
        return open(ConsultationDetailActivity.class, new Intent(context, ConsultationDetailActivity.class)
                .putExtra("ConsultedUserUUID", uuid));
    }

    /** The create form for a consultation on an object, reached from its detail. */
    private ConsultationCreateActivity createFrom(Activity detail, Class<? extends Activity> consultation) throws Exception {
        // The chain runs from the detail to the object's consultation list to the create form.
        // Calling Pages.page on the form waits for its content, so callers can act on it at once.
        Pages.click(Pages.web(detail), "AndroidDetails.goToConsultationRequest");
        Activity forObject = next(detail, consultation);
        Pages.click(Pages.web(forObject), "AndroidDetails.createConsultation");
        ConsultationCreateActivity create = next(forObject, ConsultationCreateActivity.class);
        Pages.page(Pages.web(create));
        return create;
    }

    /** Opens the add-user screen from the create form, as its button does. */
    private ConsultationAddUserActivity addUsers(ConsultationCreateActivity create) throws Exception {
        Pages.click(Pages.web(create), "AndroidProcess.showAddUserDialog");
        ConsultationAddUserActivity add = next(create, ConsultationAddUserActivity.class);
        Pages.page(Pages.web(add));
        return add;
    }

    /** Hands the add-user screen's result back to the create form, as the system does. */
    private String returnTo(ConsultationCreateActivity create, ConsultationAddUserActivity add) throws Exception {
        // The picker must already be finishing with its result. The form's pending for-result
        // intent is answered with RESULT_OK and that result, as the system would do. The form then
        // redraws its users through a javascript:displayUserList call, whose URL is returned for
        // callers to inspect.
        assertTrue(add.isFinishing());
        Intent result = shadowOf(add).getResultIntent();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        Pages.await(() -> String.valueOf(shadowOf(Pages.web(create)).getLastLoadedUrl()).startsWith("javascript:displayUserList("));
        return shadowOf(Pages.web(create)).getLastLoadedUrl();
    }

    private void search(ConsultationAddUserActivity add, String term) throws Exception {
        // pageAfter wraps the search click so the result page is loaded before returning. The
        // lambda cannot throw checked exceptions, so a failure is rethrown unchecked.
        Pages.pageAfter(Pages.web(add), () -> {
            try {
                Pages.click(Pages.web(add), "AndroidDetails.searchEsizeUser", term);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void send(ConsultationCreateActivity create, String message) throws Exception {
        Pages.click(Pages.web(create), "AndroidProcess.sendConsultationRequest", message);
        // Sending first asks for confirmation in a dialog, which the positive button accepts. The
        // success toast arrives later, so both the dialog and the toast are awaited.
        Pages.await(() -> context.getString(R.string.consultation_dialog_message).equals(message(dialog())));
        press(AlertDialog.BUTTON_POSITIVE);
        Pages.await(() -> context.getString(R.string.consultation_send_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsShowPendingAnsweredAndSent() throws Exception {
        ConsultationListActivity pending = list("Pending");
        // Each list is checked for its own consultation, and Answered is also checked for lacking
        // the pending one, which shows the type really filters.
        assertTrue(Pages.page(Pages.web(pending)).contains("con-4001"));
        assertEquals(context.getString(R.string.consultations_pending_title), pending.getSupportActionBar().getTitle());

        ConsultationListActivity answered = list("Answered");
        String page = Pages.page(Pages.web(answered));
        assertTrue(page.contains("con-4002"));
        assertFalse(page.contains("con-4001"));
        assertEquals(context.getString(R.string.consultations_answered_title), answered.getSupportActionBar().getTitle());
        // The drawer marks the open list's item as checked.
        assertTrue(((NavigationView) answered.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.consultations_answered).isChecked());

        assertTrue(Pages.page(Pages.web(list("Sent"))).contains("con-4003"));
    }

    @Test
    public void rowOpensTheDetailItsAttachmentsAndTheObjectsConsultations() throws Exception {
        ConsultationListActivity pending = list("Pending");
        Pages.click(Pages.web(pending), "AndroidList.openConsultationDetails");
        ConsultationDetailActivity detail = next(pending, ConsultationDetailActivity.class);
        assertTrue(Pages.page(Pages.web(detail)).contains("Is this the agreed cleaning rate?"));

        // Attachments and the object's consultations both open from the same detail, one after the
        // other.
        Pages.click(Pages.web(detail), "AndroidDetails.showAttachments");
        assertTrue(Pages.page(Pages.web(next(detail, ConsultationAttachmentActivity.class))).contains("invoice.pdf"));

        Pages.click(Pages.web(detail), "AndroidDetails.goToConsultationRequest");
        assertTrue(Pages.page(Pages.web(next(detail, ConsultationForObjectActivity.class))).contains("AndroidDetails.createConsultation('inv-2001')"));
    }

    @Test
    public void answerIsRefusedEmptyAndStoredWhenGiven() throws Exception {
        ConsultationDetailActivity detail = detail("con-4004");
        Pages.click(Pages.web(detail), "AndroidDetails.goToAnswer");
        ConsultationProcessActivity answer = next(detail, ConsultationProcessActivity.class);

        // A single space counts as empty, so the answer is refused with the comment-required
        // dialog.
        Pages.clickOnBridgeThread(Pages.web(answer), "AndroidProcess.answerConsultation", " ");
        assertEquals(context.getString(R.string.consultation_dialog_comment_message), message(dialog()));

        // A real answer shows a toast, returns to the list, and moves the consultation under
        // Answered.
        Pages.click(Pages.web(answer), "AndroidProcess.answerConsultation", "Yes, two more.");
        Pages.await(() -> context.getString(R.string.consultation_answered_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ConsultationListActivity.class.getName(), shadowOf(answer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Pages.page(Pages.web(list("Answered"))).contains("con-4004"));
    }

    @Test
    public void askOnAnInvoiceWithFoundAndOutsideUsers() throws Exception {
        ConsultationCreateActivity create = createFrom(open(InvoiceDetailActivity.class,
                new Intent(context, InvoiceDetailActivity.class).putExtra("INVOICE_TYPE", "ForApproval")
                        .putExtra("InvoiceUUID", "inv-2002")), InvoiceConsultationActivity.class);

        // Refusals come in order: an empty message first, then a message with no users.
        Pages.clickOnBridgeThread(Pages.web(create), "AndroidProcess.sendConsultationRequest", "");
        assertEquals(context.getString(R.string.consultation_dialog_message_description), message(dialog()));
        Pages.click(Pages.web(create), "AndroidProcess.sendConsultationRequest", "Was this ordered?");
        assertEquals(context.getString(R.string.consultation_dialog_no_user_description), message(dialog()));

        ConsultationAddUserActivity add = addUsers(create);
        // First round: a search and an add put the found user on the form.
        search(add, "daan");
        Pages.click(Pages.web(add), "AndroidDetails.addUser");
        assertTrue(returnTo(create, add).contains("Daan"));

        // Second round: a user already on the form is left out of the search results. Adding them
        // anyway by uuid gives the duplicate toast, and returnTo still closes the picker.
        add = addUsers(create);
        search(add, "daan");
        assertFalse(Pages.page(Pages.web(add)).contains("usr-daan"));
        Pages.call(Pages.web(add), "AndroidDetails.addUser", "usr-daan", "Daan", "Vries");
        assertEquals(context.getString(R.string.consultation_duplicated_user_message), ShadowToast.getTextOfLatestToast());
        returnTo(create, add);

        add = addUsers(create);
        // Third round: creating an outside user makes the app load javascript:addUser with a new
        // uuid. The page's addUser forwards to the bridge, so the test makes that bridge call with
        // the uuid taken from the URL.
        Pages.click(Pages.web(add), "AndroidDetails.createUser", "Fiona", "Visser", "fiona@outside.example");
        WebView page = Pages.web(add);
        Pages.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:addUser("));
        Matcher added = Pattern.compile("javascript:addUser\\('([^']+)', 'Fiona', 'Visser'\\);").matcher(shadowOf(page).getLastLoadedUrl());
        assertTrue(added.matches());
        assertTrue(Pages.page(page).contains("function addUser(uuid, first, last) { AndroidDetails.addUser(uuid, first, last); }"));
        Pages.call(page, "AndroidDetails.addUser", added.group(1), "Fiona", "Visser");
        String users = returnTo(create, add);
        assertTrue(users.contains("Daan") && users.contains("Fiona"));

        // Removing a user by uuid makes the form redraw without that user.
        Pages.call(Pages.web(create), "AndroidProcess.removeUser", "usr-daan");
        Pages.await(() -> !shadowOf(Pages.web(create)).getLastLoadedUrl().contains("Daan"));

        // After sending, the app returns to the object's list, and the Sent list shows the object
        // type and number.
        send(create, "Was this ordered?");
        assertEquals(InvoiceListActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        String sent = Pages.page(Pages.web(list("Sent")));
        assertTrue(sent.contains("INVOICING F-2002"));
    }

    @Test
    public void searchAndOutsideUserRulesShowTheirDialogs() throws Exception {
        // An empty userList bundle opens the picker as if from a form with no users yet.
        // ObjectType and ObjectUUID say which object is being asked about.
        Bundle none = new Bundle();
        none.putParcelableArrayList("userList", new ArrayList<Person>());
        ConsultationAddUserActivity add = open(ConsultationAddUserActivity.class,
                new Intent(context, ConsultationAddUserActivity.class).putExtra("userBundle", none)
                        .putExtra("ObjectType", "INVOICING").putExtra("ObjectUUID", "inv-2001"));
        Pages.page(Pages.web(add));

        // A one-letter term gets the term-required dialog, and a term containing @ gets the
        // wrong-format dialog.
        Pages.click(Pages.web(add), "AndroidDetails.searchEsizeUser", "d");
        assertEquals(context.getString(R.string.consultation_search_term_required), message(dialog()));
        Pages.click(Pages.web(add), "AndroidDetails.searchEsizeUser", "da@n");
        assertEquals(context.getString(R.string.consultation_search_term_wrong_format), message(dialog()));

        // An address missing its domain part is refused with the mail-error dialog.
        Pages.clickOnBridgeThread(Pages.web(add), "AndroidDetails.createUser", "Fiona", "Visser", "fiona@");
        assertEquals(context.getString(R.string.consultation_create_user_error_mail), message(dialog()));
        // These two refusals, an existing user's address and the signed-in user's own address, are
        // awaited rather than read at once.
        String[][] refused = {
                {"daan@acme.example", context.getString(R.string.consultation_create_error_mail_exists)},
                {"anna@acme.example", context.getString(R.string.consultation_create_error_self_mail)},
        };
        for (String[] email : refused) {
            Pages.click(Pages.web(add), "AndroidDetails.createUser", "Fiona", "Visser", email[0]);
            Pages.await(() -> email[1].equals(message(dialog())));
        }
    }

    @Test
    public void askOnARequisition() throws Exception {
        // The same flow runs on a requisition: detail, its consultation list, the form, one found
        // user, then send. Afterwards the app returns to the requisition list, and Sent shows the
        // requisition.
        ConsultationCreateActivity create = createFrom(open(RequisitionDetailActivity.class,
                new Intent(context, RequisitionDetailActivity.class).putExtra("REQUISITION_TYPE", "ForApproval")
                        .putExtra("RequisitionUUID", "req-1001")), RequisitionConsultationActivity.class);
        ConsultationAddUserActivity add = addUsers(create);
        search(add, "Carla");
        Pages.click(Pages.web(add), "AndroidDetails.addUser");
        returnTo(create, add);

        send(create, "Which chairs?");

        assertEquals(RequisitionListActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Pages.page(Pages.web(list("Sent"))).contains("PROCUREMENT R-1001"));
    }
}
