/*
 * Die Einsicht ins Mail-Archiv über die API, mit dem Ersatz-Agent als Node: Liste, Leserschaft,
 * Suche, eine Mail mit Anhang, .eml, der ZIP-Export und das Zugriffsprotokoll, dazu die Regeln der
 * Lese-Erlaubnis (auch Verwalter lesen nur mit Erlaubnis, Zeitraum, Export-Recht, Entzug).
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.util.Hashing;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * Each test builds its own filled archive through befuellt, so no archive state is shared between
 * tests. Requests go through the admin session or through sessions of users created in the test,
 * and stored .eml files are read or altered directly in the archive folder.
 */
class MailArchivEinsichtTest extends MailTestBasis {

    /**
     * Extra headers for mail no. 2. The boundary XX must match the delimiter lines in ANHANG_TEXT,
     * or the message has no attachment part.
     */
    private static final String ANHANG = "Content-Type: multipart/mixed; boundary=\"XX\"\r\nMIME-Version: 1.0\r\n";
    /**
     * Body with one text part and one base64 PDF part. The part's file name angebot.pdf, its type
     * application/pdf and its position as attachment 0 are what the search and single-mail tests
     * look for.
     */
    private static final String ANHANG_TEXT = "--XX\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nAnbei das Angebot.\r\n"
            + "--XX\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=\"angebot.pdf\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQK\r\n--XX--";

    /**
     * Vier Mails: Nr. 1 vor drei Jahren, Nr. 2 mit Anhang, Nr. 3 ausgehend, Nr. 4 Spam; der
     * Administrator hat eine Erlaubnis mit Export.
     */
    private Archiv befuellt() throws Exception {
        Archiv a = archiv();
        Instant jetzt = Instant.now();
        // Mail 1 is backdated by three years. That is why a search with bis set one year back
        // returns only mail 1, and why a grant whose window starts 30 days back leaves it out.
        einwerfen(a, "eingang", mail("Anna <anna@extern.test>", "info@" + a.domain(), "Rechnung alt", "", "alt"),
                jetzt.minus(Duration.ofDays(3 * 365)));
        einwerfen(a, "eingang", mail("bernd@extern.test", "info@" + a.domain(), "Angebot", ANHANG, ANHANG_TEXT),
                jetzt.minus(Duration.ofHours(3)));
        einwerfen(a, "ausgang", mail("info@" + a.domain(), "kunde@woanders.test", "Antwort", "", "Danke"),
                jetzt.minus(Duration.ofHours(2)));
        // The X-Spam-Flag header marks mail 4 as spam. Default searches leave it out and count 3,
        // while mitSpam=true and the archive list count all 4.
        einwerfen(a, "eingang", mail("spam@boese.test", "info@" + a.domain(), "Gewinn", "X-Spam-Flag: YES\r\n", "!"),
                jetzt.minus(Duration.ofHours(1)));
        // Picks the dropped mails up into the archive. The tests rely on the numbers 1 to 4
        // following the einwerfen order, for example abgeholtNr 4 and mails/3 being the outgoing
        // one.
        abholen(a);
        // Without this grant even the admin gets no search or read access (see
        // auchVerwalterLesenNurMitErlaubnis). exportieren true is needed by the export and
        // protocol tests.
        assertEquals(200, admin().post(a.pfad() + "/rechte", Map.of("benutzer", "admin", "exportieren", true)).status());
        return a;
    }

    @Test
    void listeUndArchivZeigenDasEigeneRecht() throws Exception {
        Archiv a = befuellt();
        JsonNode liste = admin().get("/api/v1/mail/archive").body();
        JsonNode eintrag = null;
        // Picks this test's archive out of all listed ones. If it is missing, eintrag stays null
        // and the next line fails with a NullPointerException instead of an assertion message.
        for (JsonNode x : liste) if (x.path("id").asLong() == a.id()) eintrag = x;
        assertEquals(4, eintrag.path("nachrichten").asLong());
        assertTrue(eintrag.path("verwalten").asBoolean());
        assertTrue(eintrag.path("exportieren").asBoolean());
        JsonNode archiv = admin().get(a.pfad()).body();
        assertEquals(a.domain(), archiv.path("domainName").asText());
        assertEquals(4, archiv.path("abgeholtNr").asLong());
        assertEquals(1, archiv.path("faellig").asLong());
        assertTrue(archiv.path("lesen").asBoolean());
    }

    @Test
    void auchVerwalterLesenNurMitErlaubnis() throws Exception {
        Archiv a = befuellt();
        String kunde = benutzer("CUSTOMER", standardkunde());
        var s = anmelden(kunde);
        // A user of the same customer may open the archive itself (200) but may not search it
        // (403) until a grant exists.
        assertEquals(200, s.get(a.pfad()).status());
        assertEquals(403, s.get(a.pfad() + "/suche").status());
        // A grant with only benutzer allows reading without export. The id in the response is the
        // handle that the DELETE below uses to revoke it.
        JsonNode recht = admin().post(a.pfad() + "/rechte", Map.of("benutzer", kunde)).body();
        // The count is 3 rather than 4 because search leaves spam out by default.
        assertEquals(3, s.get(a.pfad() + "/suche").body().path("gesamt").asLong());
        assertEquals(200, admin().delete(a.pfad() + "/rechte/" + recht.path("id").asLong()).status());
        assertEquals(403, s.get(a.pfad() + "/suche").status());
        // An unknown grant id gives 404, not 400.
        assertEquals(404, admin().delete(a.pfad() + "/rechte/999999").status());
    }

    @Test
    void neueErlaubnisErsetztDieOffene() throws Exception {
        Archiv a = befuellt();
        String pruefer = benutzer("READONLY", standardkunde());
        admin().post(a.pfad() + "/rechte", Map.of("benutzer", pruefer));
        // A second grant for the same user while the first is still open. The loop checks that
        // exactly one open grant (entzogenAm null) is left and that it carries the newer
        // exportieren flag.
        admin().post(a.pfad() + "/rechte", Map.of("benutzer", pruefer, "exportieren", true));
        int offen = 0;
        for (JsonNode r : admin().get(a.pfad() + "/rechte").body()) {
            if (r.path("benutzer").asText().equals(pruefer) && r.path("entzogenAm").isNull()) {
                offen++;
                assertTrue(r.path("exportieren").asBoolean());
            }
        }
        assertEquals(1, offen);
    }

    @Test
    void erlaubnisNurFuerBenutzerDesKundenUndMitStimmigenAngaben() throws Exception {
        Archiv a = befuellt();
        // A RESELLER with no customer, so the user does not belong to the archive's customer.
        String fremd = benutzer("RESELLER", null);
        String pruefer = benutzer("READONLY", standardkunde());
        // Each of the four requests is rejected with 400: a user outside the customer, an unknown
        // user, gueltigBis in the past, and zeitraumVon after zeitraumBis.
        assertEquals(400, admin().post(a.pfad() + "/rechte", Map.of("benutzer", fremd)).status());
        assertEquals(400, admin().post(a.pfad() + "/rechte", Map.of("benutzer", "gibt-es-nicht")).status());
        assertEquals(400, admin().post(a.pfad() + "/rechte", Map.of("benutzer", pruefer,
                "gueltigBis", LocalDate.now().minusDays(1).toString())).status());
        assertEquals(400, admin().post(a.pfad() + "/rechte", Map.of("benutzer", pruefer,
                "zeitraumVon", "2026-02-01", "zeitraumBis", "2026-01-01")).status());
        // Der Fremde sieht das Archiv weder in der Liste noch einzeln.
        var s = anmelden(fremd);
        for (JsonNode x : s.get("/api/v1/mail/archive").body()) assertFalse(x.path("id").asLong() == a.id());
        assertEquals(403, s.get(a.pfad()).status());
        assertEquals(403, s.get(a.pfad() + "/rechte").status());
    }

    @Test
    void sucheFiltert() throws Exception {
        Archiv a = befuellt();
        var s = admin();
        // Results come newest first, so 3, 2, 1 with spam mail 4 left out. With mitSpam=true, mail
        // 4 is the newest and comes first.
        assertEquals(List.of(3L, 2L, 1L), nummern(s.get(a.pfad() + "/suche").body()));
        assertEquals(List.of(4L, 3L, 2L, 1L), nummern(s.get(a.pfad() + "/suche?mitSpam=true").body()));
        assertEquals(List.of(1L), nummern(s.get(a.pfad() + "/suche?adresse=ANNA@extern").body()));
        assertEquals(List.of(2L), nummern(s.get(a.pfad() + "/suche?betreff=angeb").body()));
        // Filters by attachment file name; only mail 2 has one.
        assertEquals(List.of(2L), nummern(s.get(a.pfad() + "/suche?anhang=angebot.pdf").body()));
        assertEquals(List.of(3L), nummern(s.get(a.pfad() + "/suche?richtung=ausgang").body()));
        String bis = LocalDate.now().minusYears(1).toString();
        // Only mail 1, three years old, lies before a date one year back.
        assertEquals(List.of(1L), nummern(s.get(a.pfad() + "/suche?bis=" + bis).body()));
        // Pages count from 0. With the order 3, 2, 1 and a page size of 1, page 0 holds [3] and
        // page 1 holds [2]. gesamt still reports all 3 hits.
        JsonNode seite = s.get(a.pfad() + "/suche?groesse=1&seite=1").body();
        assertEquals(3, seite.path("gesamt").asLong());
        assertEquals(List.of(2L), nummern(seite));
        String mid = s.get(a.pfad() + "/mails/3").body().path("messageId").asText();
        assertEquals(List.of(3L), nummern(s.get(a.pfad() + "/suche?messageId="
                + mid.substring(1, mid.length() - 1)).body()));
        assertEquals(400, s.get(a.pfad() + "/suche?richtung=quer").status());
        assertEquals(400, s.get(a.pfad() + "/suche?von=2026-02-01&bis=2026-01-01").status());
    }

    @Test
    void zeitraumDerErlaubnisBegrenztSucheLesenUndExport() throws Exception {
        Archiv a = befuellt();
        String pruefer = benutzer("READONLY", standardkunde());
        // The window starts 30 days back. Mails 2 and 3 lie inside it, mail 1 lies outside, and
        // mail 4 is spam.
        admin().post(a.pfad() + "/rechte", Map.of("benutzer", pruefer, "exportieren", true,
                "zeitraumVon", LocalDate.now().minusDays(30).toString()));
        var s = anmelden(pruefer);
        assertEquals(List.of(3L, 2L), nummern(s.get(a.pfad() + "/suche").body()));
        assertEquals(403, s.get(a.pfad() + "/mails/1").status());
        // The export is refused as a whole because number 1 lies outside the window, even though
        // number 2 is allowed.
        assertEquals(403, s.get(a.pfad() + "/export?nummern=1,2").status());
        assertEquals(200, s.get(a.pfad() + "/mails/2").status());
    }

    @Test
    void eineMailZerlegtMitAnhangUndAlsEml() throws Exception {
        Archiv a = befuellt();
        JsonNode m = admin().get(a.pfad() + "/mails/2").body();
        // unveraendert is true while the .eml on disk is untouched; appending to the file turns it
        // false (see the next test).
        assertTrue(m.path("unveraendert").asBoolean());
        assertEquals("Anbei das Angebot.", m.path("text").asText().strip());
        assertEquals("angebot.pdf", m.path("anhaenge").path(0).path("name").asText());
        assertEquals("application/pdf", m.path("anhaenge").path(0).path("typ").asText());

        // roh returns the raw HTTP response with a byte body, for downloads that are not JSON.
        var eml = roh("admin", a.pfad() + "/mails/2/eml");
        assertEquals(200, eml.statusCode());
        // The stored file is ordner/<tag>/<number>.eml, with tag taken from the mail's JSON. The
        // .eml download must equal it byte for byte.
        Path datei = a.ordner().resolve(m.path("tag").asText()).resolve("2.eml");
        assertArrayEquals(Files.readAllBytes(datei), eml.body());
        var anhang = roh("admin", a.pfad() + "/mails/2/anhaenge/0");
        // The attachment comes back decoded from base64. ISO-8859-1 maps each byte to one
        // character, so the comparison is byte-exact.
        assertEquals("%PDF-1.4\n", new String(anhang.body(), StandardCharsets.ISO_8859_1));
        assertTrue(anhang.headers().firstValue("Content-Disposition").orElse("").contains("angebot.pdf"));
        // Mail 2 has only attachment 0, so index 1 gives 404, and mail 99 does not exist.
        assertEquals(404, admin().get(a.pfad() + "/mails/2/anhaenge/1").status());
        assertEquals(404, admin().get(a.pfad() + "/mails/99").status());
    }

    @Test
    void veraenderteMailFaelltBeimLesenAuf() throws Exception {
        Archiv a = befuellt();
        String tag = admin().get(a.pfad() + "/mails/3").body().path("tag").asText();
        // Appending a header line changes the stored bytes of mail 3, so its integrity check fails
        // on the next read.
        Files.writeString(a.ordner().resolve(tag).resolve("3.eml"), "X-Nachtrag: ja\r\n", StandardOpenOption.APPEND);
        assertFalse(admin().get(a.pfad() + "/mails/3").body().path("unveraendert").asBoolean());
    }

    @Test
    void exportAlsZipMitPruefsummenUndKennzeichnung() throws Exception {
        Archiv a = befuellt();
        String tag = admin().get(a.pfad() + "/mails/3").body().path("tag").asText();
        // The same change to mail 3, so that the export has to mark it as altered.
        Files.writeString(a.ordner().resolve(tag).resolve("3.eml"), "X-Nachtrag: ja\r\n", StandardOpenOption.APPEND);
        var zip = roh("admin", a.pfad() + "/export?mitSpam=true");
        assertEquals(200, zip.statusCode());
        Map<String, byte[]> inhalt = new HashMap<>();
        try (var z = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Reads every ZIP entry fully into the map, keyed by entry name, before the checks
            // below.
            for (var e = z.getNextEntry(); e != null; e = z.getNextEntry()) inhalt.put(e.getName(), z.readAllBytes());
        }
        Set<String> mails = new HashSet<>();
        for (String name : inhalt.keySet()) if (name.startsWith("nachrichten/")) mails.add(name);
        assertEquals(4, mails.size());
        // Each line reads "<hex>  <path>" with two spaces between. Every listed file's SHA-256
        // must match its bytes in the ZIP. This holds for the altered mail 3 too, since the sums
        // cover the exported bytes.
        for (String zeile : new String(inhalt.get("pruefsummen.sha256"), StandardCharsets.UTF_8).split("\n")) {
            String[] teil = zeile.split("  ");
            assertEquals(Hashing.sha256Hex(inhalt.get(teil[1])), teil[0]);
        }
        String index = new String(inhalt.get("index.csv"), StandardCharsets.UTF_8);
        // Rows start with the number and a semicolon, and the last column tells whether the mail
        // is unchanged: mail 3 was altered and ends in nein, mail 2 ends in ja.
        assertTrue(index.lines().anyMatch(z -> z.startsWith("3;") && z.endsWith(";nein")), index);
        assertTrue(index.lines().anyMatch(z -> z.startsWith("2;") && z.endsWith(";ja")), index);
        // The report must count exactly one altered mail, namely mail 3.
        assertTrue(new String(inhalt.get("pruefbericht.txt"), StandardCharsets.UTF_8).contains("1 verändert"));
        // Nur die gewählten Nummern.
        var teil = roh("admin", a.pfad() + "/export?nummern=3,2");
        int n = 0;
        try (var z = new ZipInputStream(new ByteArrayInputStream(teil.body()))) {
            for (var e = z.getNextEntry(); e != null; e = z.getNextEntry()) if (e.getName().startsWith("nachrichten/")) n++;
        }
        assertEquals(2, n);
    }

    @Test
    void exportBrauchtDasRechtExportieren() throws Exception {
        Archiv a = befuellt();
        String pruefer = benutzer("READONLY", standardkunde());
        admin().post(a.pfad() + "/rechte", Map.of("benutzer", pruefer));
        var s = anmelden(pruefer);
        assertEquals(200, s.get(a.pfad() + "/suche").status());
        // With a grant that lacks exportieren, search works (200) but export gives 403.
        assertEquals(403, s.get(a.pfad() + "/export").status());
    }

    @Test
    void zugriffeStehenImProtokoll() throws Exception {
        Archiv a = befuellt();
        var s = admin();
        // One call for each kind of access. The set below must contain exactly suche, ansicht,
        // download and export, and every entry must name admin.
        s.get(a.pfad() + "/suche?betreff=angebot");
        s.get(a.pfad() + "/mails/2");
        roh("admin", a.pfad() + "/mails/2/eml");
        roh("admin", a.pfad() + "/export?nummern=2");
        Set<String> arten = new HashSet<>();
        for (JsonNode z : s.get(a.pfad() + "/zugriffe").body()) {
            arten.add(z.path("art").asText());
            assertEquals("admin", z.path("benutzer").asText());
        }
        assertEquals(Set.of("suche", "ansicht", "download", "export"), arten);
    }
}
