/*
 * Shows the approve or reject page for one invoice and sends the user's decision to the server.
 * onCreate reads the process type and invoice id, and loadProcessPage requests the page through
 * ProcessInvoiceTask, which loads the returned HTML into the WebView. Page script then calls
 * approveInvoice or rejectInvoice on the "AndroidProcess" bridge. After checks and a confirmation
 * dialog on the main thread, OK sets submitting and runs a new ProcessInvoiceTask with the
 * decision parameters. With submitting set, onPostExecute looks for a success marker and calls
 * openInvoicesForApproval instead of rendering, and processType and invoiceUuid are kept across
 * recreation through the saved instance state.
 */
package nl.obtanex.android.approval.activity.invoices;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.security.certs.HttpClient;
import app.security.certs.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.WebViewActivity;

public class InvoiceProcessActivity extends WebViewActivity {

    private final String tag = InvoiceProcessActivity.class.getSimpleName();

    private WebView webView;
    /**
     * False while the page loads. It is set just before a decision request and never cleared, so
     * every later response on this instance is checked for a success marker instead of being
     * shown.
     */
    private boolean submitting = false;
    /**
     * Compared only with "Approve"; every other value, "Reject" included, takes the reject branch
     * in the dialogs and in the response check.
     */
    private String processType;
    private String invoiceUuid;

    private void loadProcessPage() {
        // If either value is missing, the general error is shown and openInvoicesForApproval is
        // called rather than requesting a page with incomplete parameters.
        if (invoiceUuid == null || processType == null) {
            Logger.info(tag, "mandatory field 'InvoiceProcessType' or 'invoiceId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
            return;
        }

        List<Pair<String, String>> values = sessionManager.getBaseParameters();
        // only supposed to be ApproveReject for this functionality
        values.add(new Pair<>("ApproveReject", "ApproveReject"));
        values.add(new Pair<>("type", processType));
        // For type "Approve" and id "abc" the list gains ("ApproveReject", "ApproveReject"),
        // ("type", "Approve") and ("InvoiceUUID", "abc") after the base parameters.
        values.add(new Pair<>("InvoiceUUID", invoiceUuid));

        HttpClient httpClient = new HttpClient();
        try {
            String params = httpClient.buildQueryString(values);

            // submitting is still false, so onPostExecute renders this response as the page.
            new ProcessInvoiceTask().execute(params);
        } catch (UnsupportedEncodingException e) {
            Logger.error(tag, "Error encoding parameters", e);
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar(getString(R.string.invoice_detail_title));

        webView = findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before any page loads, so page script can call it under the
        // name "AndroidProcess".
        webView.addJavascriptInterface(new InvoiceProcessJsBridge(getApplicationContext()), "AndroidProcess");

        // The defaults are null so that a missing argument is caught by the check below.
        processType = getStringArg(savedInstanceState, "Process", null);
        invoiceUuid = getStringArg(savedInstanceState, "InvoiceUUID", null);

        if (processType == null || invoiceUuid == null) {
            Logger.info(tag, "Mandatory values 'mProcessType' or 'mInvoiceId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
            return;
        }

        // The panel stays visible until onPostExecute hides it.
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        loadProcessPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up button behaves like the back button.
        case android.R.id.home:
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Takes the values stored by onSaveInstanceState; this runs after onCreate, so it replaces
        // what onCreate read.
        processType = savedInstanceState.getString("Process");
        invoiceUuid = savedInstanceState.getString("InvoiceUUID");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the keys that onCreate and onRestoreInstanceState read, so the invoice
        // survives recreation of the activity.
        savedInstanceState.putString("Process", processType);
        savedInstanceState.putString("InvoiceUUID", invoiceUuid);
    }

    /**
     * Used both to load the page and to send a decision; the two differ only in their parameters
     * and in the submitting flag read by onPostExecute.
     */
    private class ProcessInvoiceTask extends AsyncTask<String, Void, String> {

        private final String tag = ProcessInvoiceTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(tag, "params list: " + params[0]);
            HttpClient client = new HttpClient();
            String url = sessionManager.getServerUrl() + "ViewMobile-Invoices";
            // Both kinds of request go to the same "ViewMobile-Invoices" path under the session's
            // server URL, with params[0] as the query; a null connection gives a null result.
            URLConnection urlConnection = client.openConnection(url, params[0]);
            if (urlConnection == null) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }

            String data = null;
            // read 'input' stream from URL connection
            try (InputStream input = urlConnection.getInputStream()) {
                if (input == null) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }

                BufferedReader bf = new BufferedReader(new InputStreamReader(input));
                // available() only sets the builder's starting capacity and may be 0; the builder
                // grows as needed.
                StringBuilder builder = new StringBuilder(input.available());
                String line;
                while ((line = bf.readLine()) != null) {
                    // Lines are joined without terminators, so a marker split over lines,
                    // "<approveInvoice>OK" then "</approveInvoice>", still matches the check in
                    // onPostExecute.
                    builder.append(line);
                }

                data = builder.toString();
                Logger.info(tag, "data: " + data);

            } catch (IOException e) {
                // data is set only after the full read, so an error part way returns null.
                Logger.warn(tag, "error getting data from server");
            }

            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // Hidden first so the panel clears on every outcome.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            Context context = getApplicationContext();

            if (data == null) {
                final CharSequence text = getString(R.string.general_error);
                final int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                // A null result leaves the screen through openInvoicesForApproval, whether it came
                // from the page load or from a decision.
                openInvoicesForApproval();
                return;
            }

            if (submitting) {
                Logger.info(tag, "data is: " + data);

                // Success is a substring match: a response containing
                // "<approveInvoice>OK</approveInvoice>" anywhere shows the approved toast. Any
                // other text, a reject marker included, shows the general error, and both outcomes
                // call openInvoicesForApproval.
                if ("Approve".equals(processType)) {
                    if (data.contains("<approveInvoice>OK</approveInvoice>")) {
                        final CharSequence text = getString(R.string.invoice_approved_success);
                        final int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        openInvoicesForApproval();
                        return;
                    } else {
                        final CharSequence text = getString(R.string.general_error);
                        final int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        openInvoicesForApproval();
                        return;
                    }
                } else {
                    // Every type other than "Approve" is checked against the reject marker here.
                    if (data.contains("<rejectInvoice>OK</rejectInvoice>")) {
                        final CharSequence text = getString(R.string.invoice_rejected_success);
                        final int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        openInvoicesForApproval();
                        return;
                    } else {
                        final CharSequence text = getString(R.string.general_error);
                        final int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        openInvoicesForApproval();
                        return;
                    }
                }
            }

            //set data and load baseURL so that the resources can load as well
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        }
    }

    /**
     * Its methods are called from page script on a thread other than the main thread, so every
     * dialog is posted to the main thread; the constructor's context is not kept.
     */
    private class InvoiceProcessJsBridge {

        private final String tag = InvoiceProcessJsBridge.class.getSimpleName();

        InvoiceProcessJsBridge(Context context) {
        }

        @JavascriptInterface
        public void approveInvoice(String invoiceId, String workflowId, String comment) {
            // The page's id must equal the one this screen was opened with; a null or different id
            // is ignored with only a log entry.
            if (!invoiceUuid.equals(invoiceId)) {
                Logger.info(tag, "Invoice uuid does not match current invoiceId");
                return;
            }

            // A null or empty workflowId is ignored with only a log entry; the user sees nothing.
            if (workflowId == null || workflowId.isEmpty()) {
                Logger.info(tag, "workflowId is empty");
                return;
            }

            // A Handler on the main looper runs the runnable on the main thread, where the dialog
            // must be built and shown.
            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceProcessActivity.this);

                    // Title and message follow processType, not which bridge method was called.
                    if (processType.equals("Approve")) {
                        builder.setMessage(getString(R.string.invoice_dialog_approve_message));
                        builder.setTitle(getString(R.string.invoice_dialog_approve_title));
                    } else {
                        builder.setMessage(getString(R.string.invoice_dialog_reject_message));
                        builder.setTitle(getString(R.string.invoice_dialog_reject_title));
                    }
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Logger.info(tag, "Processing invoice id: " + invoiceUuid);
							List<Pair<String, String>> values = sessionManager.getBaseParameters();
							// only supposed to be Approve for this functionality
							values.add(new Pair<>("Approve", "Approve"));
							// Approval does not require a comment; it is added to the list as
							// received from the page.
							values.add(new Pair<>("type", processType));
							values.add(new Pair<>("InvoiceUUID", invoiceUuid));
							values.add(new Pair<>("WorkflowActivityUUID", workflowId));
							values.add(new Pair<>("ApprovalComment", comment));

							HttpClient httpClient = new HttpClient();
							try {
								String params = httpClient.buildQueryString(values);

								// Set only after encoding succeeds and before execute, so the
								// result of this task is read as a decision response.
								submitting = true;
								findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								new ProcessInvoiceTask().execute(params);
							} catch (UnsupportedEncodingException e) {
								Logger.error(tag, "Error encoding parameters", e);
								Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
								// An encoding failure shows the general error and calls
								// openInvoicesForApproval without sending anything.
								openInvoicesForApproval();
							}
						}
					});
                    // Cancel only closes the dialog; submitting keeps its value and the page
                    // remains.
                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// do nothing
						}
					});
                    // create and show the dialog
                    Dialog alert = builder.create();
                    alert.show();
                }
            });
        }

        @JavascriptInterface
        public void rejectInvoice(String invoiceId, String workflowId, String comment) {
            if (!invoiceUuid.equals(invoiceId)) {
                Logger.info(tag, "Invoice uuid does not match current invoiceId");
                return;
            }

            if (workflowId == null || workflowId.isEmpty()) {
                Logger.info(tag, "workflowId is empty");
                return;
            }

            // Rejecting requires a comment: without one the user gets a notice, and no
            // confirmation or request follows.
            if (comment == null || comment.isEmpty()) {
                // The notice is shown on the main thread, as the confirmation below is.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceProcessActivity.this);

                        builder.setTitle(getString(R.string.invoice_reject_dialog_comment_title));
                        builder.setMessage(getString(R.string.invoice_reject_dialog_comment_message));
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
                        Dialog alert = builder.create();
                        alert.show();
                    }
                });
                return;
            }

            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceProcessActivity.this);

                    // processType still decides the dialog texts here.
                    if (processType.equals("Approve")) {
                        builder.setMessage(getString(R.string.invoice_dialog_approve_message));
                        builder.setTitle(getString(R.string.invoice_dialog_approve_title));
                    } else {
                        builder.setMessage(getString(R.string.invoice_dialog_reject_message));
                        builder.setTitle(getString(R.string.invoice_dialog_reject_title));
                    }
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Logger.info(tag, "Processing invoice id: " + invoiceUuid);
							List<Pair<String, String>> values = sessionManager.getBaseParameters();
							// the comment is not empty at this point
							values.add(new Pair<>("Reject", "Reject"));
							values.add(new Pair<>("type", processType));
							values.add(new Pair<>("InvoiceUUID", invoiceUuid));
							values.add(new Pair<>("WorkflowActivityUUID", workflowId));
							values.add(new Pair<>("ApprovalComment", comment));

							HttpClient httpClient = new HttpClient();
							try {
								String params = httpClient.buildQueryString(values);

								// As in approveInvoice, the flag is set only once the query string
								// exists.
								submitting = true;
								findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								new ProcessInvoiceTask().execute(params);
							} catch (UnsupportedEncodingException e) {
								Logger.error(tag, "Error encoding parameters", e);
								Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
								openInvoicesForApproval();
							}
						}
					});
                    // Cancel sends nothing and leaves submitting unchanged.
                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// do nothing
						}
					});
                    // create and show the dialog
                    Dialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }
}
