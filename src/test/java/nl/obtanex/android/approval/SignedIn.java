package nl.obtanex.android.approval;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import app.model.Domain;
import app.model.User;
import nl.obtanex.android.approval.session.SessionManager;

/**
 * Puts the app in the state a sign-in leaves it in, for the tests of the screens behind it.
 */
public final class SignedIn {

    private SignedIn() {
    }

    public static SessionManager session(boolean mandatoryPin) {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager session = SessionManager.getInstance(context);
        session.createSession(
                new User("u-1", "", "Anna", "Jansen", "-", "anna@acme.example", "d-1", "anna", null, "S-1"),
                new Domain("d-1", "acme", "Acme", "Acme Ltd", mandatoryPin));
        return session;
    }

    /** Signed in, with a PIN stored and verified. */
    public static SessionManager withPin(String pin) {
        SessionManager session = session(false);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_pinvalue_key), pin)
                .commit();
        session.setPinVerified(true);
        return session;
    }
}
