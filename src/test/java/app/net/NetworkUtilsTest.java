/*
 * Exercises NetworkUtils' profile storage and URL helpers against the Robolectric application
 * context. The profile list is read through the static AccessGate.profiles, as the fallback test
 * shows by setting it directly, so tearDown empties it to keep tests apart. The active id is
 * stored separately and is resolved against that list when read.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.tunnel2.AccessGate;
import app.tunnel2.ServerProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server profiles kept through NetworkUtils, and the server address the user types. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AccessGate.profiles.set(Collections.emptyList());
    }

    private static ServerProfile profile(String id, boolean locked) {
        // Builds an unlocked or locked profile whose URL and key derive from its id; the last
        // argument is empty.
        return new ServerProfile(id, "Sunucu " + id, "https://" + id + ".example", "key-" + id, locked, "");
    }

    @Test
    public void profilesSavedAndReadBackWithTheActiveOneChosen() {
        // An unknown active id falls back to the first profile; default ids are stored locked.
        NetworkUtils.saveProfiles(context, new ArrayList(Arrays.asList(profile("home", false), profile("default", false))), "gone");
        List profiles = NetworkUtils.getProfiles(context);
        assertEquals(2, profiles.size());
        // The second profile was passed unlocked, but its id "default" makes it stored locked.
        assertTrue(((ServerProfile) profiles.get(1)).locked);
        assertEquals("home", NetworkUtils.getActiveProfileId(context));
        assertEquals("home", NetworkUtils.getActiveProfile(context).id);

        // An unknown id returns false; a known one returns true and becomes the active profile.
        assertFalse(NetworkUtils.selectProfile(context, "nope"));
        assertTrue(NetworkUtils.selectProfile(context, "default"));
        assertEquals("default", NetworkUtils.getActiveProfile(context).id);

        // Editing a profile keeps it, locks it and makes it the active one.
        assertTrue(NetworkUtils.updateProfile(context, "home", "https://new.example", "new-key"));
        ServerProfile home = NetworkUtils.findProfile(context, "home");
        assertEquals("https://new.example", home.serverUrl);
        assertEquals("new-key", home.token);
        assertTrue(home.locked);
        assertEquals("home", NetworkUtils.getActiveProfileId(context));
        // Updating an unknown id reports false.
        assertFalse(NetworkUtils.updateProfile(context, "nope", "https://x.example", "k"));

        // With an empty list there is nothing to fall back to: there is no active profile and the
        // active id is empty, even though home was named.
        NetworkUtils.saveProfiles(context, new ArrayList(), "home");
        assertNull(NetworkUtils.getActiveProfile(context));
        assertEquals("", NetworkUtils.getActiveProfileId(context));
    }

    @Test
    public void activeProfileFallsBackToTheFirstUnlocked() {
        AccessGate.profiles.set(Arrays.asList(profile("a", true), profile("b", false)));
        // The saved id matches nothing, so the first unlocked profile, b, is chosen; when all are
        // locked, the first one, a, is chosen.
        NetworkUtils.saveActiveId(context, "missing");
        assertEquals("b", NetworkUtils.getActiveProfile(context).id);
        AccessGate.profiles.set(Arrays.asList(profile("a", true), profile("c", true)));
        assertEquals("a", NetworkUtils.getActiveProfile(context).id);
    }

    @Test
    public void serverAddressIsNormalised() {
        // Spaces are trimmed, https is added when no scheme is given, and trailing slashes are
        // removed. An upper-case scheme is lower-cased and a path is kept.
        assertEquals("https://relay.example", NetworkUtils.parseUrlOrNull("  relay.example/// "));
        assertEquals("http://10.0.0.2:8080/base", NetworkUtils.parseUrlOrNull("HTTP://10.0.0.2:8080/base/"));
        assertNull(NetworkUtils.parseUrlOrNull("   "));
        // Blank input and a host containing a space both give null.
        assertNull(NetworkUtils.parseUrlOrNull("https://bad host"));
        // Only the scheme changes: https becomes wss and http becomes ws, with host and port kept.
        assertEquals("wss://relay.example", NetworkUtils.toWebSocketUrl("https://relay.example"));
        assertEquals("ws://127.0.0.1:8080", NetworkUtils.toWebSocketUrl("http://127.0.0.1:8080"));
    }
}
