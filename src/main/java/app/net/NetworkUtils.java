/*
 * Gathers the app's networking helpers. One group manages server profiles: the list lives in the
 * AccessGate.profiles holder, while the "ev_vpn_prefs" preferences keep only the active profile
 * id. The lookup methods start from getProfiles, and updateProfile ends in saveProfiles, which
 * then calls saveActiveId. A second group parses and formats network text: IPv6 literals feed
 * toCanonicalHost, media-type parsing feeds toRequestBody, and the TLS version mapping feeds
 * handshake. Status lines, URLs, durations, trace names and a password check each have their own
 * self-contained method.
 */
package app.net;

import okio.Buffer;

import kotlin.collections.ArraysKt;
import java.util.Collections;
import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Trace;

import app.function.JoinToStringTransform;

import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.TlsVersion;

import app.http.MediaTypePatterns;
import okhttp3.internal.Util;
import okhttp3.HttpUrl;

import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import app.tunnel2.AccessGate;
import app.tunnel2.ServerProfile;

import okhttp3.internal.http.StatusLine;

import app.text.TextSearch;
import app.text.RegexMatch;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class NetworkUtils {
    public static String toWebSocketUrl(String url) {
        return StringsKt.startsWith(url, "https://", true) ? "wss://".concat(url.substring(8)) : StringsKt.startsWith(url, "http://", true) ? "ws://".concat(url.substring(7)) : "wss://".concat(url);
    }

    public static String getActiveProfileId(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. Every profile method here opens this same preferences
        // file through the application context.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ev_vpn_prefs", 0);
        String activeId = prefs.getString("active_profile_id", "");
        // A null read is turned into "", so callers always get a non-null id, and "" means none is
        // active.
        return activeId == null ? "" : activeId;
    }

    public static boolean isDefaultProfile(String id) {
        // saveProfiles uses this check to force these two ids into the locked state.
        return id.equals("default") || id.equals("keyubu-vless");
    }

    public static List getProfiles(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ev_vpn_prefs", 0);
        // Any stored "profiles" entry is deleted on every read. The returned list never comes from
        // preferences; it comes from AccessGate.profiles, such as the list saveProfiles stores
        // there.
        if (prefs.contains("profiles")) {
            prefs.edit().remove("profiles").apply();
        }
        List profiles = (List) AccessGate.profiles.get();
        return profiles;
    }

    /**
     * Only an id that matches a listed profile is saved; otherwise it returns false and the active
     * id stays unchanged. Objects.equals lets a null id match a profile whose id is null.
     */
    public static boolean selectProfile(Context context, String id) {
        List profiles = getProfiles(context);
        if (!profiles.isEmpty()) {
            Iterator it = profiles.iterator();
            while (it.hasNext()) {
                if (Objects.equals(((ServerProfile) it.next()).id, id)) {
                    saveActiveId(context, id);
                    return true;
                }
            }
        }
        return false;
    }

    public static void saveActiveId(Context context, String id) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ev_vpn_prefs", 0);
        prefs.edit().putString("active_profile_id", id).apply();
    }

    public static void saveProfiles(Context context, ArrayList profileList, String activeId) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ev_vpn_prefs", 0);
        if (prefs.contains("profiles")) {
            prefs.edit().remove("profiles").apply();
        }
        // An empty input stores an empty list and clears the active id to "".
        if (profileList.isEmpty()) {
            List empty = Collections.EMPTY_LIST;
            AccessGate.profiles.set(CollectionsKt.toList(empty));
            saveActiveId(context, "");
            return;
        }
        // Falls back to the first profile when the requested one is not in the list.
        if (!profileList.isEmpty()) {
            Iterator it = profileList.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (Objects.equals(((ServerProfile) it.next()).id, activeId)) {
                        break;
                    }
                } else {
                    // For example, profiles [a, b] with activeId "z" end up with "a" as the active
                    // id.
                    activeId = ((ServerProfile) CollectionsKt.first(profileList)).id;
                    break;
                }
            }
        }
        // The input's size is used as the initial capacity.
        ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(profileList, 10));
        Iterator profileIt = profileList.iterator();
        while (profileIt.hasNext()) {
            ServerProfile profile = (ServerProfile) profileIt.next();
            // Each profile is passed to ServerProfile.copy with true for the lock argument when
            // the profile is already locked or has a default id.
            items.add(ServerProfile.copy(profile, null, null, profile.locked || isDefaultProfile(profile.id), 47));
        }
        // CollectionsKt.toList takes a snapshot, so the stored list does not share the working
        // ArrayList.
        List copies = CollectionsKt.toList(items);
        // The list is published before the active id is written.
        AccessGate.profiles.set(copies);
        saveActiveId(context, activeId);
    }

    /**
     * Matcher.find(from) resets the matcher and searches from index from; no match gives null. A
     * from outside the input throws IndexOutOfBoundsException.
     */
    public static final RegexMatch findMatch(Matcher matcher, int from, String input) {
        if (!matcher.find(from)) {
            return null;
        }
        return new RegexMatch(matcher, input);
    }

    /**
     * Builds an OkHttp Handshake from a live session. A missing cipher suite or protocol throws
     * IllegalStateException, and a session with no negotiated suite or version throws IOException.
     */
    public static Handshake handshake(SSLSession session) throws IOException {
        List empty = Collections.EMPTY_LIST;
        String cipherSuite = session.getCipherSuite();
        if (cipherSuite == null) {
            throw new IllegalStateException("cipherSuite == null");
        }
        // Both names denote that no cipher suite was negotiated, so the session cannot describe a
        // real handshake.
        if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL") ? true : cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
            throw new IOException("cipherSuite == ".concat(cipherSuite));
        }
        CipherSuite suite = CipherSuite.forJavaName(cipherSuite);
        String protocol = session.getProtocol();
        if (protocol == null) {
            throw new IllegalStateException("tlsVersion == null");
        }
        if ("NONE".equals(protocol)) {
            throw new IOException("tlsVersion == NONE");
        }
        // An unrecognised protocol name, for example "DTLSv1.2", throws IllegalArgumentException
        // here.
        TlsVersion tlsVersion = tlsVersionFromJava(protocol);
        List peerCertificates;
        try {
            // An unauthenticated peer makes getPeerCertificates throw SSLPeerUnverifiedException.
            // That case becomes an empty list instead of failing the handshake. The array is
            // copied before it is wrapped in an immutable list.
            Certificate[] peer = session.getPeerCertificates();
            if (peer != null) {
                peerCertificates = Util.immutableListOf(Arrays.copyOf(peer, peer.length));
            } else {
                peerCertificates = empty;
            }
        } catch (SSLPeerUnverifiedException unused) {
            peerCertificates = empty;
        }
        // A null result means no local certificates were sent, and it is mapped to the empty list.
        Certificate[] localCertificates = session.getLocalCertificates();
        List localList = localCertificates != null
                ? Util.immutableListOf(Arrays.copyOf(localCertificates, localCertificates.length)) : empty;
        return Handshake.get(tlsVersion, suite, peerCertificates, localList);
    }

    /**
     * Parses input[pos, limit) as an IPv6 literal into 16 bytes and returns null on any malformed
     * text. b is the next byte to write, compress is the byte offset just after a "::", and
     * groupOffset is where the current group's text starts.
     */
    public static final InetAddress parseIpv6(String input, int pos, int limit) {
        byte[] address = new byte[16];
        int b = 0;
        int compress = -1;
        int groupOffset = -1;
        while (pos < limit) {
            // A ninth group arriving after all 16 bytes are filled makes the address invalid.
            if (b == 16) {
                return null;
            }
            int next = pos + 2;
            // A second "::" is rejected. b advances by 2 to reserve at least one zero group, and
            // the bytes after compress are shifted to the end later. For example, in "::1" the
            // marker gives b=2 and compress=2, and "1" is written at bytes 2 and 3.
            if (next <= limit && StringsKt.startsWith(input, "::", pos, false)) {
                if (compress != -1) {
                    return null;
                }
                b += 2;
                if (next == limit) {
                    compress = b;
                    break;
                }
                compress = b;
                groupOffset = next;
            } else {
                // Every group after the first must be preceded by ':'. A '.' instead switches to a
                // dotted IPv4 tail, and any other character gives null.
                if (b != 0) {
                    if (!StringsKt.startsWith(input, ":", pos, false)) {
                        if (StringsKt.startsWith(input, ".", pos, false)) {
                            // Embedded IPv4 suffix, written over the last group parsed.
                            int addressOffset = b - 2;
                            int ipv4Start = addressOffset;
                            int digitsEnd;
                            // Octets are read from groupOffset, the start of the hex group just
                            // parsed, so those digits are reread as decimal.
                            for (; groupOffset < limit; groupOffset = digitsEnd) {
                                if (addressOffset == 16) {
                                    return null;
                                }
                                // Every octet after the first needs a leading '.'.
                                if (addressOffset != ipv4Start) {
                                    if (input.charAt(groupOffset) != '.') {
                                        return null;
                                    }
                                    groupOffset++;
                                }
                                int octet = 0;
                                for (digitsEnd = groupOffset; digitsEnd < limit; digitsEnd++) {
                                    char c = input.charAt(digitsEnd);
                                    if (c < '0' || c > '9') {
                                        break;
                                    }
                                    // Leading zeros are rejected: "0" is accepted, but "01" gives
                                    // null.
                                    if (octet == 0 && groupOffset != digitsEnd) {
                                        return null;
                                    }
                                    octet = octet * 10 + c - '0';
                                    if (octet > 255) {
                                        return null;
                                    }
                                }
                                // An empty octet, as in "1..2", gives null.
                                if (digitsEnd - groupOffset == 0) {
                                    return null;
                                }
                                address[addressOffset] = (byte) octet;
                                addressOffset++;
                            }
                            // Exactly four octets must fit: addressOffset began at b-2, so ending
                            // at b+2 means 4 bytes were written. The break ends parsing, so the
                            // IPv4 part must come last.
                            if (addressOffset == b + 2) {
                                b += 2;
                                break;
                            }
                        }
                        return null;
                    }
                    // Skips the ':' separator before the group's hex digits.
                    pos++;
                }
                groupOffset = pos;
            }
            pos = groupOffset;
            int value = 0;
            for (; pos < limit; pos++) {
                int digit = Util.parseHexDigit(input.charAt(pos));
                if (digit == -1) {
                    break;
                }
                value = (value << 4) + digit;
            }
            int groupLength = pos - groupOffset;
            // A group must have 1 to 4 hex digits, so "12345" or a trailing ':' with no digits
            // after it gives null.
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }
            // Each group is stored big-endian, high byte first.
            int lowIndex = b + 1;
            address[b] = (byte) ((value >>> 8) & 255);
            b += 2;
            address[lowIndex] = (byte) (value & 255);
        }
        // Fewer than 16 bytes is only valid with "::". The bytes after compress move to the end
        // and the gap is zeroed. For "1::2": b ends at 6 and compress is 4, so bytes 4-5 move to
        // 14-15 and bytes 4-13 are cleared.
        if (b != 16) {
            if (compress == -1) {
                return null;
            }
            System.arraycopy(address, compress, address, 16 - (b - compress), b - compress);
            Arrays.fill(address, compress, (16 - b) + compress, (byte) 0);
        }
        try {
            // getByAddress throws UnknownHostException only for an illegal array length, which a
            // 16-byte array is not. An IPv4-mapped address comes back as a 4-byte address.
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            // sneakyThrow never returns, and the throw keyword marks this path as ending.
            throw sneakyThrow(e);
        }
    }

    /**
     * Android's Trace.beginSection accepts names of at most 127 characters, so longer names are
     * cut to fit. Each call needs a matching Trace.endSection on the same thread.
     */
    public static void beginTraceSection(String name) {
        if (name.length() > 127) {
            name = name.substring(0, 127);
        }
        Trace.beginSection(name);
    }

    public static TlsVersion tlsVersionFromJava(String javaName) {
        // Each hash case is confirmed with equals, so any other string, even one with a matching
        // hash, falls through to the exception.
        switch (javaName.hashCode()) {
            case 79201641:
                if (javaName.equals("SSLv3")) {
                    return TlsVersion.SSL_3_0;
                }
                break;
            case 79923350:
                if (javaName.equals("TLSv1")) {
                    return TlsVersion.TLS_1_0;
                }
                break;
            case -503070503:
                if (javaName.equals("TLSv1.1")) {
                    return TlsVersion.TLS_1_1;
                }
                break;
            case -503070502:
                if (javaName.equals("TLSv1.2")) {
                    return TlsVersion.TLS_1_2;
                }
                break;
            case -503070501:
                if (javaName.equals("TLSv1.3")) {
                    return TlsVersion.TLS_1_3;
                }
                break;
        }
        throw new IllegalArgumentException("Unexpected TLS version: ".concat(javaName));
    }

    /**
     * Rounds half away from zero into µs, ms or s. Java division truncates toward zero, so
     * negatives subtract the half unit and positives add it. The 999500 thresholds move values
     * that would round to 1000 into the next unit: 999499 ns gives "999 µs" and 999500 ns gives "1
     * ms".
     */
    public static final String formatDuration(long nanos) {
        String value;
        if (nanos <= -999500000) {
            value = ((nanos - 500000000) / 1000000000) + " s ";
        } else if (nanos <= -999500) {
            value = ((nanos - 500000) / 1000000) + " ms";
        } else if (nanos <= 0) {
            value = ((nanos - 500) / 1000) + " µs";
        } else if (nanos < 999500) {
            value = ((nanos + 500) / 1000) + " µs";
        } else if (nanos < 999500000) {
            value = ((nanos + 500000) / 1000000) + " ms";
        } else {
            // The " s " suffix keeps the same width as " µs" and " ms".
            value = ((nanos + 500000000) / 1000000000) + " s ";
        }
        // %6s right-aligns to six characters, for example "  1 ms". Zero gives "  0 µs".
        return String.format("%6s", Arrays.copyOf(new Object[]{value}, 1));
    }

    /**
     * A media type with a charset decides the encoding. A type without one gets "; charset=utf-8"
     * appended while the text is encoded with Charsets.UTF_8. If the amended type fails to
     * parse, the body has no media type.
     */
    public static RequestBody toRequestBody(String content, MediaType contentType) {
        Charset charset = Charsets.UTF_8;
        if (contentType != null) {
            Pattern pattern = MediaTypePatterns.TYPE_SUBTYPE;
            // charset(null) returns null when the type has no charset parameter.
            Charset codecCharset = contentType.charset(null);
            if (codecCharset == null) {
                contentType = parseMediaTypeOrNull(contentType + "; charset=utf-8");
            } else {
                charset = codecCharset;
            }
        }
        byte[] bytes = content.getBytes(charset);
        int length = bytes.length;
        Util.checkOffsetAndCount(bytes.length, 0, length);
        return RequestBody.create(bytes, contentType, 0, length);
    }

    /**
     * lookingAt only anchors the type/subtype at the start. Each parameter must then match where
     * the previous one ended, and a gap throws. The returned object comes from
     * MediaType.get(input), which parses the whole string itself.
     */
    public static MediaType parseMediaType(String input) {
        Matcher matcher = MediaTypePatterns.TYPE_SUBTYPE.matcher(input);
        boolean lookingAt = matcher.lookingAt();
        if (lookingAt) {
            String type = matcher.group(1);
            Locale locale = Locale.US;
            type.toLowerCase(locale);
            String subtype = matcher.group(2);
            subtype.toLowerCase(locale);
            ArrayList parameterNamesAndValues = new ArrayList();
            int end = matcher.end();
            Matcher parameterMatcher = MediaTypePatterns.PARAMETER.matcher(input);
            while (end < input.length()) {
                // The region confines the parameter pattern to the unparsed tail, so lookingAt
                // matches only at end.
                parameterMatcher.region(end, input.length());
                if (!parameterMatcher.lookingAt()) {
                    String substring = input.substring(end);
                    throw new IllegalArgumentException("Parameter is not formatted correctly: \"" + substring + "\" for: \"" + input + '\"');
                }
                // A match whose first group is null adds no name/value pair.
                String name = parameterMatcher.group(1);
                if (name != null) {
                    String value = parameterMatcher.group(2);
                    if (value == null) {
                        value = parameterMatcher.group(3);
                    } else if (StringsKt.startsWith(value, "'", false) && value.endsWith("'") && value.length() > 2) {
                        value = value.substring(1, value.length() - 1);
                    }
                    parameterNamesAndValues.add(name);
                    parameterNamesAndValues.add(value);
                }
                end = parameterMatcher.end();
            }
            return MediaType.get(input);
        }
        throw new IllegalArgumentException("No subtype found for: \"" + input + '\"');
    }

    /**
     * Linear search that returns the first profile with an equal id, or null. Objects.equals lets
     * a null id match a profile with a null id.
     */
    public static ServerProfile findProfile(Context context, String id) {
        Object match;
        Iterator it = getProfiles(context).iterator();
        while (true) {
            if (it.hasNext()) {
                match = it.next();
                if (Objects.equals(((ServerProfile) match).id, id)) {
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        return (ServerProfile) match;
    }

    /**
     * Replaces every profile with a matching id by a copy that takes first, second and true. When
     * a match exists, the new list is saved with that id as active, so updating also selects it.
     * Otherwise it returns false and storage is untouched.
     */
    public static boolean updateProfile(Context context, String id, String first, String second) {
        List profiles = getProfiles(context);
        ArrayList updated = new ArrayList(CollectionsKt.collectionSizeOrDefault(profiles, 10));
        for (Object item : profiles) {
            ServerProfile serverProfile = (ServerProfile) item;
            if (Objects.equals(serverProfile.id, id)) {
                serverProfile = ServerProfile.copy(serverProfile, first, second, true, 35);
            }
            updated.add(serverProfile);
        }
        if (!updated.isEmpty()) {
            Iterator it = updated.iterator();
            while (it.hasNext()) {
                if (Objects.equals(((ServerProfile) it.next()).id, id)) {
                    // saveProfiles copies the list again and applies its lock rule on top.
                    saveProfiles(context, updated, id);
                    return true;
                }
            }
        }
        return false;
    }

    // Compares the hex SHA-256 digest of the salted, trimmed password with the stored one.
    public static boolean checkPassword(String password) throws IOException, NoSuchAlgorithmException {
        String trim = StringsKt.trim(password).toString();
        // Blank or whitespace-only input returns false without hashing.
        if (trim.length() == 0) {
            return false;
        }
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        String salted = "bpdies-home-v1:".concat(trim);
        Charset charset = Charsets.UTF_8;
        byte[] digest = instance.digest(salted.getBytes(charset));
        // The digest bytes are joined with no separator, prefix or postfix and no limit (-1), each
        // one formatted by JoinToStringTransform.
        String hex = ArraysKt.joinToString(digest, "", "", "", -1, "...", new JoinToStringTransform(3));
        byte[] bytes = hex.getBytes(charset);
        byte[] expected = "589f631c53f2883f2717edddce0c72631e7abf47fdf6ec135da7ac514d25d620".getBytes(charset);
        // MessageDigest.isEqual compares the whole arrays; different lengths give false.
        return MessageDigest.isEqual(bytes, expected);
    }

    /**
     * Returns null for an empty list. It tries the stored active id first, then the first unlocked
     * profile, then the first profile. For example, with [A locked, B unlocked] and no active id,
     * it returns B. The fallback is not saved.
     */
    public static ServerProfile getActiveProfile(Context context) {
        List profiles = getProfiles(context);
        if (profiles.isEmpty()) {
            return null;
        }
        String activeProfileId = getActiveProfileId(context);
        ServerProfile serverProfile = null;
        Iterator it = profiles.iterator();
        while (it.hasNext()) {
            ServerProfile profile = (ServerProfile) it.next();
            if (Objects.equals(profile.id, activeProfileId)) {
                serverProfile = profile;
                break;
            }
        }
        if (serverProfile == null) {
            Iterator fallbackIt = profiles.iterator();
            while (fallbackIt.hasNext()) {
                ServerProfile profile = (ServerProfile) fallbackIt.next();
                if (!profile.locked) {
                    serverProfile = profile;
                    break;
                }
            }
            if (serverProfile == null) {
                serverProfile = (ServerProfile) CollectionsKt.first(profiles);
            }
            return serverProfile;
        }
        return serverProfile;
    }

    public static StatusLine parseStatusLine(String statusLine) throws ProtocolException {
        // "HTTP/1.1 200 OK" gives HTTP_1_1, code 200 and "OK". "ICY 200 OK" starts the code at 4
        // and keeps HTTP_1_0.
        boolean isHttp1 = StringsKt.startsWith(statusLine, "HTTP/1.", false);
        Protocol httpProtocol = Protocol.HTTP_1_0;
        int codeStart;
        if (isHttp1) {
            codeStart = 9;
            // The version prefix must be followed by a space at index 8.
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            // Only minor versions '0' and '1' are accepted.
            int minorVersion = statusLine.charAt(7) - '0';
            if (minorVersion != 0) {
                if (minorVersion != 1) {
                    throw new ProtocolException("Unexpected status line: ".concat(statusLine));
                }
                httpProtocol = Protocol.HTTP_1_1;
            }
        } else {
            if (!StringsKt.startsWith(statusLine, "ICY ", false)) {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            codeStart = 4;
        }
        // The code is exactly the three characters after the prefix.
        int codeEnd = codeStart + 3;
        if (statusLine.length() < codeEnd) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        }
        int code;
        try {
            code = Integer.parseInt(statusLine.substring(codeStart, codeEnd));
        } catch (NumberFormatException unused) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        }
        String message;
        // Text after the code must start with a space, and the message begins after it. "HTTP/1.1
        // 200" and "HTTP/1.1 200 " both give an empty message.
        if (statusLine.length() > codeEnd) {
            if (statusLine.charAt(codeEnd) != ' ') {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            message = statusLine.substring(codeStart + 4);
        } else {
            message = "";
        }
        return new StatusLine(httpProtocol, code, message);
    }

    /**
     * parseMediaType and MediaType.get report bad input with IllegalArgumentException, which
     * becomes null here.
     */
    public static MediaType parseMediaTypeOrNull(String input) {
        MediaType mediaType = null;
        try {
            mediaType = parseMediaType(input);
        } catch (IllegalArgumentException unused) {
        }
        return mediaType;
    }

    /**
     * Any host containing ':' is treated as an IPv6 literal, with or without brackets, and is
     * re-rendered in a canonical form. Other hosts are converted to lowercase ASCII and checked
     * for forbidden characters. Invalid input gives null.
     */
    public static final String toCanonicalHost(String host) {
        String result = null;
        if (TextSearch.contains(host, ":")) {
            InetAddress inetAddress;
            if (StringsKt.startsWith(host, "[", false) && host.endsWith("]")) {
                inetAddress = parseIpv6(host, 1, host.length() - 1);
            } else {
                inetAddress = parseIpv6(host, 0, host.length());
            }
            if (inetAddress == null) {
                return null;
            }
            byte[] address = inetAddress.getAddress();
            if (address.length == 16) {
                // The longest run of at least two zero groups is written as "::".
                int longestRunOffset = -1;
                int longestRunLength = 0;
                int runEnd;
                for (int start = 0; start < address.length; start = runEnd + 2) {
                    // Scans consecutive all-zero groups from start. The outer loop then skips past
                    // the non-zero group that ended the run. Because of the strict >, a tie keeps
                    // the earlier run.
                    for (runEnd = start; runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0; runEnd += 2) {
                    }
                    int runLength = runEnd - start;
                    if (runLength > longestRunLength && runLength >= 4) {
                        longestRunOffset = start;
                        longestRunLength = runLength;
                    }
                }
                Buffer buffer = new Buffer();
                int index = 0;
                while (index < address.length) {
                    // For 1:0:0:2:0:0:0:3, the run at byte 8 (length 6) wins over the one at byte
                    // 2, giving "1:0:0:2::3". A run at the end gets a second ':' so the output
                    // reads "1::".
                    if (index == longestRunOffset) {
                        buffer.writeByte(58);
                        index += longestRunLength;
                        if (index == 16) {
                            buffer.writeByte(58);
                        }
                    } else {
                        if (index > 0) {
                            buffer.writeByte(58);
                        }
                        byte high = address[index];
                        byte[] emptyBytes = Util.EMPTY_BYTE_ARRAY;
                        // okio writes each group in lowercase hex without leading zeros, so 0x00ab
                        // becomes "ab".
                        buffer.writeHexadecimalUnsignedLong((high & 255) << 8 | (address[index + 1] & 255));
                        index += 2;
                    }
                }
                return buffer.readUtf8();
            }
            if (address.length != 4) {
                throw new AssertionError("Invalid IPv6 address: '" + host + '\'');
            }
            return inetAddress.getHostAddress();
        }
        try {
            // IDN.toASCII turns Unicode labels into their ASCII form and throws
            // IllegalArgumentException on invalid names, which leaves the result null. Locale.US
            // keeps the lowercasing free of locale-specific rules.
            String ascii = IDN.toASCII(host);
            Locale locale = Locale.US;
            String lower = ascii.toLowerCase(locale);
            if (lower.length() == 0) {
                return null;
            }
            int length = lower.length();
            for (int i = 0; i < length; i++) {
                char c = lower.charAt(i);
                // Any control or non-ASCII character, or one that TextSearch.indexOf finds in the
                // listed set, returns the still-null result.
                if (c <= 31 || c >= 127
                        || TextSearch.indexOf(" #%/:?@[\\]", c, 0, false, 6) != -1) {
                    return result;
                }
            }
            result = lower;
        } catch (IllegalArgumentException unused) {
        }
        return result;
    }

    public static String parseUrlOrNull(String raw) {
        String trimmed = StringsKt.trim(raw).toString();
        if (trimmed.length() == 0) {
            return null;
        }
        if (!StringsKt.startsWith(trimmed, "http://", true) && !StringsKt.startsWith(trimmed, "https://", true)) {
            trimmed = "https://".concat(trimmed);
        }
        String normalized = StringsKt.trimEnd(trimmed, new char[]{'/'});
        HttpUrl parsedUrl = null;
        try {
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.parse$okhttp(null, normalized);
            parsedUrl = builder.build();
        } catch (IllegalArgumentException unused) {
        }
        if (parsedUrl == null) {
            return null;
        }
        return StringsKt.trimEnd(parsedUrl.toString(), new char[]{'/'});
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
