/*
 * Keeps all session state in the default shared preferences: the server url, a generated instance
 * id, the user and organization as JSON, and the PIN flags. The sign-in services call
 * createSession, and screens ask isUserLoggedIn, isPinSetupNeeded and isPinRequired. markActivity
 * records a time that clearActivityTimer later measures against the five-minute timeout to drop
 * PinVerified. clearSession removes the user, domain and PIN values but keeps the server url and
 * instance id.
 */
package nl.obtanex.android.approval.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.model.Domain;
import app.model.User;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.session.LoginSSOActivity;

/**
 * One per process. Keeps the signed-in user, the server and the PIN state in the default shared
 * preferences, so that it outlives the activities.
 */
public class SessionManager {

    /* Time after the last pause from which the PIN must be entered again. */
    private static final long SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000;
    private static final String DEFAULT_SERVER_URL = "https://server.example/";

    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Any context may be passed in, because only its application context is kept. A new instance
     * is built only when the application context differs from the stored one.
     */
    public static synchronized SessionManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new SessionManager(application);
        }
        return instance;
    }

    public String getServerUrl() {
        return preferences.getString("ServerUrl", DEFAULT_SERVER_URL);
    }

    public void setServerUrl(String serverUrl) {
        if (serverUrl == null) {
            preferences.edit().remove("ServerUrl").apply();
        } else {
            preferences.edit().putString("ServerUrl", serverUrl).apply();
        }
    }

    /**
     * A new list for every request, starting with the session id.
     */
    public List<Pair<String, String>> getBaseParameters() {
        List<Pair<String, String>> params = new ArrayList<>();
        User user = getUser();
        params.add(new Pair<>("SessionID", user == null ? null : user.getSessionId()));
        return params;
    }

    /**
     * synchronized so that two first calls cannot each generate and store a different UUID;
     * clearSession leaves the id in place.
     */
    public synchronized String getInstanceId() {
        String instanceId = preferences.getString("InstanceID", null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            preferences.edit().putString("InstanceID", instanceId).apply();
        }
        return instanceId;
    }

    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Stores the user and the organization a login or get-user answer returned.
     */
    public void createSession(User user, Domain domain) {
        // apply writes to disk later, but the in-memory preferences change at once, so a getUser
        // call right after this already sees the new user.
        Gson gson = new Gson();
        preferences.edit()
                .putString("User", gson.toJson(user))
                .putString("Domain", gson.toJson(domain))
                .apply();
    }

    public User getUser() {
        // Gson returns null for a null string, so a missing User key yields null.
        return new Gson().fromJson(preferences.getString("User", null), User.class);
    }

    public Domain getOrganization() {
        return new Gson().fromJson(preferences.getString("Domain", null), Domain.class);
    }

    public boolean isUserLoggedIn() {
        User user = getUser();
        // A stored user whose session id is null or empty counts as signed out.
        return user != null && user.getSessionId() != null && !user.getSessionId().isEmpty();
    }

    public boolean isDomainPinMandatory() {
        Domain domain = getOrganization();
        return domain != null && domain.isMandatoryPin();
    }

    private boolean isPinStored() {
        return !preferences.getString(context.getString(R.string.pref_pinvalue_key), "").isEmpty();
    }

    /**
     * Needed only when the organization demands a PIN and none is stored; with no stored
     * organization it is never needed.
     */
    public boolean isPinSetupNeeded() {
        return isDomainPinMandatory() && !isPinStored();
    }

    public boolean isPinRequired() {
        // A missing PinVerified flag counts as unverified, so any stored PIN is asked for until
        // setPinVerified(true).
        return isPinStored() && !preferences.getBoolean("PinVerified", false);
    }

    public void setPinVerified(boolean verified) {
        preferences.edit().putBoolean("PinVerified", verified).apply();
    }

    public void markActivity() {
        preferences.edit().putLong("LastActivityTime", System.currentTimeMillis()).apply();
    }

    /**
     * Lets the PIN verification lapse when the session timed out since the last mark.
     */
    public void clearActivityTimer() {
        // Example: a mark at 10:00:00 read at 10:05:01 is 301000 ms old, which is over 300000, so
        // PinVerified becomes false. A mark of 0 means none was taken and changes nothing. The
        // mark is removed in both cases, so a second call without a new mark never drops the flag.
        long mark = preferences.getLong("LastActivityTime", 0);
        SharedPreferences.Editor editor = preferences.edit().remove("LastActivityTime");
        if (mark != 0 && System.currentTimeMillis() - mark > SESSION_TIMEOUT_MILLIS) {
            editor.putBoolean("PinVerified", false);
        }
        editor.apply();
    }

    public void clearSession() {
        preferences.edit()
                .remove("User")
                .remove("Domain")
                .remove(context.getString(R.string.pref_pinvalue_key))
                .remove(context.getString(R.string.pref_pinattemps_key))
                .remove("PinVerified")
                .apply();
    }

    public void logout() {
        clearSession();
        // Started from the application context, which requires NEW_TASK; CLEAR_TASK drops every
        // screen of the old session.
        Intent intent = new Intent(context, LoginSSOActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
