/*
 * Lists the timesheets of one category (for approval, approved or rejected) as server-rendered
 * HTML in a WebView, inflated into the navigation drawer frame, with pull-to-refresh. onCreate
 * reads the type, registers a JavaScript bridge and starts the first load, and a swipe reloads the
 * same way. loadTimesheets picks the action bar title and the query flag from timesheetType.
 * LoadTimesheetsTask then fetches the page in the background, and onPostExecute stops the loading
 * indicators and shows either the page or an error toast. The page calls openTimeSheetDetails
 * through the bridge named AndroidList to open the detail screen. Back must be pressed twice to
 * exit, and onResume disarms it and checks the drawer item that matches the type.
 */
package nl.obtanex.android.approval.activity.timesheets;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import nl.obtanex.android.approval.activity.NavDrawerActivity;

public class TimesheetListActivity extends NavDrawerActivity  {
    private final String tag = TimesheetListActivity.class.getSimpleName();

    /**
     * Armed by the first Back press and cleared in onResume, so that the second Back press exits.
     */
    private boolean exitArmed = false;

    private ActionBar actionBar;

    private WebView webView;
    private View rootView;
    private SwipeRefreshLayout swipeLayout;

    private String timesheetType;

    /**
     * Exposed to the page's JavaScript, and only methods annotated with JavascriptInterface can be
     * called from the page.
     */
    public class TimesheetJsInterface {
        private final String tag = TimesheetJsInterface.class.getSimpleName();

        TimesheetJsInterface(Context context) {
        }

        @JavascriptInterface
        public void openTimeSheetDetails(String timesheetId) {
            Logger.info(tag, "timesheet uuid: " + timesheetId);

            // An empty or missing id shows an error and leaves for the start screen instead of
            // opening a detail screen with no UUID.
            if (timesheetId == null || timesheetId.isEmpty()) {
                Logger.info(tag, "Mandatory input 'timesheetId' not found");
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                TimesheetListActivity.this.openStartScreen();
                return;
            }

            // The current type is passed along with the UUID, so the detail screen knows which
            // list it was opened from.
            Intent detailIntent = new Intent(getApplicationContext(), TmesheetDetailActivity.class)
                    .putExtra("TIMESHEET_TYPE", timesheetType)
                    .putExtra("TimesheetUUID", timesheetId);
            startActivity(detailIntent);
        }
    }

    private class LoadTimesheetsTask extends AsyncTask<String, Void, String> {
        private final String tag = LoadTimesheetsTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            // Same fetch as the comments task, against the same endpoint; any failure yields null.
            Logger.info(tag, "params list: " + params[0]);

            HttpClient client = new HttpClient();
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
                StringBuilder builder = new StringBuilder(is.available());
                String line;
                // Lines are joined without line breaks, since readLine removes them.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                data = builder.toString();
                Logger.info(tag, "data: " + data);

            } catch (IOException e) {
                Logger.warn(tag, "error getting data from server");
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // Both the swipe spinner and the loading panel are cleared before the null check, so
            // they stop in every outcome.
            hideRefreshing();

            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                // On failure the list stays open, so the user can pull to refresh and try again.
                return;
            }

            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        }
    }

    private void loadTimesheets() {
        // A null type falls back to the for-approval list.
        if (timesheetType == null) {
            timesheetType = "ForApproval";
        }

        List<Pair<String, String>> params = sessionManager.getBaseParameters();
        // Timesheet type
        switch (timesheetType) {
            case "Approved":
                actionBar.setTitle(getString(R.string.timesheets_approved_title));
                params.add(new Pair<>("Approved", "Approved"));
                break;
            case "Rejected":
                actionBar.setTitle(getString(R.string.timesheets_rejected_title));
                params.add(new Pair<>("Rejected", "Rejected"));
                break;
            case "ForApproval":
            default:
                actionBar.setTitle(getString(R.string.timesheets_for_approval_title));
                params.add(new Pair<>("ForApproval", "ForApproval"));
                break;
        }

        HttpClient client = new HttpClient();
        try {
            String queries = client.buildQueryString(params);
            new LoadTimesheetsTask().execute(queries);
        } catch (UnsupportedEncodingException error) {
            // Only logged; no task starts in this case.
            Logger.error(tag, "Error encoding parameters", error);
        }
    }

    private void hideRefreshing() {
        swipeLayout.setRefreshing(false);
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }
    private void showLoadingPanel() {
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    private void showRefreshing() {
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void onBackPressed() {
        // The first press shows a hint and arms the flag, and a second press before the next
        // onResume calls exitApplication.
        if (exitArmed) {
            exitApplication();
        } else {
            Logger.info(tag, "back was false");
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.back_button_press_exit),
                    Toast.LENGTH_SHORT);
            toast.show();

            exitArmed = true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup contentFrame = findViewById(R.id.frame);
        // With a non-null root the layout is attached to the frame and the frame itself is
        // returned, so rootView is the frame and later lookups search inside it.
        rootView = inflater.inflate(R.layout.scroll_webview_fragment, contentFrame);

        swipeLayout = rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showRefreshing();

                loadTimesheets();
            }
        });

        actionBar = this.getSupportActionBar();
        // Without an action bar setup stops here, so the type is not read, the web view is not
        // configured and no load starts.
        if (actionBar == null) {
            Logger.warn(tag, "Could not get ActionBar");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();

            return;
        }

        // The type defaults to ForApproval when neither the saved state nor the arguments supply
        // one.
        timesheetType = getStringArg(savedInstanceState, "TIMESHEET_TYPE", "ForApproval");
        Logger.info(tag, "timeSheet type: " + timesheetType);


        webView = rootView.findViewById(R.id.scroll_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's script reaches openTimeSheetDetails under the name AndroidList.
        webView.addJavascriptInterface(new TimesheetJsInterface(getApplicationContext()), "AndroidList");

        showLoadingPanel();
        loadTimesheets();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity is finished and the event consumed for this key, and every other key goes
        // to the default handling.
        if(keyCode == KeyEvent.KEYCODE_HOME){
            Logger.info(tag, "home pressed");
            finish();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the screen disarms the exit, so an earlier single Back press does not count
        // toward the double press.
        exitArmed = false;

        // timesheetType can still be null here when onCreate returned early because there was no
        // action bar.
        if (timesheetType == null) {
            Logger.info(tag, "Mandatory value 'mTimeSheetType' was null, using default 'for approval'");
            setCheckedMenuItem(R.id.timesheets_for_approval);
        } else {
            switch (timesheetType) {
                case "Approved":
                    setCheckedMenuItem(R.id.timesheets_approved);
                    break;
                case "Rejected":
                    setCheckedMenuItem(R.id.timesheets_rejected);
                    break;
                case "ForApproval":
                    setCheckedMenuItem(R.id.timesheets_for_approval);
                    break;
                default:
                    Logger.info(tag, "Mandatory value 'mTimeSheetType' not found in Intent, using default 'for approval'");
                    setCheckedMenuItem(R.id.timesheets_for_approval);
                    break;
            }
        }
    }
}
