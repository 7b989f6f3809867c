/*
 * Talks to a Forgejo-compatible server over HTTP. It checks reachability, runs the OAuth2
 * authorization-code and refresh flows, reads the signed-in user, lists repositories and branches,
 * reads a branch head, and creates or removes push webhooks. Every API call goes through api():
 * anfrage builds the request against apiBase, sende sends it with the shared HttpClient, and
 * auswerten turns the status and body into a JsonNode or a KastraException. Token calls go to the
 * web base instead, through formPost, which checks the body's error field as well as the status.
 * The device-code flow is not offered, and its methods always throw.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Anbieterschlüssel für Forgejo und Dienste, die die Forgejo-API sprechen.
 */
@Service
public class ForgejoClient implements GitAnbieterClient {

    /**
     * Used only for the webhook type fallback and for failed webhook removals.
     */
    private static final Logger log = LoggerFactory.getLogger(ForgejoClient.class);

    /** Die Bereiche, die ein Zugriffstoken braucht. */
    public static final String UMFANG = "repository (Lesen und Schreiben), user (Lesen)";

    /**
     * Page size for repo search, the user repo listing and branch pages. branches() also uses it
     * to detect the last page.
     */
    private static final int SEITE = 50;
    /** Wie viele Seiten breit nach Zweigen gesucht wird (1000 Zweige). */
    private static final int HÖCHSTENS_SEITEN = 20;

    /**
     * One mapper, shared by response parsing in lies and formPost and by body writing in schreibe.
     */
    private final ObjectMapper json = new ObjectMapper();
    /**
     * One client for all requests. Connecting may take 10 s, while each request sets its own 20 s
     * overall timeout. NORMAL follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Override
    public String typ() {
        // Fixed type key reported through GitAnbieterClient.
        return "forgejo";
    }

    @Override
    public String umfang() {
        return UMFANG;
    }

    // ===== Adressen =========================================================

    /** Die Weboberfläche, ohne abschließende Schrägstriche. */
    static String webBase(GitAnbieter a) {
        // The regex strips any run of trailing slashes, so "x//" becomes "x" and appended paths
        // such as "/login/oauth/authorize" never produce a double slash.
        return a.getWebBase().replaceAll("/+$", "");
    }

    /** Die Programmierschnittstelle: die eingetragene Adresse, sonst
     *  {@code /api/v1} unter der Weboberfläche. */
    static String apiBase(GitAnbieter a) {
        // A null or blank API address falls back to the web base plus /api/v1. A set one is only
        // trimmed of trailing slashes.
        String eigene = a.getApiBase();
        return eigene != null && !eigene.isBlank()
                ? eigene.replaceAll("/+$", "")
                : webBase(a) + "/api/v1";
    }

    /** Nur der Rechnername der Weboberfläche; ist die Adresse nicht lesbar,
     *  die eingetragene Adresse selbst. */
    private static String host(GitAnbieter a) {
        // Used only for error messages in sende. URI.create throws IllegalArgumentException on bad
        // syntax, and getHost can return null when the address has no host part.
        try {
            return URI.create(webBase(a)).getHost();
        } catch (RuntimeException e) {
            return a.getWebBase();
        }
    }

    /**
     * fullName is appended unencoded, in the same form that the /repos/ API paths use.
     */
    @Override
    public String cloneUrl(GitAnbieter a, String fullName) {
        // Kein Benutzername darin.
        return webBase(a) + "/" + fullName + ".git";
    }

    @Override
    public String tokenUser(GitAccount konto) {
        // Der angemeldete Benutzername dient als Name zum Token.
        return konto.getLogin();
    }

    /**
     * No token is passed, so reachability is checked independently of any account.
     */
    @Override
    public Erreichbarkeit erreichbarkeit(GitAnbieter a) {
        // /version, ohne Token abgefragt.
        return GitAnbieterNetz.pruefe(http, apiBase(a) + "/version", a.getName());
    }

    // ===== OAuth ============================================================

    @Override
    public boolean oauthEingerichtet(GitAnbieter a) {
        // Both client ID and secret are required. A blank value counts as missing.
        return a.getOauthClientId() != null && !a.getOauthClientId().isBlank()
                && a.getOauthSecret() != null && !a.getOauthSecret().isBlank();
    }

    /**
     * Always false, matching deviceStart and devicePoll, which always throw.
     */
    @Override
    public boolean geraetecode(GitAnbieter a) {
        // Kein Geräteablauf für Forgejo.
        return false;
    }

    @Override
    public DeviceStart deviceStart(GitAnbieter a) {
        // nichtUnterstuetzt only builds the exception. Throwing happens here.
        throw nichtUnterstuetzt(a);
    }

    @Override
    public Token devicePoll(GitAnbieter a, String deviceCode) {
        throw nichtUnterstuetzt(a);
    }

    /**
     * Returns rather than throws, so callers can write "throw nichtUnterstuetzt(a)" and their
     * methods need no return value.
     */
    private static KastraException nichtUnterstuetzt(GitAnbieter a) {
        return KastraException.of(ErrorCode.GIT_PROVIDER_UNSUPPORTED,
                        a.getName() + " kennt keinen Gerätecode. Es wurde kein Konto verbunden.")
                .hint("Verbinde das Konto mit einem Zugriffstoken oder über die Weiterleitung, wenn am Anbieter eine OAuth2-Anwendung eingetragen ist.");
    }

    /** Ohne eingetragene Anwendung kommt keine Adresse zustande. */
    private void erfordereOauth(GitAnbieter a) {
        // Called first by authorizeUrl, exchangeCode and refresh, so none of them builds a URL or
        // sends a secret without a configured application.
        if (!oauthEingerichtet(a)) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_UNSUPPORTED,
                            "Für " + a.getName() + " ist keine OAuth2-Anwendung eingetragen. Die Weiterleitung ist nicht möglich.")
                    .hint("Lege in Forgejo unter Einstellungen › Anwendungen eine OAuth2-Anwendung an und trage Client-ID und Secret am Anbieter ein, oder verbinde das Konto mit einem Zugriffstoken.");
        }
    }

    @Override
    public String authorizeUrl(GitAnbieter a, String state, String redirectUri) {
        erfordereOauth(a);
        // Every value passes through enc, so a null state or redirect becomes an empty parameter.
        // No scope parameter is sent.
        return webBase(a) + "/login/oauth/authorize"
                + "?client_id=" + enc(a.getOauthClientId())
                + "&response_type=code"
                + "&state=" + enc(state)
                + "&redirect_uri=" + enc(redirectUri);
    }

    @Override
    public Token exchangeCode(GitAnbieter a, String code, String redirectUri) {
        erfordereOauth(a);
        // LinkedHashMap keeps insertion order, so the form body lists the fields in exactly this
        // order.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("client_id", a.getOauthClientId());
        form.put("client_secret", a.getOauthSecret());
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        // With erneuern false, a rejection surfaces as GIT_PROVIDER_AUTH_FAILED, meaning no
        // account was connected.
        return requireToken(a, formPost(a, webBase(a) + "/login/oauth/access_token", form, false));
    }

    @Override
    public Token refresh(GitAnbieter a, String refreshToken) {
        erfordereOauth(a);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("client_id", a.getOauthClientId());
        form.put("client_secret", a.getOauthSecret());
        form.put("refresh_token", refreshToken);
        // With erneuern true, a rejection surfaces as the refresh-failure code, which tells the
        // user to reconnect.
        return requireToken(a, formPost(a, webBase(a) + "/login/oauth/access_token", form, true));
    }

    // ===== Konto und Geruest =================================================

    @Override
    public Konto konto(GitAnbieter a, String token) {
        // A blank or absent full_name is passed on as null rather than as an empty string.
        JsonNode n = api(a, token, "GET", "/user", null);
        String name = text(n, "full_name");
        return new Konto(text(n, "login"),
                name == null || name.isBlank() ? null : name);
    }

    @Override
    public List<Repo> repos(GitAnbieter a, String token, String suche) {
        List<Repo> out = new ArrayList<>();
        // A null or blank search term falls through to listing the token owner's own repositories.
        if (suche != null && !suche.isBlank()) {
            // Mit Suchwort: die Repo-Suche, neueste zuerst.
            JsonNode n = api(a, token, "GET",
                    "/repos/search?limit=" + SEITE + "&sort=updated&order=desc&q=" + enc(suche.trim()), null);
            // Search results sit under "data". path() returns a missing node, which iterates as
            // empty, so a response without data gives an empty list.
            for (JsonNode r : n.path("data")) {
                out.add(repo(r));
            }
            return out;
        }
        // Only the first page of up to SEITE repositories is fetched. Unlike branches(), there is
        // no paging here.
        JsonNode n = api(a, token, "GET", "/user/repos?limit=" + SEITE, null);
        for (JsonNode r : n) {
            out.add(repo(r));
        }
        // Sorted newest first with null times last. Search results keep the server's order
        // instead.
        out.sort(Comparator.comparing(Repo::pushedAt, Comparator.nullsLast(Comparator.reverseOrder())));
        return out;
    }

    /**
     * The pushedAt slot is filled from updated_at. A missing default_branch becomes "main", and a
     * missing private flag becomes false.
     */
    static Repo repo(JsonNode r) {
        String geaendert = text(r, "updated_at");
        return new Repo(text(r, "full_name"), text(r, "clone_url"),
                r.path("default_branch").asText("main"),
                r.path("private").asBoolean(false),
                leerAlsNull(text(r, "description")),
                zeitpunkt(geaendert));
    }

    @Override
    public List<String> branches(GitAnbieter a, String token, String fullName) {
        List<String> out = new ArrayList<>();
        // Example: 120 branches arrive as pages of 50, 50 and 20. The third page is short, so the
        // loop stops after three requests.
        for (int seite = 1; seite <= HÖCHSTENS_SEITEN; seite++) {
            JsonNode n = api(a, token, "GET",
                    "/repos/" + fullName + "/branches?limit=" + SEITE + "&page=" + seite, null);
            int vorher = out.size();
            for (JsonNode b : n) {
                out.add(text(b, "name"));
            }
            // If the count is an exact multiple of SEITE, one further request returns an empty
            // page, and that ends the loop.
            if (out.size() - vorher < SEITE) {
                break;
            }
        }
        return out;
    }

    @Override
    public Kopf branchKopf(GitAnbieter a, String token, String fullName, String branch) {
        HttpResponse<String> res = anfrage(a, token, "GET",
                "/repos/" + fullName + "/branches/" + enc(branch).replace("+", "%20").replace("%2F", "/"), null);
        // The 404 check comes before auswerten, so a missing branch gives null instead of a
        // GIT_PROVIDER_API_FAILED exception.
        if (res.statusCode() == 404) {
            return null;
        }
        return kopf(auswerten(a, res));
    }

    /** Kennung, erste Zeile der Meldung und Zeitpunkt des letzten Commits
     *  eines Zweigs. */
    static Kopf kopf(JsonNode branchAntwort) {
        // Missing fields read as empty or null. A message "fix\n\nbody" yields the head line
        // "fix", and a message without a newline is kept whole.
        JsonNode commit = branchAntwort.path("commit");
        String meldung = commit.path("message").asText("");
        int umbruch = meldung.indexOf('\n');
        return new Kopf(text(commit, "id"),
                umbruch < 0 ? meldung : meldung.substring(0, umbruch),
                zeitpunkt(text(commit, "timestamp")));
    }

    @Override
    public long webhookAnlegen(GitAnbieter a, String token, String fullName, String url, String secret) {
        // Lehnt der Dienst den Typ "forgejo" ab, wird "gitea" versucht.
        try {
            // Only GIT_PROVIDER_API_FAILED triggers the second attempt. Authentication and
            // connection failures propagate at once, and a failure of the "gitea" attempt
            // propagates as well.
            return webhookAnlegen(a, token, fullName, url, secret, "forgejo");
        } catch (KastraException e) {
            if (e.code() != ErrorCode.GIT_PROVIDER_API_FAILED) {
                throw e;
            }
            log.info("Webhook-Typ forgejo bei {} abgelehnt, versuche gitea: {}", a.getName(), e.getMessage());
            return webhookAnlegen(a, token, fullName, url, secret, "gitea");
        }
    }

    private long webhookAnlegen(GitAnbieter a, String token, String fullName, String url, String secret,
                                String typ) {
        // The hook fires on push events only and delivers JSON signed with the given secret. Keys
        // keep insertion order in the serialized body.
        Map<String, Object> inhalt = new LinkedHashMap<>();
        inhalt.put("url", url);
        inhalt.put("content_type", "json");
        inhalt.put("secret", secret);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", typ);
        body.put("active", true);
        body.put("events", List.of("push"));
        body.put("config", inhalt);
        JsonNode n = api(a, token, "POST", "/repos/" + fullName + "/hooks", schreibe(body));
        // Returns the hook ID from the response, or 0 if the response has no id field.
        return n.path("id").asLong();
    }

    @Override
    public void webhookEntfernen(GitAnbieter a, String token, String fullName, long hookId) {
        // Removal is best effort: any runtime failure, including an auth rejection, is logged and
        // swallowed.
        try {
            api(a, token, "DELETE", "/repos/" + fullName + "/hooks/" + hookId, null);
        } catch (RuntimeException e) {
            log.warn("Webhook {} bei {} ({}) liess sich nicht entfernen: {}",
                    hookId, fullName, a.getName(), e.getMessage());
        }
    }

    // ===== HTTP =============================================================

    private JsonNode api(GitAnbieter a, String token, String methode, String pfad, String body) {
        // Combines sending with status checking and parsing, so callers get either a parsed body
        // or an exception.
        return auswerten(a, anfrage(a, token, methode, pfad, body));
    }

    private HttpResponse<String> anfrage(GitAnbieter a, String token, String methode,
                                         String pfad, String body) {
        // pfad is appended verbatim. Callers must encode query values themselves, as repos() does
        // with enc.
        String url = apiBase(a) + pfad;
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("User-Agent", "kastra");
        // With a null token the request goes out without an Authorization header. Otherwise the
        // "token" scheme is used.
        if (token != null) {
            b.header("Authorization", "token " + token);
        }
        // Requests without a body send no payload and no Content-Type. Bodies are always JSON in
        // UTF-8.
        if (body == null) {
            b.method(methode, HttpRequest.BodyPublishers.noBody());
        } else {
            b.header("Content-Type", "application/json")
                    .method(methode, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        return sende(a, b.build(), url);
    }

    private JsonNode auswerten(GitAnbieter a, HttpResponse<String> res) {
        // 401 and 403 are checked before the general range check, so they map to the auth error
        // and its token hint.
        if (res.statusCode() == 401 || res.statusCode() == 403) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_AUTH_FAILED,
                            a.getName() + " hat den Zugang abgelehnt (HTTP " + res.statusCode() + "). Es wurde nichts geändert.")
                    .hint("Gilt das Token noch, und hat es die Bereiche repository und user?")
                    .detail(GitAnbieterNetz.kurz(res.body()));
        }
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_API_FAILED,
                            a.getName() + " hat mit HTTP " + res.statusCode() + " geantwortet. Es wurde nichts geändert.")
                    .detail(GitAnbieterNetz.kurz(res.body()));
        }
        // An empty body, for example on a 204 from DELETE, is read as an empty object.
        return lies(a, res.body());
    }

    /** Formular-POST an den Anmeldeweg. Ein {@code error}-Feld im Inhalt gilt
     *  ebenso als Ablehnung wie ein Status außerhalb von 2xx; ein nicht lesbarer
     *  Inhalt zählt als leer. */
    private JsonNode formPost(GitAnbieter a, String url, Map<String, String> form, boolean erneuern) {
        // Builds an x-www-form-urlencoded body. The pairs grant_type=refresh_token and
        // client_id="a b" become "grant_type=refresh_token&client_id=a+b", because URLEncoder
        // encodes a space as +.
        StringBuilder sb = new StringBuilder();
        form.forEach((k, v) -> {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(enc(k)).append('=').append(enc(v));
        });
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("User-Agent", "kastra")
                .POST(HttpRequest.BodyPublishers.ofString(sb.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> res = sende(a, req, url);
        JsonNode n;
        try {
            // An unreadable body becomes an empty object, so the status and the error field alone
            // decide the outcome.
            n = json.readTree(res.body() == null || res.body().isBlank() ? "{}" : res.body());
        } catch (Exception e) {
            n = json.createObjectNode();
        }
        String fehler = text(n, "error");
        // Success requires both a blank or missing error field and a 2xx status. A 200 response
        // carrying an error field still fails.
        if ((fehler == null || fehler.isBlank()) && res.statusCode() >= 200 && res.statusCode() < 300) {
            return n;
        }
        String beschreibung = text(n, "error_description");
        // Without an error field, the detail is the shortened raw body. With one, it is "error:
        // description", or just the error when the description is blank.
        String detail = fehler == null ? GitAnbieterNetz.kurz(res.body())
                : beschreibung == null || beschreibung.isBlank() ? fehler : fehler + ": " + beschreibung;
        if (erneuern) {
            throw KastraException.of(ErrorCode.GITHUB_TOKEN_REFRESH_FAILED,
                            "Der abgelaufene Zugang zu " + a.getName()
                                    + " ließ sich nicht erneuern. Es wurde nichts geändert; das Konto ist bis zum erneuten Verbinden ohne Zugang.")
                    .hint("Verbinde das Konto unter Einstellungen › Git neu.")
                    .detail(detail);
        }
        throw KastraException.of(ErrorCode.GIT_PROVIDER_AUTH_FAILED,
                        a.getName() + " hat die Anmeldung abgelehnt. Es wurde kein Konto verbunden.")
                .detail(detail);
    }

    private HttpResponse<String> sende(GitAnbieter a, HttpRequest req, String url) {
        try {
            // The whole body is buffered as a UTF-8 string.
            return http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw KastraException.of(ErrorCode.GIT_PROVIDER_UNREACHABLE).cause(e);
        } catch (Exception e) {
            // I/O errors, timeouts and other failures are mapped by GitAnbieterNetz.fehler using
            // the URL, provider name and host.
            throw GitAnbieterNetz.fehler(e, url, a.getName(), host(a));
        }
    }

    /** Ohne {@code access_token} eine Ablehnung mit dem Namen des Anbieters;
     *  sonst wertet der GitHub-Schlüssel die Antwort aus. */
    static Token requireToken(GitAnbieter a, JsonNode n) {
        // The check runs here so that the message names this provider before the node goes to
        // GithubClient.requireToken.
        String token = text(n, "access_token");
        if (token == null || token.isBlank()) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_AUTH_FAILED,
                            a.getName() + " hat kein Zugriffstoken geliefert. Es wurde kein Konto verbunden.")
                    .detail(GitAnbieterNetz.kurz(n.toString()));
        }
        return GithubClient.requireToken(n);
    }

    private JsonNode lies(GitAnbieter a, String body) {
        try {
            // A null or blank body parses as {}, so callers always receive a node.
            return json.readTree(body == null || body.isBlank() ? "{}" : body);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_API_FAILED,
                            "Die Antwort von " + a.getName() + " war nicht lesbar. Es wurde nichts geändert.")
                    .detail(GitAnbieterNetz.kurz(body)).cause(e);
        }
    }

    /**
     * Used only for webhook bodies. A serialization failure counts as an internal error, not a
     * provider error.
     */
    private String schreibe(Object o) {
        try {
            return json.writeValueAsString(o);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR).cause(e);
        }
    }

    /** Ein Zeitstempel mit Verschiebung; leer oder nicht lesbar ergibt {@code null}. */
    static Instant zeitpunkt(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            // The text must carry an offset. A value without one throws DateTimeParseException and
            // ends up as null.
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonNode n, String feld) {
        // Both a missing field and a JSON null give null. Non-text values such as numbers come
        // back as their text form.
        return n.hasNonNull(feld) ? n.get(feld).asText() : null;
    }

    private static String leerAlsNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    private static String enc(String s) {
        // Null is encoded as an empty string. UTF-8 form encoding is used both for query
        // parameters and for form bodies.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
