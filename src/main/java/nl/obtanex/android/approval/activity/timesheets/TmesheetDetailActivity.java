package nl.obtanex.android.approval.activity.timesheets;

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
 * Activity used to view the details of a single timesheet.
 */
public class TmesheetDetailActivity extends WebViewActivity {

    private final String tag = TmesheetDetailActivity.class.getSimpleName();
    private WebView webView;

    private String timesheetType;
    private String timesheetUuid;

    /**
     * Sets up the views and JavaScript interface and gets the Http parameters to later connect up.
     *
     * @param savedInstanceState Bundle containing the data of a previous state of this Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(getString(R.string.timesheet_detail_title));

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages loaded into this WebView call the bridge as window.AndroidDetails, so renaming
        // this string breaks those calls.
        webView.addJavascriptInterface(new DetailJsBridge(getApplicationContext()), "AndroidDetails");

        // Get the type and id of the request
        timesheetType = getStringArg(savedInstanceState, "TIMESHEET_TYPE", null);
        // These keys must match the ones onSaveInstanceState writes. This class does not override
        // onRestoreInstanceState, so the values come back only through this read.
        timesheetUuid = getStringArg(savedInstanceState, "TimesheetUUID", null);

        // If the type and mTimesheetId are not found, go back to the list
        if (timesheetType == null || timesheetUuid == null) {
            Logger.info(tag, "Mandatory values 'mTimesheetType' or 'mTimesheetId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openTimesheetsForApproval();
            return;
        }

        // requestLineItems repeats the null check above, so nothing is sent when either value is
        // missing.
        Logger.info(tag, "Mandatory values 'mTimesheetType' and 'mTimesheetId' found in Intent");
        // Send out a request to obtain the html for the timesheet detail view
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        requestLineItems();
    }

    /**
     * Sends a request to final URL 'ViewMobile-Timesheets' using this.timesheetType, always with 'LineItems'.
     * This results on HTML that can be loaded into the WebView.
     */
    private void requestLineItems() {

        if (timesheetUuid != null && timesheetType != null) {

            // Prepare the parameters
            List<Pair<String, String>> params = sessionManager.getBaseParameters();
            // relevant parameters
            params.add(new Pair<>("LineItems", "LineItems"));
            // The "LineItems" flag selects the detail page. "type" passes on the value this
            // activity received, unchanged.
            params.add(new Pair<>("type", timesheetType));
            params.add(new Pair<>("TimesheetUUID", timesheetUuid));

            // Build the parameter string
            HttpClient client = new HttpClient();
            try {

                // If the parameters cannot be encoded, the user gets the general error and is
                // returned to the list.
                String paramString = client.buildQueryString(params);

                new DetailLoadTask().execute(paramString);

            } catch (UnsupportedEncodingException e) {

                Logger.error(tag, "Error encoding parameters", e);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openTimesheetsForApproval();
            }

        } else {

            Logger.info(tag, "mandatory field 'mTimesheetType' or 'mTimesheetId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openTimesheetsForApproval();
        }
    }

    /**
     * Asynchronous task that fetches the HTML content of the timesheet detail and loads it into the WebView.
     * Asynchronous means that the data loading is done in a separate Thread, so that the User Interface is not blocked.
     */
    private class DetailLoadTask extends AsyncTask<String, Void, String> {

        private final String tag = DetailLoadTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {

            Logger.info(tag, "params list: " + params[0]);

            HttpClient client = new HttpClient();
            // Create a connection
            URLConnection connection = client.openConnection(sessionManager.getServerUrl() + "ViewMobile-Timesheets", params[0]);
            // A missing connection yields null, which onPostExecute turns into an error toast and
            // a return to the list.
            if (connection == null) {
                return null;
            }

            String data = null;

            // Get an InputStream to read data in
            try {
                InputStream inputStream = connection.getInputStream();
                if (inputStream == null) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }

                // Read the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // available() only sizes the initial buffer. The builder grows as needed, and 0 is
                // a valid start.
                StringBuilder sb = new StringBuilder(inputStream.available());
                String line;
                // readLine drops line terminators, so the page HTML is joined into one line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
                Logger.info(tag, "data: " + data);

            } catch (IOException e) {
                // The failure is only logged. data stays null, and onPostExecute shows the general
                // error.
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

            } else {

                // With this base URL, relative references in the returned HTML resolve against the
                // app's assets folder.
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Handles the Back button in the top left of the screen.
     *
     * @param item MenuItem that was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean eventHandled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Treats the toolbar Up arrow like the system Back button.
                onBackPressed();
                eventHandled = true;
                break;

            default:
                eventHandled = super.onOptionsItemSelected(item);
                break;
        }

        return eventHandled;
    }

    /**
     * Saves the state of the Activity so that on resume we can restore everything.
     *
     * @param savedInstanceState Bundle to fill
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store the session attributes in the bundle
        savedInstanceState.putString("TIMESHEET_TYPE", timesheetType);
        // These keys must match the ones read in onCreate.
        savedInstanceState.putString("TimesheetUUID", timesheetUuid);
    }

    /**
     * JavaScript interface bridge exposed as 'AndroidDetails'. This class offers three methods:
     * 'goToApproveTimeSheet', 'goToRejectTimeSheet' and 'goToTimesheetComments'.
     */
    public class DetailJsBridge {

        private final String tag = DetailJsBridge.class.getSimpleName();

        /**
         * The context argument is not kept. The bridge reaches the activity through the enclosing
         * instance.
         */
        DetailJsBridge(Context context) {
        }

        /**
         * JavaScript interface that starts a new Activity to approve a timesheet on the server.
         *
         * @param timesheetUuid String id of the timesheet to approve. We need to check if
         *                   the timesheet that was clicked matches the timesheet in the current activity.
         */
        @JavascriptInterface
        public void goToApproveTimeSheet(String timesheetUuid) {

            // Calls for any timesheet other than the one shown here are ignored. The field is the
            // receiver, so a null argument simply fails the match.
            if (!TmesheetDetailActivity.this.timesheetUuid.equals(timesheetUuid)) {

                Logger.info(tag, "Timesheet uuid does not match current timesheetId");
                return;
            }

            // "Process" and "TimesheetUUID" are the extras TimesheetProcessActivity reads in
            // onCreate. "Approve" selects its approve texts and success marker.
            Intent intent = new Intent(getApplicationContext(), TimesheetProcessActivity.class).
                    putExtra("Process", "Approve").putExtra("TimesheetUUID", TmesheetDetailActivity.this.timesheetUuid);
            startActivity(intent);
        }

        /**
         * JavaScript interface that starts a new Activity to reject a timesheet on the server.
         *
         * @param timesheetUuid String id of the timesheet to reject. We need to check if
         *                   the timesheet that was clicked matches the timesheet in the current activity.
         */
        @JavascriptInterface
        public void goToRejectTimeSheet(String timesheetUuid) {

            if (!TmesheetDetailActivity.this.timesheetUuid.equals(timesheetUuid)) {
                Logger.info(tag, "Timesheet uuid does not match current timesheetId");
                return;
            }

            // TimesheetProcessActivity treats any "Process" value other than "Approve" as a
            // reject.
            Intent intent = new Intent(getApplicationContext(), TimesheetProcessActivity.class).
                    putExtra("Process", "Reject").putExtra("TimesheetUUID", TmesheetDetailActivity.this.timesheetUuid);
            startActivity(intent);
        }

        /**
         * JavaScript interface that starts a new Activity showing the comments of a timesheet.
         *
         * @param timesheetUuid String id of the timesheet to show. We need to check if
         *                   the timesheet that was clicked matches the timesheet in the current activity.
         */
        @JavascriptInterface
        public void goToTimesheetComments(String timesheetUuid) {

            if (!TmesheetDetailActivity.this.timesheetUuid.equals(timesheetUuid)) {

                Logger.info(tag, "Timesheet uuid does not match current timesheetId");
                return;
            }

            // TimesheetCommentActivity receives only the timesheet id, not the type.
            Intent intent = new Intent(getApplicationContext(), TimesheetCommentActivity.class).
                    putExtra("TimesheetUUID", TmesheetDetailActivity.this.timesheetUuid);
            startActivity(intent);
        }

    }
}
