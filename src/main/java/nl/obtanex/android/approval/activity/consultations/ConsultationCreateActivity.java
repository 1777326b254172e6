package nl.obtanex.android.approval.activity.consultations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;

import app.security.certs.HttpClient;
import app.security.certs.Logger;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.WebViewActivity;

public class ConsultationCreateActivity extends WebViewActivity {
    private final String tag = ConsultationCreateActivity.class.getSimpleName();

    String objectUuid;
    private String objectType;
    private WebView webView;
    private ArrayList<Person> selectedUsers;
    private boolean sendPending = false;

    class CreateConsultationJsBridge {
        final String tag = CreateConsultationJsBridge.class.getSimpleName();

        // reference to the enclosing activity, used by the confirmation dialog classes
        final ConsultationCreateActivity activity = ConsultationCreateActivity.this;

        CreateConsultationJsBridge(Context context) {
        }

        @JavascriptInterface
        public void sendConsultationRequest(String objectUuid, String message) {
            Logger.info(tag, objectUuid + " - " + message);
            if (!ConsultationCreateActivity.this.objectUuid.equals(objectUuid)) {
                Logger.info(tag, "Uuid does not match current objectId");
                return;
            }

            if (StringUtils.isBlank(message)) {
                showMessageDialog(R.string.consultation_dialog_message_title, R.string.consultation_dialog_message_description);
                // no message: don't send
                return;
            }

            if (null == selectedUsers || selectedUsers.isEmpty()) {
                showMessageDialog(R.string.consultation_dialog_no_user_title, R.string.consultation_dialog_no_user_description);
                return;
            }

            Handler uiHandler = new Handler(getApplicationContext().getMainLooper());
            uiHandler.post(new ConfirmSendRunnable(this, message));
        }

        @JavascriptInterface
        public void removeUser(String uuid) {
            Iterator<Person> personIterator = selectedUsers.iterator();
            while (personIterator.hasNext()) {
                Person p = personIterator.next();
                if (p.getUuid().equals(uuid)) {
                    personIterator.remove();
                    refreshUserList();
                }
            }
        }

        @JavascriptInterface
        public void showAddUserDialog() {

            selectedUsers = (selectedUsers == null) ? new ArrayList<>() : selectedUsers;

            Intent userIntent = new Intent(getApplicationContext(), ConsultationAddUserActivity.class);
            Bundle userBundle = new Bundle();
            userBundle.putParcelableArrayList("userList", selectedUsers);
            userIntent.putExtra("userBundle", userBundle);
            userIntent.putExtra("ObjectType", objectType);
            userIntent.putExtra("ObjectUUID", objectUuid);

            startActivityForResult(userIntent, 1);
        }

        private void showMessageDialog(int titleResource, int messageResource) {
            // Called from the bridge thread; the dialog is built and shown on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConsultationCreateActivity.this);
                    dialogBuilder.setTitle(getString(titleResource))
                            .setMessage(getString(messageResource))
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });

                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                }
            });
        }

        final void sendConsultation(List<Pair<String, String>> paramsList) {

            HttpClient httpClient = new HttpClient();

            try {
                String queryString = httpClient.buildQueryString(paramsList);

                sendPending = true;

                // show loading panel
                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

                SubmitConsultationTask submitTask = new SubmitConsultationTask();
                submitTask.execute(queryString);

            } catch (UnsupportedEncodingException e) {
                Logger.error(tag, "Error encoding parameters", e);
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG);
                toast.show();
                navigateBack(objectType);
            }
        }

        final List<Pair<String, String>> buildSendParams(String message) {
            List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
            paramsList.add(new Pair<>("SendConsultation", "SendConsultation"));
            paramsList.add(new Pair<>("ObjectType", objectType));
            paramsList.add(new Pair<>("ObjectUUID", objectUuid));
            paramsList.add(new Pair<>("Message", message));

            for (Person p : selectedUsers) {
                paramsList.add(new Pair<>("SelectedUserUUID", p.getUuid()));
            }
            return paramsList;
        }
    }

    private void requestCreateForm() {
        List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
        paramsList.add(new Pair<>("CreateConsultation", "CreateConsultation"));
        paramsList.add(new Pair<>("ObjectUUID", objectUuid));

        HttpClient httpClient = new HttpClient();

        try {
            String queryString = httpClient.buildQueryString(paramsList);

            SubmitConsultationTask submitTask = new SubmitConsultationTask();
            submitTask.execute(queryString);

        } catch (UnsupportedEncodingException e) {
            Logger.error(tag, "Error encoding parameters", e);
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG);
            toast.show();
            navigateBack(objectType);
        }
    }

    private class SubmitConsultationTask extends AsyncTask<String, Void, String> {
        private final String tag = SubmitConsultationTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {

            Logger.info(tag, "params list: " + params[0]);

            HttpClient httpClient = new HttpClient();
            URLConnection connection = httpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Consultations", params[0]);

            if (null == connection) {
                Logger.warn(tag, "urlConnection was null");
                return null;
            }

            String data = null;
            try (InputStream in = connection.getInputStream()) {

                if (null == in) {
                    Logger.warn(tag, "inputStream was null");
                    return null;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder(in.available());
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                data = sb.toString();
                Logger.info(tag, "data: " + data);

                reader.close();

            } catch (IOException e) {
                Logger.warn(tag, "error getting data from server");
            }

            return data;
        }

        @Override
        protected void onPostExecute(String data) {

            // hide loading panel
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            if (null == data) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG);
                toast.show();
                navigateBack(objectType);
                return;
            }

            if (sendPending) {

                Logger.info(tag, "data is: " + data);

                if (data.contains("<consultationSend>OK</consultationSend>")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.consultation_send_success), Toast.LENGTH_LONG);
                    toast.show();
                    navigateBack(objectType);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG);
                    toast.show();
                    navigateBack(objectType);
                }

            } else {
                // show webView
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }

    private void navigateBack(String type) {
        if ("PROCUREMENT".equalsIgnoreCase(type)) {
            openRequisitionsForApproval();
        } else {
            openInvoicesForApproval();
        }
    }

    private void refreshUserList() {
        Gson gson = new Gson();
        final String encodedUsers = escapeForJsString(gson.toJson(selectedUsers));
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:displayUserList('" + encodedUsers + "');");
            }
        });
    }

    private static String escapeForJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\u0027")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Pair<String, String>> paramsList = sessionManager.getBaseParameters();
        paramsList.add(new Pair<>("CreateConsultation", "CreateConsultation"));
        paramsList.add(new Pair<>("ObjectUUID", objectUuid));

        // refresh list of users
        Bundle userBundle = data.getBundleExtra("userBundle");
        selectedUsers = userBundle.getParcelableArrayList("userList");

        refreshUserList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar(getString(R.string.consultation_create_title));

        webView = findViewById(R.id.web_view);

        //Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.addJavascriptInterface(new CreateConsultationJsBridge(getApplicationContext()), "AndroidProcess");

        objectUuid = getStringArg(savedInstanceState, "ObjectUUID", null);
        objectType = getStringArg(savedInstanceState, "ObjectType", null);

        if (StringUtils.isBlank(objectUuid)) {
            Logger.info(tag, "Mandatory values 'mObjectId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            navigateBack(objectType);
            return;
        }

        Logger.info(tag, "Mandatory values 'mObjectId' found in Intent");
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        requestCreateForm();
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
        savedInstanceState.putString("ObjectUUID", objectUuid);
    }
}
