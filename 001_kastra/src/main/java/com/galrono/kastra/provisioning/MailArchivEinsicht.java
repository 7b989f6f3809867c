/*
 * Who may see a mail archive and what they may read in it. An archive is visible to whoever may
 * see its customer (the "Verwalter": admin, the customer's reseller and the customer's own users)
 * and to every user holding a valid MailArchivRecht on it. Managing the readership and the access
 * log is for Verwalter only; searching, viewing, downloading and exporting need a valid right,
 * for Verwalter too, and stay inside the right's period. A user has at most one open right per
 * archive: a new grant replaces the old one. Every search, view, download and export is written
 * to the archive's access log (MailArchivZugriff). The mail bytes stay on the node: lesen fetches
 * one mail with COMMAND_MAIL_ARCHIV_LESEN, outside any transaction, and compares its SHA-256 with
 * the checksum stored when the journal line was taken over. zerlegen and anhang take a raw mail
 * apart with jakarta.mail.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailArchivEintrag;
import com.galrono.kastra.domain.MailArchivRecht;
import com.galrono.kastra.domain.MailArchivZugriff;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.MailArchivEintragRepository;
import com.galrono.kastra.repo.MailArchivRechtRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailArchivZugriffRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Einsicht in ein Mail-Archiv: Leserschaft, Suche, Lesen, Export und das Zugriffsprotokoll.
 */
@Service
public class MailArchivEinsicht {

    /** Die Zeitzone, in der Tage und Zeiträume des Archivs gelten (wie bei den Fristen). */
    static final ZoneId ZONE = ZoneId.systemDefault();
    /** Obergrenze für "bis offen". */
    private static final Instant ENDE = Instant.parse("9999-12-31T00:00:00Z");
    /** So viele Mails nimmt ein Export höchstens auf. */
    static final int EXPORT_MAX = 10_000;
    private static final int SEITE_MAX = 200;
    /**
     * Upper bound for the page size in suchen; a requested size is clamped to 1..200 before it
     * reaches the query, so 0 or a negative size gives 1 and 500 gives 200.
     */
    private static final Set<String> RICHTUNGEN = Set.of(MailArchivEintrag.EINGANG,
            MailArchivEintrag.AUSGANG, MailArchivEintrag.INTERN);
    /**
     * One shared mail session with empty properties, used only to parse raw bytes into a
     * MimeMessage in zerlegen and anhang; nothing is sent through it.
     */
    private static final Session MIME = Session.getInstance(new Properties());

    /** Suchfilter; leere Angaben schränken nicht ein. */
    public record Filter(LocalDate von, LocalDate bis, String richtung, String adresse, String betreff,
                         String anhang, String messageId, boolean mitSpam) {}

    /** Eine Lese-Erlaubnis für den Benutzer {@code benutzer} (Anmeldename). */
    public record RechtAnfrage(String benutzer, Boolean exportieren, LocalDate zeitraumVon,
                               LocalDate zeitraumBis, LocalDate gueltigBis) {}

    /** Was zum Lesen einer Mail vom Node gebraucht wird, dazu ihre Zeile aus dem Journal. */
    public record Leseauftrag(long archivId, long serverId, long nr, String tag, String sha256,
                              Map<String, Object> zeile) {}

    /** Die Bytes einer Mail und ob sie noch zur Prüfsumme im Journal passen. */
    public record Gelesen(byte[] roh, boolean stimmt) {}

    /** Ein Export: die Mails in Reihenfolge, dazu die Angaben für den Prüfbericht. */
    public record Exportauftrag(long archivId, String domainName, String auswahl, String von,
                                List<Leseauftrag> mails) {}

    /** Was der angemeldete Benutzer an einem Archiv darf. */
    private record Sicht(boolean verwalten, MailArchivRecht recht) {}

    private final MailArchivRepository archive;
    private final MailArchivEintragRepository eintraege;
    private final MailArchivRechtRepository rechte;
    private final MailArchivZugriffRepository zugriffe;
    private final AppUserRepository users;
    /**
     * Used only by lesen, to run the read command on the node given by the archive's server.
     */
    private final ApplyService apply;
    private final AuditService audit;
    /**
     * currentUser supplies the id and name written to rights, audit entries and the access log;
     * scope decides who counts as Verwalter through maySee on the archive's customer.
     */
    private final CurrentUser currentUser;
    private final AccessScope scope;

    public MailArchivEinsicht(MailArchivRepository archive, MailArchivEintragRepository eintraege,
                              MailArchivRechtRepository rechte, MailArchivZugriffRepository zugriffe,
                              AppUserRepository users, ApplyService apply, AuditService audit,
                              CurrentUser currentUser, AccessScope scope) {
        this.archive = archive;
        this.eintraege = eintraege;
        this.rechte = rechte;
        this.zugriffe = zugriffe;
        this.users = users;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    // ===== Sichtbarkeit =============================================================

    /** Alle Archive, die der Benutzer verwaltet oder lesen darf, mit seinem Recht darauf. */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> liste() {
        // Keyed by archive id, so an archive reached both through the customer and through a right
        // appears once; insertion order does not matter because the values are sorted by domain
        // name below.
        Map<Long, MailArchiv> sichtbar = new LinkedHashMap<>();
        for (MailArchiv a : archive.findAll()) {
            if (scope.maySee(a.getCustomer())) {
                sichtbar.put(a.getId(), a);
            }
        }
        Long userId = currentUser.userIdOrNull();
        if (userId != null) {
            // Second pass: archives outside the user's customer scope become visible through an
            // open right that still holds today; without a logged-in user id this pass is skipped.
            for (MailArchivRecht r : rechte.findByUserIdAndEntzogenAmIsNull(userId)) {
                if (r.gilt(LocalDate.now(ZONE)) && !sichtbar.containsKey(r.getArchivId())) {
                    archive.findById(r.getArchivId()).ifPresent(a -> sichtbar.put(a.getId(), a));
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        sichtbar.values().stream()
                .sorted((x, y) -> x.getDomainName().compareToIgnoreCase(y.getDomainName()))
                .forEach(a -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", a.getId());
                    m.put("domainName", a.getDomainName());
                    m.put("umfang", a.getUmfang());
                    m.put("erfasst", a.isErfasst());
                    // Each listed archive costs extra queries here and in sicht (count, latest
                    // arrival, open rights), so the list grows in queries with the number of
                    // visible archives.
                    m.put("nachrichten", eintraege.countByArchivIdAndGeloeschtAmIsNull(a.getId()));
                    m.put("letzterEingang", eintraege.letzterEingang(a.getId()));
                    // rechtKarte adds the keys verwalten, lesen, exportieren and the right's
                    // dates, so each row also says what the caller may do with it.
                    m.putAll(rechtKarte(sicht(a)));
                    out.add(m);
                });
        return out;
    }

    /**
     * Das Archiv, wenn der Benutzer es verwaltet oder ein gültiges Recht darauf hat; sonst
     * NOT_FOUND oder FORBIDDEN.
     */
    @Transactional(readOnly = true)
    public MailArchiv requireSichtbar(long id) {
        MailArchiv a = requireArchiv(id);
        Sicht s = sicht(a);
        // Either condition suffices to see the archive; reading its mails additionally needs a
        // right, which requireLesen checks separately.
        if (!s.verwalten() && s.recht() == null) {
            throw KastraException.of(ErrorCode.FORBIDDEN, "Für dieses Mail-Archiv fehlt die Berechtigung.")
                    .hint("Wer das Archiv verwaltet, kann eine Lese-Erlaubnis vergeben.");
        }
        return a;
    }

    /** Das eigene Recht am Archiv: verwalten, lesen, exportieren und der Zeitraum. */
    @Transactional(readOnly = true)
    public Map<String, Object> meinRecht(long id) {
        return rechtKarte(sicht(requireArchiv(id)));
    }

    // ===== Leserschaft ==============================================================

    @Transactional(readOnly = true)
    public List<Map<String, Object>> rechte(long id) {
        // Lists every right of the archive, revoked and expired ones included, newest id first;
        // rechtZeile marks each with whether it holds today.
        requireVerwalten(requireArchiv(id));
        return rechte.findByArchivIdOrderByIdDesc(id).stream().map(MailArchivEinsicht::rechtZeile).toList();
    }

    /**
     * Vergibt eine Lese-Erlaubnis. Der Empfänger muss den Kunden des Archivs sehen dürfen; eine
     * noch offene Erlaubnis desselben Benutzers wird dabei ersetzt.
     */
    @Transactional
    public Map<String, Object> rechtVergeben(long id, RechtAnfrage anfrage) {
        MailArchiv a = requireArchiv(id);
        requireVerwalten(a);
        // A null name is handled as a blank one, so the lookup below fails with VALIDATION_FAILED
        // instead of a NullPointerException.
        String name = anfrage.benutzer() == null ? "" : anfrage.benutzer().trim();
        AppUser user = users.findByUsername(name).orElseThrow(() ->
                KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Den Benutzer \"" + name + "\" gibt es nicht. Es wurde nichts vergeben.")
                        .field("benutzer", "unbekannt"));
        // The two-argument maySee checks the recipient, not the caller, against the archive's
        // customer; a user outside that customer cannot be given a right.
        if (!scope.maySee(user, a.getCustomer())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Benutzer " + name + " gehört nicht zum Kunden dieses Archivs. "
                                    + "Es wurde nichts vergeben.")
                    .hint("Lege für Prüfer ein Konto beim Kunden an, etwa mit der Rolle READONLY.");
        }
        // Only checked when both ends are given; an open end on either side is always accepted.
        if (anfrage.zeitraumVon() != null && anfrage.zeitraumBis() != null
                && anfrage.zeitraumVon().isAfter(anfrage.zeitraumBis())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Zeitraum endet vor seinem Beginn. Es wurde nichts vergeben.");
        }
        // gueltigBis equal to today is still accepted, only a day before today is refused.
        if (anfrage.gueltigBis() != null && anfrage.gueltigBis().isBefore(LocalDate.now(ZONE))) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Erlaubnis wäre schon abgelaufen. Es wurde nichts vergeben.");
        }
        String von = currentUser.usernameOrSystem();
        // Every open right of this user on this archive is closed with the same name and time
        // before the new one is saved, which keeps at most one open right per user and archive.
        for (MailArchivRecht alt : rechte.findByArchivIdAndUserIdAndEntzogenAmIsNull(id, user.getId())) {
            alt.setEntzogenVon(von);
            alt.setEntzogenAm(Instant.now());
        }
        MailArchivRecht r = new MailArchivRecht();
        r.setArchivId(id);
        r.setUser(user);
        r.setExportieren(Boolean.TRUE.equals(anfrage.exportieren()));
        r.setZeitraumVon(anfrage.zeitraumVon());
        r.setZeitraumBis(anfrage.zeitraumBis());
        r.setGueltigBis(anfrage.gueltigBis());
        r.setVergebenVon(von);
        // The saved instance is used from here on, so the returned row carries the id assigned on
        // save.
        r = rechte.save(r);
        audit.record(currentUser.userIdOrNull(), von, "MAIL_ARCHIV_RECHT_VERGEBEN", "mail_archiv",
                String.valueOf(id), "OK", a.getDomainName() + ": " + name
                        + (r.isExportieren() ? " (lesen, exportieren)" : " (lesen)")
                        + zeitraum(r.getZeitraumVon(), r.getZeitraumBis()));
        return rechtZeile(r);
    }

    @Transactional
    public void rechtEntziehen(long id, long rechtId) {
        MailArchiv a = requireArchiv(id);
        requireVerwalten(a);
        // The right must belong to the archive in the path; a right id from another archive is
        // answered with NOT_FOUND instead of being revoked.
        MailArchivRecht r = rechte.findById(rechtId)
                .filter(x -> x.getArchivId().equals(id))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diese Erlaubnis gibt es in diesem Archiv nicht."));
        // Schon entzogen: nichts zu tun.
        if (r.getEntzogenAm() != null) {
            // A repeated revoke writes neither new values nor an audit entry, so the first revoker
            // and time stay recorded.
            return;
        }
        // No explicit save: the right was loaded in this transaction, and JPA writes the changed
        // fields when it commits.
        r.setEntzogenVon(currentUser.usernameOrSystem());
        r.setEntzogenAm(Instant.now());
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_ARCHIV_RECHT_ENTZOGEN", "mail_archiv", String.valueOf(id), "OK",
                a.getDomainName() + ": " + r.getUser().getUsername());
    }

    // ===== Suchen und Lesen =========================================================

    @Transactional
    public Map<String, Object> suchen(long id, Filter filter, int seite, int groesse) {
        // The right is looked up before the filter is validated, so a caller without a right gets
        // FORBIDDEN even for a malformed filter.
        MailArchivRecht recht = requireLesen(requireArchiv(id));
        pruefeFilter(filter);
        int g = Math.max(1, Math.min(groesse, SEITE_MAX));
        int s = Math.max(0, seite);
        // The effective range is the overlap of filter and right: the later start and the earlier
        // end win. Example: a filter from the 3rd and a right from the 10th of the same month
        // search from the 10th; with both open the range runs from EPOCH to ENDE.
        Instant von = beginn(spaeter(filter.von(), recht.getZeitraumVon()));
        Instant bis = ende(frueher(filter.bis(), recht.getZeitraumBis()));
        String richtung = klein(filter.richtung());
        String adresse = klein(filter.adresse());
        String betreff = klein(filter.betreff());
        String anhang = klein(filter.anhang());
        // klein trims and lowercases the free-text filters, while the Message-ID is only trimmed
        // and wrapped in angle brackets, keeping its case.
        String messageId = messageId(filter.messageId());

        // The total is counted with the same arguments as the page query, so "gesamt" and the
        // pages describe the same set.
        long gesamt = eintraege.sucheZahl(id, von, bis, richtung, adresse, betreff, anhang, messageId,
                filter.mitSpam());
        // The offset is computed in long and capped at Integer.MAX_VALUE; page 20,000,000 at size
        // 200 would give 4,000,000,000, which overflows int.
        List<Map<String, Object>> treffer = eintraege.suche(id, von, bis, richtung, adresse, betreff,
                        anhang, messageId, filter.mitSpam(), g, (int) Math.min((long) s * g, Integer.MAX_VALUE))
                .stream().map(MailArchivEinsicht::zeile).toList();
        // Every search is logged, including empty ones, with the filter in words, the page and the
        // hit count.
        protokoll(id, "suche", beschreibe(filter) + ", Seite " + s + ": " + gesamt + " Treffer");

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("gesamt", gesamt);
        out.put("seite", s);
        out.put("groesse", g);
        out.put("treffer", treffer);
        return out;
    }

    /**
     * Prüft Recht und Eintrag und vermerkt den Zugriff ({@code modus} "ansicht" oder "download").
     * Gelesen wird danach mit {@link #lesen}, ohne offene Transaktion.
     */
    @Transactional
    public Leseauftrag leseauftrag(long id, long nr, String modus) {
        MailArchiv a = requireArchiv(id);
        MailArchivRecht recht = requireLesen(a);
        MailArchivEintrag e = requireEintrag(id, nr);
        // A mail outside the right's period is refused even if its number is known, so the number
        // alone does not widen the right.
        requireImZeitraum(recht, e);
        // The access is logged here, before the node is asked for the bytes, so a view or download
        // is recorded even if the later read fails.
        protokoll(id, modus, "Nr. " + nr + (e.getBetreff() == null ? "" : " – " + e.getBetreff()));
        return auftrag(a, e);
    }

    /** Holt die Mail vom Node und vergleicht sie mit der Prüfsumme aus dem Journal. */
    public Gelesen lesen(Leseauftrag auftrag) {
        // Runs without a transaction, so the database connection is not held while waiting for the
        // node; 120 is handed to ApplyService as its time limit for this command.
        byte[] roh = apply.run(auftrag.serverId(), CommandType.COMMAND_MAIL_ARCHIV_LESEN,
                Map.of("archiv", String.valueOf(auftrag.archivId()), "tag", auftrag.tag(),
                        "nr", String.valueOf(auftrag.nr())), 120).getPayload().toByteArray();
        // The stored SHA-256 hex is compared with the hash of the received bytes; a mismatch still
        // returns the bytes, with stimmt set to false.
        return new Gelesen(roh, Hashing.constantTimeEquals(Hashing.sha256Hex(roh), auftrag.sha256()));
    }

    /**
     * Der Export: die gewählten Nummern oder alles, was der Filter trifft, höchstens
     * {@value #EXPORT_MAX} Mails, in zeitlicher Reihenfolge. Braucht das Zusatzrecht exportieren.
     */
    @Transactional
    public Exportauftrag exportauftrag(long id, Filter filter, List<Long> nummern) {
        MailArchiv a = requireArchiv(id);
        MailArchivRecht recht = requireLesen(a);
        // Export needs the extra flag on the right; being Verwalter does not replace it.
        if (!recht.isExportieren()) {
            throw KastraException.of(ErrorCode.FORBIDDEN, "Für den Export fehlt das Recht exportieren.")
                    .hint("Wer das Archiv verwaltet, kann die Erlaubnis um den Export erweitern.");
        }
        List<MailArchivEintrag> auswahl = new ArrayList<>();
        String beschreibung;
        if (nummern != null && !nummern.isEmpty()) {
            // Duplicate numbers are dropped while the first order is kept; the limit applies to
            // distinct numbers, so 10,001 copies of one number export one mail.
            Set<Long> eindeutig = new LinkedHashSet<>(nummern);
            if (eindeutig.size() > EXPORT_MAX) {
                throw zuViele(eindeutig.size());
            }
            // Any unknown, deleted or out-of-period number aborts the whole export before anything
            // is logged.
            for (long nr : eindeutig) {
                MailArchivEintrag e = requireEintrag(id, nr);
                requireImZeitraum(recht, e);
                auswahl.add(e);
            }
            // Chosen mails are ordered by their archive number, ascending.
            auswahl.sort((x, y) -> Long.compare(x.getNr(), y.getNr()));
            // The set's string form loses its brackets: [3, 7] becomes "3, 7", cut to 500
            // characters for the description.
            beschreibung = "Nummern " + kurz(eindeutig.toString().replaceAll("[\\[\\]]", ""), 500);
        } else {
            pruefeFilter(filter);
            Instant von = beginn(spaeter(filter.von(), recht.getZeitraumVon()));
            Instant bis = ende(frueher(filter.bis(), recht.getZeitraumBis()));
            String richtung = klein(filter.richtung());
            String adresse = klein(filter.adresse());
            String betreff = klein(filter.betreff());
            String anhang = klein(filter.anhang());
            String messageId = messageId(filter.messageId());
            // Counting first refuses an oversized selection before any rows are loaded.
            long zahl = eintraege.sucheZahl(id, von, bis, richtung, adresse, betreff, anhang, messageId,
                    filter.mitSpam());
            if (zahl > EXPORT_MAX) {
                throw zuViele(zahl);
            }
            // At most EXPORT_MAX rows from offset 0; the count check above means this already
            // covers every match.
            auswahl.addAll(eintraege.suche(id, von, bis, richtung, adresse, betreff, anhang, messageId,
                    filter.mitSpam(), EXPORT_MAX, 0));
            // suche's order is turned around here, while the number branch above sorts by number
            // ascending.
            Collections.reverse(auswahl);
            beschreibung = beschreibe(filter);
        }
        List<Leseauftrag> mails = auswahl.stream().map(e -> auftrag(a, e)).toList();
        // One log entry per export with the selection and the number of mails handed back.
        protokoll(id, "export", beschreibung + ": " + mails.size() + " Mails");
        return new Exportauftrag(id, a.getDomainName(), beschreibung, currentUser.usernameOrSystem(), mails);
    }

    /** Das Zugriffsprotokoll, die neuesten 500 Einträge; nur für Verwalter. */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> zugriffe(long id) {
        requireVerwalten(requireArchiv(id));
        // Only the 500 entries with the highest ids are returned; older entries stay stored but
        // are not shown here.
        return zugriffe.findByArchivIdOrderByIdDesc(id, Limit.of(500)).stream().map(z -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", z.getId());
            m.put("am", z.getAm());
            m.put("benutzer", z.getUsername());
            m.put("userId", z.getUserId());
            m.put("art", z.getArt());
            m.put("detail", z.getDetail());
            return m;
        }).toList();
    }

    // ===== Zerlegen =================================================================

    /**
     * Zerlegt eine Mail in Kopfzeilen, Text, HTML und die Liste der Anhänge. Lässt sie sich nicht
     * (ganz) lesen, steht der Grund unter "fehler"; die Rohdaten bleiben über den Download
     * erreichbar.
     */
    public static Map<String, Object> zerlegen(byte[] roh) {
        // The result map gets its keys before parsing, so a caller finds kopfzeilen, text, html
        // and anhaenge even when parsing fails; whatever was collected before the failure stays in
        // it.
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> kopf = new ArrayList<>();
        out.put("kopfzeilen", kopf);
        out.put("text", null);
        out.put("html", null);
        List<Map<String, Object>> anhaenge = new ArrayList<>();
        out.put("anhaenge", anhaenge);
        try {
            MimeMessage m = mime(roh);
            for (var h = m.getAllHeaders(); h.hasMoreElements(); ) {
                Header header = h.nextElement();
                // Header values are unfolded and encoded words decoded for display; the name is
                // kept as written.
                kopf.add(Map.of("name", header.getName(), "wert", dekodiert(header.getValue())));
            }
            Teile t = new Teile();
            sammeln(m, t);
            out.put("text", t.text);
            out.put("html", t.html);
            // Attachments are numbered by their position in the Teile list, which is the index
            // anhang expects.
            for (int i = 0; i < t.anhaenge.size(); i++) {
                Part p = t.anhaenge.get(i);
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("index", i);
                a.put("name", name(p, i));
                a.put("typ", typ(p));
                // The size is the length of the decoded content, read in full; it can differ from
                // the encoded size in the raw mail.
                a.put("groesse", p.getInputStream().readAllBytes().length);
                anhaenge.add(a);
            }
        } catch (MessagingException | IOException | RuntimeException e) {
            out.put("fehler", "Die Mail ließ sich nicht vollständig zerlegen: " + e.getMessage());
        }
        return out;
    }

    /** Der Anhang Nummer {@code index} (wie in {@link #zerlegen}) mit Dateiname und Inhalt. */
    public static Map.Entry<String, byte[]> anhang(byte[] roh, int index) throws MessagingException, IOException {
        // Parses and walks the mail in the same way as zerlegen, so index i names the same part in
        // both.
        Teile t = new Teile();
        sammeln(mime(roh), t);
        // Unlike zerlegen, this reports problems by throwing: NOT_FOUND for a bad index,
        // MessagingException or IOException for an unreadable mail.
        if (index < 0 || index >= t.anhaenge.size()) {
            throw KastraException.of(ErrorCode.NOT_FOUND, "Diesen Anhang gibt es in der Mail nicht.")
                    .detail("Die Mail hat " + t.anhaenge.size() + " Anhänge, gefragt war Nummer " + index + ".");
        }
        Part p = t.anhaenge.get(index);
        return new AbstractMap.SimpleImmutableEntry<>(name(p, index), p.getInputStream().readAllBytes());
    }

    /** Text, HTML und Anhänge einer Mail in der Reihenfolge ihres Auftretens. */
    private static final class Teile {
        /**
         * First plain-text body found, or null if none.
         */
        String text;
        /**
         * First HTML body found, or null if none.
         */
        String html;
        /**
         * Every other leaf part, in the order the depth-first walk meets them.
         */
        final List<Part> anhaenge = new ArrayList<>();
    }

    private static MimeMessage mime(byte[] roh) throws MessagingException {
        return new MimeMessage(MIME, new ByteArrayInputStream(roh));
    }

    private static void sammeln(Part p, Teile t) throws MessagingException, IOException {
        // Multiparts are walked depth first and only their leaves are sorted. Example: mixed
        // containing alternative(text/plain, text/html) and a PDF yields text, html and one
        // attachment at index 0.
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                sammeln(mp.getBodyPart(i), t);
            }
            return;
        }
        // A part counts as attachment if its disposition says so, in any case, or if it carries a
        // file name, even an inline one.
        boolean anhang = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null;
        // Only the first non-attachment text/plain becomes the text; a second one falls through to
        // the attachments, as do a nested message/rfc822 and parts of any other type.
        if (!anhang && p.isMimeType("text/plain") && t.text == null) {
            t.text = String.valueOf(p.getContent());
        } else if (!anhang && p.isMimeType("text/html") && t.html == null) {
            t.html = String.valueOf(p.getContent());
        } else {
            t.anhaenge.add(p);
        }
    }

    private static String name(Part p, int index) throws MessagingException {
        String n = p.getFileName();
        if (n != null && !n.isBlank()) {
            return dekodiert(n);
        }
        // Fallback names count from 1: index 0 becomes "anhang-1", or "nachricht-1.eml" for an
        // embedded message.
        return p.isMimeType("message/rfc822") ? "nachricht-" + (index + 1) + ".eml" : "anhang-" + (index + 1);
    }

    private static String typ(Part p) throws MessagingException {
        String t = p.getContentType();
        if (t == null) {
            return "application/octet-stream";
        }
        int semi = t.indexOf(';');
        // Parameters are dropped and the type lowercased: "Text/Plain; charset=utf-8" gives
        // "text/plain".
        return (semi < 0 ? t : t.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

    private static String dekodiert(String wert) {
        try {
            // Unfolding first joins continuation lines, so encoded words split over lines can be
            // decoded; an encoding the runtime does not know leaves the raw value.
            return MimeUtility.decodeText(MimeUtility.unfold(wert));
        } catch (IOException e) {
            return wert;
        }
    }

    // ===== Hilfen ===================================================================

    private MailArchiv requireArchiv(long id) {
        return archive.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Dieses Mail-Archiv gibt es nicht."));
    }

    /**
     * Verwalter status and the reading right are worked out independently: an admin without a
     * right has verwalten true and recht null.
     */
    private Sicht sicht(MailArchiv a) {
        Long userId = currentUser.userIdOrNull();
        // Among the open rights only one that holds today is taken; without a logged-in user id
        // there is never a right.
        MailArchivRecht recht = userId == null ? null
                : rechte.findByArchivIdAndUserIdAndEntzogenAmIsNull(a.getId(), userId).stream()
                        .filter(r -> r.gilt(LocalDate.now(ZONE)))
                        .findFirst().orElse(null);
        return new Sicht(scope.maySee(a.getCustomer()), recht);
    }

    private static Map<String, Object> rechtKarte(Sicht s) {
        MailArchivRecht r = s.recht();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("verwalten", s.verwalten());
        // lesen follows only from a valid right, not from verwalten, matching what requireLesen
        // enforces.
        m.put("lesen", r != null);
        m.put("exportieren", r != null && r.isExportieren());
        m.put("zeitraumVon", r == null ? null : r.getZeitraumVon());
        m.put("zeitraumBis", r == null ? null : r.getZeitraumBis());
        m.put("gueltigBis", r == null ? null : r.getGueltigBis());
        return m;
    }

    private void requireVerwalten(MailArchiv a) {
        // Verwalter is whoever may see the archive's customer; rights do not grant this.
        if (!scope.maySee(a.getCustomer())) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                    "Nur wer das Mail-Archiv verwaltet, darf das.");
        }
    }

    private MailArchivRecht requireLesen(MailArchiv a) {
        // Only the right is checked, so Verwalter are refused here as well unless a right was
        // granted to them.
        MailArchivRecht r = sicht(a).recht();
        if (r == null) {
            throw KastraException.of(ErrorCode.FORBIDDEN, "Zum Lesen im Mail-Archiv fehlt die Erlaubnis.")
                    .hint("Auch wer das Archiv verwaltet, liest nur mit einer vergebenen Erlaubnis; "
                            + "jede Vergabe steht im Protokoll.");
        }
        return r;
    }

    private MailArchivEintrag requireEintrag(long id, long nr) {
        MailArchivEintrag e = eintraege.findByArchivIdAndNr(id, nr);
        // A soft-deleted entry is answered like a missing one.
        if (e == null || e.getGeloeschtAm() != null) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Die Mail Nr. " + nr + " liegt nicht (mehr) im Archiv.");
        }
        return e;
    }

    private static void requireImZeitraum(MailArchivRecht r, MailArchivEintrag e) {
        // The mail's time is turned into a calendar day in ZONE and both bounds are inclusive:
        // with a period ending on the 10th, a mail at 23:30 local time on the 10th is allowed, one
        // on the 11th is not.
        LocalDate tag = e.getZeit().atZone(ZONE).toLocalDate();
        if ((r.getZeitraumVon() != null && tag.isBefore(r.getZeitraumVon()))
                || (r.getZeitraumBis() != null && tag.isAfter(r.getZeitraumBis()))) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                    "Die Mail Nr. " + e.getNr() + " liegt außerhalb des erlaubten Zeitraums.");
        }
    }

    private static Leseauftrag auftrag(MailArchiv a, MailArchivEintrag e) {
        // The archive's server decides which node the mail is read from; the number, tag and
        // checksum come from the journal entry.
        return new Leseauftrag(a.getId(), a.getServer().getId(), e.getNr(), e.getTag(), e.getSha256(), zeile(e));
    }

    /** Eine Zeile des Archivs für Liste, Ansicht und Index. */
    static Map<String, Object> zeile(MailArchivEintrag e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nr", e.getNr());
        m.put("zeit", e.getZeit());
        m.put("tag", e.getTag());
        m.put("richtung", e.getRichtung());
        m.put("spam", e.isSpam());
        m.put("absender", e.getAbsender());
        m.put("empfaenger", e.getEmpfaenger());
        m.put("urspruenglich", e.getUrspruenglich());
        m.put("von", e.getVon());
        m.put("an", e.getAn());
        m.put("cc", e.getCc());
        m.put("betreff", e.getBetreff());
        m.put("messageId", e.getMessageId());
        m.put("datum", e.getDatum());
        m.put("groesse", e.getGroesse());
        m.put("anhaenge", e.getAnhaenge());
        m.put("aufbewahrenBis", e.getAufbewahrenBis());
        return m;
    }

    private static Map<String, Object> rechtZeile(MailArchivRecht r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("userId", r.getUser().getId());
        m.put("benutzer", r.getUser().getUsername());
        m.put("exportieren", r.isExportieren());
        m.put("zeitraumVon", r.getZeitraumVon());
        m.put("zeitraumBis", r.getZeitraumBis());
        m.put("gueltigBis", r.getGueltigBis());
        m.put("vergebenVon", r.getVergebenVon());
        m.put("vergebenAm", r.getVergebenAm());
        m.put("entzogenVon", r.getEntzogenVon());
        m.put("entzogenAm", r.getEntzogenAm());
        // gilt is evaluated against today in ZONE, so the same right can show true today and false
        // after its gueltigBis.
        m.put("gilt", r.gilt(LocalDate.now(ZONE)));
        return m;
    }

    /**
     * Saved in the caller's transaction; if the caller fails later, its log entry is rolled back
     * with it.
     */
    private void protokoll(long archivId, String art, String detail) {
        MailArchivZugriff z = new MailArchivZugriff();
        z.setArchivId(archivId);
        z.setUserId(currentUser.userIdOrNull());
        z.setUsername(currentUser.usernameOrSystem());
        z.setArt(art);
        // The detail is cut to 2000 characters with kurz, so long filters or number lists fit.
        z.setDetail(kurz(detail, 2000));
        zugriffe.save(z);
    }

    private static void pruefeFilter(Filter f) {
        // A range is rejected only when both ends are given and the start lies after the end; the
        // same day on both ends is allowed.
        if (f.von() != null && f.bis() != null && f.von().isAfter(f.bis())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Zeitraum endet vor seinem Beginn.");
        }
        String r = klein(f.richtung());
        // Compared after trimming and lowercasing, so " Eingang " passes if RICHTUNGEN holds
        // "eingang"; a blank direction means no restriction.
        if (!r.isEmpty() && !RICHTUNGEN.contains(r)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Richtung \"" + r + "\" gibt es nicht.")
                    .hint("Möglich sind eingang, ausgang und intern.");
        }
    }

    private static KastraException zuViele(long zahl) {
        return KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                        "Die Auswahl umfasst " + zahl + " Mails; ein Export nimmt höchstens "
                                + EXPORT_MAX + ".")
                .hint("Den Zeitraum enger fassen und in mehreren Teilen exportieren.");
    }

    /** Der Filter in Worten, für Protokoll und Prüfbericht. */
    private static String beschreibe(Filter f) {
        List<String> teile = new ArrayList<>();
        // The period is always named, with "offen" for a missing end; the other filters only when
        // non-blank, so an empty filter reads "Zeitraum offen bis offen, ohne Spam".
        teile.add("Zeitraum " + (f.von() == null ? "offen" : f.von()) + " bis " + (f.bis() == null ? "offen" : f.bis()));
        if (!klein(f.richtung()).isEmpty()) teile.add("Richtung " + klein(f.richtung()));
        if (!klein(f.adresse()).isEmpty()) teile.add("Adresse " + klein(f.adresse()));
        if (!klein(f.betreff()).isEmpty()) teile.add("Betreff " + klein(f.betreff()));
        if (!klein(f.anhang()).isEmpty()) teile.add("Anhang " + klein(f.anhang()));
        if (!messageId(f.messageId()).isEmpty()) teile.add("Message-ID " + messageId(f.messageId()));
        teile.add(f.mitSpam() ? "mit Spam" : "ohne Spam");
        return String.join(", ", teile);
    }

    private static String zeitraum(LocalDate von, LocalDate bis) {
        // Empty when both ends are open, otherwise appended to the audit text, for example ",
        // Zeitraum offen bis" followed by the end day.
        return von == null && bis == null ? "" : ", Zeitraum " + (von == null ? "offen" : von) + " bis "
                + (bis == null ? "offen" : bis);
    }

    private static Instant beginn(LocalDate tag) {
        // No start means EPOCH, so an open start reaches every stored mail.
        return tag == null ? Instant.EPOCH : tag.atStartOfDay(ZONE).toInstant();
    }

    /** Der Beginn des Folgetags, damit der letzte Tag ganz zählt. */
    private static Instant ende(LocalDate tag) {
        // No end means ENDE, the fixed far-future bound for an open range.
        return tag == null ? ENDE : tag.plusDays(1).atStartOfDay(ZONE).toInstant();
    }

    private static LocalDate spaeter(LocalDate a, LocalDate b) {
        // Null-tolerant maximum: a missing side defers to the other, and both missing gives null.
        return a == null ? b : b == null ? a : a.isAfter(b) ? a : b;
    }

    private static LocalDate frueher(LocalDate a, LocalDate b) {
        // Null-tolerant minimum, mirroring spaeter.
        return a == null ? b : b == null ? a : a.isBefore(b) ? a : b;
    }

    private static String klein(String s) {
        // Null and blank both become an empty string, which the callers treat as no restriction.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Message-IDs stehen mit spitzen Klammern im Journal; ohne eingegebene werden sie ergänzt. */
    private static String messageId(String s) {
        String m = s == null ? "" : s.trim();
        // Examples: "abc@x" becomes "<abc@x>", "<abc@x>" stays, blank stays empty; a value opening
        // with "<" but lacking ">" is left as is.
        return m.isEmpty() || m.startsWith("<") ? m : "<" + m + ">";
    }

    static String kurz(String s, int max) {
        // The result is at most max characters: with max 5, "abcdefg" becomes "abcd…"; null and
        // short strings come back unchanged.
        return s == null || s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }
}
