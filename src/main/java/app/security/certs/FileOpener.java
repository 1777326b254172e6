/*
 * Opens a local file or a directory in another app by sending ACTION_VIEW intents from the given
 * activity. For files, the MIME type is chosen from the path's extension.
 */
package app.security.certs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.lang.reflect.Method;

public class FileOpener {

    private static final String TAG = FileOpener.class.getSimpleName();

    public static void openFile(String path, Activity activity) {
        try{
            // The StrictMode method is looked up by name at runtime. If it is missing or the call
            // fails, the error is only logged and the file is still opened.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch(Exception e) {
            Logger.error(TAG, "It was not possible to disable death on file URI exposure", e);
        }

        int dotIndex = path.lastIndexOf(".");
        String extension = dotIndex >= 0 ? path.substring(dotIndex) : "";

        Intent openFile = new Intent(Intent.ACTION_VIEW);

        String type = "*/*";
        if (extension.contains("png") ||
                extension.contains("jpg") ||
                extension.contains("jpeg") ||
                extension.contains("gif") ||
                extension.contains("bmp")) {
            type = "image/*";
        } else if (extension.contains("pdf")) {
            type = "application/pdf";
        }

        openFile.setDataAndType(Uri.parse("file://" + path), type);
        openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(openFile);
    }

    public static void openDirectory(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only a MIME type is set, with no data URI, so the receiving app decides which directory
        // to show.
        intent.setType("vnd.android.document/directory");
        activity.startActivity(intent);
    }
}
