/*
 * Builds a status view of one subscription's repositories by comparing the last commit fetched
 * into the database with the branch head the git host reports now. uebersicht first calls
 * vorbereiten through the Spring proxy, which produces a description row and a matching request
 * for each repository, in the same order. Each request then runs concurrently in frage, and the
 * answers are matched back to the rows by position. All threads share the in-memory answer cache,
 * and abgleich reduces the two commit ids to one of four status strings.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.GitRepositoryRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Stand, den ein Projekt von seinen Quellen mitbekommen hat – und was dort inzwischen liegt.
 *
 *  Je Repository wird die letzte Anlieferung aus {@link GitRepository} (gelesen von
 *  {@link #vorbereiten}) neben den aktuellen Kopf des Branches beim Anbieter gelegt
 *  ({@link #uebersicht}).
 *
 *  <p>Die Datenbank wird nur in {@link #vorbereiten} gelesen, in einer kurzen lesenden
 *  Transaktion. Die Anfragen an die Anbieter ({@link #frage}) laufen erst danach, je auf einem
 *  eigenen virtuellen Thread, ohne offene Verbindung.
 *
 *  <p>Antworten werden für {@link #FRISCH} gemerkt und mit allen geteilt, die dasselbe
 *  Konto, Repository und denselben Branch abfragen. Auch Fehler werden so lange gemerkt. */
@Service
public class GitUebersicht {

    private static final Logger log = LoggerFactory.getLogger(GitUebersicht.class);

    /// Wie lange eine gemerkte Antwort gilt.
    static final Duration FRISCH = Duration.ofSeconds(60);

    /// Ab so vielen gemerkten Antworten werden die abgelaufenen entfernt.
    private static final int MERKGRENZE = 1000;

    /**
     * Possible values of the "abgleich" key in each row; abgleich returns exactly one of them.
     */
    public static final String AKTUELL = "AKTUELL";
    public static final String VERALTET = "VERALTET";
    public static final String NIE_GEHOLT = "NIE_GEHOLT";
    public static final String UNBEKANNT = "UNBEKANNT";

    private final GitRepositoryRepository repos;
    private final SubscriptionService subService;
    private final GitAccounts accounts;
    private final GitAnbieterVerzeichnis verzeichnis;
    private final GitAnbieterService anbieterService;
    private final ObjectProvider<GitUebersicht> self;

    /// Gemerkte Antworten je Konto, Repository und Branch; nur in diesem Prozess.
    private final Map<String, Gemerkt> gemerkt = new ConcurrentHashMap<>();

    public GitUebersicht(GitRepositoryRepository repos, SubscriptionService subService,
                         GitAccounts accounts, GitAnbieterVerzeichnis verzeichnis,
                         GitAnbieterService anbieterService, ObjectProvider<GitUebersicht> self) {
        this.repos = repos; this.subService = subService; this.accounts = accounts;
        this.verzeichnis = verzeichnis; this.anbieterService = anbieterService; this.self = self;
    }

    /// Was ein Anbieter antwortete: der Kopf oder der Satz, warum nicht.
    private record Antwort(GitAnbieterClient.Kopf kopf, String fehler) {}

    /// Eine Antwort, und bis wann sie gilt.
    private record Gemerkt(Antwort antwort, Instant bis) {}

    /// Alles, was eine Anfrage beim Anbieter braucht, schon aus der Datenbank gelesen.
    record Auftrag(String schluessel, String fullName, String branch,
                   String token, String zugangsFehler, GitAnbieter anbieter) {}

    /**
     * Both lists are filled in the same loop, so index i in zeilen and auftraege always describes
     * the same repository; uebersicht depends on this pairing.
     */
    record Vorbereitung(List<Map<String, Object>> zeilen, List<Auftrag> auftraege) {}

    /// Liest die Repositories des Abonnements samt Token und Anbieter in einer lesenden Transaktion.
    @Transactional(readOnly = true)
    public Vorbereitung vorbereiten(long subscriptionId) {
        // Repositories are selected by the id of the subscription returned here, not directly by
        // the argument.
        Subscription sub = subService.requireVisible(subscriptionId);
        List<Map<String, Object>> zeilen = new ArrayList<>();
        List<Auftrag> auftraege = new ArrayList<>();
        for (GitRepository r : repos.findBySubscription(sub.getId())) {
            zeilen.add(beschreibe(r));
            GitAccount konto = r.getAccount();
            String token = null;
            String zugangsFehler = null;
            // Without an account no token is requested, so the host is later queried with a null
            // token; a failed token lookup is kept as a message that frage returns instead of
            // contacting the host.
            if (konto != null) {
                try { token = accounts.token(konto); }
                catch (KastraException e) { zugangsFehler = e.getMessage(); }
            }
            // Ohne Konto wird der Anbieter über die Clone-Adresse gesucht.
            GitAnbieter anbieter = konto != null
                    ? GitAnbieterVerzeichnis.anbieter(konto)
                    : anbieterService.fuerAdresse(r.getCloneUrl())
                                     .map(a -> Hibernate.unproxy(a, GitAnbieter.class)).orElse(null);
            // The cache key joins account id, full name and branch, e.g. account 7, "team/site",
            // "main" gives "7|team/site|main"; a repository without an account uses "-" followed
            // by its clone address as prefix, so repositories on different hosts never share a key.
            auftraege.add(new Auftrag(
                    (konto == null ? "-" + r.getCloneUrl() : konto.getId()) + "|" + r.getFullName() + "|" + r.getBranch(),
                    r.getFullName(), r.getBranch(), token, zugangsFehler, anbieter));
        }
        return new Vorbereitung(zeilen, auftraege);
    }

    /** Je Repository die letzte Anlieferung neben dem aktuellen Kopf beim Anbieter. Die Vorbereitung
     *  läuft über den Proxy, damit ihre Transaktion gilt und vor den Anfragen endet. */
    public Map<String, Object> uebersicht(long subscriptionId) {
        // This call returns, and its transaction ends, before any thread starts, so no database
        // connection stays open during the network requests.
        Vorbereitung v = self.getObject().vorbereiten(subscriptionId);

        // Alle Anfragen gleichzeitig; was scheitert, wird zur Zeile mit Fehlermeldung.
        List<Antwort> antworten = new ArrayList<>();
        // Closing the executor at the end of this block waits for all submitted tasks; every
        // request gets its own virtual thread, with no limit on their number.
        try (ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Future<Antwort>> offen = new ArrayList<>();
            for (Auftrag a : v.auftraege()) offen.add(pool.submit(() -> frage(a)));
            // Futures are read in submission order, and every branch adds exactly one answer, so
            // antworten stays index-aligned with auftraege even when requests finish out of order
            // or fail.
            for (Future<Antwort> f : offen) {
                try { antworten.add(f.get()); }
                catch (InterruptedException e) {
                    // Restores the interrupt flag cleared by the exception, so the caller can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    antworten.add(new Antwort(null, "Die Abfrage wurde abgebrochen."));
                }
                catch (Exception e) { antworten.add(new Antwort(null, String.valueOf(e.getMessage()))); }
            }
        }

        List<Map<String, Object>> zeilen = new ArrayList<>();
        for (int i = 0; i < v.zeilen().size(); i++) {
            // Copies the prepared row so the comparison fields are added after the description
            // keys without changing the prepared data.
            Map<String, Object> m = new LinkedHashMap<>(v.zeilen().get(i));
            Antwort a = antworten.get(i);
            GitAnbieterClient.Kopf kopf = a.kopf();
            m.put("entfernterCommit", kopf == null ? null : kopf.sha());
            m.put("entfernteMeldung", kopf == null ? null : kopf.meldung());
            m.put("entferntAm", kopf == null ? null : kopf.zeitpunkt());
            // A missing remote head gives UNBEKANNT unless lastCommit is empty, in which case
            // NIE_GEHOLT takes precedence.
            m.put("abgleich", abgleich((String) m.get("lastCommit"), kopf == null ? null : kopf.sha()));
            m.put("abgleichFehler", a.fehler());
            zeilen.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("repositories", zeilen);
        // The time of this call; cached answers in the rows can be up to FRISCH older.
        out.put("geprueftAm", Instant.now());
        return out;
    }

    /** Fragt den Anbieter nach dem Kopf des Branches, oder nimmt eine noch gültige gemerkte Antwort. */
    private Antwort frage(Auftrag a) {
        // Neither this answer nor the access error below is cached; both are rebuilt on every
        // call.
        if (a.anbieter() == null)
            return new Antwort(null, "Das Repository liegt bei keinem eingetragenen Anbieter; "
                    + "sein Stand lässt sich hier nicht abgleichen.");
        String name = a.anbieter().getName();
        if (a.zugangsFehler() != null) return new Antwort(null, a.zugangsFehler()); // ohne Token gar nicht erst fragen
        Instant jetzt = Instant.now();
        Gemerkt g = gemerkt.get(a.schluessel());
        // A cached answer counts only while bis is strictly after now. Two threads that miss the
        // same key at the same time both ask the host, and the later put wins.
        if (g != null && g.bis().isAfter(jetzt)) return g.antwort();

        Antwort antwort;
        try {
            // A null head means the host does not know the branch; the message then adds a hint
            // about private repositories only when no token was available.
            GitAnbieterClient.Kopf kopf = verzeichnis.client(a.anbieter())
                    .branchKopf(a.anbieter(), a.token(), a.fullName(), a.branch());
            antwort = kopf != null ? new Antwort(kopf, null)
                    : new Antwort(null, name + " kennt den Branch " + a.branch()
                            + " von " + a.fullName() + " nicht"
                            + (a.token() == null ? " – oder das Repository ist privat und hat kein Konto." : "."));
        } catch (KastraException e) {
            // The exception's hint, when present, is appended to its message.
            antwort = new Antwort(null, e.hint() == null ? e.getMessage() : e.getMessage() + " " + e.hint());
        } catch (RuntimeException e) {
            // Other runtime failures are logged in full, but the row shows only a generic sentence
            // naming the host.
            log.warn("Stand von {} bei {} nicht lesbar: {}", a.fullName(), name, e.toString());
            antwort = new Antwort(null, "Der Stand bei " + name + " war nicht lesbar.");
        }

        // Abgelaufene Einträge erst entfernen, wenn der Puffer groß geworden ist.
        if (gemerkt.size() > MERKGRENZE)
            gemerkt.values().removeIf(alt -> !alt.bis().isAfter(jetzt));
        // Successes and errors alike are kept for FRISCH, counted from jetzt before the request,
        // e.g. a request started at 12:00:00 stays cached until 12:01:00. Pruning above MERKGRENZE
        // removes only expired entries, so the map can stay larger than the limit.
        gemerkt.put(a.schluessel(), new Gemerkt(antwort, jetzt.plus(FRISCH)));
        return antwort;
    }

    /** Vergleicht den zuletzt geholten Commit mit dem entfernten; gekürzte SHAs gelten als gleich,
     *  wenn der eine mit dem anderen beginnt. */
    static String abgleich(String geholt, String entfernt) {
        // Checked first, so when both ids are missing the result is NIE_GEHOLT.
        if (geholt == null || geholt.isBlank()) return NIE_GEHOLT;
        if (entfernt == null || entfernt.isBlank()) return UNBEKANNT;
        String a = geholt.trim().toLowerCase();
        String b = entfernt.trim().toLowerCase();
        // Case and surrounding spaces are ignored, and a prefix in either direction matches:
        // "ABC1234" and "abc1234def" give AKTUELL, while "abc" and "abd9" give VERALTET.
        return a.startsWith(b) || b.startsWith(a) ? AKTUELL : VERALTET;
    }

    /** Ob die Clone-Adresse auf github.com zeigt. */
    static boolean istGithub(String cloneUrl) {
        return cloneUrl != null && cloneUrl.startsWith("https://github.com/");
    }

    /**
     * Called inside the read-only transaction of vorbereiten, so vhost and account can still be
     * loaded. The "anbieter" field comes only from the account, so it is null for repositories
     * without an account even when frage finds a host through the clone address.
     */
    private static Map<String, Object> beschreibe(GitRepository r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("vhostId", r.getVhost().getId());
        m.put("domain", r.getVhost().getHostname());
        m.put("fullName", r.getFullName());
        m.put("branch", r.getBranch());
        m.put("targetSubpath", r.getTargetSubpath());
        m.put("privateRepo", r.isPrivateRepo());
        m.put("pullMode", r.getPullMode());
        m.put("schedule", r.getSchedule());
        m.put("webhookAktiv", r.getWebhookId() != null);
        m.put("enabled", r.isEnabled());
        m.put("accountLogin", r.getAccount() == null ? null : r.getAccount().getLogin());
        m.put("anbieter", r.getAccount() == null ? null
                : GitAnbieterVerzeichnis.anbieter(r.getAccount()).getName());
        m.put("lastStatus", r.getLastStatus());
        m.put("lastError", r.getLastError());
        m.put("lastPull", r.getLastPull());
        m.put("lastCommit", r.getLastCommit());
        m.put("lastCommitMsg", r.getLastCommitMsg());
        return m;
    }
}
