/*
 * Stand-in for the company's approval server (https://server.example/ and
 * https://server-test.example/), which can't be had here. A small working replacement, written
 * from the app's callers: HTTPS on 127.0.0.1:443 with the key pair in stubs/server.p12, its state
 * in memory, each start from stubs/seed.json. The JVM reaches it through the settings
 * -Djdk.net.hosts.file=stubs/hosts and a trust store on stubs/truststore.p12.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static StandInServer running;

    final Seed data;
    private final Map<String, Seed.User> sessions = new ConcurrentHashMap<>();
    private final Map<String, Seed.User> tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private StandInServer(String folder, int port) throws Exception {
        try (InputStreamReader seed = new InputStreamReader(new FileInputStream(folder + "/seed.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(seed, Seed.class);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(folder + "/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now, before Robolectric puts Conscrypt first among the
        // security providers.
        tls.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in once for this JVM. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            running = new StandInServer("stubs", 443);
        }
        return running;
    }

    /** A one-time sign-in token for this login, as the SSO page hands it out. */
    String issueToken(Seed.User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, List<String>> form = parse(exchange);
            String endpoint = exchange.getRequestURI().getPath().substring(1);
            if (endpoint.isEmpty()) {
                send(exchange, 200, "text/plain", "OK");
            } else if (endpoint.equals("ViewMobile-SSO") || endpoint.startsWith("ViewMobile-SSO/")) {
                SignOn.handle(this, exchange, form);
            } else if (endpoint.equals("ViewMobile-Login")) {
                json(exchange, login(one(form, "Login"), one(form, "Password"), one(form, "DomainName")));
            } else if (endpoint.equals("ViewMobile-GetUser")) {
                json(exchange, getUser(one(form, "Token"), one(form, "Version")));
            } else {
                Seed.User user = sessions.get(String.valueOf(one(form, "SessionID")));
                if (user == null) {
                    send(exchange, 401, "text/plain", "Unknown session");
                } else if (!Areas.handle(this, exchange, endpoint, form, user)) {
                    send(exchange, 404, "text/plain", "Unknown endpoint");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    Seed.User findUser(String login, String password, String domainName) {
        for (Seed.User user : data.users) {
            if (!user.login.isEmpty() && user.login.equalsIgnoreCase(String.valueOf(login)) && user.password.equals(password)
                    && domain(user).name.equalsIgnoreCase(String.valueOf(domainName))) {
                return user;
            }
        }
        return null;
    }

    Seed.Domain domain(Seed.User user) {
        for (Seed.Domain domain : data.domains) {
            if (domain.uuid.equals(user.domainId)) {
                return domain;
            }
        }
        throw new IllegalStateException("no domain " + user.domainId);
    }

    private Map<String, Object> login(String login, String password, String domainName) {
        Seed.User user = findUser(login, password, domainName);
        if (user == null) {
            return message("The user name, password or organization is not correct.");
        } else if (user.locked) {
            return message("Your account is locked. Please contact your administrator.");
        } else if (!user.mobileActive) {
            return message("Mobile access is not active for your account.");
        }
        return signedIn(user);
    }

    private Map<String, Object> getUser(String token, String version) {
        Seed.User user = token == null ? null : tokens.remove(token);
        if (user == null) {
            return message("InvalidCredentials");
        } else if (!user.mobileActive) {
            return message("MobileNotActive");
        } else if (user.locked) {
            return message("AccountLocked");
        } else if (version == null || !version.matches("\\d+") || Integer.parseInt(version) < data.minimumVersion) {
            return message("InvalidVersion");
        }
        return signedIn(user);
    }

    private Map<String, Object> signedIn(Seed.User user) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("uuid", user.uuid);
        account.put("title", user.title);
        account.put("firstName", user.firstName);
        account.put("middleName", user.middleName);
        account.put("lastName", user.lastName);
        account.put("email", user.email);
        account.put("domainId", user.domainId);
        account.put("login", user.login);
        account.put("sessionId", sessionId);
        Map<String, Object> answer = message("OK");
        answer.put("user", account);
        answer.put("domain", domain(user));
        return answer;
    }

    private static Map<String, Object> message(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("message", message);
        return answer;
    }

    private static Map<String, List<String>> parse(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, List<String>> form = new HashMap<>();
        for (String text : new String[] {query, body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                form.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }
        return form;
    }

    static String one(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static void json(HttpExchange exchange, Object answer) throws IOException {
        send(exchange, 200, "application/json", new Gson().toJson(answer));
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Channel", "Mobile");
        // No kept-alive connections: a client must not reuse one that the server has closed.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") || type.endsWith("json") ? "; charset=UTF-8" : ""));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
