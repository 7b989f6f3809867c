/*
 * Fetches vulnerability data from each configured source into a local directory, parses it and
 * hands the entries to SchwachstellenDaten under an import id, then checks how old each needed
 * source is and raises or clears alerts. The scheduled takt and the async imHintergrund both go
 * through importierenUndAbgleichen, whose atomic flag lets only one import run at a time;
 * service.alleAbgleichen follows the import, then datenPruefen. Each source builds a "bedarf"
 * string from what the inventory needs and is skipped by aus when it has no address or no need.
 * Otherwise it runs inside quelle, which turns a result, a null meaning "nothing new", or an
 * exception into the matching state change. Sources run one after another and independently, so
 * one failing does not stop the rest.
 */
package com.galrono.kastra.schwachstelle;

import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.cluster.Leadership;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Holt die Schwachstellendaten je Quelle, übernimmt sie in den Bestand und
 * prüft, ob die benötigten Quellen noch aktuell sind.
 */
@Service
public class SchwachstellenImport {

    private static final Logger log = LoggerFactory.getLogger(SchwachstellenImport.class);

    /** Was im Speicher bleibt, bevor es in die Datenbank geht. */
    private static final int PUFFER = 5_000;

    /**
     * Shared store for inventory needs, source states, import ids and written entries; every
     * source step reads its need from here and writes its result back here.
     */
    private final SchwachstellenDaten daten;
    private final SchwachstellenEinstellungen einstellungen;
    private final SchwachstellenService service;
    private final AlertService alerts;
    private final Leadership leadership;
    private final ObjectProvider<BuildProperties> build;

    /**
     * Set while importierenUndAbgleichen runs; compareAndSet on it is what keeps the scheduled and
     * background paths from importing at the same time.
     */
    private final AtomicBoolean laeuft = new AtomicBoolean();
    /**
     * Download target below the process working directory, read once at construction, so a later
     * change of user.dir is not seen.
     */
    private final Path verzeichnis;

    public SchwachstellenImport(SchwachstellenDaten daten,
                                SchwachstellenEinstellungen einstellungen,
                                SchwachstellenService service, AlertService alerts,
                                Leadership leadership,
                                ObjectProvider<BuildProperties> build) {
        this.daten = daten;
        this.einstellungen = einstellungen;
        this.service = service;
        this.alerts = alerts;
        this.leadership = leadership;
        this.build = build;
        // Each source keeps a fixed file name in this directory, so every run overwrites the
        // previous download of that source.
        this.verzeichnis = Path.of(System.getProperty("user.dir"), "schwachstellen");
    }

    public boolean laeuft() {
        return laeuft.get();
    }

    /**
     * Alle zehn Minuten. Nur die Führung holt, wenn die Daten fällig sind,
     * und prüft danach ihr Alter.
     */
    @Scheduled(cron = "30 */10 * * * *")
    public void takt() {
        // Non-leaders do nothing at all, not even the age check, so alerts come from one node
        // only.
        if (!leadership.istFuehrung()) return;
        // Time is taken in the system zone, so the 02:00 to 06:00 window follows the server clock,
        // including daylight saving shifts.
        if (faellig(ZonedDateTime.now(ZoneId.systemDefault()))) {
            importierenUndAbgleichen();
        }
        // Runs on every tick, also when nothing was due; after an import it runs a second time,
        // which is harmless because alarms are only raised when none is open for the key.
        datenPruefen();
    }

    /** Import und Abgleich im Hintergrund. */
    @Async
    public void imHintergrund() {
        importierenUndAbgleichen();
    }

    /** Läuft nicht zweimal zugleich. */
    public void importierenUndAbgleichen() {
        // A second caller returns at once without waiting and without running datenPruefen.
        if (!laeuft.compareAndSet(false, true)) {
            return;
        }
        try {
            importieren();
            service.alleAbgleichen();
        } finally {
            laeuft.set(false);
        }
        // Runs outside the guarded block, so alert checking never holds the running flag.
        datenPruefen();
    }

    /** Fällig, wenn der letzte Abruf aller Quellen vor dem heutigen Zeitfenster liegt. */
    boolean faellig(ZonedDateTime jetzt) {
        var quellen = daten.quellen();
        // Takes the newest abgerufenAm over all sources; sources never fetched (null) are ignored,
        // and an empty map gives null.
        Instant letzter = quellen.values().stream()
                .map(SchwachstellenDaten.QuelleStand::abgerufenAm)
                .filter(Objects::nonNull)
                .max(Instant::compareTo).orElse(null);
        // The last argument says whether the inventory has any codename at all, which decides the
        // never-fetched case.
        return faellig(letzter, jetzt, versatz(), !daten.codenames().isEmpty());
    }

    /** Das Zeitfenster reicht von zwei Uhr plus Versatz bis sechs Uhr. */
    static boolean faellig(Instant letzter, ZonedDateTime jetzt, int versatz,
                           boolean bestandDa) {
        if (letzter == null) {
            // With no fetch on record the import starts at once, at any time of day, as long as
            // there is something to fetch.
            return bestandDa;        // nie geholt: sobald etwas zu holen wäre
        }
        // Window start is 02:00 plus the per-host offset; with versatz 37 the window is 02:37 up
        // to, but not including, 06:00.
        ZonedDateTime ab = jetzt.toLocalDate().atTime(LocalTime.of(2, 0))
                .plusMinutes(versatz)
                .atZone(jetzt.getZone());
        ZonedDateTime bis = jetzt.toLocalDate().atTime(LocalTime.of(6, 0))
                .atZone(jetzt.getZone());
        // Due only inside the window and only if the newest fetch lies before today's start.
        // Example with versatz 37: at 03:00 with a last fetch yesterday 02:50 the result is true;
        // after this run fetches at 03:00, later ticks up to 06:00 see a fetch after 02:37 and
        // return false.
        return !jetzt.isBefore(ab) && jetzt.isBefore(bis)
                && letzter.isBefore(ab.toInstant());
    }

    /** Welche Quellen gerade etwas zu holen hätten. */
    public Map<String, Boolean> benoetigt() {
        // Keys match the source names used in importieren and in the alert check, where a missing
        // or false entry means the source is never reported as stale.
        var codenames = daten.codenames();
        var out = new LinkedHashMap<String, Boolean>();
        out.put("debian", !codenames.getOrDefault("debian", Set.of()).isEmpty());
        out.put("ubuntu", !codenames.getOrDefault("ubuntu", Set.of()).isEmpty());
        // Known-exploited data is needed as soon as any distribution has codenames, whichever one
        // it is.
        out.put("kev", !codenames.isEmpty());
        out.put("php", !daten.phpZweige().isEmpty());
        out.put("nodejs", !daten.fremd("nodejs").isEmpty());
        out.put("packagist", !daten.fremd("packagist").isEmpty());
        // Keyed to the same need as nodejs, namely Node.js in use somewhere, not to the set of
        // majors nodejsFassungen imports for.
        out.put("nodejsfassungen", !daten.fremd("nodejs").isEmpty());
        out.put("maven", !daten.fremd("maven").isEmpty());
        out.put("go", !daten.fremd("go").isEmpty());
        // End-of-life data is needed when PHP branches, Node.js use or any distribution is
        // present, mirroring the product list built in lebensende.
        out.put("lebensende", !daten.phpZweige().isEmpty()
                || !daten.fremd("nodejs").isEmpty()
                || !daten.distributionen().isEmpty());
        return out;
    }

    /** Minuten nach zwei Uhr, stabil aus dem Rechnernamen abgeleitet. */
    int versatz() {
        String grund;
        // Falls back to a fixed string when the host name cannot be resolved, so all such hosts
        // share one offset.
        try { grund = InetAddress.getLocalHost().getHostName(); }
        catch (IOException e) { grund = "kastra"; }
        // floorMod keeps the result in 0 to 179 even for negative hash codes, for example a hash
        // of -5 gives 175, so the window start lies between 02:00 and 04:59 and is the same on
        // every run for one host.
        return Math.floorMod(grund.hashCode(), 180);
    }

    /** Holt, liest und übernimmt jede Quelle für sich. */
    public void importieren() {
        // One QuellenAbruf with the build-based client identifier is shared by all sources of this
        // run.
        QuellenAbruf abruf = new QuellenAbruf(kennung());
        // Each call handles its own errors inside quelle, so a failing source does not keep later
        // ones from running.
        kev(abruf);
        debian(abruf);
        ubuntu(abruf);
        php(abruf);
        nodejs(abruf);
        nodejsFassungen(abruf);
        packagist(abruf);
        osv(abruf, "maven", "Maven");
        osv(abruf, "go", "Go");
        lebensende(abruf);
    }

    // --- die Quellen ---

    private void kev(QuellenAbruf abruf) {
        String adresse = einstellungen.adresse("kev");
        // The need for this source is just the literal "kev" whenever any codename exists, so a
        // changed codename set does not by itself force a re-read.
        if (aus("kev", adresse, daten.codenames().isEmpty() ? "" : "kev")) return;
        quelle("kev", "kev", () -> {
            var r = abruf.holen(adresse, verzeichnis.resolve("kev.json"));
            // Skips parsing only if the download is not new and the stored need already matches;
            // null tells quelle nothing changed.
            if (!r.neu() && unveraendert("kev", "kev")) return null;
            try (InputStream in = Files.newInputStream(r.datei())) {
                var kev = WeitereLeser.kev(in);
                daten.kevSetzen(kev);
                // No import id is returned, so quelle draws a fresh one when switching over.
                return new Zahl(kev.size(), 0, List.of());
            }
        });
    }

    private void debian(QuellenAbruf abruf) {
        Set<String> codenames = daten.codenames().getOrDefault("debian", Set.of());
        // The need is the comma-joined codenames, so adding or removing a release changes it and
        // forces a new take-over even for an unchanged file.
        String bedarf = String.join(",", codenames);
        String adresse = einstellungen.adresse("debian");
        if (aus("debian", adresse, bedarf)) return;
        quelle("debian", bedarf, () -> {
            var r = abruf.holen(adresse, verzeichnis.resolve("debian.json"));
            if (!r.neu() && unveraendert("debian", bedarf)) return null;
            var s = new Schreiber("debian");
            // Beschreibung je CVE, ohne CVSS-Wert.
            var texte = new HashMap<String, String[]>();
            try (InputStream in = new BufferedInputStream(Files.newInputStream(r.datei()))) {
                // Entries stream into the Schreiber one by one, while descriptions are collected
                // per CVE id in memory; Debian gives no score, so the second slot stays null.
                new DebianTrackerLeser().lesen(in, codenames, s::add,
                        t -> texte.put(t.kennung(), new String[]{t.beschreibung(), null}));
            }
            // Flushes the last partial block; without it up to PUFFER minus one entries would be
            // lost.
            s.fertig();
            daten.cveTexte(texte);
            // Returns the Schreiber's own import id so quelle switches to exactly the id the
            // entries were written under.
            return new Zahl(s.zahl, 0, s.ids());
        });
    }

    private void ubuntu(QuellenAbruf abruf) {
        Set<String> codenames = daten.codenames().getOrDefault("ubuntu", Set.of());
        // Die Kernel-Quellpakete gehören zum Bedarf, damit ein neuer Kernel
        // einen neuen Import auslöst.
        var kernel = new java.util.TreeSet<String>();
        for (String qp : daten.quellpakete("ubuntu", "kernel")) {
            // Each kernel package is mapped to its source name, and the sorted set keeps the need
            // string in a stable order.
            kernel.add(Abgleich.kernelQuelle(qp, "ubuntu"));
        }
        // For example codenames c1 and c2 with kernel k1 give "c1,c2;kernel=k1"; without codenames
        // the need is empty and the source rests even if kernel packages exist.
        String bedarf = codenames.isEmpty() ? ""
                : String.join(",", codenames) + ";kernel=" + String.join(",", kernel);
        String adresse = einstellungen.adresse("ubuntu");
        if (aus("ubuntu", adresse, codenames.isEmpty() ? "" : bedarf)) return;
        quelle("ubuntu", bedarf, () -> {
            var dateien = new LinkedHashMap<String, Path>();
            boolean neu = false;
            // All codename files are downloaded before any parsing, and the source counts as new
            // if any single one of them changed.
            for (String c : codenames) {
                var r = abruf.holen(adresse.replace("{codename}", c),
                        verzeichnis.resolve("ubuntu-" + c + ".oval.xml.bz2"));
                neu |= r.neu();
                dateien.put(c, r.datei());
            }
            if (!neu && unveraendert("ubuntu", bedarf)) return null;
            var s = new Schreiber("ubuntu");
            var texte = new HashMap<String, String[]>();
            int unverstanden = 0;
            for (var d : dateien.entrySet()) {
                // The second argument makes the decompressor read concatenated bzip2 streams to
                // the end instead of stopping after the first one.
                try (InputStream datei = new BufferedInputStream(Files.newInputStream(d.getValue()));
                     InputStream in = new BZip2CompressorInputStream(datei, true)) {
                    var e = new UbuntuOvalLeser().lesen(in, d.getKey(), kernel, s::add,
                            t -> texte.put(t.kennung(), new String[]{t.beschreibung(),
                                    t.cvss() == null ? null : String.valueOf(t.cvss())}));
                    // Definitions the reader could not interpret are summed over all codenames and
                    // stored as the unverstanden count.
                    unverstanden += e.unverstanden();
                } catch (javax.xml.stream.XMLStreamException e) {
                    // Wrapped as IOException so quelle records it as a failed take-over, with the
                    // codename in the message.
                    throw new IOException("Die OVAL-Datei für " + d.getKey()
                            + " ist nicht lesbar: " + e.getMessage(), e);
                }
            }
            s.fertig();
            daten.cveTexte(texte);
            return new Zahl(s.zahl, unverstanden, s.ids());
        });
    }

    private void php(QuellenAbruf abruf) {
        // One download per PHP branch, with the branch put into the address template.
        Set<String> zweige = daten.phpZweige();
        String bedarf = String.join(",", zweige);
        String adresse = einstellungen.adresse("php");
        if (aus("php", adresse, bedarf)) return;
        quelle("php", bedarf, () -> {
            var alle = new ArrayList<Eintrag>();
            boolean neu = false;
            var dateien = new LinkedHashMap<String, Path>();
            for (String z : zweige) {
                var r = abruf.holen(adresse.replace("{zweig}", z),
                        verzeichnis.resolve("php-" + z + ".json"));
                neu |= r.neu();
                dateien.put(z, r.datei());
            }
            if (!neu && unveraendert("php", bedarf)) return null;
            // Files are parsed only after all downloads, so a change in one branch re-reads every
            // branch and writes them together under one id.
            for (var d : dateien.entrySet()) {
                try (InputStream in = Files.newInputStream(d.getValue())) {
                    alle.addAll(WeitereLeser.php(in, d.getKey()));
                }
            }
            return schreiben("php", alle, 0);
        });
    }

    private void nodejs(QuellenAbruf abruf) {
        // Nur nötig, wenn Node.js irgendwo im Einsatz ist.
        String bedarf = daten.fremd("nodejs").isEmpty() ? "" : "nodejs";
        String adresse = einstellungen.adresse("nodejs");
        if (aus("nodejs", adresse, bedarf)) return;
        quelle("nodejs", bedarf, () -> {
            var r = abruf.holen(adresse, verzeichnis.resolve("nodejs.json"));
            if (!r.neu() && unveraendert("nodejs", bedarf)) return null;
            try (InputStream in = Files.newInputStream(r.datei())) {
                var e = WeitereLeser.nodejs(in);
                // Counts entries whose affected-version text Fassung.verstanden cannot interpret;
                // they are still written.
                int unverstanden = (int) e.stream()
                        .filter(x -> !Fassung.verstanden(x.betroffen())).count();
                return schreiben("nodejs", e, unverstanden);
            }
        });
    }

    private void nodejsFassungen(QuellenAbruf abruf) {
        // The need is the set of Node.js majors in use, and the reader keeps only data for those
        // majors.
        Set<String> majors = daten.nodejsMajors();
        String bedarf = String.join(",", majors);
        String adresse = einstellungen.adresse("nodejsfassungen");
        if (aus("nodejsfassungen", adresse, bedarf)) return;
        quelle("nodejsfassungen", bedarf, () -> {
            var r = abruf.holen(adresse, verzeichnis.resolve("nodejs-fassungen.json"));
            if (!r.neu() && unveraendert("nodejsfassungen", bedarf)) return null;
            try (InputStream in = Files.newInputStream(r.datei())) {
                return schreiben("nodejsfassungen",
                        WeitereLeser.nodejsFassungen(in, majors), 0);
            }
        });
    }

    private void osv(QuellenAbruf abruf, String name, String oekosystem) {
        // The sorted copy makes the need string stable, and the same set limits what the reader
        // keeps; name also serves as the file name and the need prefix.
        var namen = new java.util.TreeSet<>(daten.fremd(name));
        String bedarf = namen.isEmpty() ? "" : name + ";" + String.join(",", namen);
        String adresse = einstellungen.adresse(name);
        if (aus(name, adresse, bedarf)) return;
        quelle(name, bedarf, () -> {
            var r = abruf.holen(adresse, verzeichnis.resolve(name + ".zip"));
            if (!r.neu() && unveraendert(name, bedarf)) return null;
            try (InputStream in = new BufferedInputStream(Files.newInputStream(r.datei()))) {
                return schreiben(name, WeitereLeser.osv(in, oekosystem, name, namen), 0);
            }
        });
    }

    private void packagist(QuellenAbruf abruf) {
        var namen = new java.util.TreeSet<String>();
        // Paketnamen kleingeschrieben vergleichen.
        for (String n : daten.fremd("packagist")) {
            // Locale.ROOT keeps lower-casing independent of the server locale, so the need string
            // and the name filter match the same way on every host.
            namen.add(n.toLowerCase(java.util.Locale.ROOT));
        }
        String bedarf = namen.isEmpty() ? "" : "packagist;" + String.join(",", namen);
        String adresse = einstellungen.adresse("packagist");
        if (aus("packagist", adresse, bedarf)) return;
        quelle("packagist", bedarf, () -> {
            var r = abruf.holen(adresse, verzeichnis.resolve("packagist.zip"));
            if (!r.neu() && unveraendert("packagist", bedarf)) return null;
            try (InputStream in = new BufferedInputStream(Files.newInputStream(r.datei()))) {
                return schreiben("packagist", WeitereLeser.packagist(in, namen), 0);
            }
        });
    }

    /**
     * Holt je benötigtem Produkt die Lebensende-Daten. Produkte, die die Quelle
     * nicht kennt (404), werden übersprungen; kennt sie keines, scheitert der Lauf.
     */
    private void lebensende(QuellenAbruf abruf) {
        var produkte = new java.util.TreeSet<String>();
        // The product list rebuilds the lebensende condition in benoetigt; an empty list gives an
        // empty need, so the loop below always has at least one product.
        if (!daten.phpZweige().isEmpty()) produkte.add("php");
        if (!daten.fremd("nodejs").isEmpty()) produkte.add("nodejs");
        // Only the part before the first slash of a distribution entry names the product, so
        // entries for two releases of one distribution fetch it once.
        for (String d : daten.distributionen()) produkte.add(d.substring(0, d.indexOf('/')));

        String bedarf = String.join(",", produkte);
        String adresse = einstellungen.adresse("lebensende");
        if (aus("lebensende", adresse, bedarf)) return;
        // Unlike the other sources there is no unchanged check: every product file is parsed and
        // stored on each run.
        quelle("lebensende", bedarf, () -> {
            int zahl = 0;
            var unbekannt = new ArrayList<String>();
            for (String p : produkte) {
                QuellenAbruf.Ergebnis r;
                try {
                    r = abruf.holen(adresse.replace("{produkt}", p),
                            verzeichnis.resolve("lebensende-" + p + ".json"));
                } catch (QuellenAbruf.Fehlgeschlagen e) {
                    // Any status other than 404 aborts the whole source and reaches quelle as a
                    // failure.
                    if (e.status() != 404) throw e;
                    unbekannt.add(p);      // kein Datensatz ist noch kein Fehler
                    continue;
                }
                try (InputStream in = Files.newInputStream(r.datei())) {
                    var zweige = WeitereLeser.lebensende(in);
                    // Stored per product right away, so products read before a later failure keep
                    // their new data although the source is marked as failed.
                    daten.lebensendeSetzen(p, zweige);
                    zahl += zweige.size();
                }
            } if (!unbekannt.isEmpty()) {
                log.warn("endoflife.date kennt diese Produkte nicht: {}", unbekannt);
                // Only when every product was unknown does the source fail; with one of three
                // unknown it still succeeds with the two others' branch count.
                if (unbekannt.size() == produkte.size()) {
                    throw new QuellenAbruf.Fehlgeschlagen(
                            "endoflife.date kennt keines der Produkte.",
                            String.join(", ", unbekannt), 404);
                }
            } return new Zahl(zahl, 0, List.of());
        });
    }

    /** Ergebnis eines Quellenlaufs. */
    private record Zahl(int eintraege, int unverstanden, List<Long> importIds) {}

    /** Ein Quellenlauf; {@code null} heißt: nichts Neues. */
    private interface Lauf {
        /**
         * Returning null means the downloaded data and the need are both unchanged; any thrown
         * exception is turned into a recorded error by quelle.
         */
        Zahl ausfuehren() throws IOException, InterruptedException;
    }

    /**
     * Führt einen Quellenlauf aus und schaltet bei Erfolg auf den neuen Stand
     * um. Scheitert er, bleibt der Bestand und der Fehler wird vermerkt.
     */
    private void quelle(String name, String bedarf, Lauf lauf) {
        try {
            Zahl z = lauf.ausfuehren();
            // Nothing new: only the source state is touched, the current entries stay.
            if (z == null) {                 // Fassung nicht neu
                daten.quelleUnveraendert(name);
                return;
            }
            // Sources that write entries return their id; the others (kev, lebensende) get a fresh
            // id here.
            long id = z.importIds().isEmpty()
                    ? daten.neueImportId() : z.importIds().get(0);
            daten.umschalten(name, id, bedarf, z.eintraege(), z.unverstanden());
        } catch (QuellenAbruf.Fehlgeschlagen e) {
            log.warn("Schwachstellendaten {} nicht geholt: {}", name, e.getMessage());
            daten.quelleFehler(name, e.getMessage(), e.detail());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread still sees it after this source gives up.
            Thread.currentThread().interrupt();
            daten.quelleFehler(name, "Der Abruf wurde unterbrochen.", "");
        } catch (IOException | RuntimeException e) {
            log.warn("Schwachstellendaten {} nicht übernommen: {}", name, e.toString());
            daten.quelleFehler(name, "Die Daten ließen sich nicht übernehmen.",
                    e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Eine Quelle ohne Adresse ist abgeschaltet, nicht veraltet. Ohne Bedarf
     * ruht sie. Beides löst keine Warnung aus.
     */
    private boolean aus(String name, String adresse, String bedarf) {
        // No address: the source is switched to a new, empty import with zero entries and marked
        // as switched off, so data from earlier runs is no longer the current one.
        if (adresse.isEmpty()) {
            long id = daten.neueImportId();
            daten.umschalten(name, id, "", 0, 0);
            daten.quelleFehler(name, "Abgeschaltet: keine Adresse eingetragen.", "");
            return true;
        }
        if (bedarf.isEmpty()) {
            // No need: the source is marked as resting without touching its data, and datenPruefen
            // never reports it because benoetigt gives false for it.
            daten.quelleRuht(name, "");
            return true;
        }
        return false;
    }

    /**
     * Prüft, ob die Quelle für genau diesen Bedarf schon einmal erfolgreich
     * übernommen wurde. Ändert sich der Bedarf, wird neu übernommen, auch wenn
     * die geholte Datei gleich geblieben ist.
     */
    private boolean unveraendert(String name, String bedarf) {
        var q = daten.quellen().get(name);
        // All three checks must hold: an import was switched to (id not zero), it has a stand time
        // and it was made for the same need. Example: a need of "a" stored and "a,b" now gives
        // false, so the source is re-read even if the file is the same.
        return q != null && q.importId() != 0 && q.standAm() != null
                && bedarf.equals(q.bedarf());
    }

    /** Schreibt einen Auszug unter neuer Import-Id; scheitert das, wird er verworfen. */
    private Zahl schreiben(String quelle, List<Eintrag> eintraege, int unverstanden) {
        // Every call takes a fresh id, so the entries are written next to the current data and
        // only become current when quelle switches to the id.
        long id = daten.neueImportId();
        try {
            daten.eintraegeSchreiben(quelle, id, eintraege);
        } catch (RuntimeException e) {
            // The partly written id is passed to importVerwerfen before the exception goes on to
            // quelle, which then records the failure.
            daten.importVerwerfen(quelle, id);
            throw e;
        }
        return new Zahl(eintraege.size(), unverstanden, List.of(id));
    }

    /**
     * Nimmt Einträge einzeln entgegen und schreibt sie in Blöcken von
     * {@link #PUFFER} unter einer gemeinsamen Import-Id.
     */
    private final class Schreiber {
        private final String quelle;
        private final long id;
        /**
         * Holds at most PUFFER entries; add flushes as soon as the block is full.
         */
        private final java.util.List<Eintrag> puffer = new java.util.ArrayList<>();
        /**
         * Counts all entries added, including those already flushed, and becomes the entry count
         * reported to quelle.
         */
        private int zahl;

        Schreiber(String quelle) {
            this.quelle = quelle;
            // One id for all blocks, drawn at construction, so every flush of this run lands under
            // the same import.
            this.id = daten.neueImportId();
        }

        void add(Eintrag e) {
            puffer.add(e);
            zahl++;
            // For example 12,000 entries give two flushes of 5,000 here and a last one of 2,000
            // when the caller calls fertig.
            if (puffer.size() >= PUFFER) fertig();
        }

        void fertig() {
            if (!puffer.isEmpty()) {
                // A copy is handed over because the buffer is cleared and reused right after.
                try { daten.eintraegeSchreiben(quelle, id, new ArrayList<>(puffer)); }
                catch (RuntimeException e) {
                    // A failure in any block passes the whole id, including blocks already
                    // written, to importVerwerfen.
                    daten.importVerwerfen(quelle, id);
                    throw e;
                }
                puffer.clear();
            }
        }

        java.util.List<Long> ids() {
            return java.util.List.of(id);
        }
    }

    // --- Prüfung ---

    /**
     * Meldet benötigte, eingeschaltete Quellen, deren Stand älter als das
     * erlaubte Höchstalter ist, und entwarnt, sobald sie wieder aktuell sind.
     */
    public void datenPruefen() {
        var quellen = daten.quellen();
        var benoetigt = benoetigt();
        // Oldest allowed stand time; with an allowed age of 48 hours, a stand from 50 hours ago is
        // stale.
        Instant grenze = Instant.now().minus(Duration.ofHours(einstellungen.datenHoechstalterStunden()));

        // Iterates the fixed list of source definitions, so sources outside that list are never
        // checked.
        for (var def : SchwachstellenEinstellungen.QUELLEN) {
            var q = quellen.get(def.name());
            String schluessel = "SCHWACHSTELLEN_DATEN:" + def.name();
            // A source counts as active only if its address is not empty, the same test aus uses
            // to switch it off.
            boolean aktiv = !einstellungen.adresse(def.name()).isEmpty();

            // Abgeschaltete und nicht benötigte Quellen gelten nie als veraltet.
            boolean veraltet = aktiv && q != null
                    && benoetigt.getOrDefault(def.name(), false)
                    && q.abgerufenAm() != null
                    && (q.standAm() == null || q.standAm().isBefore(grenze));
            // One alert key per source, so each source has its own open or closed alert.
            boolean offen = alerts.istOffen(schluessel);

            if (veraltet && !offen) {
                // The ternary covers the whole concatenation: no error gives an empty detail,
                // otherwise the error text with the detail on a new line when it is not blank.
                String detail = q.fehler() == null ? "" : q.fehler()
                        + (q.fehlerDetail() == null || q.fehlerDetail().isBlank() ? "" : "\n" + q.fehlerDetail());
                alerts.alarm("SCHWACHSTELLEN_DATEN", "warning", schluessel,
                        "Schwachstellendaten veraltet: " + def.titel(), detail);
            } else if (!veraltet && offen) {
                // Also closes an open alert when the source was switched off or is no longer
                // needed, since veraltet is then false.
                alerts.entwarnung("SCHWACHSTELLEN_DATEN", schluessel,
                        "Schwachstellendaten wieder aktuell: " + def.titel());
            }
        }
    }

    private String kennung() {
        // Build information may be absent, as when run without packaged build data; the identifier
        // then uses "dev".
        var b = build.getIfAvailable();
        return "Kastra/" + (b != null && b.getVersion() != null ? b.getVersion() : "dev")
                + " (+https://produkt.example)";
    }
}
