/*
 * Serves the REST endpoints through which a signed-in user links accounts at Git providers, lists
 * them, rechecks or removes them, browses their repositories and branches, and hands account
 * switching to GitUmstellen. An account is linked in one of three ways: a device code
 * (deviceStart, then devicePoll), a pasted access token (mitToken), or a browser redirect
 * (authorizeUrl, then callback). The redirect keeps no server state between its two calls:
 * authorizeUrl encrypts user, expiry, target and provider into the state string, and pruefeState
 * decrypts and checks it on return. Device poll and callback both end in verbinden, which stores
 * the account, audits it and answers with the same map beschreibe builds for the list.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.GitAccounts;
import com.galrono.kastra.provisioning.GitAnbieterClient;
import com.galrono.kastra.provisioning.GitAnbieterService;
import com.galrono.kastra.provisioning.GitAnbieterVerzeichnis;
import com.galrono.kastra.provisioning.GitService;
import com.galrono.kastra.provisioning.GitUmstellen;
import com.galrono.kastra.provisioning.GithubClient;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Secrets;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Konten bei Git-Anbietern verbinden, prüfen und trennen (API v1). Dieselben Endpunkte sind auch unter
 *  {@code /api/v1/github} erreichbar. */
@RestController
@RequestMapping({"/api/v1/git", "/api/v1/github"})
public class GitAccountController {

    // Lifetime of a redirect state: the expiry written into it is now plus 600 seconds, so a
    // callback must arrive within ten minutes of authorizeUrl.
    private static final int STATE_TTL_SECONDS = 600;

    /** Rückweg zur GitHub-Seite. */
    static final String RUECKWEG_GITHUB = "/einstellungen/github";
    /** Rückweg zur Git-Anbieter-Seite für jeden anderen Anbieter. */
    static final String RUECKWEG = "/einstellungen/git";

    private final GitAccounts accounts;
    private final GitAnbieterService anbieterService;
    private final GitAnbieterVerzeichnis verzeichnis;
    private final GitUmstellen umstellen;
    private final GithubClient github;
    private final Secrets secrets;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public GitAccountController(GitAccounts accounts,
                                GitAnbieterService anbieterService,
                                GitAnbieterVerzeichnis verzeichnis,
                                GitUmstellen umstellen,
                                GithubClient github,
                                Secrets secrets,
                                AuditService audit,
                                CurrentUser currentUser) {
        this.accounts = accounts;
        this.anbieterService = anbieterService;
        this.verzeichnis = verzeichnis;
        this.umstellen = umstellen;
        this.github = github;
        this.secrets = secrets;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @GetMapping("/accounts")
    @Transactional(readOnly = true)
    public Map<String, Object> liste() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("eingerichtet", github.eingerichtet());
        m.put("panelUrl", github.panelUrl());
        m.put("umfang", "repo read:user");
        // Providers are described with admin set to false, so this list never carries addresses,
        // OAuth details or counters, whatever the caller's scope.
        m.put("anbieter", GitAnbieterController.liste(anbieterService, verzeichnis, anbieterService.sichtbare(), false));
        // beschreibe asks accounts.repositoryZahl once for each visible account.
        m.put("konten", accounts.sichtbare().stream().map(this::beschreibe).toList());
        return m;
    }

    // Copies the provider client's DeviceStart field by field, so the response shape does not
    // depend on that client type.
    public record DeviceAntwort(String deviceCode, String userCode, String verificationUri, int intervalSeconds, int expiresInSeconds) {}

    /**
     * Startet den Ger\u00e4tecode-Ablauf beim gew\u00e4hlten Anbieter.
     */
    @PostMapping("/oauth/device")
    @Transactional(readOnly = true)
    public DeviceAntwort deviceStart(@RequestBody(required = false) DeviceStartRequest body) {
        // The body is optional; without one a null provider id is passed on to requireNutzbar.
        GitAnbieter a = anbieterService.requireNutzbar(body == null ? null : body.anbieterId());
        GitAnbieterClient.DeviceStart d = verzeichnis.client(a).deviceStart(a);
        return new DeviceAntwort(d.deviceCode(), d.userCode(), d.verificationUri(), d.intervalSeconds(), d.expiresInSeconds());
    }

    public record DeviceStartRequest(Long anbieterId) {}

    // installationsweit is a Boolean, so an absent value counts as false through
    // Boolean.TRUE.equals.
    public record DevicePollRequest(String deviceCode, Long subscriptionId, Boolean installationsweit, Long anbieterId) {}

    @PostMapping("/oauth/device/poll")
    @Transactional
    public Map<String, Object> devicePoll(@RequestBody DevicePollRequest body) {
        // A missing or blank device code is rejected before any provider is looked up or
        // contacted.
        if (body.deviceCode() == null || body.deviceCode().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es liegt kein Ger\u00e4tecode vor. Es wurde kein Konto verbunden.");
        }
        GitAnbieter a = anbieterService.requireNutzbar(body.anbieterId());
        GitAnbieterClient.Token token = verzeichnis.client(a).devicePoll(a, body.deviceCode());
        return verbinden(token, a.getId(), body.subscriptionId(), Boolean.TRUE.equals(body.installationsweit()));
    }

    public record TokenRequest(Long anbieterId, String token, Long subscriptionId, Boolean installationsweit) {}

    /**
     * Verbindet ein Konto über ein Zugriffstoken.
     */
    @PostMapping("/accounts/token")
    @Transactional
    public Map<String, Object> mitToken(@RequestBody TokenRequest body) {
        // Unlike the device and redirect paths, this path does not go through verbinden; it writes
        // its own audit entry, marked as coming from an access token.
        boolean weit = Boolean.TRUE.equals(body.installationsweit());
        GitAccount k = accounts.verbindenMitToken(body.token(), body.anbieterId(), body.subscriptionId(), weit);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GITHUB_ACCOUNT_CONNECT",
                "github_account", String.valueOf(k.getId()), "OK",
                k.getLogin() + " bei " + k.getAnbieter().getName() + " (Zugriffstoken)"
                        + (weit ? " (installationsweit)" : ""));
        return beschreibe(k);
    }

    @GetMapping("/oauth/authorize-url")
    @Transactional(readOnly = true)
    public Map<String, Object> authorizeUrl(@RequestParam(required = false) Long subscriptionId,
                                            @RequestParam(required = false) Boolean installationsweit,
                                            @RequestParam(required = false) Long anbieterId) {
        GitAnbieter a = anbieterService.requireNutzbar(anbieterId);
        GitAnbieterClient client = verzeichnis.client(a);
        // GitHub.com verlangt zusätzlich die eigene Einrichtung.
        if (a.istGithub()) {
            github.requireEingerichtet();
        }
        String basis = verzeichnis.panelUrl();
        // Without a reachable panel address no redirect target can be built; the hint points to
        // the device code and token paths, which need none.
        if (basis.isBlank()) {
            throw KastraException.of(ErrorCode.GITHUB_NOT_CONFIGURED,
                    "F\u00fcr diese Installation ist keine von au\u00dfen erreichbare Panel-Adresse eingerichtet. Die Weiterleitung ist nicht m\u00f6glich.")
                    .hint("Trage KASTRA_PANEL_URL in /etc/kastra/control-plane.env ein oder verbinde das Konto \u00fcber den Ger\u00e4tecode oder ein Zugriffstoken.");
        }
        // The same base plus rueckweg(a) is rebuilt in callback, so the code exchange receives the
        // redirect address the authorization used, as OAuth code exchange expects.
        String redirect = basis + rueckweg(a);
        // Installationsweit braucht ADMIN. Das Ziel im Zustand: "*" für installationsweit, sonst die Subscription oder leer.
        boolean weit = Boolean.TRUE.equals(installationsweit);
        if (weit) {
            currentUser.requireRole("ADMIN");
        }
        // Example: installationsweit true gives "*", subscription 12 gives "12", neither gives "".
        // None of these contains a colon, so the four colon-separated parts stay apart.
        String ziel = weit ? "*" : (subscriptionId == null ? "" : String.valueOf(subscriptionId));
        // Zustand aus Nutzer, Ablaufzeit, Ziel und Anbieter, verschlüsselt.
        String state = secrets.encrypt(currentUser.require().getId() + ":"
                + (Instant.now().getEpochSecond() + STATE_TTL_SECONDS) + ":" + ziel + ":" + a.getId());

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", client.authorizeUrl(a, state, redirect));
        m.put("redirectUri", redirect);
        return m;
    }

    // GitHub returns to its own settings page, every other provider to the shared Git page;
    // authorizeUrl and callback both use this, so the two addresses agree.
    static String rueckweg(GitAnbieter a) {
        return a.istGithub() ? RUECKWEG_GITHUB : RUECKWEG;
    }

    /** Ziel und Anbieter aus dem geprüften Zustand. */
    record Rueckkehr(String ziel, Long anbieterId) {}

    // Reverses the state built in authorizeUrl and returns target and provider only if the state
    // decrypts, has not expired and belongs to the current user.
    private Rueckkehr pruefeState(String state) {
        if (state == null || state.isBlank()) {
            throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
                    "Die Anmeldung beim Anbieter ließ sich nicht zuordnen. Es wurde kein Konto verbunden.");
        }
        final long userId;
        final long ablauf;
        final String ziel;
        final Long anbieterId;
        try {
            // The split limit of 4 keeps the provider id whole. "7:1600::3" yields ["7", "1600",
            // "", "3"]: empty target and provider 3.
            String[] t = secrets.decrypt(state).split(":", 4);
            userId = Long.parseLong(t[0]);
            ablauf = Long.parseLong(t[1]);
            ziel = t.length > 2 ? t[2] : "";
            // A state with only three parts or a blank fourth part gives a null provider id, which
            // is handed to requireNutzbar.
            anbieterId = t.length > 3 && !t[3].isBlank() ? Long.valueOf(t[3]) : null;
        } catch (RuntimeException e) {
            throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
                    "Die Anmeldung beim Anbieter ließ sich nicht zuordnen. Es wurde kein Konto verbunden.")
                    .hint("Beginne die Verbindung im Panel noch einmal.");
        }
        // Expiry is inclusive: with expiry 1600 a callback at second 1600 passes and one at 1601
        // fails.
        if (Instant.now().getEpochSecond() > ablauf) {
            throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
                    "Die Anmeldung beim Anbieter ist abgelaufen. Es wurde kein Konto verbunden.")
                    .hint("Beginne die Verbindung im Panel noch einmal.");
        }
        // The state is bound to the user who asked for the URL, so a redirect finished in another
        // session is refused.
        if (!Long.valueOf(userId).equals(currentUser.require().getId())) {
            throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
                    "Die Anmeldung beim Anbieter gehört zu einer anderen Sitzung. Es wurde kein Konto verbunden.");
        }
        return new Rueckkehr(ziel, anbieterId);
    }

    /**
     * Der Rückweg der Weiterleitung. Anbieter und Ziel kommen aus dem Zustand, nicht aus der Anfrage.
     */
    public record CallbackRequest(String code, String state, Long subscriptionId, Boolean installationsweit) {}

    @PostMapping("/oauth/callback")
    @Transactional
    public Map<String, Object> callback(@RequestBody CallbackRequest body) {
        // The state is checked before the code, so an expired or foreign state is reported even
        // when the provider sent no code.
        Rueckkehr r = pruefeState(body.state());
        if (body.code() == null || body.code().isBlank()) {
            throw KastraException.of(ErrorCode.GITHUB_AUTH_FAILED,
                    "Der Anbieter hat keinen Code geliefert. Es wurde kein Konto verbunden.");
        }
        GitAnbieter a = anbieterService.requireNutzbar(r.anbieterId());
        String redirect = verzeichnis.panelUrl() + rueckweg(a);
        GitAnbieterClient.Token token = verzeichnis.client(a).exchangeCode(a, body.code(), redirect);
        // "*" steht für installationsweit.
        boolean weit = "*".equals(r.ziel());
        // "*" means installation-wide with no subscription, an empty target means no subscription
        // either, anything else is parsed as the subscription id.
        Long sub = weit || r.ziel().isBlank() ? null : Long.valueOf(r.ziel());
        return verbinden(token, a.getId(), sub, weit);
    }

    @PostMapping("/accounts/{id}/pruefen")
    @Transactional(noRollbackFor = KastraException.class)
    public Map<String, Object> pruefen(@PathVariable long id) {
        // accounts.pruefe returns the account after the check; its login goes into the audit entry
        // and the response.
        GitAccount k = accounts.pruefe(id);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "GITHUB_ACCOUNT_CHECK", "github_account", String.valueOf(id), "OK", k.getLogin());
        return beschreibe(k);
    }

    @DeleteMapping("/accounts/{id}")
    @Transactional
    public Map<String, Object> trennen(@PathVariable long id) {
        // The login for audit and response is read from the account that accounts.trennen returns.
        GitAccount k = accounts.trennen(id);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "GITHUB_ACCOUNT_DELETE", "github_account", String.valueOf(id), "OK", k.getLogin());
        return Map.of("geloescht", true, "login", k.getLogin());
    }

    /** Repositories des Kontos beim Anbieter. */
    @GetMapping("/accounts/{id}/repos")
    @Transactional(readOnly = true)
    public Map<String, Object> repos(@PathVariable long id, @RequestParam(required = false) String q) {
        GitAccount k = accounts.requireVisible(id);
        GitAnbieter a = GitAnbieterVerzeichnis.anbieter(k);
        // Each repository found with the account's token is turned into a fixed set of keys; q is
        // passed through unchanged and is null when not given.
        List<Map<String, Object>> treffer = accounts.client(k).repos(a, accounts.token(k), q).stream().map(r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fullName", r.fullName());
            m.put("cloneUrl", r.cloneUrl());
            m.put("defaultBranch", r.defaultBranch());
            m.put("privat", r.privateRepo());
            m.put("beschreibung", r.description());
            m.put("zuletzt", r.pushedAt());
            return m;
        }).toList();
        return Map.of("repos", treffer);
    }

    @GetMapping("/accounts/{id}/branches")
    @Transactional(readOnly = true)
    public Map<String, Object> branches(@PathVariable long id, @RequestParam String repo) {
        GitAccount k = accounts.requireVisible(id);
        GitAnbieter a = GitAnbieterVerzeichnis.anbieter(k);
        // The repo parameter goes through GitService.pruefeFullName before it is sent to the
        // provider.
        return Map.of("branches", accounts.client(k).branches(a, accounts.token(k), GitService.pruefeFullName(repo)));
    }

    /**
     * Vorschau der Umstellung auf dieses Konto.
     */
    @PostMapping("/accounts/{id}/umstellen/vorschau")
    public Map<String, Object> umstellenVorschau(@PathVariable long id, @RequestBody GitUmstellen.Anfrage body) {
        // Both switching endpoints only pass the path id and body to GitUmstellen and return its
        // map unchanged.
        return umstellen.vorschauKonto(id, body);
    }

    @PostMapping("/accounts/{id}/umstellen")
    public Map<String, Object> umstellen(@PathVariable long id, @RequestBody GitUmstellen.Anfrage body) {
        return umstellen.umstellenKonto(id, body);
    }

    // Shared end of the device and redirect paths. The audit action name is GITHUB_ACCOUNT_CONNECT
    // for every provider; the detail names login and provider and marks installation-wide links.
    private Map<String, Object> verbinden(GitAnbieterClient.Token token, Long anbieterId, Long subscriptionId, boolean installationsweit) {
        GitAccount k = accounts.verbinden(token, anbieterId, subscriptionId, installationsweit);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GITHUB_ACCOUNT_CONNECT",
                "github_account", String.valueOf(k.getId()), "OK",
                k.getLogin() + " bei " + k.getAnbieter().getName()
                        + (installationsweit ? " (installationsweit)" : ""));
        return beschreibe(k);
    }

    private Map<String, Object> beschreibe(GitAccount k) {
        // The provider is resolved from the account itself, not from request data.
        GitAnbieter a = GitAnbieterVerzeichnis.anbieter(k);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", k.getId());
        m.put("login", k.getLogin());
        m.put("anzeigename", k.getDisplayName());
        m.put("umfang", k.getTokenScopes());
        m.put("art", k.getArt());
        // Der Anbieter, bei dem das Konto steht.
        m.put("anbieterId", a.getId());
        m.put("anbieter", a.getName());
        m.put("anbieterTyp", a.getTyp());
        m.put("verbundenAm", k.getConnectedAt());
        m.put("zuletztGeprueft", k.getLastCheck());
        m.put("fehler", k.getLastError());
        // An account without a subscription is reported as installation-wide; subscription id and
        // name are added only when one is set.
        m.put("installationsweit", k.getSubscription() == null);
        if (k.getSubscription() != null) {
            m.put("subscriptionId", k.getSubscription().getId());
            m.put("subscription", k.getSubscription().getName());
        }
        m.put("repositories", accounts.repositoryZahl(k.getId()));
        return m;
    }
}
