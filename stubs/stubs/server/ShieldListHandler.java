/*
 * Stand-in for the host that serves the shield's ad-host list: GET /shield/shield-ads.txt serves
 * the list its operator keeps in the data folder (dataDir/shield-ads.txt, one host name a line),
 * as text; 404 when there is none.
 */
package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class ShieldListHandler implements StandInServer.Handler {
    private final StandInServer server;

    public ShieldListHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public MockResponse handle(RecordedRequest request) throws Exception {
        File list = new File(server.dataDir, "shield-ads.txt");
        if (!"/shield/shield-ads.txt".equals(request.getRequestUrl().encodedPath()) || !list.isFile()) {
            return StandInServer.json(404, "{\"error\":\"not found\"}");
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain; charset=utf-8")
            .setBody(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
    }
}
