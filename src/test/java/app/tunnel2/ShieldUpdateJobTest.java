/*
 * Tests the shield list update. The StandInServer serves shield-ads.txt from a temporary data
 * folder, and the app gets its address through the "bpdies.access.url" system property and the
 * "shield_list_url" preference. Starting MainActivity triggers the download. The first test polls
 * until the new set is swapped in. The second runs ShieldUpdateJob itself on a 60-host list and
 * expects nothing to be saved or swapped. The static blockedHosts is restored after each test.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briberio.client.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The shield's host list: downloaded when MainActivity starts, saved and swapped in; a short list is refused. */
@RunWith(RobolectricTestRunner.class)
public class ShieldUpdateJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private File dataDir;
    private Set<String> before;

    @Before
    public void setUp() throws Exception {
        dataDir = tmp.newFolder("data");
        server = new StandInServer("relay-key", "relay-key", dataDir, null).start(0);
        System.setProperty("bpdies.access.url", server.url());
        // Saved so tearDown can restore it, and so the refusal test can check for the very same
        // instance.
        before = AdBlockList.blockedHosts.get();
    }

    @After
    public void tearDown() {
        server.shutdown();
        System.clearProperty("bpdies.access.url");
        AdBlockList.blockedHosts.set(before);
    }

    /** Keeps a list of count hosts on the stand-in and starts the app with its address. */
    private MainActivity startWithList(int count) throws Exception {
        // A comment line comes first, then count hosts named ads1.tracker.test up to
        // adsN.tracker.test.
        StringBuilder list = new StringBuilder("# ad hosts\n");
        for (int i = 1; i <= count; i++) list.append("ads").append(i).append(".tracker.test\n");
        Files.write(new File(dataDir, "shield-ads.txt").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().getSharedPreferences("ev_vpn_prefs", 0).edit()
            .putString("shield_list_url", server.url() + "/shield/shield-ads.txt").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listIsDownloadedSavedAndSwappedIn() throws Exception {
        MainActivity activity = startWithList(200);
        // Polls every 20 ms, up to 500 times (about ten seconds), until the last host appears.
        for (int i = 0; i < 500 && !AdBlockList.blockedHosts.get().contains("ads200.tracker.test"); i++) {
            Thread.sleep(20);
        }
        // 200 entries: the "#" header line is not counted as a host.
        assertEquals(200, AdBlockList.blockedHosts.get().size());
        assertTrue(new File(activity.getFilesDir(), "shield-ads.txt").isFile());
    }

    @Test
    public void tooShortListIsRefused() throws Exception {
        MainActivity activity = startWithList(60);
        // Runs the job synchronously on the test thread with a null continuation.
        new ShieldUpdateJob(activity, null).invokeSuspend(Unit.INSTANCE);
        // assertSame checks that the original set instance is kept, not merely one with equal
        // contents.
        assertSame(before, AdBlockList.blockedHosts.get());
        // A refused list is not written to the app's files directory.
        assertFalse(new File(activity.getFilesDir(), "shield-ads.txt").exists());
    }
}
