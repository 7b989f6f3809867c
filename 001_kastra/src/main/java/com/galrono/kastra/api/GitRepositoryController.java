/*
 * Serves the REST endpoints for one domain's Git repositories: listing them together with the
 * visible accounts, previewing a cron schedule, creating, changing and deleting a repository,
 * triggering a pull, reading its status, and previewing or carrying out a source switch. Every
 * handler first resolves the vhost or repository through a requireVisible call and works only on
 * what that call returns. Create and change run every field through the static GitService checks
 * before saving. They then set up or remove the provider webhook, write an audit entry and, where
 * needed, start a sync job whose number goes back in the response. All repository responses come
 * from beschreibe as insertion-ordered maps.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.job.CronMatcher;
import com.galrono.kastra.provisioning.GitAccounts;
import com.galrono.kastra.provisioning.GitAnbieterVerzeichnis;
import com.galrono.kastra.provisioning.GitService;
import com.galrono.kastra.provisioning.GitUmstellen;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.security.CurrentUser;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Git: die Repositories einer Domain verbinden, aendern und loeschen, sowie den Quellenwechsel vorschauen und ausfuehren. */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/repositories")
public class GitRepositoryController {

    /**
     * The accepted pull modes. modusSetzen checks the trimmed value against this set exactly, so
     * case matters and "Cron" is rejected.
     */
    private static final java.util.Set<String> MODI = java.util.Set.of("manuell", "webhook", "cron");

    private final GitRepositoryRepository repos;
    private final GitService git;
    private final GitAccounts accounts;
    private final GitUmstellen umstellen;
    private final VhostService vhostService;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public GitRepositoryController(GitRepositoryRepository repos, GitService git, GitAccounts accounts,
                                   GitUmstellen umstellen, VhostService vhostService,
                                   AuditService audit, CurrentUser currentUser) {
        this.repos = repos;
        this.git = git;
        this.accounts = accounts;
        this.umstellen = umstellen;
        this.vhostService = vhostService;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Alles, was der Tab braucht: die Repositories, das Zielverzeichnis, die Konten und ihr verbundener Anbieter. */
    @GetMapping
    @Transactional(readOnly = true)
    public java.util.Map<String, Object> liste(@PathVariable long vhostId) {
        // The returned Vhost supplies the docroot name, the domain directory and the subscription
        // id for the response below.
        Vhost vhost = vhostService.requireVisible(vhostId);
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        // Each repository is run through beschreibe, so the list has the same shape that the
        // create and change endpoints return.
        m.put("repositories", git.listeFuer(vhostId).stream().map(this::beschreibe).toList());
        m.put("docrootName", docrootName(vhost));
        m.put("domainVerzeichnis", VhostService.verzeichnisRelativ(vhost));
        m.put("subscriptionId", vhost.getSubscription().getId());
        // Lists every account that accounts.sichtbare returns, not only those of this domain's
        // subscription. installationsweit is true when the account has no subscription, and only
        // in that case are subscriptionId and subscription left out.
        m.put("konten", accounts.sichtbare().stream().map(k -> {
            java.util.Map<String, Object> a = new java.util.LinkedHashMap<>();
            a.put("id", k.getId());
            a.put("login", k.getLogin());
            // The provider is resolved per account, so each entry carries its own provider id,
            // name, type and web base.
            GitAnbieter anbieter = GitAnbieterVerzeichnis.anbieter(k);
            a.put("anbieterId", anbieter.getId());
            a.put("anbieter", anbieter.getName());
            a.put("anbieterTyp", anbieter.getTyp());
            a.put("anbieterWebBase", anbieter.getWebBase());
            a.put("installationsweit", k.getSubscription() == null);
            if (k.getSubscription() != null) {
                a.put("subscriptionId", k.getSubscription().getId());
                a.put("subscription", k.getSubscription().getName());
            }
            return a;
        }).toList());
        return m;
    }

    /** Rechnet die naechsten fuenf Laeufe eines Zeitplans vor. */
    @GetMapping("/preview")
    @Transactional(readOnly = true)
    public java.util.Map<String, Object> preview(@PathVariable long vhostId, @RequestParam String schedule) {
        vhostService.requireVisible(vhostId);
        // The expression is validated before CronMatcher computes anything, so an unreadable
        // schedule ends in the validation error from requireSchedule.
        requireSchedule(schedule);
        // Counts from now in the server's default zone and shows each run as its local date-time
        // with the T replaced by a space. LocalDateTime.toString drops zero seconds, so a run at
        // 08:30 shows as "08:30" without seconds.
        java.util.List<String> next = CronMatcher.nextRuns(schedule, java.time.ZonedDateTime.now(), 5).stream()
                .map(t -> t.toLocalDateTime().toString().replace('T', ' '))
                .toList();
        return java.util.Map.of("schedule", schedule, "next", next);
    }

    /**
     * Request body shared by create and change. The boxed types let aendern tell an absent field
     * (null, keep the stored value) from an explicit false or an empty list.
     */
    public record RepoRequest(Long accountId, String fullName, String cloneUrl, String branch, String targetSubpath,
                              Boolean privateRepo, String pullMode, String schedule,
                              Boolean discardLocal, Boolean submodules,
                              Boolean enabled, java.util.List<String> includePaths,
                              java.util.List<String> excludePaths, Boolean restartApp) {}

    /**
     * Validates every field and checks for target overlap before the first save, so a check that
     * throws leaves nothing stored and schedules no job. After that it saves, audits and queues
     * the initial clone.
     */
    @PostMapping
    @Transactional
    public java.util.Map<String, Object> anlegen(@PathVariable long vhostId, @RequestBody RepoRequest body) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        GitRepository r = new GitRepository();
        r.setVhost(vhost);
        // Validieren, bevor etwas gespeichert oder ein Job eingeplant wird.
        r.setFullName(GitService.pruefeFullName(body.fullName()));
        r.setCloneUrl(GitService.pruefeCloneUrl(body.cloneUrl()));
        r.setBranch(GitService.pruefeBranch(body.branch()));
        // privateRepo, discardLocal and submodules are false when absent, because only an explicit
        // TRUE sets them.
        r.setPrivateRepo(Boolean.TRUE.equals(body.privateRepo()));
        r.setDiscardLocal(Boolean.TRUE.equals(body.discardLocal()));
        r.setSubmodules(Boolean.TRUE.equals(body.submodules()));
        r.setRestartApp(!Boolean.FALSE.equals(body.restartApp())); // Standard: an
        r.setIncludePaths(GitService.pruefeMuster(body.includePaths(), "includePaths"));
        r.setExcludePaths(GitService.pruefeMuster(body.excludePaths(), "excludePaths"));
        // An absent target falls back to the docroot name, which is httpdocs when the vhost has
        // none. A given target, even an empty one, goes through pruefeZielpfad. The overlap check
        // passes null as the id to skip, since the new repository is not yet stored.
        String ziel = body.targetSubpath() == null ? docrootName(vhost) : GitService.pruefeZielpfad(body.targetSubpath());
        git.pruefeUeberschneidung(vhost.getId(), ziel, null);
        r.setTargetSubpath(ziel);
        // Ein privates Repository braucht ein Konto.
        r.setAccount(kontoFuer(body.accountId(), r.isPrivateRepo()));
        // A missing or blank mode becomes manuell, and any schedule is dropped unless the mode is
        // cron.
        modusSetzen(r, body.pullMode(), body.schedule());
        // When enabled is absent, the entity keeps its own default.
        if (body.enabled() != null) r.setEnabled(body.enabled());

        // The repository is saved once before webhookEinrichten runs and again afterwards, so
        // whatever that call changed on r is stored too. The webhook is only set up in webhook
        // mode; otherwise warnung stays null.
        r = repos.save(r);
        var warnung = "webhook".equals(r.getPullMode()) ? git.webhookEinrichten(r) : null;
        r = repos.save(r);
        // The audit text names the target through anzeige, so an empty subpath reads as the domain
        // directory.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GIT_REPO_CREATE",
                "vhost", String.valueOf(vhostId), "OK", r.getFullName() + " -> " + anzeige(r.getTargetSubpath()));

        // Das Klonen laeuft als Job; zurueck kommt nur dessen Nummer.
        long jobId = git.sync(r, "Repository " + r.getFullName() + " holen");
        // The response is the repository description plus jobId. When the webhook setup returned a
        // notice, its text and its optional detail are added.
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>(beschreibe(r));
        m.put("jobId", jobId);
        if (warnung != null) {
            m.put("warnung", warnung.text());
            if (warnung.detail() != null) m.put("warnungDetail", warnung.detail());
        }
        return m;
    }

    /**
     * Applies only the fields present in the body, validating each one before the single save. A
     * changed branch starts an immediate sync job.
     */
    @PutMapping("/{id}")
    @Transactional
    public java.util.Map<String, Object> aendern(@PathVariable long vhostId, @PathVariable long id,
                                                 @RequestBody RepoRequest body) {
        GitRepository r = git.requireVisible(vhostId, id);
        // Mode and branch are captured before any change, so the webhook transition and a branch
        // switch can be detected afterwards.
        String vorherModus = r.getPullMode();
        String vorherBranch = r.getBranch();
        if (body.branch() != null) r.setBranch(GitService.pruefeBranch(body.branch()));
        if (body.targetSubpath() != null) {
            String ziel = GitService.pruefeZielpfad(body.targetSubpath());
            git.pruefeUeberschneidung(r.getVhost().getId(), ziel, r.getId());
            r.setTargetSubpath(ziel);
        }
        if (body.discardLocal() != null) r.setDiscardLocal(body.discardLocal());
        if (body.submodules() != null) r.setSubmodules(body.submodules());
        if (body.restartApp() != null) r.setRestartApp(body.restartApp());
        if (body.includePaths() != null) r.setIncludePaths(GitService.pruefeMuster(body.includePaths(), "includePaths"));
        if (body.excludePaths() != null) r.setExcludePaths(GitService.pruefeMuster(body.excludePaths(), "excludePaths"));
        if (body.enabled() != null) r.setEnabled(body.enabled());
        // A new account is checked against the stored privateRepo flag, which this endpoint never
        // changes. When accountId is absent the current account stays.
        if (body.accountId() != null) r.setAccount(kontoFuer(body.accountId(), r.isPrivateRepo()));
        // Either field alone re-runs modusSetzen, taking the stored value for the other. Sending
        // only a schedule keeps the current mode, and the schedule is kept only if that mode is
        // cron. Switching to cron without a schedule uses the stored one and fails if none is
        // stored.
        if (body.pullMode() != null || body.schedule() != null) {
            modusSetzen(r, body.pullMode() == null ? r.getPullMode() : body.pullMode(),
                    body.schedule() == null ? r.getSchedule() : body.schedule());
        }
        // Webhook beim Wechsel des Modus entfernen oder einrichten.
        com.galrono.kastra.provisioning.GitService.WebhookHinweis warnung = null;
        // Leaving webhook mode removes the provider hook and clears its id. Being in webhook mode
        // with no stored id sets one up. A repository already in webhook mode with an id is left
        // as it is.
        if (!"webhook".equals(r.getPullMode()) && "webhook".equals(vorherModus)) {
            git.webhookEntfernen(r);
            r.setWebhookId(null);
        } else if ("webhook".equals(r.getPullMode()) && r.getWebhookId() == null) {
            warnung = git.webhookEinrichten(r);
        }
        r = repos.save(r);

        // Compared after the save. For example, main to develop gives true: the old and new branch
        // go into the audit text and a sync starts. Resending main gives false and no job.
        boolean branchGewechselt = !r.getBranch().equals(vorherBranch);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GIT_REPO_UPDATE",
                "vhost", String.valueOf(vhostId), "OK",
                r.getFullName() + " -> " + anzeige(r.getTargetSubpath())
                        + (branchGewechselt ? ", Branch " + vorherBranch + " -> " + r.getBranch() : ""));
        // Nach einem Branchwechsel wird der neue Branch sofort geholt.
        Long jobId = branchGewechselt
                ? git.sync(r, "Repository " + r.getFullName() + " auf Branch " + r.getBranch() + " umstellen")
                : null;
        // jobId appears only after a branch switch. The warning keys appear only after a webhook
        // setup that returned a notice.
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>(beschreibe(r));
        if (jobId != null) m.put("jobId", jobId);
        if (warnung != null) {
            m.put("warnung", warnung.text());
            if (warnung.detail() != null) m.put("warnungDetail", warnung.detail());
        }
        return m;
    }

    @DeleteMapping("/{id}")
    @Transactional
    public java.util.Map<String, Object> loeschen(@PathVariable long vhostId, @PathVariable long id) {
        // The provider webhook is removed before the row is deleted, and the audit entry follows.
        // The checked-out files are not touched, and the response tells where they remain.
        GitRepository r = git.requireVisible(vhostId, id);
        // Den Webhook beim Anbieter zuerst entfernen.
        git.webhookEntfernen(r);
        repos.delete(r);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GIT_REPO_DELETE",
                "vhost", String.valueOf(vhostId), "OK", r.getFullName());
        // Der Checkout bleibt liegen.
        return java.util.Map.of("geloescht", true, "fullName", r.getFullName(),
                "hinweis", "Die Dateien in " + anzeige(r.getTargetSubpath()) + " sind unverändert liegen geblieben.");
    }

    /** Holt sofort. */
    @PostMapping("/{id}/sync")
    @Transactional
    public java.util.Map<String, Object> sync(@PathVariable long vhostId, @PathVariable long id) {
        GitRepository r = git.requireVisible(vhostId, id);
        String beschreibung = "Repository " + r.getFullName() + " holen";
        // Starts a pull job without changing the repository and returns its number with the job
        // description. Here the audit entry is written after the job is queued.
        long jobId = git.sync(r, beschreibung);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GIT_REPO_SYNC",
                "vhost", String.valueOf(vhostId), "OK", r.getFullName());
        return java.util.Map.of("jobId", jobId, "meldung", beschreibung);
    }

    /** Der Status des Repositorys. */
    @GetMapping("/{id}/status")
    public com.fasterxml.jackson.databind.JsonNode status(@PathVariable long vhostId, @PathVariable long id) {
        // Both ids go straight to git.status. This handler declares no transaction of its own.
        return git.status(vhostId, id);
    }

    @PostMapping("/{id}/quelle/vorschau")
    public java.util.Map<String, Object> quelleVorschau(@PathVariable long vhostId, @PathVariable long id,
            @RequestBody QuelleRequest body) {
        // Preview and switch take the same request shape and hand GitUmstellen an Anfrage limited
        // to this one repository. Neither handler declares a transaction.
        return umstellen.vorschauEinzeln(vhostId, id, body.anfrage(id));
    }

    @PostMapping("/{id}/quelle")
    public java.util.Map<String, Object> quelle(@PathVariable long vhostId, @PathVariable long id,
            @RequestBody QuelleRequest body) {
        return umstellen.umstellenEinzeln(vhostId, id, body.anfrage(id));
    }

    public record QuelleRequest(Long zielKontoId, String fullName, Boolean holen) {
        /** Eine Anfrage nur fuer dieses eine Repository. */
        com.galrono.kastra.provisioning.GitUmstellen.Anfrage anfrage(long repoId) {
            // A blank or absent fullName gives an empty name map; otherwise the trimmed name is
            // keyed by repoId, e.g. " org/app " becomes org/app. The second argument is always an
            // empty map, and the repository list holds only repoId.
            java.util.Map<Long, String> namen = fullName == null || fullName.isBlank()
                    ? java.util.Map.of() : java.util.Map.of(repoId, fullName.trim());
            return new com.galrono.kastra.provisioning.GitUmstellen.Anfrage(
                    zielKontoId, java.util.Map.of(), namen, java.util.List.of(repoId), holen);
        }
    }

    // --- Zusammenbau --------------------------------------------------------

    /** Privat braucht ein Konto; ohne Konto-Nummer bleibt ein oeffentliches Repository ohne Konto. */
    private GitAccount kontoFuer(Long accountId, boolean privat) {
        // With no accountId, a private repository throws GIT_ACCOUNT_MISSING and a public one gets
        // no account. A given id is resolved through accounts.requireVisible in both cases, so a
        // public repository can carry an account too.
        if (accountId == null) {
            if (privat) {
                throw KastraException.of(ErrorCode.GIT_ACCOUNT_MISSING,
                                "Ein privates Repository braucht ein verbundenes Konto. Es wurde nichts gespeichert.")
                        .hint("Verbinde ein Konto unter Einstellungen › Git.")
                        .field("accountId", "Fehlt");
            }
            return null;
        }
        return accounts.requireVisible(accountId);
    }

    private void modusSetzen(GitRepository r, String modus, String schedule) {
        // Null or blank means manuell. Other input is trimmed, so " cron " becomes cron, and must
        // then match an entry of MODI exactly.
        String m = modus == null || modus.isBlank() ? "manuell" : modus.trim();
        if (!MODI.contains(m)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Unbekannte Aktualisierung \"" + m + "\". Es wurde nichts gespeichert.")
                    .hint("Erlaubt sind manuell, webhook und cron.")
                    .field("pullMode", "Unbekannt");
        }
        r.setPullMode(m);
        // Only cron keeps a schedule, stored trimmed once requireSchedule accepts it; every other
        // mode clears it.
        if ("cron".equals(m)) {
            requireSchedule(schedule);
            r.setSchedule(schedule.trim());
        } else {
            r.setSchedule(null); // ein verwaister Zeitplan wirkt nur veraltet
        }
    }

    private void requireSchedule(String schedule) {
        // A null schedule fails the same way as an unparsable one, and the message then shows
        // "null".
        if (schedule == null || !CronMatcher.isValid(schedule)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Zeitplan \"" + schedule + "\" ist nicht lesbar. Es wurde nichts gespeichert.")
                    .hint("Erwartet werden fünf Felder: Minute Stunde Tag Monat Wochentag.")
                    .field("schedule", "Ungültiger Crontab-Ausdruck");
        }
    }

    private static String docrootName(Vhost vhost) {
        // A vhost without a docroot name falls back to httpdocs. This value is used both in the
        // listing and as the default target on create.
        return vhost.getDocrootName() == null ? "httpdocs" : vhost.getDocrootName();
    }

    private static String anzeige(String subpath) {
        // Null and empty subpath both mean the domain directory itself. This text feeds the audit
        // entries and the delete notice.
        return subpath == null || subpath.isEmpty() ? "dem Verzeichnis der Domain" : subpath;
    }

    /**
     * The single response shape for a repository. spiegelt and wurzelOrdner are derived by
     * GitService, and webhookAktiv only reports whether a webhook id is stored. The account keys
     * appear only when an account is set.
     */
    private java.util.Map<String, Object> beschreibe(GitRepository r) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("fullName", r.getFullName());
        m.put("cloneUrl", r.getCloneUrl());
        m.put("branch", r.getBranch());
        m.put("targetSubpath", r.getTargetSubpath());
        m.put("privateRepo", r.isPrivateRepo());
        m.put("pullMode", r.getPullMode());
        m.put("schedule", r.getSchedule());
        m.put("discardLocal", r.isDiscardLocal());
        m.put("submodules", r.isSubmodules());
        m.put("restartApp", r.isRestartApp());
        m.put("includePaths", r.getIncludePaths());
        m.put("excludePaths", r.getExcludePaths());
        m.put("spiegelt", GitService.spiegelt(r));
        m.put("wurzelOrdner", GitService.wurzelOrdner(r));
        m.put("enabled", r.isEnabled());
        m.put("lastPull", r.getLastPull());
        m.put("lastCommit", r.getLastCommit());
        m.put("lastCommitMsg", r.getLastCommitMsg());
        m.put("lastStatus", r.getLastStatus());
        m.put("lastError", r.getLastError());
        m.put("webhookAktiv", r.getWebhookId() != null);
        if (r.getAccount() != null) {
            m.put("accountId", r.getAccount().getId());
            m.put("accountLogin", r.getAccount().getLogin());
            m.put("anbieter", GitAnbieterVerzeichnis.anbieter(r.getAccount()).getName());
        }
        return m;
    }
}
