/*
 * Keeps the mail archives: settings per mail domain and the installation-wide defaults, taking
 * over the node's journal, locks, deletion after the retention period, extension, checks,
 * dissolving, and the descriptions the archive view shows.
 *
 * The mails themselves stay on the node (/var/lib/kastra/mailarchiv). The node's archive service
 * numbers every copy per archive (nr = 1, 2, ...) and writes a journal line with the day, the
 * file's SHA-256 and a chain value: kette(nr) = sha256hex(kette(nr-1) + "\n" + nr + "\n" + tag +
 * "\n" + sha256), starting from "". abholen takes the lines after abgeholtNr over into
 * mail_archiv_eintrag, recomputes the chain from letzteKette and records the chain value at the end
 * of each day in mail_archiv_tag; pruefen lets the node check files and chain and compares its day
 * list with those rows. A deletion removes the file on the node and the headers in the control
 * plane, but keeps the row with number, time, checksum and chain as proof. Node calls run outside
 * database transactions; the database steps around them use TransactionTemplates. Calls from the
 * archive view need the right to manage the archive (the customer's scope); the scheduled runs
 * (abholen every five minutes, checks and deletions nightly) only on the leading instance.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailArchivEintrag;
import com.galrono.kastra.domain.MailArchivLoeschung;
import com.galrono.kastra.domain.MailArchivPruefung;
import com.galrono.kastra.domain.MailArchivRecht;
import com.galrono.kastra.domain.MailArchivSperre;
import com.galrono.kastra.domain.MailArchivTag;
import com.galrono.kastra.domain.MailArchivVorgabe;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MailArchivEintragRepository;
import com.galrono.kastra.repo.MailArchivLoeschungRepository;
import com.galrono.kastra.repo.MailArchivPruefungRepository;
import com.galrono.kastra.repo.MailArchivRechtRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailArchivSperreRepository;
import com.galrono.kastra.repo.MailArchivTagRepository;
import com.galrono.kastra.repo.MailArchivVorgabeRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import jakarta.persistence.EntityManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Das Mail-Archiv selbst: Einstellungen, Abholen, Sperren, Löschen, Verlängern, Prüfen,
 * Auflösen und die Nachweise.
 */
@Service
public class MailArchivService {

    /**
     * Only the scheduled runs write to this logger, once for each archive whose fetch or night run
     * threw. The error is logged and the loop goes on with the next archive.
     */
    private static final Logger log = LoggerFactory.getLogger(MailArchivService.class);
    /**
     * One shared mapper does three jobs: it parses node payloads in json, it writes the findings
     * of a check in alsJson, and it reads them back in ausJson.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** So viele Journalzeilen holt ein Aufruf, so viele Mails löscht ein Durchgang. */
    private static final int STAPEL = 500;
    /** So viele Befunde hält eine Prüfung fest. */
    private static final int BEFUNDE_MAX = 100;
    private static final Pattern ADRESSE = Pattern.compile("^[^@\\s]+@[^@\\s]+$");
    /**
     * These are the only accepted values for umfang in einstellen. The input is trimmed and
     * lowercased before it is compared against them.
     */
    private static final Set<String> UMFAENGE =
            Set.of(MailArchiv.UMFANG_AUS, MailArchiv.UMFANG_DOMAIN, MailArchiv.UMFANG_AUSWAHL);

    /** Einstellungen eines Archivs; leere Fristangaben heißen "wie die Vorgabe". */
    public record Einstellung(String umfang, Integer fristJahre, String fristbeginn, String loeschen,
                              Integer vorankuendigungTage, Boolean spam, List<Long> postfaecher) {}

    /** Änderung der Vorgabe; leere Angaben bleiben, wie sie sind. */
    public record VorgabeAenderung(Integer fristJahre, String fristbeginn, String loeschen,
                                   Integer vorankuendigungTage, Boolean spam, Integer pruefungTage,
                                   Integer stauMinuten) {}

    /** Was für ein Archiv gilt: eigene Angaben, sonst die Vorgabe. */
    private record Regeln(int fristJahre, String fristbeginn, String loeschen, int vorankuendigungTage,
                          boolean spam, int pruefungTage, int stauMinuten) {}

    /** Ergebnis eines Abholens. */
    public record Abholung(int neu, int stauMinuten) {}

    /**
     * Snapshot of where fetching resumes, read in a read-only transaction before the node is
     * called. No entity is held across the node call this way.
     */
    private record Stand(long serverId, String hostname, String domainName, long abgeholtNr, String letzteKette) {}

    /**
     * The due entries and their node, read together. The node command and the later database
     * marking then work on the same list of numbers.
     */
    private record Faellig(long serverId, List<MailArchivEintrag> eintraege) {}

    /**
     * The control plane's side of a check, read before the node call. geloescht is not compared
     * with the node; it only goes into the saved check row.
     */
    private record Soll(long serverId, String domainName, long abgeholtNr, String letzteKette,
                        List<MailArchivTag> tage, long nachrichten, long geloescht) {}

    private final MailArchivRepository archive;
    private final MailArchivEintragRepository eintraege;
    private final MailArchivSperreRepository sperren;
    private final MailArchivLoeschungRepository loeschungen;
    private final MailArchivPruefungRepository pruefungen;
    private final MailArchivTagRepository tage;
    private final MailArchivVorgabeRepository vorgaben;
    private final MailArchivRechtRepository rechte;
    private final MailDomainRepository domains;
    private final ApplyService apply;
    private final AlertService alerts;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final Leadership leadership;
    private final EntityManager em;
    /**
     * Read-write template for the database steps that follow a node call. Each step commits on its
     * own, so no transaction stays open while a node command runs.
     */
    private final TransactionTemplate tx;
    /**
     * Read-only template for the snapshots and permission checks taken before node calls.
     */
    private final TransactionTemplate lesen;

    public MailArchivService(MailArchivRepository archive, MailArchivEintragRepository eintraege,
                             MailArchivSperreRepository sperren, MailArchivLoeschungRepository loeschungen,
                             MailArchivPruefungRepository pruefungen, MailArchivTagRepository tage,
                             MailArchivVorgabeRepository vorgaben, MailArchivRechtRepository rechte,
                             MailDomainRepository domains, ApplyService apply, AlertService alerts,
                             AuditService audit, CurrentUser currentUser, AccessScope scope,
                             Leadership leadership, EntityManager em,
                             PlatformTransactionManager transactions) {
        this.archive = archive;
        this.eintraege = eintraege;
        this.sperren = sperren;
        this.loeschungen = loeschungen;
        this.pruefungen = pruefungen;
        this.tage = tage;
        this.vorgaben = vorgaben;
        this.rechte = rechte;
        this.domains = domains;
        this.apply = apply;
        this.alerts = alerts;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
        this.leadership = leadership;
        this.em = em;
        // Both templates share one transaction manager. Only lesen is switched to read-only, so
        // any write belongs in tx.
        this.tx = new TransactionTemplate(transactions);
        this.lesen = new TransactionTemplate(transactions);
        this.lesen.setReadOnly(true);
    }

    // ===== Beschreibung =============================================================

    /** Das Archiv mit seinen Regeln und Zahlen, wie die Ansicht es zeigt. */
    @Transactional(readOnly = true)
    public Map<String, Object> beschreibung(MailArchiv archiv) {
        // The archive is reloaded by id inside this transaction, so all values come from the
        // current row. Only the id of the passed object is used.
        MailArchiv a = requireArchiv(archiv.getId());
        // Per-archive values win; anything left empty falls back to the installation-wide default.
        Regeln r = regeln(a);
        long id = a.getId();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("domainName", a.getDomainName());
        // An archive may have no mail domain link; that case shows as null instead of failing.
        m.put("mailDomainId", a.getMailDomain() == null ? null : a.getMailDomain().getId());
        m.put("kunde", a.getCustomer().getName());
        m.put("node", a.getServer().getHostname());
        m.put("umfang", a.getUmfang());
        m.put("erfasst", a.isErfasst());
        m.put("erfasstSeit", a.getErfasstSeit());
        m.put("ruhtSeit", a.getRuhtSeit());
        m.put("fristJahre", r.fristJahre());
        m.put("fristbeginn", r.fristbeginn());
        m.put("loeschen", r.loeschen());
        m.put("vorankuendigungTage", r.vorankuendigungTage());
        m.put("spam", r.spam());
        // Deleted entries keep their row as proof, so only rows without geloeschtAm count as
        // stored mails.
        m.put("nachrichten", eintraege.countByArchivIdAndGeloeschtAmIsNull(id));
        m.put("groesse", eintraege.groesse(id));
        m.put("letzterEingang", eintraege.letzterEingang(id));
        m.put("naechstesFristende", eintraege.naechstesFristende(id));
        // Counted against today's date in the archive view's time zone, the same zone fristende
        // uses.
        m.put("faellig", eintraege.faelligeZahl(id, heute()));
        m.put("gesperrt", eintraege.gesperrteZahl(id));
        m.put("abgeholtNr", a.getAbgeholtNr());
        m.put("abgeholtTag", a.getAbgeholtTag());
        m.put("abgeholtAm", a.getAbgeholtAm());
        // The latest check is the one with the highest id.
        m.put("letztePruefung", pruefungen.findFirstByArchivIdOrderByIdDesc(id).map(MailArchivService::pruefungZeile)
                .orElse(null));
        // The view only learns whether a backup password is set, never its value.
        m.put("sicherung", a.getSicherungKennwort() != null && !a.getSicherungKennwort().isEmpty());
        m.put("angelegtAm", a.getAngelegtAm());
        return m;
    }

    // ===== Sperren ==================================================================

    @Transactional(readOnly = true)
    public List<MailArchivSperre> sperrenVon(long id) {
        // Returned newest first, lifted locks included.
        return sperren.findByArchivIdOrderByIdDesc(id);
    }

    /**
     * Setzt eine Sperre: Mails im Zeitraum (beide Grenzen einschließlich, offen wenn leer) und,
     * wenn angegeben, mit dieser Adresse als Absender oder Empfänger werden nicht gelöscht.
     */
    @Transactional
    public MailArchivSperre sperreSetzen(long id, String grund, LocalDate von, LocalDate bis, String adresse) {
        // The permission check comes before any validation, so someone without the right gets
        // FORBIDDEN even for invalid input.
        MailArchiv a = requireArchiv(id);
        verwalter(a);
        // A null reason is treated as empty and therefore rejected. The 1000-character limit
        // applies to the trimmed text.
        String g = grund == null ? "" : grund.trim();
        if (g.isEmpty() || g.length() > 1000) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Eine Sperre braucht einen Grund mit höchstens 1000 Zeichen. Es wurde nichts gesperrt.")
                    .field("grund", "fehlt oder zu lang");
        }
        // The range is rejected only when both bounds are given and reversed. A missing bound
        // leaves that side open, and von equal to bis makes a one-day lock.
        if (von != null && bis != null && von.isAfter(bis)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Zeitraum endet vor seinem Beginn. Es wurde nichts gesperrt.");
        }
        // A blank address becomes null, which puts every mail in the period under the lock.
        // Otherwise the address is lowercased with Locale.ROOT, matching how uebernehmen stores
        // senders and recipients.
        String adr = adresse == null || adresse.isBlank() ? null : adresse.trim().toLowerCase(Locale.ROOT);
        // The length is checked before the pattern. Anything over 320 characters is refused even
        // if it would match.
        if (adr != null && (adr.length() > 320 || !ADRESSE.matcher(adr).matches())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Adresse der Sperre ist keine Mail-Adresse. Es wurde nichts gesperrt.")
                    .field("adresse", "ungültig");
        }
        MailArchivSperre s = new MailArchivSperre();
        s.setArchivId(id);
        s.setGrund(g);
        s.setVon(von);
        s.setBis(bis);
        s.setAdresse(adr);
        // The setter is recorded by user name, or by the name CurrentUser gives when no user is
        // signed in.
        s.setGesetztVon(currentUser.usernameOrSystem());
        s = sperren.save(s);
        // The audit text writes "offen" for each missing bound, so the stored range reads in full.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ARCHIV_SPERRE",
                "mail_archiv", String.valueOf(id), "OK", a.getDomainName() + ": " + g
                        + " (" + (von == null ? "offen" : von) + " bis " + (bis == null ? "offen" : bis)
                        + (adr == null ? "" : ", " + adr) + ")");
        return s;
    }

    @Transactional
    public void sperreAufheben(long id, long sperreId) {
        MailArchiv a = requireArchiv(id);
        verwalter(a);
        // A lock belonging to another archive gets the same NOT_FOUND as a lock that does not
        // exist. The archive in the path must own the lock.
        MailArchivSperre s = sperren.findById(sperreId)
                .filter(x -> x.getArchivId().equals(id))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diese Sperre gibt es in diesem Archiv nicht."));
        // Lifting an already lifted lock is a no-op. It keeps the first lifter and time and writes
        // no second audit entry.
        if (s.getAufgehobenAm() != null) {
            return;
        }
        // The lock is a managed entity inside this transaction, so the changes are written at
        // commit without a save call.
        s.setAufgehobenVon(currentUser.usernameOrSystem());
        s.setAufgehobenAm(Instant.now());
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ARCHIV_SPERRE_AUFGEHOBEN",
                "mail_archiv", String.valueOf(id), "OK", a.getDomainName() + ": " + s.getGrund());
    }

    // ===== Löschen und Verlängern ===================================================

    /**
     * Löscht, was seine Frist überschritten hat und unter keiner Sperre steht, und gibt die Zahl
     * der gelöschten Mails zurück. Von Hand ist das auch die Freigabe im Modus "freigabe".
     */
    public long loeschenFaellige(long id, String ausgeloest) {
        // The right is checked in its own short read-only transaction. loeschen then runs with no
        // transaction around it, so the node calls stay outside the database. The night run calls
        // loeschen directly and skips this check.
        lesen.executeWithoutResult(s -> verwalter(requireArchiv(id)));
        return loeschen(id, ausgeloest);
    }

    private long loeschen(long id, String ausgeloest) {
        // The trigger text is extended with the signed-in user when there is one. For example,
        // "zeitplan" stays as it is in a scheduled run, while a manual call by user u reads
        // "<ausgeloest> durch u".
        String wer = currentUser.find().map(u -> ausgeloest + " durch " + u.getUsername()).orElse(ausgeloest);
        long gesamt = 0;
        // Deletes in batches of STAPEL. Each batch is node first, then database, so a node failure
        // stops the run with earlier batches already committed and the failed batch untouched.
        while (true) {
            // Both the server and the due list are read again each round, in a fresh read-only
            // transaction.
            Faellig f = lesen.execute(s -> new Faellig(requireArchiv(id).getServer().getId(),
                    eintraege.faellige(id, heute(), STAPEL)));
            if (f.eintraege().isEmpty()) {
                break;
            }
            // The node is told which files to remove as "tag/nr" pairs joined by commas. Entries
            // 17 and 18 of day T, for example, give "T/17,T/18". If this call throws, nothing of
            // this batch is marked.
            apply.run(f.serverId(), CommandType.COMMAND_MAIL_ARCHIV_LOESCHEN,
                    Map.of("archiv", String.valueOf(id), "mails", f.eintraege().stream()
                            .map(e -> e.getTag() + "/" + e.getNr()).collect(Collectors.joining(","))), 600);
            // The marking, the removal of address links and the deletion receipt commit together,
            // so a receipt exists exactly when its rows are marked.
            Long n = tx.execute(s -> {
                List<Long> nummern = f.eintraege().stream().map(MailArchivEintrag::getNr).toList();
                // The receipt counts the rows the repository actually marked, which can be fewer
                // than the batch size. The total adds up these counts.
                int markiert = eintraege.alsGeloeschtMarkieren(id, nummern);
                eintraege.bezuegeEntfernen(id, nummern);
                MailArchivLoeschung l = new MailArchivLoeschung();
                l.setArchivId(id);
                l.setAnzahl(markiert);
                // The batch is never empty here, because an empty list ended the loop above. So
                // min and max always find a value, and the receipt spans the earliest to the
                // latest reception time.
                l.setErsteZeit(f.eintraege().stream().map(MailArchivEintrag::getZeit).min(Instant::compareTo).orElse(null));
                l.setLetzteZeit(f.eintraege().stream().map(MailArchivEintrag::getZeit).max(Instant::compareTo).orElse(null));
                // The reason names the latest retention end in the batch. Every mail in it had
                // reached its end by that day.
                l.setGrund("Aufbewahrungsfrist abgelaufen (Fristende spätestens "
                        + f.eintraege().stream().map(MailArchivEintrag::getAufbewahrenBis)
                                .max(LocalDate::compareTo).orElse(null) + ")");
                l.setAusgeloest(wer);
                loeschungen.save(l);
                return (long) markiert;
            });
            gesamt += n;
            // A short batch means nothing more is due. With 1200 due mails the rounds take 500,
            // 500 and 200. With exactly 500, one more query returns empty and ends the loop.
            if (f.eintraege().size() < STAPEL) {
                break;
            }
        }
        // One audit entry covers the whole run, written only when something was deleted.
        if (gesamt > 0) {
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ARCHIV_LOESCHUNG",
                    "mail_archiv", String.valueOf(id), "OK", gesamt + " Mails gelöscht (" + wer + ")");
        }
        return gesamt;
    }

    /** Verlängert die Frist einzelner Mails bis {@code bis}; kürzer wird keine. */
    @Transactional
    public int verlaengern(long id, List<Long> nummern, LocalDate bis) {
        MailArchiv a = requireArchiv(id);
        verwalter(a);
        // A null or empty selection is refused before the repository is called.
        if (nummern == null || nummern.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Es ist keine Mail ausgewählt. Es wurde nichts verlängert.");
        }
        // The new end must lie strictly after today, so today itself is refused.
        if (bis == null || !bis.isAfter(heute())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Das neue Fristende muss in der Zukunft liegen. Es wurde nichts verlängert.");
        }
        // The repository decides which of the selected mails change. The audit shows its count
        // next to the number selected, for example "3 von 5".
        int n = eintraege.einzelnVerlaengern(id, nummern, bis);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ARCHIV_VERLAENGERT",
                "mail_archiv", String.valueOf(id), "OK",
                a.getDomainName() + ": " + n + " von " + nummern.size() + " Mails bis " + bis);
        return n;
    }

    // ===== Abholen ==================================================================

    /**
     * Übernimmt die neuen Journalzeilen des Nodes. Zeilen, die nicht an die bisherige Kette
     * anschließen, werden trotzdem übernommen und als MAIL_ARCHIV_VERAENDERT gemeldet.
     */
    public Abholung abholen(long id) {
        // No permission check here. Callers are the scheduled fetch and aufloesen, which checks
        // first.
        int neu = 0;
        int stau = 0;
        while (true) {
            // Reread each round, so the next request starts after the number the previous round
            // committed.
            Stand st = lesen.execute(s -> stand(id));
            // Asks for at most STAPEL lines after the last number taken over.
            JsonNode antwort = json(apply.run(st.serverId(), CommandType.COMMAND_MAIL_ARCHIV_JOURNAL,
                    Map.of("archiv", String.valueOf(id), "ab", String.valueOf(st.abgeholtNr()),
                            "max", String.valueOf(STAPEL)), 300));
            // Only the latest response's wait time is kept and returned. Earlier rounds are
            // overwritten.
            stau = antwort.path("stauMinuten").asInt(0);
            // Findings are collected inside the transaction but reported only after it commits, so
            // an alert never stands for lines that were rolled back.
            List<String> befunde = new ArrayList<>();
            Integer n = tx.execute(s -> uebernehmen(id, antwort.path("zeilen"), befunde));
            neu += n;
            if (!befunde.isEmpty()) {
                // The key is per archive, shared with the check in pruefung. A later clean check
                // clears this alert too.
                alerts.alarm("MAIL_ARCHIV_VERAENDERT", AlertService.CRITICAL, "MAIL_ARCHIV_VERAENDERT:" + id,
                        "Mail-Archiv von " + st.domainName() + " verändert",
                        "Beim Abholen vom Node " + st.hostname() + ":\n" + String.join("\n", befunde));
            }
            // Fetching stops when the node has no more, and also when a round took nothing over.
            // The second case keeps the loop from repeating when the node reports more but sends
            // only old numbers.
            if (n == 0 || !antwort.path("mehr").asBoolean(false)) {
                break;
            }
        }
        return new Abholung(neu, stau);
    }

    private Stand stand(long id) {
        // Runs inside the callers' transaction templates and copies only plain values into the
        // record.
        MailArchiv a = requireArchiv(id);
        return new Stand(a.getServer().getId(), a.getServer().getHostname(), a.getDomainName(),
                a.getAbgeholtNr(), a.getLetzteKette());
    }

    private int uebernehmen(long id, JsonNode zeilen, List<String> befunde) {
        MailArchiv a = requireArchiv(id);
        Regeln r = regeln(a);
        // The walk starts from the stored last number and chain end. Both advance line by line and
        // are written back at the end.
        long nr = a.getAbgeholtNr();
        String kette = a.getLetzteKette();
        int neu = 0;
        for (JsonNode z : zeilen) {
            long n = z.path("nr").asLong();
            // Lines at or below the number already taken over are skipped, so a repeated delivery
            // creates no duplicate entries.
            if (n <= nr) {
                continue;
            }
            String tag = z.path("tag").asText();
            String sha = z.path("sha256").asText().toLowerCase(Locale.ROOT);
            String zKette = z.path("kette").asText().toLowerCase(Locale.ROOT);
            // A gap is reported but the line is still taken over. For example, after number 10 a
            // line numbered 12 adds the finding "nach Nr. 10 folgt Nr. 12".
            if (n != nr + 1) {
                befunde.add("Lücke im Journal: nach Nr. " + nr + " folgt Nr. " + n + ".");
            }
            // The chain value is recomputed from the previous value and compared with the node's
            // value, lowercased. For the very first line the previous value is the stored start
            // value.
            if (!kette(kette, n, tag, sha).equals(zKette)) {
                befunde.add("Nr. " + n + " (" + tag + ") schließt nicht an die Kette an.");
            }
            // A missing or malformed time makes Instant.parse throw. That rolls back the whole
            // transaction, so none of this call's lines are saved.
            Instant zeit = Instant.parse(z.path("zeit").asText());
            MailArchivEintrag e = new MailArchivEintrag();
            e.setArchivId(id);
            e.setNr(n);
            e.setZeit(zeit);
            e.setTag(tag);
            e.setSha256(sha);
            e.setKette(zKette);
            e.setGroesse(z.path("groesse").asLong());
            // A missing direction defaults to incoming, and the links below reuse this direction
            // as their own default.
            e.setRichtung(z.path("richtung").asText(MailArchivEintrag.EINGANG));
            e.setKennung(kurz(z.path("kennung").asText(""), 32));
            // The envelope source defaults to "kopfzeilen" and is cut to 16 characters.
            e.setUmschlag(kurz(z.path("umschlag").asText("kopfzeilen"), 16));
            e.setSpam(z.path("spam").asBoolean(false));
            // The sender is lowercased like the address of a lock, so both compare in the same
            // form. A missing field stays null through klein and kurz.
            e.setAbsender(kurz(klein(text(z, "absender")), 255));
            e.setEmpfaenger(liste(z.path("empfaenger"), true));
            e.setUrspruenglich(liste(z.path("urspruenglich"), true));
            e.setVon(kurz(text(z, "von"), 255));
            e.setAn(kurz(text(z, "an"), 255));
            e.setCc(kurz(text(z, "cc"), 255));
            e.setBetreff(kurz(text(z, "betreff"), 255));
            e.setMessageId(kurz(text(z, "messageId"), 255));
            String datum = text(z, "datum");
            // A missing or empty date header is stored as null. A present but unparsable one
            // throws and rolls back like the time above.
            e.setDatum(datum == null || datum.isEmpty() ? null : Instant.parse(datum));
            e.setAnhaenge(liste(z.path("anhaenge"), false));
            // The retention end is fixed at takeover with the rules in force now. einstellen may
            // push it later, and verlaengern may extend it per mail.
            e.setAufbewahrenBis(fristende(zeit, r.fristJahre(), r.fristbeginn()));
            e = eintraege.save(e);
            // Each address link is lowercased. Its mailbox is null when not given, and its
            // direction defaults to the entry's.
            for (JsonNode b : z.path("bezuege")) {
                eintraege.bezugAnlegen(e.getId(), klein(b.path("adresse").asText()),
                        b.hasNonNull("mailbox") ? b.get("mailbox").asLong() : null,
                        b.path("richtung").asText(e.getRichtung()));
            }
            // The day row is created by the first line of a day. Later lines overwrite its number
            // and chain value, so it ends holding the day's last line, which is what pruefung
            // compares.
            MailArchivTag t = tage.findById(new MailArchivTag.Schluessel(id, tag)).orElseGet(() -> {
                MailArchivTag x = new MailArchivTag();
                x.setArchivId(id);
                x.setTag(tag);
                return x;
            });
            t.setNr(n);
            // Counts the lines taken over for the day. Three lines of day T over two fetches give
            // anzahl 3.
            t.setAnzahl(t.getAnzahl() + 1);
            t.setKette(zKette);
            t.setUebernommenAm(Instant.now());
            tage.save(t);
            // Weiter mit der Kette des Nodes, damit eine Abweichung nicht jede folgende Zeile trifft.
            nr = n;
            kette = zKette;
            // Ends as the day of the last line taken over.
            a.setAbgeholtTag(tag);
            neu++;
        }
        // Written even when no line was new, so abgeholtAm shows the last successful contact. The
        // managed archive is saved when the transaction commits.
        a.setAbgeholtNr(nr);
        a.setLetzteKette(kette);
        a.setAbgeholtAm(Instant.now());
        return neu;
    }

    /** Das Glied der Kette nach {@code vorher} für eine Journalzeile. */
    static String kette(String vorher, long nr, String tag, String sha256) {
        // This must match the node's formula exactly, with a newline between each field. For
        // number 1 the input is the start value, then "\n1\n", the day, "\n" and the checksum.
        return Hashing.sha256Hex(vorher + "\n" + nr + "\n" + tag + "\n" + sha256);
    }

    /** Fristende vom Eingang an; mit Jahresende am 31. Dezember des Zieljahres. */
    static LocalDate fristende(Instant zeit, int jahre, String beginn) {
        // The arrival day is taken in the archive view's time zone, so a mail arriving shortly
        // after midnight there counts for the new local day.
        LocalDate d = zeit.atZone(MailArchivEinsicht.ZONE).toLocalDate();
        // A mail received in year Y with 10 years gives 31 December of Y+10 under jahresende.
        // Otherwise it gives the same calendar day in Y+10, where a 29 February becomes 28
        // February if Y+10 has no leap day.
        return MailArchivVorgabe.BEGINN_JAHRESENDE.equals(beginn)
                ? LocalDate.of(d.getYear() + jahre, 12, 31)
                : d.plusYears(jahre);
    }

    // ===== Prüfen ===================================================================

    /** Prüft das Archiv auf dem Node gegen den Stand der Control Plane und hält das Ergebnis fest. */
    public MailArchivPruefung pruefen(long id, String ausgeloest) {
        // The right is checked in a read-only transaction, and the check itself then runs without
        // one around the node call.
        lesen.executeWithoutResult(s -> verwalter(requireArchiv(id)));
        return pruefung(id, ausgeloest);
    }

    private MailArchivPruefung pruefung(long id, String ausgeloest) {
        // The start is taken before the snapshot, so the recorded duration includes the node call.
        Instant start = Instant.now();
        // The expected state is read before the node works. The node is asked about exactly the
        // lines the control plane had taken over at this point.
        Soll soll = lesen.execute(s -> {
            MailArchiv a = requireArchiv(id);
            return new Soll(a.getServer().getId(), a.getDomainName(), a.getAbgeholtNr(), a.getLetzteKette(),
                    tage.findByArchivIdOrderByTag(id), eintraege.countByArchivIdAndGeloeschtAmIsNull(id),
                    em.createQuery("select count(e) from MailArchivEintrag e where e.archivId = :id "
                            + "and e.geloeschtAm is not null", Long.class).setParameter("id", id).getSingleResult());
        });
        List<Map<String, Object>> befunde = new ArrayList<>();
        String ergebnis;
        long zeilen = 0;
        long nachrichten = 0;
        try {
            // The node checks files and chain up to the number taken over.
            JsonNode a = json(apply.run(soll.serverId(), CommandType.COMMAND_MAIL_ARCHIV_PRUEFEN,
                    Map.of("archiv", String.valueOf(id), "bis", String.valueOf(soll.abgeholtNr())), 3600));
            zeilen = a.path("zeilen").asLong();
            nachrichten = a.path("nachrichten").asLong();
            // Node findings are copied as they come. A missing kind becomes "node", and a missing
            // number becomes null.
            for (JsonNode b : a.path("befunde")) {
                befunde.add(befund(b.path("art").asText("node"), b.hasNonNull("nr") ? b.get("nr").asLong() : null,
                        null, b.path("text").asText()));
            }
            // The journal line count must equal the number taken over.
            if (zeilen != soll.abgeholtNr()) {
                befunde.add(befund("journal", null, null, "Das Journal auf dem Node hat " + zeilen
                        + " Zeilen bis Nr. " + soll.abgeholtNr() + "; übernommen sind " + soll.abgeholtNr() + "."));
            }
            // Only the chain end at the number taken over is compared here; the days are compared
            // below.
            if (!a.path("kette").asText("").equals(soll.letzteKette())) {
                befunde.add(befund("kette", soll.abgeholtNr(), null,
                        "Das Ende der Kette auf dem Node passt nicht zum übernommenen Stand."));
            }
            // Node days are indexed by tag. Only days the control plane has a row for are compared
            // against them.
            Map<String, JsonNode> nodeTage = new HashMap<>();
            a.path("tage").forEach(t -> nodeTage.put(t.path("tag").asText(), t));
            for (MailArchivTag t : soll.tage()) {
                JsonNode n = nodeTage.get(t.getTag());
                if (n == null) {
                    befunde.add(befund("tag", t.getNr(), t.getTag(), "Der Tag fehlt im Journal des Nodes."));
                } else if (!n.path("kette").asText().equals(t.getKette()) || n.path("nr").asLong() != t.getNr()
                        || n.path("anzahl").asLong() != t.getAnzahl()) {
                    befunde.add(befund("tag", t.getNr(), t.getTag(),
                            "Der Tag passt nicht zum übernommenen Stand (Nummer, Anzahl oder Kette)."));
                }
            }
            // The node's file count is compared with entries not marked deleted.
            if (nachrichten != soll.nachrichten()) {
                befunde.add(befund("anzahl", null, null, "Auf dem Node liegen " + nachrichten
                        + " Mails, im Archiv verzeichnet sind " + soll.nachrichten() + "."));
            }
            // Any finding, from the node or from the comparison, makes the result a deviation.
            ergebnis = befunde.isEmpty() ? MailArchivPruefung.OK : MailArchivPruefung.ABWEICHUNG;
        } catch (KastraException e) {
            ergebnis = MailArchivPruefung.FEHLER;
            befunde.add(befund("fehler", null, null, e.getMessage()));
        }
        // At most BEFUNDE_MAX findings are stored, plus one summary. With 130 findings, 100 are
        // kept and "30 weitere Befunde" is added.
        List<Map<String, Object>> festgehalten = new ArrayList<>(befunde.subList(0, Math.min(befunde.size(), BEFUNDE_MAX)));
        if (befunde.size() > BEFUNDE_MAX) {
            festgehalten.add(befund("weitere", null, null, (befunde.size() - BEFUNDE_MAX) + " weitere Befunde"));
        }
        MailArchivPruefung p = new MailArchivPruefung();
        p.setArchivId(id);
        p.setGestartetAm(start);
        p.setBeendetAm(Instant.now());
        p.setErgebnis(ergebnis);
        p.setZeilen(zeilen);
        p.setNachrichten(nachrichten);
        p.setGeloescht(soll.geloescht());
        p.setBefunde(alsJson(festgehalten));
        // The trigger text is cut to 100 characters.
        p.setAusgeloest(kurz(currentUser.find().map(u -> ausgeloest + " durch " + u.getUsername()).orElse(ausgeloest), 100));
        // The row is saved in its own transaction, before any alert is raised or cleared.
        MailArchivPruefung gespeichert = tx.execute(s -> pruefungen.save(p));

        String key = "MAIL_ARCHIV_VERAENDERT:" + id;
        // An error raises neither an alarm nor an all-clear, so an earlier alert stays as it was.
        // A clean check clears the same key the fetch uses.
        if (MailArchivPruefung.ABWEICHUNG.equals(ergebnis)) {
            alerts.alarm("MAIL_ARCHIV_VERAENDERT", AlertService.CRITICAL, key,
                    "Mail-Archiv von " + soll.domainName() + " verändert",
                    festgehalten.stream().map(b -> String.valueOf(b.get("text"))).collect(Collectors.joining("\n")));
        } else if (MailArchivPruefung.OK.equals(ergebnis)) {
            alerts.entwarnung("MAIL_ARCHIV_VERAENDERT", key,
                    "Mail-Archiv von " + soll.domainName() + " wieder stimmig");
        }
        return gespeichert;
    }

    /**
     * A LinkedHashMap keeps the keys in the same order in every stored finding.
     */
    private static Map<String, Object> befund(String art, Long nr, String tag, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("art", art);
        m.put("nr", nr);
        m.put("tag", tag);
        m.put("text", text);
        return m;
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> pruefungenVon(long id) {
        // Only the newest 200 checks are returned.
        return em.createQuery("select p from MailArchivPruefung p where p.archivId = :id order by p.id desc",
                        MailArchivPruefung.class)
                .setParameter("id", id).setMaxResults(200).getResultList()
                .stream().map(MailArchivService::pruefungZeile).toList();
    }

    /**
     * The stored findings are parsed back into JSON for the view.
     */
    private static Map<String, Object> pruefungZeile(MailArchivPruefung p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.getId());
        m.put("gestartetAm", p.getGestartetAm());
        m.put("beendetAm", p.getBeendetAm());
        m.put("ergebnis", p.getErgebnis());
        m.put("zeilen", p.getZeilen());
        m.put("nachrichten", p.getNachrichten());
        m.put("geloescht", p.getGeloescht());
        m.put("befunde", ausJson(p.getBefunde()));
        m.put("ausgeloest", p.getAusgeloest());
        return m;
    }

    // ===== Auflösen =================================================================

    /**
     * Löst ein Archiv auf, das nichts mehr erfasst und keine Mail mehr aufbewahrt: die Ablage
     * auf dem Node und alle Zeilen des Archivs verschwinden, das Audit-Protokoll behält den Vorgang.
     */
    public void aufloesen(long id) {
        // Refused while the archive still captures mail, before the node is contacted.
        lesen.executeWithoutResult(s -> {
            MailArchiv a = requireArchiv(id);
            verwalter(a);
            if (a.isErfasst()) {
                throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                                "Das Archiv erfasst noch Mails. Es wurde nichts aufgelöst.")
                        .hint("Zuerst den Umfang des Archivs auf aus stellen.");
            }
        });
        // Was der Node noch nicht abgegeben hat, zählt mit.
        abholen(id);
        // After the final fetch, every entry must be deleted and every lock lifted, otherwise
        // nothing is removed.
        Stand st = lesen.execute(s -> {
            long rest = eintraege.countByArchivIdAndGeloeschtAmIsNull(id);
            if (rest > 0) {
                throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                                "Im Archiv liegen noch " + rest + " Mails. Es wurde nichts aufgelöst.")
                        .hint("Ein Archiv lässt sich erst auflösen, wenn alle Fristen abgelaufen und die "
                                + "Mails gelöscht sind.");
            }
            if (sperren.findByArchivIdOrderByIdDesc(id).stream().anyMatch(x -> x.getAufgehobenAm() == null)) {
                throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                                "Auf dem Archiv liegt noch eine Sperre. Es wurde nichts aufgelöst.")
                        .hint("Die Sperre zuerst aufheben.");
            }
            // The state is captured now so the audit can name the last number and chain value
            // after the rows are gone.
            return stand(id);
        });
        // The node removes its store first. If this fails, all control-plane rows remain.
        apply.run(st.serverId(), CommandType.COMMAND_MAIL_ARCHIV_AUFLOESEN, Map.of("archiv", String.valueOf(id)), 600);
        // The address links go first because they hang on the entries. The entries, then the six
        // related entity types, then the archive itself follow, all in one transaction.
        long eintraegeZahl = tx.execute(s -> {
            em.createNativeQuery("DELETE FROM mail_archiv_bezug WHERE eintrag_id IN "
                    + "(SELECT id FROM mail_archiv_eintrag WHERE archiv_id = ?1)").setParameter(1, id).executeUpdate();
            long zahl = em.createQuery("delete from MailArchivEintrag e where e.archivId = :id")
                    .setParameter("id", id).executeUpdate();
            for (String entitaet : List.of("MailArchivTag", "MailArchivRecht", "MailArchivSperre",
                    "MailArchivPruefung", "MailArchivZugriff", "MailArchivLoeschung")) {
                em.createQuery("delete from " + entitaet + " x where x.archivId = :id")
                        .setParameter("id", id).executeUpdate();
            }
            archive.deleteById(id);
            return zahl;
        });
        // The audit entry keeps the count of proof rows and the last number and chain value, since
        // the rows themselves are gone.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ARCHIV_AUFGELOEST",
                "mail_archiv", String.valueOf(id), "OK", st.domainName() + ": " + eintraegeZahl
                        + " Nachweiszeilen bis Nr. " + st.abgeholtNr() + ", Kette " + st.letzteKette());
    }

    // ===== Nachweise ================================================================

    /** Die Löschbelege, dazu was fällig, gesperrt und angekündigt ist. */
    @Transactional(readOnly = true)
    public Map<String, Object> loeschungenBeschrieben(long id) {
        MailArchiv a = requireArchiv(id);
        Regeln r = regeln(a);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("loeschen", r.loeschen());
        m.put("vorankuendigungTage", r.vorankuendigungTage());
        m.put("faellig", eintraege.faelligeZahl(id, heute()));
        // The announced count runs up to today plus the notice days, so it includes mails already
        // due. With 10 due and 30 more ending in the window, it shows 40.
        m.put("angekuendigt", eintraege.faelligeZahl(id, heute().plusDays(r.vorankuendigungTage())));
        m.put("gesperrt", eintraege.gesperrteZahl(id));
        m.put("naechstesFristende", eintraege.naechstesFristende(id));
        m.put("loeschungen", loeschungen.findByArchivIdOrderByIdDesc(id).stream().map(l -> {
            Map<String, Object> z = new LinkedHashMap<>();
            z.put("id", l.getId());
            z.put("am", l.getAm());
            z.put("anzahl", l.getAnzahl());
            z.put("ersteZeit", l.getErsteZeit());
            z.put("letzteZeit", l.getLetzteZeit());
            z.put("grund", l.getGrund());
            z.put("ausgeloest", l.getAusgeloest());
            return z;
        }).toList());
        return m;
    }

    /** Die Verfahrensdokumentation des Archivs: was, wie, wie lange, wer und wie geprüft wird. */
    @Transactional(readOnly = true)
    public Map<String, Object> verfahrensdokumentation(long id) {
        MailArchiv a = requireArchiv(id);
        Regeln r = regeln(a);
        Map<String, Object> m = new LinkedHashMap<>();
        // The time this description was generated.
        m.put("stand", Instant.now());

        Map<String, Object> archiv = new LinkedHashMap<>();
        archiv.put("id", id);
        archiv.put("domain", a.getDomainName());
        archiv.put("kunde", a.getCustomer().getName());
        archiv.put("node", a.getServer().getHostname());
        archiv.put("angelegtAm", a.getAngelegtAm());
        m.put("archiv", archiv);

        Map<String, Object> erfassung = new LinkedHashMap<>();
        erfassung.put("umfang", a.getUmfang());
        erfassung.put("erfasstSeit", a.getErfasstSeit());
        erfassung.put("ruhtSeit", a.getRuhtSeit());
        erfassung.put("spam", r.spam());
        // Any value other than domain or auswahl, including aus, falls to the description of an
        // archive that captures nothing.
        String was = switch (a.getUmfang()) {
            case MailArchiv.UMFANG_DOMAIN -> "Jede Mail, die der Mailserver des Nodes für " + a.getDomainName()
                    + " annimmt oder versendet, geht als Kopie an den Archivdienst des Nodes.";
            case MailArchiv.UMFANG_AUSWAHL -> "Die Mails der ausgewählten Postfächer von " + a.getDomainName()
                    + " gehen als Kopie an den Archivdienst des Nodes.";
            default -> "Das Archiv erfasst derzeit keine Mails; was es enthält, wird weiter aufbewahrt.";
        };
        erfassung.put("beschreibung", was + (r.spam()
                ? " Als Spam bewertete Mails werden mit archiviert und gekennzeichnet."
                : " Als Spam bewertete Mails werden nicht archiviert."));
        m.put("erfassung", erfassung);

        Map<String, Object> ablage = new LinkedHashMap<>();
        ablage.put("beschreibung", "Der Archivdienst legt jede Mail unverändert als .eml-Datei unter "
                + "/var/lib/kastra/mailarchiv ab und schreibt eine Journalzeile mit laufender Nummer, "
                + "Tag, SHA-256 der Datei und einem Kettenwert über alle vorigen Zeilen. Die Control Plane "
                + "übernimmt die Zeilen, rechnet die Kette nach und hält ihr Ende je Tag fest; eine "
                + "nachträglich veränderte Datei oder Zeile fällt dadurch auf.");
        ablage.put("kettenformel", "kette(n) = sha256(kette(n-1) + \"\\n\" + n + \"\\n\" + tag + \"\\n\" + sha256)");
        ablage.put("abgeholtNr", a.getAbgeholtNr());
        ablage.put("abgeholtTag", a.getAbgeholtTag());
        ablage.put("abgeholtAm", a.getAbgeholtAm());
        ablage.put("letzteKette", a.getLetzteKette());
        ablage.put("nachrichten", eintraege.countByArchivIdAndGeloeschtAmIsNull(id));
        ablage.put("groesse", eintraege.groesse(id));
        // Only whether a backup password is set, as in beschreibung.
        ablage.put("eigeneSicherung", a.getSicherungKennwort() != null && !a.getSicherungKennwort().isEmpty());
        m.put("ablage", ablage);

        Map<String, Object> aufbewahrung = new LinkedHashMap<>();
        aufbewahrung.put("fristJahre", r.fristJahre());
        aufbewahrung.put("fristbeginn", r.fristbeginn());
        aufbewahrung.put("loeschen", r.loeschen());
        aufbewahrung.put("vorankuendigungTage", r.vorankuendigungTage());
        aufbewahrung.put("beschreibung", "Jede Mail wird " + r.fristJahre() + " Jahre aufbewahrt, gerechnet "
                + (MailArchivVorgabe.BEGINN_JAHRESENDE.equals(r.fristbeginn())
                        ? "bis zum Ende des Kalenderjahres" : "vom Tag des Eingangs an")
                + ". Fristen werden nur verlängert, nie verkürzt. "
                + (MailArchivVorgabe.LOESCHEN_AUTOMATISCH.equals(r.loeschen())
                        ? "Nach Ablauf wird automatisch gelöscht, angekündigt " + r.vorankuendigungTage() + " Tage vorher."
                        : "Nach Ablauf wird erst gelöscht, wenn jemand die Löschung freigibt.")
                + " Gesperrte Mails werden nicht gelöscht. Eine Löschung entfernt die Datei und die "
                + "Kopfdaten; Nummer, Zeit, Prüfsumme und Kettenwert bleiben als Nachweis.");
        // Counts locks not yet lifted.
        aufbewahrung.put("offeneSperren", sperren.findByArchivIdOrderByIdDesc(id).stream()
                .filter(s -> s.getAufgehobenAm() == null).count());
        aufbewahrung.put("loeschbelege", loeschungen.findByArchivIdOrderByIdDesc(id).size());
        m.put("aufbewahrung", aufbewahrung);

        Map<String, Object> pruefung = new LinkedHashMap<>();
        pruefung.put("alleTage", r.pruefungTage());
        pruefung.put("beschreibung", "Alle " + r.pruefungTage() + " Tage prüft der Node jede abgelegte Datei "
                + "gegen ihre Prüfsumme und die Kette des Journals; die Control Plane vergleicht das Ergebnis "
                + "mit ihrem Stand je Tag. Abweichungen werden gemeldet und festgehalten.");
        pruefung.put("letzte", pruefungen.findFirstByArchivIdOrderByIdDesc(id).map(MailArchivService::pruefungZeile)
                .orElse(null));
        m.put("pruefung", pruefung);

        Map<String, Object> zugriff = new LinkedHashMap<>();
        zugriff.put("beschreibung", "Das Archiv verwaltet, wer den Kunden verwalten darf. Lesen, suchen und "
                + "exportieren darf nur, wem eine Erlaubnis vergeben ist, auf Wunsch begrenzt auf einen "
                + "Zeitraum und ein Ablaufdatum. Jede Suche, Ansicht, jeder Download und Export steht im "
                + "Zugriffsprotokoll; Vergabe und Entzug stehen im Audit-Protokoll.");
        // Only permissions that hold today are listed, as decided by gilt.
        zugriff.put("leser", rechte.findByArchivIdOrderByIdDesc(id).stream()
                .filter(x -> x.gilt(heute()))
                .map(MailArchivService::leser).toList());
        m.put("zugriff", zugriff);
        return m;
    }

    private static Map<String, Object> leser(MailArchivRecht x) {
        Map<String, Object> z = new LinkedHashMap<>();
        z.put("benutzer", x.getUser().getUsername());
        z.put("exportieren", x.isExportieren());
        z.put("zeitraumVon", x.getZeitraumVon());
        z.put("zeitraumBis", x.getZeitraumBis());
        z.put("gueltigBis", x.getGueltigBis());
        z.put("vergebenVon", x.getVergebenVon());
        z.put("vergebenAm", x.getVergebenAm());
        return z;
    }

    // ===== Einstellungen ============================================================

    /** Die Archiv-Einstellungen einer Maildomain (ohne Archiv: Umfang aus). */
    @Transactional(readOnly = true)
    public Map<String, Object> einstellungen(long mailDomainId) {
        // Fails with NOT_FOUND for an unknown domain, and through scope.require when the caller
        // may not see its subscription.
        MailDomain md = requireDomain(mailDomainId);
        // Without an archive the view shows umfang aus and null rules, meaning the defaults shown
        // under vorgabe apply.
        MailArchiv a = archive.findByMailDomainId(mailDomainId).orElse(null);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mailDomainId", md.getId());
        m.put("domainName", md.getName());
        m.put("archivId", a == null ? null : a.getId());
        m.put("umfang", a == null ? MailArchiv.UMFANG_AUS : a.getUmfang());
        m.put("fristJahre", a == null ? null : a.getFristJahre());
        m.put("fristbeginn", a == null ? null : a.getFristbeginn());
        m.put("loeschen", a == null ? null : a.getLoeschen());
        m.put("vorankuendigungTage", a == null ? null : a.getVorankuendigungTage());
        m.put("spam", a == null ? null : a.getSpam());
        m.put("postfaecher", md.getMailboxes().stream().map(b -> {
            Map<String, Object> z = new LinkedHashMap<>();
            z.put("id", b.getId());
            // The address is built from the local part and the domain name.
            z.put("adresse", b.getLocalPart() + "@" + md.getName());
            z.put("archiv", b.isArchiv());
            return z;
        }).toList());
        m.put("vorgabe", vorgabeKarte(vorgabe()));
        return m;
    }

    /**
     * Legt das Archiv der Maildomain an oder ändert es. Eine längere Frist gilt auch für die
     * schon abgelegten Mails, eine kürzere nur für neue.
     */
    @Transactional
    public Map<String, Object> einstellen(long mailDomainId, Einstellung e) {
        // The domain lookup also checks the caller's scope.
        MailDomain md = requireDomain(mailDomainId);
        // A null scope becomes empty and is refused with the list of allowed values.
        String umfang = e.umfang() == null ? "" : e.umfang().trim().toLowerCase(Locale.ROOT);
        if (!UMFAENGE.contains(umfang)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Den Umfang \"" + umfang + "\" gibt es nicht. Es wurde nichts gespeichert.")
                    .hint("Möglich sind aus, domain und auswahl.");
        }
        // The rules are validated before any lookup or change. Null values pass and mean "use the
        // default".
        pruefeRegeln(e.fristJahre(), e.fristbeginn(), e.loeschen(), e.vorankuendigungTage());
        MailArchiv a = archive.findByMailDomainId(mailDomainId).orElse(null);
        // Switching to aus where no archive exists creates nothing and just returns the current
        // settings.
        if (a == null && MailArchiv.UMFANG_AUS.equals(umfang)) {
            return einstellungen(mailDomainId);
        }
        if (a == null) {
            // A new archive needs a node, because the copies live there.
            if (md.getServer() == null) {
                throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                        "Die Maildomain " + md.getName() + " liegt auf keinem Node. Es wurde kein Archiv angelegt.");
            }
            a = new MailArchiv();
            a.setMailDomain(md);
            a.setDomainName(md.getName());
            a.setCustomer(md.getSubscription().getCustomer());
            a.setServer(md.getServer());
        }
        // Always false for a new archive, so the first save with capturing on sets erfasstSeit.
        boolean warErfasst = a.getId() != null && a.isErfasst();
        a.setUmfang(umfang);
        // The values are stored as given. Null or blank means the default applies, and regeln
        // resolves it on every use.
        a.setFristJahre(e.fristJahre());
        a.setFristbeginn(leerZuNull(e.fristbeginn()));
        a.setLoeschen(leerZuNull(e.loeschen()));
        a.setVorankuendigungTage(e.vorankuendigungTage());
        a.setSpam(e.spam());
        // Only a change of capture state moves the timestamps. Turning capture on again clears
        // ruhtSeit, and turning it off keeps erfasstSeit.
        if (a.isErfasst() && !warErfasst) {
            a.setErfasstSeit(Instant.now());
            a.setRuhtSeit(null);
        } else if (!a.isErfasst() && warErfasst) {
            a.setRuhtSeit(Instant.now());
        }
        // With no list the mailbox selection stays as it is, and an empty list deselects all.
        // Set.copyOf throws on a null element.
        if (MailArchiv.UMFANG_AUSWAHL.equals(umfang) && e.postfaecher() != null) {
            Set<Long> gewaehlt = Set.copyOf(e.postfaecher());
            Set<Long> vorhanden = md.getMailboxes().stream().map(Mailbox::getId).collect(Collectors.toSet());
            if (!vorhanden.containsAll(gewaehlt)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Ein gewähltes Postfach gehört nicht zu " + md.getName() + ". Es wurde nichts gespeichert.");
            }
            // Sets the archive flag on every mailbox of this domain according to the selection.
            md.getMailboxes().forEach(b -> b.setArchiv(gewaehlt.contains(b.getId())));
        }
        // Saved first so a new archive has an id for the retention update and the audit.
        a = archive.save(a);
        Regeln r = regeln(a);
        // Existing entries get the effective retention recomputed with the same zone as fristende.
        eintraege.fristVerlaengern(a.getId(), r.fristJahre(),
                MailArchivVorgabe.BEGINN_JAHRESENDE.equals(r.fristbeginn()), MailArchivEinsicht.ZONE.getId());
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ARCHIV_EINSTELLUNG",
                "mail_archiv", String.valueOf(a.getId()), "OK", md.getName() + ": Umfang " + umfang
                        + ", " + r.fristJahre() + " Jahre ab " + r.fristbeginn() + ", Löschen " + r.loeschen());
        // The node receives the changed capture setup asynchronously.
        apply.applyAsync(a.getServer().getId(), null, null, "Mail-Archiv von " + md.getName() + ": " + umfang);
        return einstellungen(mailDomainId);
    }

    @Transactional(readOnly = true)
    public Map<String, Object> vorgabeLesen() {
        return vorgabeKarte(vorgabe());
    }

    /** Ändert die Vorgabe; ändert sich die Spam-Regel, bekommen die Nodes mit Archiven sie neu. */
    @Transactional
    public Map<String, Object> vorgabeSetzen(VorgabeAenderung d) {
        pruefeRegeln(d.fristJahre(), d.fristbeginn(), d.loeschen(), d.vorankuendigungTage());
        // Zero check days is allowed and turns off the scheduled checks in nachtlauf.
        if ((d.pruefungTage() != null && (d.pruefungTage() < 0 || d.pruefungTage() > 365))
                || (d.stauMinuten() != null && (d.stauMinuten() < 1 || d.stauMinuten() > 10_080))) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Prüfabstand (0 bis 365 Tage) oder Stau-Grenze (1 bis 10080 Minuten) liegt außerhalb. "
                            + "Es wurde nichts gespeichert.");
        }
        // Without a stored default row, vorgabe returns a new object, and it is saved here.
        MailArchivVorgabe v = vorgabe();
        boolean spamAlt = v.isSpam();
        if (d.fristJahre() != null) v.setFristJahre(d.fristJahre());
        // Blank text leaves the stored value unchanged. Otherwise the trimmed text is stored.
        if (leerZuNull(d.fristbeginn()) != null) v.setFristbeginn(d.fristbeginn().trim());
        if (leerZuNull(d.loeschen()) != null) v.setLoeschen(d.loeschen().trim());
        if (d.vorankuendigungTage() != null) v.setVorankuendigungTage(d.vorankuendigungTage());
        if (d.spam() != null) v.setSpam(d.spam());
        if (d.pruefungTage() != null) v.setPruefungTage(d.pruefungTage());
        if (d.stauMinuten() != null) v.setStauMinuten(d.stauMinuten());
        v = vorgaben.save(v);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ARCHIV_VORGABE",
                "mail_archiv_vorgabe", "1", "OK", v.getFristJahre() + " Jahre ab " + v.getFristbeginn()
                        + ", Löschen " + v.getLoeschen() + ", Spam " + v.isSpam());
        // Only a change of the spam rule is pushed, and only to the distinct nodes that hold
        // capturing archives.
        if (spamAlt != v.isSpam()) {
            archive.findAllMitNode().stream().filter(MailArchiv::isErfasst).map(x -> x.getServer().getId())
                    .distinct().forEach(sid -> apply.applyAsync(sid, null, null, "Vorgabe des Mail-Archivs geändert"));
        }
        return vorgabeKarte(v);
    }

    private static Map<String, Object> vorgabeKarte(MailArchivVorgabe v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fristJahre", v.getFristJahre());
        m.put("fristbeginn", v.getFristbeginn());
        m.put("loeschen", v.getLoeschen());
        m.put("vorankuendigungTage", v.getVorankuendigungTage());
        m.put("spam", v.isSpam());
        m.put("pruefungTage", v.getPruefungTage());
        m.put("stauMinuten", v.getStauMinuten());
        return m;
    }

    /**
     * Null or blank values pass unchecked. Given values must be in range, or one of the named
     * constants after trimming.
     */
    private static void pruefeRegeln(Integer fristJahre, String fristbeginn, String loeschen, Integer vorankuendigung) {
        String beginn = leerZuNull(fristbeginn);
        String art = leerZuNull(loeschen);
        if ((fristJahre != null && (fristJahre < 1 || fristJahre > 30))
                || (beginn != null && !Set.of(MailArchivVorgabe.BEGINN_JAHRESENDE, MailArchivVorgabe.BEGINN_EINGANG)
                        .contains(beginn.trim()))
                || (art != null && !Set.of(MailArchivVorgabe.LOESCHEN_AUTOMATISCH, MailArchivVorgabe.LOESCHEN_FREIGABE)
                        .contains(art.trim()))
                || (vorankuendigung != null && (vorankuendigung < 0 || vorankuendigung > 365))) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Aufbewahrungsregeln sind nicht gültig. Es wurde nichts gespeichert.")
                    .hint("Frist 1 bis 30 Jahre, Beginn jahresende oder eingang, Löschen automatisch oder "
                            + "freigabe, Vorankündigung 0 bis 365 Tage.");
        }
    }

    // ===== Zeitplan =================================================================

    /** Alle fünf Minuten: neue Journalzeilen holen und den Stau der Archiv-Kopien beobachten. */
    @Scheduled(fixedDelay = 300_000, initialDelay = 120_000)
    public void abholenAlle() {
        // On instances that do not lead, the run does nothing.
        if (!leadership.istFuehrung()) {
            return;
        }
        // Plain values only, so no entity outlives the read-only transaction.
        record Ziel(long archivId, long serverId, String hostname) {}
        List<Ziel> liste = lesen.execute(s -> archive.findAllMitNode().stream()
                .map(a -> new Ziel(a.getId(), a.getServer().getId(), a.getServer().getHostname())).toList());
        Map<Long, Integer> stau = new HashMap<>();
        Map<Long, String> namen = new HashMap<>();
        for (Ziel z : liste) {
            // Archives on disconnected nodes are skipped this round.
            if (!apply.verbunden(z.serverId())) {
                continue;
            }
            try {
                // The worst wait per node is kept. Two archives on one node reporting 5 and 12
                // minutes give 12.
                stau.merge(z.serverId(), abholen(z.archivId()).stauMinuten(), Math::max);
                namen.put(z.serverId(), z.hostname());
            } catch (RuntimeException e) {
                log.warn("Mail-Archiv {} nicht abgeholt: {}", z.archivId(), e.toString());
            }
        }
        // The threshold is read once per run.
        int grenze = lesen.execute(s -> vorgabe().getStauMinuten());
        stau.forEach((sid, minuten) -> {
            String key = "MAIL_ARCHIV_STAU:" + sid;
            // The alarm is raised only while none is open, and an all-clear is sent each run below
            // the threshold. Nodes with no successful fetch this run keep their alert state.
            if (minuten > grenze && !alerts.istOffen(key)) {
                alerts.alarm("MAIL_ARCHIV_STAU", AlertService.WARNING, key,
                        "Kopien ans Mail-Archiv warten auf " + namen.get(sid),
                        "Die älteste Kopie wartet seit " + minuten + " Minuten (Grenze " + grenze + ").");
            } else if (minuten <= grenze) {
                alerts.entwarnung("MAIL_ARCHIV_STAU", key, "Kopien ans Mail-Archiv auf " + namen.get(sid)
                        + " werden wieder abgelegt");
            }
        });
    }

    /** Nachts: fällige Prüfungen, automatische Löschungen und die Ankündigung kommender. */
    @Scheduled(cron = "0 45 2 * * *")
    public void naechtlich() {
        if (!leadership.istFuehrung()) {
            return;
        }
        // Every archive is listed, whether or not it still captures mail.
        List<Long> ids = lesen.execute(s -> archive.findAll().stream().map(MailArchiv::getId).toList());
        for (long id : ids) {
            try {
                nachtlauf(id);
            } catch (RuntimeException e) {
                log.warn("Nachtlauf des Mail-Archivs {} gescheitert: {}", id, e.toString());
            }
        }
    }

    private void nachtlauf(long id) {
        record Lage(long serverId, String domainName, Regeln regeln, Instant letztePruefung, long faellig,
                    long angekuendigt) {}
        Lage l = lesen.execute(s -> {
            MailArchiv a = requireArchiv(id);
            Regeln r = regeln(a);
            return new Lage(a.getServer().getId(), a.getDomainName(), r,
                    pruefungen.findFirstByArchivIdOrderByIdDesc(id).map(MailArchivPruefung::getGestartetAm).orElse(null),
                    eintraege.faelligeZahl(id, heute()),
                    eintraege.faelligeZahl(id, heute().plusDays(r.vorankuendigungTage())));
        });
        // On a disconnected node the whole night run is skipped, including the check, the
        // deletions and the notice.
        if (!apply.verbunden(l.serverId())) {
            return;
        }
        // A check is due when the last one started more than pruefungTage ago, less one hour.
        // Checks start at about the same time each night, so one started a few seconds later seven
        // nights ago still counts as due with a seven-day interval.
        if (l.regeln().pruefungTage() > 0 && (l.letztePruefung() == null || l.letztePruefung()
                .isBefore(Instant.now().minus(Duration.ofDays(l.regeln().pruefungTage())).plusSeconds(3600)))) {
            pruefung(id, "zeitplan");
        }
        long geloescht = 0;
        // Automatic deletion happens only in automatic mode and only when something is due. Under
        // freigabe, loeschenFaellige has to be called by hand.
        if (MailArchivVorgabe.LOESCHEN_AUTOMATISCH.equals(l.regeln().loeschen()) && l.faellig() > 0) {
            geloescht = loeschen(id, "zeitplan");
        }
        // Mails deleted tonight drop out of the notice count. With 40 counted and 25 deleted, 15
        // remain.
        long angekuendigt = l.angekuendigt() - geloescht;
        String key = "MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT:" + id;
        // Raised once while open, and cleared when nothing is announced any more.
        if (angekuendigt > 0 && !alerts.istOffen(key)) {
            alerts.alarm("MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT", AlertService.WARNING, key,
                    "Löschung im Mail-Archiv von " + l.domainName() + " angekündigt",
                    angekuendigt + " Mails erreichen in den nächsten " + l.regeln().vorankuendigungTage()
                            + " Tagen das Ende ihrer Frist" + (MailArchivVorgabe.LOESCHEN_AUTOMATISCH
                            .equals(l.regeln().loeschen()) ? " und werden dann gelöscht." : "; gelöscht wird nach Freigabe."));
        } else if (angekuendigt <= 0) {
            alerts.entwarnung("MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT", key,
                    "Im Mail-Archiv von " + l.domainName() + " steht keine Löschung mehr an");
        }
    }

    // ===== Hilfen ===================================================================

    private MailArchiv requireArchiv(long id) {
        // Unknown ids fail with NOT_FOUND.
        return archive.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Dieses Mail-Archiv gibt es nicht."));
    }

    private MailDomain requireDomain(long id) {
        MailDomain md = domains.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        scope.require(md.getSubscription());
        return md;
    }

    /** Sperren, Löschen, Verlängern, Prüfen und Auflösen sind Sache dessen, der den Kunden verwaltet. */
    private void verwalter(MailArchiv a) {
        // Whoever may see the customer counts as its manager here.
        if (!scope.maySee(a.getCustomer())) {
            throw KastraException.of(ErrorCode.FORBIDDEN, "Nur wer das Mail-Archiv verwaltet, darf das.");
        }
    }

    private MailArchivVorgabe vorgabe() {
        // The defaults live in the row with id 1. If it is missing, a new object stands in for it.
        return vorgaben.findById((short) 1).orElseGet(MailArchivVorgabe::new);
    }

    /**
     * The check interval and the wait threshold always come from the defaults. The other rules can
     * be set per archive.
     */
    private Regeln regeln(MailArchiv a) {
        MailArchivVorgabe v = vorgabe();
        return new Regeln(
                a.getFristJahre() != null ? a.getFristJahre() : v.getFristJahre(),
                a.getFristbeginn() != null ? a.getFristbeginn() : v.getFristbeginn(),
                a.getLoeschen() != null ? a.getLoeschen() : v.getLoeschen(),
                a.getVorankuendigungTage() != null ? a.getVorankuendigungTage() : v.getVorankuendigungTage(),
                a.getSpam() != null ? a.getSpam() : v.isSpam(),
                v.getPruefungTage(), v.getStauMinuten());
    }

    private static LocalDate heute() {
        // Today's date in the archive view's time zone.
        return LocalDate.now(MailArchivEinsicht.ZONE);
    }

    private static JsonNode json(CommandResult r) {
        // An empty payload becomes an empty object, so every path lookup falls back to its
        // default.
        String payload = r.getPayload().toString(StandardCharsets.UTF_8);
        try {
            return JSON.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            // Unreadable answers become a KastraException with the payload as detail, which
            // pruefung records as FEHLER.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(payload);
        }
    }

    private static String alsJson(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode ausJson(String s) {
        try {
            // Missing stored findings read as an empty list. Unparsable text is returned as a text
            // node instead of failing.
            return JSON.readTree(s == null || s.isEmpty() ? "[]" : s);
        } catch (IOException e) {
            return JSON.getNodeFactory().textNode(s);
        }
    }

    private static String text(JsonNode z, String feld) {
        // A missing or JSON-null field gives null, not the text "null".
        return z.hasNonNull(feld) ? z.get(feld).asText() : null;
    }

    private static String[] liste(JsonNode n, boolean klein) {
        // A missing field or a non-array gives null, not an empty array.
        if (!n.isArray()) {
            return null;
        }
        List<String> out = new ArrayList<>();
        n.forEach(x -> out.add(klein ? klein(x.asText()) : x.asText()));
        return out.toArray(String[]::new);
    }

    private static String klein(String s) {
        // Trims and lowercases with Locale.ROOT and passes null through.
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String leerZuNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String kurz(String s, int max) {
        // Cuts to max characters. A 300-character subject keeps its first 255, and null stays
        // null.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }
}
