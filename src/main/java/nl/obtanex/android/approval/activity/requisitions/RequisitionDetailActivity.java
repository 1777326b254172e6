/*
 * Loads one requisition's detail HTML from the server in the background and shows it in a WebView
 * whose page script calls back into the activity through a JavaScript bridge. onCreate reads the
 * requisition type and UUID, and loadRequisition sends them with the session's base parameters to
 * LoadRequisitionTask, which renders the returned HTML. Each bridge method first checks that the
 * page's UUID matches the one shown, then opens another requisition screen or starts an attachment
 * download. A download stores the attachment id, file name and folder in activity fields, asks for
 * storage permission if needed, and then runs DownloadAttachmentTask, which writes the file under
 * the public Downloads folder and offers to open it.
 */
package nl.obtanex.android.approval.activity.requisitions;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.WebViewActivity;

/**
 * <p>
 * Shows the details of a single Requisition. A Requisition detail is retrieved from the server and
 * presented in a WebView.
 * </p>
 */
public class RequisitionDetailActivity extends WebViewActivity {

    private final String tag = RequisitionDetailActivity.class.getSimpleName();

    private WebView webView;

    /**
     * Required together with requisitionUuid: onCreate leaves the screen when either is null, so
     * later code can rely on both being set.
     */
    private String requisitionType;

    /**
     * Compared with the UUID passed by every bridge call, so page actions only act on the
     * requisition that is loaded.
     */
    private String requisitionUuid;

    /**
     * Written by the bridge's downloadAttachment before the permission check, and read later by
     * startAttachmentDownload, which may run only after the permission dialog returns.
     */
    private String attachmentUuid;

    private String attachmentFileName;

    /**
     * Subfolder name taken from the page and used as a path segment; DownloadAttachmentTask
     * rejects any value that resolves outside its base download folder.
     */
    private String requisitionFolder;



    /**
     * Builds the detail query and starts LoadRequisitionTask; on a missing field or an encoding
     * failure it shows a generic error and returns to the approval list instead of loading.
     */
    private void loadRequisition(){
        if (requisitionUuid == null || requisitionType == null) {
            Logger.info(tag, "mandatory field 'mRequisitionType' or 'mRequisitionId' was null, " +
                    "returning to list");
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.general_error), Toast.LENGTH_LONG).show();
            this.openRequisitionsForApproval();
        } else {
            List<Pair<String, String>> paramList = sessionManager.getBaseParameters();
            // The request carries the session base parameters plus a line-items flag, the
            // requisition type and its UUID, all encoded by HttpClient into one query string.
            paramList.add(new Pair<>("LineItems", "LineItems"));
            paramList.add(new Pair<>("type", requisitionType));
            paramList.add(new Pair<>("RequisitionUUID", requisitionUuid));
            HttpClient client = new HttpClient();
            try {
                String queryString;
                queryString = client.buildQueryString(paramList);
                // The query string is the task's only parameter; doInBackground reads it as
                // params[0].
                new LoadRequisitionTask().execute(queryString);
            } catch (UnsupportedEncodingException uee) {
                Logger.error(tag, "Error encoding parameters", uee);
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                this.openRequisitionsForApproval();
            }
        }
    }

    /**
     * Downloads at once when write-storage permission is held; otherwise the result comes back in
     * onRequestPermissionsResult, which calls startAttachmentDownload when the permission is
     * granted.
     */
    private void checkStoragePermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            this.startAttachmentDownload();
        } else {
            // If do not have storage permission request it
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1024);
        }
    }


    /**
     * Reads the attachmentUuid that the bridge stored, encodes it with the base parameters and a
     * download flag, and runs DownloadAttachmentTask; a blank id or an encoding failure sends the
     * user back to the list.
     */
    public void startAttachmentDownload() {
        // isBlank also treats null, empty and whitespace-only ids as missing.
        if (StringUtils.isBlank(attachmentUuid)) {
            Logger.info(tag, "mandatory field 'RequisitionProcessType' or 'requisitionId' was null, " +
                    "returning to list");
            Toast.makeText(RequisitionDetailActivity.this, RequisitionDetailActivity.this
                    .getString(R.string.general_error), Toast.LENGTH_LONG).show();
            openRequisitionsForApproval();
        } else {
            List<Pair<String, String>> paramList = sessionManager.getBaseParameters();
            paramList.add(new Pair<>("Download", "Download"));
            paramList.add(new Pair<>("AttachmentUUID", attachmentUuid));
            HttpClient client = new HttpClient();
            try {
                String queryString= client.buildQueryString(paramList);
                new DownloadAttachmentTask().execute(queryString);
            } catch (UnsupportedEncodingException uee) {
                Logger.error(tag, "Error encoding parameters", uee);
                Toast.makeText(RequisitionDetailActivity.this, RequisitionDetailActivity.this
                        .getString(R.string.general_error), Toast.LENGTH_LONG).show();
                RequisitionDetailActivity.this.openRequisitionsForApproval();
            }
        }
    }


    /**
     * Called when this activity is created. This is the starting point for most operations.
     *
     * @param savedInstanceState Bundle of previously saved state of this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(this.getString(R.string.requisition_detail_title));
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's script reaches the inner JavascriptBridge's annotated methods under the
        // global name given here, so that name must match the one the HTML uses.
        webView.addJavascriptInterface(new JavascriptBridge(getApplicationContext()), "AndroidDetails");



        // get mandatory values from the intent. They should be available.
        requisitionType = getStringArg(savedInstanceState, "REQUISITION_TYPE", null);
        // The keys match those written in onSaveInstanceState, so a recreated activity finds the
        // same values.
        requisitionUuid = getStringArg(savedInstanceState, "RequisitionUUID", null);

        // Returning here skips loadRequisition, so no request is sent for an incomplete intent.
        if (requisitionType == null || requisitionUuid == null) {
            Logger.info(tag, "Mandatory values 'mRequisitionType' or 'mRequisitionId' not found " +
                    "in Intent, returning to list");
            Toast.makeText(this, this.getString(R.string.general_error), Toast.LENGTH_LONG).show();
            this.openRequisitionsForApproval();
            return;
        }
        Logger.info(tag, "Mandatory values 'mRequisitionType' and 'mRequisitionId' found in Intent");
        // The loading panel shown here is hidden again in LoadRequisitionTask.onPostExecute,
        // whether or not the load succeeded.
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        this.loadRequisition();
    }

    /**
     * Handles all menu item presses.
     *
     * @param item Menu item that was pressed.
     * @return true when handled, and false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* Called when the user responds to a permission dialog eg. when attempting to download file */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1024:
                // grantResults can be empty when the request was interrupted, so the length check
                // keeps the index access from failing and treats that case as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startAttachmentDownload();
                } else {
                    // permission was denied
                    Toast.makeText(this, R.string.attachment_download_permission, Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the type and UUID are saved; the attachment fields set by the bridge are not part
        // of the saved state.
        outState.putString("REQUISITION_TYPE", this.requisitionType);
        outState.putString("RequisitionUUID", this.requisitionUuid);
    }




    /**
     * Holds the methods the page script can call; each one takes the requisition UUID from the
     * page and does nothing unless checkCurrentObject confirms it matches the loaded one.
     */
    public class JavascriptBridge {

        private final String tag = JavascriptBridge.class.getSimpleName();

        /**
         * Checks whether the given uuid belongs to the requisition currently being shown.
         *
         * @param logTag Tag used for logging.
         * @param objectUuid UUID of the object which should be the same as the
         *            {@code requisitionUuid} stored in this activity.
         * @return boolean  True when {@code objectUuid} matches the
         *          {@code requisitionUuid}.
         */
        private boolean checkCurrentObject(String logTag, String objectUuid){
            // requisitionUuid is non-null here because onCreate returns before adding content when
            // it is missing, so equals also rejects a null objectUuid.
            if (!requisitionUuid.equals(objectUuid) ) {
                Logger.info(logTag, "Requisition uuid does not match current requisitionId");
                return false;
            }
            return true;
        }



        JavascriptBridge(Context context) {

        }


        @JavascriptInterface
        public void downloadAttachment(String uuid, String attachmentUuid,
                                       String attachmentFilename, String requisitionFolder) {

            if (!checkCurrentObject(tag, uuid)){
                return;
            }

            // These three fields are written on the bridge's calling thread and read later by
            // startAttachmentDownload and by DownloadAttachmentTask.
            RequisitionDetailActivity.this.attachmentUuid = attachmentUuid;
            RequisitionDetailActivity.this.attachmentFileName = attachmentFilename;
            RequisitionDetailActivity.this.requisitionFolder = requisitionFolder;
            // The permission request and the download task start on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkStoragePermission();
                }
            });
        }


        /**
         * Show an attachment as PDF.
         *
         * @param uuid Technical (UUID) reference of the requisition.
         * @param attachmentId UUID of the attachment.
         */
        @JavascriptInterface
        public void showPdfAttachment(String uuid, String attachmentId) {
            if (! checkCurrentObject(tag, uuid)){
                return;
            }

            // The intent uses the activity's own requisitionUuid, which equals the checked uuid,
            // and the attachment id taken from the page.
            Intent intent = new Intent(getApplicationContext(), RequisitionAttachmentActivity.class)
                    .putExtra("RequisitionUUID", requisitionUuid)
                    .putExtra("AttachmentUUID", attachmentId);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToApproveRequisition(String uuid) {
            if (!checkCurrentObject(tag, uuid)){
                return;
            }


            // Approve and reject open the same process screen and differ only in the Process
            // extra, "Approve" here and "Reject" in goToRejectRequisition.
            Intent intent = new Intent(getApplicationContext(), RequisitionProcessActivity
                    .class).putExtra("Process", "Approve")
                    .putExtra("RequisitionUUID", requisitionUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToRejectRequisition(String uuid) {
            if (!checkCurrentObject(tag, uuid)){
                return;
            }

            Intent intent = new Intent(getApplicationContext(), RequisitionProcessActivity
                    .class).putExtra("Process", "Reject")
                    .putExtra("RequisitionUUID", requisitionUuid);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToConsultationRequest(String uuid) {
            if (!checkCurrentObject(tag, uuid)){
                return;
            }

            // The consultation screen gets the requisition under the key ObjectUUID, along with
            // its type.
            Intent intent = new Intent(getApplicationContext(), RequisitionConsultationActivity
                    .class).putExtra("ObjectUUID", requisitionUuid)
                    .putExtra("REQUISITION_TYPE", requisitionType);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToConsultationRequestOnBehalfOf(String uuid, String consultationRequesterUUID) {
            if (!checkCurrentObject(tag, uuid)){
                return;
            }

            // Same as goToConsultationRequest, with the extra user UUID from the page added so the
            // request is made for that user.
            Intent intent = new Intent(getApplicationContext(), RequisitionConsultationActivity
                    .class).putExtra("OnBehalfOfUserUUID", consultationRequesterUUID)
                    .putExtra("ObjectUUID", requisitionUuid)
                    .putExtra("REQUISITION_TYPE", requisitionType);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToRequisitionComments(String uuid) {
            if (!checkCurrentObject(tag, uuid)){
                return;
            }

            Intent intent = new Intent(getApplicationContext(), RequisitionCommentActivity
                    .class).putExtra("RequisitionUUID", requisitionUuid);
            startActivity(intent);
        }
    }


    /**
     * Downloads the attachment on a background thread and shows a non-cancelable wait dialog while
     * it runs. doInBackground returns the saved file's full path, or null on any failure, and
     * onPostExecute picks the success or error dialog from that.
     */
    private class DownloadAttachmentTask extends AsyncTask<String, Void, String> {

        private final String tag = LoadRequisitionTask.class.getSimpleName();
        AlertDialog.Builder dialogBuilder;
        Dialog progressDialog;

        /**
         * Only the builder is prepared here; the dialog itself is created and shown in
         * onPreExecute on the main thread.
         */
        private DownloadAttachmentTask() {
            AlertDialog.Builder builder = new AlertDialog.Builder(RequisitionDetailActivity.this);
            builder.setTitle(R.string.attachment_download_started);
            builder.setMessage(R.string.attachment_download_wait_message);
            builder.setIcon(android.R.drawable.ic_input_get);
            this.dialogBuilder = builder;
        }

        private void showErrorDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(RequisitionDetailActivity.this);
            builder.setTitle(R.string.attachment_download_error_title);
            builder.setMessage(R.string.attachment_download_error_message);
            // The listener is empty because a neutral button press dismisses the dialog on its
            // own.
            builder.setNeutralButton(R.string.attachment_close_dialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // dialog will close on its own.
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }

        /**
         * downloadLocation is the full path used to open the file; fileLocation is the shorter
         * path, relative to Downloads, shown in the message.
         */
        private void showSuccessDialog(final String downloadLocation, final String fileLocation){

            final String fileToDisplay = RequisitionDetailActivity.this.getString(R.string.attachment_dialog_file);
            final String viewFile = RequisitionDetailActivity.this.getString(R.string.attachment_dialog_action);
            // The message is three parts: the file label, the path on the next line, then a blank
            // line and the prompt to view it.
            String message = String.format("%s\n%s\n\n%s", fileToDisplay, fileLocation, viewFile);

            AlertDialog.Builder builder = new AlertDialog.Builder(RequisitionDetailActivity.this);
            builder.setTitle(R.string.attachment_successful_download);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.attachment_view_file, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // open file
                    FileOpener.openFile(downloadLocation, RequisitionDetailActivity.this);
                }
            });
            builder.setNegativeButton(R.string.attachment_open_folder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // open folder
                    FileOpener.openDirectory(RequisitionDetailActivity.this);
                }
            });
            builder.setNeutralButton(R.string.attachment_close_dialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // dialog closes on its own
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_info);
            // Not cancelable, so the dialog is only closed by one of its three buttons.
            builder.setCancelable(false);
            builder.show();
        }



        @Override
        protected String doInBackground(String... params) {
            // Stays null unless the file is fully written, and a null return makes onPostExecute
            // show the error dialog.
            String downloadFilename = null;
            Logger.info(tag, "params list: " + params[0]);
            HttpClient client = new HttpClient();
            String serviceUrl = sessionManager.getServerUrl() + "ViewMobile-Requisitions";
            URLConnection urlConnection = client.openConnection(serviceUrl, params[0]);
            if (urlConnection != null) {
                String requisitionsText =  RequisitionDetailActivity.this
                        .getString(R.string.menu_title_requisitions);


                // The target is Downloads, a fixed folder name, the localized requisitions menu
                // title, then the page's requisitionFolder, with the file name appended.
                String folder_main = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                String fullPath = String.format("%s/%s/%s/%s/",
                        folder_main, "Acmeco",
                         requisitionsText, requisitionFolder);
                downloadFilename = fullPath + RequisitionDetailActivity.this.attachmentFileName;

                // The base folder leaves out requisitionFolder, so the check below can reject
                // folder or file names that point out of it.
                File baseFolder = new File(String.format("%s/%s/%s/",
                        folder_main, "Acmeco", requisitionsText));
                File folder = new File(fullPath);
                File targetFile = new File(downloadFilename);
                // Checking both the folder and the file catches a folder value such as "../other"
                // as well as a file name such as "../../x.pdf"; in either case nothing is created
                // or written and null is returned.
                if (!isInsideFolder(baseFolder, folder) || !isInsideFolder(baseFolder, targetFile)) {
                    Logger.warn(tag, "attachment location outside download folder");
                    progressDialog.dismiss();
                    return null;
                }

                // mkdirs creates any missing parents too, since the base folder may not exist on
                // the first download.
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // try-with-resources closes both streams on success and on failure, in reverse
                // order of opening.
                try (InputStream inputStream = urlConnection.getInputStream();
                     FileOutputStream fos = new FileOutputStream(targetFile)) {

                    if (inputStream != null) {
                        // IOUtils.copy streams the whole response into the file in chunks without
                        // holding it in memory.
                        IOUtils.copy(inputStream, fos);
                        fos.flush();
                    } else {
                        Logger.warn(tag, "inputStream was null");
                        downloadFilename = null;
                        progressDialog.dismiss();
                    }
                } catch (IOException ioe) {
                    // On an I/O error the path is cleared, so a partly written file is reported as
                    // a failure.
                    Logger.warn("Error trying download: ", ioe.getMessage());
                    downloadFilename = null;
                    progressDialog.dismiss();
                }

            } else {
                Logger.warn(tag, "urlConnection was null");

                progressDialog.dismiss();
            }
            return downloadFilename;
        }

        /**
         * Canonical paths resolve "..", "." and symbolic links before comparing; a path that
         * cannot be resolved counts as outside.
         */
        private boolean isInsideFolder(File baseFolder, File file) {
            try {
                String basePath = baseFolder.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Adding the separator stops a sibling with a longer name from matching, so
                // "/d/base2" is not inside "/d/base", while "/d/base/x" is.
                return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
            } catch (IOException ioe) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final String downloadFileName) {

            // A blank result means doInBackground already failed and dismissed the progress
            // dialog, so only the error dialog is needed here.
            if (!StringUtils.isBlank(downloadFileName)) {
                // Cuts everything up to and including "Download/": for
                // "/sdcard/Download/A/B/C/f.pdf", indexOf gives 8, plus 8 plus 1 gives 17, leaving
                // "A/B/C/f.pdf".
                final String shortFileName = downloadFileName
                        .substring(downloadFileName.indexOf(Environment.DIRECTORY_DOWNLOADS) +
                                Environment.DIRECTORY_DOWNLOADS.length() + 1);

                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), downloadFileName, Toast.LENGTH_LONG).show();
                showSuccessDialog(downloadFileName, shortFileName);
            } else {
                showErrorDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created for each run from the builder prepared in the constructor,
            // and doInBackground or onPostExecute dismisses it.
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }



    /**
     * Fetches the detail HTML for the query built in loadRequisition and loads it into the
     * WebView; a null result sends the user back to the approval list.
     */
    private class LoadRequisitionTask extends AsyncTask<String, Void, String> {

        private final String tag = LoadRequisitionTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            Logger.info(tag, "params list: " + params[0]);
            HttpClient client = new HttpClient();
            String serviceUrl = sessionManager.getServerUrl() + "ViewMobile-Requisitions";
            String requisitionData = null;

            URLConnection urlConnection = client.openConnection(serviceUrl, params[0]);
            if (urlConnection != null) {
                InputStream inputStream = null;
                try {
                    inputStream = urlConnection.getInputStream();
                    if (inputStream != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        // available() only sizes the builder's starting capacity; the builder
                        // still grows to hold the whole response.
                        StringBuilder stringBuilder = new StringBuilder(inputStream.available());
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine drops line breaks, so the lines are joined with no
                            // separator between them.
                            stringBuilder.append(line);
                        }
                        requisitionData = stringBuilder.toString();
                        Logger.info(tag, "data: " + requisitionData);
                    } else {
                        Logger.warn(tag, "inputStream was null");
                    }
                } catch (IOException ioe) {
                    Logger.warn(tag, "error getting data from server");
                } finally {
                    // The reader wraps this stream, so closing the stream here is what releases
                    // the connection input.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioe) {
                            Logger.warn(tag, "error getting data from server");
                        }
                    }
                }
            }
            return requisitionData;
        }

        @Override
        protected void onPostExecute(String htmlData) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            // null covers a failed connection, a null stream and a read error, which all share the
            // generic error path.
            if (htmlData == null) {
                Toast.makeText(RequisitionDetailActivity.this.getApplicationContext(), RequisitionDetailActivity.this
                        .getString(R.string.general_error), Toast.LENGTH_LONG).show();
                RequisitionDetailActivity.this.openRequisitionsForApproval();
            } else {

                // Using the app's asset folder as base URL makes relative links in the HTML
                // resolve against files bundled in the app.
                webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);

            }
        }
    }
}
