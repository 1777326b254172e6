/*
 * Shows the consultation for a requisition and lets the page start a new one. onCreate reads the
 * object UUID, the requisition type and an optional on-behalf-of user. It then enables JavaScript,
 * registers JsBridge as AndroidDetails and calls requestConsultation. That method sends
 * GetConsultationForObject with those values to ViewMobile-Consultations through
 * FetchConsultationTask, and the resulting HTML is loaded with the asset folder as base. When page
 * script calls createConsultation, the bridge opens ConsultationCreateActivity for that object as
 * a PROCUREMENT object.
 */
package nl.obtanex.android.approval.activity.requisitions;

import android.annotation.SuppressLint;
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

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.consultations.ConsultationCreateActivity;
import nl.obtanex.android.approval.activity.WebViewActivity;

public class RequisitionConsultationActivity extends WebViewActivity {

    private final String logTag = RequisitionConsultationActivity.class.getSimpleName();

    private WebView webView;
    private String objectUuid;
    private String requisitionType;
    /**
     * Optional. When it is null, the parameter is left out of both the request and the saved
     * state.
     */
    private String onBehalfOfUserUuid;

    /**
     * params[0] is the encoded query string. A null result means any failure and sends the user
     * back to the list in onPostExecute.
     */
    private class FetchConsultationTask extends AsyncTask<String, Void, String> {
        private final String logTag = FetchConsultationTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(logTag, "params list: " + params[0]);
            // This page comes from ViewMobile-Consultations, not the requisitions endpoint.
            URLConnection urlConnection = new HttpClient().openConnection(sessionManager.getServerUrl() + "ViewMobile-Consultations", params[0]);
            if (urlConnection == null) {
                Logger.warn(logTag, "urlConnection was null");
                return null;
            }
            String data = null;
            // try-with-resources closes the stream even when reading throws. An IOException leaves
            // data null.
            try (InputStream in = urlConnection.getInputStream()) {
                if (in == null) {
                    Logger.warn(logTag, "inputStream was null");
                    return null;
                }

                StringBuilder sb;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // available() only sets the builder's initial capacity; a 0 just means it starts
                // empty and grows.
                sb = new StringBuilder(in.available());
                String line;
                // readLine drops line terminators, so the lines are joined with nothing between
                // them.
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
            // Hidden before branching, so neither outcome leaves the panel on screen.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openRequisitionsForApproval();
            } else {
                // Relative references in the HTML resolve to the app's bundled assets, not to the
                // server.
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }

    private void requestConsultation() {
        // StringUtils.isBlank treats null, empty and whitespace-only values alike as missing.
        if (StringUtils.isBlank(objectUuid)) {
            Logger.info(logTag, "Mandatory value 'mObjectId' not found in Intent, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openRequisitionsForApproval();
            return;
        }

        List<Pair<String, String>> params = sessionManager.getBaseParameters();
        params.add(new Pair<>("GetConsultationForObject", "GetConsultationForObject"));
        params.add(new Pair<>("ObjectUUID", objectUuid));
        // The type is added even when it is null. Only the on-behalf-of user is conditional.
        params.add(new Pair<>("type", requisitionType));
        if (onBehalfOfUserUuid != null) {
            params.add(new Pair<>("OnBehalfOfUserUUID", onBehalfOfUserUuid));
        }

        HttpClient client = new HttpClient();
        try {
            // If encoding fails, no task is started and the user is sent back to the list.
            String paramList = client.buildQueryString(params);
            new FetchConsultationTask().execute(paramList);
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

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.web_view);
        // JavaScript and the bridge are set up before any page loads, so the fetched page can call
        // AndroidDetails.createConsultation as soon as it runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(getApplicationContext()), "AndroidDetails");
        // All three values default to null. Only the object UUID is checked before the request.
        objectUuid = getStringArg(savedInstanceState, "ObjectUUID", null);
        onBehalfOfUserUuid = getStringArg(savedInstanceState, "OnBehalfOfUserUUID", null);
        requisitionType = getStringArg(savedInstanceState, "REQUISITION_TYPE", null);
        if (StringUtils.isBlank(objectUuid)) {
            Logger.info(logTag, "Mandatory value 'mObjectId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openRequisitionsForApproval();
            return;
        }
        Logger.info(logTag, "Mandatory values found in Intent");
        // The toolbar title and loading panel are set only after the object UUID has passed the
        // check.
        setupToolbar(getString(R.string.consultation_detail_title));
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        requestConsultation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ObjectUUID", objectUuid);
        outState.putString("REQUISITION_TYPE", requisitionType);
        // Mirrors requestConsultation: the on-behalf-of user is stored only when present.
        if (onBehalfOfUserUuid != null) {
            outState.putString("OnBehalfOfUserUUID", onBehalfOfUserUuid);
        }
    }

    public class JsBridge {

        JsBridge(Context mContext) {
        }

        @JavascriptInterface
        public void createConsultation(String objectId) {
            Intent intent = new Intent(getApplicationContext(), ConsultationCreateActivity.class);
            intent.putExtra("ObjectUUID", objectId);
            intent.putExtra("ObjectType", "PROCUREMENT");
            startActivity(intent);
        }
    }
}
