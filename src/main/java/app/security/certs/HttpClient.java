/*
 * Sends form-encoded POST and plain GET requests over HttpURLConnection. For https it accepts a
 * response only when some certificate in the server's chain matches an entry of the certificates
 * collection inherited from CertificateStore. Public entry points parse the URL, log it and
 * dispatch by protocol to private helpers. Failures mostly come back as null; postForStream over
 * https is the only path that throws SslVerificationException when the pin check fails. Timeouts
 * are fixed at 20 s to connect and 30 s to read.
 */
package app.security.certs;

import android.util.Base64;
import android.util.Pair;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpClient implements CertificateStore {

    private final String TAG = HttpClient.class.getSimpleName();

    /**
     * Base64.DEFAULT wraps its output with line breaks, so they are stripped to get one unbroken
     * string that equals can compare with the pinned entries; an encoding failure yields an empty
     * string.
     */
    private String encodeCertificate(X509Certificate cert) {
        String encodedCert;
        try {
            encodedCert =  Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
        } catch (CertificateEncodingException exc) {
            Logger.error(TAG, "Encoding exception", exc);
            encodedCert = "";
        }
        encodedCert = encodedCert.replaceAll("[\n\r]", "");
        return encodedCert;
    }

    /**
     * Writes params to the body as-is, so callers must pass an already encoded query string, such
     * as the output of buildQueryString. Returns the connection with its response already
     * received, or null for a malformed URL, a non-200 status, a Channel header not exactly equal
     * to Mobile, or an IOException.
     */
    private URLConnection openHttpConnection(String urlString, String params) {
        HttpURLConnection urlConnection = null;
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            return null;
        }

        Logger.info(TAG, "protocol: " + url.getProtocol());
        Logger.info(TAG, "url: " + urlString);
        Logger.info(TAG, "params: " + params);
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream, otherwise the connection refuses to
            // open a request body.
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);
            writer.flush();
            // Closing the writer ends the request body. The later connect call is ignored because
            // getOutputStream has already connected.
            writer.close();
            os.close();

            Logger.info(TAG, urlConnection.toString());
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK){
                Logger.info(TAG, "status is not 200");
                return null;
            }

            String channel = urlConnection.getHeaderField("Channel");
            // Putting the literal first makes a missing header, which is null, fail the check
            // instead of throwing.
            if (!"Mobile".equals(channel)) {
                Logger.info(TAG, "header channel is not mobile");
                return null;
            }
        } catch (IOException exc) {
            Logger.error(TAG, "Error ", exc);
            return null;
        }

        return urlConnection;
    }

    /**
     * Sends the same request as openHttpConnection with one extra step: after a 200 status, the
     * server chain must contain a pinned certificate, otherwise the method returns null.
     */
    private  URLConnection openHttpsConnection(String urlString, String params) {
        HttpsURLConnection urlConnection = null;
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            return null;
        }

        Logger.info(TAG, "protocol: " + url.getProtocol());
        Logger.info(TAG, "url: " + urlString);
        Logger.info(TAG, "params: " + params);
        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);
            writer.flush();
            writer.close();
            os.close();

            Logger.info(TAG, urlConnection.toString());
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) return null;

            // getServerCertificates can throw SSLPeerUnverifiedException, which is an IOException,
            // so an unverified peer also ends in the catch and yields null.
            if (!hasTrustedCertificate(urlConnection.getServerCertificates())) {
                Logger.info(TAG, "Error verifying server certificates");
                return null;
            }

            String channel = urlConnection.getHeaderField("Channel");
            if (!"Mobile".equals(channel)) return null;
        } catch (IOException exc) {
            Logger.error(TAG, "Error ", exc);
            return null;
        }

        return urlConnection;
    }

    /**
     * Opens and connects a GET without a body. IOExceptions propagate to the caller, and the
     * caller must also do any certificate check.
     */
    private HttpsURLConnection openSecureGet(URL url) throws IOException{
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(20000);
        urlConnection.setRequestMethod("GET");

        Logger.info(TAG, urlConnection.toString());
        urlConnection.connect();

        return urlConnection;
    }

    /**
     * Encodes params with buildQueryString and returns the body stream of a 200 response, or null
     * on any other status or on an IOException; the caller owns the stream and must close it.
     */
    private InputStream postForStreamHttp(URL url, List<Pair<String, String>> params) {
        InputStream result = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQueryString(params));
            writer.flush();
            writer.close();
            os.close();

            Logger.info(TAG, urlConnection.toString());
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) return null;

            result = urlConnection.getInputStream();
        } catch (IOException exc) {
            Logger.error(TAG, "Error ", exc);
        }
        return result;
    }

    /**
     * Unlike openHttpsConnection, runs the pin check before the status check and throws
     * SslVerificationException on failure instead of returning null. This lets callers tell a
     * pinning failure apart from a network or status failure.
     */
    private InputStream postForStreamHttps(URL url, List<Pair<String, String>> params) throws SslVerificationException {
        InputStream result = null;
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQueryString(params));
            writer.flush();
            writer.close();
            os.close();

            Logger.info(TAG, urlConnection.toString());
            urlConnection.connect();

            if (!hasTrustedCertificate(urlConnection.getServerCertificates())) {
                throw new SslVerificationException();
            }

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) return null;

            result = urlConnection.getInputStream();
        } catch (IOException exc) {
            Logger.error(TAG, "Error ", exc);
        }
        return result;
    }

    /**
     * Returns the string OK only when the GET answers 200 and the chain holds a pinned
     * certificate; every other outcome, including an IOException, gives null.
     */
    private String fetchOkStatus(URL url) {
        boolean isVerified;
        try {
            HttpsURLConnection urlConnection = openSecureGet(url);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return null;
            }

            isVerified = verifyServerCertificates(urlConnection);
        } catch (IOException exc) {
            Logger.error(TAG, "Error ", exc);
            return null;
        }

        if (!isVerified) {
            return null;
        } else {
            return "OK";
        }
    }

    /**
     * One matching certificate anywhere in the chain is enough; non-X509 entries are skipped, and
     * an empty chain returns false.
     */
    private boolean hasTrustedCertificate(Certificate[] serverCertificates) {
        for (Certificate serverCert : serverCertificates) {
            if (!(serverCert instanceof X509Certificate)) continue;

            boolean isPinned = isPinnedCertificate((X509Certificate) serverCert);
            if (isPinned) return true;
        }

        return false;
    }

    private boolean verifyServerCertificates(HttpsURLConnection urlConnection) throws SSLPeerUnverifiedException {
        if (hasTrustedCertificate(urlConnection.getServerCertificates())) {
            return true;
        } else {
            Logger.info(TAG, "Error verifying server certificates");
            return false;
        }
    }

    /**
     * Uses exact string equality against each entry of the inherited certificates collection, so
     * an entry matches only if it is the single-line Base64 of the certificate's encoded form.
     */
    private boolean isPinnedCertificate(X509Certificate cert) {
        String encodedCert = encodeCertificate(cert);
        for (String pinnedCert : certificates) {
            if (pinnedCert.equals(encodedCert)) return true;
        }

        return false;
    }

    /**
     * Joins entries as key: value; so a list of (a, 1) and (b, 2) logs params: a: 1; b: 2; with a
     * trailing space.
     */
    private void logParams(List<Pair<String, String>> params) {
        String toLog = "";
        for (Pair<String, String> param : params) {
            toLog += param.first + ": " + param.second + "; ";
        }
        Logger.info(TAG, "params: " + toLog);
    }

    /**
     * Entry point for streamed POSTs: https and http go to their helpers, while any other protocol
     * or a malformed URL returns null. Only the https path can throw SslVerificationException.
     */
    public InputStream postForStream(String urlString, List<Pair<String, String>> params) throws SslVerificationException {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            return null;
        }

        Logger.info(TAG, "protocol: " + url.getProtocol());
        Logger.info(TAG, "url: " + urlString);
        logParams(params);

        InputStream result;

        switch (url.getProtocol()) {
            case "https":
                result = postForStreamHttps(url, params);
                break;
            case "http":
                result = postForStreamHttp(url, params);
                break;
            default:
                return null;
        }

        return result;
    }

    /**
     * Skips pairs with a null key or value, and clears first only when a pair is appended, so no
     * leading & appears. Example: (a, x y), (b, null), (c, &) gives a=x+y&c=%26.
     */
    public String buildQueryString(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> param : params) {
            if (param.first == null || param.second == null) {
                Logger.warn(TAG, "One of the values was null. first: " + param.first + ", second: " + param.second);
                continue;
            }

            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            Logger.info(TAG, "first: "+ param.first + ", second: " + param.second);
            result.append(URLEncoder.encode(param.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(param.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Uses only urls[0], so at least one argument is required and later ones are ignored.
     * Non-https URLs return null without sending any request.
     */
    public String pingServer(String... urls) {

        String urlString = urls[0];
        Logger.info(TAG, "params list: " + urlString);
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            return null;
        }

        Logger.info(TAG, "protocol: " + url.getProtocol());
        Logger.info(TAG, "url: " + urlString);
        if (!"https".equals(url.getProtocol())) return null;

        return fetchOkStatus(url);
    }

    /**
     * Dispatches by protocol like postForStream, but sends params raw, and the helpers parse
     * urlString again; a returned connection already holds a response that passed the helper's
     * checks.
     */
    public URLConnection openConnection(String urlString, String params) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            return null;
        }

        Logger.info(TAG, "protocol: " + url.getProtocol());
        Logger.info(TAG, "url: " + urlString);

        URLConnection result;

        switch (url.getProtocol()) {
            case "https":
                result = openHttpsConnection(urlString, params);
                break;
            case "http":
                result = openHttpConnection(urlString, params);
                break;
            default:
                return null;
        }

        return result;
    }
}
