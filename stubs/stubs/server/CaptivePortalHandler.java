/*
 * Stand-in for a Wi-Fi captive portal and the connectivity-check hosts the keep-alive probes
 * (generate_204 / hotspot-detect.html). Point the app's "ka_probe_base" setting at
 * <server>/portal/<mode>, mode one of: online (the probes' expected answers), redirect (HTTP
 * redirect to the login page), meta (meta refresh), script (script redirect), form (the login form
 * in place of the probe answer), loginxml (a page whose script logs in through /login.xml).
 * The login checks the configured user and password (system properties standin.portal.user /
 * standin.portal.password, default misafir / portal123) and the session cookie; once logged in,
 * every probe answers as online.
 */
package stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class CaptivePortalHandler implements StandInServer.Handler {
    public final String user = System.getProperty("standin.portal.user", "misafir");
    public final String password = System.getProperty("standin.portal.password", "portal123");
    /** Whether a login succeeded (the device is let through). */
    public volatile boolean loggedIn;
    /** Session id -> the form token handed out with it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Registers the portal's paths on the server. */
    public static void install(StandInServer server) {
        CaptivePortalHandler portal = new CaptivePortalHandler();
        server.register("/portal/", portal);
        server.register("/login.xml", portal);
    }

    @Override
    public MockResponse handle(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/login.xml")) {
            return loginXml(request);
        }
        String[] parts = path.split("/");
        if (parts.length < 4) {
            return new MockResponse().setResponseCode(404);
        }
        String mode = parts[2];
        String page = parts[3];
        String base = "/portal/" + mode;
        if (page.equals("login")) {
            return "POST".equals(request.getMethod()) ? formLogin(request) : loginPage(mode, base);
        }
        boolean apple = page.equals("hotspot-detect.html");
        // Login is tracked by one flag for the whole handler, so after any single successful login
        // every probe from every client is answered as online, whereas a real captive portal lets
        // through only the client that logged in.
        if (loggedIn || mode.equals("online")) {
            return apple ? html("<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>") : new MockResponse().setResponseCode(204);
        }
        switch (mode) {
            case "redirect":
            case "loginxml":
                return new MockResponse().setResponseCode(302).setHeader("Location", base + "/login");
            case "meta":
                return html("<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + base + "/login\"></head><body>Yönlendiriliyor...</body></html>");
            case "script":
                return html("<html><body><script>window.location.href = \"" + base + "/login\";</script></body></html>");
            case "form":
                return loginPage(mode, base);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse loginPage(String mode, String base) {
        String sid = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        sessions.put(sid, token);
        String body;
        if (mode.equals("loginxml")) {
            body = "<html><head><script>function submitRequest(){var x=new XMLHttpRequest();x.open('POST','login.xml');"
                    + "x.send('mode=191&username='+document.f.username.value+'&password='+document.f.password.value+'&a='+Date.now()+'&producttype=0');return false;}</script></head>"
                    + "<body><form name=\"f\" onsubmit=\"return submitRequest()\"><input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\"></form></body></html>";
        } else {
            body = "<html><body><h1>Misafir Wi-Fi</h1><form action=\"" + base + "/login\" method=\"post\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
                    + "<input type=\"text\" name=\"room\" value=\"\">"
                    + "<input type=\"text\" name=\"user_name\">"
                    + "<input type=\"password\" name=\"user_pass\">"
                    + "<input type=\"submit\" name=\"go\" value=\"Bağlan\"></form></body></html>";
        }
        return html(body).addHeader("Set-Cookie", "portal_sid=" + sid + "; Path=/; HttpOnly");
    }

    private MockResponse formLogin(RecordedRequest request) {
        HttpUrl form = HttpUrl.parse("http://form/?" + request.getBody().readUtf8());
        String sid = cookie(request, "portal_sid");
        String token = sid != null ? sessions.get(sid) : null;
        if (token == null || !token.equals(form.queryParameter("token"))) {
            return html("<html><body>Oturum geçersiz.</body></html>").setResponseCode(403);
        }
        if (!user.equals(form.queryParameter("user_name")) || !password.equals(form.queryParameter("user_pass"))) {
            return html("<html><body>Kullanıcı adı veya şifre hatalı.</body></html>").setResponseCode(401);
        }
        loggedIn = true;
        return html("<html><body>Bağlandınız.</body></html>").addHeader("Set-Cookie", "portal_auth=" + UUID.randomUUID() + "; Path=/");
    }

    private MockResponse loginXml(RecordedRequest request) {
        HttpUrl form = HttpUrl.parse("http://form/?" + request.getBody().readUtf8());
        boolean ok = "191".equals(form.queryParameter("mode")) && user.equals(form.queryParameter("username"))
                && password.equals(form.queryParameter("password"));
        if (ok) {
            loggedIn = true;
        }
        String status = ok ? "LIVE" : "LOGIN";
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><requestresponse><status>" + status + "</status></requestresponse>");
    }

    private static String cookie(RecordedRequest request, String name) {
        String header = request.getHeader("Cookie");
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    private static MockResponse html(String body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }
}
