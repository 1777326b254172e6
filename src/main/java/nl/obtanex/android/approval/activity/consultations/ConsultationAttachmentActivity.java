/*
 * Shows an attachment of an invoice or consultation object as server-rendered HTML in a WebView.
 * onCreate reads the object id, or goes back to the pending consultations list when it is missing,
 * then starts a request to the invoices endpoint. AttachmentLoadTask fetches the page off the main
 * thread and in onPostExecute either loads it into the WebView or shows an error and returns to
 * the list. The object id is saved with the instance state under the key onCreate reads.
 */
package nl.obtanex.android.approval.activity.consultations;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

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

public class ConsultationAttachmentActivity extends WebViewActivity {

    private final String tag = ConsultationAttachmentActivity.class.getSimpleName();
    private WebView webView;
    /**
     * Set once in onCreate and sent as InvoiceUUID in the attachment request.
     */
    private String objectUuid;

    /**
     * Checks the id again before building the request with the Attachment flag; any failure shows
     * a toast and goes back to pending consultations.
     */
    private void loadAttachment() {
        if (objectUuid == null) {
            // without an object id there is nothing to load, go back to the list
            Logger.info(tag, "Mandatory fields was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openPendingConsultations();
        } else {
            final List<Pair<String, String>> params = sessionManager.getBaseParameters();
            params.add(new Pair<>("Attachment", "Attachment"));
            params.add(new Pair<>("InvoiceUUID", objectUuid));

            String paramsString;
            final HttpClient httpClient = new HttpClient();
            try {
                paramsString = httpClient.buildQueryString(params);
                (new AttachmentLoadTask()).execute(paramsString);
            } catch (final UnsupportedEncodingException ex) {
                Logger.error(tag, "Error encoding parameters", ex);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openPendingConsultations();
            }

        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.web_view);

        objectUuid = getStringArg(savedInstanceState, "ObjectUUID", null);

        if (objectUuid == null) {
            // if the object id is missing, go back to the list
            Logger.info(tag, "Mandatory value 'mObjectId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openPendingConsultations();
            // Stopping here skips the toolbar setup and the request.
            return;
        }
        Logger.info(tag, "Mandatory values found in Intent");

        setupToolbar(getString(R.string.consultation_detail_title));

        // The panel stays visible until onPostExecute hides it.
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        loadAttachment();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the id in the saved state so the attachment can be requested again after the
        // activity is recreated.
        savedInstanceState.putString("ObjectUUID", objectUuid);
    }

    /**
     * Reads the whole reply from the ViewMobile-Invoices endpoint into one string; lines are
     * joined without newlines and available() only sizes the builder.
     */
    private class AttachmentLoadTask extends AsyncTask<String, Void, String> {
        private final String TAG = AttachmentLoadTask.class.getSimpleName();

        @Override
        protected String doInBackground(final String... params) {
            Logger.info(TAG, "params list: " + params[0]);
            final String urlString = sessionManager.getServerUrl() + "ViewMobile-Invoices";

            final HttpClient httpClient = new HttpClient();

            final URLConnection urlConnection = httpClient.openConnection(urlString, params[0]);

            if (null == urlConnection) {
                Logger.warn(TAG, "urlConnection was null");
                return null;
            }
            String data = null;
            try (final InputStream inputStream = urlConnection.getInputStream()) {
                if (inputStream == null) {
                    Logger.warn(TAG, "inputStream was null");
                    return null;
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                final StringBuilder jsonString = new StringBuilder(inputStream.available());
                String line;

                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }
                data = jsonString.toString();
                Logger.info(TAG, "data: " + data);
            } catch (final IOException e) {
                // On a read error data stays null, and onPostExecute treats that like a missing
                // connection.
                Logger.warn(TAG, "error getting data from server");
            }
            return data;
        }

        @Override
        protected void onPostExecute(final String data) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openPendingConsultations();
            } else {
                // The server URL is the base so that relative links in the returned HTML resolve
                // against the server.
                webView.loadDataWithBaseURL(sessionManager.getServerUrl(), data, "text/html", "UTF-8", null);
            }
        }
    }
}
