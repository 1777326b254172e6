/*
 * Collects a four-character PIN twice and reports the result to the host activity, which must
 * implement SettingsPinFragmentChannel. The text watcher enables OK when the field holds exactly
 * four characters and disables it below four. The first OK press stores the entry in firstPin and
 * clears the field for confirmation, and the second press compares the two entries. A match sets
 * pinConfirmed and calls onPinConfirmed, Cancel calls onPinCancelled, and stopping without a
 * confirmed PIN calls onPinAbandoned. onCreateView must run before onViewCreated because it sets
 * the session that decides whether the mandatory notice is shown.
 */
package nl.obtanex.android.approval.activity.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.security.certs.Logger;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.session.SessionManager;

public class EnterPinFragment extends Fragment {
	final private String tag = EnterPinFragment.class.getSimpleName();

	private SessionManager session;
	private SettingsPinFragmentChannel channel;

	private View rootView;

	private EditText pinText;
	private Button cancelButton;
	private Button okButton;
	private TextView messageView;
	private TextView mandatoryView;

	/**
	 * An empty firstPin means the first entry is being typed, and a non-empty one means the
	 * confirmation entry is being typed; the OK handler and the watcher both branch on this.
	 */
	private String firstPin = "";
	/**
	 * Set only after a matching confirmation, so that onStop does not also report the PIN as
	 * abandoned.
	 */
	private boolean pinConfirmed = false;

	public interface SettingsPinFragmentChannel {
		public void onPinConfirmed(String pin);

		public void onPinAbandoned();

		public void onPinCancelled();
	}

	/**
	 * The host context is cast to the callback interface, and an unrelated host fails at once with
	 * a descriptive ClassCastException; the button handlers and onStop call the channel without a
	 * null check.
	 */
	protected void attachChannel(Context context) {
		try {
			channel = (SettingsPinFragmentChannel) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface
			throw new ClassCastException(context.toString() + " must implement SettingsPinFragmentChannel");
		}
	}

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // On newer releases onAttach(Context) runs and its super call reaches this overload as
        // well, so the version check keeps the channel from being attached twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 onAttach(Context) is not called
            attachChannel(activity);
        }


    }




    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onAttach(Context context) {
        super.onAttach(context);

        attachChannel(context);

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.enterpin_layout, container, false);
		configureActionBar();
		session = SessionManager.getInstance(getActivity());
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any stop before a match counts as abandonment, and that includes a stop that follows a
		// Cancel press, because pinConfirmed is still false then.
		if (!pinConfirmed) {
			channel.onPinAbandoned();
		}
	}

	private void setupCancelButton(View view) {
		// The null guard lets a layout without this button skip the listener instead of failing.
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					hideKeyboard(v);
					channel.onPinCancelled();
				}
			});
		}
	}

	private void setupOkButton(View view) {
		if (okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// On the first press firstPin is set before the field is cleared. The watcher
					// then sees length 0 with firstPin set, shows the confirm message and keeps OK
					// disabled until four characters are typed again.
					if (firstPin.isEmpty()) {
						Logger.info(tag, "firstPin is empty");
						// first check has passed
						// ask for pin confirmation
						firstPin = pinText.getText().toString();
						messageView.setText(getString(R.string.pref_usepin_fragment_confirm_message));
						okButton.setText(getString(R.string.button_ok));
						okButton.setEnabled(false);
						pinText.getText().clear();
					} else if (firstPin.equals(pinText.getText().toString())) {
						Logger.info(tag, "pinText, all correct, setting switch to true !!");
						pinConfirmed = true;
						channel.onPinConfirmed(firstPin);
					} else {
						Logger.info(tag, "pinText was not equal !!");
						// The field and firstPin are not cleared, so the user edits the
						// confirmation entry and presses OK again to compare it with the same
						// first PIN.
						messageView.setText(getString(R.string.pref_usepin_fragment_error_nomatch));
					}
				}
			});
		}
	}

	private void setupPinWatcher(View view) {
		pinText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				int size = s.length();
				// The first phase shows a different message for empty, short and complete input. A
				// length above four matches no branch and leaves the message and button as they
				// were.
				if (firstPin.isEmpty()) {
					if (size == 0) {
						messageView.setText(getString(R.string.pref_usepin_fragment_message));
						okButton.setEnabled(false);
					} else if (size > 0 && size < 4) {
						messageView.setText(getString(R.string.pref_usepin_fragment_size_message));
						okButton.setEnabled(false);
					} else if (size == 4) {
						messageView.setText(getString(R.string.pref_usepin_fragment_continue_message));
						okButton.setEnabled(true);
					}
				} else {
					if (size < 4) {
						messageView.setText(getString(R.string.pref_usepin_fragment_confirm_message));
						okButton.setEnabled(false);
					} else if (size == 4) {
						okButton.setEnabled(true);
					}

				}
			}
		});
	}

	private void hideKeyboard(View view) {
		// The keyboard is hidden by using the PIN field's window token, looked up again from
		// rootView; the clicked view passed in is not used.
		EditText keyboard = rootView.findViewById(R.id.pref_usepin_text_id);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keyboard.getWindowToken(), 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pinText = view.findViewById(R.id.pref_usepin_text_id);
		messageView = view.findViewById(R.id.pref_pin_message_id);
		okButton = view.findViewById(R.id.pref_pin_ok_btn);
		cancelButton = view.findViewById(R.id.pref_pin_cancel_btn);
		// session comes from onCreateView, which runs before this method.
		if (session.isDomainPinMandatory()) {
			mandatoryView = view.findViewById(R.id.pref_pin_mandatory_id);
			if (mandatoryView != null) {
				mandatoryView.setVisibility(View.VISIBLE);
			}
		}
		setupOkButton(view);
		setupCancelButton(view);
		setupPinWatcher(view);
		Logger.info(tag, "about to set keypad");
		// Focusing the PIN field and asking for the soft keyboard lets the user type at once
		// without tapping the field.
		EditText editText = rootView.findViewById(R.id.pref_usepin_text_id);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void configureActionBar() {
		// The host is assumed to be SettingsActivity, and the cast throws for any other host.
		// Hiding the up and home affordances leaves the buttons and Back as the ways to leave.
		SettingsActivity activity = (SettingsActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setTitle(getString(R.string.pref_pin_fragment_title));
		}
	}

}
