/*
 * Mail delivery statistics from the MailSendung and MailBewertung rows. aktualisieren asks the
 * node with COMMAND_MAIL_STATISTIK for what it logged since the newest stored state and writes it:
 * deliveries as an upsert (a deferred mail later turns delivered or bounced), spam ratings once.
 * The node call runs outside a transaction; only the write is one. The evaluations count per day
 * in the caller's time zone, the lists page newest first through SendungsFilter. The static
 * helpers check a queue selection before the node is called and turn the node's answer to a queue
 * action into the result and the audit text. Rows older than the longest period are removed.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.MailBewertung;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.MailSendung;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MailBewertungRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailSendungRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Versandstatistik und Sendungslisten der Maildomains und Nodes.
 */
@Service
public class MailStatistikService {

    private static final Logger log = LoggerFactory.getLogger(MailStatistikService.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Zeiträume der Listen, in Tagen einschließlich heute; "gestern" ist nur der Vortag. */
    private static final Map<String, Integer> ZEITRAEUME =
            Map.of("heute", 1, "gestern", 1, "tage7", 7, "tage30", 30, "tage90", 90);
    /** So lange bleiben Sendungen und Bewertungen gespeichert. */
    private static final Duration AUFBEWAHREN = Duration.ofDays(92);
    private static final List<String> STATUS = List.of(MailSendung.ZUGESTELLT, MailSendung.ZURUECKGESTELLT,
            MailSendung.UNZUSTELLBAR, MailSendung.ABGEWIESEN, MailSendung.SPAM, MailSendung.GELOESCHT);
    private static final Set<String> RICHTUNGEN = Set.of("eingang", "ausgang");
    /** Postfix-Warteschlangen-Kennungen, kurz (hex) oder lang. */
    private static final Pattern KENNUNG = Pattern.compile("^[0-9A-Za-z]{5,32}$");
    private static final int AUSWAHL_MAX = 1000;
    private static final int SEITE_MAX = 200;

    /** Filter der Sendungslisten. */
    public record SendungsFilter(String zeitraum, String status, String richtung, String adresse,
                                 boolean wartend, int seite, int groesse) {}

    private final MailSendungRepository sendungen;
    private final MailBewertungRepository bewertungen;
    private final MailDomainRepository domains;
    private final ApplyService apply;
    /**
     * tx is left read-write for eintragen, while lesen is switched to read-only just below; both
     * templates run on the same transaction manager.
     */
    private final TransactionTemplate tx;
    private final TransactionTemplate lesen;

    public MailStatistikService(MailSendungRepository sendungen, MailBewertungRepository bewertungen,
                                MailDomainRepository domains, ApplyService apply,
                                PlatformTransactionManager transactions) {
        this.sendungen = sendungen;
        this.bewertungen = bewertungen;
        this.domains = domains;
        this.apply = apply;
        this.tx = new TransactionTemplate(transactions);
        this.lesen = new TransactionTemplate(transactions);
        this.lesen.setReadOnly(true);
    }

    // ===== Aktualisieren ============================================================

    /**
     * Holt vom Node, was seit dem jüngsten gespeicherten Stand geloggt wurde, und trägt es ein.
     * Wirft KastraException, wenn der Node nicht antwortet oder die Antwort nicht lesbar ist.
     */
    public void aktualisieren(long serverId) {
        // Both times are read in one read-only transaction and come back as a two-element array:
        // index 0 for deliveries, index 1 for ratings. Either is null when nothing is stored yet
        // for this server.
        Instant[] seit = lesen.execute(s -> new Instant[] {sendungen.letzteZeit(serverId), bewertungen.letzteZeit(serverId)});
        // A null time goes out as an empty string, because Map.of rejects null values. The payload
        // bytes are decoded as UTF-8 before parsing.
        String payload = apply.run(serverId, CommandType.COMMAND_MAIL_STATISTIK,
                        Map.of("sendungenSeit", seit[0] == null ? "" : seit[0].toString(),
                                "bewertungenSeit", seit[1] == null ? "" : seit[1].toString()), 120)
                .getPayload().toString(StandardCharsets.UTF_8);
        JsonNode antwort;
        try {
            // An empty payload counts as an answer without entries. With "{}", both path lookups
            // in eintragen yield missing nodes, and iterating a missing node runs zero times.
            antwort = JSON.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            // The raw payload is attached as detail, so the unreadable text is visible with the
            // error.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(payload);
        }
        try {
            // Everything eintragen writes, rows and cleanup alike, commits or rolls back as one
            // unit. A failure halfway, such as Instant.parse on a malformed time, leaves none of
            // this answer stored.
            tx.executeWithoutResult(s -> eintragen(serverId, antwort));
        } catch (KastraException e) {
            throw e;
        } catch (RuntimeException e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Mailstatistik des Nodes ließ sich nicht eintragen.")
                    .detail(e.getMessage()).cause(e);
        }
    }

    private void eintragen(long serverId, JsonNode antwort) {
        // Maps each domain name of this server to its id. A name from the node that is not a key
        // here gives a null domain id, which is passed on as it is.
        Map<String, Long> domainIds = new HashMap<>();
        for (MailDomain md : domains.findByServerId(serverId)) {
            domainIds.put(md.getName(), md.getId());
        }
        // Each text is cut by kurz to a fixed maximum: 32 for the id, 8 for the direction, 320 for
        // addresses, 16 for status and dsn, 1000 for the reason. Addresses and the domain are
        // trimmed and lowercased first. A missing field reads as "" or 0. Both times must parse as
        // ISO instants, otherwise the whole write fails.
        for (JsonNode s : antwort.path("sendungen")) {
            sendungen.eintragen(serverId, domainIds.get(klein(s.path("domain").asText())),
                    kurz(s.path("kennung").asText(), 32), kurz(s.path("richtung").asText(), 8),
                    kurz(klein(s.path("adresse").asText()), 320), kurz(klein(s.path("gegenstelle").asText()), 320),
                    kurz(s.path("status").asText(), 16), s.path("versuche").asInt(),
                    kurz(s.path("dsn").asText(), 16), kurz(s.path("grund").asText(), 1000),
                    Instant.parse(s.path("ersteZeit").asText()), Instant.parse(s.path("letzteZeit").asText()));
        }
        // Ratings are read the same way. punkte is 0.0 when absent, and aktion is cut to 12
        // characters.
        for (JsonNode b : antwort.path("bewertungen")) {
            bewertungen.eintragen(serverId, domainIds.get(klein(b.path("domain").asText())),
                    Instant.parse(b.path("zeit").asText()), kurz(b.path("kennung").asText(), 32),
                    kurz(klein(b.path("adresse").asText()), 320), kurz(b.path("richtung").asText(), 8),
                    b.path("punkte").asDouble(), kurz(b.path("aktion").asText(), 12));
        }
        // Rows of this server older than now minus 92 days are dropped in the same transaction. 92
        // days lies past the longest selectable period tage90, so every list range still has its
        // rows.
        Instant vor = Instant.now().minus(AUFBEWAHREN);
        sendungen.aufraeumen(serverId, vor);
        bewertungen.aufraeumen(serverId, vor);
    }

    /** Nach einer Aktion an der Warteschlange: den neuen Stand holen; scheitert das, bleibt es beim alten. */
    public void nachAktion(long serverId) {
        // Only KastraException is caught and logged at debug level, so the queue action that
        // called this still completes. Any other runtime exception still propagates.
        try {
            aktualisieren(serverId);
        } catch (KastraException e) {
            log.debug("Mailstatistik von Node {} nach der Aktion nicht aktualisiert: {}", serverId, e.getMessage());
        }
    }

    // ===== Auswertungen =============================================================

    /** Die letzten 30 Tage einer Maildomain, Tag für Tag. */
    @Transactional(readOnly = true)
    public Map<String, Object> fuerDomain(long domainId, ZoneId zone) {
        LocalDate bis = LocalDate.now(zone);
        // von is 29 days before today, so the window holds 30 days including today.
        LocalDate von = bis.minusDays(29);
        // a is the start of von in the caller's zone and b the start of the day after today, an
        // exclusive end. atStartOfDay accounts for days of 23 or 25 hours around a DST change.
        Instant a = von.atStartOfDay(zone).toInstant();
        Instant b = bis.plusDays(1).atStartOfDay(zone).toInstant();
        // The zone id goes to the day query as well. The day values it returns are looked up as
        // LocalDate.toString keys in auswertung, so they must match that format.
        Map<String, Object> out = auswertung(von, bis, sendungen.tageDerDomain(domainId, a, b, zone.getId()),
                bewertungen.jeAktionDerDomain(domainId, a, b));
        // This count takes no time bounds, so it includes deferred deliveries older than the
        // 30-day window.
        out.put("wartend", sendungen.countByMailDomainIdAndStatus(domainId, MailSendung.ZURUECKGESTELLT));
        return out;
    }

    /** Die letzten 30 Tage eines Nodes, dazu die Maildomains mit den meisten Sendungen. */
    @Transactional(readOnly = true)
    public Map<String, Object> fuerNode(long serverId, ZoneId zone) {
        LocalDate bis = LocalDate.now(zone);
        LocalDate von = bis.minusDays(29);
        Instant a = von.atStartOfDay(zone).toInstant();
        Instant b = bis.plusDays(1).atStartOfDay(zone).toInstant();
        Map<String, Object> out = auswertung(von, bis, sendungen.tageDesNodes(serverId, a, b, zone.getId()),
                bewertungen.jeAktionDesNodes(serverId, a, b));
        out.put("wartend", sendungen.countByServerIdAndStatus(serverId, MailSendung.ZURUECKGESTELLT));
        // The newest stored time for this node, or null while nothing has been stored.
        out.put("stand", sendungen.letzteZeit(serverId));
        Map<Long, String> namen = new HashMap<>();
        domains.findByServerId(serverId).forEach(md -> namen.put(md.getId(), md.getName()));
        List<Map<String, Object>> jeDomain = new ArrayList<>();
        // Each row is [domain id or null, count]. Only the first 20 rows are kept, in the order
        // jeDomain returns them.
        for (Object[] z : sendungen.jeDomain(serverId, a, b)) {
            if (jeDomain.size() == 20) {
                break;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("mailDomainId", z[0]);
            // A null id keeps a null name. An id whose domain is not among this server's domains
            // also maps to null.
            m.put("name", z[0] == null ? null : namen.get((Long) z[0]));
            m.put("anzahl", ((Number) z[1]).longValue());
            jeDomain.add(m);
        }
        out.put("domains", jeDomain);
        return out;
    }

    /**
     * Builds one zero-filled counter per day, then adds every result row to its day and to summe.
     * Each row is [day, key, key, count], and the count is merged under both keys. A row with
     * count 5 for eingang and one status raises both entries by 5, in its day and in the total.
     */
    private static Map<String, Object> auswertung(LocalDate von, LocalDate bis, List<Object[]> zeilen,
                                                  List<Object[]> aktionen) {
        Map<String, Map<String, Object>> tage = new LinkedHashMap<>();
        // The loop includes bis, so von = bis minus 29 gives 30 entries. Insertion order keeps
        // them oldest first.
        for (LocalDate d = von; !d.isAfter(bis); d = d.plusDays(1)) {
            tage.put(d.toString(), zaehler(d.toString()));
        }
        Map<String, Object> summe = zaehler(null);
        // summe uses the same keys as a day counter, minus tag.
        summe.remove("tag");
        for (Object[] z : zeilen) {
            Map<String, Object> tag = tage.get(String.valueOf(z[0]));
            long n = ((Number) z[3]).longValue();
            // A row whose day has no prepared entry is added to summe only.
            for (Map<String, Object> ziel : tag == null ? List.of(summe) : List.of(tag, summe)) {
                // merge adds to the preset 0L. A key that zaehler did not pre-fill is created with
                // n. The casts hold because every value stored under these keys is a Long.
                ziel.merge(String.valueOf(z[1]), n, (x, y) -> (Long) x + (Long) y);
                ziel.merge(String.valueOf(z[2]), n, (x, y) -> (Long) x + (Long) y);
            }
        }
        List<Map<String, Object>> spam = new ArrayList<>();
        // The list always holds these four actions in this order, with 0 and a null average where
        // no row matched. If several rows carry the same action, the last one wins.
        for (String aktion : List.of(MailBewertung.SAUBER, MailBewertung.VERTAGT, MailBewertung.SPAM,
                MailBewertung.ABGELEHNT)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("aktion", aktion);
            m.put("anzahl", 0L);
            m.put("punkteSchnitt", null);
            for (Object[] z : aktionen) {
                if (aktion.equals(z[0])) {
                    m.put("anzahl", ((Number) z[1]).longValue());
                    // The average score is rounded to one decimal: 4.26 gives round(42.6) = 43,
                    // divided by 10.0 = 4.3.
                    m.put("punkteSchnitt", z[2] == null ? null : Math.round(((Number) z[2]).doubleValue() * 10) / 10.0);
                }
            }
            spam.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // The label is fixed because both callers use the 30-day window.
        out.put("zeitraum", "tage30");
        out.put("von", von);
        out.put("bis", bis);
        out.put("summe", summe);
        out.put("tage", new ArrayList<>(tage.values()));
        out.put("bewertungen", spam);
        return out;
    }

    /**
     * A new map is built per call because merge changes the counters in place.
     */
    private static Map<String, Object> zaehler(String tag) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tag", tag);
        m.put("eingang", 0L);
        m.put("ausgang", 0L);
        for (String s : STATUS) {
            m.put(s, 0L);
        }
        return m;
    }

    // ===== Listen ===================================================================

    @Transactional(readOnly = true)
    public Map<String, Object> sendungenDerDomain(long domainId, SendungsFilter filter, ZoneId zone) {
        return liste(null, domainId, filter, zone);
    }

    /** {@code domainId} leer heißt alle Maildomains des Nodes. */
    @Transactional(readOnly = true)
    public Map<String, Object> sendungenDesNodes(long serverId, String domainId, SendungsFilter filter, ZoneId zone) {
        Long domain = null;
        // Null or blank means no domain filter. The text is trimmed before parsing, so " 42 "
        // reads as 42.
        if (domainId != null && !domainId.isBlank()) {
            try {
                domain = Long.parseLong(domainId.trim());
            } catch (NumberFormatException e) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Die Maildomain \"" + domainId + "\" ist keine Id.");
            }
        }
        return liste(serverId, domain, filter, zone);
    }

    private Map<String, Object> liste(Long serverId, Long domainId, SendungsFilter f, ZoneId zone) {
        // A null or blank period falls back to tage30. An unknown name fails before any query
        // runs.
        String zeitraum = f.zeitraum() == null || f.zeitraum().isBlank() ? "tage30" : f.zeitraum().trim();
        Integer tage = ZEITRAEUME.get(zeitraum);
        if (tage == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Den Zeitraum \"" + zeitraum + "\" gibt es nicht.")
                    .hint("Möglich sind heute, gestern, tage7, tage30 und tage90.");
        }
        // Status and direction are trimmed and lowercased before the check, so "Eingang " is
        // accepted. An empty value passes on as "" and means no filter.
        String status = f.status() == null ? "" : f.status().trim().toLowerCase(Locale.ROOT);
        if (!status.isEmpty() && !STATUS.contains(status)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Den Status \"" + status + "\" gibt es nicht.")
                    .hint("Möglich sind " + String.join(", ", STATUS) + ".");
        }
        String richtung = f.richtung() == null ? "" : f.richtung().trim().toLowerCase(Locale.ROOT);
        if (!richtung.isEmpty() && !RICHTUNGEN.contains(richtung)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Richtung \"" + richtung + "\" gibt es nicht.")
                    .hint("Möglich sind eingang und ausgang.");
        }
        String adresse = f.adresse() == null ? "" : f.adresse().trim().toLowerCase(Locale.ROOT);
        // Negative pages become page 0. groesse is clamped to 1..200, so 0 gives 1 and 500 gives
        // 200.
        int seite = Math.max(0, f.seite());
        int groesse = Math.max(1, Math.min(f.groesse(), SEITE_MAX));

        LocalDate heute = LocalDate.now(zone);
        // For gestern, both ends are yesterday. Otherwise the range starts tage-1 days back and
        // ends today: tage7 covers today and the six days before, and heute with 1 starts today.
        LocalDate ab = "gestern".equals(zeitraum) ? heute.minusDays(1) : heute.minusDays(tage - 1L);
        LocalDate bisTag = "gestern".equals(zeitraum) ? heute.minusDays(1) : heute;
        // The upper bound is midnight after bisTag, an exclusive end. A set address is wrapped as
        // %text% for a substring match.
        Page<MailSendung> p = sendungen.suche(serverId, domainId, ab.atStartOfDay(zone).toInstant(),
                bisTag.plusDays(1).atStartOfDay(zone).toInstant(), status, richtung,
                adresse.isEmpty() ? "" : "%" + adresse + "%", f.wartend(), PageRequest.of(seite, groesse));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("zeitraum", zeitraum);
        out.put("von", ab);
        out.put("bis", bisTag);
        out.put("seite", seite);
        out.put("groesse", groesse);
        // The total across all pages, not just this one.
        out.put("gesamt", p.getTotalElements());
        // Each entity becomes a LinkedHashMap, so every row keeps this key order in the output.
        out.put("sendungen", p.getContent().stream().map(s -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.getId());
            m.put("mailDomainId", s.getMailDomainId());
            m.put("kennung", s.getKennung());
            m.put("richtung", s.getRichtung());
            m.put("adresse", s.getAdresse());
            m.put("gegenstelle", s.getGegenstelle());
            m.put("status", s.getStatus());
            m.put("versuche", s.getVersuche());
            m.put("dsn", s.getDsn());
            m.put("grund", s.getGrund());
            m.put("ersteZeit", s.getErsteZeit());
            m.put("letzteZeit", s.getLetzteZeit());
            return m;
        }).toList());
        return out;
    }

    // ===== Warteschlange ============================================================

    /**
     * Die Kennungen einer Auswahl: {@code id} und {@code ids} zusammen, ohne Doppelte. Bei
     * {@code alle} gilt keine Auswahl, die Liste ist leer.
     */
    public static List<String> auswahlPruefen(String id, List<String> ids, boolean alle) {
        // With alle, id and ids are ignored even when filled.
        if (alle) {
            return List.of();
        }
        // Duplicates are dropped after trimming while first-seen order is kept: id first, then ids
        // in their order.
        Set<String> kennungen = new LinkedHashSet<>();
        if (id != null && !id.isBlank()) {
            kennungen.add(id.trim());
        }
        if (ids != null) {
            ids.stream().filter(x -> x != null && !x.isBlank()).map(String::trim).forEach(kennungen::add);
        }
        if (kennungen.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Es ist keine Mail ausgewählt. Es wurde nichts geändert.")
                    .hint("Eine Zeile anhaken oder \"alle\" wählen.");
        }
        // The limit counts distinct ids, so 1500 entries with 900 different values pass.
        if (kennungen.size() > AUSWAHL_MAX) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Eine Auswahl nimmt höchstens " + AUSWAHL_MAX + " Mails. Es wurde nichts geändert.")
                    .hint("Für mehr \"alle\" wählen.");
        }
        // Every id must be 5 to 32 letters or digits. The first one that fails rejects the whole
        // selection.
        for (String k : kennungen) {
            if (!KENNUNG.matcher(k).matches()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "\"" + k + "\" ist keine Kennung der Warteschlange. Es wurde nichts geändert.").detail(k);
            }
        }
        // Returns an unmodifiable copy in selection order.
        return List.copyOf(kennungen);
    }

    /** Das Ergebnis einer Aktion aus der Antwort des Nodes {"betroffen": n, "kennungen": [...]}. */
    public static Map<String, Object> aktionsErgebnis(String action, JsonNode antwort) {
        List<String> kennungen = new ArrayList<>();
        // A missing kennungen yields an empty list. Without a betroffen field, the count falls
        // back to the number of ids, so {"kennungen":["A","B"]} gives 2.
        antwort.path("kennungen").forEach(k -> kennungen.add(k.asText()));
        long betroffen = antwort.path("betroffen").asLong(kennungen.size());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("aktion", action);
        m.put("betroffen", betroffen);
        m.put("kennungen", kennungen);
        // Any action other than delete is worded as redelivery. Exactly 1 takes the singular; 0
        // and 2 take the plural.
        m.put("meldung", "delete".equals(action)
                ? betroffen + (betroffen == 1 ? " Mail" : " Mails") + " aus der Warteschlange gelöscht."
                : betroffen + (betroffen == 1 ? " Mail wird" : " Mails werden") + " erneut zugestellt.");
        return m;
    }

    /** Der Text für das Audit-Protokoll. */
    public static String auditDetail(String domain, boolean alle, Map<String, Object> ergebnis) {
        Object kennungen = ergebnis.get("kennungen");
        // Without alle, the ids from the result are joined with commas. A missing or non-list
        // entry leaves just "Auswahl ".
        String auswahl = alle ? "alle wartenden Mails"
                : "Auswahl " + (kennungen instanceof List<?> l ? String.join(",", l.stream().map(String::valueOf).toList())
                        : "");
        // Longer texts are cut to 499 characters plus the ellipsis, 500 characters in all.
        if (auswahl.length() > 500) {
            auswahl = auswahl.substring(0, 499) + "…";
        }
        return domain + ": " + auswahl + ", " + ergebnis.get("betroffen") + " betroffen";
    }

    // ===== Hilfen ===================================================================

    private static String klein(String s) {
        // null becomes "". Otherwise the text is trimmed and lowercased with the root locale, so
        // the result does not depend on the system language.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String kurz(String s, int max) {
        // Cuts to at most max chars (UTF-16 units); null becomes "".
        return s == null ? "" : s.length() <= max ? s : s.substring(0, max);
    }
}
