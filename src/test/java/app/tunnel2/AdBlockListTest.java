/*
 * Tests how AdBlockList parses a host list, reloads it from shield-ads.txt in the app's files
 * directory, and turns Xray route log lines into AccessHit records. The reload test writes into
 * the shared static blockedHosts. The field therefore captures that set when the test instance is
 * built, and tearDown puts it back after each test.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shield's host list and the Xray route lines it reads. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockListTest {
    /**
     * JUnit builds a new instance for each test, so this holds the set as it was before that test
     * changed it.
     */
    private final Set<String> original = AdBlockList.blockedHosts.get();

    @After
    public void tearDown() {
        AdBlockList.blockedHosts.set(original);
    }

    @Test
    public void hostListKeepsValidHostsAndReplacesOnlyWithAFullList() throws Exception {
        // Of the seven lines, the comment line, "no-dot", the one with a space, the one with an
        // underscore and the blank line are dropped. The remaining host is trimmed and lowercased,
        // which leaves two entries.
        HashSet<String> hosts = AdBlockList.parseHostList("# yorum\n  Ads.Example.COM \nno-dot\nbad host.com\nbad_char.com\n\ntracker-1.example.net\n");
        assertEquals(2, hosts.size());
        assertTrue(hosts.contains("ads.example.com"));
        assertTrue(hosts.contains("tracker-1.example.net"));

        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "shield-ads.txt");
        StringBuilder few = new StringBuilder();
        // Writes 49 hosts, ad0.example to ad48.example, one short of the 50 the next reload
        // accepts.
        for (int i = 0; i < 49; i++) few.append("ad").append(i).append(".example\n");
        Files.write(file.toPath(), few.toString().getBytes(StandardCharsets.UTF_8));
        AdBlockList.reloadFromFile(context);
        // The 49-line file is refused, so the set is left as it was rather than being replaced by
        // a short list.
        assertEquals(original, AdBlockList.blockedHosts.get());

        // One more line makes 50 hosts. That file is accepted and replaces the whole set, so the
        // size is exactly 50.
        Files.write(file.toPath(), (few + "ad49.example\n").getBytes(StandardCharsets.UTF_8));
        AdBlockList.reloadFromFile(context);
        assertEquals(50, AdBlockList.blockedHosts.get().size());
        assertTrue(AdBlockList.blockedHosts.get().contains("ad49.example"));
    }

    @Test
    public void routeLinesGiveTheHit() {
        // Text before "accepted" is ignored. The tcp target on port 443 is reported as HTTPS, and
        // the "block" outbound maps to SHIELD.
        AccessHit hit = AdBlockList.parseRouteLine("2024/01/01 from 127.0.0.1:5000 accepted tcp:ads.example.com:443 [socks -> block]");
        assertEquals("ads.example.com", hit.host);
        assertEquals(443, hit.port);
        assertEquals("HTTPS", hit.protocol);
        assertEquals("SHIELD", hit.mode);
        // A bracketed IPv6 target comes back without its brackets, and the "proxy" outbound maps
        // to TUNNEL.
        AccessHit udp = AdBlockList.parseRouteLine("accepted udp:[2001:db8::1]:53 [dns -> proxy]");
        assertEquals("2001:db8::1", udp.host);
        assertEquals("UDP", udp.protocol);
        assertEquals("TUNNEL", udp.mode);
        assertEquals("HTTP", AdBlockList.parseRouteLine("accepted tcp:site.example:80 [x -> direct]").protocol);
        // A port that is not a number falls back to 443.
        assertEquals(443, AdBlockList.parseRouteLine("accepted tcp:site.example:abc [x -> direct]").port);
        // A localhost target, a bare IPv4 address and an unknown outbound tag each give null
        // instead of a hit.
        assertNull(AdBlockList.parseRouteLine("accepted tcp:localhost:80 [x -> direct]"));
        assertNull(AdBlockList.parseRouteLine("accepted tcp:1.1.1.1:80 [x -> proxy]"));
        assertNull(AdBlockList.parseRouteLine("accepted tcp:site.example:443 [x -> other]"));
    }
}
