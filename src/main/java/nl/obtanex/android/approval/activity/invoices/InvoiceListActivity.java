/*
 * Shows a list of invoices of one kind (for approval, approved or rejected) as server HTML in a
 * WebView. loadInvoices adds the kind and a threshold preference to the session's base parameters,
 * encodes them and starts a LoadInvoicesTask. That task fetches the page off the main thread and
 * hands it to the WebView in onPostExecute. Both the first load from onCreate and swipe-to-refresh
 * take this path. Page script calls the "AndroidList" bridge to open an invoice, passing on
 * invoiceType, which loadInvoices, onResume and the bridge all read.
 */
package nl.obtanex.android.approval.activity.invoices;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import app.security.certs.HttpClient;
import app.security.certs.Logger;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.NavDrawerActivity;

public class InvoiceListActivity extends NavDrawerActivity {

	private final String tag = InvoiceListActivity.class.getSimpleName();

	private WebView webView;
	private ActionBar actionBar;
	private View rootView;
	/**
	 * Expected to be "ForApproval", "Approved" or "Rejected"; loadInvoices and onResume treat any
	 * other value as for approval, but the value is kept as it is and passed on to the detail
	 * screen.
	 */
	private String invoiceType;
	/**
	 * Set by the first back press and cleared in onResume, so after the activity returns to the
	 * foreground the hint must show again before a press exits.
	 */
	private boolean backPressed = false;
	private SwipeRefreshLayout swipeLayout;

	/**
	 * For example, with invoiceType "Approved" the title becomes the approved title, and the list
	 * gains ("Approved", "Approved") and ("MarkAmount", threshold) after the base parameters. An
	 * encoding failure is only logged and no request is made.
	 */
	private void loadInvoices() {
		// fall back to the default type when none is set
		if (invoiceType == null) invoiceType = "ForApproval";

		List<Pair<String, String>> values = sessionManager.getBaseParameters();
		// only supposed to be for approval, approved or rejected
		switch (invoiceType) {
		case "ForApproval":
		// The default shares this branch, so an unknown type such as "Pending" gets the
		// for-approval title and parameter.
		default:
			actionBar.setTitle(getString(R.string.invoices_for_approval_title));
			values.add(new Pair<>("ForApproval", "ForApproval"));
			break;
		case "Approved":
			actionBar.setTitle(getString(R.string.invoices_approved_title));
			values.add(new Pair<>("Approved", "Approved"));
			break;
		case "Rejected":
			actionBar.setTitle(getString(R.string.invoices_rejected_title));
			values.add(new Pair<>("Rejected", "Rejected"));
			break;
		}

		final String key = this.getString(R.string.pref_invoice_threshold_key);
		final String defValue = getString(R.string.pref_invoice_threshold_default);
		// Read on every load, so a changed threshold applies at the next refresh; the resource
		// default is used while the preference is unset.
		final String markAmount = PreferenceManager.getDefaultSharedPreferences(this).getString(key, defValue);

		values.add(new Pair<>("MarkAmount", markAmount));

		HttpClient httpClient = new HttpClient();
		try {
			String params = httpClient.buildQueryString(values);

			new LoadInvoicesTask().execute(params);
		} catch (UnsupportedEncodingException e) {
			Logger.error(tag, "Error encoding parameters", e);
		}
	}

	private void hideLoading() {
		// Clears both the swipe spinner and the loading panel, since either the first load or a
		// refresh may have started the request.
		swipeLayout.setRefreshing(false);
		findViewById(R.id.loadingPanel).setVisibility(View.GONE);
	}

	private void showLoading() {
		findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	}

	private void showRefreshing() {
		swipeLayout.setRefreshing(true);
	}

	@Override
	public void onBackPressed() {
		// the first press shows a hint, a second press exits the application
		if (backPressed) {
			exitApplication();
		} else {
			Logger.info(tag, "back was false");
			Context context = getApplicationContext();

			CharSequence text = getString(R.string.back_button_press_exit);
			final int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			backPressed = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// inflate the web view layout into the frame
		ViewGroup frameLayout = findViewById(R.id.frame);
		// With a non-null root, inflate attaches the layout to the frame and returns the frame
		// itself, so lookups on rootView search the whole frame.
		rootView = getLayoutInflater().inflate(R.layout.scroll_webview_fragment, frameLayout);

		swipeLayout = rootView.findViewById(R.id.swipe_layout);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// user should get the visual cue that data is being refreshed
				showRefreshing();
				loadInvoices();
			}
		});

		actionBar = this.getSupportActionBar();
		// Without an action bar onCreate stops here, before invoiceType and webView are set and
		// before the first load; the refresh listener is already registered.
		if (actionBar == null) {
			Logger.warn(tag, "Could not get ActionBar");
			Context context = getApplicationContext();
			CharSequence text = getString(R.string.general_error);
			final int duration = Toast.LENGTH_LONG;
			Toast.makeText(context, text, duration).show();
			return;
		}

		// read the invoice type, defaulting to for approval
		invoiceType = getStringArg(savedInstanceState, "INVOICE_TYPE", "ForApproval");

		webView = rootView.findViewById(R.id.scroll_web_view);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new InvoiceListJsBridge(getApplicationContext()), "AndroidList");

		showLoading();
		loadInvoices();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the home key closes this activity
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Logger.info(tag, "home pressed");

			this.finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// set the navigation selection to the current type
		backPressed = false;

		// Null here when onCreate returned early for a missing action bar.
		if (invoiceType == null) {
			Logger.info(tag, "Mandatory value 'invoiceType' was null, using default 'for approval'");
			setCheckedMenuItem(R.id.invoices_for_approval);
			return;
		}

		switch (invoiceType) {
		case "ForApproval":
			setCheckedMenuItem(R.id.invoices_for_approval);
			return;
		case "Approved":
			setCheckedMenuItem(R.id.invoices_approved);
			return;
		case "Rejected":
			setCheckedMenuItem(R.id.invoices_rejected);
			return;
		}

		Logger.info(tag, "Mandatory value 'invoiceType' not found in Intent, using default 'for approval'");
		setCheckedMenuItem(R.id.invoices_for_approval);
	}

	/**
	 * Fetches the list page: doInBackground runs the request off the main thread and returns the
	 * HTML or null, and onPostExecute uses it on the main thread.
	 */
	private class LoadInvoicesTask extends AsyncTask<String, Void, String> {

		private final String tag = LoadInvoicesTask.class.getSimpleName();

		@Override
		protected String doInBackground(String... params) {
			Logger.info(tag, "params list: " + params[0]);
			HttpClient client = new HttpClient();
			String url = sessionManager.getServerUrl() + "ViewMobile-Invoices";
			// params[0] is the encoded query string from loadInvoices; a null connection ends in a
			// null result, which onPostExecute reports as the general error.
			URLConnection urlConnection = client.openConnection(url, params[0]);
			if (urlConnection == null) {
				Logger.warn(tag, "urlConnection was null");
				return null;
			}

			String data = null;
			// read 'input' stream from URL connection
			try (InputStream input = urlConnection.getInputStream()) {
				if (input == null) {
					Logger.warn(tag, "inputStream was null");
					return null;
				}
				BufferedReader bf = new BufferedReader(new InputStreamReader(input));
				StringBuilder builder = new StringBuilder(input.available());
				String line;
				while ((line = bf.readLine()) != null) {
					// readLine drops line terminators, so lines are joined directly: "<p>a" and
					// "b</p>" become "<p>ab</p>".
					builder.append(line);
				}

				data = builder.toString();
				Logger.info(tag, "data: " + data);
			} catch (IOException e) {
				// data is assigned only after the whole stream is read, so a failure part way
				// returns null and any partial text is dropped.
				Logger.warn(tag, "error getting data from server");
			}

			return data;
		}

		@Override
		protected void onPostExecute(String data) {
			hideLoading();
			Context context = getApplicationContext();

			if (data == null) {
				final CharSequence text = getString(R.string.general_error);
				final int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				return;
			}

			//set data and load baseURL so that the resources can load as well
			webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
		}
	}

	public class InvoiceListJsBridge {

		private final String tag = InvoiceListJsBridge.class.getSimpleName();

		InvoiceListJsBridge(Context context) {
		}

		@JavascriptInterface
		public void openInvoiceDetails(String invoiceId) {
			Logger.info(tag, "invoice uuid: " + invoiceId);

			// A null or empty id shows the general error and calls openInvoicesForApproval instead
			// of opening a detail screen.
			if (invoiceId == null || invoiceId.isEmpty()) {
				Logger.info(tag, "Mandatory input 'invoiceId' not found");
				Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
				openInvoicesForApproval();
				return;
			}

			// The detail activity receives the current list type under "INVOICE_TYPE" and the id
			// under "InvoiceUUID".
			Intent intent = new Intent(getApplicationContext(), InvoiceDetailActivity.class)
					.putExtra("INVOICE_TYPE", invoiceType)
					.putExtra("InvoiceUUID", invoiceId);
			startActivity(intent);
		}
	}
}
