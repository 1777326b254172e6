/*
 * Runs service work synchronously on the test thread. logIn builds LoginService and calls
 * onHandleIntent directly. runStartedBy takes the next service intent an activity started,
 * resolves its class, runs it the same way and then idles the main looper.
 */
package nl.obtanex.android.approval.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part that Robolectric leaves out: runs the service an activity started, then
 * delivers what it broadcast.
 */
public final class Services {

    private Services() {
    }

    /** Signs in on the stand-in server as the login screen does. */
    public static void logIn(String login, String password, String organization) {
        // The organization goes in under the "DomainName" extra, next to "Login" and "Password".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginService.class)
                .putExtra("Login", login).putExtra("Password", password).putExtra("DomainName", organization);
        // Calling onHandleIntent after create() runs the work on the caller's thread, skipping
        // onStartCommand and any worker thread.
        Robolectric.buildService(LoginService.class, intent).create().get().onHandleIntent(intent);
    }

    public static void runStartedBy(Activity activity) throws ClassNotFoundException {
        // Takes the oldest queued service start, so each call consumes one; with none queued,
        // intent is null and getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedService();
        Class<? extends UserValidationService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(UserValidationService.class);
        Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
        // Idling runs work the service left on the main looper, such as broadcast receivers,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
