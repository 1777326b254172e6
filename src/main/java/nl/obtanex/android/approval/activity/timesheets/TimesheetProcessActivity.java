package nl.obtanex.android.approval.activity.timesheets;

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

/**
 * Activity used to Approve and Reject a single timesheet.
 */
public class TimesheetProcessActivity extends WebViewActivity {

    private final String tag = TimesheetProcessActivity.class.getSimpleName();
    private WebView webView;

    private String processType;
    private String timesheetUuid;
    private String workflowActivityUuid;
    private String approvalComment;

    /**
     * Set to true just before a confirmed approve or reject is posted. ProcessLoadTask reads it to
     * tell a submit response, which is checked for an OK marker, from the initial page HTML, which
     * is loaded into the WebView. Nothing in this class sets it back to false, so every later
     * response in this activity is treated as a submit result.
     */
    private boolean submitting = false;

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
        // Pages loaded into this WebView call the bridge as window.AndroidProcess, so renaming
        // this string breaks those calls.
        webView.addJavascriptInterface(new ProcessJsBridge(getApplicationContext()), "AndroidProcess");

        // Get the type and id of the request
        processType = getStringArg(savedInstanceState, "Process", null);
        // The "Process" and "TimesheetUUID" keys match the extras TmesheetDetailActivity puts when
        // it starts this activity, and the keys onSaveInstanceState writes. All three places must
        // change together.
        timesheetUuid = getStringArg(savedInstanceState, "TimesheetUUID", null);

        // If the type and mTimesheetId are not found, go back to the list
        if (processType == null || timesheetUuid == null) {
            Logger.info(tag, "Mandatory values 'mProcessType' or 'mTimesheetId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openTimesheetsForApproval();
        }

        // Send out a request to obtain the html for the timesheet process view
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        // This first request fetches the approve or reject page. submitting is still false, so the
        // response is shown in the WebView rather than checked as a result.
        sendProcessRequest();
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
     * Restores the process type and timesheet id from a previous state of this Activity.
     *
     * @param savedInstanceState Bundle containing the data of a previous state of this Activity
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the session attributes from the bundle
        processType = savedInstanceState.getString("Process");
        // Reads the same keys that onSaveInstanceState writes.
        timesheetUuid = savedInstanceState.getString("TimesheetUUID");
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
        savedInstanceState.putString("Process", processType);
        savedInstanceState.putString("TimesheetUUID", timesheetUuid);
    }

    /**
     * Sends a request to final URL 'ViewMobile-Timesheets' using this.processType. processType can be either
     * 'Approve' or 'Reject'. This results on HTML that can be loaded into the WebView.
     */
    private void sendProcessRequest() {

        // This repeats the check made in onCreate, so no request goes out while either value is
        // missing.
        if (timesheetUuid != null && processType != null) {

            // Prepare the parameters
            List<Pair<String, String>> params = sessionManager.getBaseParameters();
            // relevant parameters
            params.add(new Pair<>("ApproveReject", "ApproveReject"));
            params.add(new Pair<>("type", processType));
            params.add(new Pair<>("TimesheetUUID", timesheetUuid));

            // Build the parameter string
            HttpClient client = new HttpClient();
            try {

                // If the parameters cannot be encoded, the user gets the general error and is
                // returned to the list.
                String paramString = client.buildQueryString(params);

                new ProcessLoadTask().execute(paramString);

            } catch (UnsupportedEncodingException e) {

                Logger.error(tag, "Error encoding parameters", e);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openTimesheetsForApproval();
            }

        } else {

            Logger.info(tag, "mandatory field 'mProcessType' or 'mTimesheetId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openTimesheetsForApproval();
        }

    }

    /**
     * Asynchronous task that posts the parameters to 'ViewMobile-Timesheets' and either loads the returned
     * HTML into the WebView or handles the result of an approve or reject. Asynchronous means that
     * the data loading is done in a separate Thread, so that the User Interface is not blocked.
     */
    private class ProcessLoadTask extends AsyncTask<String, Void, String> {

        private final String tag = ProcessLoadTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {

            Logger.info(tag, "params list: " + params[0]);

            HttpClient client = new HttpClient();
            // Create a connection
            URLConnection connection = client.openConnection(sessionManager.getServerUrl() + "ViewMobile-Timesheets", params[0]);
            // A missing connection yields null. onPostExecute turns any null result into an error
            // toast and a return to the list.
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
                // readLine drops line terminators, so the whole response is joined without line
                // breaks. The OK markers are matched as substrings, so the joining does not affect
                // them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
                Logger.info(tag, "data: " + data);

            } catch (IOException e) {

                // data is assigned only after the loop completes, so a read failure returns null
                // and shows the general error.
                Logger.error(tag, "error getting data from server", e);
            }

            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // The loading panel is hidden on every outcome, including errors.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            if (data == null) {

                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openTimesheetsForApproval();

            } else {

                if (submitting) {

                    Logger.info(tag, "data is: " + data);

                    // Any processType other than "Approve" is handled as a reject.
                    if ("Approve".equals(processType)) {

                        // Success is a plain substring match on the server's marker. Any other
                        // response counts as failure, and both outcomes return to the list.
                        if (data.contains("<approveTimesheet>OK</approveTimesheet>")) {

                            Toast.makeText(getApplicationContext(), getString(R.string.timesheet_approved_success), Toast.LENGTH_LONG).show();
                            openTimesheetsForApproval();

                        } else {

                            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                            openTimesheetsForApproval();
                        }

                    } else {  // Reject

                        if (data.contains("<rejectTimesheet>OK</rejectTimesheet>")) {

                            Toast.makeText(getApplicationContext(), getString(R.string.timesheet_rejected_success), Toast.LENGTH_LONG).show();
                            openTimesheetsForApproval();

                        } else {

                            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                            openTimesheetsForApproval();
                        }
                    }


                } else {

                    // With this base URL, relative references in the returned HTML resolve against
                    // the app's assets folder.
                    webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
                }
            }
        }
    }

    /**
     * JavaScript interface bridge exposed as 'AndroidProcess'. This class offers two methods:
     * 'approveTimeSheet' and 'rejectTimeSheet', which ask for confirmation and then send the request
     * to 'ViewMobile-Timesheets'.
     */
    private class ProcessJsBridge {

        private final String tag = ProcessJsBridge.class.getSimpleName();

        /**
         * The context argument is not kept. The bridge reaches the activity through the enclosing
         * instance.
         */
        ProcessJsBridge(Context context) {
        }

        /**
         * JavaScript interface that asks for confirmation and approves a timesheet on the server.
         *
         * @param timesheetUuid String id of the timesheet to approve. We need to check if
         *                   the timesheet that was clicked matches the timesheet in the current activity.
         * @param workflowUuid String workflow id of the timesheet, used for approving.
         * @param comments String argument from the browser with optional comments.
         *
         */
        @JavascriptInterface
        public void approveTimeSheet(String timesheetUuid, String workflowUuid, String comments) {

            // set the optional comments here!
            approvalComment = comments;

            // Calls for any timesheet other than the one this activity was opened for are ignored.
            // The field is the receiver, so a null argument simply fails the match.
            if (!TimesheetProcessActivity.this.timesheetUuid.equals(timesheetUuid)) {

                Logger.info(tag, "Timesheet uuid does not match current timesheetId");
                return;
            }

            // A workflow id is required because the submit request sends it as
            // "WorkflowActivityUUID".
            if (workflowUuid == null || workflowUuid.isEmpty()) {

                Logger.info(tag, "workflowId is empty");
                return;
            }

            // The id is kept in a field because the dialog's OK handler reads it later, on the
            // main thread.
            TimesheetProcessActivity.this.workflowActivityUuid = workflowUuid;
            
            // JavaScript interface calls arrive on a WebView background thread, so the dialog is
            // built and shown from the main looper.
            new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TimesheetProcessActivity.this);
                    
                    // The dialog text follows processType, not which bridge method the page
                    // called.
                    if (processType.equals("Approve")) {
                        dialogBuilder.setMessage(getString(R.string.timesheet_dialog_approve_message));
                        dialogBuilder.setTitle(getString(R.string.timesheet_dialog_approve_title));
                    } else {
                    	dialogBuilder.setMessage(getString(R.string.timesheet_dialog_reject_message));
                        dialogBuilder.setTitle(getString(R.string.timesheet_dialog_reject_title));
                    }
                    
                    dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Send the request

                            Logger.info(tag, "Processing timesheet id: " + TimesheetProcessActivity.this.timesheetUuid);

                            // Prepare the parameters
                            List<Pair<String, String>> params = sessionManager.getBaseParameters();
                            // relevant parameters
                            params.add(new Pair<>("Approve", "Approve"));
                            // "Approve" marks a submit. "type" still carries processType, and
                            // onPostExecute uses it to choose which success marker to look for.
                            params.add(new Pair<>("type", processType));
                            params.add(new Pair<>("TimesheetUUID", TimesheetProcessActivity.this.timesheetUuid));
                            params.add(new Pair<>("WorkflowActivityUUID", workflowActivityUuid));
                            // This is whatever comment text the page passed. For approve it may be
                            // null or empty.
                            params.add(new Pair<>("ApprovalComment", approvalComment));

                            // Build the parameter string
                            HttpClient client = new HttpClient();
                            try {

                                String paramString = client.buildQueryString(params);

                                // submitting must be true before the task runs, so that
                                // onPostExecute checks for the OK marker instead of loading the
                                // response as a page.
                                submitting = true;
                                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                                new ProcessLoadTask().execute(paramString);

                            } catch (UnsupportedEncodingException e) {

                                Logger.error(tag, "Error encoding parameters", e);
                                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                                openTimesheetsForApproval();
                            }
                        }
                    });

                    // go back to the details page
                    dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog. The page stays as it is, and nothing is
                        // sent.
                        public void onClick(DialogInterface dialog, int which) {

                            // Nothing to do here
                        }
                    });

                    dialogBuilder.create().show();
                }
            });
            
        }

        /**
         * JavaScript interface that asks for confirmation and rejects a timesheet on the server.
         *
         * @param timesheetUuid String id of the timesheet to reject. We need to check if
         *                   the timesheet that was clicked matches the timesheet in the current activity.
         * @param workflowUuid String workflow id of the timesheet, used for rejecting.
         * @param comments String argument from the browser with the mandatory comments.
         *
         */
        @JavascriptInterface
        public void rejectTimeSheet(String timesheetUuid, String workflowUuid, String comments) {

            // store the comments here
            approvalComment = comments;

            if (!TimesheetProcessActivity.this.timesheetUuid.equals(timesheetUuid)) {

                Logger.info(tag, "Timesheet uuid does not match current timesheetId");
                return;
            }

            if (workflowUuid == null || workflowUuid.isEmpty()) {
                Logger.info(tag, "workflowId is empty");
                return;
            }

            TimesheetProcessActivity.this.workflowActivityUuid = workflowUuid;

            // check if comments are filled in
            if (comments == null || comments.isEmpty()) {

                // A reject needs a non-empty comment. The user is told so, and no request is sent.
                // The notice is shown on the main thread, as the confirmation below is.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TimesheetProcessActivity.this);
                        dialogBuilder.setTitle(getString(R.string.timesheet_reject_dialog_comment_title));
                        dialogBuilder.setMessage(getString(R.string.timesheet_reject_dialog_comment_message));
                        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        });

                        dialogBuilder.create().show();
                    }
                });
                return;
            }

            // The confirmation dialog is posted to the main looper, as in approveTimeSheet.
            new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TimesheetProcessActivity.this);
                    if (processType.equals("Approve")) {
                        dialogBuilder.setMessage(getString(R.string.timesheet_dialog_approve_message));
                        dialogBuilder.setTitle(getString(R.string.timesheet_dialog_approve_title));
                    } else {
                        dialogBuilder.setMessage(getString(R.string.timesheet_dialog_reject_message));
                        dialogBuilder.setTitle(getString(R.string.timesheet_dialog_reject_title));
                    }

                    dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Send the request
                            Logger.info(tag, "Processing timesheet id: " + TimesheetProcessActivity.this.timesheetUuid);

                            // Prepare the parameters
                            List<Pair<String, String>> params = sessionManager.getBaseParameters();
                            // relevant parameters
                            params.add(new Pair<>("Reject", "Reject"));
                            // "Reject" marks a submit. The same "type", timesheet, workflow and
                            // comment fields follow as in the approve request.
                            params.add(new Pair<>("type", processType));
                            params.add(new Pair<>("TimesheetUUID", TimesheetProcessActivity.this.timesheetUuid));
                            params.add(new Pair<>("WorkflowActivityUUID", workflowActivityUuid));
                            // This comment was checked as non-empty above, before the dialog was
                            // shown.
                            params.add(new Pair<>("ApprovalComment", approvalComment));

                            // Build the parameter string
                            HttpClient client = new HttpClient();
                            try {

                                String paramString = client.buildQueryString(params);

                                // As with approve, the flag is set before execution so the
                                // response is checked for the reject marker.
                                submitting = true;
                                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                                new ProcessLoadTask().execute(paramString);

                            } catch (UnsupportedEncodingException e) {

                                Logger.error(tag, "Error encoding parameters", e);
                                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                                openTimesheetsForApproval();
                            }
                        }
                    });

                    // go back to the details page
                    dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog, and nothing is sent.
                        public void onClick(DialogInterface dialog, int which) {

                            // Nothing to do here
                        }
                    });

                    dialogBuilder.create().show();
                }
            });
        }
    }
}
