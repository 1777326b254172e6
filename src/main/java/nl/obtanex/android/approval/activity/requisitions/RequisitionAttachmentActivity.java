/*
 * Shows one requisition attachment in a web view. onCreate reads the attachment UUID.
 * requestAttachment then encodes the PdfImage action and that UUID on top of the session's base
 * parameters. FetchAttachmentTask fetches the ViewMobile-Requisitions page on a background thread
 * and loads the returned HTML against the server URL with built-in zoom. A blank UUID, an encoding
 * error, a missing connection or stream, or an IOException each show the general error toast and
 * return to the approval list.
 */
package nl.obtanex.android.approval.activity.requisitions;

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

public class RequisitionAttachmentActivity extends WebViewActivity {

    private final String logTag = RequisitionAttachmentActivity.class.getSimpleName();

    private WebView webView;
    private String requisitionUuid;
    private String attachmentUuid;

    /**
     * Takes the encoded query string as params[0] and returns the response body. It returns null
     * on any failure, and onPostExecute handles that case on the UI thread.
     */
    private class FetchAttachmentTask extends AsyncTask<String, Void, String> {
        private final String logTag = FetchAttachmentTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(logTag, "params list: " + params[0]);
            // The endpoint is the session's server URL with ViewMobile-Requisitions appended, and
            // the query string is passed separately to openConnection.
            URLConnection urlConnection = new HttpClient().openConnection(sessionManager.getServerUrl() + "ViewMobile-Requisitions", params[0]);
            if (urlConnection == null) {
                Logger.warn(logTag, "urlConnection was null");
                return null;
            }
            String data = null;
            // try-with-resources closes the stream even if reading throws. An IOException leaves
            // data null, so onPostExecute takes the error path.
            try (InputStream in = urlConnection.getInputStream()) {
                if (in == null) {
                    Logger.warn(logTag, "inputStream was null");
                    return null;
                }

                StringBuilder sb;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // available() only sizes the builder's starting capacity; a value of 0 just means
                // it grows from empty.
                sb = new StringBuilder(in.available());
                String line;
                // readLine strips line terminators, so the lines are concatenated with no
                // separator between them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
                Logger.info(logTag, "data: " + data);
            } catch (IOException e) {
                Logger.warn(logTag, "error getting data from server");
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // The loading panel is hidden before either outcome, so it never stays visible after
            // the task finishes.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openRequisitionsForApproval();
            } else {
                webView.getSettings().setBuiltInZoomControls(true);
                // Using the server URL as base lets relative links and images in the returned HTML
                // load from the server.
                webView.loadDataWithBaseURL(sessionManager.getServerUrl(), data, "text/html", "UTF-8", null);
            }
        }
    }

    private void requestAttachment() {
        // Checked again here because onCreate only shows a toast for a blank UUID and still calls
        // this method. This branch is where that case leaves for the list without starting a
        // request.
        if (StringUtils.isBlank(attachmentUuid)) {
            Logger.info(logTag, "mandatory field 'RequisitionProcessType' or 'requisitionId' was null, returning to list");
            Toast.makeText(RequisitionAttachmentActivity.this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openRequisitionsForApproval();
            return;
        }

        List<Pair<String, String>> params = sessionManager.getBaseParameters();
        params.add(new Pair<>("PdfImage", "PdfImage"));
        params.add(new Pair<>("AttachmentUUID", attachmentUuid));

        HttpClient client = new HttpClient();
        try {
            // If encoding fails, no task is started and the user is sent back to the list.
            String paramList = client.buildQueryString(params);
            new FetchAttachmentTask().execute(paramList);
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, "Error encoding parameters", e);
            Toast.makeText(RequisitionAttachmentActivity.this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openRequisitionsForApproval();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(getString(R.string.requisition_detail_title));
        webView = findViewById(R.id.web_view);
        // Both values default to null. Only the attachment UUID drives the request; the
        // requisition UUID is only carried through save and restore.
        requisitionUuid = getStringArg(savedInstanceState, "RequisitionUUID", null);
        attachmentUuid = getStringArg(savedInstanceState, "AttachmentUUID", null);
        if (StringUtils.isBlank(attachmentUuid)) {
            Logger.info(logTag, "Mandatory value 'mAttachmentId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
        }
        // Shown before the request and hidden again in onPostExecute.
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        requestAttachment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the requisition UUID is written to the saved state.
        outState.putString("RequisitionUUID", requisitionUuid);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the same key that onSaveInstanceState wrote.
        requisitionUuid = savedInstanceState.getString("RequisitionUUID");
    }
}
