/*
 * Fetches one invoice attachment as HTML from the server and shows it in a web view. onCreate
 * reads the invoice and attachment ids through getStringArg, shows the loading panel and calls
 * loadAttachment. loadAttachment adds a request marker and both ids to the session's base
 * parameters and starts LoadAttachmentTask with the encoded query string. The task calls the
 * invoices endpoint off the main thread, and onPostExecute hides the panel and either renders the
 * HTML or sends the user back to the invoice list. Only the invoice id is written to the saved
 * instance state.
 */
package nl.obtanex.android.approval.activity.invoices;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import app.security.certs.HttpClient;
import app.security.certs.Logger;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.WebViewActivity;

/**
 * Activity that displays an attachment to an invoice.
 */
public class InvoiceAttachmentActivity extends WebViewActivity {

    private final String tag = InvoiceAttachmentActivity.class.getSimpleName();

    private String invoiceUuid;
    private String attachmentUuid;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar(getString(R.string.invoice_detail_title));

        // intitialize views
        this.webView = findViewById(R.id.web_view);

        // process intent args
        invoiceUuid = getStringArg(savedInstanceState, "InvoiceUUID", null);
        attachmentUuid = getStringArg(savedInstanceState, "AttachmentUUID", null);

        // openInvoicesForApproval is called without returning, so the loading panel and
        // loadAttachment below still run after this branch.
        if (StringUtils.isBlank(attachmentUuid)) {
            Logger.info(tag, "Mandatory value 'mAttachmentId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
        }

        // The panel stays visible until LoadAttachmentTask.onPostExecute hides it, whether the
        // fetch succeeded or not.
        View loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.VISIBLE);

        loadAttachment();
    }

    /**
     * Retrieves the attachment of this invoice using an async task.
     */
    private void loadAttachment() {
        if (StringUtils.isBlank(this.invoiceUuid)) {
            Logger.info(tag, "mandatory field 'InvoiceProcessType' or 'attachmentId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
        } else {
            // The list returned by getBaseParameters is extended in place with the marker
            // "Attachment" and both ids before it is encoded.
            List<Pair<String, String>> nameValuePair = sessionManager.getBaseParameters();
            nameValuePair.add(new Pair<>("Attachment", "Attachment"));
            nameValuePair.add(new Pair<>("InvoiceUUID", invoiceUuid));
            nameValuePair.add(new Pair<>("AttachmentUUID", attachmentUuid));

            HttpClient httpClient = new HttpClient();
            try {
                // If encoding fails, no task is started; the user gets the error toast and goes
                // back to the list, so the loading panel is never hidden by a task.
                String params = httpClient.buildQueryString(nameValuePair);

                LoadAttachmentTask loadAttachmentTask = new LoadAttachmentTask();
                loadAttachmentTask.execute(params);
            } catch (UnsupportedEncodingException e) {
                Logger.error(tag, "Error encoding parameters", e);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openInvoicesForApproval();
            }
        }
    }

    /**
     * Listener for the back button in the toolbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the invoice id is stored here, and onRestoreInstanceState reads back only that key.
        savedInstanceState.putString("InvoiceUUID", this.invoiceUuid);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls onRestoreInstanceState after onCreate, so this overwrites the value
        // onCreate read, after loadAttachment has already started its request.
        this.invoiceUuid = savedInstanceState.getString("InvoiceUUID");
    }

    /**
     * Async task that retrieves the data for this InvoiceAttachmentActivity class from the server
     */
    private class LoadAttachmentTask extends AsyncTask<String, Void, String> {

        private final String tag = LoadAttachmentTask.class.getSimpleName();

        /**
         * Runs on a worker thread and returns the whole response body, or null when no connection
         * was opened, the stream is null or reading fails; onPostExecute treats null as an error.
         */
        @Override
        protected String doInBackground(String... params) {
            Logger.info(tag, "params list: " + params[0]);

            // get a URLConnection object from the HttpClient
            HttpClient httpClient = new HttpClient();
            URLConnection urlConnection = httpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Invoices", params[0]);
            if (urlConnection == null) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }

            String data = null;
            try (InputStream inputStream = urlConnection.getInputStream()) {
                if (inputStream == null) {
                    Logger.warn(tag, "inputStream was null");
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    // available() only sizes the builder's starting capacity; the loop below reads
                    // to the end of the stream regardless of that estimate.
                    StringBuilder sb = new StringBuilder(inputStream.available());
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so lines are joined with nothing
                        // between them: "<p>a</p>\n<p>b</p>" becomes "<p>a</p><p>b</p>".
                        sb.append(line);
                    }
                    data = sb.toString();
                    Logger.info(tag, "data: " + data);
                }
            } catch (IOException e) {
                // The exception is logged without its details and data stays null, which leads to
                // the error toast and the return to the list.
                Logger.warn(tag, "error getting data from server");
            }

            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // onPostExecute runs on the main thread, so views can be changed here.
            View loadingPanel = findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);

            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openInvoicesForApproval();
            } else {
                webView.getSettings().setBuiltInZoomControls(true);
                // The server URL as base lets relative links and images in the returned HTML
                // resolve against the server; zoom controls are turned on first so the attachment
                // can be enlarged.
                webView.loadDataWithBaseURL(sessionManager.getServerUrl(), data, "text/html", "UTF-8", null);
            }
        }
    }
}
