/*
 * open drives an activity through creation, start and resume. next takes the intent a screen just
 * started, checks its target class and opens it. The dialog helpers read and press the latest
 * dialog, whichever AlertDialog class it is.
 */
package nl.obtanex.android.approval;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the screens the app starts and answers its dialogs, as the system and the user do.
 */
public final class Screens {

    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen the last action started, which must be of this type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // When nothing was started, the null intent fails here with a NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        // null when no dialog has been shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void press(int button) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        // Idling runs the work that the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
