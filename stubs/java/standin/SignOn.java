/*
 * Stand-in for the sign-in service behind ViewMobile-SSO: a plain form (login, password,
 * organization) whose POST answers 302 to https://server.example/ViewMobile-SSO/<token>, a
 * one-time token for that user, which the app's ViewMobile-GetUser call redeems.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class SignOn {

    private SignOn() {
    }

    static void handle(StandInServer server, HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            Seed.User user = server.findUser(StandInServer.one(form, "login"), StandInServer.one(form, "password"),
                    StandInServer.one(form, "organization"));
            if (user != null) {
                exchange.getResponseHeaders().set("Location",
                        "https://server.example/ViewMobile-SSO/" + server.issueToken(user));
                StandInServer.send(exchange, 302, "text/plain", "");
                return;
            }
        }
        String error = exchange.getRequestMethod().equals("POST") ? "<p>Wrong login, password or organization.</p>" : "";
        StandInServer.send(exchange, 200, "text/html", "<html><body><h1>Sign in</h1>" + error
                + "<form method=\"post\" action=\"/ViewMobile-SSO\">"
                + "<input type=\"hidden\" name=\"InstanceID\" value=\"" + Html.escape(StandInServer.one(form, "InstanceID")) + "\">"
                + "<p>Login <input name=\"login\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                + "<p>Organization <input name=\"organization\"></p><button type=\"submit\">Sign in</button>"
                + "</form></body></html>");
    }
}
