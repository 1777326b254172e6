/*
 * Shows the comments of one requisition. onCreate requires a requisition UUID, enables JavaScript
 * in the web view and calls requestComments. That method encodes the Comments action with the UUID
 * on top of the session's base parameters and starts FetchCommentsTask. The task requests
 * ViewMobile-Requisitions on a background thread and, back on the UI thread, loads the HTML with
 * the app's asset folder as base URL. A missing UUID, an encoding error or a failed fetch show the
 * general error toast and go back to the approval list.
 */
package nl.obtanex.android.approval.activity.requisitions;

import android.annotation.SuppressLint;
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

public class RequisitionCommentActivity extends WebViewActivity {

    private final String logTag = RequisitionCommentActivity.class.getSimpleName();

    private WebView webView;
    private String requisitionUuid;

    /**
     * params[0] is the already encoded query string. A null result from doInBackground signals any
     * failure to onPostExecute.
     */
    private class FetchCommentsTask extends AsyncTask<String, Void, String> {
        private final String logTag = FetchCommentsTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(logTag, "params list: " + params[0]);
            // openConnection returning null ends the task with null before any read is tried.
            URLConnection urlConnection = new HttpClient().openConnection(sessionManager.getServerUrl() + "ViewMobile-Requisitions", params[0]);
            if (urlConnection == null) {
                Logger.warn(logTag, "urlConnection was null");
                return null;
            }
            String data = null;
            // try-with-resources closes the stream on both success and IOException. After an
            // IOException, data stays null.
            try (InputStream in = urlConnection.getInputStream()) {
                if (in == null) {
                    Logger.warn(logTag, "inputStream was null");
                    return null;
                }

                StringBuilder sb;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // available() is only an initial capacity hint; the builder grows as lines are
                // appended.
                sb = new StringBuilder(in.available());
                String line;
                // Line terminators are dropped by readLine, so the HTML arrives as one joined
                // string.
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
            // Hidden first so the panel disappears whether the page loads or the error path runs.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openRequisitionsForApproval();
            } else {
                // With the asset folder as base, relative references in the returned HTML resolve
                // to files bundled in the app rather than to the server.
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }

    private void requestComments() {
        // Only null counts as missing here, so an empty string still reaches the request. onCreate
        // has already returned for null before calling this.
        if (requisitionUuid == null) {
            Logger.info(logTag, "mandatory field 'requisitionId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openRequisitionsForApproval();
            return;
        }

        List<Pair<String, String>> params = sessionManager.getBaseParameters();
        // The action is a parameter with equal key and value, added after the session parameters
        // from getBaseParameters.
        params.add(new Pair<>("Comments", "Comments"));
        params.add(new Pair<>("RequisitionUUID", requisitionUuid));

        HttpClient client = new HttpClient();
        try {
            // If encoding fails, no task is started and the user is sent back to the list.
            String paramList = client.buildQueryString(params);
            new FetchCommentsTask().execute(paramList);
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, "Error encoding parameters", e);
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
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

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(getString(R.string.requisition_comments_title));
        webView = findViewById(R.id.web_view);
        // Enabled before any content loads, so scripts in the fetched comments HTML can run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Defaults to null when getStringArg finds no value under this key.
        requisitionUuid = getStringArg(savedInstanceState, "RequisitionUUID", null);
        if (requisitionUuid == null) {
            Logger.info(logTag, "Mandatory value 'mRequisitionId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openRequisitionsForApproval();
            // Returning here skips showing the loading panel and sending the request.
            return;
        }

        Logger.info(logTag, "Mandatory value 'mRequisitionId' found in Intent");
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        requestComments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate passes to getStringArg together with the saved
        // state.
        outState.putString("RequisitionUUID", requisitionUuid);
    }

}
