/*
 * Exposes one mail archive over REST: who may read it, search, viewing and downloading single
 * mails or attachments, a ZIP export, locks, deletion, extension, verification and the proof
 * records. Every handler that takes an archive id first calls einsicht.requireSichtbar(id) and
 * only then delegates. Rights, search, reads and access records go to MailArchivEinsicht; locks,
 * deletion, extension, checks and documentation go to MailArchivService. Reading a stored mail is
 * two steps: leseauftrag with a mode ("ansicht" or "download"), then lesen, whose result carries
 * the raw bytes and whether they still match the stored checksum. The controller keeps no state of
 * its own beyond the two injected collaborators.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.MailArchivEinsicht;
import com.galrono.kastra.provisioning.MailArchivService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Verwaltung der Leserschaft und Einsicht in die Kopien des Mail-Archivs,
 * dazu Sperren, Löschen, Verlängern, Prüfen und die Nachweise.
 */
@RestController
@RequestMapping("/api/v1/mail/archive")
public class MailArchivEinsichtController {

    /**
     * Handles rights, search, reading and access records; also the archive gate requireSichtbar
     * that precedes every id-based call.
     */
    private final MailArchivEinsicht einsicht;
    /**
     * Handles the archive itself: description, locks, deletion, extension, checks and
     * documentation.
     */
    private final MailArchivService service;

    public MailArchivEinsichtController(MailArchivEinsicht einsicht, MailArchivService service) {
        this.einsicht = einsicht;
        this.service = service;
    }

    @GetMapping
    public List<Map<String, Object>> liste() {
        // Takes no archive id, so there is no requireSichtbar call here; the list comes straight
        // from einsicht.liste().
        return einsicht.liste();
    }

    /** Ein Archiv mit dem eigenen Recht auf dieses Archiv. */
    @GetMapping("/{id}")
    public Map<String, Object> archiv(@PathVariable long id) {
        // The archive returned by the gate is reused for the description, so it is not looked up a
        // second time.
        var a = einsicht.requireSichtbar(id);
        // Copied into a LinkedHashMap so that the description keys come first and the caller's own
        // right can be added; putAll overwrites any key both maps share, so meinRecht wins on a
        // clash.
        var antwort = new LinkedHashMap<String, Object>(service.beschreibung(a));
        antwort.putAll(einsicht.meinRecht(id));
        return antwort;
    }

    @GetMapping("/{id}/rechte")
    public List<Map<String, Object>> rechte(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return einsicht.rechte(id);
    }

    @PostMapping("/{id}/rechte")
    public Map<String, Object> rechtVergeben(@PathVariable long id, @RequestBody MailArchivEinsicht.RechtAnfrage body) {
        einsicht.requireSichtbar(id);
        return einsicht.rechtVergeben(id, body);
    }

    @DeleteMapping("/{id}/rechte/{rechtId}")
    public Map<String, Object> rechtEntziehen(@PathVariable long id, @PathVariable long rechtId) {
        einsicht.requireSichtbar(id);
        einsicht.rechtEntziehen(id, rechtId);
        // The response is built from the path value, not from anything rechtEntziehen returns.
        return Map.of("id", rechtId, "entzogen", true);
    }

    @GetMapping("/{id}/suche")
    public Map<String, Object> suche(@PathVariable long id,
                                     @RequestParam(required = false) LocalDate von,
                                     @RequestParam(required = false) LocalDate bis,
                                     @RequestParam(required = false) String richtung,
                                     @RequestParam(required = false) String adresse,
                                     @RequestParam(required = false) String betreff,
                                     @RequestParam(required = false) String anhang,
                                     @RequestParam(required = false) String messageId,
                                     @RequestParam(defaultValue = "false") boolean mitSpam,
                                     @RequestParam(defaultValue = "0") int seite,
                                     @RequestParam(defaultValue = "50") int groesse) {
        einsicht.requireSichtbar(id);
        // Absent filter parameters arrive as null in the Filter; paging defaults to page 0 with 50
        // hits per page.
        return einsicht.suchen(id,
                new MailArchivEinsicht.Filter(von, bis, richtung, adresse, betreff, anhang, messageId,
                        mitSpam),
                seite, groesse);
    }

    /** Eine Mail, zerlegt, einmal geprüft – die Prüfsumme steht bei "unveraendert". */
    @GetMapping("/{id}/mails/{nr}")
    public Map<String, Object> ansicht(@PathVariable long id, @PathVariable long nr) {
        einsicht.requireSichtbar(id);
        // Mode "ansicht" distinguishes this read from the "download" reads below when the order is
        // created.
        var a = einsicht.leseauftrag(id, nr, "ansicht");
        var gelesen = einsicht.lesen(a);
        // Key order of the answer: the mail's row from the order, then the checksum flag, then the
        // parsed parts. Parsed keys with the same name as a row key replace it.
        var antwort = new LinkedHashMap<String, Object>(a.zeile());
        antwort.put("unveraendert", gelesen.stimmt());
        antwort.putAll(MailArchivEinsicht.zerlegen(gelesen.roh()));
        return antwort;
    }

    @GetMapping("/{id}/mails/{nr}/eml")
    public ResponseEntity<byte[]> eml(@PathVariable long id, @PathVariable long nr) {
        einsicht.requireSichtbar(id);
        // Opening the whole mail counts as a download, not as a view.
        var a = einsicht.leseauftrag(id, nr, "download");
        var gelesen = einsicht.lesen(a);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + a.tag() + "_" + nr + ".eml\"")
                .contentType(MediaType.parseMediaType("message/rfc822"))
                .body(gelesen.roh());
    }

    @GetMapping("/{id}/mails/{nr}/anhaenge/{index}")
    public ResponseEntity<byte[]> anhang(@PathVariable long id, @PathVariable long nr,
                                         @PathVariable int index) {
        einsicht.requireSichtbar(id);
        var a = einsicht.leseauftrag(id, nr, "download");
        var gelesen = einsicht.lesen(a);
        Map.Entry<String, byte[]> teil;
        // Errors raised by anhang are split two ways. A KastraException passes through unchanged,
        // keeping its own code. Any other failure while parsing is wrapped as
        // MAIL_ARCHIV_NICHT_MOEGLICH, with the original message as detail.
        try {
            teil = MailArchivEinsicht.anhang(gelesen.roh(), index);
        } catch (KastraException e) {
            throw e;
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                    "Der Anhang ließ sich nicht aus der Mail lösen.").detail(e.getMessage());
        }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\""
                        + teil.getKey().replaceAll("[\"\\r\\n\\\\/]", "_") + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(teil.getValue());
    }

    /**
     * Der Export: ein Zip mit den Mails (.eml), einem Index, den Prüfsummen
     * und einem Prüfbericht.
     */
    @GetMapping("/{id}/export")
    public ResponseEntity<StreamingResponseBody> export(@PathVariable long id,
                                                        @RequestParam(required = false) LocalDate von,
                                                        @RequestParam(required = false) LocalDate bis,
                                                        @RequestParam(required = false) String richtung,
                                                        @RequestParam(required = false) String adresse,
                                                        @RequestParam(required = false) String betreff,
                                                        @RequestParam(required = false) String anhang,
                                                        @RequestParam(required = false) String messageId,
                                                        @RequestParam(defaultValue = "false") boolean mitSpam,
                                                        @RequestParam(required = false) List<Long> nummern) {
        // The gate and exportauftrag both run before the response is returned. Their failures
        // therefore become a normal error response, not a broken download.
        einsicht.requireSichtbar(id);
        var auftrag = einsicht.exportauftrag(id,
                new MailArchivEinsicht.Filter(von, bis, richtung, adresse, betreff, anhang, messageId,
                        mitSpam),
                nummern);
        // Taken once at request time, so the report shows when the export was requested rather
        // than when streaming finished.
        var jetzt = Instant.now();

        // The lambda runs only after this method has returned, while the body is written. Mails
        // are read one at a time inside it.
        StreamingResponseBody strom = out -> {
            // Closing the ZipOutputStream at the end of the try writes the ZIP's closing
            // directory; without it the archive is unreadable.
            try (var zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
                var index = new StringBuilder(
                        "nr;zeit;richtung;absender;empfaenger;von;an;betreff;sha256;datei;unveraendert\n");
                // Lines use the "<hex>  <path>" form with two spaces, which sha256sum -c expects.
                var summen = new StringBuilder();
                // Counts mails whose bytes no longer match the stored checksum. They are still
                // exported as read; the report counts them and the index marks them.
                int veraendert = 0;

                for (var m : auftrag.mails()) {
                    var gelesen = einsicht.lesen(m);
                    var datei = "nachrichten/" + m.tag() + "_" + m.nr() + ".eml";

                    zip.putNextEntry(new ZipEntry(datei));
                    zip.write(gelesen.roh());
                    zip.closeEntry();

                    // The digest is taken over exactly the bytes written into the entry, so the
                    // checksum file matches the packaged files even for altered mails.
                    var sha = sha256(gelesen.roh());
                    summen.append(sha).append("  ").append(datei).append('\n');
                    if (!gelesen.stimmt()) {
                        veraendert++;
                    }

                    var z = m.zeile();
                    index.append(z.get("nr")).append(';')
                            .append(csv(z.get("zeit"))).append(';')
                            .append(csv(z.get("richtung"))).append(';')
                            .append(csv(z.get("absender"))).append(';')
                            .append(csv(z.get("empfaenger") instanceof String[] s ? String.join(", ", s)
                                    : z.get("empfaenger"))).append(';')
                            .append(csv(z.get("von"))).append(';')
                            .append(csv(z.get("an"))).append(';')
                            .append(csv(z.get("betreff"))).append(';')
                            .append(sha).append(';')
                            .append(datei).append(';')
                            // The mark the report refers to: "nein" where the bytes no longer
                            // match the journal's checksum.
                            .append(gelesen.stimmt() ? "ja" : "nein").append('\n');

                    // Pushes what has been written so far to the client after each mail, while
                    // index and sums stay in memory until the loop ends.
                    out.flush();
                }

                // Index, checksum list and report come after all mails, because they depend on
                // every mail having been read.
                eintrag(zip, "index.csv", index.toString());
                eintrag(zip, "pruefsummen.sha256", summen.toString());

                // Ein Dokument, kein Rechenzettel: was geliefert ist, womit zu prüfen, und
                // wie es um die Unveränderbarkeit der Kopien steht.
                eintrag(zip, "pruefbericht.txt",
                        "Mail-Archiv von " + auftrag.domainName() + " (Archiv " + auftrag.archivId() + ")\n"
                        + "Auswahl: " + auftrag.auswahl() + "\n"
                        + "Exportiert von " + auftrag.von() + " am " + jetzt + "\n"
                        + "Nachrichten: " + auftrag.mails().size() + "\n"
                        + "Gegen die Prüfsumme im Journal des Archivs: "
                        + (veraendert == 0
                            ? "alle unverändert"
                            : veraendert + " verändert -- im Index gekennzeichnet, im Paket wie vorgefunden")
                        + "\n\n"
                        + "Prüfen: sha256sum -c pruefsummen.sha256\n");
            }
        };

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"mailarchiv-"
                        + auftrag.domainName().replaceAll("[^a-zA-Z0-9.-]", "_") + "-"
                        + LocalDate.now() + ".zip\"")
                .contentType(MediaType.parseMediaType("application/zip"))
                .body(strom);
    }

    /**
     * Writes one complete ZIP entry holding the text as UTF-8.
     */
    private static void eintrag(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Makes one CSV cell for the semicolon-separated index. Null becomes an empty cell. A value
     * containing ";", a double quote or "\n" is wrapped in quotes with its inner quotes doubled,
     * so Re: "A"; B becomes "Re: ""A""; B".
     */
    private static String csv(Object wert) {
        if (wert == null) {
            return "";
        }
        var s = String.valueOf(wert);
        return (s.contains(";") || s.contains("\"") || s.contains("\n"))
                ? "\"" + s.replace("\"", "\"\"") + "\""
                : s;
    }

    private static String sha256(byte[] daten) {
        try {
            // Gives 64 lowercase hex digits, the form sha256sum prints.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(daten));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected. It is
            // still turned into an unchecked exception so the helper needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    // ===== Sperren ==================================================================

    @GetMapping("/{id}/sperren")
    public List<Map<String, Object>> sperren(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return service.sperrenVon(id).stream().map(s -> {
            // A LinkedHashMap keeps the keys in this order and accepts null values, which Map.of
            // would reject.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.getId());
            m.put("grund", s.getGrund());
            m.put("von", s.getVon());
            m.put("bis", s.getBis());
            m.put("adresse", s.getAdresse());
            m.put("gesetztVon", s.getGesetztVon());
            m.put("gesetztAm", s.getGesetztAm());
            m.put("aufgehobenVon", s.getAufgehobenVon());
            m.put("aufgehobenAm", s.getAufgehobenAm());
            return m;
        }).toList();
    }

    @PostMapping("/{id}/sperren")
    public Map<String, Object> sperreSetzen(@PathVariable long id,
                                            @RequestBody MailArchivController.SperreRequest body) {
        einsicht.requireSichtbar(id);
        // Uses the request record of MailArchivController; only the new lock's id is returned.
        var s = service.sperreSetzen(id, body.grund(), body.von(), body.bis(), body.adresse());
        return Map.of("id", s.getId());
    }

    @DeleteMapping("/{id}/sperren/{sperreId}")
    public Map<String, Object> sperreAufheben(@PathVariable long id, @PathVariable long sperreId) {
        einsicht.requireSichtbar(id);
        service.sperreAufheben(id, sperreId);
        return Map.of("id", sperreId, "aufgehoben", true);
    }

    @PostMapping("/{id}/loeschen")
    public Map<String, Object> loeschen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        // "von Hand" is handed to the service as the trigger of this deletion.
        return Map.of("geloescht", service.loeschenFaellige(id, "von Hand"));
    }

    @PostMapping("/{id}/verlaengern")
    public Map<String, Object> verlaengern(@PathVariable long id,
                                           @RequestBody MailArchivController.VerlaengernRequest body) {
        einsicht.requireSichtbar(id);
        // Passes the mail numbers and the new end date unchanged; the answer is whatever the
        // service reports.
        return Map.of("verlaengert", service.verlaengern(id, body.nummern(), body.bis()));
    }

    @PostMapping("/{id}/pruefen")
    public Map<String, Object> pruefen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        // Same "von Hand" trigger as the deletion; the three result values must not be null, since
        // Map.of throws on null values.
        var p = service.pruefen(id, "von Hand");
        return Map.of("ergebnis", p.getErgebnis(), "nachrichten", p.getNachrichten(),
                "befunde", p.getBefunde());
    }

    @PostMapping("/{id}/aufloesen")
    public Map<String, Object> aufloesen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        service.aufloesen(id);
        return Map.of("aufgeloest", id);
    }

    // ===== Nachweise ================================================================

    @GetMapping("/{id}/zugriffe")
    public List<Map<String, Object>> zugriffe(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return einsicht.zugriffe(id);
    }

    @GetMapping("/{id}/pruefungen")
    public List<Map<String, Object>> pruefungen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return service.pruefungenVon(id);
    }

    @GetMapping("/{id}/loeschungen")
    public Map<String, Object> loeschungen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return service.loeschungenBeschrieben(id);
    }

    @GetMapping("/{id}/verfahrensdokumentation")
    public Map<String, Object> verfahrensdokumentation(@PathVariable long id) {
        var a = einsicht.requireSichtbar(id);
        // Uses the id of the archive returned by the gate rather than the path value.
        return service.verfahrensdokumentation(a.getId());
    }
}
