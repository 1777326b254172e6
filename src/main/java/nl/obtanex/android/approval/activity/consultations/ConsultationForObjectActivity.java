/*
 * Shows one consultation for an object in a WebView. onCreate reads the consulted-user id and the
 * object id through getStringArg. If either is missing, it shows an error toast and calls
 * openPendingConsultations; otherwise it shows the loading panel and calls fetchObject.
 * fetchObject turns the session's base parameters plus three pairs into a query string and hands
 * it to LoadObjectTask, which sends it to ViewMobile-Consultations off the main thread.
 * onPostExecute hides the panel and then renders the returned HTML, or on a null result shows an
 * error and calls openRequisitionsForApproval.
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

public class ConsultationForObjectActivity extends WebViewActivity {
    private final String tag = ConsultationForObjectActivity.class.getSimpleName();
    private WebView webView;
    /**
     * Both ids are required: a null in either one stops onCreate and fetchObject before any
     * request is made.
     */
    private String objectUuid;
    private String consultedUserUuid;

    /**
     * Checks both ids again. A request only starts when both are set.
     */
    private void fetchObject() {
        if (consultedUserUuid == null || objectUuid == null) {
            Logger.info(tag, "one of the mandatory fields was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openPendingConsultations();
        } else {
            // The three pairs below are appended after whatever base pairs getBaseParameters
            // returns, so the list is changed in place.
            List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
            paramsList.add(new Pair<>("GetConsultationForObject", "GetConsultationForObject"));
            paramsList.add(new Pair<>("ObjectUUID", objectUuid));
            paramsList.add(new Pair<>("ConsultedUserUUID", consultedUserUuid));
            HttpClient mHttpClient = new HttpClient();
            try {
                // If buildQueryString throws, no task is started and the catch branch takes over.
                String params = mHttpClient.buildQueryString(paramsList);
                new LoadObjectTask().execute(params);
            } catch (UnsupportedEncodingException e) {
                Logger.error(tag, "Error encoding parameters", e);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openRequisitionsForApproval();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.web_view);
        // JavaScript is enabled for the HTML loaded in onPostExecute, but no bridge object is
        // attached on this screen.
        webView.getSettings().setJavaScriptEnabled(true);

        // A null default lets the check below tell a missing id apart from a present one, whether
        // it comes from the saved bundle or the launch arguments.
        consultedUserUuid = getStringArg(savedInstanceState, "ConsultedUserUUID", null);
        objectUuid = getStringArg(savedInstanceState, "ObjectUUID", null);

        if (consultedUserUuid == null || objectUuid == null) {
            Logger.info(tag, "One of mandatory value 'mConsultedUserId', 'mObjectId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            // we can't continue like this, open the consultation list
            openPendingConsultations();
            // Returning here skips the toolbar setup, the spinner and fetchObject.
            return;
        }

        Logger.info(tag, "Mandatory values found in Intent");

        setupToolbar(getString(R.string.consultation_detail_title));

        View progress = findViewById(R.id.loadingPanel);
        progress.setVisibility(View.VISIBLE);

        fetchObject();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow is handled like the back key, and returning true consumes the
        // event.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys match the ones onCreate reads, so a recreated activity gets back the same two
        // ids.
        savedInstanceState.putString("ConsultedUserUUID", consultedUserUuid);
        savedInstanceState.putString("ObjectUUID", objectUuid);
    }

    private class LoadObjectTask extends AsyncTask<String, Void, String> {
        private final String tag = LoadObjectTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            // Only params[0], the full encoded query string, is used.
            Logger.info(tag, "params list: " + params[0]);
            HttpClient mHttpClient = new HttpClient();
            // The endpoint name is appended to the server URL with no separator added; a null
            // connection makes the task return null, which leads to the error path.
            URLConnection connection = mHttpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Consultations", params[0]);
            if (connection == null) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }
            String data = null;
            // try-with-resources closes the stream on every exit, including the early null return.
            try (InputStream inputStream = connection.getInputStream()) {
                if (inputStream == null) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // available() only sets the initial capacity; a value of 0 just gives a builder
                // that grows.
                StringBuilder sb = new StringBuilder(inputStream.available());
                String line;
                // readLine strips line terminators, so "<p>a</p>\n<p>b</p>" ends up as
                // "<p>a</p><p>b</p>".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
                Logger.info(tag, "data: " + data);
            } catch (IOException e) {
                Logger.warn(tag, "error getting data from server");
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // The panel is hidden on both outcomes, before the result is checked.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                ConsultationForObjectActivity.this.openRequisitionsForApproval();
            } else {
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }
}
