/*
 * Checks ReachabilityCheck and LatencyProbe against a loopback port that is listening and one that
 * was bound and then closed. ReachabilityCheck returns Unit on success and a Kotlin Result.Failure
 * otherwise. LatencyProbe returns a Long of at least 1 on success, or null.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import kotlin.Result;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connect checks behind the server ping and the VLESS reachability test. */
@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {
    private static VlessConfig server(int port) {
        // A config with a loopback host and the given port. The other fields are empty strings,
        // "none", an empty list or false.
        return new VlessConfig("id", "127.0.0.1", port, "none", "", "none", "tcp", "", "", "", "", "", "", "", "", new ArrayList<>(), false, "", "");
    }

    @Test
    public void openPortAnswersAndAClosedOneFails() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, leaving a port number with nothing listening on
        // it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = open.getLocalPort();
            // Calls invoke directly with null for both arguments.
            assertEquals(Unit.INSTANCE, new ReachabilityCheck(server(port), null).invoke(null, null));
            Object latency = new LatencyProbe("http://127.0.0.1:" + port, null).call();
            assertTrue(((Long) latency) >= 1L);
        }
        assertTrue(new ReachabilityCheck(server(closedPort), null).invoke(null, null) instanceof Result.Failure);
        assertNull(new LatencyProbe("http://127.0.0.1:" + closedPort, null).call());
        // A URL that cannot be parsed also gives null instead of throwing.
        assertNull(new LatencyProbe("no host here", null).call());
    }
}
