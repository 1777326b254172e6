/*
 * Builds the signed-in state that tests start from. session stores a fixed user and domain through
 * SessionManager.createSession and returns the manager that later assertions query. withPin adds a
 * stored, verified PIN on top of that session. signInPage talks to the server's sign-in page over
 * plain HTTP rather than through the app.
 */
package nl.obtanex.android.approval;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.model.Domain;
import app.model.User;
import nl.obtanex.android.approval.session.SessionManager;

/**
 * Puts the app in the state a sign-in leaves it in, for the tests of the screens behind it.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /**
     * mandatoryPin becomes the domain's last constructor argument. Passing true makes MainActivity
     * route to PIN setup, as MainActivityTest checks.
     */
    public static SessionManager session(boolean mandatoryPin) {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager session = SessionManager.getInstance(context);
        // The user's domain id equals the domain's id, so the two objects describe one
        // organization.
        session.createSession(
                new User("u-1", "", "Anna", "Jansen", "-", "anna@acme.example", "d-1", "anna", null, "S-1"),
                new Domain("d-1", "acme", "Acme", "Acme Ltd", mandatoryPin));
        return session;
    }

    /**
     * Plays the browser on the server's sign-in page: fills in the form and returns the link the
     * page ends on.
     */
    public static String signInPage(String page, String login, String password, String organization) throws IOException {
        // The form page is fetched and its body drained before posting, so the submission follows
        // a completed page load; the content itself is not used.
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        try (InputStream in = form.getInputStream()) {
            in.readAllBytes();
        }
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay visible here; that
        // header is the link the app would receive. Any other status yields null.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("login=" + login + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&organization=" + organization).getBytes(StandardCharsets.UTF_8));
        }
        return post.getResponseCode() == 302 ? post.getHeaderField("Location") : null;
    }

    /** Signed in, with a PIN stored and verified. */
    public static SessionManager withPin(String pin) {
        SessionManager session = session(false);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the PIN is in place before the next screen reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_pinvalue_key), pin)
                .commit();
        session.setPinVerified(true);
        return session;
    }
}
