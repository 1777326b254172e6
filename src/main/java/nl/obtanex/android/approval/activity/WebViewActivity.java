package nl.obtanex.android.approval.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.security.certs.CertificateStore;
import app.security.certs.Logger;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.consultations.ConsultationListActivity;
import nl.obtanex.android.approval.activity.invoices.InvoiceListActivity;
import nl.obtanex.android.approval.activity.requisitions.RequisitionListActivity;
import nl.obtanex.android.approval.activity.timesheets.TimesheetListActivity;

/**
 * WebViewActivity, when you need to share a webview across fragments.
 * <p>
 * Sets this content view in onCreate:
 * setContentView(R.layout.webview_activity);
 * </p>
 */
public class WebViewActivity extends PinGuardActivity implements CertificateStore {

    private final String logTag = WebViewActivity.class.getSimpleName();

    /**
     * Saved state takes priority over intent extras. The default is returned only when both are
     * null. Extras without the key yield null, and a saved value that is not a String makes the
     * cast throw.
     */
    public String getStringArg(Bundle savedInstanceState, String key, String defaultValue) {

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                Logger.info(logTag, "savedInstanceState and Intent extras were null, returning default");
                return defaultValue;
            } else {
                Logger.info(logTag, "savedInstanceState was null, but extras not");
                return extras.getString(key);
            }
        } else {
            Logger.info(logTag, "savedInstanceState was not null");
            return (String) savedInstanceState.getSerializable(key);
        }
    }

    /**
     * When activity is started from deeply nested activity, where it should go
     * back to first such as when via a notification, then go to this page of
     * this activity.
     */
    public void openPendingConsultations() {
        // With CLEAR_TOP, an existing list activity in the task is brought forward and everything
        // above it is finished. Otherwise a new one starts.
        Intent i = new Intent(getApplicationContext(), ConsultationListActivity.class);
		/* Important for clearing the activity stack! */
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("CONSULTATION_TYPE", "Pending");
        startActivity(i);
    }

    /**
     * When activity is started from deeply nested activity, where it should go
     * back to first such as when via a notification, then go to this page of
     * this activity.
     */
    public void openInvoicesForApproval() {
        Intent i = new Intent(getApplicationContext(), InvoiceListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("INVOICE_TYPE", "ForApproval");
        startActivity(i);
    }

    /**
     * When activity is started from deeply nested activity, where it should go
     * back to first such as when via a notification, then go to this page of
     * this activity.
     */
    public void openRequisitionsForApproval() {
        Intent i = new Intent(getApplicationContext(), RequisitionListActivity.class);
		/* Important for clearing the activity stack! */
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("REQUISITION_TYPE", "ForApproval");
        startActivity(i);
    }

    public void openTimesheetsForApproval() {
        Intent i = new Intent(getApplicationContext(), TimesheetListActivity.class);
		/* Important for clearing the activity stack! */
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TIMESHEET_TYPE", "ForApproval");
        startActivity(i);
    }

    /**
     * the onCreate should have been called. Only then can you set the title
     * and back icon.
     *
     * @param title - The title to pass on
     */
    @SuppressWarnings("deprecation")
    public void setupToolbar(String title) {
        // Before onCreate has set the layout, the toolbar is not found and the method returns
        // without changing anything.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) return;

        /*
         * Replace the OnClickListener for when navigation icon is clicked in
         * ToolBar
         */
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The toolbar arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /* set the title with a custom one */
        toolbar.setTitle(title);

        this.setSupportActionBar(toolbar);
    }

    /**
     * Centralized here, as this is a static content layout.
     * <p>
     * For title .setTitle, must do that in specific activity from which it
     * is called.
     * </p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses receive this layout from super.onCreate and then set their own title through
        // setupToolbar.
        setContentView(R.layout.webview_activity);
    }
}
