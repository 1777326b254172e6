package nl.obtanex.android.approval.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.security.certs.CertificateStore;
import app.security.certs.Logger;
import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.consultations.ConsultationListActivity;
import nl.obtanex.android.approval.activity.invoices.InvoiceListActivity;
import nl.obtanex.android.approval.activity.requisitions.RequisitionListActivity;
import nl.obtanex.android.approval.activity.session.LogoutActivity;
import nl.obtanex.android.approval.activity.settings.SettingsActivity;
import nl.obtanex.android.approval.activity.timesheets.TimesheetListActivity;

/**
 * NavDrawerActivity class, the base for other activities that contain a toolbar.
 * Contains code to display and use the drawer layout menu when the toolbar only contains
 * the menu icon to open or close the menu. It also contains the navigation for all activities
 * contained in the navigation menu, which is static and thus doesn't change.
 */
public class NavDrawerActivity extends PinGuardActivity implements CertificateStore {

    private final String logTag = NavDrawerActivity.class.getSimpleName();
    /* Used for the toolbar */
    private Toolbar toolbar;
    /* Used for the navigation view, which is a material drawer */
    private NavigationView navigationView;
    /* Used for the drawer layout that holds the navigation view. */
    private DrawerLayout drawerLayout;

    /**
     * Runs on every return to this screen, so drawer items shown or hidden in settings take effect
     * without recreating the activity. It relies on navigationView having been set in onCreate.
     */
    @Override
	protected void onResume() {
		super.onResume();
		updateMenuVisibility();
	}

	/**
	 * Reads both toolbar and navigationView, so onCreate must assign them before calling this.
	 */
	private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer);

        ActionBarDrawerToggle myDrawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.openDrawer,
				R.string.closeDrawer) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this);
        drawerArrow.setColor(ContextCompat.getColor(this, R.color.EnhancedColor));

        myDrawerToggle.setDrawerArrowDrawable(drawerArrow);

		/* set the custom toggle deal as my listener to get events */
		drawerLayout.setDrawerListener(myDrawerToggle);

		myDrawerToggle.syncState();

        // The header is filled only when both user and organization are known; otherwise it keeps
        // whatever text the layout defines.
        if(sessionManager.getUser() != null && sessionManager.getOrganization() != null) {

            String orgname = sessionManager.getOrganization().getName();
            String firstName = sessionManager.getUser().getFirstName();
            String middleName = sessionManager.getUser().getMiddleName();
            // A middle name of "-" counts as no middle name, so first "A", middle "-", last "B"
            // shows as "A  B" with two spaces.
            if(middleName != null && middleName.equals("-")) middleName = "";
            String lastName = sessionManager.getUser().getLastName();

            /* Get the organisation name and set it */
            TextView orgnameView = navigationView.getHeaderView(0).findViewById(R.id.drawer_menu_header_organization);
            // Each header text is set only if the view exists in the header layout; a missing view
            // is skipped without error.
            if(orgnameView != null) orgnameView.setText(orgname);

            TextView usernameView = navigationView.getHeaderView(0).findViewById(R.id.drawer_menu_header_username);
            if(usernameView != null) usernameView.setText(firstName + " " + (middleName) + " " + lastName);
        }
	}

    /**
     * Set clicklistener at header for logout, the header is the top of the
     * navigation menu.
     * @param navigationView The navigationView
     */
	private void setupHeaderLogout(NavigationView navigationView) {
        // Without this header view no listener is attached, and tapping the header does nothing.
        View headerView = navigationView.getHeaderView(0).findViewById(R.id.drawer_menu_header);
        if(headerView != null) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(NavDrawerActivity.this.navigationView.getContext(), LogoutActivity.class);
                    startActivity(i);
                }
            });
        }
	}

	/**
	 * Save last activity.
	 * @param lastActivity The Activity that was last used.
	 */
	private void saveLastActivity(String lastActivity) {
		// commit writes synchronously on the calling thread, and its success result is ignored.
		// The stored values are the names passed in from the drawer listener.
		Context context = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LastActivity", lastActivity);
		editor.commit();
	}

	/**
	 * Each preference defaults to true, so an item stays visible until its setting is explicitly
	 * turned off. Items not found in the menu are left alone.
	 */
	private void updateMenuVisibility() {
		/* No need to go over it if there isn't a menu */
		Menu menu = navigationView.getMenu();
		if (menu == null) return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		MenuItem reqItem = menu.findItem(R.id.requisitions_menu);
		if (reqItem != null) {
			if (pref.getBoolean(this.getString(R.string.pref_show_req_key), true)) {
				reqItem.setVisible(true);
			} else {
				reqItem.setVisible(false);
			}
		}

		MenuItem invItem = menu.findItem(R.id.invoices_menu);
		if (invItem != null) {
			if (pref.getBoolean(this.getString(R.string.pref_show_inv_key), true)) {
				invItem.setVisible(true);
			} else {
				invItem.setVisible(false);
			}
		}

		MenuItem conItem = menu.findItem(R.id.consultations_menu);
		if (conItem != null) {
			if (pref.getBoolean(this.getString(R.string.pref_show_con_key), true)) {
				conItem.setVisible(true);
			} else {
				conItem.setVisible(false);
			}
		}

		MenuItem tshItem = menu.findItem(R.id.timesheets_menu);
		if (tshItem != null) {
			if (pref.getBoolean(this.getString(R.string.pref_show_tsh_key), true)) {
				tshItem.setVisible(true);
			} else {
				tshItem.setVisible(false);
			}
		}
	}

    /**
     * Saved state takes priority over intent extras. The default is returned only when both are
     * null. If extras exist but lack the key, the result is null rather than the default. A saved
     * value that is not a String makes the cast throw.
     */
    public String getStringArg(Bundle savedInstanceState, String key, String defaultValue) {

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                Logger.info(logTag, "all was null, returning default");
                return defaultValue;
            } else {
                Logger.info(logTag, "instance was null, but extras not");
                return extras.getString(key);
            }
        } else {
            Logger.info(logTag, "instance was not null");
            return (String) savedInstanceState.getSerializable(key);
        }
    }

	/**
	 * When activity is started from deeply nested activity, where it should go
	 * back to first such as when via a notification, then go to this page of
	 * this activity.
	 */
	public void openPendingConsultations() {
		// With CLEAR_TOP, if a ConsultationListActivity is already in the task, the activities
		// above it are finished and it receives this intent; otherwise a new one starts on top.
		// The extra value must match what the list screen reads.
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
		// Same stack behaviour as openPendingConsultations, for the invoice list.
		Intent i = new Intent(getApplicationContext(), InvoiceListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("INVOICE_TYPE", "ForApproval");
		startActivity(i);
	}

	/**
	 * Opens MainActivity, the start screen, in a new, cleared task.
	 */
	public void openStartScreen() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Redirects to MainActivity in a new, cleared task with a request to exit
	 * the application, and finishes this activity.
	 */
	public void exitApplication() {
		// NEW_TASK with CLEAR_TASK removes every activity in the task, leaving MainActivity alone
		// to act on the EXIT_APPLICATION extra. finish then ends this instance as well.
		Logger.info(logTag, "mBackPressed was true, redirecting to main app for exit");
		Intent intent = new Intent(NavDrawerActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("EXIT_APPLICATION", true);
		startActivity(intent);
		finish();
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
	 * Does nothing beyond logging if the view, its menu or the item is missing, so an unknown id
	 * is ignored.
	 */
	public void setCheckedMenuItem(int menuId) {
		Logger.info(logTag, "about to set checked to id: " + menuId);
		if (navigationView != null && navigationView.getMenu() != null) {
			Logger.info(logTag, "it was not null to id: " + menuId);
			MenuItem item = navigationView.getMenu().findItem(menuId);
			if (item != null) {
				Logger.info(logTag, "menu item is: " + item.toString());
				item.setChecked(true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_activity);

		/* Setup toolbar */
		toolbar = findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		/* Setup navigationview with drawer */
		navigationView = findViewById(R.id.navigation_view);
		// Must follow the toolbar and navigationView lookups, because setupDrawer reads both.
		setupDrawer();

		setupHeaderLogout(navigationView);

		/**
		 * Performs the selected action when the menu demands it, if a user clicks on a menu item. Redirects to a different Activity
		 * with corresponding parameters.
		 */
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

			/**
			 * This contains basically the navigation for the menu items, and sets appropriate variables for the next item when
			 * clicking. Also for when a menu item is clicked, it also closes the drawer.
             *
			 * @param item the item the user tapped on.
			 * @return whether the item is "selected"
			 */
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				drawerLayout.closeDrawers();

				// Each list entry records its name through saveLastActivity, then starts its
				// screen with NEW_TASK and CLEAR_TASK. That screen becomes the only activity in
				// the task, so back leaves the app instead of returning here.
				switch (item.getItemId()) {
				case R.id.about:
					saveLastActivity("AboutPage");

					Intent i = new Intent(navigationView.getContext(), AboutActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					return true;
				case R.id.consultations_answered:
					saveLastActivity("ConsultationsAnswered");

					i = new Intent(navigationView.getContext(), ConsultationListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("CONSULTATION_TYPE", "Answered");
					startActivity(i);
					return true;
				case R.id.consultations_pending:
					saveLastActivity("ConsultationsPending");

					i = new Intent(navigationView.getContext(), ConsultationListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("CONSULTATION_TYPE", "Pending");
					startActivity(i);
					return true;
				case R.id.invoices_approved:
					saveLastActivity("InvoicesApproved");

					i = new Intent(navigationView.getContext(), InvoiceListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("INVOICE_TYPE", "Approved");
					startActivity(i);
					return true;
				case R.id.invoices_for_approval:
					saveLastActivity("InvoicesForApproval");

					i = new Intent(navigationView.getContext(), InvoiceListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("INVOICE_TYPE", "ForApproval");
					startActivity(i);
					return true;
				case R.id.invoices_rejected:
					saveLastActivity("InvoicesRejected");

					i = new Intent(navigationView.getContext(), InvoiceListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("INVOICE_TYPE", "Rejected");
					startActivity(i);
					return true;
				case R.id.requisitions_approved:
					saveLastActivity("RequisitionsApproved");

					i = new Intent(navigationView.getContext(), RequisitionListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("REQUISITION_TYPE", "Approved");
					startActivity(i);
					return true;
				case R.id.requisitions_for_approval:
					saveLastActivity("RequisitionsForApproval");

					i = new Intent(navigationView.getContext(), RequisitionListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("REQUISITION_TYPE", "ForApproval");
					startActivity(i);
					return true;
				case R.id.requisitions_rejected:
					saveLastActivity("RequisitionsRejected");

					i = new Intent(navigationView.getContext(), RequisitionListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("REQUISITION_TYPE", "Rejected");
					startActivity(i);
					return true;
				// Settings neither records itself as the last activity nor clears the task, so it
				// opens on top and back returns to this screen.
				case R.id.settings:
					i = new Intent(navigationView.getContext(), SettingsActivity.class);
					startActivity(i);
					return true;
				case R.id.timesheets_approved:
					saveLastActivity("TimesheetsApproved");

					i = new Intent(navigationView.getContext(), TimesheetListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("TIMESHEET_TYPE", "Approved");
					startActivity(i);
					return true;
				case R.id.timesheets_for_approval:
					saveLastActivity("TimesheetsForApproval");

					i = new Intent(navigationView.getContext(), TimesheetListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("TIMESHEET_TYPE", "ForApproval");
					startActivity(i);
					return true;
				case R.id.timesheets_rejected:
					saveLastActivity("TimesheetsRejected");

					i = new Intent(navigationView.getContext(), TimesheetListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("TIMESHEET_TYPE", "Rejected");
					startActivity(i);
					return true;
				// Unknown ids show a general error toast but still report the item as handled.
				default:
					Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
					return true;
				}

			}
		});
	}

	@Override
	protected void onPause() { // AKA when screen is switched off or application is put to background
		super.onPause();

		// FLAG_SECURE hides the window content from screenshots and from the recent-apps preview.
		// Setting it on pause covers the snapshot taken when the app goes to the background.
		// Nothing here clears the flag again.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

	}

}
