/*
 * Shows a requisition's process page in a WebView and sends the user's approve or reject decision
 * back to the server. onCreate reads the process type and requisition id, then submitProcess
 * fetches the page through RequisitionSubmitTask with submitting false, so the returned HTML is
 * loaded into the WebView. The page's script calls the AndroidProcess bridge; after checks and a
 * confirmation dialog on the main thread, the bridge sets submitting true and runs a new task,
 * whose reply is searched for an OK marker before the user is returned to the requisition list. A
 * "BudgetExceeded" error header from the server leads to a second dialog that resends the request
 * with a budget confirmation flag. The workflow id and comment fields are filled in only by the
 * bridge and are shared with the later submit and resend steps.
 */
package nl.obtanex.android.approval.activity.requisitions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.security.certs.HttpClient;
import app.security.certs.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.WebViewActivity;

/**
 * Activity for displaying the requisition detail to process.
 */
public class RequisitionProcessActivity extends WebViewActivity {

	private final String logTag = RequisitionProcessActivity.class.getSimpleName();
	/**
	 * Holds "Approve" for an approval; any other value is treated as a reject, both for the dialog
	 * texts and for which OK marker is looked for in the reply.
	 */
	private String processType;
	private String requisitionUuid;
	/**
	 * Set by a bridge call once its checks pass, then sent with the decision and with any budget
	 * resend.
	 */
	private String workflowActivityUuid;
	/**
	 * Stored at the start of each bridge call, even when that call then fails its checks, so it
	 * always holds the latest comment the page passed.
	 */
	private String approvalComment;
	private WebView webView;

	//if submitting = false it will just refresh the WebView using data received from the server
	private boolean submitting = false;

	/**
	 * Returns to the requisition list without loading anything when either mandatory value is
	 * missing; otherwise the loading panel stays visible until the first task's onPostExecute
	 * hides it.
	 */
	@Override
	@SuppressLint("AddJavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set toolbar title
		setupToolbar(getString(R.string.requisition_detail_title));

		//setup webView
		webView = findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript is enabled so the loaded page can run and call the bridge, which it reaches
		// under the name AndroidProcess.
		webView.addJavascriptInterface(new RequisitionJsInterface(getApplicationContext()), "AndroidProcess");

		//get info from intent if it's not saved
		processType = getStringArg(savedInstanceState, "Process", null);
		// These keys match those written in onSaveInstanceState, so a recreated activity reads
		// back the same values.
		requisitionUuid = getStringArg(savedInstanceState, "RequisitionUUID", null);

		//check if there is a processtype and a requisitionId
		if (processType == null || requisitionUuid == null) {
			Logger.info(logTag, "Mandatory values 'mProcessType' or 'mRequisitionId' not found in Intent, " +
					"returning to list");
			Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
			// The return stops onCreate before the loading panel and the request, since
			// submitProcess needs both values.
			openRequisitionsForApproval();
			return;
		}

		//make loading panel visible
		findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

		//load the process view
		submitProcess();
	}

	/**
	 * The toolbar's home (up) button behaves like the back button; other items go to the parent
	 * class.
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

	/**
	 * Only the process type and requisition id are restored; the workflow id and comment come back
	 * only when the page calls the bridge again.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		processType = savedInstanceState.getString("Process");
		requisitionUuid = savedInstanceState.getString("RequisitionUUID");
	}

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("Process", processType);
		outState.putString("RequisitionUUID", requisitionUuid);
	}

	/**
	 * Requests the requisition process page from the server.
	 */
	private void submitProcess() {
		//check if mandatory values are filled in
		if (requisitionUuid != null && processType != null) {

			//create url parameters list
			final List<Pair<String, String>> params = sessionManager.getBaseParameters();
			// Marks this request as the initial page fetch; submitting stays false, so the reply
			// is shown as HTML rather than checked for an OK marker.
			params.add(new Pair<>("ApproveReject", "ApproveReject"));
			params.add(new Pair<>("type", processType));
			params.add(new Pair<>("RequisitionUUID", requisitionUuid));

			//safe encode parameters
			HttpClient httpClient = new HttpClient();
			try {
				String paramString = httpClient.buildQueryString(params);

				//execute task
				RequisitionSubmitTask task = new RequisitionSubmitTask();
				// The task runs the request off the main thread, and its result arrives in
				// onPostExecute.
				task.execute(paramString);

			} catch (UnsupportedEncodingException e) {
				Logger.error(logTag, "Error encoding parameters", e);

				Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG)
						.show();
				openRequisitionsForApproval();
			}
		} else {
			Logger.info(logTag, "mandatory field 'RequisitionProcessType' or 'mRequisitionId' "
					+ "was null, returning to list");
			Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
			openRequisitionsForApproval();
		}
	}

	/**
	 * Interface for JavaScript to Java communication.
	 */
	private class RequisitionJsInterface {
		/**LogTag*/
		private final String logTag = RequisitionJsInterface.class.getSimpleName();

		/**
		 * The context argument is not kept; the bridge uses the outer activity for everything it
		 * needs.
		 */
		RequisitionJsInterface(Context context) {
		}

		/**
		 * Called by JavaScript to approve a requisition.
		 */
		@SuppressWarnings("unused") //called from JS
		@JavascriptInterface()
		public void approveRequisition(String requisitionUUId, String workflowActivityUUID, String approvalComment) {
			// Stored before any check, so even a call that fails the checks replaces the comment
			// that a later budget resend uses.
			RequisitionProcessActivity.this.approvalComment = approvalComment;

			//check if param matches this view's params
			if (!requisitionUuid.equals(requisitionUUId)) {
				// The page must name the same requisition this activity loaded; on a mismatch or
				// an empty workflow id, no dialog is shown and only a log line is written.
				Logger.info(logTag, "Requisition uuid does not match current requisitionId");
			} else if (workflowActivityUUID == null || workflowActivityUUID.isEmpty()) {
				Logger.info(logTag, "workflowId is empty");
			} else {
				RequisitionProcessActivity.this.workflowActivityUuid = workflowActivityUUID;

				//create new handler to show dialog on the main thread
				Handler handler = new Handler(getApplicationContext().getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						//show confirmation dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(RequisitionProcessActivity.this);
						// Dialog texts follow processType, not which bridge method was called; any
						// value other than "Approve" gets the reject texts.
						if (processType.equals("Approve")) {
							builder.setMessage(getString(R.string.requisition_dialog_approve_message));
							builder.setTitle(getString(R.string.requisition_dialog_approve_title));
						} else {
							builder.setMessage(getString(R.string.requisition_dialog_reject_message));
							builder.setTitle(getString(R.string.requisition_dialog_reject_title));
						}

						// Add the buttons
						builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								//ok pressed, send data to backend
                                Logger.info(logTag, "Processing requisition id: "
                                        + requisitionUuid);
                                // Each submission starts from the session manager's base
                                // parameters; the "Approve" flag pair tells this request apart
                                // from the initial "ApproveReject" fetch.
                                List<Pair<String, String>> params = sessionManager.getBaseParameters();
                                params.add(new Pair<>("Approve", "Approve"));
                                params.add(new Pair<>("type", processType));
                                params.add(new Pair<>("RequisitionUUID", requisitionUuid));
                                params.add(new Pair<>("WorkflowActivityUUID", workflowActivityUuid));
                                params.add(new Pair<>("ApprovalComment", RequisitionProcessActivity.this.approvalComment));

                                //safe encode parameters
                                HttpClient httpClient = new HttpClient();
                                try {
                                    String paramString = httpClient.buildQueryString(params);

                                    //execute task
                                    submitting = true;

                                    //make loading panel visible
                                    findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

                                    // submitting is set before the task runs, so onPostExecute
                                    // checks the reply for the OK marker and then leaves for the
                                    // list instead of reloading the page.
                                    RequisitionSubmitTask task = new RequisitionSubmitTask();
                                    task.execute(paramString);
                                } catch (UnsupportedEncodingException e) {
                                    Logger.error(logTag, "Error encoding parameters", e);
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.general_error), Toast.LENGTH_LONG).show();
                                    openRequisitionsForApproval();
                                }
							}
						});
						// Cancelling leaves the page as it is; the stored workflow id and comment
						// remain until the next bridge call.
						builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								//cancel -> dialog closed, do nothing
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}

		/**
		 * Called by JavaScript to reject a requisition.
		 */
		@SuppressWarnings("unused") //called from JS
		@JavascriptInterface()
		public void rejectRequisition(String requisitionUUId, String workflowActivityUUID, String approvalComment) {
			RequisitionProcessActivity.this.approvalComment = approvalComment;
			//check if param matches this view's params
			if (!requisitionUuid.equals(requisitionUUId)) {
				Logger.info(logTag, "Requisition uuid does not match current requisitionId");
			} else if (workflowActivityUUID == null || workflowActivityUUID.isEmpty()) {
				Logger.info(logTag, "workflowId is empty");
			} else {
				RequisitionProcessActivity.this.workflowActivityUuid = workflowActivityUUID;

				// A reject needs a comment: with a null or empty one, only a notice dialog is
				// shown and no request is sent, so the user must enter a comment and trigger the
				// reject again from the page.
				if (approvalComment == null || approvalComment.isEmpty()) {
					//show comment dialog and return;
					// The notice is shown on the main thread, as the confirmation below is.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The notice has a single OK button that just closes it.
							AlertDialog.Builder mCommentDialogBuilder = new AlertDialog.Builder(RequisitionProcessActivity.this);
							mCommentDialogBuilder.setTitle(getString(R.string.requisition_reject_dialog_comment_title));
							mCommentDialogBuilder.setMessage(getString(R.string.requisition_reject_dialog_comment_message));
							mCommentDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									//dialog is closed, do nothing
								}
							});

							AlertDialog dialog = mCommentDialogBuilder.create();
							dialog.show();
						}
					});

				} else {
					//create new handler to show dialog on the main thread
					Handler handler = new Handler(getApplicationContext().getMainLooper());
					// Same main-thread posting as in approveRequisition, because this method also
					// runs on a WebView background thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							//show confirmation dialog
							AlertDialog.Builder builder = new AlertDialog.Builder(RequisitionProcessActivity.this);
							if (processType.equals("Approve")) {
								builder.setMessage(getString(R.string.requisition_dialog_approve_message));
								builder.setTitle(getString(R.string.requisition_dialog_approve_title));
							} else {
								builder.setMessage(getString(R.string.requisition_dialog_reject_message));
								builder.setTitle(getString(R.string.requisition_dialog_reject_title));
							}

							// Add the buttons
							builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									//ok pressed, send data to backend
                                    Logger.info(logTag, "Processing requisition id: "
                                            + requisitionUuid);


                                    List<Pair<String, String>> params = sessionManager.getBaseParameters();
                                    // The "Reject" flag takes the place of "Approve"; the other
                                    // pairs are the same as in the approve path.
                                    params.add(new Pair<>("Reject", "Reject"));
                                    params.add(new Pair<>("type", processType));
                                    params.add(new Pair<>("RequisitionUUID", requisitionUuid));
                                    params.add(new Pair<>("WorkflowActivityUUID", workflowActivityUuid));
                                    params.add(new Pair<>("ApprovalComment", RequisitionProcessActivity.this.approvalComment));

                                    //safe encode parameters
                                    HttpClient httpClient = new HttpClient();
                                    try {
                                        String paramString = httpClient.buildQueryString(params);

                                        //execute task
                                        submitting = true;
                                        //make loading panel visible
                                        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

                                        // As in the approve path, submitting is already true, so
                                        // the reply is checked for an OK marker rather than loaded
                                        // into the page.
                                        RequisitionSubmitTask task = new RequisitionSubmitTask();
                                        task.execute(paramString);
                                    } catch (UnsupportedEncodingException e) {
                                        Logger.error(logTag, "Error encoding parameters", e);

                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.general_error), Toast.LENGTH_LONG).show();
                                        openRequisitionsForApproval();
                                    }
								}
							});
							builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									//cancel -> dialog closed, do nothing
								}
							});

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Task for submitting data to the backend.
	 */
	private class RequisitionSubmitTask extends AsyncTask<String, Void, String> {
		/**LogTag*/
		private final String logTag = RequisitionSubmitTask.class.getSimpleName();

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the already encoded query string built by the caller.
			Logger.info(logTag, "params list: " + params[0]);

			HttpClient httpClient = new HttpClient();
			// The endpoint is the session's server URL with "ViewMobile-Requisitions" appended;
			// every request from this activity goes there and differs only in its parameters.
			URLConnection connection = httpClient.openConnection(sessionManager.getServerUrl() + "ViewMobile-Requisitions", params[0]);
			// A null connection gives a null result, which onPostExecute shows as an error before
			// returning to the list.
			if (connection == null) {
				//handle: connection was not created
				return null;
			}

			String data = null;
			//check if there is an error code;
			String errorCode = connection.getHeaderField("ErrorCode");
			// The error header is read before the body; "BudgetExceeded" is passed on unchanged as
			// a marker for onPostExecute, and the body is then not read.
			if ("BudgetExceeded".equals(errorCode)) {
				return errorCode;
			} else {
				// try-with-resources closes the stream after reading or on an IOException; on that
				// error data stays null.
				try (InputStream inputStream = connection.getInputStream()) {
					if (inputStream != null) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
						// available() only sizes the builder's first buffer; reading continues
						// until readLine returns null.
						StringBuilder builder = new StringBuilder(inputStream.available());
						String line;
						// readLine drops line terminators, so lines are joined with no separator;
						// for example "a\nb" becomes "ab".
						while ((line = bufferedReader.readLine()) != null) {
							builder.append(line);
						}
						data = builder.toString();
						Logger.info(logTag, "data: " + data);
					} else {
						Logger.warn(logTag, "inputStream was null");
					}
				} catch (IOException e) {
					Logger.error(logTag, "error getting data from server", e);
				}
			}
			return data;
		}

		/**
		 * Runs on the main thread after doInBackground, so it can hide the panel and show dialogs
		 * and toasts.
		 */
		@Override
		protected void onPostExecute(String data) {
			//make loading panel invisible
			findViewById(R.id.loadingPanel).setVisibility(View.GONE);

			//when no data close screen
			if (data == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
				openRequisitionsForApproval();
			} else {
				if (data.equals("BudgetExceeded")) {
					//display confirmation dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(RequisitionProcessActivity.this);
					builder.setTitle(getString(R.string.requisition_approve_budget_exceeded_title));
					builder.setMessage(getString(R.string.requisition_approve_budget_exceeded_message));
					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Only OK resends; cancel leaves the screen as it is, with the loading
							// panel already hidden.
							resubmitWithBudgetConfirm();
						}
					});
					builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//cancel -> dialog closed, do nothing
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					//process result and display result message or refresh view
					if (submitting) {
						Logger.info(logTag, "data is: " + data);
						// The marker looked for depends on processType, not on which request was
						// sent; both success and failure end by returning to the list.
						if ("Approve".equals(processType)) {
							// A substring test: the reply only needs to contain this exact element
							// text somewhere, with no whitespace inside the tags.
							if (data.contains("<approveRequisition>OK</approveRequisition>")) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.requisition_approved_success), Toast.LENGTH_LONG)
										.show();
								openRequisitionsForApproval();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG)
										.show();
								openRequisitionsForApproval();
							}
						} else {
							if (data.contains("<rejectRequisition>OK</rejectRequisition>")) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.requisition_rejected_success), Toast.LENGTH_LONG).show();
								openRequisitionsForApproval();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG)
										.show();
								openRequisitionsForApproval();
							}
						}
					} else {
						//start loading data to view
						webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
					}
				}
			}
		}

		/**
		 * Resubmits the request with the confirmBudgetExceed parameter, if budget is exceeded.
		 */
		private void resubmitWithBudgetConfirm() {
			//create url parameters list
			List<Pair<String, String>> params = sessionManager.getBaseParameters();
			// The resend uses the workflow id and comment stored by the last bridge call, and it
			// leaves submitting unchanged, so its reply is handled by the same branch as the
			// request that drew the warning.
			params.add(new Pair<>("Approve", "Approve"));
			params.add(new Pair<>("type", processType));
			params.add(new Pair<>("WorkflowActivityUUID", workflowActivityUuid));
			params.add(new Pair<>("RequisitionUUID", requisitionUuid));
			params.add(new Pair<>("ApprovalComment", approvalComment));
			// This flag is the only pair added compared with the approve request.
			params.add(new Pair<>("ConfirmBudgetExceed", "true"));

			//safe encode parameters
			HttpClient httpClient = new HttpClient();
			try {
				String paramString = httpClient.buildQueryString(params);

				//execute task
				RequisitionSubmitTask task = new RequisitionSubmitTask();
				// A new task is created because an AsyncTask instance can be executed only once.
				task.execute(paramString);

			} catch (UnsupportedEncodingException e) {
				Logger.error(logTag, "Error encoding parameters", e);
				Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG)
						.show();
				openRequisitionsForApproval();
			}
		}
	}
}
