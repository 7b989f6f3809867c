/*
 * Manages the Git repositories attached to a domain. It validates the clone URL, the owner/name,
 * the branch, the target subpath and the path filters, registers and removes provider webhooks,
 * and builds the argument map that the node receives for the sync and status commands. sync marks
 * the repository "LAEUFT", saves it and dispatches COMMAND_GIT_SYNC asynchronously. The node's
 * answer returns through the Spring proxy in self to ergebnisUebernehmen, which runs in its own
 * transaction, records OK or FEHLER and may trigger anwendung.nachziehen. status first prepares
 * its command in a read-only transaction through the same proxy, then runs the command
 * synchronously. Once a minute the leading instance syncs every enabled repository in cron mode
 * whose schedule matches that minute.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.CronMatcher;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.util.Hashing;
import com.galrono.kastra.util.Pfade;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Git-Repositories je Domain: Eingaben prüfen, Webhooks beim Anbieter anlegen und entfernen,
 * Holen und Stand über den Node anstoßen und das Ergebnis übernehmen.
 */
@Service
public class GitService {

    private static final Logger log = LoggerFactory.getLogger(GitService.class);

    /**
     * Timeout handed to commandAsync for the sync command. Status queries use the much shorter
     * STATUS_TIMEOUT with the blocking run call.
     */
    public static final int SYNC_TIMEOUT = 1800;
    public static final int STATUS_TIMEOUT = 30;

    private static final Pattern CLONE_URL =
            Pattern.compile(
                    "^https://[a-z0-9.-]+(:[0-9]{1,5})?"
                            + "(/[A-Za-z0-9._-]+)*/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+?(\\.git)?$");
    /**
     * Exactly one slash with non-empty parts on both sides, so "a/b" passes while "a", "a/b/c" and
     * "/b" fail.
     */
    private static final Pattern FULL_NAME =
            Pattern.compile("^[A-Za-z0-9._-]+/[A-Za-z0-9._-]+$");
    /**
     * Between 1 and 255 characters, with '/' allowed so names like "feature/x" pass.
     */
    private static final Pattern BRANCH =
            Pattern.compile("^[A-Za-z0-9._/-]{1,255}$");

    private final GitRepositoryRepository repos;
    private final VhostService vhostService;
    private final GitAccounts accounts;
    private final GitAnbieterVerzeichnis verzeichnis;
    private final ApplyService apply;
    private final AnwendungNachHolen anwendung;
    private final Leadership leadership;
    /** Eigener Proxy, damit transaktionale Methoden auch bei internen Aufrufen greifen. */
    private final ObjectProvider<GitService> self;
    /**
     * A single mapper parses both status payloads and sync results.
     */
    private final ObjectMapper json = new ObjectMapper();

    public GitService(GitRepositoryRepository repos, VhostService vhostService,
                      GitAccounts accounts, GitAnbieterVerzeichnis verzeichnis,
                      ApplyService apply,
                      AnwendungNachHolen anwendung, Leadership leadership,
                      ObjectProvider<GitService> self) {
        this.repos = repos;
        this.vhostService = vhostService;
        this.accounts = accounts;
        this.verzeichnis = verzeichnis;
        this.apply = apply;
        this.anwendung = anwendung;
        this.leadership = leadership;
        this.self = self;
    }

    // --- Auskunft -----------------------------------------------------------------------

    /** Das eine Repository an der Domain — oder „nicht gefunden". Fremd ist wie nicht vorhanden. */
    public GitRepository requireVisible(long vhostId, long repoId) {
        // The domain is resolved first. The repository must then belong to that exact vhost,
        // otherwise the same NOT_FOUND is thrown as for an id that does not exist.
        var vhost = vhostService.requireVisible(vhostId);
        return repos.findById(repoId).filter(r -> r.getVhost().getId().equals(vhost.getId()))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieses Repository gibt es an der Domain nicht."));
    }

    public List<GitRepository> listeFuer(long vhostId) {
        var vhost = vhostService.requireVisible(vhostId);
        return repos.findByVhostIdOrderByTargetSubpath(vhost.getId());
    }

    // --- Prüfungen ------------------------------------------------------------------------

    /** Der Zielpfad muss ein relativer Pfad unterhalb des Domainverzeichnisses sein. */
    public static String pruefeZielpfad(String eingabe) {
        // The normalized path from Pfade is returned, not the raw input.
        var befund = Pfade.relativ(eingabe);
        if (!befund.istGut()) {
            throw KastraException.of(ErrorCode.GIT_TARGET_INVALID)
                    .hint("Gib einen Pfad unterhalb des Domainverzeichnisses an, zum Beispiel httpdocs.")
                    .field("targetSubpath", befund.problem());
        }
        return befund.pfad();
    }

    /**
     * Zwei Repositories dürfen nicht dasselbe Verzeichnis und keines im anderen halten. Ein leerer
     * Zielpfad (das Verzeichnis der Domain) überschneidet sich mit jedem anderen.
     */
    public void pruefeUeberschneidung(long vhostId, String ziel, Long eigeneId) {
        // Compares against every repository of the domain. eigeneId excludes the repository itself
        // when it is edited and is null for a new one.
        for (var r : repos.findByVhostIdOrderByTargetSubpath(vhostId)) {
            if (eigeneId != null && eigeneId.equals(r.getId())) continue;
            var anderes = r.getTargetSubpath();
            // Overlap in either direction counts. With ziel "httpdocs" and an existing
            // "httpdocs/app", istUnterhalb("httpdocs/app", "httpdocs") is true and saving is
            // refused.
            if (ziel.equals(anderes) || istUnterhalb(ziel, anderes) || istUnterhalb(anderes, ziel)) {
                throw KastraException.of(ErrorCode.GIT_TARGET_OVERLAP,
                                "In \"" + anzeige(anderes) + "\" liegt bereits das Repository "
                                        + r.getFullName() + ". Es wurde nichts gespeichert.")
                        .hint("Wähle ein anderes Verzeichnis oder entferne das vorhandene Repository.")
                        .field("targetSubpath", "Überschneidet sich mit " + r.getFullName());
            }
        }
    }

    private static boolean istUnterhalb(String kind, String eltern) {
        // The appended "/" keeps "web" from matching "website". An empty parent is the domain
        // root, which contains every path.
        return eltern.isEmpty() || kind.startsWith(eltern + "/");
    }

    private static String anzeige(String subpath) {
        // Empty subpath reads as the domain directory in the user-facing message.
        return subpath.isEmpty() ? "dem Verzeichnis der Domain" : subpath;
    }

    /** Nur https-Adressen der Form https://<Anbieter>/<Eigentümer>/<Repository>[.git] werden angenommen. */
    public static String pruefeCloneUrl(String url) {
        // Null becomes empty so that it fails the pattern instead of raising a
        // NullPointerException. The trimmed URL is what callers keep.
        var u = url == null ? "" : url.trim();
        if (!CLONE_URL.matcher(u).matches()) {
            throw KastraException.of(ErrorCode.GIT_URL_INVALID)
                    .hint("Erwartet wird https://<Anbieter>/<Eigentümer>/<Repository>.git, etwa "
                            + "https://github.com/eigentuemer/repository.git")
                    .field("cloneUrl", "Nicht zulässig: " + u);
        }
        return u;
    }

    /** owner/name — mehr wird nicht akzeptiert. */
    public static String pruefeFullName(String name) {
        var n = name == null ? "" : name.trim();
        if (!FULL_NAME.matcher(n).matches()) {
            throw KastraException.of(ErrorCode.GIT_URL_INVALID,
                            "Der Name des Repositories ist nicht gültig. Es wurde nichts gespeichert.")
                    .hint("Erwartet wird <Eigentümer>/<Repository>.")
                    .field("fullName", "Nicht zulässig: " + n);
        }
        return n;
    }

    public static String pruefeBranch(String branch) {
        // Null or blank input defaults to "main". Otherwise the trimmed value is checked.
        var b = branch == null || branch.isBlank() ? "main" : branch.trim();
        if (!BRANCH.matcher(b).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Branch \"" + b + "\" ist nicht gültig. Es wurde nichts gespeichert.")
                    .field("branch", "Erlaubt sind Buchstaben, Ziffern, . _ - und /");
        }
        return b;
    }

    /** Erlaubte Zeichen eines Dateimusters, einschließlich der Platzhalter * und ?. */
    private static final Pattern MUSTER =
            Pattern.compile("^[A-Za-z0-9._*?/\\-]{1,255}$");

    /**
     * Muster einsammeln: trimmen, Backslashes zu "/", führende und abschließende "/" abwerfen,
     * Leerzeilen und Doppelte weg. Unzulässige Zeichen und ".." werden abgewiesen.
     */
    public static String[] pruefeMuster(List<String> eingabe, String feld) {
        // LinkedHashSet keeps input order and drops duplicates after normalization, so "/docs/"
        // and "docs" collapse into a single "docs".
        var out = new LinkedHashSet<String>();
        for (var roh : eingabe == null ? List.<String>of() : eingabe) {
            // Backslashes are converted before slashes are stripped, so "\docs\" also ends up as
            // "docs". Null entries become empty and are skipped.
            var m = roh == null ? "" : roh.trim().replace('\\', '/');
            while (m.startsWith("/")) m = m.substring(1);
            while (m.endsWith("/")) m = m.substring(0, m.length() - 1);
            if (m.isEmpty()) continue;
            // The check runs on the normalized value, but the message echoes the raw entry so the
            // user recognizes it.
            if (!MUSTER.matcher(m).matches()) {
                throw KastraException.of(ErrorCode.GIT_FILTER_INVALID,
                                "\"" + roh + "\" ist kein gültiges Muster. Es wurde nichts gespeichert.")
                        .hint("Erlaubt sind Pfade wie webseite, assets/bilder oder *.md — Buchstaben, "
                                + "Ziffern, . _ - / und die Platzhalter * ** ?")
                        .field(feld, "Unzulässige Zeichen: " + roh);
            }
            // ".." is rejected only as a whole segment. "assets/../x" fails, while "a..b" passes
            // because the pattern permits dots.
            for (var teil : m.split("/")) {
                if (teil.equals("..")) {
                    throw KastraException.of(ErrorCode.GIT_FILTER_INVALID,
                                    "\"" + roh + "\" führt aus dem Repository heraus. Es wurde nichts gespeichert.")
                            .field(feld, "\"..\" ist nicht erlaubt");
                }
            }
            out.add(m);
        }
        // Null or empty input yields an empty array, which spiegelt treats as no filtering.
        return out.toArray(new String[0]);
    }

    /** Gespiegelt wird, sobald Ein- oder Ausschlussmuster gesetzt sind. */
    public static boolean spiegelt(GitRepository repo) {
        // Any include or exclude pattern switches the node into mirroring mode.
        return repo.getIncludePaths().length > 0 || repo.getExcludePaths().length > 0;
    }

    /**
     * Ist genau ein Einschlussmuster ohne Platzhalter gesetzt, ist es der Wurzelordner;
     * sonst leer.
     */
    public static String wurzelOrdner(GitRepository repo) {
        var ein = repo.getIncludePaths();
        // For example ["webseite"] gives "webseite", while ["*.md"] or two entries give "".
        if (ein.length != 1) return "";
        var m = ein[0];
        if (m.contains("*") || m.contains("?")) return "";
        return m;
    }

    /** Hinweis für die Oberfläche, wenn der Webhook nicht angelegt werden konnte. */
    public record WebhookHinweis(String text, String detail) {}

    /** Liefert null, wenn der Webhook angelegt wurde, sonst einen Hinweis; geworfen wird nicht. */
    @Transactional
    public WebhookHinweis webhookEinrichten(GitRepository repo) {
        // Slug and secret are generated only when absent, so repeated calls keep an existing
        // webhook URL and secret valid. This method never calls save. The values persist only
        // through the caller or the transaction's managed entity.
        if (repo.getWebhookSlug() == null) repo.setWebhookSlug(Hashing.randomToken(24));
        if (repo.getWebhookSecret() == null) repo.setWebhookSecret(Hashing.randomToken(32));
        // Checked after the tokens are generated, so the slug and secret exist even when no
        // webhook can be created.
        var basis = verzeichnis.panelUrl();
        if (basis.isBlank()) {
            return new WebhookHinweis("Es ist keine von außen erreichbare Panel-Adresse eingerichtet. "
                    + "Der Webhook wurde nicht angelegt; das Repository wird von Hand geholt.", null);
        }
        var konto = repo.getAccount();
        if (konto == null) {
            return new WebhookHinweis("Ohne verbundenes Konto kann kein Webhook angelegt werden. "
                    + "Das Repository wird von Hand geholt.", null);
        }
        // The webhook URL carries only the slug. The secret goes to the provider as a separate
        // argument.
        var url = basis + "/api/v1/git/webhook/" + repo.getWebhookSlug();
        var a = GitAnbieterVerzeichnis.anbieter(konto);
        try {
            var id = verzeichnis.client(a).webhookAnlegen(a, accounts.token(konto),
                    repo.getFullName(), url, repo.getWebhookSecret());
            // The provider's webhook id is stored so that webhookEntfernen can delete it later.
            repo.setWebhookId(id);
            return null;
        } catch (KastraException e) {
            log.warn("Webhook fuer {} nicht angelegt: {} {}",
                    repo.getFullName(), e.getMessage(), e.detail() == null ? "" : e.detail());
            repo.setWebhookId(null);
            return abgelehnt(a.getName(), e);
        }
    }

    /** Hinweis, wenn der Anbieter den Webhook abgelehnt hat; das Detail reist getrennt mit. */
    static WebhookHinweis abgelehnt(String anbieter, KastraException e) {
        // The hint is appended with a leading space only when non-blank. A blank detail becomes
        // null, so the UI gets either real text or nothing.
        var hint = e.hint() == null || e.hint().isBlank() ? "" : " " + e.hint();
        return new WebhookHinweis("Der Webhook konnte bei " + anbieter + " nicht eingerichtet werden ("
                + e.getMessage() + "). Das Repository ist angelegt und wird von Hand geholt." + hint,
                e.detail() == null || e.detail().isBlank() ? null : e.detail());
    }

    /** Fehler beim Entfernen werden nur protokolliert. */
    public void webhookEntfernen(GitRepository repo) {
        var konto = repo.getAccount();
        // Without a stored webhook id or an account there is nothing to remove at the provider.
        if (repo.getWebhookId() == null || konto == null) return;
        try {
            var a = GitAnbieterVerzeichnis.anbieter(konto);
            verzeichnis.client(a).webhookEntfernen(a, accounts.token(konto),
                    repo.getFullName(), repo.getWebhookId());
        } catch (RuntimeException e) {
            log.warn("Webhook von {} nicht entfernt: {}", repo.getFullName(), e.getMessage());
        }
    }

    // --- auslösen --------------------------------------------------------------------------

    /** Stößt das Holen auf dem Node an; das Ergebnis kommt asynchron über ergebnisUebernehmen. */
    @Transactional
    public long sync(GitRepository repo, String grund) {
        var vhost = repo.getVhost();
        var sub = vhost.getSubscription();
        var server = sub.getServer();
        // Fails before any state change when the subscription has no server.
        if (server == null) throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);

        // Arguments are built before the status changes. Validation failures such as an invalid
        // directory or a missing account therefore leave lastStatus as it was.
        var args = argumente(repo, vhost, sub);
        repo.setLastStatus("LAEUFT");
        repo.setLastError(null);
        // Saved before dispatch so that "LAEUFT" and the cleared error are stored before the
        // command is sent.
        repos.save(repo);
        // Only the primitive id is captured, so the callback does not hold the entity and reloads
        // it in its own transaction.
        long repoId = repo.getId();
        // The callback goes through self.getObject() so that the @Transactional proxy of
        // ergebnisUebernehmen applies. A plain this-call would bypass it.
        return apply.commandAsync(server.getId(), CommandType.COMMAND_GIT_SYNC, args, SYNC_TIMEOUT,
                grund, (payload, fehler) -> self.getObject().ergebnisUebernehmen(repoId, payload, fehler));
    }

    /**
     * Holt zu Beginn jeder Minute die eingeschalteten Repositories im Modus cron, deren Zeitplan
     * auf diese Minute passt. Nur die führende Instanz; ein gescheitertes Repository hält die
     * übrigen nicht auf.
     */
    @Scheduled(cron = "0 * * * * *")
    @Transactional
    public void nachZeitplanHolen() {
        if (!leadership.istFuehrung()) return;
        var jetzt = ZonedDateTime.now();
        for (var r : repos.findByPullModeAndEnabledTrue("cron")) {
            try {
                if (CronMatcher.matches(r.getSchedule(), jetzt)) {
                    sync(r, "Repository " + r.getFullName() + " holen (Zeitplan)");
                }
            } catch (RuntimeException e) {
                log.warn("Repository {} nach Zeitplan nicht geholt: {}", r.getFullName(), e.getMessage());
            }
        }
    }

    // --- Auskunft vom Node --------------------------------------------------------------------------

    /** Was der Node braucht, um den Stand des Arbeitsverzeichnisses zu lesen. */
    public record StandAuftrag(long serverId, String unixUser, String targetDir) {}

    /**
     * Read-only transaction so that the lazy relations from repository to server can be navigated.
     */
    @Transactional(readOnly = true)
    public StandAuftrag standVorbereiten(long vhostId, long repoId) {
        var repo = requireVisible(vhostId, repoId);
        var vhost = repo.getVhost();
        var sub = vhost.getSubscription();
        var server = sub.getServer();
        if (server == null) throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        // Full argument building is reused, so a private repository without an account fails here
        // just as it does for a sync. Only unixUser and targetDir are passed on.
        var args = argumente(repo, vhost, sub);
        return new StandAuftrag(server.getId(), args.get("unixUser"), args.get("targetDir"));
    }

    public JsonNode status(long vhostId, long repoId) {
        // Called through the proxy so the read-only transaction wraps the preparation. The node
        // call that follows is not inside it.
        var auftrag = self.getObject().standVorbereiten(vhostId, repoId);
        var payload = apply.run(auftrag.serverId(), CommandType.COMMAND_GIT_STATUS,
                Map.of("unixUser", auftrag.unixUser(), "targetDir", auftrag.targetDir()), STATUS_TIMEOUT)
                .getPayload().toString(StandardCharsets.UTF_8);
        try {
            // An empty payload is read as an empty JSON object.
            return json.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (Exception e) {
            // An unparsable answer is reported with the raw payload attached as detail.
            throw KastraException.of(ErrorCode.GIT_SYNC_FAILED,
                    "Der Stand des Arbeitsverzeichnisses war nicht lesbar.").detail(payload);
        }
    }

    // --- Argumente --------------------------------------------------------------------------

    /** Dieselben Argumente wie beim Holen, zusätzlich mit dem Schalter für die entfernte Prüfung. */
    public Map<String, String> pruefArgumente(GitRepository repo) {
        var vhost = repo.getVhost();
        var args = argumente(repo, vhost, vhost.getSubscription());
        // Added to the mutable map that argumente returns, so every other key stays identical to a
        // sync.
        args.put("entferntPruefen", "true");
        return args;
    }

    /** Was der Node zum Holen braucht; Pfade werden hier aus Vhost und Subscription gebildet. */
    private Map<String, String> argumente(GitRepository repo, Vhost vhost,
                                          Subscription sub) {
        var verzeichnis = VhostService.verzeichnisRelativ(vhost);
        // An empty relative directory means the document root lies outside the subscription's
        // home.
        if (verzeichnis.isEmpty()) {
            throw KastraException.of(ErrorCode.GIT_TARGET_INVALID,
                            "Das Verzeichnis von " + vhost.getHostname()
                                    + " liegt nicht im Heimatverzeichnis der Subscription. Es wurde nichts geholt.")
                    .detail(vhost.getDocumentRoot());
        }
        // With home "/home/kunde", directory "site" and subpath "app" this gives
        // "/home/kunde/site/app". An empty subpath gives "/home/kunde/site".
        var ziel = sub.getHomeDir() + "/" + verzeichnis
                + (repo.getTargetSubpath().isEmpty() ? "" : "/" + repo.getTargetSubpath());

        var args = new LinkedHashMap<String, String>();
        args.put("unixUser", sub.getUnixUser());
        args.put("home", sub.getHomeDir());
        args.put("targetDir", ziel);
        args.put("cloneUrl", repo.getCloneUrl());
        args.put("branch", repo.getBranch());
        args.put("discardLocal", String.valueOf(repo.isDiscardLocal()));
        args.put("submodules", String.valueOf(repo.isSubmodules()));
        // Muster zeilenweise getrennt.
        args.put("includePaths", String.join("\n", repo.getIncludePaths()));
        args.put("excludePaths", String.join("\n", repo.getExcludePaths()));
        args.put("wurzelOrdner", wurzelOrdner(repo));
        args.put("spiegeln", String.valueOf(spiegelt(repo)));
        // Arbeitsverzeichnis je Repository im Domainverzeichnis.
        args.put("workDir", sub.getHomeDir() + "/" + verzeichnis
                + "/.kastra-git/" + repo.getId());

        var resolve = GitAnbieterService.resolveFuer(repo.getCloneUrl());
        // The key is omitted when there is nothing to resolve for this URL.
        if (resolve != null) args.put("resolve", resolve);

        var konto = repo.getAccount();
        // A connected account always supplies credentials, even for public repositories. A public
        // repository without an account proceeds without a token.
        if (konto != null) {
            args.put("tokenUser", accounts.tokenUser(konto));
            args.put("token", accounts.token(konto));
        } else if (repo.isPrivateRepo()) {
            throw KastraException.of(ErrorCode.GIT_ACCOUNT_MISSING)
                    .hint("Verbinde das Konto erneut unter Einstellungen › Git und wähle es am Repository aus.");
        }
        return args;
    }

    // --- Zurückspielen --------------------------------------------------------------------------

    /**
     * Übernimmt den Ausgang eines Holens: mit Fehlertext geht das Repository auf "FEHLER", sonst
     * auf "OK" mit Commit und Commit-Nachricht aus der Antwort des Nodes.
     */
    @Transactional
    public void ergebnisUebernehmen(long repoId, String payload, String fehler) {
        // An unknown id is ignored silently, for example when the repository was deleted while the
        // sync ran.
        repos.findById(repoId).ifPresent(repo -> {
            // The pull time is recorded for both outcomes.
            repo.setLastPull(Instant.now());
            if (fehler != null) {
                repo.setLastStatus("FEHLER");
                repo.setLastError(fehler);
            } else {
                // The previous commit is captured before the payload can overwrite it.
                var vorher = repo.getLastCommit();
                repo.setLastStatus("OK");
                repo.setLastError(null);
                try {
                    var n = json.readTree(payload == null || payload.isBlank() ? "{}" : payload);
                    if (n.hasNonNull("commit")) repo.setLastCommit(n.get("commit").asText());
                    if (n.hasNonNull("commitMessage")) repo.setLastCommitMsg(n.get("commitMessage").asText());
                } catch (Exception e) {
                    log.warn("Antwort des Nodes zu Repository {} nicht lesbar: {}", repoId, e.getMessage());
                }
                // Anwendung nur nachziehen, wenn gewünscht und sich der Commit geändert hat.
                var nachher = repo.getLastCommit();
                // If the commit changes from "abc" to "def", the application is restarted; an
                // unchanged commit changes nothing. On a first sync vorher is null, so any
                // reported commit triggers the restart.
                if (repo.isRestartApp() && nachher != null && !nachher.equals(vorher)) {
                    anwendung.nachziehen(repo);
                }
            }
            // Saved explicitly in both outcomes.
            repos.save(repo);
        });
    }

}
