/*
 * Shows one invoice as server-rendered HTML in a WebView and lets the page's JavaScript drive
 * navigation and attachment downloads through a bridge object registered as "AndroidDetails".
 * onCreate reads the invoice type and UUID through getStringArg, which is given the saved state,
 * then fetchInvoice builds a query and LoadInvoiceTask fetches the HTML off the main thread and
 * loads it into the WebView. Most bridge methods compare the UUID sent by the page with
 * invoiceUuid before starting another activity. For a download, the bridge stores the attachment
 * details in activity fields and checks storage permission on the UI thread; once permission is
 * granted, startAttachmentDownload runs DownloadAttachmentTask, which shows a blocking dialog,
 * writes the response under the public Downloads folder and reports the outcome in a dialog.
 */
package nl.obtanex.android.approval.activity.invoices;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.security.certs.FileOpener;
import app.security.certs.HttpClient;
import app.security.certs.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.WebViewActivity;

public class InvoiceDetailActivity extends WebViewActivity {

    /**
     * Identifies this activity's storage permission request in onRequestPermissionsResult; results
     * with any other code go to the superclass.
     */
    private static final int APP_PERMISSION_REQUEST_CODE = 1024;

    private final String logTag = InvoiceDetailActivity.class.getSimpleName();

    private WebView webView;
    /**
     * Set once in onCreate and written back in onSaveInstanceState; every bridge method except
     * showAttachments compares against invoiceUuid.
     */
    private String invoiceType;
    private String invoiceUuid;
    /**
     * The three attachment fields are written by the downloadAttachment bridge call and read later
     * by startAttachmentDownload and DownloadAttachmentTask, which may run after a permission
     * prompt.
     */
    private String attachmentFileName;
    private String attachmentUuid;
    private String invoiceNumber;

    public class JavascriptBridge {

        private final String logTag = JavascriptBridge.class.getSimpleName();

        /**
         * The context argument is ignored; the bridge reaches the activity through its implicit
         * outer instance.
         */
        JavascriptBridge(Context context) {}

        @JavascriptInterface
        public void goToApproveInvoice(String uuid) {
            // invoiceUuid is non-null here because onCreate returns before loading any page when
            // it is null; a null or different uuid from the page makes equals false, so the call
            // is logged and ignored.
            if(!invoiceUuid.equals(uuid)) {
                Logger.info(logTag, "Invoice uuid does not match current invoiceId");
                return;
            }
            Intent intent = new Intent(getApplicationContext(), InvoiceProcessActivity.class)
                    .putExtra("Process", "Approve")
                    .putExtra("InvoiceUUID", invoiceUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToRejectInvoice(String uuid) {
            if(!invoiceUuid.equals(uuid)) {
                Logger.info(logTag, "Invoice uuid does not match current invoiceId");
                return;
            }
            Intent intent = new Intent(getApplicationContext(), InvoiceProcessActivity.class)
                    .putExtra("Process", "Reject")
                    .putExtra("InvoiceUUID", invoiceUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToInvoiceComments(String uuid) {
            if(!invoiceUuid.equals(uuid)) {
                Logger.info(logTag, "Invoice uuid does not match current invoiceId");
                return;
            }
            Intent intent = new Intent(getApplicationContext(), InvoiceCommentActivity.class)
                    .putExtra("InvoiceUUID", invoiceUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToConsultationRequest(String uuid) {
            Logger.info(logTag, "Invoice goToConsultationRequest");
            if(!invoiceUuid.equals(uuid)) {
                Logger.info(logTag, "Invoice uuid does not match current invoiceId");
                return;
            }
            // invoiceType is sent under both INVOICE_TYPE and REQUISITION_TYPE, while the
            // on-behalf-of variant below sends only INVOICE_TYPE plus the user UUID.
            Intent intent = new Intent(getApplicationContext(), InvoiceConsultationActivity.class)
                    .putExtra("ObjectUUID", invoiceUuid).putExtra("INVOICE_TYPE", invoiceType).putExtra("REQUISITION_TYPE", invoiceType);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToConsultationRequestOnBehalfOf(String uuid, String onBehalfOfUserUuid) {
            Logger.info(logTag, "Invoice goToConsultationRequestOnBehalfOf");
            if(!invoiceUuid.equals(uuid)) {
                Logger.info(logTag, "Invoice uuid does not match current invoiceId");
                return;
            }
            Intent intent = new Intent(getApplicationContext(), InvoiceConsultationActivity.class)
                    .putExtra("OnBehalfOfUserUUID", onBehalfOfUserUuid)
                    .putExtra("ObjectUUID", invoiceUuid)
                    .putExtra("INVOICE_TYPE", invoiceType);
            startActivity(intent);
        }

        @JavascriptInterface
        public void showAttachments(String invoiceUuid, String attachmentUuid) {
            // Both values are forwarded exactly as the page passed them; the parameters shadow the
            // outer fields of the same names.
            Intent intent = new Intent(getApplicationContext(), InvoiceAttachmentActivity.class)
                    .putExtra("InvoiceUUID", invoiceUuid)
                    .putExtra("AttachmentUUID", attachmentUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void downloadAttachment(String invoiceUuid, String attachmentUuid, String attachmentFileName, String invoiceNumber) {
            // The parameters shadow the activity fields, so InvoiceDetailActivity.this is needed
            // both to compare and to store the values.
            if(!InvoiceDetailActivity.this.invoiceUuid.equals(invoiceUuid)) {
                Logger.info(logTag, "Invoice uuid does not match current invoiceId");
                return;
            }
            // Kept in fields rather than passed along because the download may only start in
            // onRequestPermissionsResult, which has no access to these arguments.
            InvoiceDetailActivity.this.attachmentUuid = attachmentUuid;
            InvoiceDetailActivity.this.attachmentFileName = attachmentFileName;
            InvoiceDetailActivity.this.invoiceNumber = invoiceNumber;
            // The permission request and the download task start on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkStoragePermission();
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(getString(R.string.invoice_detail_title));

        webView = findViewById(R.id.web_view);
        // JavaScript and the bridge are set up before any content loads, so the page's script can
        // call AndroidDetails as soon as it runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptBridge(getApplicationContext()), "AndroidDetails");

        invoiceType = getStringArg(savedInstanceState, "INVOICE_TYPE", null);
        invoiceUuid = getStringArg(savedInstanceState, "InvoiceUUID", null);

        // Without both values there is nothing to fetch, so the user is sent back to the list and
        // onCreate returns before fetchInvoice.
        if (invoiceType == null || invoiceUuid == null) {
            Logger.info(logTag, "Mandatory values 'mInvoiceType' or 'mInvoiceId' not found in Intent, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
            return;
        }

        Logger.info(logTag, "Mandatory values 'mInvoiceType' and 'mInvoiceId' found in Intent");
        // Stays visible until LoadInvoiceTask.onPostExecute hides it, whether the fetch succeeded
        // or failed.
        View loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.VISIBLE);
        fetchInvoice();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Extends the session's base parameters with a LineItems flag, the type and the UUID, encodes
     * them into a query string and hands it to LoadInvoiceTask; an encoding failure or a missing
     * value shows an error and returns to the list.
     */
    private void fetchInvoice() {
        if (invoiceUuid != null && invoiceType != null) {
            List<Pair<String, String>> params = sessionManager.getBaseParameters();
            params.add(new Pair<>("LineItems", "LineItems"));
            params.add(new Pair<>("type", invoiceType));
            params.add(new Pair<>("InvoiceUUID", invoiceUuid));

            String query;
            HttpClient httpClient = new HttpClient();
            try {
                query = httpClient.buildQueryString(params);
                new LoadInvoiceTask().execute(query);
            } catch (UnsupportedEncodingException e) {
                Logger.error(logTag, "Error encoding parameters", e);
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openInvoicesForApproval();
            }
        } else {
            Logger.info(logTag, "mandatory field 'invoiceType' or 'invoiceId' was null, returning to list");
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
        }
    }

    /**
     * Fetches the invoice HTML on a background thread and returns null on any failure, which
     * onPostExecute turns into an error toast and a return to the list.
     */
    private class LoadInvoiceTask extends AsyncTask<String, Void, String> {

        private final String logTag = LoadInvoiceTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(logTag, "params list: " + params[0]);

            HttpClient httpClient = new HttpClient();
            // The same ViewMobile-Invoices endpoint serves both the invoice page and attachment
            // downloads; only the query parameters differ.
            URLConnection urlConnection = httpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Invoices", params[0]);
            if (urlConnection == null) {
                Logger.warn(logTag, "urlConnection was null");
                return null;
            }

            String data = null;

            try (InputStream inputStream = urlConnection.getInputStream()) {
                if (inputStream == null) {
                    Logger.warn(logTag, "inputStream was null");
                    return null;
                }
                // readLine drops line terminators, so the lines are joined without newlines, e.g.
                // "<p>a</p>\n<p>b</p>" becomes "<p>a</p><p>b</p>".
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                // available() only sizes the initial buffer; the builder grows as more lines
                // arrive.
                StringBuilder stringBuilder = new StringBuilder(inputStream.available());
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                data = stringBuilder.toString();
                Logger.info(logTag, "data: " + data);
            } catch (IOException e) {
                Logger.warn(logTag, "error getting data from server");
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            View loadingPanel = findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
                openInvoicesForApproval();
            } else {
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * onPreExecute shows a non-cancelable wait dialog built in the constructor, doInBackground
     * checks the target path and writes the response to disk, and onPostExecute reports success or
     * failure; the result is the destination path, or null on any failure.
     */
    private class DownloadAttachmentTask extends AsyncTask<String, Void, String> {

        private final String logTag = LoadInvoiceTask.class.getSimpleName();
        AlertDialog.Builder dialogBuilder;
        Dialog dialog;

        private DownloadAttachmentTask() {
            dialogBuilder = new AlertDialog.Builder(InvoiceDetailActivity.this);
            dialogBuilder.setTitle(R.string.attachment_download_started);
            dialogBuilder.setMessage(R.string.attachment_download_wait_message);
            dialogBuilder.setIcon(android.R.drawable.ic_input_get);
        }

        @Override
        protected String doInBackground(String... params) {
            // Each failure path below dismisses the wait dialog before returning null, because
            // onPostExecute dismisses it only on success.
            Logger.info(logTag, "params list: " + params[0]);

            HttpClient httpClient = new HttpClient();
            URLConnection urlConnection = httpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Invoices", params[0]);
            if (urlConnection == null) {
                Logger.warn(logTag, "urlConnection was null");
                dialog.dismiss();
                return null;
            }

            String invoicesTitle = getString(R.string.menu_title_invoices);
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            String folderPath = String.format("%s/%s/%s/%s/",
                    downloadsPath, "Esize", invoicesTitle, invoiceNumber);
            String destinationPath = folderPath + attachmentFileName;

            File invoicesFolder = new File(String.format("%s/%s/%s/", downloadsPath, "Esize", invoicesTitle));
            File folder = new File(folderPath);
            try {
                // invoiceNumber and attachmentFileName come from the page, so the target is
                // checked before anything is written; e.g. file name "../x.pdf" resolves into the
                // Invoices folder instead of INV-7 and is refused.
                if (!isInsideFolder(invoicesFolder, folder, new File(destinationPath))) {
                    Logger.warn(logTag, "attachment path outside of download folder");
                    dialog.dismiss();
                    return null;
                }
            } catch (IOException e) {
                Logger.warn(logTag, "error resolving attachment path");
                dialog.dismiss();
                return null;
            }

            // If the folders cannot be created, opening the FileOutputStream fails and
            // saveResponseToFile returns null.
            if (!folder.exists()) {
                folder.mkdirs();
            }

            return saveResponseToFile(urlConnection, destinationPath);
        }

        /**
         * Compares canonical paths, so "..", "." and symbolic links are resolved first. The file
         * must lie below baseFolder plus a separator, which keeps a sibling such as "InvoicesX"
         * from matching, and its parent must be exactly folder; e.g. "sub/a.pdf" has parent
         * ".../INV-7/sub" and is refused.
         */
        private boolean isInsideFolder(File baseFolder, File folder, File file) throws IOException {
            String basePath = baseFolder.getCanonicalPath() + File.separator;
            File canonicalFile = file.getCanonicalFile();
            File parent = canonicalFile.getParentFile();
            return canonicalFile.getPath().startsWith(basePath)
                    && parent != null
                    && parent.getPath().equals(folder.getCanonicalPath());
        }

        /**
         * Streams the response body into the target file and returns destination on success or
         * null after an IOException; try-with-resources closes both streams on every path.
         */
        private String saveResponseToFile(URLConnection urlConnection, String destination) {
            File targetFile = new File(destination);


            try (InputStream inputStream = urlConnection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(targetFile);) {
                if (inputStream == null) {
                    Logger.warn(logTag, "inputStream was null");
                    dialog.dismiss();
                    return null;
                }
                // IOUtils.copy moves the body through a fixed buffer, so large attachments are
                // never held in memory whole.
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
            } catch (IOException e) {
                Logger.warn("Error trying download: ", e.getMessage());
                dialog.dismiss();
                return null;
            }
            return destination;
        }

        /**
         * A blank destination means failure. Otherwise fileName is the text after "Download" plus
         * the following separator (8 characters plus 1), e.g.
         * ".../Download/Esize/Invoices/INV-7/a.pdf" gives "Esize/Invoices/INV-7/a.pdf" for the
         * success dialog.
         */
        @Override
        protected void onPostExecute(String destination) {
            if (StringUtils.isBlank(destination)) {
                showDownloadErrorDialog();
            } else {
                // Part of the path after the "Download" folder
                String fileName = destination.substring(destination.indexOf("Download") + 8 + 1);
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), destination, Toast.LENGTH_LONG).show();
                showDownloadSuccessDialog(destination, fileName);
            }
        }

        /**
         * Runs on the main thread before doInBackground, so dialog exists before any background
         * path dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        private void showDownloadErrorDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceDetailActivity.this);
            builder.setTitle(R.string.attachment_download_error_title);
            builder.setMessage(R.string.attachment_download_error_message);
            builder.setNeutralButton("Dismiss", (dialog, which) -> {});
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }

        /**
         * Not cancelable, so the user must pick one of three buttons: view opens the saved file by
         * its full path, the negative button opens a folder view through FileOpener, and close
         * does nothing further.
         */
        private void showDownloadSuccessDialog(final String attachmentPath, final String attachmentFileName) {
            String attachmentInfo = getString(R.string.attachment_dialog_file);
            String actionInfo = getString(R.string.attachment_dialog_action);
            AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceDetailActivity.this);
            builder.setTitle(R.string.attachment_successful_download);
            builder.setMessage(String.format("%s\n%s\n\n%s", attachmentInfo, attachmentFileName, actionInfo));
            builder.setPositiveButton(R.string.attachment_view_file, (dialog, which) -> FileOpener.openFile(attachmentPath, InvoiceDetailActivity.this));
            builder.setNegativeButton(R.string.attachment_open_folder, (dialog, which) -> FileOpener.openDirectory(InvoiceDetailActivity.this));
            builder.setNeutralButton(R.string.attachment_close_dialog, (dialog, which) -> {});
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * With the permission already granted the download starts at once; otherwise the system prompt
     * is shown and the answer arrives in onRequestPermissionsResult under
     * APP_PERMISSION_REQUEST_CODE.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startAttachmentDownload();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    APP_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == APP_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, is treated like a
            // denial and only shows a short toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAttachmentDownload();
            } else {
                Toast.makeText(this, R.string.attachment_download_permission, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Needs attachmentUuid from a previous downloadAttachment call; a blank value shows an error
     * and returns to the list. Only the Download flag and the attachment UUID go to the server,
     * while invoiceNumber and attachmentFileName are used for the local path alone.
     */
    public void startAttachmentDownload() {
        if (StringUtils.isBlank(attachmentUuid)) {
            Logger.info(logTag, "mandatory field 'InvoiceProcessType' or 'invoiceId' was null, returning to list");
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
            return;
        }
        List<Pair<String, String>> params = sessionManager.getBaseParameters();
        params.add(new Pair<>("Download", "Download"));
        params.add(new Pair<>("AttachmentUUID", attachmentUuid));

        String query;
        HttpClient httpClient = new HttpClient();

        try {
            query = httpClient.buildQueryString(params);
            // A new task instance is created for each download, since an AsyncTask can be executed
            // only once.
            new DownloadAttachmentTask().execute(query);
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, "Error encoding parameters", e);
            Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openInvoicesForApproval();
        }
    }

    /**
     * Saves the type and UUID under the same keys onCreate reads, so a recreated activity reloads
     * the same invoice; the attachment fields are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INVOICE_TYPE", invoiceType);
        outState.putString("InvoiceUUID", invoiceUuid);
    }
}
