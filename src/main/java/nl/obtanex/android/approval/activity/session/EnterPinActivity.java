/*
 * Gates entry to MainActivity behind a stored four-character PIN with a limited number of tries.
 * onCreate loads the expected PIN and the remaining-attempt count from the default
 * SharedPreferences. It then wires the buttons and a text watcher that enables OK at exactly four
 * characters. A match resets the stored count to 3, marks the session as PIN-verified through
 * sessionManager and restarts the task at MainActivity. A miss goes through onPinMismatch, which
 * lowers and saves the count, or logs out when it reaches zero.
 */
package nl.obtanex.android.approval.activity.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.security.certs.Logger;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.activity.BaseActivity;
import nl.obtanex.android.approval.activity.MainActivity;

public class EnterPinActivity extends BaseActivity {

    private final String tag = EnterPinActivity.class.getSimpleName();
    private Toolbar toolbar;
    private EditText pinInput;
    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private String pinValue = "";
    /**
     * Remaining tries. It is loaded in onCreate, defaulting to 3 when nothing is stored, and
     * written back after each miss that leaves tries over.
     */
    private int attemptsLeft;

    /**
     * Cancel only closes this screen; it changes neither the attempt count nor the session.
     */
    private void bindCancelButton(final Activity activity) {
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    private void bindOkButton(final Activity activity) {
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pinText = pinInput.getText().toString();
                    // Exact string comparison against the stored PIN; nothing is trimmed, so the
                    // input must match character for character.
                    if (pinText.equals(pinValue)) {
                        Logger.info(tag, "Pin correct, redirecting to MainActivity");
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                        //reset the pin attempts
                        sharedPref.edit().putInt(getString(R.string.pref_pinattemps_key), 3).commit();
                        sessionManager.setPinVerified(true);
                        Intent intent = new Intent(activity, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this screen and everything
                        // below it, so Back from MainActivity does not return to the PIN prompt.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        onPinMismatch();
                    }
                }
            });
        }
    }

    private void addPinTextWatcher() {
        if (pinInput == null) {
            return;
        }
        pinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int pinLength = s.length();
                // Under four characters the OK button is disabled, and exactly four enables it.
                // Longer input hits neither branch, so typing a fifth character leaves the button
                // enabled and the message as it was at four.
                if (pinLength < 4) {
                    messageView.setText(getString(R.string.pref_usepin_fragment_message));
                    okButton.setEnabled(false);
                } else if(pinLength == 4) {
                    messageView.setText(getString(R.string.pref_usepin_fragment_continue_message));
                    okButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    private void onPinMismatch() {
        Logger.info(tag, "pinText was incorrect !!");
        // Example: starting from 3, the first miss stores and shows 2 and the second stores 1. The
        // third reaches 0 and logs out instead of storing.
        attemptsLeft--;
        if (attemptsLeft <= 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.enterpin_activity_error_maxattempts),Toast.LENGTH_LONG).show();
            sessionManager.logout();
        } else {
            /* update GUI and SharedPreferences*/
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPref.edit().putInt(getString(R.string.pref_pinattemps_key), attemptsLeft).commit();
            messageView.setText(getString(R.string.enterpin_activity_error_nomatch, attemptsLeft));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enterpin_activity);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(this.getString(R.string.pref_pin_fragment_title));
        setSupportActionBar(toolbar);

        this.pinInput = findViewById(R.id.pref_usepin_text_id);
        this.messageView = findViewById(R.id.pref_pin_message_id);
        this.okButton = findViewById(R.id.pref_pin_ok_btn);
        this.cancelButton = findViewById(R.id.pref_pin_cancel_btn);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        this.pinValue = sharedPref.getString(getString(R.string.pref_pinvalue_key), "");
        this.attemptsLeft = sharedPref.getInt(getString(R.string.pref_pinattemps_key), 3);

        // Listeners are bound after pinValue and attemptsLeft are loaded, since they read those
        // fields.
        bindOkButton(this);
        bindCancelButton(this);

        addPinTextWatcher();

        // Focuses the field and asks for the soft keyboard so the PIN can be typed at once.
        pinInput.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
