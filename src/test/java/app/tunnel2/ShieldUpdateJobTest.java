package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briberio.client.MainActivity;

import java.io.File;
import java.util.Set;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The shield's host list: downloaded when MainActivity starts, saved and swapped in; a short list is refused. */
@RunWith(RobolectricTestRunner.class)
public class ShieldUpdateJobTest {
    private StandInServer server;
    private Set<String> before;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("relay-key").start(0);
        System.setProperty("bpdies.access.url", server.url());
        before = AdBlockList.blockedHosts.get();
    }

    @After
    public void tearDown() {
        server.shutdown();
        System.clearProperty("bpdies.access.url");
        AdBlockList.blockedHosts.set(before);
    }

    private MainActivity startWithList(String query) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ev_vpn_prefs", 0).edit()
            .putString("shield_list_url", server.url() + "/shield/shield-ads.txt" + query).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listIsDownloadedSavedAndSwappedIn() throws Exception {
        MainActivity activity = startWithList("");
        for (int i = 0; i < 500 && !AdBlockList.blockedHosts.get().contains("ads200.tracker-stand-in.test"); i++) {
            Thread.sleep(20);
        }
        assertEquals(200, AdBlockList.blockedHosts.get().size());
        assertTrue(new File(activity.getFilesDir(), "shield-ads.txt").isFile());
    }

    @Test
    public void tooShortListIsRefused() throws Exception {
        MainActivity activity = startWithList("?count=60");
        new ShieldUpdateJob(activity, null).invokeSuspend(Unit.INSTANCE);
        assertSame(before, AdBlockList.blockedHosts.get());
        assertFalse(new File(activity.getFilesDir(), "shield-ads.txt").exists());
    }
}
