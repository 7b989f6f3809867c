/*
 * Das Aufbewahren im Mail-Archiv über die API, mit dem Ersatz-Agent als Node: Sperren, Löschen des
 * Fälligen mit Nachweis, Verlängern, Prüfen (auch mit veränderter Datei), das Abholen einer Zeile
 * ohne Anschluss an die Kette, Auflösen mit seinen Bedingungen und die Verfahrensdokumentation.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MailArchivAufbewahrungTest extends MailTestBasis {

    /** Nr. 1 von anna@extern.test vor drei Jahren (fällig), Nr. 2 von heute; der Admin darf lesen. */
    private Archiv mitAlterMail() throws Exception {
        Archiv a = archiv();
        // 3 * 365 = 1095 days back. With a one-year term (the documentation test asserts
        // fristJahre 1), mail 1 is due and mail 2, one hour old, is not.
        einwerfen(a, "eingang", mail("anna@extern.test", "info@" + a.domain(), "alt", "", "alt"),
                Instant.now().minus(Duration.ofDays(3 * 365)));
        einwerfen(a, "eingang", mail("bernd@extern.test", "info@" + a.domain(), "neu", "", "neu"),
                Instant.now().minus(Duration.ofHours(1)));
        // After pickup the panel holds rows 1 and 2 (the documentation test asserts abgeholtNr 2).
        abholen(a);
        admin().post(a.pfad() + "/rechte", Map.of("benutzer", "admin"));
        return a;
    }

    /**
     * Asserts status 200 and returns how many mails this run deleted ("geloescht").
     */
    private long loeschen(Archiv a) {
        Antwort r = admin().post(a.pfad() + "/loeschen", null);
        assertEquals(200, r.status(), String.valueOf(r.body()));
        return r.body().path("geloescht").asLong();
    }

    @Test
    void loeschtNurFaelligesUndBehaeltDenNachweis() throws Exception {
        Archiv a = mitAlterMail();
        // The day folder ("tag") of row 1 locates its file as tag/1.eml in the archive folder.
        String tag = jdbc.queryForObject("SELECT tag FROM mail_archiv_eintrag WHERE archiv_id = ? AND nr = 1",
                String.class, a.id());
        assertEquals(1, loeschen(a));
        assertFalse(Files.exists(a.ordner().resolve(tag).resolve("1.eml")));
        // The row survives deletion as proof. It keeps a 64-character SHA-256 while subject and
        // sender are cleared.
        Map<String, Object> zeile = jdbc.queryForMap("SELECT sha256, betreff, absender, geloescht_am"
                + " FROM mail_archiv_eintrag WHERE archiv_id = ? AND nr = 1", a.id());
        assertEquals(64, String.valueOf(zeile.get("sha256")).length());
        assertNull(zeile.get("betreff"));
        assertNull(zeile.get("absender"));
        assertEquals(404, admin().get(a.pfad() + "/mails/1").status());
        JsonNode belege = admin().get(a.pfad() + "/loeschungen").body();
        assertEquals(1, belege.path("loeschungen").path(0).path("anzahl").asLong());
        assertTrue(belege.path("loeschungen").path(0).path("ausgeloest").asText().contains("admin"));
        // Nichts mehr fällig: ein zweiter Lauf löscht nichts, die neue Mail bleibt.
        assertEquals(0, loeschen(a));
        // The second run found nothing due, and the one-hour-old mail is still counted.
        assertEquals(1, admin().get(a.pfad()).body().path("nachrichten").asLong());
    }

    @Test
    void nachtlaufLoeschtNurImModusAutomatischUndKuendigtSonstAn() throws Exception {
        Archiv frei = mitAlterMail();
        Archiv auto = mitAlterMail();
        // Only this archive switches to automatic deletion. The other keeps the release mode the
        // documentation test shows ("freigabe").
        admin().put("/api/v1/mail/domains/" + auto.domainId() + "/archiv", Map.of("umfang", "domain",
                "fristJahre", 1, "fristbeginn", "eingang", "loeschen", "automatisch"));
        // Runs the nightly job directly instead of waiting for its schedule.
        archivDienst.naechtlich();
        assertEquals(1, admin().get(auto.pfad()).body().path("nachrichten").asLong());
        assertTrue(admin().get(auto.pfad() + "/loeschungen").body().path("loeschungen").path(0)
                .path("ausgeloest").asText().startsWith("zeitplan"));
        assertEquals(2, admin().get(frei.pfad()).body().path("nachrichten").asLong());
        // In release mode the due mail stays and one unresolved alert keyed by this archive's id
        // announces the deletion. The int cast unboxes the Integer for assertEquals.
        assertEquals(1, (int) jdbc.queryForObject("SELECT count(*) FROM alert_event WHERE alert_key = ? AND NOT resolved",
                Integer.class, "MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT:" + frei.id()));
        // The nightly run also left a check for the untouched archive, whose latest result is
        // "ok".
        assertEquals("ok", admin().get(frei.pfad() + "/pruefungen").body().path(0).path("ergebnis").asText());
    }

    @Test
    void sperreNachZeitraumSchuetztBisSieAufgehobenIst() throws Exception {
        Archiv a = mitAlterMail();
        LocalDate alt = LocalDate.now().minusDays(3 * 365);
        // The period runs from the day before to the day of the old mail's date, so it covers mail
        // 1 only. That gives "gesperrt" 1 and no deletion.
        JsonNode s = admin().post(a.pfad() + "/sperren", Map.of("grund", "Betriebsprüfung",
                "von", alt.minusDays(1).toString(), "bis", alt.toString())).body();
        assertEquals(1, admin().get(a.pfad() + "/loeschungen").body().path("gesperrt").asLong());
        assertEquals(0, loeschen(a));
        assertEquals(200, admin().delete(a.pfad() + "/sperren/" + s.path("id").asLong()).status());
        // Lifting the lock keeps it in the list with "aufgehobenAm" set. Only then is mail 1
        // deleted.
        assertFalse(admin().get(a.pfad() + "/sperren").body().path(0).path("aufgehobenAm").isNull());
        assertEquals(1, loeschen(a));
    }

    @Test
    void sperreNachAdresseOhneRuecksichtAufGrossschreibung() throws Exception {
        Archiv a = mitAlterMail();
        admin().post(a.pfad() + "/sperren", Map.of("grund", "Rechtsstreit", "adresse", "Anna@Extern.TEST"));
        admin().post(a.pfad() + "/sperren", Map.of("grund", "andere", "adresse", "bernd@extern.test"));
        assertEquals(0, loeschen(a));
        assertEquals(2, admin().get(a.pfad() + "/loeschungen").body().path("gesperrt").asLong());
    }

    @Test
    void sperreBrauchtGrundUndStimmigeAngaben() throws Exception {
        Archiv a = mitAlterMail();
        // A blank reason, "von" after "bis", or an address without "@" each give 400. An unknown
        // lock id gives 404.
        assertEquals(400, admin().post(a.pfad() + "/sperren", Map.of("grund", " ")).status());
        assertEquals(400, admin().post(a.pfad() + "/sperren", Map.of("grund", "x", "von", "2026-02-01",
                "bis", "2026-01-01")).status());
        assertEquals(400, admin().post(a.pfad() + "/sperren", Map.of("grund", "x", "adresse", "keine")).status());
        assertEquals(404, admin().delete(a.pfad() + "/sperren/999999").status());
        // None of the rejected requests created a lock; the list is empty.
        assertEquals(0, admin().get(a.pfad() + "/sperren").body().size());
    }

    @Test
    void verlaengernNurInDieZukunftUndNieKuerzer() throws Exception {
        Archiv a = mitAlterMail();
        String weit = LocalDate.now().plusYears(5).toString();
        // Five years ahead extends both mails.
        assertEquals(2, admin().post(a.pfad() + "/verlaengern", Map.of("nummern", List.of(1, 2), "bis", weit))
                .body().path("verlaengert").asInt());
        // A later request for two years would shorten mail 1, so it changes nothing (0), and mail
        // 1 keeps the five-year date.
        assertEquals(0, admin().post(a.pfad() + "/verlaengern", Map.of("nummern", List.of(1),
                "bis", LocalDate.now().plusYears(2).toString())).body().path("verlaengert").asInt());
        assertEquals(weit, admin().get(a.pfad() + "/mails/1").body().path("aufbewahrenBis").asText());
        // Mail 1 is no longer due after the extension, so nothing is deleted.
        assertEquals(0, loeschen(a));
        // Today is not in the future, and an empty number list is refused as well; both give 400.
        assertEquals(400, admin().post(a.pfad() + "/verlaengern", Map.of("nummern", List.of(1),
                "bis", LocalDate.now().toString())).status());
        assertEquals(400, admin().post(a.pfad() + "/verlaengern", Map.of("nummern", List.of(), "bis", weit)).status());
    }

    @Test
    void pruefungFindetVeraenderteDatei() throws Exception {
        Archiv a = mitAlterMail();
        assertEquals(1, loeschen(a));
        // After mail 1 is deleted the check still passes and counts only the one remaining
        // message.
        JsonNode ok = admin().post(a.pfad() + "/pruefen", null).body();
        assertEquals("ok", ok.path("ergebnis").asText(), ok.toString());
        assertEquals(1, ok.path("nachrichten").asLong());

        String tag = admin().get(a.pfad() + "/mails/2").body().path("tag").asText();
        // Appending a header line changes the file so it no longer matches its stored hash.
        Files.writeString(a.ordner().resolve(tag).resolve("2.eml"), "X: y\r\n", StandardOpenOption.APPEND);
        assertEquals("abweichung", admin().post(a.pfad() + "/pruefen", null).body().path("ergebnis").asText());
        JsonNode letzte = admin().get(a.pfad() + "/pruefungen").body().path(0);
        // The finding names mail 2. The check covered two rows, one of them deleted, and raised an
        // unresolved alert for this archive.
        assertEquals(2, letzte.path("befunde").path(0).path("nr").asLong());
        assertEquals(2, letzte.path("zeilen").asLong());
        assertEquals(1, letzte.path("geloescht").asLong());
        assertEquals(1, (int) jdbc.queryForObject("SELECT count(*) FROM alert_event WHERE alert_key = ?"
                + " AND NOT resolved", Integer.class, "MAIL_ARCHIV_VERAENDERT:" + a.id()));
    }

    @Test
    void zeileOhneAnschlussWirdUebernommenUndGemeldet() throws Exception {
        Archiv a = mitAlterMail();
        // Eine dritte Zeile, deren Kettenwert nicht zu Nr. 2 passt (wie nach einer Manipulation).
        Files.writeString(a.ordner().resolve("journal.jsonl"), "{\"nr\":3,\"zeit\":\"" + Instant.now()
                + "\",\"tag\":\"" + LocalDate.now() + "\",\"sha256\":\"" + "ab".repeat(32) + "\",\"kette\":\""
                + "cd".repeat(32) + "\",\"groesse\":1,\"richtung\":\"eingang\",\"empfaenger\":[],\"anhaenge\":[]}\n",
                StandardOpenOption.APPEND);
        abholen(a);
        // Pickup still takes over row 3 (abgeholtNr 3), and the newest alert for this archive
        // names "Nr. 3" in its detail.
        assertEquals(3, admin().get(a.pfad()).body().path("abgeholtNr").asLong());
        String detail = jdbc.queryForObject("SELECT detail FROM alert_event WHERE alert_key = ? ORDER BY id DESC LIMIT 1",
                String.class, "MAIL_ARCHIV_VERAENDERT:" + a.id());
        assertTrue(detail.contains("Nr. 3"), detail);
    }

    @Test
    void aufloesenErstOhneErfassungMailsUndSperren() throws Exception {
        Archiv a = archiv();
        einwerfen(a, "eingang", mail("anna@extern.test", "info@" + a.domain(), "alt", "", "alt"),
                Instant.now().minus(Duration.ofDays(3 * 365)));
        abholen(a);
        // Each precondition blocks dissolving with 409 in turn. It is refused while capture is on,
        // then while a mail remains after capture is off, then while an open lock exists.
        assertEquals(409, admin().post(a.pfad() + "/aufloesen", null).status());
        admin().put("/api/v1/mail/domains/" + a.domainId() + "/archiv", Map.of("umfang", "aus",
                "fristJahre", 1, "fristbeginn", "eingang", "loeschen", "freigabe"));
        assertEquals(409, admin().post(a.pfad() + "/aufloesen", null).status());
        // The PUT set a one-year term, so the three-year-old mail is due and can be deleted.
        assertEquals(1, loeschen(a));
        JsonNode sperre = admin().post(a.pfad() + "/sperren", Map.of("grund", "offen")).body();
        assertEquals(409, admin().post(a.pfad() + "/aufloesen", null).status());
        admin().delete(a.pfad() + "/sperren/" + sperre.path("id").asLong());

        // Once nothing blocks it, dissolving removes the archive from the API, its folder on disk
        // and all its rows.
        assertEquals(200, admin().post(a.pfad() + "/aufloesen", null).status());
        assertEquals(404, admin().get(a.pfad()).status());
        assertFalse(Files.exists(a.ordner()));
        assertEquals(0, (int) jdbc.queryForObject("SELECT count(*) FROM mail_archiv_eintrag WHERE archiv_id = ?",
                Integer.class, a.id()));
    }

    @Test
    void verfahrensdokumentationBeschreibtRegelnUndLeser() throws Exception {
        Archiv a = mitAlterMail();
        // A READONLY user of the standard customer is given read rights and must then appear as
        // the first listed reader.
        String pruefer = benutzer("READONLY", standardkunde());
        admin().post(a.pfad() + "/rechte", Map.of("benutzer", pruefer));
        JsonNode d = admin().get(a.pfad() + "/verfahrensdokumentation").body();
        assertEquals(a.domain(), d.path("archiv").path("domain").asText());
        assertEquals(1, d.path("aufbewahrung").path("fristJahre").asInt());
        assertEquals("freigabe", d.path("aufbewahrung").path("loeschen").asText());
        assertEquals(2, d.path("ablage").path("abgeholtNr").asLong());
        assertEquals(pruefer, d.path("zugriff").path("leser").path(0).path("benutzer").asText());
    }
}
