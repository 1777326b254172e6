package nl.obtanex.android.approval.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import nl.obtanex.android.approval.R;
import nl.obtanex.android.approval.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity activity;

    @Before
    public void openAbout() {
        // The session is created first because About is a drawer screen whose header reads the
        // signed-in user and organization.
        SignedIn.session(false);
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private Intent chosenAfterClick(int button) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so successive clicks in one test
        // each see their own intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsVersionAndYear() {
        TextView text = activity.findViewById(R.id.about_copyright_text);

        // The year comes from the clock at test time, so the expected text stays right from one
        // year to the next.
        assertEquals("Version 1.0 - © " + Calendar.getInstance().get(Calendar.YEAR), text.getText().toString());
    }

    @Test
    public void buttonsOpenWebsiteMailAndDialer() {
        Intent web = chosenAfterClick(R.id.about_url_button);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.about_full_url), web.getDataString());

        Intent mail = chosenAfterClick(R.id.about_email_button);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {activity.getString(R.string.email_address)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent phone = chosenAfterClick(R.id.about_phone_button);
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:" + activity.getString(R.string.phone_number), phone.getDataString());
    }

    @Test
    public void backTwiceExitsThroughTheStart() {
        activity.onBackPressed();
        // The first press only warns with a toast; the second press, with no clock advance in
        // between, exits.
        assertEquals(activity.getString(R.string.back_button_press_exit), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();

        Intent exit = shadowOf(activity).getNextStartedActivity();
        // Exiting goes through MainActivity with the EXIT_APPLICATION flag, and About itself also
        // finishes.
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT_APPLICATION", false));
        assertTrue(activity.isFinishing());
    }
}
