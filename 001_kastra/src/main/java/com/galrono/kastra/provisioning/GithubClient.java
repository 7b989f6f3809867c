/*
 * Connects the panel to GitHub: it runs the OAuth device flow and the authorization-code flow
 * against the web base, and uses the REST API base to read accounts, repositories, branches and
 * branch heads and to add or remove push webhooks. Every override that takes a GitAnbieter passes
 * the call on to an overload without it, so the anbieter argument is ignored and all settings come
 * from KastraProperties. OAuth calls go through formPost and then pruefeOauthFehler and
 * requireToken. REST calls go through api, which builds the request in anfrage, sends it in sende
 * and turns status codes into a KastraException in auswerten. Each OAuth method first calls
 * requireEingerichtet, so a blank client id fails before any network traffic.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.config.KastraProperties;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * GitHub-Anbindung: OAuth (Device- und Code-Flow) und REST-API.
 */
@Service
public class GithubClient implements GitAnbieterClient {

	private static final Logger log = LoggerFactory.getLogger(GithubClient.class);

	/** Der angeforderte OAuth-Umfang. */
	public static final String SCOPE = "repo read:user";

	/**
	 * Media type sent with every REST request; the OAuth posts in formPost ask for plain JSON
	 * instead.
	 */
	private static final String ACCEPT = "application/vnd.github+json";
	private static final String API_VERSION = "2022-11-28";

	private final KastraProperties props;
	/**
	 * One mapper is shared for parsing every response and for serializing webhook bodies.
	 */
	private final ObjectMapper json = new ObjectMapper();
	/**
	 * One client is shared by all requests. The 10 s limit covers only connecting; each request
	 * sets its own 20 s timeout. NORMAL follows redirects except from HTTPS to HTTP.
	 */
	private final HttpClient http = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	public GithubClient(KastraProperties props) {
		this.props = props;
	}

	@Override
	public String typ() {
		return "github";
	}

	@Override
	public String umfang() {
		return SCOPE;
	}

	@Override
	public boolean oauthEingerichtet(GitAnbieter anbieter) {
		// OAuth support and device-code support both depend only on a client id being set,
		// whatever anbieter is passed.
		return eingerichtet();
	}

	@Override
	public boolean geraetecode(GitAnbieter anbieter) {
		return eingerichtet();
	}

	/** Benutzername, unter dem das Token beim Klonen über HTTPS mitgeht. */
	@Override
	public String tokenUser(GitAccount konto) {
		return "x-access-token";
	}

	@Override
	public String cloneUrl(GitAnbieter anbieter, String fullName) {
		return  props.getGithub().getWebBase().replaceAll("/+$", "") + "/" + fullName + ".git";
	}

	@Override
	public GitAnbieterClient.Erreichbarkeit erreichbarkeit(GitAnbieter anbieter)
	{
		// Geprüft wird die Wurzel der API.
		String probe = props.getGithub().getApiBase() + "/";
		return GitAnbieterNetz.pruefe(http, probe, "GitHub");
	}

	public boolean eingerichtet() {
		// Only the client id is checked; the secret is not, and only exchangeCode and refresh send
		// it.
		return !props.getGithub().getClientId().isBlank();
	}

	/** Wirft, wenn keine OAuth-App eingetragen ist. */
	public void requireEingerichtet() {
		if (!eingerichtet()) {
			throw KastraException.of(ErrorCode.GITHUB_NOT_CONFIGURED)
				.hint("Registriere eine OAuth-App unter github.com/settings/developers und trage "
					+ "KASTRA_GITHUB_CLIENT_ID und KASTRA_GITHUB_CLIENT_SECRET in "
					+ "/etc/kastra/control-plane.env ein.");
		}
	}

	/**
	 * Die Adresse des Panels: die konfigurierte, sonst der erste WebAuthn-Origin,
	 * ohne abschließende Schrägstriche.
	 */
	public String panelUrl() {
		String konfiguriert = props.getGithub().getPanelUrl();
		// A null or blank configured address falls through to the WebAuthn origins.
		if (konfiguriert != null && !konfiguriert.isBlank()) {
			return konfiguriert.replaceAll("/+$", "");
		}
		List<String> origins = props.getWebauthn().getOrigins();
		// With no origins the result is an empty string, not null.
		return origins.isEmpty() ? "" : origins.get(0).replaceAll("/+$", "");
	}

	// -- Geräte-Flow --

	@Override
	public GitAnbieterClient.DeviceStart deviceStart(GitAnbieter anbieter)
	{
		return deviceStart();
	}

	public GitAnbieterClient.DeviceStart deviceStart() {
		requireEingerichtet();
		// The device-code request sends only the client id and scope, never the secret.
		JsonNode n = formPost(props.getGithub().getWebBase() + "/login/device/code",
			Map.of("client_id", props.getGithub().getClientId(), "scope", SCOPE));
		// The error field is checked first; a response without it but also without codes yields
		// null device and user codes rather than an exception.
		pruefeOauthFehler(n);
		// When fields are missing, the verification URI falls back to the web base plus
		// /login/device, the interval to 5 s and the lifetime to 900 s.
		return new GitAnbieterClient.DeviceStart(
			text(n, "device_code"),
			text(n, "user_code"),
			n.hasNonNull("verification_uri") ? n.get("verification_uri").asText()
				: props.getGithub().getWebBase() + "/login/device",
			n.path("interval").asInt(5),
			n.path("expires_in").asInt(900));
	}

	/**
	 * Fragt, ob der Nutzer bestätigt hat.
	 *
	 * <p>Solange das nicht der Fall ist, meldet GitHub {@code authorization_pending}
	 * oder {@code slow_down}; beides wird als ausstehende Bestätigung geworfen.
	 */
	@Override
	public GitAnbieterClient.Token devicePoll(GitAnbieter anbieter, String deviceCode)
	{
		return devicePoll(deviceCode);
	}

	public GitAnbieterClient.Token devicePoll(String deviceCode) {
		requireEingerichtet();
		JsonNode n = formPost(props.getGithub().getWebBase() + "/login/oauth/access_token", Map.of(
			"client_id", props.getGithub().getClientId(),
			"device_code", deviceCode,
			"grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
		String fehler = text(n, "error");
		// This runs before pruefeOauthFehler, which would otherwise report a pending confirmation
		// as a rejected login. slow_down is not told apart from pending, so nothing here lengthens
		// the polling interval.
		if ("authorization_pending".equals(fehler) || "slow_down".equals(fehler)) {
			throw KastraException.of(ErrorCode.GITHUB_AUTH_PENDING,
				"Die Bestätigung bei GitHub steht noch aus.");
		}
		pruefeOauthFehler(n);
		return requireToken(n);
	}

	// -- Code-Flow --

	@Override
	public String authorizeUrl(GitAnbieter anbieter, String state, String redirectUri)
	{
		return authorizeUrl(state, redirectUri);
	}

	public String authorizeUrl(String state, String redirectUri) {
		requireEingerichtet();
		// Each parameter is URL-encoded; a null state or redirect URI is sent as an empty value by
		// enc.
		return props.getGithub().getWebBase() + "/login/oauth/authorize"
			+ "?client_id=" + enc(props.getGithub().getClientId())
			+ "&scope=" + enc(SCOPE)
			+ "&state=" + enc(state)
			+ "&redirect_uri=" + enc(redirectUri);
	}

	@Override
	public GitAnbieterClient.Token exchangeCode(GitAnbieter anbieter, String code, String redirectUri)
	{
		return exchangeCode(code, redirectUri);
	}

	public GitAnbieterClient.Token exchangeCode(String code, String redirectUri) {
		requireEingerichtet();
		// Unlike Map.of, a LinkedHashMap accepts null values, so a missing secret or code reaches
		// enc and is sent as an empty value.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("client_id", props.getGithub().getClientId());
		form.put("client_secret", props.getGithub().getClientSecret());
		form.put("code", code);
		form.put("redirect_uri", redirectUri);
		JsonNode n = formPost(props.getGithub().getWebBase() + "/login/oauth/access_token", form);
		pruefeOauthFehler(n);
		return requireToken(n);
	}

	@Override
	public GitAnbieterClient.Token refresh(GitAnbieter anbieter, String refreshToken)
	{
		return refresh(refreshToken);
	}

	/**
	 * Holt zum Refresh-Token das nächste Paar.
	 */
	public GitAnbieterClient.Token refresh(String refreshToken) {
		requireEingerichtet();
		Map<String, String> form = new LinkedHashMap<>();
		form.put("client_id", props.getGithub().getClientId());
		form.put("client_secret", props.getGithub().getClientSecret());
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", refreshToken);
		JsonNode n = formPost(props.getGithub().getWebBase() + "/login/oauth/access_token", form);
		// The error field is checked here instead of in pruefeOauthFehler, so a failed refresh
		// raises GITHUB_TOKEN_REFRESH_FAILED with a reconnect hint. The detail is "error:
		// description", or only the error when no description came.
		String fehler = text(n, "error");
		if (fehler != null && !fehler.isBlank()) {
			String beschreibung = text(n, "error_description");
			throw KastraException.of(ErrorCode.GITHUB_TOKEN_REFRESH_FAILED)
				.hint("Verbinde das Konto unter Einstellungen › Git neu.")
				.detail(beschreibung == null || beschreibung.isBlank() ? fehler : fehler + ": " + beschreibung);
		}
		return requireToken(n);
	}

	// -- lesen --

	@Override
	public GitAnbieterClient.Konto konto(GitAnbieter anbieter, String token) {
		return konto(token);
	}

	public GitAnbieterClient.Konto konto(String token) {
		// A null token sends no Authorization header, and auswerten then picks the hint for
		// requests without an account.
		JsonNode n = api(token, "GET", "/user", null);
		// "name" kann fehlen.
		return new GitAnbieterClient.Konto(text(n, "login"), text(n, "name"));
	}

	/**
	 * Ohne Suchtext die Repos des Kontos, zuletzt gepushte zuerst, auch als
	 * Collaborator oder Organisationsmitglied. Mit Suchtext die GitHub-Suche,
	 * Forks eingeschlossen.
	 */
	@Override
	public List<GitAnbieterClient.Repo> repos(GitAnbieter anbieter, String token, String suche)
	{
		return repos(token, suche);
	}

	public List<GitAnbieterClient.Repo> repos(String token, String suche) {
		// Example: suche " kastra " becomes q "kastra fork:true", encoded as "kastra+fork%3Atrue".
		// Both forms ask for at most 50 results, and no further pages are fetched.
		String pfad = suche == null || suche.isBlank()
			? "/user/repos?per_page=50&sort=pushed"
			+ "&affiliation=owner,collaborator,organization_member"
			: "/search/repositories?per_page=50&q=" + enc(suche.trim() + " fork:true");
		JsonNode n = api(token, "GET", pfad, null);
		// Die Suche liefert ein Objekt mit "items", die Kontoliste ein Array.
		JsonNode items = n.isArray() ? n : n.path("items");
		List<GitAnbieterClient.Repo> out = new ArrayList<>();
		// A search object without "items" gives a missing node, which iterates as empty, so the
		// result is an empty list.
		for (JsonNode r : items) {
			// A missing default branch becomes "main", a missing private flag becomes false, and
			// pushed_at must be an ISO-8601 instant for Instant.parse.
			out.add(new GitAnbieterClient.Repo(
				text(r, "full_name"),
				text(r, "clone_url"),
				r.path("default_branch").asText("main"),
				r.path("private").asBoolean(false),
				text(r, "description"),
				// "pushed_at" kann fehlen.
				r.hasNonNull("pushed_at") ? Instant.parse(r.get("pushed_at").asText()) : null));
		}
		return out;
	}

	@Override
	public List<String> branches(GitAnbieter anbieter, String token, String fullName) {
		return branches(token, fullName);
	}

	public List<String> branches(String token, String fullName) {
		// Only the first page of up to 100 branches is read.
		JsonNode n = api(token, "GET", "/repos/" + fullName + "/branches?per_page=100", null);
		List<String> out = new ArrayList<>();
		for (JsonNode b : n) {
			out.add(text(b, "name"));
		}
		return out;
	}

	@Override
	public GitAnbieterClient.Kopf branchKopf(GitAnbieter anbieter, String token,
											 String fullName, String branch) {
		return branchKopf(token, fullName, branch);
	}

	public GitAnbieterClient.Kopf branchKopf(String token, String fullName, String branch) {
		// anfrage is called directly instead of api so the status can be checked before auswerten
		// would throw on 404.
		HttpResponse<String> res = anfrage(token, "GET",
			"/repos/" + fullName + "/branches/" + enc(branch).replace("+", "%20").replace("%2F", "/"), null);
		// Ein fehlender Zweig ist kein Fehler, sondern null.
		if (res.statusCode() == 404) {
			return null;
		}
		// The branch's "commit" object holds the sha, and its nested "commit" holds the message
		// and committer date.
		JsonNode commit = auswerten(res, token == null).path("commit");
		JsonNode inhalt = commit.path("commit");
		String meldung = inhalt.path("message").asText("");
		// Only the first line of the message is kept: "Fix\n\nDetails" gives "Fix".
		int umbruch = meldung.indexOf('\n');
		// A missing date path yields the default null, so the head then has no time.
		String datum = inhalt.path("committer").path("date").asText(null);
		return new GitAnbieterClient.Kopf(
			text(commit, "sha"),
			umbruch < 0 ? meldung : meldung.substring(0, umbruch),
			datum == null ? null : Instant.parse(datum));
	}

	// -- Webhooks --

	/**
	 * Legt einen Push-Webhook mit JSON-Nutzlast an und liefert seine Id.
	 */
	@Override
	public long webhookAnlegen(GitAnbieter anbieter, String token,
							   String fullName, String url, String secret) {
		return webhookAnlegen(token, fullName, url, secret);
	}

	public long webhookAnlegen(String token, String fullName, String url, String secret) {
		// insecure_ssl "0" asks GitHub to verify the receiver's TLS certificate; the secret lets
		// the receiver check the payload signature.
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("url", url);
		config.put("content_type", "json");
		config.put("secret", secret);
		config.put("insecure_ssl", "0");
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("name", "web");
		body.put("active", true);
		body.put("events", List.of("push"));
		body.put("config", config);
		JsonNode n = api(token, "POST", "/repos/" + fullName + "/hooks", schreibe(body));
		// A response without "id" gives 0 from asLong.
		return n.path("id").asLong();
	}

	@Override
	public void webhookEntfernen(GitAnbieter anbieter, String token, String fullName,
								 long hookId) {
		webhookEntfernen(token, fullName, hookId);
	}

	public void webhookEntfernen(String token, String fullName, long hookId) {
		// Catching RuntimeException also covers every KastraException from sende and auswerten, so
		// a failed removal, for example a 404 for a hook that is already gone, never reaches the
		// caller.
		try {
			api(token, "DELETE", "/repos/" + fullName + "/hooks/" + hookId, null);
		} catch (RuntimeException e) {
			// Fehler beim Entfernen werden nur protokolliert.
			log.warn("Webhook {} bei {} liess sich nicht entfernen: {}", hookId, fullName, e.getMessage());
		}
	}

	// -- REST --

	private JsonNode api(String token, String methode, String pfad, String body) {
		// token == null becomes ohneKonto, which only chooses the rate-limit hint.
		return auswerten(anfrage(token, methode, pfad, body), token == null);
	}

	/**
	 * Liefert die rohe Antwort, damit der Aufrufer den Status selbst prüfen kann.
	 */
	private HttpResponse<String> anfrage(String token, String methode, String pfad, String body) {
		String url = props.getGithub().getApiBase() + pfad;
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(20))
			.header("Accept", ACCEPT)
			.header("X-GitHub-Api-Version", API_VERSION)
			.header("User-Agent", "kastra");
		// Without a token the request is anonymous and gets GitHub's lower anonymous rate limit.
		if (token != null) {
			b.header("Authorization", "Bearer " + token);
		}
		// GET and DELETE carry no body; Content-Type is only set when JSON is sent.
		if (body == null) {
			b.method(methode, HttpRequest.BodyPublishers.noBody());
		} else {
			b.header("Content-Type", "application/json")
				.method(methode, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		}
		return sende(b.build(), url);
	}

	/**
	 * The rate-limit check must come before the 401/403 check. A 403 with x-ratelimit-remaining
	 * "0" becomes GITHUB_API_FAILED, while a 403 with "12" becomes GITHUB_AUTH_FAILED.
	 */
	private JsonNode auswerten(HttpResponse<String> res, boolean ohneKonto) {
		// Erschöpftes Ratenlimit: 403 oder 429 mit x-ratelimit-remaining 0.
		if ((res.statusCode() == 403 || res.statusCode() == 429)
			&& "0".equals(res.headers().firstValue("x-ratelimit-remaining").orElse(null))) {
			throw KastraException.of(ErrorCode.GITHUB_API_FAILED,
				"GitHub nimmt gerade keine weiteren Anfragen an. Es wurde nichts geändert.")
				.hint(ohneKonto
					? "Ohne verbundenes Konto erlaubt GitHub 60 Anfragen je Stunde. Mit einem Konto am "
					+ "Repository sind es 5000."
					: "Die Grenze setzt sich spätestens nach einer Stunde zurück.")
				.detail(kurz(res.body()));
		}
		if (res.statusCode() == 401 || res.statusCode() == 403) {
			throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
				"GitHub hat den Zugang abgelehnt (HTTP " + res.statusCode() + "). Es wurde nichts geändert.")
				.hint("Ist das Konto noch verbunden und reicht sein Umfang?")
				.detail(kurz(res.body()));
		}
		// All other non-2xx statuses, 404 included, throw here; only branchKopf catches 404
		// earlier.
		if (res.statusCode() < 200 || res.statusCode() >= 300) {
			throw KastraException.of(ErrorCode.GITHUB_API_FAILED,
				"GitHub hat mit HTTP " + res.statusCode() + " geantwortet. Es wurde nichts geändert.")
				.detail(kurz(res.body()));
		}
		// An empty success body, such as one from a DELETE, is read as an empty object by lies.
		return lies(res.body());
	}

	/**
	 * Schickt ein formular-kodiertes POST an einen OAuth-Endpunkt und liest die
	 * JSON-Antwort.
	 */
	private JsonNode formPost(String url, Map<String, String> form) {
		// Builds k=v pairs joined by '&', with keys and values both URL-encoded; the pair order
		// follows the map's iteration order.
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
		HttpResponse<String> res = sende(req, url);
		// Only the HTTP status is checked here; an error field inside a 2xx body is left to
		// pruefeOauthFehler or to the caller.
		if (res.statusCode() < 200 || res.statusCode() >= 300) {
			throw KastraException.of(ErrorCode.GITHUB_API_FAILED,
				"GitHub hat mit HTTP " + res.statusCode() + " geantwortet. Es wurde kein Konto verbunden.")
				.detail(kurz(res.body()));
		}
		return lies(res.body());
	}

	private HttpResponse<String> sende(HttpRequest req, String url) {
		try {
			return http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up still sees the interruption.
			Thread.currentThread().interrupt();
			throw KastraException.of(ErrorCode.GITHUB_API_FAILED).cause(e);
		} catch (Exception e) {
			throw KastraException.of(ErrorCode.GITHUB_API_FAILED,
				"GitHub ist nicht erreichbar. Es wurde nichts geändert.")
				.hint("Kommt der Panel-Host ins Internet?")
				.detail(url + ": " + e.getMessage())
				.cause(e);
		}
	}

	/** GitHub schreibt OAuth-Fehler als Felder in den Antworttext. */
	private void pruefeOauthFehler(JsonNode n) {
		// Only a non-blank error field counts as a failure.
		String fehler = text(n, "error");
		if (fehler != null && !fehler.isBlank()) {
			String beschreibung = text(n, "error_description");
			throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
				"GitHub hat die Anmeldung abgelehnt. Es wurde kein Konto verbunden.")
				.detail(beschreibung == null || beschreibung.isBlank()
					? fehler : fehler + ": " + beschreibung);
		}
	}

	/**
	 * Static and package-visible, because it needs no instance state.
	 */
	static GitAnbieterClient.Token requireToken(JsonNode n) {
		String token = text(n, "access_token");
		if (token == null || token.isBlank()) {
			throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
				"GitHub hat kein Zugriffstoken geliefert. Es wurde kein Konto verbunden.")
				.detail(kurz(n.toString()));
		}
		// Lifetimes are turned into absolute instants by frist; a missing refresh token or
		// lifetime stays null.
		return new GitAnbieterClient.Token(token,
			frist(n, "expires_in"),
			text(n, "refresh_token"),
			frist(n, "refresh_token_expires_in"));
	}

	/**
	 * Wandelt eine Frist in Sekunden in einen Zeitpunkt ab jetzt. Fehlt sie oder
	 * ist sie nicht positiv, ergibt das {@code null}.
	 */
	private static Instant frist(JsonNode n, String feld) {
		if (!n.hasNonNull(feld)) {
			return null;
		}
		// Example: expires_in 28800 gives now plus eight hours. Non-numeric text reads as 0 and so
		// gives null.
		long sekunden = n.get(feld).asLong(0);
		return sekunden <= 0 ? null : Instant.now().plusSeconds(sekunden);
	}

	private JsonNode lies(String body) {
		try {
			// A blank body is parsed as "{}", so callers get an empty object on which text returns
			// null.
			return json.readTree(body == null || body.isBlank() ? "{}" : body);
		} catch (Exception e) {
			throw KastraException.of(ErrorCode.GITHUB_API_FAILED,
				"Die Antwort von GitHub war nicht lesbar. Es wurde nichts geändert.")
				.detail(kurz(body))
				.cause(e);
		}
	}

	private String schreibe(Object o) {
		try {
			return json.writeValueAsString(o);
		} catch (Exception e) {
			// Failing to serialize the panel's own map is reported as an internal error, not a
			// GitHub error.
			throw KastraException.of(ErrorCode.INTERNAL_ERROR).cause(e);
		}
	}

	private static String text(JsonNode n, String feld) {
		// JSON null and a missing field both give null; numbers and booleans come back as their
		// text.
		return n.hasNonNull(feld) ? n.get(feld).asText() : null;
	}

	/** Kürzt lange Antworttexte für Fehlermeldungen auf 2000 Zeichen. */
	private static String kurz(String s) {
		if (s == null) {
			return "";
		}
		// Example: a 2500-character body keeps its first 2000 characters plus " …".
		return s.length() <= 2000 ? s : s.substring(0, 2000) + " …";
	}

	/** URL-kodiert, {@code null} als leerer Text. */
	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}
}
