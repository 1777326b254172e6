package nl.obtanex.android.approval.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.obtanex.android.approval.activity.session.LoginSSOActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signedOutStartOpensSingleSignOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSSOActivity.class.getName(), next.getComponent().getClassName());
    }
}
