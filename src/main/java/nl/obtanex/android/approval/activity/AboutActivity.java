package nl.obtanex.android.approval.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;

import app.security.certs.Logger;
import nl.obtanex.android.approval.R;

public class AboutActivity extends NavDrawerActivity {

    private final String TAG = AboutActivity.class.getSimpleName();

    /**
     * Set by the first back press and cleared in every onResume, so exiting takes two presses with
     * no resume in between.
     */
    private boolean backPressedOnce = false;

    public static class AboutFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater,
                               ViewGroup container,
                               Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.about_fragment, container, false);

            TextView about = view.findViewById(R.id.about_copyright_text);
            if (about != null) {
                try {
                    // Reads the installed versionName from the package manager. If the lookup
                    // fails, the stack trace is printed and the text stays unset, but the buttons
                    // below are still wired.
                    String currentVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

                    String copyrightSymbol = getString(R.string.copyright_symbol);

                    about.setText(
                            this.getString(R.string.about_version) + " " +
                         currentVersionName +
                            " - " + copyrightSymbol + " "
                            + Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Button urlButton = view.findViewById(R.id.about_url_button);
                if (urlButton != null) {
                    urlButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The address is read from resources at click time, not captured when
                            // the view is created.
                            final String urlAddress = getString(R.string.about_full_url);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(urlAddress));

                            try {
                                // The chooser lets the user pick the handling app.
                                // ActivityNotFoundException becomes a short toast instead of a
                                // crash.
                                AboutFragment.this.startActivity(Intent.createChooser(intent, getString(R.string.about_open_url)));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(), getString(R.string.about_no_app_url), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                Button emailButton = view.findViewById(R.id.about_email_button);
                if (emailButton != null) {
                    emailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String emailAddress = getString(R.string.email_address);

                            String[] TO = {emailAddress};

                            // ACTION_SENDTO with a bare mailto URI limits handlers to email apps.
                            // The recipient goes in EXTRA_EMAIL as a one-element array, as that
                            // extra expects.
                            Intent email = new Intent(Intent.ACTION_SENDTO);
                            email.setData(Uri.parse("mailto:"));
                            email.putExtra(Intent.EXTRA_EMAIL, TO);

                            try {
                                AboutFragment.this.startActivity(Intent.createChooser(email, getString(R.string.about_send_email)));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(), getString(R.string.about_no_app_email), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                Button phoneButton = view.findViewById(R.id.about_phone_button);
                if (phoneButton != null) {
                    phoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tel: scheme is prepended so that Uri.parse yields a dialable
                            // URI.
                            String phoneNumber = "tel:" +
                                    getString(R.string.phone_number);

                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            Intent phone = new Intent(Intent.ACTION_DIAL);
                            phone.setData(Uri.parse(phoneNumber));

                            try {
                                AboutFragment.this.startActivity(Intent.createChooser(phone, getString(R.string.about_open_uphone)));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(), getString(R.string.about_no_app_phone), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }

            return view;
        }
    }

    @Override
    public void onBackPressed() {
        // A second press after the warning exits through exitApplication. The first press only
        // logs, shows the toast and arms the flag.
        if (backPressedOnce) {
            exitApplication();
        } else {
            Logger.info(TAG, "back was false");
            Toast.makeText(getApplicationContext(),
                    getString(R.string.back_button_press_exit),
                    Toast.LENGTH_SHORT).show();

            backPressedOnce = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks this screen's entry as checked in the drawer menu.
        setCheckedMenuItem(R.id.about);

        // On recreation the fragment manager restores the existing fragment, so replacing it again
        // here would only rebuild it.
        if (savedInstanceState == null) {
            // Place the fragment in the frame the first time the activity is created.

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame, new AboutFragment());
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home is handled by finishing this activity and consuming the event. Every other key goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Logger.info(TAG, "home pressed");
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /*
    * Reset the back pressed flag
    */
    @Override
    protected void onResume() {
        super.onResume();

        // This way a warning shown before the screen left the foreground does not count toward
        // exit.
        backPressedOnce = false;
    }
}
