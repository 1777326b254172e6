/*
 * Reads the HTML the app passes to loadDataWithBaseURL and finds a bridge call in a link. The
 * call's arguments are rebuilt: quoted literals are unescaped, and each field read takes the next
 * typed value. The call is then made by reflection on the object registered under the bridge name.
 * Every wait goes through await, which idles the main looper between polls.
 */
package nl.obtanex.android.approval;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric's WebView runs no page script: this plays the page. It waits for what the app loads
 * from the server and calls the bridge methods that the page's links call, with the values the
 * page holds.
 */
public final class Pages {

    /**
     * Group 1 is a single-quoted literal that may contain escaped characters; group 2 is the id of
     * a field whose value the page reads.
     */
    private static final Pattern ARGUMENT = Pattern.compile(
            "'((?:\\\\.|[^'\\\\])*)'|document\\.getElementById\\('(\\w+)'\\)\\.value");

    private Pages() {
    }

    /** The WebView of a list or of another screen. */
    public static WebView web(Activity activity) {
        WebView list = activity.findViewById(R.id.scroll_web_view);
        return list != null ? list : activity.findViewById(R.id.web_view);
    }

    /** The start of the table row holding this number, or null. */
    public static String row(String page, String number) {
        int at = page.indexOf(">" + number + "<");
        // Example: in the page <tr class=x><td>42</td>, row(page, "42") finds >42< and returns
        // from the last <tr before it up to that >, here <tr class=x><td.
        return at < 0 ? null : page.substring(page.lastIndexOf("<tr", at), at);
    }

    /** Runs the main looper until the condition holds, while the app's tasks talk to the server. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 polls 20 ms apart, about ten seconds of sleep in all, before the test fails.
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for the page the app loads into the WebView and returns its HTML. */
    public static String page(WebView webView) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // Returns at once if any page was already loaded.
        await(() -> shadow.getLastLoadDataWithBaseURL() != null);
        return shadow.getLastLoadDataWithBaseURL().data;
    }

    /** Runs the action and waits for the page it makes the app load. */
    public static String pageAfter(WebView webView, Runnable action) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // Compared by identity, so a reload of identical HTML still counts as a new page.
        Object before = shadow.getLastLoadDataWithBaseURL();
        action.run();
        await(() -> shadow.getLastLoadDataWithBaseURL() != before);
        return shadow.getLastLoadDataWithBaseURL().data;
    }

    /**
     * Calls the first bridge call of the page that starts with the given one, as its link does.
     * Values the page reads from its fields are the typed ones, in order.
     */
    public static void click(WebView webView, String call, String... typed) throws Exception {
        call(webView, call, arguments(webView, call, typed));
    }

    /** Clicks as {@link #click} does, with the call made on a thread of its own, as the WebView makes it. */
    public static void clickOnBridgeThread(WebView webView, String call, String... typed) throws Exception {
        Object[] values = arguments(webView, call, typed);
        FutureTask<Void> bridge = new FutureTask<>(() -> {
            call(webView, call, values);
            return null;
        });
        new Thread(bridge).start();
        // get waits for the bridge thread and rethrows its failure inside ExecutionException; the
        // idle then runs what the bridge posted to the main thread.
        bridge.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object[] arguments(WebView webView, String call, String... typed) throws Exception {
        String html = page(webView);
        int start = html.indexOf(call + "(");
        assertTrue("no " + call + " on the page", start >= 0);
        // Takes the text from the call's opening parenthesis to the first )" after it, where the
        // link's attribute ends.
        String arguments = html.substring(start + call.length() + 1, html.indexOf(")\"", start));
        List<Object> values = new ArrayList<>();
        int field = 0;
        Matcher matcher = ARGUMENT.matcher(arguments);
        while (matcher.find()) {
            // Literals are unescaped in reverse of the page's quoting: \' becomes ', a double
            // backslash becomes one, and &amp; becomes &. typed must hold at least as many values
            // as the call has field reads.
            values.add(matcher.group(1) != null
                    ? matcher.group(1).replace("\\'", "'").replace("\\\\", "\\").replace("&amp;", "&") : typed[field++]);
        }
        return values.toArray();
    }

    /** Calls a bridge method with these values, as a page script would. */
    public static void call(WebView webView, String call, Object... values) throws Exception {
        String[] parts = call.split("\\.");
        Object bridge = shadowOf(webView).getJavascriptInterface(parts[0]);
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            // Takes the first declared method with this name and argument count, so overloads with
            // the same count cannot be told apart.
            if (method.getName().equals(parts[1]) && method.getParameterCount() == values.length) {
                method.setAccessible(true);
                method.invoke(bridge, values);
                return;
            }
        }
        fail("no bridge method " + call);
    }
}
