/*
 * Handles one sign-in request per intent on the IntentService worker thread. The subclass names
 * the endpoint and the values, InstanceID is appended, and the JSON answer is parsed into
 * ValidateUser. Only an OK message stores the answer's user and domain as the session. Either way,
 * one broadcast limited to this package reports OK or ERROR under the subclass's result extra.
 */
package nl.obtanex.android.approval.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.model.ValidateUser;
import app.security.certs.HttpClient;
import app.security.certs.Logger;
import app.security.certs.SslVerificationException;
import nl.obtanex.android.approval.session.SessionManager;

/**
 * Posts sign-in values to the server off the main thread, stores the session of an "OK" answer and
 * broadcasts the result on the login action to the screens of this app.
 */
public abstract class UserValidationService extends IntentService {

    private final String tag = getClass().getSimpleName();

    protected UserValidationService(String name) {
        super(name);
    }

    /** The server endpoint, after the server url. */
    protected abstract String getEndpoint();

    /** The values posted besides InstanceID. */
    protected abstract List<Pair<String, String>> getParameters(Intent intent);

    /** The broadcast extra that carries OK or ERROR. */
    protected abstract String getResultExtra();

    /** The broadcast extra that carries the server's error message. */
    protected abstract String getErrorExtra();

    @Override
    protected void onHandleIntent(Intent intent) {
        SessionManager sessionManager = SessionManager.getInstance(this);
        // Copied into an ArrayList because the subclasses return Arrays.asList, which has a fixed
        // size and would throw on add.
        List<Pair<String, String>> params = new ArrayList<>(getParameters(intent));
        params.add(new Pair<>("InstanceID", sessionManager.getInstanceId()));

        ValidateUser answer = null;
        // try-with-resources closes the response even when parsing fails; a null stream leaves
        // answer null, which counts as an error.
        try (InputStream stream = new HttpClient().postForStream(sessionManager.getServerUrl() + getEndpoint(), params)) {
            if (stream != null) {
                Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                answer = new Gson().fromJson(reader, ValidateUser.class);
            }
        } catch (SslVerificationException | IOException | JsonParseException e) {
            Logger.error(tag, "No valid answer from the server", e);
        }

        Intent result = new Intent("nl.obtanex.android.approval.login.BROADCAST").setPackage(getPackageName());
        // Any message other than exactly OK, null included, is a failure, and that message is
        // forwarded under the error extra.
        if (answer != null && "OK".equals(answer.getMessage())) {
            sessionManager.createSession(answer.getUser(), answer.getDomain());
            result.putExtra(getResultExtra(), "OK");
        } else {
            result.putExtra(getResultExtra(), "ERROR");
            if (answer != null) {
                result.putExtra(getErrorExtra(), answer.getMessage());
            }
        }
        sendBroadcast(result);
    }
}
