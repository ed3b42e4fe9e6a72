/*
 * Holds the host blocklist used by the shield check, and turns log lines that report a routing
 * decision into access records. A built-in set of ad hosts is published through an atomic
 * reference when the class loads. reloadFromFile can later swap in a set that parseHostList builds
 * from a text file in the app's files directory. Each reload builds a fresh set and replaces the
 * reference in one step, so readers never see a half-built list. parseRouteLine does not touch the
 * blocklist; it maps one log line to an AccessHit or null.
 */
package app.tunnel2;

import android.content.Context;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import app.text.TextSearch;
import kotlin.text.Charsets;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdBlockList {

    /**
     * Entries carry a "domain:" prefix, unlike adHosts, which holds bare host names.
     */
    public static final List<String> domainRules = CollectionsKt.listOf(new String[]{"domain:reklamstore.com", "domain:admatic.com.tr", "domain:adhood.com", "domain:reklamz.com", "domain:virgul.com", "domain:medyanet.com.tr", "domain:medyanetads.com"});

    /**
     * Built-in blocklist; these hosts seed blockedHosts and stay in effect until a file-based list
     * replaces them.
     */
    public static final List<String> adHosts = CollectionsKt.listOf(new String[]{"doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com", "pagead2.googlesyndication.com", "tpc.googlesyndication.com", "ads.youtube.com", "ade.googlesyndication.com", "an.facebook.com", "ads.facebook.com", "applovin.com", "applvn.com", "unityads.unity3d.com", "ads.mopub.com", "inmobi.com", "vungle.com", "chartboost.com", "ironsrc.com", "supersonicads.com", "adcolony.com", "tapjoy.com", "startappservice.com", "pangle.io", "pangolin-sdk-toutiao.com", "ads-api.tiktok.com", "ads.tiktok.com", "ads.twitter.com", "ads-api.twitter.com", "ads.linkedin.com", "ads.pinterest.com", "ads.reddit.com", "adnxs.com", "rubiconproject.com", "pubmatic.com", "openx.net", "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "mgid.com", "revcontent.com", "casalemedia.com", "indexww.com", "3lift.com", "sharethrough.com", "smartadserver.com", "advertising.com", "amazon-adsystem.com", "ads.yahoo.com", "gemini.yahoo.com", "adform.net", "bidswitch.net", "contextweb.com", "media.net", "popads.net", "popcash.net", "propellerads.com", "exoclick.com", "juicyads.com", "trafficjunky.net", "reklamstore.com", "admatic.com.tr", "adhood.com", "reklamz.com", "virgul.com", "medyanet.com.tr", "medyanetads.com", "ads.msn.com", "iad.apple.com", "iadsdk.apple.com", "moatads.com", "adsafeprotected.com", "doubleverify.com", "serving-sys.com", "sizmek.com", "flashtalking.com", "innovid.com", "turn.com", "mathtag.com"});

    /**
     * Current blocklist, read by ProxyServer.handleConnect for each connection. It is replaced as
     * a whole set rather than edited in place, so each lookup works against one consistent
     * snapshot.
     */
    public static final AtomicReference<Set<String>> blockedHosts;

    static {
        // Sizes the HashSet from the list length so every built-in host fits without a rehash; 12
        // is only the fallback size for an iterable that is not a collection.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(adHosts, 12));
        HashSet<String> initial = new HashSet<>(capacity);
        CollectionsKt.toCollection(adHosts, initial);
        blockedHosts = new AtomicReference<>(initial);
    }

    /**
     * Reads shield-ads.txt from the app's private files directory as UTF-8. If the file parses
     * into enough hosts, it becomes the active blocklist; a missing file leaves the current set in
     * place.
     */
    public static void reloadFromFile(Context context) {
        File file = new File(context.getFilesDir(), "shield-ads.txt");
        if (!file.isFile()) {
            return;
        }
        try {
            Charset charset = Charsets.UTF_8;
            InputStreamReader reader2 = new InputStreamReader(new FileInputStream(file), charset);
            String text;
            try {
                text = TextStreamsKt.readText(reader2);
            } catch (Throwable th) {
                // Closes the reader while keeping the original exception attached, then rethrows
                // so the outer catch handles it.
                CloseableKt.closeFinally(reader2, th);
                throw th;
            }
            CloseableKt.closeFinally(reader2, null);
            HashSet<String> hosts = parseHostList(text);
            // A parse that yields fewer than 50 hosts is discarded, so an empty, truncated or
            // wrong-format file keeps the previous list rather than weakening blocking.
            if (hosts.size() >= 50) {
                blockedHosts.set(hosts);
            }
        } catch (Throwable th) {
            // Any read or parse error is absorbed here; the previous blocklist stays active and
            // the caller is told nothing.
            ResultKt.createFailure(th);
        }
    }

    public static HashSet<String> parseHostList(String text) {
        HashSet<String> set = new HashSet<>(4096);

        Sequence lines = StringsKt.lineSequence(text);
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            String lower = StringsKt.trim((String) iterator.next()).toString().toLowerCase(Locale.ROOT);
            if (lower.length() != 0) {
                if (!StringsKt.startsWith(lower, "#", false) && TextSearch.contains(lower, '.') && !TextSearch.contains(lower, ' ')) {
                    int i = 0;
                    int length = lower.length();
                    boolean hostOk = true;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        char ch = lower.charAt(i);
                        // The upper bounds are exclusive: '{' follows 'z' and ':' follows '9'. So
                        // only a–z, 0–9, dot and hyphen pass.
                        boolean isValidChar = ('a' <= ch && ch < '{') || ('0' <= ch && ch < ':') || ch == '.' || ch == '-';
                        if (!isValidChar) {
                            hostOk = false;
                            break;
                        }
                        i++;
                    }
                    if (hostOk) {
                        set.add(lower);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Classifies a route log line by its "-> block]", "-> proxy]" or "-> direct]" marker into
     * SHIELD, TUNNEL or DIRECT. It then reads the "proto:host:port" token that follows "accepted
     * ". Returns null when the line has no marker or no token, when the token is malformed, when
     * the target is loopback, or for port 80 on 1.1.1.1.
     */
    public static AccessHit parseRouteLine(String line) {
        String proto;
        String trimmed;
        String action;
        // Markers are tested in this order, so a line containing both the block and proxy markers
        // is reported as SHIELD.
        if (TextSearch.contains(line, "-> block]")) {
            action = "SHIELD";
        } else if (TextSearch.contains(line, "-> proxy]")) {
            action = "TUNNEL";
        } else {
            if (!TextSearch.contains(line, "-> direct]")) {
                return null;
            }
            action = "DIRECT";
        }
        int idx = TextSearch.indexOf(line, "accepted ", 0, false, 6);
        if (idx < 0) {
            return null;
        }
        int start = idx + "accepted ".length();
        String token = TextSearch.substringBefore(line.substring(start), ' ');
        trimmed = StringsKt.trim(token).toString();
        // Splitting at the first and last colon keeps bracketed IPv6 hosts intact.
        // "tcp:[2001:db8::1]:443" yields proto "tcp", then host "2001:db8::1" once the brackets
        // are trimmed, and port 443.
        int firstColon = TextSearch.indexOf(trimmed, ':', 0, false, 6);
        int lastColon = TextSearch.lastIndexOf(trimmed, ':', 0, 6);
        // Requires a non-empty protocol and at least two colons. "example.com:443" without a
        // protocol prefix has only one colon and is rejected.
        if (firstColon <= 0 || lastColon <= firstColon) {
            return null;
        }
        proto = trimmed.substring(0, firstColon);
        String hostPort = trimmed.substring(firstColon + 1, lastColon);
        String host = StringsKt.trim(hostPort, '[', ']');
        if (host.length() == 0) {
            return null;
        }
        if (host.equals("localhost") || StringsKt.startsWith(host, "127.", false) || host.equals("::1")) {
            return null;
        }
        String portText = trimmed.substring(lastColon + 1);
        Integer it = StringsKt.toIntOrNull(portText);
        // A missing or non-numeric port, as in "tcp:example.com:", falls back to 443 and so is
        // labelled HTTPS.
        int port = it != null ? it : 443;
        if (host.equals("1.1.1.1") && port == 80) {
            return null;
        }
        // The protocol is checked before the port: udp on any port is UDP, any other protocol on
        // port 80 is HTTP, and everything else is HTTPS.
        String label = proto.equals("udp") ? "UDP" : port == 80 ? "HTTP" : "HTTPS";
        return new AccessHit(host, port, label, action);
    }

}
