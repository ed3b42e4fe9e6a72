/*
 * Checks whether a Wi-Fi network is held behind a captive portal and, when the settings allow it,
 * logs into that portal automatically. runKeepAlive is the entry point: it builds a short-timeout
 * OkHttp client that does not follow redirects and is bound to the Wi-Fi network, pings any stored
 * keep-alive address, and then tries the probe addresses in order to decide whether the network is
 * online. A portal address found by a probe redirect, an HTML or script redirect, a form page or
 * the configured portal URL is passed to performLogin. performLogin follows up to four redirects,
 * builds a login request from the page's form or a fixed login.xml request, and sends it with the
 * cookies collected on the way. Any keep-alive address it finds goes into the shared keepAliveUrl
 * for the next run, and settings are read from and written to the "ev_vpn_prefs" preferences file.
 */
package app.tunnel2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.EOFException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import app.net.NetworkUtils;
import app.text.TextSearch;
import kotlin.text.StringsKt;
import app.text.MatchSequence;
import app.text.RegexMatch;
import app.text.RegexGroup;
import app.text.RegexGroups;
import app.util.FormFieldRegex;
import kotlin.collections.CollectionsKt;
import app.function.JoinToStringTransform;
import kotlin.Pair;
import app.format.DataClassHelpers;

public abstract class KeepAlive {
    /**
     * Keys in the "ev_vpn_prefs" preferences file. loadConfig and saveConfig use the five settings
     * keys, and probeUrlsFor reads the probe base key.
     */
    private static final String KEY_KA_AUTO_LOGIN = "ka_auto_login";
    private static final String KEY_KA_ENABLED = "ka_enabled";
    private static final String KEY_KA_PASSWORD = "ka_password";
    private static final String KEY_KA_PORTAL_URL = "ka_portal_url";
    private static final String KEY_KA_USERNAME = "ka_username";
    private static final String KEY_KA_PROBE_BASE = "ka_probe_base";
    /**
     * Order matters: runKeepAlive tries these probes first to last and stops at the first one that
     * proves the network is online or reveals a portal.
     */
    public static final List probeUrls = CollectionsKt.listOf(new String[]{"http://connectivitycheck.gstatic.com/generate_204", "http://captive.apple.com/hotspot-detect.html"});
    /**
     * Keep-alive address shared by all calls and threads. It is null until a login response
     * exposes one. This class only ever sets it and never clears it, so runKeepAlive pings the
     * last address found on every later run.
     */
    public static final AtomicReference keepAliveUrl = new AtomicReference(null);

    /** The probe addresses; a "ka_probe_base" setting (e.g. http://127.0.0.1:8080) takes the place of their host, for tests. */
    public static List probeUrlsFor(Context context) {
        // An unset key returns the "" default, which leaves the built-in list in use.
        String base = context.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE).getString(KEY_KA_PROBE_BASE, "");
        if (base == null || base.isEmpty()) {
            return probeUrls;
        }
        ArrayList urls = new ArrayList();
        for (Object url : probeUrls) {
            urls.add(base + ((String) url).replaceFirst("^https?://[^/]+", ""));
        }
        return urls;
    }

    /**
     * Merges every Set-Cookie header of the response into the map by name, so a later value for
     * the same name replaces the earlier one. Attributes after the first ';' (Path, Expires and so
     * on) are dropped. For example, "SID=abc; Path=/" stores SID -> "abc".
     */
    public static final void storeCookies(LinkedHashMap cookies, Response response) {
        for (String setCookie : response.headers().values("Set-Cookie")) {
            String nameValue = TextSearch.substringBefore(setCookie, ';');
            int equalsAt = TextSearch.indexOf(nameValue, '=', 0, false, 6);
            // The check equalsAt > 0 skips any entry that has no '=' or that has nothing before
            // it.
            if (equalsAt > 0) {
                String rawName = nameValue.substring(0, equalsAt);
                String name = StringsKt.trim(rawName).toString();
                String rawValue = nameValue.substring(equalsAt + 1);
                cookies.put(name, StringsKt.trim(rawValue).toString());
            }
        }
    }

    /**
     * Returns null for an empty map so callers can leave out the Cookie header entirely. Otherwise
     * each entry is rendered by the given transform and the results are joined with "; ".
     */
    public static final String buildCookieHeader(LinkedHashMap cookies) {
        if (cookies.isEmpty()) {
            return null;
        }
        return CollectionsKt.joinToString(cookies.entrySet(), "; ", "", "", -1, "...", new JoinToStringTransform(6));
    }

    /**
     * Finds the first occurrence of the attribute in the text, without regard to case, and returns
     * its value from double quotes, single quotes or an unquoted run. Four common entities are
     * then decoded. For example, action='/login?a=1&amp;b=2' yields "/login?a=1&b=2". Returns null
     * when the attribute is absent.
     */
    public static String findHtmlAttribute(String html, String attribute) {
        String quotedAttribute = Pattern.quote(attribute);
        // The \b anchor stops "name" from matching inside "username". Because the attribute name
        // is passed through Pattern.quote, any regex characters in it are matched literally.
        Matcher matcher = Pattern.compile("\\b" + quotedAttribute + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(html);
        RegexMatch match = NetworkUtils.findMatch(matcher, 0, html);
        if (match == null) {
            return null;
        }
        RegexGroups groups = match.groups;
        RegexGroup quotedValue = groups.group(1);
        String attributeValue;
        // Only one of the three alternatives can take part in a match, so the first non-null group
        // among 1, 2 and 3 is the value.
        if (quotedValue == null && (quotedValue = groups.group(2)) == null) {
            RegexGroup bareValue = groups.group(3);
            attributeValue = bareValue != null ? bareValue.value : null;
            if (attributeValue == null) {
                return null;
            }
        } else {
            attributeValue = quotedValue.value;
        }
        // The replacements run with "&amp;" decoded first, so "&amp;quot;" turns into "&quot;" and
        // then into a literal double quote.
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(attributeValue, "&amp;", "&", false), "&#38;", "&", false), "&quot;", "\"", false), "&#39;", "'", false);
    }

    /**
     * Tries to log into the captive portal that startUrl leads to and returns a KeepAliveResult.
     * The status is "error" when the page cannot be reached, when no form is found or when sending
     * fails, and "logged_in" once the login request gets any HTTP response at all. A keep-alive
     * address found in that response is stored in keepAliveUrl.
     */
    public static KeepAliveResult performLogin(OkHttpClient httpClient, URL startUrl, KeepAliveConfig keepAliveConfig) throws EOFException, MalformedURLException {
        try {
            LinkedHashMap cookies = new LinkedHashMap();
            URL pageUrl = startUrl;
            String body = "";
            // Follow HTTP and page redirects until a login form shows up.
            for (int i = 0; i < 4; i++) {
                Request.Builder pageRequestBuilder = new Request.Builder();
                pageRequestBuilder.url(pageUrl);
                pageRequestBuilder.get();
                String cookieHeader = buildCookieHeader(cookies);
                // Cookies set by earlier redirect hops are sent back, which some portals need in
                // order to keep their session across the chain.
                if (cookieHeader != null) {
                    pageRequestBuilder.header("Cookie", cookieHeader);
                }
                Response response;
                try {
                    response = httpClient.newCall(pageRequestBuilder.build()).execute();
                } catch (Exception e) {
                    return new KeepAliveResult("error", "Giriş sayfasına ulaşılamadı: " + e.getMessage(), false);
                }
                try (Response pageResponse = response) {
                    storeCookies(cookies, pageResponse);
                    URL locationUrl = null;
                    int statusCode = pageResponse.code();
                    if (300 <= statusCode && statusCode < 400) {
                        String location = pageResponse.header("Location");
                        if (location != null && !StringsKt.isBlank(location)) {
                            try {
                                // A relative Location is resolved against the current page. An
                                // address that cannot be parsed leaves locationUrl null, so the
                                // body of the redirect response is read instead.
                                locationUrl = new URL(pageUrl, StringsKt.trim(location).toString());
                            } catch (Throwable th) {
                                locationUrl = null;
                            }
                        }
                    }
                    if (locationUrl != null) {
                        pageUrl = locationUrl;
                    } else {
                        ResponseBody responseBody = pageResponse.body();
                        if (responseBody == null || (body = responseBody.string()) == null) {
                            body = "";
                        }
                    }
                }
                // An empty body (after a Location hop) simply loops again. A non-empty body either
                // stops the loop on a form, stops it when no further redirect exists or the
                // redirect points back to the same page, or follows an HTML or script redirect.
                if (body.length() > 0) {
                    String lowerBody = body.toLowerCase(Locale.ROOT);
                    if (TextSearch.contains(lowerBody, "<form")) {
                        break;
                    }
                    URL redirectUrl = findRedirectUrl(body, pageUrl);
                    if (redirectUrl == null || redirectUrl.equals(pageUrl)) {
                        break;
                    }
                    pageUrl = redirectUrl;
                    // Clearing body makes sure that a later failed fetch does not leave this
                    // redirect page's text to be parsed as the login page.
                    body = "";
                }
            }
            String username = StringsKt.trim(keepAliveConfig.username).toString();
            String lowerBody = body.toLowerCase(Locale.ROOT);
            boolean hasLoginXml = TextSearch.contains(lowerBody, "login.xml");
            String password = keepAliveConfig.password;
            ParsedForm parsedForm;
            // This path is taken only when the page mentions login.xml together with one of these
            // markers. It ignores any HTML form and posts a fixed set of fields, with the current
            // time in milliseconds as field "a".
            if (hasLoginXml && (TextSearch.contains(lowerBody, "cyberoam") || TextSearch.contains(lowerBody, "sophos") || TextSearch.contains(lowerBody, "mode=191"))) {
                // Cyberoam / Sophos portals are logged into through a fixed login.xml request.
                URL loginUrl;
                try {
                    // The leading slash resolves the address against the portal's host root, not
                    // against the page's path.
                    loginUrl = new URL(pageUrl, "/login.xml");
                } catch (Throwable th) {
                    loginUrl = null;
                }
                if (loginUrl != null) {
                    Pair[] pairs = new Pair[5];
                    pairs[0] = new Pair("mode", "191");
                    pairs[1] = new Pair("username", username);
                    pairs[2] = new Pair("password", password);
                    pairs[3] = new Pair("a", String.valueOf(System.currentTimeMillis()));
                    pairs[4] = new Pair("producttype", "0");
                    parsedForm = new ParsedForm(loginUrl, "POST", CollectionsKt.listOf(pairs));
                } else {
                    parsedForm = null;
                }
            } else {
                parsedForm = null;
                // Only the first form on the page is parsed. Its content runs up to the first
                // "</form>" after the opening tag, or to the end of the body when no closing tag
                // exists.
                int formStart = TextSearch.indexOf(lowerBody, "<form", 0, false, 6);
                if (formStart >= 0) {
                    int tagEnd = TextSearch.indexOf(body, '>', formStart, false, 4);
                    if (tagEnd >= 0) {
                        int contentStart = tagEnd + 1;
                        String formTag = body.substring(formStart, contentStart);
                        int formEnd = TextSearch.indexOf(lowerBody, "</form>", tagEnd, false, 4);
                        // Indexes found in lowerBody are applied to body. This assumes that
                        // lower-casing with Locale.ROOT keeps the string length unchanged.
                        String formContent = body.substring(contentStart, formEnd < 0 ? body.length() : formEnd);
                        String action = findHtmlAttribute(formTag, "action");
                        String actionText = StringsKt.trim(action == null ? "" : action).toString();
                        URL formActionUrl;
                        // A missing, blank or unparsable action sends the form back to the page it
                        // came from.
                        if (actionText.length() != 0) {
                            try {
                                formActionUrl = new URL(pageUrl, actionText);
                            } catch (Throwable th) {
                                formActionUrl = null;
                            }
                            if (formActionUrl == null) {
                                formActionUrl = pageUrl;
                            }
                        } else {
                            formActionUrl = pageUrl;
                        }
                        String methodAttribute = findHtmlAttribute(formTag, "method");
                        // The method defaults to POST, and only an exact "GET" (after
                        // upper-casing) is sent as a query string further down, so any other value
                        // is posted.
                        String method = methodAttribute != null ? methodAttribute.toUpperCase(Locale.ROOT) : "POST";
                        ArrayList fields = new ArrayList();
                        FormFieldRegex fieldRegex = new FormFieldRegex(0);
                        if (formContent.length() < 0) {
                            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + formContent.length());
                        }
                        Iterator matchIterator = new MatchSequence(fieldRegex, formContent, 0).iterator();
                        String userField = null;
                        String passField = null;
                        while (matchIterator.hasNext()) {
                            // Each match is one field tag. Tags without a usable name are skipped,
                            // because they cannot be submitted.
                            String fieldTag = ((RegexMatch) matchIterator.next()).matcher.group();
                            String name = findHtmlAttribute(fieldTag, "name");
                            if (name == null || StringsKt.isBlank(name)) {
                                continue;
                            }
                            String typeAttribute = findHtmlAttribute(fieldTag, "type");
                            String type = typeAttribute != null ? typeAttribute.toLowerCase(Locale.ROOT) : "text";
                            String value = findHtmlAttribute(fieldTag, "value");
                            if (value == null) {
                                value = "";
                            }
                            String lowerName = name.toLowerCase(Locale.ROOT);
                            // The first password-like field takes the password.
                            boolean isPassword = type.equals("password") || (passField == null
                                    && (TextSearch.contains(lowerName, "pass") || TextSearch.contains(lowerName, "pwd") || lowerName.equals("secret")));
                            // A later one, such as a confirmation field, does not take it over.
                            if (passField != null) isPassword = false;
                            // A second password-type field, for example a confirmation box, lands
                            // in no branch below and is left out of the request.
                            if (isPassword) {
                                passField = name;
                            } else if (type.equals("hidden")) {
                                fields.add(new Pair(name, value));
                            } else if (!type.equals("text") && !type.equals("email") && !type.equals("tel")) {
                                if (type.equals("submit") && value.length() > 0) {
                                    fields.add(new Pair(name, value));
                                }
                            } else if (userField == null || TextSearch.contains(lowerName, "user") || TextSearch.contains(lowerName, "login")
                                    || TextSearch.contains(lowerName, "uid") || TextSearch.contains(lowerName, "tc")) {
                                userField = name;
                            }
                        }
                        // The credentials are appended after the hidden and submit fields. When no
                        // matching field was found, the common names "username" and "password" are
                        // used.
                        fields.add(new Pair(userField == null ? "username" : userField, username));
                        fields.add(new Pair(passField == null ? "password" : passField, password));
                        parsedForm = new ParsedForm(formActionUrl, method, fields);
                    }
                }
            }
            if (parsedForm == null) {
                return new KeepAliveResult("error", DataClassHelpers.format("Giriş formu bulunamadı (", pageUrl.getHost(), ")."), false);
            }
            boolean isGet = parsedForm.method.equals("GET");
            List formFields = parsedForm.fields;
            URL actionUrl = parsedForm.actionUrl;
            Request.Builder loginRequestBuilder;
            if (isGet) {
                // The GET query is built by joining each field rendered by the transform with "&",
                // and it is appended to the action address as it stands.
                String query = CollectionsKt.joinToString(formFields, "&", "", "", -1, "...", new JoinToStringTransform(5));
                URL getUrl = new URL(actionUrl + "?" + query);
                loginRequestBuilder = new Request.Builder();
                loginRequestBuilder.url(getUrl);
                loginRequestBuilder.get();
            } else {
                ArrayList names = new ArrayList();
                ArrayList values = new ArrayList();
                for (Pair pair : (List<Pair>) formFields) {
                    String name = (String) pair.getFirst();
                    String value = (String) pair.getSecond();
                    // Names and values are encoded with OkHttp's canonicalize and the listed
                    // character set before going into the FormBody.
                    names.add(HttpUrl.Companion.canonicalize$okhttp(name, 0, name.length(), " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, false, null));
                    values.add(HttpUrl.Companion.canonicalize$okhttp(value, 0, value.length(), " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, false, null));
                }
                loginRequestBuilder = new Request.Builder();
                loginRequestBuilder.url(actionUrl);
                loginRequestBuilder.method("POST", new FormBody(names, values));
            }
            // The Referer is the last page reached, which is where the form was found.
            loginRequestBuilder.header("Referer", pageUrl.toString());
            String cookieHeader = buildCookieHeader(cookies);
            if (cookieHeader != null) {
                loginRequestBuilder.header("Cookie", cookieHeader);
            }
            try {
                try (Response loginResponse = httpClient.newCall(loginRequestBuilder.build()).execute()) {
                    storeCookies(cookies, loginResponse);
                    String location = loginResponse.header("Location");
                    // Only a Location that contains "keepalive?" is kept. It is resolved against
                    // the form's action address, and an address that cannot be parsed is skipped
                    // without failing the login.
                    if (location != null && !StringsKt.isBlank(location) && TextSearch.contains(location, "keepalive?")) {
                        try {
                            keepAliveUrl.set(new URL(actionUrl, location).toString());
                        } catch (Throwable th) {
                            // An unusable keep-alive address is ignored.
                        }
                    }
                    String replyPage;
                    ResponseBody responseBody = loginResponse.body();
                    if (responseBody == null || (replyPage = responseBody.string()) == null) {
                        replyPage = "";
                    }
                    // This takes the first absolute http(s) address in quotes that contains
                    // "keepalive?". When the reply page has one, it overrides any address taken
                    // from the Location header.
                    Matcher matcher = Pattern.compile("[\"'](https?://[^\"']*keepalive\\?[^\"']+)[\"']", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(replyPage);
                    RegexMatch keepAliveMatch = NetworkUtils.findMatch(matcher, 0, replyPage);
                    if (keepAliveMatch != null) {
                        keepAliveUrl.set(keepAliveMatch.groupValues().get(1));
                    }
                    return new KeepAliveResult("logged_in", "Wi-Fi oturumu otomatik açıldı (" + actionUrl.getHost() + ").", true);
                }
            } catch (Exception sendFailure) {
                return new KeepAliveResult("error", "Oturum formu gönderilemedi: " + sendFailure.getMessage(), false);
            }
        } catch (Throwable th) {
            // Every throwable is rethrown unchanged. The status-returning catches above already
            // handle the expected network failures.
            throw sneakyThrow(th);
        }
    }

    /**
     * Runs one check. A null config means a scheduled run using the stored settings, and such a
     * run returns "online" without doing anything when no Wi-Fi network is present. A config
     * passed in skips that check, and the client then uses default routing if no Wi-Fi is found.
     */
    public static KeepAliveResult runKeepAlive(Context context, KeepAliveConfig keepAliveConfig) throws EOFException, MalformedURLException {
        try {
            KeepAliveConfig config = keepAliveConfig == null ? loadConfig(context) : keepAliveConfig;
            String portalUrl = config.portalUrl;
            if (keepAliveConfig == null && findWifiNetwork(context) == null) {
                return new KeepAliveResult("online", "Wi-Fi bağlı değil, Keep-Alive beklemede.", true);
            }
            Network network = findWifiNetwork(context);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // With redirects turned off, a portal's 3xx reply stays visible, so its Location can
            // be read as the portal address.
            builder.followRedirects(false);
            builder.followSslRedirects(false);
            TimeUnit unit = TimeUnit.SECONDS;
            builder.connectTimeout(5L, unit);
            builder.readTimeout(8L, unit);
            if (network != null) {
                // Route all probes through the Wi-Fi network.
                SocketFactory socketFactory = network.getSocketFactory();
                // OkHttp takes only a plain socket factory here, and TLS is layered on top of it.
                if (socketFactory instanceof SSLSocketFactory) {
                    throw new IllegalArgumentException("socketFactory instanceof SSLSocketFactory");
                }
                builder.socketFactory(socketFactory);
                ConnectionHolder networkBinding = new ConnectionHolder(network);
                // The network object is also passed as the DNS resolver, so both names and
                // connections go through the same Wi-Fi network.
                builder.dns(networkBinding);
            }
            TlsConfig.configure(builder, true);
            OkHttpClient httpClient = new OkHttpClient(builder);
            try {
                // Pinging the keep-alive address found by an earlier login comes before the
                // probes, so the portal session can be extended before it is tested.
                String keepAlive = (String) keepAliveUrl.get();
                if (keepAlive != null) {
                    try {
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(keepAlive);
                        requestBuilder.get();
                        httpClient.newCall(requestBuilder.build()).execute().close();
                    } catch (Throwable th) {
                        // The keep-alive ping is best effort.
                    }
                }
                Iterator iterator = probeUrlsFor(context).iterator();
                URL portal = null;
                while (iterator.hasNext()) {
                    String probeUrl = (String) iterator.next();
                    Response response;
                    try {
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(probeUrl);
                        requestBuilder.get();
                        response = httpClient.newCall(requestBuilder.build()).execute();
                    } catch (Exception e) {
                        continue;
                    }
                    try (Response probeResponse = response) {
                        int code = probeResponse.code();
                        // A 204 from any probe proves direct internet access.
                        if (code == 204) {
                            return new KeepAliveResult("online", "Wi-Fi oturumu aktif • Doğrudan Wi-Fi Keep-Alive gönderildi.", true);
                        }
                        if (300 <= code && code < 400) {
                            String location = probeResponse.header("Location");
                            if (location != null && !StringsKt.isBlank(location)) {
                                try {
                                    // A relative Location is resolved against the probe address.
                                    // An address that cannot be parsed leaves portal null, so the
                                    // next probe is tried.
                                    portal = new URL(new URL(probeUrl), StringsKt.trim(location).toString());
                                } catch (Throwable th) {
                                    portal = null;
                                }
                            }
                        } else {
                            String probePage;
                            ResponseBody responseBody = probeResponse.body();
                            if (responseBody == null || (probePage = responseBody.string()) == null) {
                                probePage = "";
                            }
                            // This probe answers 200 with a page containing "Success" when the
                            // network is open, so that body alone counts as online.
                            if (TextSearch.contains(probeUrl, "apple.com") && TextSearch.contains(probePage, "Success")) {
                                return new KeepAliveResult("online", "Wi-Fi oturumu aktif • Doğrudan Wi-Fi Keep-Alive gönderildi.", true);
                            }
                            URL probe = new URL(probeUrl);
                            URL redirectUrl = findRedirectUrl(probePage, probe);
                            if (redirectUrl != null) {
                                portal = redirectUrl;
                            } else if (TextSearch.contains(probePage.toLowerCase(Locale.ROOT), "<form")) {
                                portal = probe;
                            } else {
                                portal = null;
                            }
                        }
                    } catch (Exception e) {
                        // A body that cannot be read, or a probe address that cannot be parsed,
                        // moves on to the next probe.
                        continue;
                    }
                    if (portal != null) {
                        break;
                    }
                }
                if (portal == null && !StringsKt.isBlank(portalUrl)) {
                    String manualUrl = StringsKt.trim(portalUrl).toString();
                    try {
                        if (!StringsKt.startsWith(manualUrl, "http://", false) && !StringsKt.startsWith(manualUrl, "https://", false)) {
                            portal = new URL("https://" + manualUrl);
                        } else {
                            portal = new URL(manualUrl);
                        }
                    } catch (Throwable th) {
                        portal = null;
                    }
                }
                if (portal == null) {
                    return new KeepAliveResult("offline", "Wi-Fi doğrudan yanıt vermedi. Portal adresini manuel girebilirsiniz.", false);
                }
                // Without auto-login or a username, the portal is only reported and never
                // contacted.
                if (!config.autoLogin || StringsKt.isBlank(config.username)) {
                    return new KeepAliveResult("portal_detected", "Wi-Fi oturumu düşmüş (" + portal.getHost() + "). Otomatik giriş için Kullanıcı Adı ve Şifre kaydedin.", false);
                }
                // The same client is passed on, so the login keeps the Wi-Fi binding, the timeouts
                // and the no-redirect setting.
                return performLogin(httpClient, portal, config);
            } finally {
                // A new client is built on every run, so its threads and pooled connections are
                // released here on every exit path, including the login path.
                httpClient.dispatcher().executorService().shutdown();
                httpClient.connectionPool().evictAll();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static URL findRedirectUrl(String html, URL baseUrl) {
        // The pattern expects http-equiv to appear before content inside the tag, so a meta tag
        // written the other way round falls through to the script check.
        Matcher refreshMatcher = Pattern.compile("http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"'][^\"']*url=([^\"'>\\s]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(html);
        RegexMatch refreshMatch = NetworkUtils.findMatch(refreshMatcher, 0, html);
        if (refreshMatch != null) {
            String refreshTarget = StringsKt.trim(refreshMatch.groupValues().get(1), '\"', '\'');
            try {
                return new URL(baseUrl, refreshTarget);
            } catch (Throwable th) {
                // Fall back to a script redirect below.
            }
        }
        // This matches assignments to window.location or location.href, and calls to
        // location.replace, whose target is a quoted string literal.
        Matcher scriptMatcher = Pattern.compile("(?:window\\.location|location\\.href|location\\.replace)\\s*(?:=|\\()\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(html);
        RegexMatch scriptMatch = NetworkUtils.findMatch(scriptMatcher, 0, html);
        if (scriptMatch == null) {
            return null;
        }
        String scriptTarget = StringsKt.trim(scriptMatch.groupValues().get(1)).toString();
        // A target made only of whitespace trims down to nothing and counts as no redirect.
        if (scriptTarget.length() <= 0) {
            return null;
        }
        try {
            return new URL(baseUrl, scriptTarget);
        } catch (Throwable th) {
            return null;
        }
    }

    public static KeepAliveConfig configFromJson(JSONObject json) {
        // Missing keys fall back to the same defaults loadConfig uses: enabled on, auto-login off
        // and empty strings.
        boolean enabled = json.optBoolean("enabled", true);
        boolean autoLogin = json.optBoolean("autoLogin", false);
        String username = json.optString("username", "");
        String password = json.optString("password", "");
        String portalUrl = json.optString("portalUrl", "");
        return new KeepAliveConfig(enabled, autoLogin, username, password, portalUrl);
    }

    public static Network findWifiNetwork(Context context) {
        ConnectivityManager connectivityManager;
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (systemService instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) systemService;
        } else {
            connectivityManager = null;
        }
        if (connectivityManager == null) {
            return null;
        }
        // Returns the first network that has Wi-Fi transport and no VPN transport, so a VPN
        // running over Wi-Fi is passed over. Returns null when the service is missing or no
        // network qualifies.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return network;
            }
        }
        return null;
    }

    public static KeepAliveConfig loadConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean(KEY_KA_ENABLED, true);
        boolean autoLogin = prefs.getBoolean(KEY_KA_AUTO_LOGIN, false);
        String username = prefs.getString(KEY_KA_USERNAME, "");
        if (username == null) {
            username = "";
        }
        String password = prefs.getString(KEY_KA_PASSWORD, "");
        if (password == null) {
            password = "";
        }
        String portalUrl = prefs.getString(KEY_KA_PORTAL_URL, "");
        // Every string is turned into a non-null value, so callers can trim and test the values
        // without null checks.
        return new KeepAliveConfig(enabled, autoLogin, username, password, portalUrl == null ? "" : portalUrl);
    }

    public static void saveConfig(Context context, KeepAliveConfig keepAliveConfig) {
        // The username and portal address are stored trimmed, and the password is stored exactly
        // as given. apply() writes to disk in the background, while the in-memory preferences
        // change right away.
        context.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE).edit().putBoolean(KEY_KA_ENABLED, keepAliveConfig.enabled).putBoolean(KEY_KA_AUTO_LOGIN, keepAliveConfig.autoLogin).putString(KEY_KA_USERNAME, StringsKt.trim(keepAliveConfig.username).toString()).putString(KEY_KA_PASSWORD, keepAliveConfig.password).putString(KEY_KA_PORTAL_URL, StringsKt.trim(keepAliveConfig.portalUrl).toString()).apply();
    }

    // Rethrows any throwable without declaring its checked type.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler accept the throw without a throws clause for the
        // checked type. The declared return type lets callers write "throw sneakyThrow(th)", but
        // the method always throws and never returns.
        throw (T) thrown;
    }
}
