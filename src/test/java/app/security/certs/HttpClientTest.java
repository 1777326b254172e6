/*
 * Runs HttpClient against real servers: the app's server over HTTPS, a local HTTPS server with a
 * certificate of its own, a local HTTP server that sets or leaves out the Channel: Mobile header,
 * and a port with nothing listening. Refusals and failed connections come back as null from
 * openConnection and pingServer, while postForStream throws SslVerificationException for the
 * rejected certificate. buildQueryString is checked for its encoding and for dropping pairs that
 * have a null key or value.
 */
package app.security.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private final HttpClient client = new HttpClient();

    /**
     * The values the login service posts, InstanceID included, wrapped in an ArrayList so the list
     * can grow.
     */
    private static List<Pair<String, String>> login(String password) {
        return new ArrayList<>(Arrays.asList(new Pair<>("Login", "anna"), new Pair<>("Password", password),
                new Pair<>("DomainName", "Acme"), new Pair<>("InstanceID", "test")));
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void reachesTheServerOverHttps() throws Exception {
        // Needs network access to the named server.
        assertEquals("OK", client.pingServer("https://server.example/"));

        URLConnection connection = client.openConnection("https://server.example/ViewMobile-Login",
                client.buildQueryString(login("anna123")));
        assertTrue(read(connection.getInputStream()).startsWith("{\"message\":\"OK\""));

        // A wrong password still gets an answer body explaining the refusal, so postForStream
        // returns a stream rather than null.
        String refused = read(client.postForStream("https://server-test.example/ViewMobile-Login", login("wrong")));
        assertTrue(refused.contains("not correct"));

        assertNull(client.openConnection("https://server.example/ViewMobile-Requisitions", "SessionID=unknown"));
    }

    @Test
    public void serverWithAnotherCertificateIsRefused() throws Exception {
        char[] password = "changeit".toCharArray();
        // The same PKCS12 store provides the server's key and the client's trust anchors.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/unpinned.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keys);
        SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(keyManagers.getKeyManagers(), null, null);
        SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        clientTls.init(null, trust.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The Channel header is set, so this answer differs from an accepted one only in its
            // certificate; the length 2 matches the two bytes of OK.
            exchange.getResponseHeaders().set("Channel", "Mobile");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // The client factory replaces the JVM-wide HttpsURLConnection default and is restored in
        // finally, so later tests get the previous factory even after a failed assertion.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        try {
            String url = "https://localhost:" + server.getAddress().getPort() + "/ViewMobile-Login";
            assertNull(client.openConnection(url, "Login=anna"));
            assertNull(client.pingServer(url));
            // openConnection and pingServer turn the refusal into null, while postForStream lets
            // SslVerificationException reach its caller.
            assertThrows(SslVerificationException.class, () -> client.postForStream(url, login("anna123")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            server.stop(0);
        }
    }

    @Test
    public void answerWithoutTheMobileChannelIsRefused() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Only requests to /mobile get the Channel header; length -1 sends the 200 with no
            // body.
            if (exchange.getRequestURI().getPath().equals("/mobile")) {
                exchange.getResponseHeaders().set("Channel", "Mobile");
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertNull(client.openConnection(base + "/web", "a=1"));
            assertNotNull(client.openConnection(base + "/mobile", "a=1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedConnectionIsRefused() throws Exception {
        int port;
        // Binding to port 0 and closing at once leaves a port with no listener, so both schemes
        // fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }

        assertNull(client.openConnection("http://localhost:" + port + "/ViewMobile-Login", "Login=anna"));
        assertNull(client.openConnection("https://localhost:" + port + "/ViewMobile-Login", "Login=anna"));
        assertNull(client.pingServer("http://localhost:" + port + "/"));
    }

    @Test
    public void queryStringEncodesAndSkipsNullPairs() throws Exception {
        // The pairs with a null key or null value are dropped. The rest are form-encoded in UTF-8,
        // so the space becomes +, é becomes %C3%A9 and & becomes %26.
        List<Pair<String, String>> params = Arrays.asList(new Pair<>("a", "1"), new Pair<>("b", null),
                new Pair<>(null, "x"), new Pair<>("c d", "é&"));

        assertEquals("a=1&c+d=%C3%A9%26", client.buildQueryString(params));
    }
}
