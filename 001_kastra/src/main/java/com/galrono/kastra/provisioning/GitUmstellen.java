/*
 * Moves stored Git repositories from their current account onto a chosen target account, either
 * all visible repositories of one source account or a single repository. Each request first builds
 * a snapshot of candidates with the target's login, provider and token inside a read-only
 * transaction. Every candidate is then checked against the target provider. The preview stops
 * after these checks. The execution path instead creates the target webhook, rewrites the row in
 * its own transaction, removes the old webhook and may start a fetch job. Calls that need
 * transactions go through the `self` provider rather than `this`, so Spring's proxy applies the
 * annotations.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stellt Repositories auf ein anderes Git-Konto um.
 *
 * Umstellung heißt hier: das bisherige Konto wird abgelöst, das Repository hängt danach allein am Zielkonto.
 *
 * Vorbereiten ist vom Schreiben getrennt. `vorschau` prüft nur: der Name hat die Form Eigentümer/Name,
 * der Ziel-Anbieter kennt das Repository und den Branch. `umstellen` schreibt die Zeile, legt bei Bedarf
 * den Webhook am Ziel an, entfernt den alten und stößt auf Wunsch das Holen an.
 */
@Service
public class GitUmstellen {

    private static final Logger log = LoggerFactory.getLogger(GitUmstellen.class);

    private final GitRepositoryRepository repos;
    private final GitAccounts accounts;
    private final GitService git;
    private final GitAnbieterVerzeichnis verzeichnis;
    private final AccessScope scope;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ObjectProvider<GitUmstellen> self;

    public GitUmstellen(GitRepositoryRepository repos, GitAccounts accounts, GitService git,
                        GitAnbieterVerzeichnis verzeichnis, AccessScope scope, AuditService audit,
                        CurrentUser currentUser, ObjectProvider<GitUmstellen> self) {
        this.repos = repos;
        this.accounts = accounts;
        this.git = git;
        this.verzeichnis = verzeichnis;
        this.scope = scope;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    /**
     * Die Angaben des Dialogs. `zuordnung` ordnet bisherigen Eigentümern (Teil vor dem Schrägstrich) neue zu,
     * `namen` setzt neue Namen je Repository-Id, `repositoryIds` beschränkt die Auswahl.
     * `holen` sagt: nach dem Umstellen das Holen anstoßen.
     */
    public record Anfrage(Long zielKontoId,
                          Map<String, String> zuordnung,
                          Map<Long, String> namen,
                          List<Long> repositoryIds,
                          Boolean holen) {
    }

    /**
     * Target account resolved once per request; its token is reused for every provider call on
     * every candidate.
     */
    public record Ziel(long kontoId, String login, GitAnbieter anbieter, String token) {
    }

    /**
     * Snapshot taken during preparation; `alterName` and `quellKontoId` are compared again in
     * `umstellenEins` to detect changes since then, and `quellToken` stays null when there is no
     * old webhook or the old token could not be read.
     */
    public record Kandidat(long repoId, long vhostId, String domain, String alterName, String neuerName,
                           String branch, String lastCommit,
                           boolean webhook, Long webhookId, Long quellKontoId,
                           GitAnbieter quellAnbieter, String quellToken) {
        /**
         * Bleibt das Repository beim selben Anbieter unter demselben Namen, gilt sein Webhook weiter: er
         * hängt am Repository, nicht am Konto, und ruft mit Slug und Secret dieselbe Adresse. Ein zweiter
         * mit derselben Adresse würde abgelehnt, und das Aufräumen nähme den einzigen weg.
         */
        boolean hookBleibt(GitAnbieter ziel) {
            return webhook && webhookId != null && quellAnbieter != null
                    && quellAnbieter.getId().equals(ziel.getId()) && alterName.equals(neuerName);
        }
    }

    public record Vorbereitet(Ziel ziel, List<Kandidat> kandidaten) {
    }

    // ------------------------------------------------------------- Quelle: das Konto

    public Map<String, Object> vorschauKonto(long quellKontoId, Anfrage anfrage) {
        // Visibility of the source account is checked before the proxied call, and
        // `vorbereitenKonto` checks it again inside its transaction.
        accounts.requireVisible(quellKontoId);
        return vorschau(self.getObject().vorbereitenKonto(quellKontoId, anfrage));
    }

    public Map<String, Object> umstellenKonto(long quellKontoId, Anfrage anfrage) {
        accounts.requireVisible(quellKontoId);
        // A null `holen` counts as false, so no fetch is started unless the flag is explicitly
        // true.
        return ausfuehren(self.getObject().vorbereitenKonto(quellKontoId, anfrage), Boolean.TRUE.equals(anfrage.holen()));
    }

    // ------------------------------------------------------------- Quelle: ein Repository

    public Map<String, Object> vorschauEinzeln(long vhostId, long repoId, Anfrage anfrage) {
        // Single-repository path; visibility is checked both here and inside `vorbereitenEinzeln`.
        git.requireVisible(vhostId, repoId);
        return vorschau(self.getObject().vorbereitenEinzeln(vhostId, repoId, anfrage));
    }

    public Map<String, Object> umstellenEinzeln(long vhostId, long repoId, Anfrage anfrage) {
        git.requireVisible(vhostId, repoId);
        return ausfuehren(self.getObject().vorbereitenEinzeln(vhostId, repoId, anfrage), Boolean.TRUE.equals(anfrage.holen()));
    }

    // ------------------------------------------------------------- Zuordnung

    /**
     * Rechnet einen bisherigen Namen auf das neue Konto.
     *
     * Der Eigentümer vor dem Schrägstrich wird über die Zuordnung ersetzt; fehlt dort ein Eintrag, gilt die
     * Vorgabe, und ohne Vorgabe bleibt der bisherige Eigentümer.
     */
    static String zuordnen(String fullName, Map<String, String> eigentuemer, String vorgabe) {
        // Splits at the first slash only, so in "a/b/c" the owner is "a" and the name is "b/c";
        // without a slash the owner is the empty string and the whole value is the name.
        int strich = fullName.indexOf('/');
        String alt = strich < 0 ? "" : fullName.substring(0, strich);
        String name = strich < 0 ? fullName : fullName.substring(strich + 1);
        // Example: "alice/shop" with mapping {alice: bob} gives "bob/shop". With no entry and
        // default login "carol" it gives "carol/shop". With neither, it stays "alice/shop".
        String neu = eigentuemer == null ? null : eigentuemer.get(alt);
        // A blank mapping entry is treated like a missing one, and the same holds for a blank
        // default.
        if (neu == null || neu.isBlank()) {
            neu = vorgabe != null && !vorgabe.isBlank() ? vorgabe : alt;
        }
        // Only the owner is trimmed; the part after the slash is kept exactly as found.
        return neu.trim() + "/" + name;
    }

    // ------------------------------------------------------------- vorbereiten

    @Transactional(readOnly = true)
    public Vorbereitet vorbereitenKonto(long quellKontoId, Anfrage anfrage) {
        GitAccount quelle = accounts.requireVisible(quellKontoId);
        Ziel ziel = ziel(anfrage);
        // A null or empty id list means every repository of the account; `Set.copyOf` drops
        // duplicate ids and throws on a null element.
        Set<Long> nur = anfrage.repositoryIds() == null ? Set.of() : Set.copyOf(anfrage.repositoryIds());
        List<Kandidat> out = new ArrayList<>();
        for (GitRepository r : repos.findByAccountId(quelle.getId())) {
            // Repositories on vhosts the user may not see are silently left out rather than
            // rejected, so the result can be shorter than the requested id list.
            if (scope.maySee(r.getVhost()) && (nur.isEmpty() || nur.contains(r.getId()))) {
                out.add(kandidat(r, anfrage, ziel));
            }
        }
        return new Vorbereitet(ziel, out);
    }

    @Transactional(readOnly = true)
    public Vorbereitet vorbereitenEinzeln(long vhostId, long repoId, Anfrage anfrage) {
        GitRepository r = git.requireVisible(vhostId, repoId);
        Ziel ziel = ziel(anfrage);
        return new Vorbereitet(ziel, List.of(kandidat(r, anfrage, ziel)));
    }

    private Ziel ziel(Anfrage anfrage) {
        // Ohne Zielkonto ist nichts zu entscheiden.
        if (anfrage.zielKontoId() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es ist kein Zielkonto gewählt. Es wurde nichts umgestellt.")
                    .field("zielKontoId", "Fehlt");
        }
        // The target account must also be visible to the current user; its token is read once here
        // and carried in `Ziel`.
        GitAccount k = accounts.requireVisible(anfrage.zielKontoId());
        return new Ziel(k.getId(), k.getLogin(), GitAnbieterVerzeichnis.anbieter(k), accounts.token(k));
    }

    private Kandidat kandidat(GitRepository r, Anfrage anfrage, Ziel ziel) {
        // An explicit name for this repository id wins over the owner mapping and is only trimmed.
        // Its form is judged later by `pruefe`.
        String neu = anfrage.namen() != null && anfrage.namen().get(r.getId()) != null
                ? anfrage.namen().get(r.getId()).trim()
                : zuordnen(r.getFullName(), anfrage.zuordnung(), ziel.login());
        GitAccount alt = r.getAccount();
        String altToken = null;
        // The old token is only needed to delete an existing webhook, so it is read only when a
        // webhook id is stored.
        if (alt != null && r.getWebhookId() != null) {
            try {
                altToken = accounts.token(alt);
            } catch (KastraException e) {
                // Ohne lesbaren alten Zugang lässt sich der bisherige Webhook nur von Hand entfernen.
                log.debug("Alter Zugang zu {} nicht lesbar: {}", r.getFullName(), e.getMessage());
            }
        }
        // `webhook` is true only for pull mode "webhook". It decides whether a webhook is created
        // at the target, independently of whether an old webhook id exists.
        return new Kandidat(r.getId(), r.getVhost().getId(), r.getVhost().getHostname(), r.getFullName(), neu,
                r.getBranch(), r.getLastCommit(), "webhook".equals(r.getPullMode()), r.getWebhookId(),
                alt == null ? null : alt.getId(), GitAnbieterVerzeichnis.anbieter(alt), altToken);
    }

    // ------------------------------------------------------------- prüfen

    /** Ergebnis der Prüfung eines Kandidaten: Form des Namens, Bestehen, Branch am Ziel. */
    public record Befund(boolean bereit, String code, String meldung,
                         boolean zielGefunden, boolean branchGefunden,
                         GitAnbieterClient.Kopf kopf, String abgleich) {
    }

    /**
     * Checks run in a fixed order: name form, readability at the target, branch present, branch
     * head. Each failing step returns not-ready, and the two found-flags show how far the checks
     * got.
     */
    Befund pruefe(Ziel ziel, Kandidat k) {
        String name = ziel.anbieter().getName();
        try {
            GitService.pruefeFullName(k.neuerName());
        } catch (KastraException e) {
            // A malformed name never reaches the provider; the error code of the validation
            // exception is passed through.
            return new Befund(false, e.code().name(), e.getMessage(), false, false, null, null);
        }
        GitAnbieterClient client = verzeichnis.client(ziel.anbieter());
        List<String> branches;
        try {
            // Listing branches doubles as the existence and permission check for the target
            // repository under the target token.
            branches = client.branches(ziel.anbieter(), ziel.token(), k.neuerName());
        } catch (KastraException e) {
            // Nicht lesbar heißt hier: nicht da oder nicht für dieses Konto.
            return new Befund(false, ErrorCode.GIT_SWITCH_TARGET_MISSING.name(),
                    name + " kennt " + k.neuerName() + " nicht, oder das Zielkonto darf es nicht lesen (" + e.getMessage() + ")",
                    false, false, null, null);
        }
        // The branch must match the candidate's stored branch exactly, compared by
        // `List.contains`.
        if (!branches.contains(k.branch())) {
            return new Befund(false, ErrorCode.GIT_SWITCH_TARGET_MISSING.name(),
                    k.neuerName() + " hat bei " + name + " keinen Branch " + k.branch() + ".",
                    true, false, null, null);
        }
        GitAnbieterClient.Kopf kopf = null;
        try {
            // Der Kopf am Ziel dient nur dem Abgleich; ist er nicht lesbar, bleibt der Kandidat trotzdem bereit.
            kopf = client.branchKopf(ziel.anbieter(), ziel.token(), k.neuerName(), k.branch());
        } catch (KastraException e) {
            log.debug("Kopf von {} nicht lesbar: {}", k.neuerName(), e.getMessage());
        }
        // The last fetched commit is compared with the target head's sha; the head is null when it
        // could not be read.
        String abgleich = GitUebersicht.abgleich(k.lastCommit(), kopf == null ? null : kopf.sha());
        // The three named results get specific messages; any other value gets the generic message
        // that the target state was unreadable.
        String meldung = switch (abgleich) {
            case "AKTUELL" -> "Bereit. Am Ziel liegt derselbe Stand.";
            case "VERALTET" -> "Bereit. Am Ziel liegt ein anderer Stand als der zuletzt geholte; das nächste Holen bringt ihn.";
            case "NIE_GEHOLT" -> "Bereit. Das Repository wurde noch nie geholt.";
            default -> "Bereit. Der Stand am Ziel ließ sich nicht lesen.";
        };
        // A ready result has no error code and carries the head and comparison for the report row.
        return new Befund(true, null, meldung, true, true, kopf, abgleich);
    }

    // ------------------------------------------------------------- vorschau

    public Map<String, Object> vorschau(Vorbereitet v) {
        // The preview runs the same remote checks as execution, but writes nothing and creates no
        // webhooks.
        List<Map<String, Object>> zeilen = new ArrayList<>();
        for (Kandidat k : v.kandidaten()) {
            zeilen.add(zeile(v.ziel(), k, pruefe(v.ziel(), k)));
        }
        return antwort(v, zeilen);
    }

    // ------------------------------------------------------------- ausfuehren

    public Map<String, Object> ausfuehren(Vorbereitet v, boolean holen) {
        // Every candidate is checked again instead of relying on an earlier preview, because the
        // target may have changed in the meantime.
        List<Map<String, Object>> zeilen = new ArrayList<>();
        for (Kandidat k : v.kandidaten()) {
            Befund b = pruefe(v.ziel(), k);
            Map<String, Object> m = zeile(v.ziel(), k, b);
            List<String> hinweise = new ArrayList<>();
            // Every row starts as not switched with an empty hint list. Later steps only upgrade
            // the row or add hints, so a skipped candidate still appears in the answer.
            m.put("umgestellt", false);
            m.put("hinweise", hinweise);
            zeilen.add(m);
            if (!b.bereit()) {
                continue;
            }

            // 1. Der neue Zugriff: die Clone-Adresse beim Ziel.
            GitAnbieter za = v.ziel().anbieter();
            // The clone URL is built from the new name at the target provider. It is validated
            // only inside `umstellenEins`.
            String cloneUrl = verzeichnis.client(za).cloneUrl(za, k.neuerName());

            // 2. Der Webhook am Ziel, mit Slug und Secret des Repository-Eintrags; vorhandene bleiben.
            // Schlägt das Anlegen fehl, wird trotzdem umgestellt, mit einem Hinweis: das Holen geht dann von Hand.
            boolean hookBleibt = k.hookBleibt(za);
            Long neuerHook = hookBleibt ? k.webhookId() : null;
            // Goes through the proxy so the slug and secret are saved in a transactional call
            // before the URL containing them is registered at the provider.
            String[] slugSecret = k.webhook() && !hookBleibt ? self.getObject().webhookDaten(k.repoId()) : null;
            if (slugSecret != null) {
                String basis = verzeichnis.panelUrl();
                // Without a configured panel address no callback URL can be built, so the switch
                // goes ahead without a target webhook.
                if (basis.isBlank()) {
                    hinweise.add("Es ist keine von außen erreichbare Panel-Adresse eingerichtet; am Ziel wurde kein Webhook angelegt.");
                } else {
                    try {
                        // The callback URL is the panel address plus the fixed webhook path plus
                        // the slug; the secret is passed to the provider separately.
                        neuerHook = verzeichnis.client(za).webhookAnlegen(za, v.ziel().token(), k.neuerName(),
                                basis + "/api/v1/git/webhook/" + slugSecret[0], slugSecret[1]);
                    } catch (KastraException e) {
                        // Die Antwort des Anbieters gehört zum Hinweis, damit sich die Ursache finden lässt.
                        String antwort = e.detail() == null || e.detail().isBlank()
                                ? "" : " Antwort von " + za.getName() + ": " + e.detail().strip();
                        hinweise.add("Der Webhook ließ sich bei " + za.getName() + " nicht anlegen ("
                                + e.getMessage() + "). Das Repository wird bis dahin von Hand geholt." + antwort);
                    }
                }
            }

            // 3. Die Zeile. Schlägt das Umlegen fehl, etwa weil sich das Repository seit der Vorschau
            // geändert hat, so bleibt es bei der Quelle. Der eben angelegte Webhook wird dann
            // wieder entfernt, damit keiner in der Luft hängt.
            try {
                // `umstellenEins` runs in a new transaction per repository, so a failure rolls
                // back only this row, and repositories switched earlier in the loop stay
                // committed.
                self.getObject().umstellenEins(k, v.ziel(), cloneUrl, neuerHook);
            } catch (RuntimeException e) {
                log.warn("Repository {} nicht umgestellt: {}", k.alterName(), e.toString());
                m.put("bereit", false);
                // Domain exceptions keep their own code, and any other runtime exception is
                // reported as an internal error.
                m.put("code", e instanceof KastraException ke ? ke.code().name() : ErrorCode.INTERNAL_ERROR.name());
                m.put("meldung", "Das Repository wurde nicht umgestellt: " + e.getMessage());
                if (neuerHook != null && !hookBleibt) {
                    // The target hook created in step 2 is removed again so that no hook points at
                    // a repository that still belongs to the source.
                    verzeichnis.client(za).webhookEntfernen(za, v.ziel().token(), k.neuerName(), neuerHook);
                }
                continue;
            }
            // From here on the row is committed, so later failures only add hints and never undo
            // the switch.
            m.put("umgestellt", true);
            m.put("meldung", "Umgestellt auf " + k.neuerName() + " bei " + za.getName() + ".");

            // 4. Erst jetzt wird am alten Anbieter aufgeräumt. Ohne lesbaren alten Zugang bleibt ein Hinweis.
            if (k.webhookId() != null && !hookBleibt) {
                if (k.quellAnbieter() != null && k.quellToken() != null) {
                    verzeichnis.client(k.quellAnbieter()).webhookEntfernen(k.quellAnbieter(), k.quellToken(), k.alterName(), k.webhookId());
                    hinweise.add("Der bisherige Webhook bei " + k.quellAnbieter().getName() + " ist entfernt.");
                } else {
                    hinweise.add("Den bisherigen Webhook an " + k.alterName() + " bitte beim alten Anbieter von Hand löschen.");
                }
            }

            // 5. Das Holen wird nur angestoßen; die Job-Id steht in der Zeile.
            if (holen) {
                try {
                    // Only the job id is stored. A failure to start the job adds a hint, and the
                    // switch itself stays in place.
                    m.put("jobId", self.getObject().holen(k.repoId()));
                } catch (KastraException e) {
                    hinweise.add("Das Holen ließ sich nicht anstoßen: " + e.getMessage());
                }
            }
        }
        return antwort(v, zeilen);
    }

    /**
     * Slug und Secret des Webhook-Empfangs für diesen Repository-Eintrag; vorhandene bleiben, fehlende
     * werden erzeugt und gespeichert.
     */
    @Transactional
    public String[] webhookDaten(long repoId) {
        // The repository is reloaded by id, so a row deleted since preparation ends in NOT_FOUND.
        GitRepository r = repos.findById(repoId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieses Repository gibt es nicht mehr."));
        // Only missing values are generated, and existing slug and secret are reused unchanged;
        // the row is saved even when nothing was added.
        if (r.getWebhookSlug() == null) {
            r.setWebhookSlug(Hashing.randomToken(24));
        }
        if (r.getWebhookSecret() == null) {
            r.setWebhookSecret(Hashing.randomToken(32));
        }
        repos.save(r);
        return new String[]{r.getWebhookSlug(), r.getWebhookSecret()};
    }

    /**
     * Die eigentliche Umstellung, geprüft gegen die Vorschau.
     *
     * Läuft in eigener Transaktion. Haben sich Name oder Konto des Repositorys seit der Vorschau geändert,
     * wird mit einem Konflikt abgewiesen.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void umstellenEins(Kandidat k, Ziel ziel, String cloneUrl, Long neuerHook) {
        // The row is read fresh in this transaction, and the snapshot from preparation is only
        // used for comparison.
        GitRepository r = repos.findById(k.repoId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieses Repository gibt es nicht mehr."));
        // The current account id, or null when the repository has no account.
        Long jetzt = r.getAccount() == null ? null : r.getAccount().getId();
        // Conflict if the full name differs or the account changed. Both null counts as unchanged.
        // Example: the snapshot saw account 7 and the row now has 9, so CONFLICT is thrown and
        // nothing is written.
        if (!r.getFullName().equals(k.alterName())
                || (jetzt == null ? k.quellKontoId() != null : !jetzt.equals(k.quellKontoId()))) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Das Repository wurde seit der Vorschau geändert. Es wurde nicht umgestellt.");
        }
        // The target account is checked for visibility again and loaded here, because the `Ziel`
        // record only carries its id.
        GitAccount zielKonto = accounts.requireVisible(ziel.kontoId());
        // The old login is captured before `setAccount` replaces it, so the audit text can show
        // both accounts.
        String altKonto = r.getAccount() == null ? "ohne Konto" : r.getAccount().getLogin();
        r.setAccount(zielKonto);
        // Name and clone URL are validated again before writing. A rejection throws and rolls back
        // this transaction.
        r.setFullName(GitService.pruefeFullName(k.neuerName()));
        r.setCloneUrl(GitService.pruefeCloneUrl(cloneUrl));
        // The stored hook id is replaced by the new target hook, or set to null when none was
        // created; the old id lives on only in the candidate.
        r.setWebhookId(neuerHook);
        repos.save(r);
        // The audit entry is written inside the same transaction and records old name and account,
        // new name, target login and provider.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GIT_REPO_SWITCH", "vhost",
                String.valueOf(k.vhostId()), "OK",
                k.alterName() + " (" + altKonto + ") -> " + k.neuerName() + " (" + zielKonto.getLogin() + " bei " + ziel.anbieter().getName() + ")");
    }

    /** Stößt das Holen des Repositorys an und gibt die Job-Id zurück. */
    @Transactional
    public long holen(long repoId) {
        // Loaded fresh by id, so the fetch uses the name and clone URL committed by the switch.
        GitRepository r = repos.findById(repoId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieses Repository gibt es nicht mehr."));
        return git.sync(r, "Repository " + r.getFullName() + " holen (Quelle umgestellt)");
    }

    // ------------------------------------------------------------- Bericht

    private static Map<String, Object> zeile(Ziel ziel, Kandidat k, Befund b) {
        // A `LinkedHashMap` keeps the keys in insertion order, so every row has a stable field
        // order in the response.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", k.repoId());
        m.put("vhostId", k.vhostId());
        m.put("domain", k.domain());
        m.put("alt", k.alterName());
        m.put("neu", k.neuerName());
        m.put("branch", k.branch());
        m.put("bereit", b.bereit());
        m.put("code", b.code());
        m.put("meldung", b.meldung());
        m.put("zielGefunden", b.zielGefunden());
        m.put("branchGefunden", b.branchGefunden());
        // Der Abgleich des Zielkopfs mit dem zuletzt geholten Stand.
        m.put("geholterCommit", k.lastCommit());
        m.put("entfernterCommit", b.kopf() == null ? null : b.kopf().sha());
        m.put("entfernteMeldung", b.kopf() == null ? null : b.kopf().meldung());
        m.put("abgleich", b.abgleich());
        // Was mit den Webhooks am Ziel und an der Quelle geschieht.
        boolean bleibt = k.hookBleibt(ziel.anbieter());
        m.put("webhookNeu", bleibt ? "bleibt" : k.webhook() ? "anlegen" : "keiner");
        // "entfernen" is predicted from the token alone. Execution also needs the old provider to
        // be non-null and otherwise falls back to a manual-removal hint.
        m.put("webhookAlt", k.webhookId() == null ? "keiner" : bleibt ? "bleibt"
                : k.quellToken() != null ? "entfernen" : "vonHand");
        return m;
    }

    /**
     * Wraps the target summary and the rows; with no candidates the answer still names the target,
     * with an empty repository list.
     */
    private static Map<String, Object> antwort(Vorbereitet v, List<Map<String, Object>> zeilen) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> z = new LinkedHashMap<>();
        z.put("kontoId", v.ziel().kontoId());
        z.put("login", v.ziel().login());
        z.put("anbieter", v.ziel().anbieter().getName());
        out.put("ziel", z);
        out.put("repositories", zeilen);
        return out;
    }
}
