/*
 * Shows the consultation attached to an invoice, fetched as HTML from the consultations endpoint,
 * and lets the page start a new consultation through a JavaScript bridge. onCreate registers
 * ConsultationBridge under the name "AndroidDetails" before anything loads. It reads the object
 * id, invoice type and optional on-behalf-of user id, shows the loading panel and calls
 * loadConsultation. loadConsultation builds the query string and starts LoadConsultationTask,
 * whose onPostExecute hides the panel and either renders the page or returns to the invoice list.
 * All three values are saved with the instance state when set.
 */
package nl.obtanex.android.approval.activity.invoices;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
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
import nl.obtanex.android.approval.activity.consultations.ConsultationCreateActivity;
import nl.obtanex.android.approval.activity.WebViewActivity;

/**
 * Activity that displays the consultation created for a specific invoice.
 */
public class InvoiceConsultationActivity extends WebViewActivity {

    private final String tag = InvoiceConsultationActivity.class.getSimpleName();

    private WebView webView;
    private String objectUuid;
    private String invoiceType;
    private String onBehalfOfUserUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup bridge for the consultation function
        this.webView = findViewById(R.id.web_view);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Registering the interface before any page loads makes window.AndroidDetails available to
        // the page's scripts from its first load.
        this.webView.addJavascriptInterface(new ConsultationBridge(getApplicationContext()), "AndroidDetails");

        // process intent args
        this.objectUuid = getStringArg(savedInstanceState, "ObjectUUID", null);
        this.onBehalfOfUserUuid = getStringArg(savedInstanceState, "OnBehalfOfUserUUID", null);
        // The invoice type and the on-behalf-of id may be null; only a blank object id leads back
        // to the list.
        this.invoiceType = getStringArg(savedInstanceState, "INVOICE_TYPE", null);

        // openInvoicesForApproval does not end onCreate, so the toolbar, the panel and
        // loadConsultation below still run; loadConsultation repeats the blank check before
        // building any request.
        if (StringUtils.isBlank(this.objectUuid)) {
            Logger.info(tag, "Mandatory value 'mObjectId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
        }

        Logger.info(tag, "Mandatory values found in Intent");

        setupToolbar(getString(R.string.consultation_detail_title));

        // Hidden again in LoadConsultationTask.onPostExecute on success and failure alike.
        View loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.VISIBLE);

        loadConsultation();
    }

    /**
     * Retrieves the consultation for this object using an async task.
     */
    private void loadConsultation() {
        if (StringUtils.isBlank(this.objectUuid)) {
            Logger.info(tag, "Mandatory value 'mObjectId' not found in Intent, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
        } else {
            List<Pair<String, String>> nameValuePair = sessionManager.getBaseParameters();
            nameValuePair.add(new Pair<>("GetConsultationForObject", "GetConsultationForObject"));
            nameValuePair.add(new Pair<>("ObjectUUID", objectUuid));
            // "type" is added even when invoiceType is null, while OnBehalfOfUserUUID is added
            // only when set. A request without an on-behalf-of id therefore carries the base
            // parameters, the marker, ObjectUUID and type.
            nameValuePair.add(new Pair<>("type", invoiceType));
            if (null != this.onBehalfOfUserUuid) {
                nameValuePair.add(new Pair<>("OnBehalfOfUserUUID", onBehalfOfUserUuid));
            }

            HttpClient httpClient = new HttpClient();
            try {
                // If encoding fails, no task is started; the user gets the error toast and goes
                // back to the list.
                String params = httpClient.buildQueryString(nameValuePair);

                LoadConsultationTask loadConsultationTask = new LoadConsultationTask();
                loadConsultationTask.execute(params);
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
        savedInstanceState.putString("ObjectUUID", this.objectUuid);
        savedInstanceState.putString("INVOICE_TYPE", this.invoiceType);

        // The on-behalf-of id is stored only when present, matching the request, so a missing key
        // in the bundle again leaves the field null.
        if (null != this.onBehalfOfUserUuid) {
            savedInstanceState.putString("OnBehalfOfUserUUID", this.onBehalfOfUserUuid);
        }
    }

    /**
     * Javascript interface through which the page in the web view can start creating a consultation in the app.
     */
    public class ConsultationBridge {

        /**
         * The context argument is not kept; the bridge reaches the activity through its enclosing
         * instance instead.
         */
        ConsultationBridge(Context context) {
            // do nothing
        }

        /**
         * WebView calls JavascriptInterface methods on its own background thread, not the main
         * thread. This method opens ConsultationCreateActivity for the given object id with the
         * fixed object type "INVOICING", and the outer activity does the starting.
         */
        @JavascriptInterface
        public void createConsultation(String objectUuid) {
            Intent consultationCreateActivityIntent = new Intent(getApplicationContext(), ConsultationCreateActivity.class)
                    .putExtra("ObjectUUID", objectUuid).putExtra("ObjectType", "INVOICING");
            InvoiceConsultationActivity.this.startActivity(consultationCreateActivityIntent);
        }
    }

    /**
     * Async task that retrieves the data for this InvoiceConsultationActivity class from the server
     */
    private class LoadConsultationTask extends AsyncTask<String, Void, String> {

        private final String tag = LoadConsultationTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(tag, "params list: " + params[0]);

            // get a URLConnection object from the HttpClient
            HttpClient httpClient = new HttpClient();
            // This screen uses the consultations endpoint, whereas the attachment and comment
            // screens both call the invoices endpoint.
            URLConnection urlConnection = httpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Consultations", params[0]);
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
                    // available() only sizes the builder's starting capacity; reading continues to
                    // the end of the stream.
                    StringBuilder sb = new StringBuilder(inputStream.available());
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so the lines are joined with nothing
                        // between them.
                        sb.append(line);
                    }
                    data = sb.toString();
                    Logger.info(tag, "data: " + data);
                }
            } catch (IOException e) {
                // data stays null here, so onPostExecute shows the error and returns to the list.
                Logger.warn(tag, "error getting data from server");
            }

            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            View loadingPanel = findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);

            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openInvoicesForApproval();
            } else {
                // The page is loaded into the web view that holds the AndroidDetails bridge; the
                // asset base lets it refer to bundled files by relative paths.
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }
}
