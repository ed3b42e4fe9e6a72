/*
 * Stand-in for the relay server the app talks to (the server behind "server_url"): one
 * okhttp3.mockwebserver.MockWebServer on 127.0.0.1 whose Dispatcher routes each request by path
 * prefix to a Handler. This file serves /verify; each area registers its own handler class below.
 *
 * Run: mvn -o -q compile exec:java -Dexec.mainClass=stubs.server.StandInServer \
 *          -Dexec.args="<port> <key> [adminKey] [dataDir] [configFile]"
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandInServer {

    /** One endpoint (or a family of endpoints under one path prefix). */
    public interface Handler {
        MockResponse handle(RecordedRequest request) throws Exception;
    }

    public final MockWebServer server = new MockWebServer();
    public final String key;
    public final String adminKey;
    public final File dataDir;
    public final File configFile;
    /** Whether /verify offers the mux endpoint. */
    public volatile boolean mux = true;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Where the relay really connects for a requested host (tests: a TEST-NET address -> 127.0.0.1). */
    public final Map<String, String> hostAliases = new ConcurrentHashMap<>();
    /** Where /tunnel connects for a requested port (tests: 53 -> a DNS answerer's free port). */
    public final Map<Integer, Integer> portAliases = new ConcurrentHashMap<>();

    public StandInServer(String key, String adminKey, File dataDir, File configFile) {
        this.key = key;
        this.adminKey = adminKey;
        this.dataDir = dataDir;
        this.configFile = configFile;
        register("/verify", r -> authorized(r) ? json(200, "{\"mux\":" + mux + "}") : unauthorized());
        // each area: one line, register("/path", new XxxHandler(this));
        AccessHandler.registerAll(this);
        register("/lan", new LanHandler(this)); register("/chat", new ChatHandler(this));
        register("/tunnel", new TunnelHandler(this)); register("/mux", new MuxHandler(this));
        register("/shield/", new ShieldListHandler(this)); CaptivePortalHandler.install(this);
        register("/api/profiles/unlock", new ProfileUnlockHandler(this));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
    }

    public StandInServer(String key) {
        this(key, key, new File(System.getProperty("java.io.tmpdir"), "standin-data"), null);
    }

    public void register(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    MockResponse route(RecordedRequest request) {
        String path = request.getRequestUrl() != null ? request.getRequestUrl().encodedPath() : String.valueOf(request.getPath());
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        if (best == null) return json(404, "{\"error\":\"not found\"}");
        try {
            return handlers.get(best).handle(request);
        } catch (Exception e) {
            return json(500, "{\"error\":\"" + String.valueOf(e).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
    }

    /** Authorization: Bearer &lt;key&gt; carries the key. */
    public boolean authorized(RecordedRequest request) {
        return ("Bearer " + key).equals(request.getHeader("Authorization"));
    }

    public boolean adminAuthorized(RecordedRequest request) {
        return adminKey != null && ("Bearer " + adminKey).equals(request.getHeader("Authorization"));
    }

    /** The host the /tunnel and /mux relays connect to for a requested host. */
    public String target(String host) {
        return hostAliases.getOrDefault(host, host);
    }

    public static MockResponse unauthorized() {
        return json(401, "{\"error\":\"unauthorized\"}");
    }

    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    public StandInServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public int port() {
        return server.getPort();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** args: port key [adminKey] [dataDir] [configFile] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <port> <key> [adminKey] [dataDir] [configFile]");
            System.exit(2);
        }
        String key = args[1];
        String adminKey = args.length > 2 ? args[2] : key;
        File dataDir = new File(args.length > 3 ? args[3] : "standin-data");
        File configFile = args.length > 4 ? new File(args[4]) : null;
        StandInServer s = new StandInServer(key, adminKey, dataDir, configFile).start(Integer.parseInt(args[0]));
        System.out.println("StandInServer listening on " + s.url());
        Thread.currentThread().join();
    }
}
