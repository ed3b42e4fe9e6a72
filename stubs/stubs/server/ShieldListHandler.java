/*
 * Stand-in for the host that serves the shield's ad-host list (shield-ads.txt): one host name a
 * line. GET /shield/shield-ads.txt?count=N serves N hosts (default 200); a small count gives a
 * list too short for the app to accept.
 */
package stubs.server;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class ShieldListHandler implements StandInServer.Handler {

    @Override
    public MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String count = url != null ? url.queryParameter("count") : null;
        int n = count != null ? Integer.parseInt(count) : 200;
        StringBuilder body = new StringBuilder("# stand-in ad host list\n");
        for (int i = 1; i <= n; i++) {
            body.append("ads").append(i).append(".tracker-stand-in.test\n");
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body.toString());
    }
}
