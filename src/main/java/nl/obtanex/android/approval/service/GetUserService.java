/*
 * Fills the UserValidationService hooks for the get-user call. The Token extra and the app's
 * version code are posted to ViewMobile-GetUser. The outcome is broadcast under GET_USER_RESULT,
 * and any server message under ERROR_CODE.
 */
package nl.obtanex.android.approval.service;

import android.content.Intent;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import nl.obtanex.android.approval.session.SessionManager;

/**
 * Gets the user that signed in on the sign-in page, by the token of its final link (extra Token).
 */
public class GetUserService extends UserValidationService {

    public GetUserService() {
        super("GetUserService");
    }

    @Override
    protected String getEndpoint() {
        return "ViewMobile-GetUser";
    }

    @Override
    protected List<Pair<String, String>> getParameters(Intent intent) {
        // A missing Token extra gives a pair with a null value; the version code is 0 when the
        // package lookup fails.
        return Arrays.asList(
                new Pair<>("Token", intent.getStringExtra("Token")),
                new Pair<>("Version", String.valueOf(SessionManager.getInstance(this).getVersionCode())));
    }

    @Override
    protected String getResultExtra() {
        return "GET_USER_RESULT";
    }

    @Override
    protected String getErrorExtra() {
        return "ERROR_CODE";
    }
}
