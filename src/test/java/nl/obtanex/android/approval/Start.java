/*
 * Drives the app from its launcher screen without a device. follow drains the application's queue
 * of started intents and builds each named activity in turn. print walks the final screen's view
 * tree, writing its visible texts and any WebView HTML flattened to indented lines. When the chain
 * ends at sign-in, the link returned by SignedIn.signInPage reaches GetUserActivity as a VIEW
 * intent, and the chain is followed again from there.
 */
package nl.obtanex.android.approval;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import nl.obtanex.android.approval.activity.MainActivity;
import nl.obtanex.android.approval.activity.session.GetUserActivity;
import nl.obtanex.android.approval.activity.session.LoginSSOActivity;
import nl.obtanex.android.approval.service.Services;

/**
 * The start of the app here: Robolectric plays the device, launches MainActivity, follows the
 * screens it opens and prints the one it lands on. On the sign-in screen it plays the browser
 * too: it signs in as anna of Acme on the stand-in server's sign-in page and opens the link that
 * page ends on. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // setup has already run create, start and resume, so MainActivity's first redirect is
        // queued by the time follow reads it.
        Activity screen = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        print(screen);
        if (screen instanceof LoginSSOActivity) {
            screen.findViewById(R.id.sso_login_button).performClick();
            // The browser intent is read from the screen's own shadow. follow would stop at it
            // anyway, because it names no component.
            String page = shadowOf(screen).getNextStartedActivity().getDataString();
            System.out.println("Browser: " + page + " (signing in as anna of Acme)");
            String link = SignedIn.signInPage(page, "anna", "anna123", "Acme");
            Activity getUser = Robolectric.buildActivity(GetUserActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            Services.runStartedBy(getUser);
            print(follow(getUser));
        }
    }

    /**
     * Each queued intent is used to build its activity, so extras arrive as they would on a
     * device. The loop stops at an empty queue or an intent without a component. A class name that
     * does not load, or is not an activity, throws.
     */
    private static Activity follow(Activity screen) throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        return screen;
    }

    private static void print(Activity screen) throws InterruptedException {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Title: " + screen.getTitle());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) throws InterruptedException {
        // An invisible view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            ShadowWebView page = shadowOf((WebView) view);
            // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each
            // round so posted page loads can run. If nothing arrives, the WebView prints nothing.
            for (int wait = 0; wait < 200 && page.getLastLoadDataWithBaseURL() == null; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (page.getLastLoadDataWithBaseURL() != null) {
                // Head and script blocks are dropped, closing h1, tr, p and li tags become line
                // breaks, other tags become spaces, and runs of spaces collapse. For example,
                // "<p>A</p><p>B</p>" becomes "A", a newline, then " B".
                System.out.println("  " + page.getLastLoadDataWithBaseURL().data
                        .replaceAll("<head>.*?</head>|<script.*?</script>", "").replaceAll("</(h1|tr|p|li)>", "\n  ")
                        .replaceAll("<[^>]+>", " ").replaceAll(" +", " ").trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
