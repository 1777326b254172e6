/*
 * Shows the comments for one timesheet by fetching HTML from the server and rendering it in a
 * WebView. onCreate gets the timesheet UUID through getStringArg with the saved state, shows the
 * loading panel and calls loadComments. loadComments builds a query from the session's base
 * parameters plus the comment flag and the UUID, then runs LoadCommentsTask. The task reads the
 * response on a background thread, and onPostExecute hides the panel and either loads the HTML or
 * shows an error and returns to the approval list. The UUID is saved in onSaveInstanceState so
 * that a recreated activity can request the same comments.
 */
package nl.obtanex.android.approval.activity.timesheets;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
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

public class TimesheetCommentActivity extends WebViewActivity {
    private final String tag = TimesheetCommentActivity.class.getSimpleName();

    private WebView webView;

    private String timesheetUuid;

    /**
     * Takes the encoded query string as its single argument and returns the response body, or null
     * for every failure path.
     */
    private class LoadCommentsTask extends AsyncTask<String, Void, String> {
        private final String tag = LoadCommentsTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(tag, "params list: " + params[0]);

            HttpClient client = new HttpClient();
            // The query string goes to the client separately from the server URL plus the endpoint
            // name. A null connection becomes a null result, which onPostExecute treats as an
            // error.
            URLConnection urlConnection = client.openConnection(sessionManager.getServerUrl() + "ViewMobile-Timesheets", params[0]);
            if (urlConnection == null) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }

            String data = null;
            try {
                InputStream is = urlConnection.getInputStream();
                if (is == null) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                // available() is only a capacity hint for the builder; the loop reads until end of
                // stream whatever its value.
                StringBuilder builder = new StringBuilder(is.available());
                String line;
                // readLine drops the line terminators and no separator is appended, so a body
                // "<p>a\n</p>" becomes "<p>a</p>".
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                data = builder.toString();
                Logger.info(tag, "data: " + data);

            } catch (IOException e) {
                // After an IOException data is still null, so a read failure is handled the same
                // way as a missing connection.
                Logger.warn(tag, "error getting data from server");
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openTimesheetsForApproval();
                return;
            }

            // With the asset base URL, relative references in the returned HTML resolve to files
            // under the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        }
    }

    private void loadComments() {
        // Checked again because loadComments can be called on its own, and it leaves the screen
        // the same way onCreate does when the UUID is missing.
        if (timesheetUuid == null) {
            Logger.info(tag, "mandatory field 'mTimesheetId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openTimesheetsForApproval();
            return;
        }

        // The list returned for the session is extended in place with the comment flag and the
        // timesheet UUID before it is encoded.
        List<Pair<String, String>> params = sessionManager.getBaseParameters();
        params.add(new Pair<>("Comments", "Comments"));
        params.add(new Pair<>("TimesheetUUID", timesheetUuid));

        HttpClient client = new HttpClient();
        try {
            String queries = client.buildQueryString(params);
            new LoadCommentsTask().execute(queries);
        } catch (UnsupportedEncodingException error) {
            Logger.error(tag, "Error encoding parameters", error);
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openTimesheetsForApproval();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar(getString(R.string.timesheet_comments_title));

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on so that scripts in the returned comment page can run.
        webSettings.setJavaScriptEnabled(true);

        // A null default means a missing UUID leads to the early return below, and no request is
        // made.
        timesheetUuid = getStringArg(savedInstanceState, "TimesheetUUID", null);
        if (timesheetUuid == null) {
            Logger.info(tag, "Mandatory value 'mTimesheetId' not found in Intent, returning to list");
            // Go back to timesheet list
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openTimesheetsForApproval();
            return;
        }

        Logger.info(tag, "Mandatory value 'mTimesheetId' found in Intent");

        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        loadComments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow acts like the Back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under the same key that onCreate reads, so the comments can be reloaded after
        // recreation.
        savedInstanceState.putString("TimesheetUUID", timesheetUuid);
    }
}
