package app.security.certs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Intent opened(String path) {
        FileOpener.openFile(path, activity);
        // Takes the intent this call just started off the queue, so each assertion sees its own
        // intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openFileTakesItsTypeFromTheExtension() {
        Intent pdf = opened("/sdcard/Download/Acmeco/Invoices/F-1/invoice.pdf");
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The path becomes a file-scheme uri unchanged.
        assertEquals("file:///sdcard/Download/Acmeco/Invoices/F-1/invoice.pdf", pdf.getDataString());
        assertEquals("application/pdf", pdf.getType());

        assertEquals("image/*", opened("/sdcard/scan.jpeg").getType());
        assertEquals("*/*", opened("/sdcard/sheet.xlsx").getType());
        assertEquals("*/*", opened("/sdcard/README").getType());
    }

    @Test
    public void openDirectoryAsksForAFolderView() {
        FileOpener.openDirectory(activity);

        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        assertEquals("vnd.android.document/directory", folder.getType());
    }
}
