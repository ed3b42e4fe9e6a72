/*
 * Parses VLESS share links into a VlessConfig, picks the lowest-latency address for the server,
 * and builds an Xray JSON config that startXray feeds to a bundled Xray binary on stdin, then
 * confirms the tunnel works with a SOCKS5 round trip. The data path runs parseVlessLink to
 * VlessConfig, then startXray, which calls pickFastestAddress (which runs HostLatencyProbe tasks)
 * and probeSocks5, and returns a ProcessRunner. Beside this sit a cookie-date parser built on
 * okhttp's patterns and its delimiter scan, and Android theme-colour and luminance helpers. State
 * is shared through static fields of AdBlockList and ProcessRunner and through fixed file names in
 * the app's files directory. Fallible steps often store a kotlin Result failure marker in an
 * Object and test it with instanceof instead of letting the exception escape.
 */
package app.iter;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tunnel2.AdBlockList;
import app.tunnel2.HostLatencyProbe;
import app.tunnel2.ProcessRunner;
import app.tunnel2.VlessConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.internal.Util;

import app.tunnel.TunnelTask;

/**
 * Holds only static members and keeps no instance state; the patterns below are compiled once and
 * reused by parseCookieDate.
 */
public abstract class XrayUtils {
    // okhttp3.Cookie's expiry date patterns, which it keeps private.
    private static final Pattern YEAR_PATTERN = Pattern.compile("(\\d{2,4})[^\\d]*");
    /**
     * The alternation text is also read back by parseCookieDate, which turns a month's offset in
     * this pattern string into a month number, so the order and spelling of the names must not
     * change.
     */
    private static final Pattern MONTH_PATTERN = Pattern.compile("(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec).*");
    /**
     * Matches a one- or two-digit token with optional trailing non-digits; because matches() must
     * cover the whole token, a four-digit year such as 2021 fails here and falls through to
     * YEAR_PATTERN.
     */
    private static final Pattern DAY_OF_MONTH_PATTERN = Pattern.compile("(\\d{1,2})[^\\d]*");
    /**
     * Needs all three of hours, minutes and seconds; a token such as 10:18 with no seconds does
     * not match and gets no time.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[^\\d]*");

    /**
     * Scans input from pos up to limit and returns the first index whose character class matches
     * the request, or limit if none does. Non-delimiters are control characters other than tab,
     * characters at or above 127, digits, ASCII letters and the colon; every other character (tab,
     * space and most punctuation) is a delimiter. With invert false it finds the start of the next
     * token, and with invert true it finds the end of the current one. For example, in "Wed, 09
     * Jun" a search from 3 with invert false returns 5, where "09" starts.
     */
    public static int findDelimiter(String input, int pos, int limit, boolean invert) {
        while (pos < limit) {
            char c = input.charAt(pos);
            // The bracketed test is true for a non-delimiter; comparing it with !invert picks
            // whether the loop stops on a non-delimiter or on a delimiter.
            if (((c < ' ' && c != '\t') || c >= 127 || '0' <= c && c < 58 || 'a' <= c && c < '{' || 'A' <= c && c < '[' || c == ':') == (!invert)) {
                return pos;
            }
            pos++;
        }
        return limit;
    }

    /**
     * Reads an HTTP cookie expiry date from the first limit characters of input and returns epoch
     * milliseconds in UTC. It splits the text into tokens and offers each one, in turn, to the
     * time, day, month and year patterns; each field is filled by the first token that fits and is
     * never overwritten. Any missing or out-of-range field throws IllegalArgumentException. For
     * "Wed, 09 Jun 2021 10:18:14 GMT" the tokens give day 9, month 6, year 2021 and time 10:18:14,
     * while "Wed" and "GMT" match nothing and are ignored.
     */
    public static long parseCookieDate(String input, int limit) {
        // Skips leading delimiters so the loop starts on the first token; an input made only of
        // delimiters leaves pos at limit, every field stays -1, and the year check throws.
        int pos = findDelimiter(input, 0, limit, false);
        Matcher matcher = TIME_PATTERN.matcher(input);
        int year = -1;
        int month = -1;
        int day = -1;
        int hour = -1;
        int minute = -1;
        int second = -1;
        // Each pass handles one token from pos to end; every branch is guarded by its field still
        // being -1, so a later token that fits an already set field is tried against the next
        // pattern instead.
        while (pos < limit) {
            // Starting at pos + 1 is enough because pos already holds a non-delimiter, so every
            // token is at least one character long.
            int end = findDelimiter(input, pos + 1, limit, true);
            // Limiting the region makes matches() test only this token, and usePattern switches
            // patterns while keeping that region.
            matcher.region(pos, end);
            // Time is tried first, so "10:18:14" is never read as a day; the three groups are at
            // most two digits each, so parseInt cannot overflow.
            if (hour == -1 && matcher.usePattern(TIME_PATTERN).matches()) {
                String hourText = matcher.group(1);
                hour = Integer.parseInt(hourText);
                String minuteText = matcher.group(2);
                minute = Integer.parseInt(minuteText);
                String secondText = matcher.group(3);
                second = Integer.parseInt(secondText);
            } else if (day == -1 && matcher.usePattern(DAY_OF_MONTH_PATTERN).matches()) {
                String dayText = matcher.group(1);
                day = Integer.parseInt(dayText);
            } else if (month == -1 && matcher.usePattern(MONTH_PATTERN).matches()) {
                // MONTH_PATTERN is case-insensitive and its group is always one of the twelve
                // three-letter names, so lower-casing it in the US locale gives text that occurs
                // in the pattern string.
                String monthText = matcher.group(1);
                Locale locale = Locale.US;
                String monthName = monthText.toLowerCase(locale);
                Pattern pattern = MONTH_PATTERN;
                String monthNames = pattern.pattern();
                // Each name sits at offset 5 + 4k in the pattern string, so dividing by 4 gives a
                // 1-based month: "jan" at 5 gives 1, "feb" at 9 gives 2 and "dec" at 49 gives 12.
                month = StringsKt.indexOf(monthNames, monthName, 0, false) / 4;
            } else if (year == -1 && matcher.usePattern(YEAR_PATTERN).matches()) {
                String yearText = matcher.group(1);
                year = Integer.parseInt(yearText);
            }
            // Moves to the start of the next token after the delimiter that ended this one,
            // leaving limit when no token remains.
            pos = findDelimiter(input, end + 1, limit, false);
        }
        // Two-digit years follow the usual cookie rule: 70 to 99 become 1970 to 1999 and 0 to 69
        // become 2000 to 2069, so "21" becomes 2021, while three- and four-digit years are kept as
        // written.
        if (70 <= year && year < 100) {
            year += 1900;
        }
        if (year >= 0 && year < 70) {
            year += 2000;
        }
        // A year that was never found stays -1 and fails here along with years before 1601; month
        // must be set, day must be 1 to 31, and hour, minute and second must be in their clock
        // ranges.
        if (year < 1601) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (month == -1) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (1 <= day && day < 32) {
            if (hour < 0 || hour >= 24) {
                throw new IllegalArgumentException("Failed requirement.");
            } else if (minute < 0 || minute >= 60) {
                throw new IllegalArgumentException("Failed requirement.");
            } else if (second < 0 || second >= 60) {
                throw new IllegalArgumentException("Failed requirement.");
            } else {
                // The calendar fields set below by number are YEAR (1), MONTH (2), DAY_OF_MONTH
                // (5), HOUR_OF_DAY (11), MINUTE (12), SECOND (13) and MILLISECOND (14); MONTH is
                // zero-based, hence month - 1.
                Calendar calendar = new GregorianCalendar(Util.UTC);
                // Non-lenient mode makes getTimeInMillis throw for dates that passed the range
                // checks but do not exist, such as 31 Apr or 30 Feb, instead of rolling them into
                // the next month.
                calendar.setLenient(false);
                calendar.set(1, year);
                calendar.set(2, month - 1);
                calendar.set(5, day);
                calendar.set(11, hour);
                calendar.set(12, minute);
                calendar.set(13, second);
                calendar.set(14, 0);
                return calendar.getTimeInMillis();
            }
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public static void walkParents(EditorInfo info, InputConnection inputConnection, TextView textView) {
        if (inputConnection != null && info.hintText == null) {
            for (ViewParent parent = textView.getParent(); parent instanceof View; parent = parent.getParent()) {
            }
        }
    }

    public static VlessConfig parseVlessLink(String raw) throws UnsupportedEncodingException {
        Intrinsics.checkNotNullParameter(raw, "raw");
        // Trims surrounding whitespace first because java.net.URI rejects leading or trailing
        // spaces.
        String link = StringsKt.trim(raw).toString();
        if (!isVlessLink(link)) {
            throw new IllegalArgumentException("Ge\u00e7ersiz VLESS ba\u011flant\u0131s\u0131: adres vless:// ile ba\u015flamal\u0131.");
        }
        URI uri;
        try {
            // Any parse failure, such as an illegal character, is rethrown as
            // IllegalArgumentException with the parser's message attached.
            uri = new URI(link);
        } catch (Exception e) {
            throw new IllegalArgumentException("VLESS ba\u011flant\u0131s\u0131 ayr\u0131\u015ft\u0131r\u0131lamad\u0131: " + e.getMessage());
        }
        String uuid = null;
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            // Keeps only the text before the first colon of the user info, so "id:extra" yields
            // "id"; a user info with no colon is kept whole.
            uuid = StringsKt.trim(StringsKt.substringBefore(userInfo, ':', userInfo)).toString();
        }
        if (uuid == null) {
            uuid = "";
        }
        if (uuid.length() == 0) {
            throw new IllegalArgumentException("VLESS ba\u011flant\u0131s\u0131nda kullan\u0131c\u0131 kimli\u011fi (UUID) eksik.");
        }
        String host = uri.getHost();
        // URI.getHost returns an IPv6 literal with its square brackets, which are removed here; a
        // host that URI cannot parse as a server name comes back null and ends up in the
        // missing-address error.
        String address = host != null ? StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.trim(host).toString(), "["), "]") : null;
        if (address == null) {
            address = "";
        }
        if (address.length() == 0) {
            throw new IllegalArgumentException("VLESS ba\u011flant\u0131s\u0131nda sunucu adresi eksik.");
        }
        // URI reports -1 when no port is written, and that case falls back to 443.
        int port = uri.getPort() > 0 ? uri.getPort() : 443;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String rawQuery = uri.getRawQuery();
        if (rawQuery == null) {
            rawQuery = "";
        }
        if (rawQuery.length() > 0) {
            // Splits the raw, still-encoded query on '&' and drops empty pieces, so "a=1&&b=2"
            // gives two entries; a piece without '=' becomes a key with an empty value.
            for (String pair : StringsKt.split(rawQuery, new char[]{'&'}, false, 0)) {
                if (pair.length() != 0) {
                    // Keys and values are split on the first '=' before decoding, so an encoded
                    // "%3D" inside a value cannot be taken for the separator.
                    int separator = StringsKt.indexOf(pair, '=', 0, false);
                    String key = pair;
                    if (separator >= 0) {
                        key = pair.substring(0, separator);
                    }
                    String value = "";
                    if (separator >= 0) {
                        value = pair.substring(separator + 1);
                    }
                    // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                    // malformed % escape, which escapes from this method unchanged.
                    String decodedKey = URLDecoder.decode(key, "UTF-8");
                    // Lower-casing the key makes lookups such as "serviceName" and "allowInsecure"
                    // match whatever case the link used; a key repeated in the query keeps its
                    // last value because put overwrites.
                    String name = decodedKey.toLowerCase(Locale.ROOT);
                    String decodedValue = URLDecoder.decode(value, "UTF-8");
                    String trimmedValue = StringsKt.trim(decodedValue).toString();
                    if (name.length() > 0) {
                        // Empty keys are dropped, but empty values are stored; queryParam later
                        // treats them as absent.
                        params.put(name, trimmedValue);
                    }
                }
            }
        }
        // The names not given here fall back to encryption "none", security "none" and network
        // "tcp"; other options stay null when absent or empty.
        String encryption = queryParam(params, "encryption");
        if (encryption == null) {
            encryption = "none";
        }
        String flow = queryParam(params, "flow");
        String security = queryParam(params, "security");
        if (security == null) {
            security = "none";
        }
        String network = queryParam(params, "type");
        if (network == null) {
            network = "tcp";
        }
        String sni = queryParam(params, "sni");
        if (sni == null) {
            // "peer" is read only when "sni" is absent or empty.
            sni = queryParam(params, "peer");
        }
        String fingerprint = queryParam(params, "fp");
        String publicKey = queryParam(params, "pbk");
        String shortId = queryParam(params, "sid");
        String spiderX = queryParam(params, "spx");
        String path = queryParam(params, "path");
        String hostHeader = queryParam(params, "host");
        String serviceName = queryParam(params, "servicename");
        String alpnParam = queryParam(params, "alpn");
        ArrayList<String> alpn;
        if (alpnParam != null) {
            // Splits the alpn value on commas and trims each entry, so "h2, http/1.1" gives ["h2",
            // "http/1.1"]; a value made only of commas and blanks yields null rather than an empty
            // list.
            Iterable split = StringsKt.split(alpnParam, new char[]{','}, false, 0);
            ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(split, 10));
            for (String part : (Iterable<String>) split) {
                trimmed.add(StringsKt.trim(part).toString());
            }
            ArrayList<String> nonEmpty = new ArrayList<>();
            for (String part : trimmed) {
                if (part.length() > 0) {
                    nonEmpty.add(part);
                }
            }
            alpn = nonEmpty.isEmpty() ? null : nonEmpty;
        } else {
            alpn = null;
        }
        String allowInsecureParam = queryParam(params, "allowinsecure");
        // Only "1" or "true" in any case turns this on; any other value, such as "yes", leaves it
        // false.
        boolean allowInsecure = allowInsecureParam != null && (allowInsecureParam.equals("1") || allowInsecureParam.equalsIgnoreCase("true"));
        // A Reality link cannot be used without the server's public key, so this fails at parse
        // time instead of when Xray starts.
        if (security.equalsIgnoreCase("reality") && (publicKey == null || publicKey.length() == 0)) {
            throw new IllegalArgumentException("VLESS Reality ba\u011flant\u0131s\u0131nda publicKey (pbk) eksik.");
        }
        String fragment = uri.getFragment();
        // getFragment returns the decoded fragment; a blank remark becomes null so VlessConfig
        // never holds an empty one.
        String remark = fragment != null ? StringsKt.trim(fragment).toString() : null;
        if (remark != null && remark.length() <= 0) {
            remark = null;
        }
        String mode = queryParam(params, "mode");
        // The constructor takes these values positionally, so the argument order must match
        // VlessConfig's parameter order exactly.
        return new VlessConfig(uuid, address, port, encryption, flow, security, network, sni, fingerprint, publicKey, shortId, spiderX, path, hostHeader, serviceName, alpn, allowInsecure, remark, mode);
    }

    /**
     * Returns the value stored for key, treating both a missing key and an empty string as absent;
     * key must already be lower case, since parseVlessLink lower-cases every key it stores.
     */
    public static final String queryParam(LinkedHashMap<String, String> params, String key) {
        String value = params.get(key);
        if (value == null || value.length() <= 0) {
            return null;
        }
        return value;
    }

    public static boolean isVlessLink(String link) {
        if (link != null) {
            String normalized = StringsKt.trim(link).toString().toLowerCase(Locale.ROOT);
            if (StringsKt.startsWith(normalized, "vless://", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses an IPv4 address to dial for host by probing candidate addresses on port and
     * returning the one with the lowest measured latency. serverName, or host when it is null or
     * blank, decides whether extra hosts listed in ProcessRunner join the candidates. The method
     * never throws for resolution or probe failures: it falls back to the first candidate or to
     * the trimmed host. A blank host is returned as given after trimming.
     */
    public static String pickFastestAddress(String host, int port, String serverName) {
        String trimmedHost = StringsKt.trim(host).toString();
        if (trimmedHost.length() == 0) {
            return trimmedHost;
        }
        Pair fastest = null;
        // A blank server name counts as missing, so both null and whitespace fall back to the
        // trimmed host.
        if (serverName != null) {
            if (StringsKt.isBlank(serverName)) {
                serverName = null;
            }
            if (serverName == null) {
                serverName = trimmedHost;
            }
        } else {
            serverName = trimmedHost;
        }
        // The two suffix checks below compare in lower case so they ignore the case of the name in
        // the link.
        String serverNameLower = serverName.toLowerCase(Locale.ROOT);
        // Names under this suffix later get ProcessRunner.primaryHosts added as candidates.
        boolean quickTunnel = serverNameLower.endsWith(".trycloudflare.com");
        boolean knownRelay = true;
        // knownRelay stays true only for the two listed domains and their subdomains; those names
        // get ProcessRunner.fallbackHosts instead.
        if (!serverNameLower.endsWith(".relay-one.example") && !serverNameLower.equals("relay-one.example") && !serverNameLower.endsWith(".relay-two.example") && !serverNameLower.equals("relay-two.example")) {
            knownRelay = false;
        }
        // A LinkedHashSet removes duplicate addresses while keeping insertion order, which decides
        // which candidate counts as first when every probe fails.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        Pattern pattern = Pattern.compile("");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        if (pattern.matcher(trimmedHost).matches()) {
            candidates.add(trimmedHost);
            if (!quickTunnel && !knownRelay) {
                return trimmedHost;
            }
        } else {
            try {
                // DNS lookup blocks the calling thread, so this method should not run on the main
                // thread.
                InetAddress[] addresses = InetAddress.getAllByName(trimmedHost);
                for (InetAddress inetAddress : addresses) {
                    String hostAddress = inetAddress.getHostAddress();
                    // Skips IPv6 and the 198.18.0.0/15 benchmark range.
                    if (hostAddress != null && !StringsKt.contains(hostAddress, ':', false) && !StringsKt.startsWith(hostAddress, "198.18.", false) && !StringsKt.startsWith(hostAddress, "198.19.", false)) {
                        candidates.add(hostAddress);
                    }
                }
            } catch (Throwable th) {
                // A failed lookup is swallowed, leaving only the extra ProcessRunner hosts, or
                // nothing, as candidates.
                ResultKt.createFailure(th);
            }
        }
        // Only one of the two extra lists is added, and quickTunnel takes priority when a name
        // could match both.
        if (quickTunnel) {
            candidates.addAll(ProcessRunner.primaryHosts);
        } else if (knownRelay) {
            candidates.addAll(ProcessRunner.fallbackHosts);
        }
        // With no candidates at all the trimmed host is returned so the caller can still try to
        // connect by name.
        if (candidates.isEmpty()) {
            return trimmedHost;
        }
        // One candidate needs no probing, which saves starting a thread pool.
        if (candidates.size() == 1) {
            return CollectionsKt.first(candidates);
        }
        int size = candidates.size();
        // The pool is capped at eight threads, so with 12 candidates the last four probes wait for
        // a free thread.
        ExecutorService probePool = Executors.newFixedThreadPool(size > 8 ? 8 : size);
        try {
            ArrayList<Future> futures = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(candidates, 10));
            for (String candidate : candidates) {
                // Each HostLatencyProbe is submitted for the same port; its result is read below
                // as a Pair whose first value is a latency number and whose second is the address.
                futures.add(probePool.submit(new HostLatencyProbe(candidate, port)));
            }
            ArrayList<Pair> results = new ArrayList<>();
            for (Future future : futures) {
                boolean active = ProcessRunner.inForeground;
                Object result;
                try {
                    // The futures are awaited one after another with 650 ms each, so a slow early
                    // probe delays reading the later ones, which keep running meanwhile; with
                    // three unresponsive candidates this can take almost 2 seconds.
                    result = future.get(650L, TimeUnit.MILLISECONDS);
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // A timeout, a failed probe and an interruption all become failure markers here
                // and are dropped, so only probes that finished in time can win.
                if (result instanceof Result.Failure) {
                    result = null;
                }
                Pair measured = (Pair) result;
                if (measured != null) {
                    results.add(measured);
                }
            }
            // Picks the candidate with the lowest measured latency.
            Iterator<Pair> iterator = results.iterator();
            // Keeps the first result and replaces it only for a strictly lower latency, so on a
            // tie the candidate submitted earlier wins.
            if (iterator.hasNext()) {
                fastest = iterator.next();
                if (iterator.hasNext()) {
                    long bestLatency = ((Number) fastest.getFirst()).longValue();
                    do {
                        Pair next = iterator.next();
                        long latency = ((Number) next.getFirst()).longValue();
                        // For example, results of 80 ms, 45 ms and 45 ms pick the second
                        // candidate.
                        if (bestLatency > latency) {
                            fastest = next;
                            bestLatency = latency;
                        }
                    } while (iterator.hasNext());
                }
            }
            String best;
            // If no probe answered in time, or the winner carries no address, the first candidate
            // in insertion order is used instead, which for a resolvable host is its first usable
            // IPv4 address.
            if (fastest == null || (best = (String) fastest.getSecond()) == null) {
                best = CollectionsKt.first(candidates);
            }
            trimmedHost = best;
        } catch (Exception unused) {
        } finally {
            // shutdownNow runs on every path and interrupts probes still running, so late probes
            // do not keep threads alive.
            probePool.shutdownNow();
        }
        // If anything in the probing block throws, trimmedHost still holds the trimmed input host
        // and that is returned.
        return trimmedHost;
    }

    /**
     * Appends obj to sb, letting transform render it when one is given; otherwise a CharSequence
     * or null is appended directly, a Character as a single char, and anything else through
     * String.valueOf.
     */
    public static void appendValue(StringBuilder sb, Object obj, Function1 transform) throws IOException {
        if (transform != null) {
            // The transform's result is cast to CharSequence, so a function that returns another
            // type throws ClassCastException here.
            sb.append((CharSequence) transform.invoke(obj));
            return;
        }
        // StringBuilder.append with a null CharSequence writes the four characters "null", the
        // same text String.valueOf would give.
        if (obj == null ? true : obj instanceof CharSequence) {
            sb.append((CharSequence) obj);
        } else if (obj instanceof Character) {
            sb.append(((Character) obj).charValue());
        } else {
            sb.append(String.valueOf(obj));
        }
    }

    /**
     * Returns the colour that theme attribute attr resolves to, or defaultColor when the theme
     * does not define it. Passing true to resolveAttribute follows references, and when the result
     * still names a resource, context.getColor loads it (for a colour state list this gives its
     * default colour); otherwise the inline colour in data is used.
     */
    public static int resolveColorAttr(Context context, int attr, int defaultColor) {
        Integer color;
        TypedValue typedValue = new TypedValue();
        // resolveAttribute fills typedValue even on failure, so it is set to null here to tell
        // "not defined" apart from a real value.
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) typedValue = null;
        if (typedValue != null) {
            int resourceId = typedValue.resourceId;
            color = Integer.valueOf(resourceId != 0 ? context.getColor(resourceId) : typedValue.data);
        } else {
            color = null;
        }
        return color != null ? color.intValue() : defaultColor;
    }

    /**
     * Like resolveColorAttr but with no fallback: if the attribute does not resolve, the new
     * TypedValue keeps resourceId 0 and data 0, so the method returns 0, which is fully
     * transparent black.
     */
    public static int resolveViewColor(View view, int attr) {
        Context context = view.getContext();
        TypedValue typedValue = new TypedValue();
        // The theme comes from the view's own context, so a themed wrapper context on the view is
        // respected.
        view.getContext().getTheme().resolveAttribute(attr, typedValue, true);
        int resourceId = typedValue.resourceId;
        // A non-zero resourceId means the attribute points at a colour resource to load; otherwise
        // data holds the ARGB value itself.
        return resourceId != 0 ? context.getColor(resourceId) : typedValue.data;
    }

    /**
     * Holds one three-element scratch array per thread for isLightColor, so calls on different
     * threads never share the buffer.
     */
    private static final ThreadLocal LUMINANCE_XYZ = new ThreadLocal();

    /**
     * Decides whether an ARGB colour is light by computing its CIE XYZ relative luminance Y and
     * testing Y above 0.5 on a 0 to 1 scale. Alpha is ignored, and the value 0 returns false
     * without any calculation. White gives Y = 1.0 and is light; mid grey 0x808080 linearises to
     * about 0.216 per channel, gives Y of about 0.22, and is dark.
     */
    public static boolean isLightColor(int color) {
        // Zero is fully transparent black, whose luminance would also be 0, so skipping the maths
        // does not change the result.
        if (color != 0) {
            ThreadLocal xyzHolder = LUMINANCE_XYZ;
            // The array is created on first use per thread and reused afterwards, which avoids an
            // allocation on each call.
            double[] xyz = (double[]) xyzHolder.get();
            if (xyz == null) {
                xyz = new double[3];
                xyzHolder.set(xyz);
            }
            // Color.red, green and blue return 0 to 255, so each value divided by 255.0 falls in 0
            // to 1 for the sRGB formula below.
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            if (xyz.length != 3) {
                throw new IllegalArgumentException("outXyz must have a length of 3.");
            }
            // sRGB to linear, then to CIE XYZ.
            double sr = red / 255.0;
            double linearRed = sr < 0.04045 ? sr / 12.92 : Math.pow((sr + 0.055) / 1.055, 2.4);
            double sg = green / 255.0;
            double linearGreen = sg < 0.04045 ? sg / 12.92 : Math.pow((sg + 0.055) / 1.055, 2.4);
            double sb = blue / 255.0;
            double linearBlue = sb < 0.04045 ? sb / 12.92 : Math.pow((sb + 0.055) / 1.055, 2.4);
            xyz[0] = (0.1805 * linearBlue + (0.3576 * linearGreen + 0.4124 * linearRed)) * 100.0;
            xyz[1] = (0.0722 * linearBlue + (0.7152 * linearGreen + 0.2126 * linearRed)) * 100.0;
            xyz[2] = (linearBlue * 0.9505 + (linearGreen * 0.1192 + linearRed * 0.0193)) * 100.0;
            // Only Y decides the answer; X and Z are computed into the array but not read.
            if (xyz[1] / 100.0 > 0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the bundled Xray binary with a config built from vlessConfig, waits until its local
     * SOCKS5 port accepts connections, checks that traffic really crosses the tunnel, and returns
     * a ProcessRunner that owns the process and an access-log tail thread. blockAds adds
     * ad-blocking routing rules, bypassBulkTraffic sends a fixed list of large-download domains
     * direct, and a non-blank addressOverride replaces the address probing. Every failure to start
     * throws IllegalStateException after killing any process already started. The call blocks for
     * several seconds, so it must run off the main thread.
     */
    public static ProcessRunner startXray(Context context, VlessConfig vlessConfig, boolean blockAds, boolean bypassBulkTraffic, String addressOverride) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(vlessConfig, "vless");
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        File xrayBinary = new File(nativeLibraryDir, "libxray.so");
        // The binary must sit in nativeLibraryDir because that directory holds the files extracted
        // from jniLibs and allows executing them.
        if (!xrayBinary.isFile() || !xrayBinary.canExecute()) {
            String message = String.join("", "", nativeLibraryDir,
                    "). L\u00fctfen Android Xray-core ikilisini jniLibs/<abi>/libxray.so olarak paketleyin.");
            throw new IllegalStateException(message);
        }
        try {
            // Removes a config file left in the files directory, since this run passes its config
            // on stdin; a failed delete is ignored.
            File configFile = new File(context.getFilesDir(), "xray-config.json");
            if (configFile.exists()) {
                configFile.delete();
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        // Both logs are deleted before start so they hold only this run's output; the error log's
        // last lines are quoted later if the tunnel check fails.
        File errorLog = new File(context.getFilesDir(), "xray.log");
        File accessLog = new File(context.getFilesDir(), "xray-access.log");
        try {
            // Deletion errors are stored as failure markers and dropped, so a log that cannot be
            // removed does not stop the start.
            if (errorLog.exists()) {
                errorLog.delete();
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        try {
            if (accessLog.exists()) {
                accessLog.delete();
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        boolean useGeosite;
        // geosite.dat is needed only for ad blocking; without it the code falls back to a plain
        // domain list from AdBlockList.
        if (blockAds) {
            List domainRules = AdBlockList.domainRules;
            File geosite = new File(context.getFilesDir(), "geosite.dat");
            // A file of at most 100000 bytes is treated as missing or truncated, and the asset is
            // copied again.
            if (geosite.isFile() && geosite.length() > 100000L) {
                useGeosite = true;
            } else {
                // Copies the bundled geosite.dat next to the config via a temporary file.
                Object copied;
                try {
                    // Copying into a temporary file first means a failed or partial copy never
                    // replaces a good geosite.dat.
                    File tmp = new File(context.getFilesDir(), "geosite.dat.tmp");
                    InputStream input = context.getAssets().open("geosite.dat");
                    try {
                        OutputStream output = new FileOutputStream(tmp);
                        try {
                            Intrinsics.checkNotNull(input);
                            byte[] buffer = new byte[65536];
                            // Copies in 64 KiB chunks until read returns -1; both streams are
                            // closed by closeFinally on success and on error.
                            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                                output.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(output, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(output, null);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(input, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(input, null);
                    boolean renamed;
                    // The same 100000-byte floor is applied to the copy; a short copy is deleted
                    // and ad blocking falls back to the host list.
                    if (tmp.length() > 100000L) {
                        if (geosite.exists()) {
                            geosite.delete();
                        }
                        // The result of renameTo is not checked, so renamed is true once the size
                        // check passes.
                        tmp.renameTo(geosite);
                        renamed = true;
                    } else {
                        tmp.delete();
                        renamed = false;
                    }
                    copied = renamed;
                } catch (Throwable th) {
                    copied = ResultKt.createFailure(th);
                }
                // Any exception during the copy, such as a missing asset, leaves useGeosite false
                // rather than failing the start.
                useGeosite = (Boolean) (copied instanceof Result.Failure ? Boolean.FALSE : copied);
            }
        } else {
            useGeosite = false;
        }
        List blockedHostList;
        // Without geosite the shared blocked-host set is used; it is reloaded from disk when it
        // holds no more entries than AdBlockList.adHosts.
        if (blockAds && !useGeosite) {
            AtomicReference blockedHosts = AdBlockList.blockedHosts;
            if (((Set) blockedHosts.get()).size() <= AdBlockList.adHosts.size()) {
                AdBlockList.reloadFromFile(context);
            }
            Object hosts = blockedHosts.get();
            // Copying into a list fixes the contents used for this config even if another thread
            // replaces the set later.
            blockedHostList = CollectionsKt.toList((Iterable) hosts);
        } else {
            blockedHostList = CollectionsKt.emptyList();
        }
        String address = vlessConfig.address;
        int port = vlessConfig.port;
        String hostHeader = vlessConfig.hostHeader;
        String sni = vlessConfig.sni;
        String resolvedAddress;
        // A blank override counts as none, and then probing runs just as when no override is
        // passed.
        if (addressOverride != null) {
            resolvedAddress = !StringsKt.isBlank(addressOverride) ? addressOverride : null;
            if (resolvedAddress == null) {
                // The TLS server name is preferred over the host header when choosing which extra
                // ProcessRunner hosts join the candidates.
                resolvedAddress = pickFastestAddress(address, port, sni == null ? hostHeader : sni);
            }
        } else {
            resolvedAddress = pickFastestAddress(address, port, sni == null ? hostHeader : sni);
        }
        String errorLogPath = errorLog.getAbsolutePath();
        String accessLogPath = accessLog.getAbsolutePath();
        JSONObject user = new JSONObject();
        // The VLESS user holds the UUID and encryption; flow is written only when it is non-empty.
        user.put("id", vlessConfig.uuid);
        user.put("encryption", vlessConfig.encryption);
        String flow = vlessConfig.flow;
        // Empty flow is left out instead of being written as an empty string.
        if (flow != null && flow.length() != 0) {
            user.put("flow", flow);
        }
        JSONObject streamSettings = new JSONObject();
        String network = vlessConfig.network;
        // network and security are first copied as parsed; the xhttp branch below may rewrite
        // network.
        streamSettings.put("network", network);
        String security = vlessConfig.security;
        streamSettings.put("security", security);
        Locale locale = Locale.ROOT;
        String securityLower = security.toLowerCase(locale);
        String fingerprint = vlessConfig.fingerprint;
        // Only "reality" and "tls", in any case, get a security settings object; any other value,
        // such as "none", is written as given with no extra settings.
        if (securityLower.equals("reality")) {
            JSONObject realitySettings = new JSONObject();
            // Reality settings take the server name only from sni, with no fallback to the
            // address, unlike the TLS branch.
            realitySettings.put("show", false);
            if (fingerprint != null && fingerprint.length() != 0) {
                realitySettings.put("fingerprint", fingerprint);
            }
            if (sni != null && sni.length() != 0) {
                realitySettings.put("serverName", sni);
            }
            String publicKey = vlessConfig.publicKey;
            if (publicKey != null && publicKey.length() != 0) {
                realitySettings.put("publicKey", publicKey);
            }
            String shortId = vlessConfig.shortId;
            // shortId and spiderX are always written, as empty strings when the link has none.
            realitySettings.put("shortId", shortId == null ? "" : shortId);
            String spiderX = vlessConfig.spiderX;
            realitySettings.put("spiderX", spiderX == null ? "" : spiderX);
            streamSettings.put("realitySettings", realitySettings);
        } else if (securityLower.equals("tls")) {
            JSONObject tlsSettings = new JSONObject();
            String serverName;
            // parseVlessLink already turns empty values into null, so the length test matters only
            // for a VlessConfig built elsewhere.
            if (sni != null) {
                serverName = sni.length() <= 0 ? null : sni;
                if (serverName == null) {
                    serverName = address;
                }
            } else {
                serverName = address;
            }
            if (serverName.length() > 0) {
                tlsSettings.put("serverName", serverName);
            }
            if (fingerprint != null && fingerprint.length() != 0) {
                tlsSettings.put("fingerprint", fingerprint);
            }
            // ALPN from the link wins; without it, xhttp and splithttp get h2 and http/1.1 as
            // defaults and other transports get none.
            Collection alpn = vlessConfig.alpn;
            if (alpn != null && !alpn.isEmpty()) {
                tlsSettings.put("alpn", new JSONArray(alpn));
            } else if (network.equalsIgnoreCase("xhttp") || network.equalsIgnoreCase("splithttp")) {
                List defaultAlpn = CollectionsKt.listOf(new String[]{"h2", "http/1.1"});
                tlsSettings.put("alpn", new JSONArray(defaultAlpn));
            }
            // allowInsecure is written only when true, so the key is absent otherwise.
            if (vlessConfig.allowInsecure) {
                tlsSettings.put("allowInsecure", true);
            }
            streamSettings.put("tlsSettings", tlsSettings);
        }
        // The transport is matched in lower case, while streamSettings keeps the network as
        // written, except for xhttp below.
        String transport = network.toLowerCase(locale);
        String path = vlessConfig.path;
        boolean xhttp = false;
        // A switch on the hash code, with equals confirming each case, picks the transport; tcp
        // and any unknown transport add no transport settings.
        switch (transport.hashCode()) {
            case -1041340268:
                if (transport.equals("httpupgrade")) {
                    JSONObject httpUpgradeSettings = new JSONObject();
                    // A missing path defaults to "/", and the host header is written only when
                    // present.
                    httpUpgradeSettings.put("path", path != null ? path : "/");
                    if (hostHeader != null && hostHeader.length() != 0) {
                        httpUpgradeSettings.put("host", hostHeader);
                    }
                    streamSettings.put("httpupgradeSettings", httpUpgradeSettings);
                }
                break;
            case 3804:
                if (transport.equals("ws")) {
                    JSONObject wsSettings = new JSONObject();
                    wsSettings.put("path", path != null ? path : "/");
                    String wsHost;
                    // Unlike httpupgrade, WebSocket falls back to the link's original host when no
                    // host header is given.
                    if (hostHeader != null) {
                        wsHost = hostHeader.length() <= 0 ? null : hostHeader;
                        if (wsHost == null) {
                            wsHost = address;
                        }
                    } else {
                        wsHost = address;
                    }
                    // The original host is never empty after parseVlessLink, so host is written
                    // here in practice whenever the config came from a link.
                    if (wsHost.length() > 0) {
                        wsSettings.put("host", wsHost);
                    }
                    wsSettings.put("heartbeatPeriod", 35);
                    streamSettings.put("wsSettings", wsSettings);
                }
                break;
            case 3181598:
                if (transport.equals("grpc")) {
                    JSONObject grpcSettings = new JSONObject();
                    String serviceName = vlessConfig.serviceName;
                    if (serviceName != null && serviceName.length() != 0) {
                        grpcSettings.put("serviceName", serviceName);
                    }
                    streamSettings.put("grpcSettings", grpcSettings);
                }
                break;
            case 114035968:
                // Both xhttp and its older name splithttp only set a flag; the shared handling
                // follows the switch.
                xhttp = transport.equals("xhttp");
                break;
            case 404948642:
                xhttp = transport.equals("splithttp");
                break;
            default:
                break;
        }
        // Writing network as "xhttp" means a splithttp link is sent to Xray under the current
        // transport name.
        if (xhttp) {
            // The host falls back to the original host just like the WebSocket branch.
            streamSettings.put("network", "xhttp");
            String xhttpHost;
            if (hostHeader != null) {
                xhttpHost = hostHeader.length() <= 0 ? null : hostHeader;
                if (xhttpHost == null) {
                    xhttpHost = address;
                }
            } else {
                xhttpHost = address;
            }
            String mode = vlessConfig.mode;
            String modeLower;
            if (mode != null) {
                modeLower = mode.toLowerCase(locale);
            } else {
                modeLower = null;
            }
            // Only the four known modes are kept, lower-cased, so "Stream-Up" becomes "stream-up";
            // a missing or unknown mode falls back to "packet-up".
            String xhttpMode = "packet-up";
            if (modeLower != null) {
                // The switch compares the lower-cased mode, so matching here ignores case.
                switch (modeLower) {
                    case "stream-one":
                    case "stream-up":
                    case "auto":
                    case "packet-up":
                        xhttpMode = mode.toLowerCase(locale);
                        break;
                    default:
                        break;
                }
            }
            JSONObject xhttpSettings = new JSONObject();
            xhttpSettings.put("path", path != null ? path : "/");
            if (xhttpHost.length() > 0) {
                xhttpSettings.put("host", xhttpHost);
            }
            xhttpSettings.put("mode", xhttpMode);
            // Fixed upload and connection-reuse limits for xhttp are written as given, some as
            // ranges in string form.
            xhttpSettings.put("scMaxEachPostBytes", 1000000);
            xhttpSettings.put("scMinPostsIntervalMs", 5);
            xhttpSettings.put("scMaxBufferedPosts", 32);
            // The xmux object is placed inside xhttpSettings, so it takes effect only on the xhttp
            // transport.
            JSONObject xmux = new JSONObject();
            xmux.put("maxConcurrency", "8-16");
            xmux.put("maxConnections", 0);
            xmux.put("cMaxReuseTimes", "64-128");
            xmux.put("hMaxRequestTimes", "");
            xmux.put("hMaxReusableSecs", "25-45");
            xhttpSettings.put("xmux", xmux);
            streamSettings.put("xhttpSettings", xhttpSettings);
        }
        // The SOCKS inbound on port 10808 is the one startXray and probeSocks5 connect to;
        // changing the port here requires changing it in both places.
        JSONObject socksInbound = new JSONObject();
        socksInbound.put("tag", "socks-in");
        socksInbound.put("listen", "127.0.0.1");
        // This inbound listens on loopback only, so other devices on the network cannot reach it.
        socksInbound.put("port", 10808);
        socksInbound.put("protocol", "socks");
        JSONObject socksSettings = new JSONObject();
        socksSettings.put("auth", "noauth");
        // UDP is enabled for SOCKS, and the ip setting tells clients to send UDP to loopback.
        socksSettings.put("udp", true);
        socksSettings.put("ip", "127.0.0.1");
        socksInbound.put("settings", socksSettings);
        JSONObject socksSniffing = new JSONObject();
        socksSniffing.put("enabled", true);
        // Sniffing reads HTTP, TLS and QUIC names for routing only (routeOnly), so domain rules
        // can match without the destination address being rewritten.
        List socksSniffProtocols = CollectionsKt.listOf(new String[]{"http", "tls", "quic"});
        socksSniffing.put("destOverride", new JSONArray(socksSniffProtocols));
        socksSniffing.put("routeOnly", true);
        socksInbound.put("sniffing", socksSniffing);
        // A second, HTTP proxy inbound listens on port 10809 with the same sniffing settings.
        JSONObject httpInbound = new JSONObject();
        httpInbound.put("tag", "http-in");
        httpInbound.put("listen", "127.0.0.1");
        httpInbound.put("port", 10809);
        httpInbound.put("protocol", "http");
        httpInbound.put("settings", new JSONObject());
        JSONObject httpSniffing = new JSONObject();
        httpSniffing.put("enabled", true);
        List httpSniffProtocols = CollectionsKt.listOf(new String[]{"http", "tls", "quic"});
        httpSniffing.put("destOverride", new JSONArray(httpSniffProtocols));
        httpSniffing.put("routeOnly", true);
        httpInbound.put("sniffing", httpSniffing);
        // Socket options are added to the proxy outbound's stream settings, so they apply only to
        // connections to the VLESS server.
        JSONObject sockopt = new JSONObject();
        sockopt.put("tcpNoDelay", true);
        sockopt.put("tcpFastOpen", true);
        sockopt.put("tcpKeepAliveInterval", 20);
        streamSettings.put("sockopt", sockopt);
        // The proxy outbound is listed first among the outbounds, so in Xray it receives all
        // traffic that no routing rule sends elsewhere.
        JSONObject proxyOutbound = new JSONObject();
        proxyOutbound.put("tag", "proxy");
        proxyOutbound.put("protocol", "vless");
        JSONObject proxySettings = new JSONObject();
        JSONArray vnext = new JSONArray();
        JSONObject server = new JSONObject();
        // Dials the probed or override address when it is non-blank and otherwise the original
        // host from the link.
        String serverAddress = address;
        if (resolvedAddress != null) {
            if (StringsKt.isBlank(resolvedAddress)) {
                resolvedAddress = null;
            }
            if (resolvedAddress != null) {
                serverAddress = resolvedAddress;
            }
        }
        // Only the address can differ from the link; port and user always come from vlessConfig.
        server.put("address", serverAddress);
        server.put("port", port);
        server.put("users", new JSONArray().put(user));
        proxyOutbound.put("settings", proxySettings.put("vnext", vnext.put(server)));
        proxyOutbound.put("streamSettings", streamSettings);
        // Multiplexing is disabled; the xudp values are written all the same.
        JSONObject mux = new JSONObject();
        mux.put("enabled", false);
        mux.put("concurrency", -1);
        mux.put("xudpConcurrency", 64);
        mux.put("xudpProxyUDP443", "allow");
        proxyOutbound.put("mux", mux);
        // The "direct" (freedom) and "block" (blackhole) tags are the targets that the routing
        // rules below name.
        JSONObject directOutbound = new JSONObject();
        directOutbound.put("tag", "direct");
        directOutbound.put("protocol", "freedom");
        directOutbound.put("settings", new JSONObject());
        // Blackhole drops connections, which is how ad domains are blocked.
        JSONObject blockOutbound = new JSONObject();
        blockOutbound.put("tag", "block");
        blockOutbound.put("protocol", "blackhole");
        blockOutbound.put("settings", new JSONObject());
        // Private, loopback and link-local ranges for IPv4 and IPv6 bypass the tunnel, so
        // local-network traffic is not proxied.
        List privateRanges = CollectionsKt.listOf(new String[]{"10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16", "::1/128", "fc00::/7", "fe80::/10"});
        JSONArray privateRangesArray = new JSONArray(privateRanges);
        // Xray checks these rules in order and the first match wins, so the direct rules come
        // before the block rule.
        JSONArray rules = new JSONArray();
        JSONObject privateRule = new JSONObject();
        privateRule.put("type", "field");
        privateRule.put("ip", privateRangesArray);
        privateRule.put("outboundTag", "direct");
        rules.put(privateRule);
        // A fixed list of domains is always sent direct, outside the tunnel.
        JSONObject directDomainRule = new JSONObject();
        directDomainRule.put("type", "field");
        List directDomains = CollectionsKt.listOf(new String[]{"domain:turkiye.gov.tr", "domain:edevlet.gov.tr", "",
                "", "", "", "domain:ziraatbank.com.tr",
                "domain:garantibbva.com.tr", "domain:isbank.com.tr", "domain:akbank.com", "",
                "domain:vakifbank.com.tr", "domain:halkbank.com.tr", "domain:enpara.com", "",
                "domain:denizbank.com", "domain:papara.com"});
        directDomainRule.put("domain", new JSONArray(directDomains));
        directDomainRule.put("outboundTag", "direct");
        rules.put(directDomainRule);
        // When asked, a fixed list of update and streaming-CDN domains also goes direct to keep
        // bulk downloads out of the tunnel.
        if (bypassBulkTraffic) {
            JSONObject bulkRule = new JSONObject();
            bulkRule.put("type", "field");
            List bulkDomains = CollectionsKt.listOf(new String[]{"domain:windowsupdate.com", "domain:update.microsoft.com",
                    "domain:steamcontent.com", "domain:steamstatic.com", "domain:googlevideo.com", "",
                    "domain:spotifycdn.com", ""});
            bulkRule.put("domain", new JSONArray(bulkDomains));
            bulkRule.put("outboundTag", "direct");
            rules.put(bulkRule);
        }
        // With geosite, one block rule combines the ads category from geosite.dat with
        // AdBlockList.domainRules; otherwise each blocked host becomes a "domain:" entry.
        if (useGeosite) {
            JSONArray adDomains = new JSONArray();
            adDomains.put("geosite:category-ads-all");
            // Each entry is copied as written, so domainRules must already use Xray's domain rule
            // syntax.
            for (String rule : (List<String>) AdBlockList.domainRules) {
                adDomains.put(rule);
            }
            JSONObject adRule = new JSONObject();
            adRule.put("type", "field");
            adRule.put("domain", adDomains);
            adRule.put("outboundTag", "block");
            rules.put(adRule);
        } else if (!blockedHostList.isEmpty()) {
            ArrayList<String> blockedDomains = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(blockedHostList, 10));
            for (Object blockedHost : blockedHostList) {
                // The "domain:" prefix makes each rule match the host and its subdomains.
                blockedDomains.add("domain:" + (String) blockedHost);
            }
            JSONArray blockedArray = new JSONArray(blockedDomains);
            JSONObject blockRule = new JSONObject();
            blockRule.put("type", "field");
            blockRule.put("domain", blockedArray);
            blockRule.put("outboundTag", "block");
            rules.put(blockRule);
        }
        // Warning level keeps the error log short; both log paths point at the files deleted
        // above.
        JSONObject log = new JSONObject();
        log.put("loglevel", "warning");
        if (errorLogPath != null) {
            log.put("error", errorLogPath);
        }
        if (accessLogPath != null) {
            log.put("access", accessLogPath);
        }
        // The root object is assembled from the pieces built above, in the order of the keys Xray
        // reads: log, policy, inbounds, outbounds and routing.
        JSONObject root = new JSONObject();
        root.put("log", log);
        JSONObject policy = new JSONObject();
        JSONObject levels = new JSONObject();
        JSONObject levelZero = new JSONObject();
        levelZero.put("bufferSize", 1024);
        levelZero.put("connIdle", 300);
        levelZero.put("uplinkOnly", 2);
        levelZero.put("downlinkOnly", 5);
        levelZero.put("handshake", 6);
        // Policy level 0 sets buffer size and idle and handshake timeouts, in seconds, for
        // connections at the default user level.
        root.put("policy", policy.put("levels", levels.put("0", levelZero)));
        // Inbound order does not affect routing; both proxies feed the same rules.
        root.put("inbounds", new JSONArray().put(socksInbound).put(httpInbound));
        // The outbound order matters here: proxy must stay first to remain the default route.
        root.put("outbounds", new JSONArray().put(proxyOutbound).put(directOutbound).put(blockOutbound));
        JSONObject routing = new JSONObject();
        routing.put("domainStrategy", "");
        routing.put("rules", rules);
        root.put("routing", routing);
        // Indented JSON is used only for the stdin stream, so the indentation has no effect on
        // Xray.
        String config = root.toString(2);
        // "stdin:" makes Xray read the config from its standard input, so no config file is
        // written to disk.
        String[] command = {xrayBinary.getAbsolutePath(), "run", "-config", "stdin:"};
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Setting the asset location to the files directory lets Xray find the geosite.dat copied
        // above.
        if (useGeosite) {
            Map<String, String> environment = processBuilder.environment();
            environment.put("XRAY_LOCATION_ASSET", context.getFilesDir().getAbsolutePath());
        }
        // Running from the files directory gives relative paths the same base as the logs and
        // geosite.dat.
        processBuilder.directory(context.getFilesDir());
        // Merging stderr into stdout lets the failure path below read all of Xray's startup output
        // from one stream.
        processBuilder.redirectErrorStream(true);
        Process process;
        try {
            // Failures to launch, such as a missing exec permission, are rethrown as
            // IllegalStateException with the cause kept.
            process = processBuilder.start();
        } catch (Exception e) {
            throw new IllegalStateException("Xray-core ba\u015flat\u0131lamad\u0131: " + e.getMessage(), e);
        }
        // The config is passed on stdin.
        try {
            // The config is written in full and the stream closed; closing stdin tells Xray the
            // config has ended.
            OutputStream outputStream = process.getOutputStream();
            try {
                Intrinsics.checkNotNull(config);
                byte[] bytes = config.getBytes(Charsets.UTF_8);
                outputStream.write(bytes);
                outputStream.flush();
            } catch (Throwable th) {
                CloseableKt.closeFinally(outputStream, th);
                throw th;
            }
            // closeFinally closes stdin after a successful write; a failure in write or close
            // kills the process.
            CloseableKt.closeFinally(outputStream, null);
        } catch (Exception e) {
            // The process is killed before rethrowing so a half-configured Xray is not left
            // running.
            process.destroyForcibly();
            throw new IllegalStateException("Xray-core yap\u0131land\u0131rmas\u0131 aktar\u0131lamad\u0131: " + e.getMessage(), e);
        }
        // Waits up to 25 x 100 ms for the local SOCKS5 inbound to accept connections.
        boolean listening = false;
        // Each of the 25 attempts first checks the process is alive and then tries a 120 ms
        // connect, then sleeps 100 ms, so the wait lasts roughly 5.5 seconds at most.
        for (int attempt = 0; attempt < 25; attempt++) {
            // An exited process is reported at once instead of waiting out all the attempts, using
            // its output and exit code.
            if (!process.isAlive()) {
                Object output;
                try {
                    InputStream inputStream = process.getInputStream();
                    Charset charset = Charsets.UTF_8;
                    InputStreamReader reader = new InputStreamReader(inputStream, charset);
                    // The process has ended, so reading its merged output to the end cannot block
                    // on a live writer.
                    output = StringsKt.trim(TextStreamsKt.readText(new BufferedReader(reader, 8192))).toString();
                } catch (Throwable th) {
                    output = ResultKt.createFailure(th);
                }
                String text = (String) (!(output instanceof Result.Failure) ? output : "");
                // Walks the lines backwards to find the last non-blank line, which is quoted in
                // the error message; with no such line the whole text is used.
                List lines = SequencesKt.toList(StringsKt.lineSequence(text));
                ListIterator listIterator = lines.listIterator(lines.size());
                String lastLine = null;
                while (listIterator.hasPrevious()) {
                    String line = (String) listIterator.previous();
                    if (!StringsKt.isBlank(line)) {
                        lastLine = line;
                        break;
                    }
                }
                // This fallback keeps lastLine non-null; if text is empty too, the shorter message
                // without output is chosen.
                if (lastLine == null) {
                    lastLine = text;
                }
                Object exit;
                try {
                    // exitValue is read only after isAlive returned false; if it still throws, the
                    // code is reported as -1.
                    exit = process.exitValue();
                } catch (Throwable th) {
                    exit = ResultKt.createFailure(th);
                }
                // The exit code is unwrapped to a plain int for the message, with -1 standing in
                // when it could not be read.
                int exitCode = ((Number) (exit instanceof Result.Failure ? Integer.valueOf(-1) : exit)).intValue();
                String message = lastLine.length() > 0
                        ? "Xray-core ba\u015flat\u0131lamad\u0131 (kod " + exitCode + "): " + lastLine
                        : "Xray-core beklenmedik \u015fekilde kapand\u0131 (kod " + exitCode + ").";
                throw new IllegalStateException(message);
            }
            // Only checks that the port accepts a TCP connection; the socket is closed right away
            // and no SOCKS traffic is sent.
            Object connected;
            try {
                Socket socket = new Socket();
                try {
                    // A 120 ms connect timeout keeps each attempt short; a refused or timed-out
                    // connect becomes false, not an error.
                    socket.connect(new InetSocketAddress("127.0.0.1", 10808), 120);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(socket, th);
                    throw th;
                }
                CloseableKt.closeFinally(socket, null);
                connected = Boolean.TRUE;
            } catch (Throwable th) {
                connected = ResultKt.createFailure(th);
            }
            if (connected instanceof Result.Failure) {
                connected = Boolean.FALSE;
            }
            // A successful connect ends the wait at once, without the 100 ms sleep.
            if ((Boolean) connected) {
                listening = true;
                break;
            }
            // An interrupt during the sleep kills the process and aborts the start instead of
            // leaving Xray running.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                process.destroyForcibly();
                throw new IllegalStateException("Xray-core ba\u015flatma iptal edildi.");
            }
        }
        // All 25 attempts failed with the process still alive, so it is killed before reporting
        // the timeout.
        if (!listening) {
            process.destroyForcibly();
            throw new IllegalStateException("Xray-core yerel SOCKS5 portunu (127.0.0.1:10808) zaman\u0131nda a\u00e7amad\u0131.");
        }
        // An open port does not prove the VLESS server is reachable, so a SOCKS5 CONNECT and HTTP
        // request are sent through the tunnel.
        String probeError = probeSocks5();
        if (probeError != null) {
            try {
                Thread.sleep(350L);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            // A single retry after 350 ms covers a first request sent before the outbound was
            // ready.
            probeError = probeSocks5();
        }
        // When both probes fail, up to the last three lines of the error log are added to the
        // message before the process is killed.
        if (probeError != null) {
            Object tail;
            try {
                // takeLast keeps at most three lines, and joinToString puts " | " between them; a
                // missing or unreadable log gives an empty tail.
                tail = CollectionsKt.joinToString(CollectionsKt.takeLast(FilesKt.readLines(errorLog, Charsets.UTF_8), 3), " | ", "", "", -1, "...", null);
            } catch (Throwable th) {
                tail = ResultKt.createFailure(th);
            }
            String logTail = (String) (tail instanceof Result.Failure ? "" : tail);
            // The process is killed before throwing so a tunnel that cannot reach its server does
            // not stay up.
            process.destroyForcibly();
            String suffix = "";
            if (!StringsKt.isBlank(logTail)) {
                suffix = " Xray: ".concat(logTail);
            }
            throw new IllegalStateException("VLESS sunucusuna ula\u015f\u0131lamad\u0131 (" + probeError + ")." + suffix);
        }
        // The flag is shared between the tail thread and the returned ProcessRunner, which both
        // receive the same AtomicBoolean.
        AtomicBoolean tailRunning = new AtomicBoolean(true);
        // The tail thread reads the access log through TunnelTask; as a daemon it does not keep
        // the JVM alive on its own.
        Thread thread = new Thread(new TunnelTask(tailRunning, 7, accessLog), "xray-shield-tail");
        thread.setDaemon(true);
        thread.start();
        // The caller gets the process, the access log, the shared flag and the tail thread, and
        // stopping them is left to ProcessRunner.
        return new ProcessRunner(process, accessLog, tailRunning, thread);
    }

    /**
     * Opens a SOCKS5 session to the local inbound, asks it to CONNECT to a fixed test host, sends
     * a short HTTP request, and returns null if any response byte comes back. Each failed step
     * returns its own message, and exceptions such as timeouts return their message or a fixed
     * fallback text, so the method does not throw for network errors.
     */
    public static String probeSocks5() {
        try {
            Socket socket = new Socket();
            String result;
            try {
                // The 8-second read timeout bounds each read below, and the connect itself is
                // limited to 3 seconds.
                socket.setSoTimeout(8000);
                socket.connect(new InetSocketAddress("127.0.0.1", 10808), 3000);
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                // The SOCKS5 greeting is version 5 offering one method, 0 meaning no
                // authentication.
                outputStream.write(new byte[]{5, 1, 0});
                outputStream.flush();
                byte[] greeting = new byte[2];
                // The reply is version and chosen method, and 0 means no-auth was accepted; a
                // single read returning fewer than 2 bytes counts as failure.
                if (inputStream.read(greeting) < 2 || greeting[1] != 0) {
                    result = "SOCKS5 el s\u0131k\u0131\u015fmas\u0131 ba\u015far\u0131s\u0131z";
                } else {
                    // CONNECT to 1.1.1.1:80 (the Host below); the system properties
                    // xray.probe.host / xray.probe.port point it elsewhere for test runs.
                    byte[] probeIp = InetAddress.getByName(System.getProperty("xray.probe.host", "1.1.1.1")).getAddress();
                    // The port defaults to 80 and can be changed with the xray.probe.port system
                    // property.
                    int probePort = Integer.getInteger("xray.probe.port", 80);
                    // The CONNECT request is version 5, command 1 (CONNECT), reserved 0 and
                    // address type 1 (IPv4), then four address bytes and the port in big-endian
                    // order; for port 80 the last two bytes are 0 and 80.
                    outputStream.write(new byte[]{5, 1, 0, 1, probeIp[0], probeIp[1], probeIp[2], probeIp[3], (byte) (probePort >>> 8), (byte) probePort});
                    outputStream.flush();
                    byte[] reply = new byte[10];
                    // The reply's second byte is the status, 0 meaning success; at least 4 bytes
                    // must arrive in one read, and the bound address is not checked.
                    if (inputStream.read(reply) < 4 || reply[1] != 0) {
                        result = "SOCKS5 CONNECT reddedildi";
                    } else {
                        // A minimal HTTP/1.0 request with Connection: close makes the remote side
                        // answer and then close.
                        byte[] bytes = "GET / HTTP/1.0\r\nHost: 1.1.1.1\r\nConnection: close\r\n\r\n".getBytes(Charsets.US_ASCII);
                        outputStream.write(bytes);
                        outputStream.flush();
                        // Any byte of response counts as success, since it proves data made the
                        // round trip through the VLESS server; the status code is not checked.
                        result = inputStream.read(new byte[16]) <= 0 ? "t\u00fcnelden yan\u0131t gelmedi" : null;
                    }
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(socket, th);
                throw th;
            }
            CloseableKt.closeFinally(socket, null);
            return result;
        } catch (Exception e) {
            // Timeouts and refused connections usually carry a message; when one has none, the
            // fixed fallback text is returned instead of null, which would mean success.
            String message = e.getMessage();
            if (message == null) {
                message = "t\u00fcnel yan\u0131t vermedi";
            }
            return message;
        }
    }
}
