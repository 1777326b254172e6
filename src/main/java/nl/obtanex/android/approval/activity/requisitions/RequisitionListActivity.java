/*
 * Fetches one of three requisition lists (for approval, approved or rejected) from the server as
 * HTML and shows it in a WebView inside the nav drawer frame. onCreate inflates the layout, reads
 * the list type, enables JavaScript with a bridge, then calls loadRequisitions. That method builds
 * a query from the session's base parameters plus the type and the threshold preference, and hands
 * it to LoadRequisitionsTask. The task fetches the page on a background thread and loads it into
 * the WebView, or shows an error toast. Page script calls back through the bridge to open a
 * requisition's details, and onResume uses the same requisitionType to highlight the drawer entry.
 */
package nl.obtanex.android.approval.activity.requisitions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import app.security.certs.HttpClient;
import app.security.certs.Logger;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.NavDrawerActivity;

public class RequisitionListActivity extends NavDrawerActivity {

    private ActionBar actionBar;
    /**
     * Expected to be "Approved", "Rejected" or "ForApproval"; any other value is handled like
     * "ForApproval" both when loading and when highlighting the menu.
     */
    private String requisitionType;
    private View contentView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private final String tag = RequisitionListActivity.class.getSimpleName();
    /**
     * Armed by the first back press and cleared only in onResume, so the second press exits
     * however long after the first it comes, as long as the activity stays resumed.
     */
    private boolean backPressedOnce = false;


    private void loadRequisitions() {
        // default to the requisitions for approval
        if (requisitionType == null) {
            requisitionType = "ForApproval";
        }
        // get the default parameters
        List<Pair<String, String>> params = sessionManager.getBaseParameters();
        // add the specific parameters
        switch (requisitionType){
            case "Approved":
                actionBar.setTitle(getString(R.string.requisitions_approved_title));
                // Each list type adds one pair whose key and value are both the type name.
                params.add(new Pair<>("Approved", "Approved"));
                break;
            case "Rejected":
                actionBar.setTitle(getString(R.string.requisitions_rejected_title));
                params.add(new Pair<>("Rejected", "Rejected"));
                break;
            // ForApproval shares its branch with default, so an unknown type gets the for-approval
            // title and parameter.
            case "ForApproval":
            default:
                actionBar.setTitle(getString(R.string.requisitions_for_approval_title));
                params.add(new Pair<>("ForApproval", "ForApproval"));
        }
        // get the requisition threshold from user preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read as a string preference; when the user never set it, the resource default is sent
        // instead.
        String requisitionThreshold = sharedPrefs.getString(getString(R.string.pref_requisition_threshold_key),
                getString(R.string.pref_requisition_threshold_default));
        params.add(new Pair<>("MarkAmount", requisitionThreshold));

        // convert parameters into query string
        HttpClient httpClient = new HttpClient();
        try {
            String query = httpClient.buildQueryString(params);
            // load the requisitions in a background thread
            new LoadRequisitionsTask().execute(query);
        } catch (UnsupportedEncodingException e) {
            Logger.error(tag, "Error encoding parameters", e);
        }
    }

    /**
     * Clears both the swipe spinner and the full-screen panel, because the first load shows the
     * panel while a pull to refresh shows the spinner.
     */
    private void hideLoadingIndicator() {
        swipeRefreshLayout.setRefreshing(false);
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    private void showLoadingIndicator() {
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    private void showRefreshIndicator() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onBackPressed()
    {
        // Two-press exit: the first press only shows a hint toast and sets the flag, and the
        // second calls exitApplication.
        if (backPressedOnce)
        {
            exitApplication();
        }
        else
        {
            Logger.info(tag, "back was false");
            Toast.makeText(getApplicationContext(), getString(R.string.back_button_press_exit), Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
        }
    }


    // internal class to load a list of requisition details from webservice
    private class LoadRequisitionsTask extends AsyncTask<String, Void, String> {

        private final String tag = LoadRequisitionsTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the encoded query string built in loadRequisitions; only that first
            // element is used.
            Logger.info(tag, "params list: " + params[0]);
            HttpClient client = new HttpClient();
            // The endpoint name is appended directly to the stored server URL with no separator
            // added.
            URLConnection urlConnection = client.openConnection(sessionManager.getServerUrl() + "ViewMobile-Requisitions", params[0]);

            // Returning null makes onPostExecute show the general error toast instead of loading
            // the page.
            if (urlConnection == null) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }

            String data = null;
            // Try-with-resources closes the stream; an IOException is only logged and leaves data
            // null, which is again reported as an error.
            try (InputStream inputStream = urlConnection.getInputStream()) {
                if (inputStream != null) {
                    // get data from stream
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    // available() only sizes the builder's initial capacity; the builder grows as
                    // more lines arrive.
                    StringBuilder buffer = new StringBuilder(inputStream.available());
                    String line;
                    // readLine drops line endings, so the lines are joined into one string with no
                    // newlines between them.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    data = buffer.toString();
                    Logger.info(tag, "data: " + data);
                } else {
                    Logger.warn(tag, "inputStream was null");
                }
            } catch (IOException e) {
                Logger.warn(tag, "error getting data from server");
            }

            return data;
        }


        @Override
        protected void onPostExecute(String data) {
            hideLoadingIndicator();
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            } else {
                // The asset base URL lets relative references in the server HTML resolve to files
                // bundled in the app's assets.
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }

    }


    /**
     * Must be public with annotated methods for the WebView to expose it to page script under the
     * name "AndroidList".
     */
    public class JavascriptBridge {

        private final String tag = JavascriptBridge.class.getSimpleName();

        JavascriptBridge(Context context) {}

        @JavascriptInterface
        public void openRequisitionDetails(String requisitionId) {
            Logger.info(tag, "requisition uuid: " + requisitionId);
            if (requisitionId == null || requisitionId.isEmpty()) {
                // no requisition id, go back to the requisitions for approval
                Logger.info(tag, "Mandatory input 'requisitionId' not found");
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                // A missing or empty id sends the user back to the for-approval list rather than
                // opening an empty detail screen.
                RequisitionListActivity.this.openRequisitionsForApproval();
            } else {
                // open the details of the selected requisition
                Intent detailIntent = new Intent(getApplicationContext(), RequisitionDetailActivity.class)
                        .putExtra("REQUISITION_TYPE", requisitionType)
                        .putExtra("RequisitionUUID", requisitionId);
                startActivity(detailIntent);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //create NavDrawer frame
        super.onCreate(savedInstanceState);
        ViewGroup contentFrame = findViewById(R.id.frame);
        //add the specific layouts to the NavDrawer frame
        contentView = getLayoutInflater().inflate(R.layout.scroll_webview_fragment, contentFrame);
        swipeRefreshLayout = contentView.findViewById(R.id.swipe_layout);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showRefreshIndicator();
                loadRequisitions();
            }
        });
        //get the ActionBar to set the title on
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            Logger.warn(tag, "Could not get ActionBar");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            // Returning here skips the WebView setup and the first load, leaving webView null.
            return;
        }

        // read the requisition type of the activity
        requisitionType = getStringArg(savedInstanceState, "REQUISITION_TYPE", "ForApproval");
        Logger.info(tag, "requisition type: " + requisitionType);

        // setup the webviews
        webView = contentView.findViewById(R.id.scroll_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptBridge(getApplicationContext()), "AndroidList");

        // start loading the webviews content
        showLoadingIndicator();
        loadRequisitions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME){
            Logger.info(tag,"home pressed");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so that returning from another screen needs two fresh back presses to exit.
        backPressedOnce = false;
        // on resume check which list we came back from
        if(requisitionType == null){
            Logger.info(tag,"Mandatory value 'requisitionType' was null, using default 'for approval'");
            setCheckedMenuItem(R.id.requisitions_for_approval);
            return;
        }
        // Highlights the drawer item matching the list on screen, e.g. "Rejected" checks the
        // rejected entry.
        switch (requisitionType){
            case "Approved":
                setCheckedMenuItem(R.id.requisitions_approved);
                break;
            case "Rejected":
                setCheckedMenuItem(R.id.requisitions_rejected);
                break;
            case "ForApproval":
                setCheckedMenuItem(R.id.requisitions_for_approval);
                break;
            default:
                Logger.info(tag,"Mandatory value 'requisitionType' not found in Intent, using default 'for approval'");
                setCheckedMenuItem(R.id.requisitions_for_approval);
        }
    }
}
