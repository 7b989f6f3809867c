/*
 * Manages PHP settings on two levels: one global row (id 1) that applies to every domain, and
 * optional per-domain PhpSettings rows whose null fields inherit the global value. The read
 * methods walk PhpAufloesung.FELDER to build UI maps of effective, own and global values. The
 * change methods validate every input first, then write the row, record an audit entry and queue
 * apply jobs through ApplyService. allgemeinAendern changes the global row, rechecks every
 * domain's effective upload and post sizes against it, and queues one job per server that is not
 * disabled. domainAendern and prozesseAendern replace a domain's whole field set and queue one job
 * for the domain's server.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.PhpAllgemein;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.PhpAllgemeinRepository;
import com.galrono.kastra.repo.PhpDirektivenRepository;
import com.galrono.kastra.repo.PhpSettingsRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Die PHP-Oberfläche mit den zwei Ebenen. Allgemein gilt für alle Domains.
 * Je Domain ist nur das setzbar, was eine Anwendung ohnehin selbst über
 * {@code .user.ini} oder {@code ini_set()} setzen kann; alle anderen
 * Direktiven bleiben der allgemeinen Ebene vorbehalten.
 */
@Service
public class PhpService {

    /**
     * Used only in direktivenFuer, to log a directive table that cannot be parsed.
     */
    private static final Logger log = LoggerFactory.getLogger(PhpService.class);

    /** Höchstzahl der Domainnamen je abweichendem Feld. */
    private static final int NAMEN_MAX = 50;
    
    /**
     * Holds the single global row, which is always addressed by the short id 1.
     */
    private final PhpAllgemeinRepository allgemeinRepo;
    /**
     * Per-domain rows; alleMitDomain supplies the rows that are scanned for deviations and
     * upload/post conflicts.
     */
    private final PhpSettingsRepository settings;
    /**
     * Directive tables keyed by server id and PHP version, stored as JSON text.
     */
    private final PhpDirektivenRepository direktiven;
    private final ServerRepository servers;
    /**
     * Resolves vhost ids through requireVisible, so the lookup and any access rule stay in
     * VhostService.
     */
    private final VhostService vhosts;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * Built here rather than injected; used only to parse directive tables.
     */
    private final ObjectMapper json = new ObjectMapper();

    public PhpService(PhpAllgemeinRepository allgemeinRepo,
                      PhpSettingsRepository settings,
                      PhpDirektivenRepository direktiven,
                      ServerRepository servers,
                      VhostService vhosts,
                      ApplyService apply,
                      AuditService audit,
                      CurrentUser currentUser) {
        this.allgemeinRepo = allgemeinRepo;
        this.settings = settings;
        this.direktiven = direktiven;
        this.servers = servers;
        this.vhosts = vhosts;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    // ===================================================================
    //  Allgemein -- der Dienst für alle Domains
    // ===================================================================

    @Transactional(readOnly = true)
    public PhpAllgemein allgemein() {
        // Returns the stored row with id 1, or a fresh unsaved PhpAllgemein with its default
        // values when there is none, so callers never get null; nothing is persisted here.
        return allgemeinRepo.findById((short) 1).orElseGet(PhpAllgemein::new);
    }

    /**
     * Die allgemeinen Werte samt der freien Zeilen und einer Übersicht, welche
     * Domains davon abweichen. Die Namen sind je Feld gedeckelt.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> allgemeinAntwort() {
        PhpAllgemein a = allgemein();
        Map<String, Object> m = allgemeineWerte(a);
        m.put("extraIni", a.getExtraIni());

        // Maps each field key to the hostnames that set their own value for it; keys appear in the
        // order their first deviation was met, and fields that no domain overrides are absent
        // rather than mapped to an empty list.
        Map<String, List<String>> abweichend = new LinkedHashMap<>();
        for (PhpSettings p : settings.alleMitDomain()) {
            for (PhpAufloesung.Feld f : PhpAufloesung.FELDER) {
                // A null own value means the domain inherits the global value, so it is not a
                // deviation.
                if (f.eigenerWert(p) == null) {
                    continue;
                }
                List<String> namen = abweichend.computeIfAbsent(f.schluessel(), k -> new ArrayList<>());
                // Only the listed names are capped, not the count: with 80 deviating domains, only
                // the first 50 that alleMitDomain returns appear, and the number of the rest is
                // not reported.
                if (namen.size() < NAMEN_MAX) {
                    namen.add(p.getVhost().getHostname());
                }
            }
        }
        m.put("abweichend", abweichend);
        return m;
    }

    /**
     * Flat map of global values: one entry per FELDER field, taken from its allgemein getter, plus
     * the global-only settings added below; extraIni is not part of it. allgemeinAendern uses this
     * map as its before/after snapshot, so a value missing here never shows up in the audit diff.
     */
    private static Map<String, Object> allgemeineWerte(PhpAllgemein a) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (PhpAufloesung.Feld f : PhpAufloesung.FELDER) {
            m.put(f.schluessel(), f.allgemein().apply(a));
        }
        m.put("uploadProgressErlaubt", a.isUploadProgressErlaubt());
        m.put("sessionGcMaxlifetime", a.getSessionGcMaxlifetime());
        m.put("opcacheMemoryConsumption", a.getOpcacheMemoryConsumption());
        m.put("opcacheInternedStringsBuffer", a.getOpcacheInternedStringsBuffer());
        m.put("opcacheMaxAcceleratedFiles", a.getOpcacheMaxAcceleratedFiles());
        return m;
    }

    /** Alles, was der Administrator zentral setzen darf. null heißt unverändert. */
    public record AllgemeinEingabe(
            String memoryLimit, Integer maxExecutionTime, Integer maxInputTime,
            Integer maxInputVars, String uploadMaxFilesize, String postMaxSize,
            Integer maxFileUploads, Boolean displayErrors, String errorReporting,
            String timezone, String defaultCharset,
            Boolean uploadProgressErlaubt, Integer sessionGcMaxlifetime,
            Boolean sessionCookieSecure, Boolean sessionCookieHttponly,
            String sessionCookieSamesite, Boolean sessionUseStrictMode,
            Integer opcacheMemoryConsumption, Integer opcacheInternedStringsBuffer,
            Integer opcacheMaxAcceleratedFiles, Boolean opcacheValidateTimestamps,
            Integer opcacheRevalidateFreq,
            String pm, Integer pmMaxChildren, Integer pmStartServers,
            Integer pmMinSpare, Integer pmMaxSpare, Integer pmProcessIdleTimeout,
            Integer pmMaxRequests, Integer requestTerminateTimeout,
            Integer requestSlowlogTimeout,
            String extraIni) {}

    /**
     * Setzt die allgemeinen Werte und stößt für jeden nicht abgeschalteten
     * Server einen Auftrag an. Liefert die Nummern der Aufträge.
     *
     * Ein Fehler bricht vor dem Speichern ab.
     */
    @Transactional
    public List<Long> allgemeinAendern(AllgemeinEingabe e) {
        // On the first change a new row with default values is created here and saved further
        // down.
        PhpAllgemein a = allgemeinRepo.findById((short) 1).orElseGet(PhpAllgemein::new);
        // The snapshot is taken before any setter runs; it has to stay above the first set call,
        // or the diff would compare new values with new values.
        Map<String, Object> vorher = allgemeineWerte(a);
        String vorherZeilen = a.getExtraIni();

        // --- prüfen und NUR DANN setzen ---
        if (e.memoryLimit() != null) {
            // Bounds are in bytes, 16 MiB to 8 GiB; the check throws before anything is set, and
            // the row only ever receives the normGroesse form of the input.
            PhpWerte.pruefeGroesse("Speichergrenze", e.memoryLimit(), 16777216L, 8589934592L, true);
            a.setMemoryLimit(PhpWerte.normGroesse(e.memoryLimit()));
        }
        if (e.uploadMaxFilesize() != null) {
            // Upload and request size share the range 0 to 64 GiB; whether they fit together is
            // checked only at the end, by pruefeUploadGegenAnfrage, because either one may change
            // in this call.
            PhpWerte.pruefeGroesse("Maximale Uploadgröße", e.uploadMaxFilesize(), 0L, 68719476736L, false);
            a.setUploadMaxFilesize(PhpWerte.normGroesse(e.uploadMaxFilesize()));
        }
        if (e.postMaxSize() != null) {
            PhpWerte.pruefeGroesse("Maximale Größe einer Anfrage", e.postMaxSize(), 0L, 68719476736L, false);
            a.setPostMaxSize(PhpWerte.normGroesse(e.postMaxSize()));
        }
        if (e.maxExecutionTime() != null) {
            a.setMaxExecutionTime(PhpWerte.pruefeZahl("Maximale Laufzeit", e.maxExecutionTime(), 0, 3600));
        }
        if (e.maxInputTime() != null) {
            // The only numeric field whose lower bound is -1; the range is -1 to 3600.
            a.setMaxInputTime(PhpWerte.pruefeZahl("Wartezeit auf die Anfrage", e.maxInputTime(), -1, 3600));
        }
        if (e.maxInputVars() != null) {
            a.setMaxInputVars(PhpWerte.pruefeZahl("Zahl der Formularfelder", e.maxInputVars(), 100, 100000));
        }
        if (e.maxFileUploads() != null) {
            a.setMaxFileUploads(PhpWerte.pruefeZahl("Dateien je Upload", e.maxFileUploads(), 1, 1000));
        }
        if (e.displayErrors() != null) {
            a.setDisplayErrors(e.displayErrors());
        }
        if (e.errorReporting() != null) {
            // The check helpers return the value that gets stored, not the raw input.
            a.setErrorReporting(PhpWerte.pruefeMeldungsstufe(e.errorReporting()));
        }
        if (e.timezone() != null) {
            a.setTimezone(PhpWerte.pruefeZeitzone(e.timezone()));
        }
        if (e.defaultCharset() != null) {
            a.setDefaultCharset(PhpWerte.pruefeZeichensatz(e.defaultCharset()));
        }
        if (e.uploadProgressErlaubt() != null) {
            a.setUploadProgressErlaubt(e.uploadProgressErlaubt());
        }
        if (e.sessionGcMaxlifetime() != null) {
            a.setSessionGcMaxlifetime(PhpWerte.pruefeZahl("Lebensdauer einer Sitzung", e.sessionGcMaxlifetime(), 60, 2592000));
        }
        if (e.sessionCookieSecure() != null) {
            a.setSessionCookieSecure(e.sessionCookieSecure());
        }
        if (e.sessionCookieHttponly() != null) {
            a.setSessionCookieHttponly(e.sessionCookieHttponly());
        }
        if (e.sessionCookieSamesite() != null) {
            a.setSessionCookieSamesite(PhpWerte.pruefeSamesite(e.sessionCookieSamesite()));
        }
        if (e.sessionUseStrictMode() != null) {
            a.setSessionUseStrictMode(e.sessionUseStrictMode());
        }
        if (e.opcacheMemoryConsumption() != null) {
            a.setOpcacheMemoryConsumption(PhpWerte.pruefeZahl("OPcache-Speicher (MB)", e.opcacheMemoryConsumption(), 8, 4096));
        }
        if (e.opcacheInternedStringsBuffer() != null) {
            a.setOpcacheInternedStringsBuffer(PhpWerte.pruefeZahl("Speicher für Zeichenketten (MB)", e.opcacheInternedStringsBuffer(), 1, 512));
        }
        if (e.opcacheMaxAcceleratedFiles() != null) {
            a.setOpcacheMaxAcceleratedFiles(PhpWerte.pruefeZahl("Zahl der Dateien im OPcache", e.opcacheMaxAcceleratedFiles(), 200, 1000000));
        }
        // Checked on the merged values, new or kept, so changing only one of the two still catches
        // a conflict: a buffer of 128 with memory of 128 fails, because the buffer must be
        // strictly smaller.
        if (a.getOpcacheInternedStringsBuffer() >= a.getOpcacheMemoryConsumption()) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    "Der Speicher für Zeichenketten (" + a.getOpcacheInternedStringsBuffer()
                    + " MB) ist nicht kleiner als der OPcache-Speicher (" + a.getOpcacheMemoryConsumption()
                    + " MB). Es wurde nichts gespeichert.")
                    .hint("Er liegt im OPcache-Speicher und muss deutlich kleiner sein.");
        }
        if (e.opcacheValidateTimestamps() != null) {
            a.setOpcacheValidateTimestamps(e.opcacheValidateTimestamps());
        }
        if (e.opcacheRevalidateFreq() != null) {
            a.setOpcacheRevalidateFreq(PhpWerte.pruefeZahl("Prüfintervall", e.opcacheRevalidateFreq(), 0, 86400));
        }
        if (e.pm() != null) {
            a.setPm(PhpWerte.pruefeProzessverwaltung(e.pm()));
        }
        if (e.pmMaxChildren() != null) {
            a.setPmMaxChildren(PhpWerte.pruefeZahl("Höchstzahl Prozesse", e.pmMaxChildren(), 1, 1000));
        }
        if (e.pmStartServers() != null) {
            a.setPmStartServers(PhpWerte.pruefeZahl("Prozesse beim Start", e.pmStartServers(), 1, 1000));
        }
        if (e.pmMinSpare() != null) {
            a.setPmMinSpare(PhpWerte.pruefeZahl("Mindestreserve", e.pmMinSpare(), 1, 1000));
        }
        if (e.pmMaxSpare() != null) {
            a.setPmMaxSpare(PhpWerte.pruefeZahl("Höchstreserve", e.pmMaxSpare(), 1, 1000));
        }
        // Checks pm and the four pool counts as merged values, after all of them may have been set
        // and before anything is saved; what counts as valid is defined in PhpWerte.
        PhpWerte.pruefeReserven(a.getPm(), a.getPmMaxChildren(), a.getPmStartServers(), a.getPmMinSpare(), a.getPmMaxSpare());
        // Each domain is checked with its effective pool values, own or inherited.
        for (PhpSettings p : settings.alleMitDomain()) {
            PhpWerte.pruefeReserven(PhpAufloesung.oder(p.getPm(), a.getPm()),
                    PhpAufloesung.oder(p.getPmMaxChildren(), a.getPmMaxChildren()),
                    PhpAufloesung.oder(p.getPmStartServers(), a.getPmStartServers()),
                    PhpAufloesung.oder(p.getPmMinSpare(), a.getPmMinSpare()),
                    PhpAufloesung.oder(p.getPmMaxSpare(), a.getPmMaxSpare()));
        }
        if (e.pmProcessIdleTimeout() != null) {
            a.setPmProcessIdleTimeout(PhpWerte.pruefeZahl("Leerlauf bis Beenden", e.pmProcessIdleTimeout(), 1, 3600));
        }
        if (e.pmMaxRequests() != null) {
            a.setPmMaxRequests(PhpWerte.pruefeZahl("Anfragen je Prozess", e.pmMaxRequests(), 1, 1000000));
        }
        if (e.requestTerminateTimeout() != null) {
            a.setRequestTerminateTimeout(PhpWerte.pruefeZahl("Harte Zeitgrenze", e.requestTerminateTimeout(), 0, 86400));
        }
        if (e.requestSlowlogTimeout() != null) {
            a.setRequestSlowlogTimeout(PhpWerte.pruefeZahl("Langsame Anfragen ab", e.requestSlowlogTimeout(), 0, 3600));
        }
        if (e.extraIni() != null) {
            // zerlegen is called only for its checks and its result is dropped; the stripped raw
            // text is stored, not the parsed lines.
            PhpZeilen.zerlegen(e.extraIni()); // validiert die Form
            a.setExtraIni(e.extraIni().strip());
        }
        // Runs after every setter because it needs the final upload and post sizes. It also scans
        // every domain, so a global change that pushes an inheriting domain's upload size above
        // its own post size is rejected.
        pruefeUploadGegenAnfrage(a);

        a.setUpdatedAt(Instant.now());
        allgemeinRepo.save(a);

        // Diff of the two snapshots: each key whose value differs adds "key: old → new", so a
        // field changed from 30 to 60 adds "<key>: 30 → 60".
        Map<String, Object> nachher = allgemeineWerte(a);
        List<String> geaendert = new ArrayList<>();
        for (Map.Entry<String, Object> w : nachher.entrySet()) {
            Object alt = vorher.get(w.getKey());
            if (!Objects.equals(alt, w.getValue())) {
                geaendert.add(w.getKey() + ": " + alt + " → " + w.getValue());
            }
        }
        // Changed free lines are only flagged; their content is not written to the audit entry.
        if (!Objects.equals(vorherZeilen, a.getExtraIni())) {
            geaendert.add("freie Zeilen geändert");
        }
        // The audit entry is written even when nothing changed, with "keine Änderung", and jobs
        // are queued in that case too.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PHP_ALLGEMEIN", "php", "allgemein", "OK",
                geaendert.isEmpty() ? "keine Änderung" : String.join(", ", geaendert));

        List<Long> jobs = new ArrayList<>();
        // One job per server whose status is not DISABLED, whether or not it hosts a PHP domain;
        // subscription and vhost ids are null. applyAsync may return null, and such a server adds
        // no entry, so the list can be shorter than the server count.
        for (Server s : servers.findAll()) {
            if ("DISABLED".equals(s.getStatus())) {
                continue;
            }
            Job job = apply.applyAsync(s.getId(), null, null, "Allgemeine PHP-Konfiguration geändert");
            if (job != null) {
                jobs.add(job.getId());
            }
        }
        return jobs;
    }

    /**
     * Die maximale Uploadgröße darf die maximale Größe der Anfrage nicht
     * übersteigen. Geprüft wird allgemein gegen allgemein und dann für jede
     * Domain mit ihren geltenden Werten, also eigenen oder geerbten. Die
     * betroffenen Domains werden im Hinweis genannt.
     */
    private void pruefeUploadGegenAnfrage(PhpAllgemein a) {
        // The global pair on its own first; this check ignores the domain rows.
        if (ueber(a.getUploadMaxFilesize(), a.getPostMaxSize())) {
            throw KastraException.of(ErrorCode.PHP_UPLOAD_GROESSER_ALS_POST)
                    .hint("Setze die maximale Größe einer Anfrage mindestens so hoch wie die Uploadgröße.");
        }

        List<String> betroffen = new ArrayList<>();
        // Each domain row is checked with its effective values. Example: global upload 64M and
        // post 128M, and a domain with its own post of 32M that inherits the upload: 64M is above
        // 32M, so that domain is listed.
        for (PhpSettings p : settings.alleMitDomain()) {
            String upload = PhpAufloesung.oder(p.getUploadMaxFilesize(), a.getUploadMaxFilesize());
            String post = PhpAufloesung.oder(p.getPostMaxSize(), a.getPostMaxSize());
            if (ueber(upload, post)) {
                betroffen.add(p.getVhost().getHostname());
            }
        }
        // The hint names at most ten hosts: 13 conflicts give ten names followed by " und 3
        // weitere".
        if (!betroffen.isEmpty()) {
            throw KastraException.of(ErrorCode.PHP_ALLGEMEIN_KONFLIKT)
                    .hint("Betroffen: " + String.join(", ", betroffen.subList(0, Math.min(betroffen.size(), 10)))
                            + (betroffen.size() > 10 ? " und " + (betroffen.size() - 10) + " weitere" : "")
                            + ". Passe dort die eigene Upload- oder Anfragegröße an oder wähle allgemein andere Werte.");
        }
    }

    /**
     * Sizes are compared through PhpWerte.bytes; it is a conflict only when both are positive and
     * the upload is strictly larger, so equal sizes pass and a size that bytes maps to zero or
     * less never conflicts.
     */
    private static boolean ueber(String upload, String post) {
        long u = PhpWerte.bytes(upload);
        long p = PhpWerte.bytes(post);
        return u > 0 && p > 0 && u > p;
    }

    // ===================================================================
    //  Je Domain -- die abgestufte Oberfläche
    // ===================================================================

    /**
     * Die PHP-Werte einer Domain: die geltenden Werte, welche davon eigene sind,
     * die allgemeinen Werte zum Vergleich und die nur allgemein einstellbaren.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> domainAntwort(long vhostId) {
        Vhost v = vhosts.requireVisible(vhostId);
        PhpSettings p = v.getPhp();
        PhpAllgemein a = allgemein();

        Map<String, Object> m = new LinkedHashMap<>();
        // Without a PHP row, 8.3 is reported as the version; this is only the displayed value and
        // nothing is stored.
        m.put("version", p == null ? "8.3" : p.getVersion());

        Map<String, Object> eigen = new LinkedHashMap<>();
        Map<String, Object> allgemein = new LinkedHashMap<>();
        // Three parallel maps per field: the effective value at the top level, whether the domain
        // has its own value, and the global value. p may be null here and is passed on as it is.
        for (PhpAufloesung.Feld f : PhpAufloesung.FELDER) {
            m.put(f.schluessel(), f.geltend(p, a));
            eigen.put(f.schluessel(), f.eigenerWert(p) != null);
            allgemein.put(f.schluessel(), f.allgemein().apply(a));
        }
        m.put("eigen", eigen);
        m.put("allgemein", allgemein);

        // Nur allgemein einstellbare Werte -- hier nur zum Lesen.
        Map<String, Object> nurAllgemein = new LinkedHashMap<>();
        nurAllgemein.put("uploadProgressErlaubt", a.isUploadProgressErlaubt());
        nurAllgemein.put("sessionGcMaxlifetime", a.getSessionGcMaxlifetime());
        nurAllgemein.put("opcacheMemoryConsumption", a.getOpcacheMemoryConsumption());
        // Only the directive names of the global free lines are exposed, not their values; they
        // are parsed with nachsichtig, not with the zerlegen used on input.
        nurAllgemein.put("festeZeilen", PhpZeilen.nachsichtig(a.getExtraIni()).stream()
                .map(PhpZeilen.Zeile::name).toList());
        m.put("nurAllgemein", nurAllgemein);

        // Missing domain values come back as empty strings or false, never as null.
        m.put("extraIni", p != null && p.getExtraIni() != null ? p.getExtraIni() : "");
        m.put("openBasedirExtra", p != null && p.getOpenBasedirExtra() != null ? p.getOpenBasedirExtra() : "");
        m.put("prozessstartErlaubt", p != null && p.isProzessstartErlaubt());
        return m;
    }

    /** null heißt bei jedem Feld: übernehmen, also allgemein gelten lassen. */
    public record DomainEingabe(
            String memoryLimit, Integer maxExecutionTime, Integer maxInputTime,
            Integer maxInputVars, String uploadMaxFilesize, String postMaxSize,
            Integer maxFileUploads, Boolean displayErrors, String errorReporting,
            String timezone, String defaultCharset,
            Boolean sessionCookieSecure, Boolean sessionCookieHttponly,
            String sessionCookieSamesite, Boolean sessionUseStrictMode,
            Boolean opcacheValidateTimestamps, Integer opcacheRevalidateFreq,
            String extraIni) {}

    /**
     * Setzt die Domain-Einstellungen und stößt einen Auftrag für ihren Server
     * an. Ein leeres oder fehlendes Feld heißt: allgemein gelten lassen.
     */
    @Transactional
    public Long domainAendern(long vhostId, DomainEingabe e) {
        Vhost v = vhosts.requireVisible(vhostId);
        // phpZeile rejects runtimes other than PHP and returns a new unsaved row when the domain
        // has none.
        PhpSettings php = phpZeile(v);
        PhpAllgemein a = allgemein();

        // leer turns blank text into null, meaning inherit. Every field is written below, so an
        // omitted field is reset too: the request replaces the domain's whole set instead of
        // patching it, unlike allgemeinAendern.
        String memory = leer(e.memoryLimit());
        if (memory != null) {
            PhpWerte.pruefeGroesse("Speichergrenze", memory, 16777216L, 8589934592L, true);
            memory = PhpWerte.normGroesse(memory);
        }
        String upload = leer(e.uploadMaxFilesize());
        if (upload != null) {
            PhpWerte.pruefeGroesse("Maximale Uploadgröße", upload, 0L, 68719476736L, false);
            upload = PhpWerte.normGroesse(upload);
        }
        String post = leer(e.postMaxSize());
        if (post != null) {
            PhpWerte.pruefeGroesse("Maximale Größe einer Anfrage", post, 0L, 68719476736L, false);
            post = PhpWerte.normGroesse(post);
        }

        // Prüft den GELTENDEN Wert, also auch das, was von allgemein erbt.
        if (ueber(PhpAufloesung.oder(upload, a.getUploadMaxFilesize()),
                PhpAufloesung.oder(post, a.getPostMaxSize()))) {
            // Example: the domain inherits a 64M upload and sets its own post of 32M, which is a
            // conflict. If post is left blank as well, it inherits, and only the global pair is
            // compared.
            throw KastraException.of(ErrorCode.PHP_UPLOAD_GROESSER_ALS_POST)
                    .hint("Setze die maximale Größe einer Anfrage mindestens so hoch wie die Uploadgröße -- üblich "
                          + "ist etwas darüber, weil neben der Datei noch die übrigen Formularfelder mitkommen.");
        }

        // Zahlen und Auswahlwerte werden geprüft, bevor etwas gesetzt wird.
        Integer ausfuehrung = e.maxExecutionTime() == null ? null : PhpWerte.pruefeZahl("Maximale Laufzeit", e.maxExecutionTime(), 0, 3600);
        // Integer fields do not pass through leer; they are either null or checked against the
        // same bounds as in allgemeinAendern.
        Integer eingabe = e.maxInputTime() == null ? null : PhpWerte.pruefeZahl("Wartezeit auf die Anfrage", e.maxInputTime(), -1, 3600);
        Integer felder = e.maxInputVars() == null ? null : PhpWerte.pruefeZahl("Zahl der Formularfelder", e.maxInputVars(), 100, 100000);
        Integer dateien = e.maxFileUploads() == null ? null : PhpWerte.pruefeZahl("Dateien je Upload", e.maxFileUploads(), 1, 1000);
        // Blank text becomes null without validation; non-blank text is validated and the helper's
        // return value is kept.
        String stufe = leer(e.errorReporting()) == null ? null : PhpWerte.pruefeMeldungsstufe(e.errorReporting());
        String zone = leer(e.timezone()) == null ? null : PhpWerte.pruefeZeitzone(e.timezone());
        String zeichensatz = leer(e.defaultCharset()) == null ? null : PhpWerte.pruefeZeichensatz(e.defaultCharset());
        // Unlike the other text fields, samesite does not pass through leer, so a blank string
        // reaches pruefeSamesite.
        String samesite = e.sessionCookieSamesite() == null ? null : PhpWerte.pruefeSamesite(e.sessionCookieSamesite());
        Integer intervall = e.opcacheRevalidateFreq() == null ? null : PhpWerte.pruefeZahl("Prüfintervall", e.opcacheRevalidateFreq(), 0, 86400);

        // Freie Zeilen: allgemein festgelegte und nur allgemein setzbare
        // Direktiven werden abgewiesen.
        String zeilen = leer(e.extraIni());
        if (zeilen != null) {
            // The lines are checked against the global locks and the version's directive table;
            // what gets stored is the stripped original text, not the parsed lines.
            pruefeDomainZeilen(v, php, PhpZeilen.zerlegen(zeilen), a);
            zeilen = zeilen.strip();
        }

        // The setters run only after every check has passed; each null clears the own value, so
        // that field inherits again.
        php.setMemoryLimit(memory);
        php.setUploadMaxFilesize(upload);
        php.setPostMaxSize(post);
        php.setMaxExecutionTime(ausfuehrung);
        php.setMaxInputTime(eingabe);
        php.setMaxInputVars(felder);
        php.setMaxFileUploads(dateien);
        php.setDisplayErrors(e.displayErrors());
        php.setErrorReporting(stufe);
        php.setTimezone(zone);
        php.setDefaultCharset(zeichensatz);
        php.setSessionCookieSecure(e.sessionCookieSecure());
        php.setSessionCookieHttponly(e.sessionCookieHttponly());
        php.setSessionCookieSamesite(samesite);
        php.setSessionUseStrictMode(e.sessionUseStrictMode());
        php.setOpcacheValidateTimestamps(e.opcacheValidateTimestamps());
        php.setOpcacheRevalidateFreq(intervall);
        php.setExtraIni(zeilen);
        // Saving also persists a row that phpZeile just created; v.setPhp links it to the vhost in
        // memory.
        settings.save(php);
        v.setPhp(php);

        // The detail lists only the non-admin fields that have their own value, for example "alles
        // wie allgemein" when none remain.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "VHOST_PHP_SETTINGS", "vhost", String.valueOf(v.getId()), "OK",
                eigeneWerte(php, false) + (zeilen == null ? "" : ", freie Zeilen gesetzt"));

        // Returns null when the subscription has no server or no job was created.
        return rollout(v, "PHP-Einstellungen für " + v.getHostname() + " geändert");
    }

    /** Die Prozessverwaltung einer Domain. null heißt: allgemein gelten lassen. */
    public record ProzessEingabe(
            String pm, Integer pmMaxChildren, Integer pmStartServers,
            Integer pmMinSpare, Integer pmMaxSpare, Integer pmProcessIdleTimeout,
            Integer pmMaxRequests, Integer requestTerminateTimeout,
            Integer requestSlowlogTimeout) {}

    /**
     * Setzt die Prozessverwaltung je Domain und stößt einen Auftrag für ihren
     * Server an. Die Reserven werden zusammen mit den geerbten allgemeinen
     * Werten geprüft.
     */
    @Transactional
    public Long prozesseAendern(long vhostId, ProzessEingabe e) {
        Vhost v = vhosts.requireVisible(vhostId);
        PhpSettings php = phpZeile(v);
        PhpAllgemein a = allgemein();

        // pm passes through leer, but the counts do not; each is validated on its own before the
        // combined reserve check.
        String pm = leer(e.pm()) == null ? null : PhpWerte.pruefeProzessverwaltung(e.pm());
        Integer kinder = e.pmMaxChildren() == null ? null : PhpWerte.pruefeZahl("Höchstzahl Prozesse", e.pmMaxChildren(), 1, 1000);
        Integer start = e.pmStartServers() == null ? null : PhpWerte.pruefeZahl("Prozesse beim Start", e.pmStartServers(), 1, 1000);
        Integer min = e.pmMinSpare() == null ? null : PhpWerte.pruefeZahl("Mindestreserve", e.pmMinSpare(), 1, 1000);
        Integer max = e.pmMaxSpare() == null ? null : PhpWerte.pruefeZahl("Höchstreserve", e.pmMaxSpare(), 1, 1000);

        // Geprüft wird gegen die GELTENDEN Werte, also eigene oder geerbte.
        PhpWerte.pruefeReserven(PhpAufloesung.oder(pm, a.getPm()),
                PhpAufloesung.oder(kinder, a.getPmMaxChildren()),
                PhpAufloesung.oder(start, a.getPmStartServers()),
                PhpAufloesung.oder(min, a.getPmMinSpare()),
                PhpAufloesung.oder(max, a.getPmMaxSpare()));

        // The last four values are validated inside their setters, after pm and the counts are
        // already set on the row; an error there still throws before save is called.
        php.setPm(pm);
        php.setPmMaxChildren(kinder);
        php.setPmStartServers(start);
        php.setPmMinSpare(min);
        php.setPmMaxSpare(max);
        php.setPmProcessIdleTimeout(e.pmProcessIdleTimeout() == null ? null : PhpWerte.pruefeZahl("Leerlauf bis Beenden", e.pmProcessIdleTimeout(), 1, 3600));
        php.setPmMaxRequests(e.pmMaxRequests() == null ? null : PhpWerte.pruefeZahl("Anfragen je Prozess", e.pmMaxRequests(), 1, 1000000));
        php.setRequestTerminateTimeout(e.requestTerminateTimeout() == null ? null : PhpWerte.pruefeZahl("Harte Zeitgrenze", e.requestTerminateTimeout(), 0, 86400));
        php.setRequestSlowlogTimeout(e.requestSlowlogTimeout() == null ? null : PhpWerte.pruefeZahl("Langsame Anfragen ab", e.requestSlowlogTimeout(), 0, 3600));
        settings.save(php);
        v.setPhp(php);

        // With prozesse set to true, the audit detail covers only the nurAdmin fields.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "VHOST_PHP_PROZESSE", "vhost", String.valueOf(v.getId()), "OK", eigeneWerte(php, true));

        return rollout(v, "PHP-Prozesse für " + v.getHostname() + " geändert");
    }

    /**
     * Prüft die freien Zeilen einer Domain. Abgewiesen wird, was allgemein
     * festgelegt ist, was die PHP-Fassung nicht kennt und was sich nicht je
     * Verzeichnis oder per Anwendung setzen lässt. Fehlt die Direktiven-Tabelle
     * der Fassung, wird nur gegen die festgelegten Zeilen geprüft.
     */
    private void pruefeDomainZeilen(Vhost v, PhpSettings php, List<PhpZeilen.Zeile> zeilen, PhpAllgemein a) {
        // Names a domain may never set: the upload-progress switch plus every directive that
        // appears in the global free lines.
        Set<String> fest = new HashSet<>();
        fest.add("session.upload_progress.enabled"); // immer nur allgemein

        for (PhpZeilen.Zeile z : PhpZeilen.nachsichtig(a.getExtraIni())) {
            fest.add(z.name());
        }

        // null means there is no usable table, and then only the lock check runs for each line.
        Map<String, Integer> stufen = direktivenFuer(v, php);
        for (PhpZeilen.Zeile z : zeilen) {
            // Lines are checked in order and the first failing line throws, so the message names
            // only that line number.
            if (fest.contains(z.name())) {
                throw KastraException.of(ErrorCode.PHP_DIREKTIVE_GESPERRT,
                        "Zeile " + z.nr() + ": " + z.name()
                                + " ist in der allgemeinen PHP-Konfiguration festgelegt und gilt für jede Domain. Es wurde nichts gespeichert.")
                        .hint("Ändern kann das ein Administrator unter Einstellungen › PHP.");
            }
            if (stufen == null) {
                continue; // keine Direktiven-Tabelle, keine weitere Prüfung
            }
            // A name missing from the version's table counts as unknown to that PHP version.
            Integer stufe = stufen.get(z.name());
            if (stufe == null) {
                throw KastraException.of(ErrorCode.PHP_DIREKTIVE_UNBEKANNT,
                        "Zeile " + z.nr() + ": PHP " + php.getVersion() + " kennt die Direktive " + z.name()
                                + " nicht. Es wurde nichts gespeichert.")
                        .hint("Prüfe die Schreibweise. Gehört sie zu einer Erweiterung, muss die unter Laufzeiten für "
                                + "diese Fassung eingespielt sein.");
            }
            // Bits 1 und 2 der Stufe: je Verzeichnis oder per Anwendung setzbar
            if ((stufe & 3) == 0) {
                throw KastraException.of(ErrorCode.PHP_DIREKTIVE_NUR_ALLGEMEIN,
                                "Zeile " + z.nr() + ": " + z.name()
                                        + " setzt PHP nur für den ganzen Dienst. Es wurde nichts gespeichert.")
                        .hint("Je Domain gilt nur, was eine Anwendung auch über .user.ini oder ini_set() setzen "
                                + "könnte. Ein Administrator kann die Direktive in der allgemeinen PHP-Konfiguration "
                                + "setzen.");
            }
        }
    }

    /**
     * Die Direktiven der PHP-Fassung auf dem Server der Domain, der über das
     * Abonnement ermittelt wird. Null, wenn es keinen Server, keine Tabelle
     * oder keine lesbare Tabelle gibt.
     */
    private Map<String, Integer> direktivenFuer(Vhost v, PhpSettings php) {
        // Without a server on the subscription there is no table to check against.
        Server server = v.getSubscription().getServer();
        if (server == null) {
            return null;
        }
        // The JSON maps each directive name to its level bits and is parsed on every call. A parse
        // error is logged and treated like a missing table, so checking falls back to the lock
        // list only.
        return direktiven.findByServerIdAndVersion(server.getId(), php.getVersion()).map(d -> {
            try {
                return json.readValue(d.getDirektiven(), new TypeReference<Map<String, Integer>>() {});
            } catch (Exception ex) {
                log.warn("Direktiven von Node {} PHP {} nicht lesbar", server.getId(), php.getVersion(), ex);
                return null;
            }
        }).orElse(null);
    }

    /**
     * Die PHP-Zeile einer Domain -- nur wenn sie als PHP läuft. Fehlt sie,
     * wird eine neue angelegt.
     */
    private PhpSettings phpZeile(Vhost v) {
        // Only the exact runtime string "php" is accepted; any other runtime throws before a row
        // is created.
        if (!"php".equals(v.getRuntime())) {
            throw KastraException.of(ErrorCode.PHP_NICHT_DIE_LAUFZEIT,
                            "\"" + v.getHostname() + "\" läuft als " + v.getRuntime()
                                    + " und hat keinen PHP-Pool. Es wurde nichts geändert.")
                    .hint("Stelle die Laufzeitumgebung im Bereich Allgemein auf PHP um.");
        }
        PhpSettings php = v.getPhp();
        // A new row is linked to the vhost but not saved here; the caller saves it after its
        // checks pass.
        if (php == null) {
            php = new PhpSettings();
            php.setVhost(v);
        }
        return php;
    }

    /** Die eigenen Werte einer Teilansicht als "direktive=wert"-Liste für den Auditeintrag. */
    private static String eigeneWerte(PhpSettings p, boolean prozesse) {
        List<String> teile = new ArrayList<>();
        for (PhpAufloesung.Feld f : PhpAufloesung.FELDER) {
            // Keeps the fields of the requested view: nurAdmin false when prozesse is false,
            // nurAdmin true when it is true, each only if the row has its own value. With only an
            // own memory limit and timezone, the result is "<direktive>=<wert>,
            // <direktive>=<wert>, übrige wie allgemein".
            if (f.nurAdmin() != prozesse || f.eigenerWert(p) == null) {
                continue;
            }
            teile.add(f.direktive() + "=" + f.eigenerWert(p));
        }
        return teile.isEmpty() ? "alles wie allgemein" : String.join(", ", teile) + ", übrige wie allgemein";
    }

    /**
     * Queues a job for the domain's server with its subscription and vhost ids; returns null when
     * no server is assigned or applyAsync yields no job.
     */
    private Long rollout(Vhost v, String grund) {
        Server server = v.getSubscription().getServer();
        if (server == null) {
            return null;
        }
        Job job = apply.applyAsync(server.getId(), v.getSubscription().getId(), v.getId(), grund);
        return job == null ? null : job.getId();
    }

    /**
     * Maps null, empty and whitespace-only text to null; any other string is returned unchanged,
     * not stripped.
     */
    private static String leer(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
