/*
 * Fetches one consultation's detail page from the server as HTML and shows it in a WebView whose
 * scripts can call back into the activity. onCreate reads the consulted-user id, registers the
 * script bridge, shows the loading panel and calls loadDetails. loadDetails encodes the request
 * and starts LoadConsultationDetailTask, which downloads off the main thread; onPostExecute then
 * hides the panel and loads the HTML. Bridge methods compare their id arguments with
 * consultedUserUuid before opening other consultation screens.
 */
package nl.obtanex.android.approval.activity.consultations;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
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

public class ConsultationDetailActivity extends WebViewActivity {
    private final String tag = ConsultationDetailActivity.class.getSimpleName();

    /**
     * Set once in onCreate, saved with the instance state, and used both as the request parameter
     * and as the guard value for bridge calls.
     */
    private String consultedUserUuid;
    private WebView webView;

    /**
     * Page scripts reach this object as "AndroidDetails"; only methods marked JavascriptInterface
     * are callable from the page.
     */
    public class ConsultationDetailJsBridge {
        private final String tag = ConsultationDetailJsBridge.class.getSimpleName();

        ConsultationDetailJsBridge(Context context) {
        }

        @JavascriptInterface
        public void goToAnswer(String consultationUuid) {

            // Calls whose id differs from the loaded one are ignored. With the field set, a null
            // argument also fails, because equals returns false for null.
            if (!consultedUserUuid.equals(consultationUuid)) {
                Logger.info(tag, "Consultation uuid does not match current consultationId");
                return;
            }

            Intent intent = new Intent(getApplicationContext(), ConsultationProcessActivity.class)
                    .putExtra("ConsultedUserUUID", consultedUserUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void showAttachments(String objectUuid) {

            // The attachment screen gets the object id exactly as the page passed it.
            Intent intent = new Intent(getApplicationContext(), ConsultationAttachmentActivity.class)
                    .putExtra("ObjectUUID", objectUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToConsultationRequest(String objectUuid, String consultedUserUuid) {

            // double check that this consultation request is associated with the open consultation
            if (!ConsultationDetailActivity.this.consultedUserUuid.equals(consultedUserUuid)) {
                Logger.info(tag, "ConsultedUserId  does not match current mConsultedUserId");
                return;
            }

            // The extra comes from the field rather than the parameter of the same name; the check
            // above makes the two equal.
            Intent intent = new Intent(getApplicationContext(), ConsultationForObjectActivity.class)
                    .putExtra("ObjectUUID", objectUuid)
                    .putExtra("ConsultedUserUUID", ConsultationDetailActivity.this.consultedUserUuid);
            startActivity(intent);
        }
    }

    /**
     * Builds the GetDetails request from the session's base parameters plus the consulted-user id
     * and runs it in the background. A missing id or an encoding failure shows a toast and opens
     * the pending list instead.
     */
    private void loadDetails() {
        if (null == consultedUserUuid) {
            Logger.info(tag, "mandatory field 'mConsultedUserId' was null, returning to list");
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG);
            toast.show();
            openPendingConsultations();
            return;
        }

        List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
        paramsList.add(new Pair<>("GetDetails", "GetDetails"));
        paramsList.add(new Pair<>("ConsultedUserUUID", consultedUserUuid));

        HttpClient httpClient = new HttpClient();

        try {
            String queryString = httpClient.buildQueryString(paramsList);

            LoadConsultationDetailTask loadConsultationDetailTask = new LoadConsultationDetailTask();
            // An AsyncTask can execute only once, so each load creates a new task.
            loadConsultationDetailTask.execute(queryString);

        } catch (UnsupportedEncodingException e) {
            Logger.error(tag, "Error encoding parameters", e);
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG);
            toast.show();
            openPendingConsultations();
        }
    }

    /**
     * A null result means no connection, no stream or a read error; onPostExecute handles all
     * three the same way.
     */
    private class LoadConsultationDetailTask extends AsyncTask<String, Void, String> {
        private final String tag = LoadConsultationDetailTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {

            Logger.info(tag, "params list: " + params[0]);

            HttpClient httpClient = new HttpClient();
            URLConnection urlConnection = httpClient
                    .openConnection(sessionManager.getServerUrl() + "ViewMobile-Consultations", params[0]);

            if (null == urlConnection) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }

            String data = null;

            // try-with-resources closes the stream on every exit, including the early null return
            // and an IOException.
            try (InputStream in = urlConnection.getInputStream()) {

                if (null == in) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                // available() only sizes the builder's starting capacity; the builder still grows
                // beyond it.
                StringBuilder sb = new StringBuilder(in.available());
                String line;
                // readLine drops line terminators, so lines are joined with nothing between them:
                // "<p>a\n</p>" becomes "<p>a</p>".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                data = sb.toString();
                Logger.info(tag, "data: " + data);

            } catch (IOException e) {
                // data stays null here, so a read error looks the same as a failed connection.
                Logger.warn(tag, "error getting data from server");
            }

            return data;
        }

        /**
         * Runs on the main thread, so it can hide the panel that onCreate showed, whatever the
         * outcome.
         */
        @Override
        protected void onPostExecute(String data) {

            // hide loading panel
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            if (null == data) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG);
                toast.show();
                openPendingConsultations();
                return;
            }

            // show webView
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create toolbar
        setupToolbar(getString(R.string.consultation_detail_title));

        webView = findViewById(R.id.web_view);

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        // Scripts must be enabled for the loaded page to reach the bridge registered next.
        webSettings.setJavaScriptEnabled(true);

        // add JS interface
        webView.addJavascriptInterface(new ConsultationDetailJsBridge(getApplicationContext()), "AndroidDetails");

        // The key matches the one onSaveInstanceState writes, so a recreated activity can find the
        // id again.
        consultedUserUuid = getStringArg(savedInstanceState, "ConsultedUserUUID", null);

        // Without an id there is nothing to load, so the activity leaves before showing the panel
        // or sending a request.
        if (null == consultedUserUuid) {
            Logger.info(tag, "Mandatory value 'mConsultationId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openPendingConsultations();
            return;
        }

        Logger.info(tag, "Mandatory value 'mConsultationId' found in Intent");
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        loadDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("ConsultedUserUUID", consultedUserUuid);
    }
}
