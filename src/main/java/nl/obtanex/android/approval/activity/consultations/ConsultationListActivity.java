/*
 * Lists consultations of one kind in a WebView placed inside the navigation drawer's frame.
 * onCreate inflates the layout, sets up pull-to-refresh, reads CONSULTATION_TYPE with Pending as
 * the default, attaches the AndroidList bridge and calls loadConsultations. loadConsultations
 * picks the toolbar title and the request key from the type and starts LoadListTask. The task
 * fetches HTML from ViewMobile-Consultations off the main thread. Its onPostExecute clears both
 * the swipe spinner and the loading panel, then either renders the page or shows an error toast.
 * Page script calls openConsultationDetails to start ConsultationDetailActivity for the chosen id.
 * Leaving the screen with back takes two presses, and onResume resets that count.
 */
package nl.obtanex.android.approval.activity.consultations;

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

public class ConsultationListActivity extends NavDrawerActivity {
    private final String tag = ConsultationListActivity.class.getSimpleName();
    /**
     * Expected to be "Pending", "Answered" or "Sent"; loadConsultations treats null and any other
     * value as Pending.
     */
    private String consultationType;
    /**
     * Set by the first back press and cleared in onResume, with no timeout in between.
     */
    private boolean backPressed = false;
    private View contentView;
    private SwipeRefreshLayout swipeLayout;
    private WebView webView;
    private ActionBar actionBar;

    private void loadConsultations() {
        // A null type becomes "Pending" before the switch, because a switch on a null String would
        // throw.
        if (consultationType == null) {
            consultationType = "Pending";
        }
        List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
        Pair<String, String> requestParam;
        // Each type sets both the title and the request pair; for example "Sent" gives
        // consultations_sent_title and GetSent, while an unknown "Foo" falls through to the
        // pending title and GetPending.
        switch (consultationType) {
            case "Answered":
                actionBar.setTitle(getString(R.string.consultations_answered_title));
                requestParam = new Pair<>("GetAnswered", "GetAnswered");
                break;
            case "Sent":
                actionBar.setTitle(getString(R.string.consultations_sent_title));
                requestParam = new Pair<>("GetSent", "GetSent");
                break;
            case "Pending":
            default:
                actionBar.setTitle(getString(R.string.consultations_pending_title));
                requestParam = new Pair<>("GetPending", "GetPending");
        }
        // Exactly one request pair is added on top of the base parameters.
        paramsList.add(requestParam);
        HttpClient mHttpClient = new HttpClient();
        try {
            String params = mHttpClient.buildQueryString(paramsList);
            new LoadListTask().execute(params);
        } catch (UnsupportedEncodingException e) {
            // On this path no task starts, so any spinner shown by showLoading or by a swipe stays
            // visible, since only onPostExecute hides them.
            Logger.error(tag, "Error encoding parameters", e);
        }
    }

    /**
     * Clears both indicators, because the first load shows the panel while a swipe shows the
     * refresh spinner.
     */
    private void hideProgress() {
        swipeLayout.setRefreshing(false);
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    private void showLoading() {
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    private void startRefreshing() {
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast and sets the flag; the second press before the next
        // onResume calls exitApplication.
        if (backPressed) {
            exitApplication();
        } else {
            Logger.info(tag, "back was false");
            Toast.makeText(getApplicationContext(), getString(R.string.back_button_press_exit), Toast.LENGTH_SHORT).show();
            backPressed = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // container for this activity's content
        ViewGroup fragmentContainer = findViewById(R.id.frame);
        // set real layout for this activity
        LayoutInflater inflater = getLayoutInflater();
        // Because a root is passed, the layout is attached to the frame and the frame itself is
        // returned, so the lookups below search inside it.
        contentView = inflater.inflate(R.layout.scroll_webview_fragment, fragmentContainer);

        swipeLayout = contentView.findViewById(R.id.swipe_layout);
        // A swipe reloads the list with the current consultationType.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefreshing();
                loadConsultations();
            }
        });

        actionBar = getSupportActionBar();
        // Returning here leaves consultationType unread, webView unset and nothing loaded;
        // loadConsultations needs actionBar to set its title.
        if (actionBar == null) {
            Logger.warn(tag, "Could not get ActionBar");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            return;
        }

        consultationType = getStringArg(savedInstanceState, "CONSULTATION_TYPE", "Pending");

        webView = contentView.findViewById(R.id.scroll_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the bridge as AndroidList; the Context argument is not kept by the
        // constructor.
        webView.addJavascriptInterface(new ListJsBridge(getApplicationContext()), "AndroidList");
        // The first load shows the full panel rather than the swipe spinner.
        showLoading();
        loadConsultations();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Logger.info(tag, "home pressed");
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag means the next back press shows the exit toast again.
        backPressed = false;
        if (consultationType == null) {
            Logger.info(tag, "Mandatory value 'consultationType' was null, using default 'pending'");
            // set default checked item in nav drawer
            setCheckedMenuItem(R.id.consultations_pending);
        } else {
            // Only Pending and Answered have their own drawer items here, so "Sent" and any other
            // value check the pending item.
            switch (consultationType) {
                case "Pending":
                    setCheckedMenuItem(R.id.consultations_pending);
                    break;
                case "Answered":
                    setCheckedMenuItem(R.id.consultations_answered);
                    break;
                default:
                    Logger.info(tag, "Mandatory value 'consultationType' not found in Intent, using default 'pending'");
                    setCheckedMenuItem(R.id.consultations_pending);
            }
        }
    }

    private class LoadListTask extends AsyncTask<String, Void, String> {
        private final String tag = LoadListTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            // Only params[0], the full query string, is sent.
            Logger.info(tag, "params list: " + params[0]);
            HttpClient mHttpClient = new HttpClient();
            URLConnection connection = mHttpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Consultations", params[0]);
            if (connection == null) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }
            String data = null;
            // The stream is closed on every exit; a read failure leaves data null.
            try (InputStream inputStream = connection.getInputStream()) {
                if (inputStream == null) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder(inputStream.available());
                String line;
                // readLine drops line breaks, so the HTML is joined into a single line.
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
            // Both indicators are cleared before the result is checked, so they also stop on
            // errors.
            hideProgress();
            if (data == null) {
                // On failure only a toast is shown; the WebView keeps whatever it showed before,
                // and no navigation happens.
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            } else {
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Public so that its annotated method can be exposed to page script through
     * addJavascriptInterface.
     */
    public class ListJsBridge {
        private final String tag = ListJsBridge.class.getSimpleName();

        ListJsBridge(Context context) {
        }

        @JavascriptInterface
        public void openConsultationDetails(String consultedUserId) {
            Logger.info(tag, "consultedUser uuid: " + consultedUserId);
            // A null or empty id shows an error and calls openPendingConsultations instead of
            // opening details.
            if (consultedUserId == null || consultedUserId.isEmpty()) {
                Logger.info(tag, "Mandatory input 'consultedUserId' not found");
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                ConsultationListActivity.this.openPendingConsultations();
            } else {
                // The id is passed under the ConsultedUserUUID key.
                Intent detailIntent = new Intent(getApplicationContext(), ConsultationDetailActivity.class)
                        .putExtra("ConsultedUserUUID", consultedUserId);
                startActivity(detailIntent);
            }
        }
    }
}
