/*
 * Lets the user pick or create a person to add to a consultation, using a WebView page that talks
 * back to the activity through a JavaScript bridge. On start it takes the already selected users
 * from the calling intent and posts an AddUser request to the consultations endpoint. UserLoadTask
 * routes each server response: HTML replaces the page, a user record is passed to the page's
 * addUser script, and an e-mail error shows a dialog. The page calls the bridge to search or
 * create users, which sends new requests through the same task. Choosing a user, or going back,
 * returns the selection list to the caller as the activity result.
 */
package nl.obtanex.android.approval.activity.consultations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import app.security.certs.HttpClient;
import app.security.certs.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.WebViewActivity;

public class ConsultationAddUserActivity extends WebViewActivity {

    private final String tag = ConsultationAddUserActivity.class.getSimpleName();
    /**
     * Selected users handed in by the caller; addUser appends to it, and it is sent back in the
     * result intent both on back navigation and after a user is chosen.
     */
    ArrayList<Person> selectedUsers;
    private WebView webView;
    private String objectUuid, objectType;

    /**
     * Both arguments are string resource ids; the dialog has only an OK button, which just closes
     * it.
     */
    private void showAlert(final int alertTag, final int messageTag) {
        // Bridge calls arrive on a WebView thread, and a dialog must be built on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ConsultationAddUserActivity.this);
                builder.setTitle(getString(alertTag))
                        .setMessage(getString(messageTag))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Only "PROCUREMENT", in any letter case, opens requisitions; every other value, null included
     * since equalsIgnoreCase(null) is false, opens invoices.
     */
    private void openByObjectType(String objectType){
        if("PROCUREMENT".equalsIgnoreCase(objectType)){
            openRequisitionsForApproval();
        }else{
            openInvoicesForApproval();
        }
    }

    /**
     * Adds the AddUser flag and the object id to the session's base parameters and starts a
     * UserLoadTask; its response fills the page in onPostExecute.
     */
    private void sendAddUserRequest() {
        final List<Pair<String, String>> params = sessionManager.getBaseParameters();
        params.add(new Pair<>("AddUser", "AddUser"));
        params.add(new Pair<>("ObjectUUID", objectUuid));

        String paramsString;
        final HttpClient httpClient = new HttpClient();
        try {
            paramsString = httpClient.buildQueryString(params);
            (new UserLoadTask()).execute(paramsString);
        } catch (final UnsupportedEncodingException ex) {
            Logger.error(tag, "Error encoding parameters", ex);
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openByObjectType(objectType);
        }

    }

    /**
     * Hands the current selection back as RESULT_OK, so users added before pressing back are kept
     * by the caller.
     */
    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(getApplicationContext(), ConsultationCreateActivity.class)
                .putExtra("ObjectType", "INVOICING");

        final Bundle mBundle = new Bundle();
        mBundle.putParcelableArrayList("userList", selectedUsers);
        intent.putExtra("userBundle", mBundle);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Bundle mBundle = intent.getBundleExtra("userBundle");
        // Expects the caller to pass a "userBundle" bundle holding "userList"; the later add and
        // search code iterates and appends to this list.
        selectedUsers = mBundle.getParcelableArrayList("userList");

        // Both fall back to null when not found; a null object type later sends failures to the
        // invoice list.
        objectType = getStringArg(savedInstanceState, "ObjectType", null);
        objectUuid = getStringArg(savedInstanceState, "ObjectUUID", null);

        setupToolbar(getString(R.string.consultation_add_user));

        webView = findViewById(R.id.web_view);
        final WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);

        // The page's script calls addUser, createUser and searchEsizeUser through the name
        // "AndroidDetails".
        webView.addJavascriptInterface(new UserJsBridge(getApplicationContext()), "AndroidDetails");

        Logger.info(tag, "Mandatory values 'mObjectId' found in Intent");
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        // The loading panel shown above stays visible until UserLoadTask.onPostExecute hides it.
        sendAddUserRequest();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Posts one encoded query string to the ViewMobile-Consultations endpoint off the main thread
     * and chooses in onPostExecute how to show the reply.
     */
    private class UserLoadTask extends AsyncTask<String, Void, String> {
        private final String TAG = UserLoadTask.class.getSimpleName();

        // escapes a value for use inside a single-quoted JavaScript string
        private String escapeJs(String value) {
            if (value == null) {
                return null;
            }
            // Backslashes are doubled first so the ones added before quotes are not doubled again;
            // for example it's becomes it\'s, and a\b becomes a\\b.
            return value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
        }

        /**
         * The user object must have uuid, firstName and lastName members; each is escaped so it
         * fits inside the quoted arguments of the page's addUser call, which is run on the
         * WebView's own thread via post.
         */
        private void showUserInWebView(String response){
            JsonObject jsonResponse = parseResponse(response);
            final String uuid = escapeJs(jsonResponse.get("uuid").getAsString());
            final String firstName = escapeJs(jsonResponse.get("firstName").getAsString());
            final String lastName = escapeJs(jsonResponse.get("lastName").getAsString());

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:addUser('" + uuid + "', '" + firstName + "', '" + lastName + "');");
                }
            });
        }

        /**
         * "EmailAddressExists" is checked before "EmailAddressInvalid"; a reply containing neither
         * still gets an alert, with the self-mail message.
         */
        private void showErrorMessage(String response){
            if(response.contains("EmailAddressExists")){
                showAlert(R.string.consultation_create_user_error_title, R.string.consultation_create_error_mail_exists);
            }else if(response.contains("EmailAddressInvalid")){
                showAlert(R.string.consultation_create_user_error_title, R.string.consultation_create_error_mail_not_accessible);
            }else{
                showAlert(R.string.consultation_create_user_error_title, R.string.consultation_create_error_self_mail);
            }
        }

        private JsonObject parseResponse(String response){
            JsonParser parser = new JsonParser();
            // The reply is trimmed before parsing, and only the nested "NonEsizeUser" object is
            // returned.
            return parser.parse(response.trim()).getAsJsonObject().getAsJsonObject("NonEsizeUser");
        }

        @Override
        protected String doInBackground(final String... params) {
            Logger.info(TAG, "params list: " + params[0]);
            // Only params[0] is read; any further arguments given to execute are ignored.
            final String urlString = sessionManager.getServerUrl() + "ViewMobile-Consultations";

            final HttpClient httpClient = new HttpClient();

            final URLConnection urlConnection = httpClient.openConnection(urlString, params[0]);

            // A null result from here, a missing stream or an IOException all reach onPostExecute
            // as null, which leads to the error path.
            if (null == urlConnection) {
                Logger.warn(TAG, "urlConnection was null");
                return null;
            }
            String data = null;
            try (final InputStream inputStream = urlConnection.getInputStream()) {
                if (inputStream == null) {
                    Logger.warn(TAG, "inputStream was null");
                    return null;
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // available() only sizes the builder's initial capacity; the loop below still
                // reads to the end of the stream.
                final StringBuilder jsonString = new StringBuilder(inputStream.available());
                String line;

                // readLine strips line terminators, so the lines are joined with no newlines
                // between them.
                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }
                data = jsonString.toString();
                Logger.info(TAG, "data: " + data);
                reader.close();
            } catch (final IOException e) {
                Logger.error(TAG, "error getting data from server", e);
            }
            return data;
        }

        @Override
        protected void onPostExecute(final String data) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            if (data == null) {
                // on failure, go back to the approval list for this object type
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openByObjectType(objectType);
            } else if(data.contains("NonEsizeUser")) {
                showUserInWebView(data);
            } else if(data.contains("ERROR_Email")) {
                showErrorMessage(data);
            } else{
                // Any other reply is taken as HTML; the asset base URL lets relative references in
                // it load from the app's bundled assets.
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }

    private class UserJsBridge {
        private final String TAG = UserJsBridge.class.getSimpleName();

        UserJsBridge(final Context context) {
        }

        /**
         * Adds the three form fields and the CreateNonEsizeUser flag to the session's base
         * parameters.
         */
        private List<Pair<String,String>> buildCreateUserParams(String firstName, String lastName, String emailAddress){
            final List<Pair<String, String>> params = sessionManager.getBaseParameters();
            params.add(new Pair<>("NonEsizeForm_FirstName", firstName));
            params.add(new Pair<>("NonEsizeForm_LastName", lastName));
            params.add(new Pair<>("NonEsizeForm_EmailID", emailAddress));
            params.add(new Pair<>("CreateNonEsizeUser", "CreateNonEsizeUser"));
            return params;
        }

        private List<Pair<String,String>> buildSearchParams(String searchTerm){
            final List<Pair<String, String>> params = sessionManager.getBaseParameters();
            // The term is HTML-escaped before it is added, on top of the query-string encoding
            // done in sendParams.
            params.add(new Pair<>("SearchTerm", StringEscapeUtils.escapeHtml4(searchTerm)));
            params.add(new Pair<>("UserSearch", "UserSearch"));
            params.add(new Pair<>("ObjectUUID", objectUuid));

            List<String> uuidList = new ArrayList<>();
            for(Person user : selectedUsers){
                uuidList.add(user.getUuid());
            }
            // Sends the ids of the users already chosen as one comma-separated value, for example
            // "a1,b2"; an empty selection gives an empty string.
            params.add(new Pair<>("ConsultationUserList", TextUtils.join(",", uuidList)));
            return params;
        }

        /**
         * Must run on the main thread, since it changes a view and starts an AsyncTask; encoding
         * failure leaves the screen for the approval list.
         */
        private void sendParams(List<Pair<String, String>> params){
            String paramsString;
            HttpClient httpClient = new HttpClient();
            try {
                paramsString = httpClient.buildQueryString(params);
                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                (new UserLoadTask()).execute(paramsString, "CreateNonEsizeUser");
            } catch (final UnsupportedEncodingException ex) {
                Logger.error(TAG, "Error encoding parameters", ex);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openByObjectType(objectType);
            }
        }

        // shows an alert and returns true when the search term is missing, too short or has invalid characters
        private boolean isInvalidSearchTerm(String searchTerm){
            int errorMessage;
            // A term needs at least two characters and may only hold ASCII letters, the Latin-1
            // accented letters (the ranges skip × and ÷), digits, underscore, space and hyphen;
            // "Jo" passes, "J" fails as too short and "a@b" fails on format.
            if(!StringUtils.isBlank(searchTerm) && searchTerm.length() >= 2){
                if (searchTerm.matches("^[A-Za-zÀ-ÖØ-öø-ÿ0-9_ -]*$")) {
                    return false;
                }
                errorMessage = R.string.consultation_search_term_wrong_format;
            } else {
                errorMessage = R.string.consultation_search_term_required;
            }
            showAlert(R.string.consultation_search_message, errorMessage);
            return true;
        }

        /**
         * A user already in the list is not added again and a toast is shown instead; in both
         * cases the selection is returned and the activity closes.
         */
        @JavascriptInterface
        public void addUser(String uuid, String firstName, String lastName){
            Person user = new Person(uuid, firstName, lastName);
            // The duplicate test relies on Person's equals.
            if(!selectedUsers.contains(user)){
                selectedUsers.add(user);
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.consultation_duplicated_user_message), Toast.LENGTH_LONG).show();
            }
            final Intent intent = new Intent(getApplicationContext(), ConsultationCreateActivity.class)
                    .putExtra("ObjectType", "INVOICING");

            final Bundle mBundle = new Bundle();
            mBundle.putParcelableArrayList("userList", selectedUsers);
            intent.putExtra("userBundle", mBundle);
            setResult(RESULT_OK, intent);
            ConsultationAddUserActivity.this.finish();
        }

        /**
         * Checks run in order (all fields filled, allowed characters in both names, e-mail
         * pattern) and the first failure shows its alert and stops.
         */
        @JavascriptInterface
        public void createUser(final String firstName, final String lastName, final String emailAddress ){
            if(StringUtils.isBlank(firstName) || StringUtils.isBlank(lastName) || StringUtils.isBlank(emailAddress)){
                showAlert(R.string.consultation_create_user_error_title, R.string.consultation_search_message);
                return;
            }
            // Validate if first and last names have valid chars
            boolean validNames = firstName.matches("^[A-Za-zÀ-ÖØ-öø-ÿ0-9_ -]*$") &&
                    lastName.matches("^[A-Za-zÀ-ÖØ-öø-ÿ0-9_ -]*$");
            if(!validNames){
                showAlert(R.string.consultation_create_user_error_title, R.string.consultation_create_user_error_message);
                return;
            }

            // Validate email format
            boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
            if(!validEmail){
                showAlert(R.string.consultation_create_user_error_title, R.string.consultation_create_user_error_mail);
                return;
            }
            // The request is posted to the main looper because sendParams touches views and starts
            // the task.
            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Pair<String,String>> params = buildCreateUserParams(firstName, lastName, emailAddress);
                    sendParams(params);
                }
            });
        }

        @JavascriptInterface
        public void searchEsizeUser(final String uuid, final String searchTerm) {
            Logger.info(TAG, uuid + " - " + searchTerm);
            // Calls for any object other than the one this screen was opened for are logged and
            // dropped.
            if(!objectUuid.equals(uuid)){
                Logger.info(TAG,  "Uuid does not match current objectId");
                return;
            }

            if(isInvalidSearchTerm(searchTerm)){
                return;
            }
            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Pair<String,String>> params = buildSearchParams(searchTerm);
                    sendParams(params);
                }
            });
        }
    }

}
