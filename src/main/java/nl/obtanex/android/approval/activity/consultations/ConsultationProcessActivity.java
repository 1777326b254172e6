/*
 * Lets the user answer a consultation in a WebView, using two requests to ViewMobile-Consultations
 * that share one SubmitTask. onCreate attaches the AndroidProcess bridge and requires
 * ConsultedUserUUID. startAnswering then sends a GotoAnswer request, and the HTML reply is
 * rendered as the answer form. When page script calls answerConsultation with the matching id and
 * a non-blank comment, an Answer request is sent from the main thread after answerSent is set.
 * SubmitTask's onPostExecute uses answerSent to decide whether the reply is a page to render or a
 * result to check for an OK answer. A blank comment gets a dialog; a mismatched id is only logged.
 */
package nl.obtanex.android.approval.activity.consultations;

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

public class ConsultationProcessActivity extends WebViewActivity {
    private final String tag = ConsultationProcessActivity.class.getSimpleName();
    private WebView webView;
    private String consultedUserUuid;
    /**
     * False while the form loads; it is set to true just before the answer request and never
     * reset, so every later reply is checked as an answer result.
     */
    private boolean answerSent = false;

    /**
     * Starts the first request, which loads the answer form. The id is checked here as well as in
     * onCreate.
     */
    private void startAnswering() {
        if (consultedUserUuid == null) {
            Logger.info(tag, "mandatory field 'mConsultedUserId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openPendingConsultations();
        } else {
            List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
            // answerSent is still false here, so the reply to this GotoAnswer request is rendered
            // as a page.
            paramsList.add(new Pair<>("GotoAnswer", "GotoAnswer"));
            paramsList.add(new Pair<>("ConsultedUserUUID", consultedUserUuid));
            HttpClient mHttpClient = new HttpClient();
            try {
                String params = mHttpClient.buildQueryString(paramsList);
                new SubmitTask().execute(params);
            } catch (UnsupportedEncodingException e) {
                Logger.error(tag, "Error encoding parameters", e);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openPendingConsultations();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike the object screen, the toolbar is set up before the id check.
        setupToolbar(getString(R.string.consultation_detail_title));

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is attached before any page loads, so the form's script can call
        // AndroidProcess as soon as it runs.
        webView.addJavascriptInterface(new ProcessJsBridge(getApplicationContext()), "AndroidProcess");

        consultedUserUuid = getStringArg(savedInstanceState, "ConsultedUserUUID", null);
        if (consultedUserUuid == null) {
            Logger.info(tag, "Mandatory value 'mConsultedUserId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            // we can't continue like this, open the consultation list
            openPendingConsultations();
            return;
        }

        View progress = findViewById(R.id.loadingPanel);
        progress.setVisibility(View.VISIBLE);

        // The loading panel stays visible until SubmitTask's onPostExecute hides it.
        startAnswering();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate and reads the same key from the same bundle that onCreate
        // already passed to getStringArg.
        consultedUserUuid = savedInstanceState.getString("ConsultedUserUUID");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The key matches the one onCreate and onRestoreInstanceState read.
        savedInstanceState.putString("ConsultedUserUUID", consultedUserUuid);
    }

    private class ProcessJsBridge {
        private final String tag = ProcessJsBridge.class.getSimpleName();

        ProcessJsBridge(Context context) {
        }

        @JavascriptInterface
        public void answerConsultation(String consultedUserId, final String comment) {
            // The id sent by the page must equal the one this screen holds; for example, a page id
            // "x" against a held id "y" is only logged, and no request is made.
            if (consultedUserUuid.equals(consultedUserId)) {
                // The comment is trimmed first, so a comment of only spaces counts as blank and
                // gets the dialog instead of a request.
                if (comment == null || comment.trim().isEmpty()) {
                    // The dialog is built and shown on the main thread, as the request below is.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = getString(R.string.consultation_dialog_comment_title);
                            String message = getString(R.string.consultation_dialog_comment_message);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConsultationProcessActivity.this);
                            dialogBuilder.setTitle(title);
                            dialogBuilder.setMessage(message);
                            // The OK button only closes the dialog, leaving the form open for
                            // another try.
                            dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });
                            AlertDialog saveDialog = dialogBuilder.create();
                            saveDialog.show();
                        }
                    });
                } else {
                    // run the request on the main thread
                    Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                    Runnable submitRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(tag, "Processing consultation for consultedUser id: " + consultedUserUuid);
                            Logger.info(tag, "Consultation message: " + comment);
                            // The pairs are built inside the runnable, on the main thread, from
                            // the current consultedUserUuid.
                            List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
                            paramsList.add(new Pair<>("Answer", "Answer"));
                            paramsList.add(new Pair<>("ConsultedUserUUID", consultedUserUuid));
                            paramsList.add(new Pair<>("Comment", comment));

                            HttpClient mHttpClient = new HttpClient();
                            try {
                                String params = mHttpClient.buildQueryString(paramsList);
                                // The flag is set only after encoding succeeds and before execute,
                                // so the onPostExecute of this task treats the reply as a result.
                                answerSent = true;
                                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                                new SubmitTask().execute(params);
                            } catch (UnsupportedEncodingException e) {
                                Logger.error(tag, "Error encoding parameters", e);
                                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                                ConsultationProcessActivity.this.openPendingConsultations();
                            }
                        }
                    };
                    // Posting to the main looper matters because bridge calls arrive on WebView's
                    // thread, while AsyncTask.execute and the view change above belong on the main
                    // thread.
                    mainHandler.post(submitRunnable);
                }
            } else {
                Logger.info(tag, "ConsultedUser uuid does not match current consultedUser id");
            }
        }
    }

    /**
     * Used for both the form request and the answer request; answerSent alone decides how its
     * reply is handled.
     */
    private class SubmitTask extends AsyncTask<String, Void, String> {
        private final String tag = SubmitTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(tag, "params list: " + params[0]);
            HttpClient mHttpClient = new HttpClient();
            // Both requests go to the same endpoint; the GotoAnswer or Answer pair in the query
            // string tells them apart.
            URLConnection connection = mHttpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Consultations", params[0]);
            if (connection == null) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }
            String data = null;
            try (InputStream inputStream = connection.getInputStream()) {
                if (inputStream == null) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // available() only sets the initial capacity, and readLine drops line breaks from
                // the reply.
                StringBuilder sb = new StringBuilder(inputStream.available());
                String line;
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
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                // A null reply to either request shows an error and calls openInvoicesForApproval.
                ConsultationProcessActivity.this.openInvoicesForApproval();
            } else {
                if (answerSent) {
                    Logger.info(tag, "data is: " + data);
                    // This is an exact substring test: a reply containing "<answer>ok</answer>"
                    // fails it because of the case. Both branches then call
                    // openPendingConsultations and differ only in the toast.
                    if (data.contains("<answer>OK</answer>")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.consultation_answered_success), Toast.LENGTH_LONG).show();
                        ConsultationProcessActivity.this.openPendingConsultations();
                    } else {
                        // something unexpected
                        Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                        ConsultationProcessActivity.this.openPendingConsultations();
                    }
                } else {
                    // The form HTML is rendered with the app's assets as the base for relative
                    // links.
                    webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
                }
            }
        }
    }
}
