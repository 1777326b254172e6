/*
 * Fills the UserValidationService hooks for sign-in with a password. The Login, Password and
 * DomainName extras are posted to ViewMobile-Login. The outcome is broadcast under LOGIN_RESULT,
 * and the server's message under ERROR_MESSAGE.
 */
package nl.obtanex.android.approval.service;

import android.content.Intent;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

/**
 * Signs in with login, password and organization (extras Login, Password, DomainName).
 */
public class LoginService extends UserValidationService {

    public LoginService() {
        super("LoginService");
    }

    @Override
    protected String getEndpoint() {
        return "ViewMobile-Login";
    }

    @Override
    protected List<Pair<String, String>> getParameters(Intent intent) {
        // Extras are passed as given; a missing one becomes a pair with a null value.
        return Arrays.asList(
                new Pair<>("Login", intent.getStringExtra("Login")),
                new Pair<>("Password", intent.getStringExtra("Password")),
                new Pair<>("DomainName", intent.getStringExtra("DomainName")));
    }

    @Override
    protected String getResultExtra() {
        return "LOGIN_RESULT";
    }

    @Override
    protected String getErrorExtra() {
        return "ERROR_MESSAGE";
    }
}
