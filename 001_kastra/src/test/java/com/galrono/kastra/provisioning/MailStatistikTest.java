/*
 * Mailstatistik und Warteschlange über die API, mit dem Ersatz-Agent als Node: er liest Sendungen
 * und Spam-Bewertungen aus /var/log/kastra/mailstatistik/*.jsonl und die wartenden Mails aus
 * /var/spool/postfix/warteschlange/<kennung>.json. Geprüft werden die Auswertung je Domain und
 * Node, das Nachziehen eines späteren Stands, die Sendungsliste mit ihren Filtern, die Aktionen an
 * der Warteschlange (nur Mails der eigenen Domain) und wer was sehen darf.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Integration tests that write the node's log and queue files under node().root and read the
 * results back through the mail API as admin, as a customer or as a foreign reseller. Each test
 * builds its own domain name from kurz(). The log files are appended to and never cleared, so
 * every assertion depends on the service keeping lines of other domains apart.
 */
class MailStatistikTest extends MailTestBasis {

    /**
     * Upper-cases kurz() and appends "AB". The same value serves as the delivery ID in the log and
     * as the queue file name <id>.json.
     */
    private static String kennung() {
        return kurz().toUpperCase(Locale.ROOT) + "AB";
    }

    /** Eine Zeile des Node-Logs; der Stand (letzteZeit) ist jetzt, damit der Abruf sie sieht. */
    private void sendung(String domain, String kennung, String richtung, String status, Instant erste,
                         String gegenstelle) throws Exception {
        // Only the arguments vary: versuche is always 1, dsn "2.0.0", grund empty and adresse
        // info@ plus the domain. letzteZeit is the moment of writing, so a second line for the
        // same ID carries a later state.
        anhaengen("sendungen.jsonl", JSON.writeValueAsString(Map.ofEntries(Map.entry("domain", domain),
                Map.entry("kennung", kennung), Map.entry("richtung", richtung), Map.entry("adresse", "info@" + domain),
                Map.entry("gegenstelle", gegenstelle), Map.entry("status", status), Map.entry("versuche", 1),
                Map.entry("dsn", "2.0.0"), Map.entry("grund", ""), Map.entry("ersteZeit", erste.toString()),
                Map.entry("letzteZeit", Instant.now().toString()))));
    }

    /**
     * Every rating is for an incoming mail under a new ID from kennung(); only the domain, the
     * score and the action vary.
     */
    private void bewertung(String domain, double punkte, String aktion) throws Exception {
        anhaengen("bewertungen.jsonl", JSON.writeValueAsString(Map.of("domain", domain, "zeit", Instant.now().toString(),
                "kennung", kennung(), "adresse", "info@" + domain, "richtung", "eingang", "punkte", punkte,
                "aktion", aktion)));
    }

    /**
     * CREATE plus APPEND adds one line per call to a file shared by all tests on the node,
     * creating the file on first use.
     */
    private void anhaengen(String datei, String zeile) throws Exception {
        Path d = Files.createDirectories(node().root.resolve("var/log/kastra/mailstatistik"));
        Files.writeString(d.resolve(datei), zeile + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Writes one queue entry with a fixed size of 100 and the reason "timeout". The returned path
     * lets a test check afterwards whether an action deleted or changed the file.
     */
    private Path wartend(String kennung, String absender, String empfaenger, boolean gehalten) throws Exception {
        Path d = Files.createDirectories(node().root.resolve("var/spool/postfix/warteschlange"));
        return Files.writeString(d.resolve(kennung + ".json"), JSON.writeValueAsString(Map.of("size", 100,
                "sender", absender, "recipients", List.of(empfaenger), "reason", "timeout", "held", gehalten)));
    }

    /**
     * Keeps the order of the JSON array, so comparing the result with List.of checks the sort
     * order as well.
     */
    private static List<String> kennungen(JsonNode liste, String feld) {
        List<String> out = new ArrayList<>();
        liste.forEach(x -> out.add(x.path(feld).asText()));
        return out;
    }

    @Test
    void statistikDerDomainHoltVomNode() throws Exception {
        String d = "s" + kurz() + ".test";
        long id = maildomain(d);
        // Noon yesterday in the system zone, derived from the local date, so this entry falls on
        // yesterday's day even if the test runs just after midnight.
        Instant gestern = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant();
        sendung(d, kennung(), "ausgang", "zugestellt", gestern, "x@y.test");
        sendung(d, kennung(), "ausgang", "zurueckgestellt", Instant.now(), "x@y.test");
        // Expected below: eingang 1 and abgewiesen 0. The upper-cased name therefore counts for
        // the domain, while "anders"+d does not count even though it ends with the domain name.
        // zugestellt 2 comes from yesterday's outgoing mail plus this one.
        sendung(d.toUpperCase(Locale.ROOT), kennung(), "eingang", "zugestellt", Instant.now(), "x@y.test");
        sendung("anders" + d, kennung(), "eingang", "abgewiesen", Instant.now(), "x@y.test");
        bewertung(d, 1.5, "sauber");
        bewertung(d, 12.34, "spam");

        JsonNode s = admin().get("/api/v1/mail/domains/" + id + "/statistik").body();
        assertTrue(s.path("aktualisierung").isNull(), s.toString());
        assertEquals(1, s.path("summe").path("eingang").asLong());
        assertEquals(2, s.path("summe").path("ausgang").asLong());
        assertEquals(2, s.path("summe").path("zugestellt").asLong());
        assertEquals(0, s.path("summe").path("abgewiesen").asLong());
        assertEquals(1, s.path("wartend").asLong());
        // Today sits at index 29 of the day list and yesterday at 28. The mail delivered yesterday
        // must show up there, not in today's bucket.
        JsonNode heute = s.path("tage").path(29);
        assertEquals(LocalDate.now().toString(), heute.path("tag").asText());
        assertEquals(1, heute.path("zurueckgestellt").asLong());
        assertEquals(1, s.path("tage").path(28).path("zugestellt").asLong());
        // Index 2 of the ratings is expected to be "spam". A single score of 12.34 yields a
        // punkteSchnitt of 12.3, so averages are rounded to one decimal place.
        JsonNode spam = s.path("bewertungen").path(2);
        assertEquals("spam", spam.path("aktion").asText());
        assertEquals(12.3, spam.path("punkteSchnitt").asDouble());
    }

    @Test
    void spaetererStandErsetztDieSendung() throws Exception {
        String d = "s" + kurz() + ".test";
        long id = maildomain(d);
        String k = kennung();
        Instant erste = Instant.now().minus(Duration.ofMinutes(30));
        // A second line under the same ID with status zugestellt replaces the first rather than
        // adding to it. The waiting count goes from 1 to 0, and the list keeps a single entry.
        sendung(d, k, "ausgang", "zurueckgestellt", erste, "weg@nirgends.test");
        assertEquals(1, admin().get("/api/v1/mail/domains/" + id + "/statistik").body().path("wartend").asLong());
        sendung(d, k, "ausgang", "zugestellt", erste, "weg@nirgends.test");
        assertEquals(0, admin().get("/api/v1/mail/domains/" + id + "/statistik").body().path("wartend").asLong());
        JsonNode liste = admin().get("/api/v1/mail/domains/" + id + "/sendungen").body();
        assertEquals(1, liste.path("gesamt").asLong());
        assertEquals("zugestellt", liste.path("sendungen").path(0).path("status").asText());
    }

    @Test
    void sendungenFiltern() throws Exception {
        String d = "s" + kurz() + ".test";
        long id = maildomain(d);
        String alt = kennung(), wartet = kennung(), ein = kennung();
        Instant gestern = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant();
        sendung(d, alt, "ausgang", "zugestellt", gestern, "kunde@woanders.test");
        sendung(d, wartet, "ausgang", "zurueckgestellt", Instant.now(), "weg@nirgends.test");
        sendung(d, ein, "eingang", "zugestellt", Instant.now(), "bernd@extern.test");
        // Only the side effect of this request is needed; its body is not checked before the lists
        // are read.
        admin().get("/api/v1/mail/domains/" + id + "/statistik");

        String p = "/api/v1/mail/domains/" + id + "/sendungen";
        var s = admin();
        // Unfiltered, the newest first time comes first: ein was logged after wartet, both today,
        // and alt has yesterday's time.
        assertEquals(List.of(ein, wartet, alt), kennungen(s.get(p).body().path("sendungen"), "kennung"));
        assertEquals(List.of(alt), kennungen(s.get(p + "?zeitraum=gestern").body().path("sendungen"), "kennung"));
        assertEquals(List.of(ein, wartet), kennungen(s.get(p + "?zeitraum=heute").body().path("sendungen"), "kennung"));
        // wartend=true keeps only the entry with status zurueckgestellt.
        assertEquals(List.of(wartet), kennungen(s.get(p + "?wartend=true").body().path("sendungen"), "kennung"));
        assertEquals(List.of(ein), kennungen(s.get(p + "?richtung=eingang&status=zugestellt").body().path("sendungen"), "kennung"));
        assertEquals(List.of(wartet), kennungen(s.get(p + "?adresse=WEG@").body().path("sendungen"), "kennung"));
        // With page size 1, seite=2 returns alt, the third entry of (ein, wartet, alt), so pages
        // count from 0. gesamt still reports all 3 entries.
        JsonNode seite = s.get(p + "?groesse=1&seite=2").body();
        assertEquals(3, seite.path("gesamt").asLong());
        assertEquals(List.of(alt), kennungen(seite.path("sendungen"), "kennung"));
        // An unknown period, status or direction, or a time zone ID that does not exist, is
        // answered with 400 rather than an empty list.
        assertEquals(400, s.get(p + "?zeitraum=jahr").status());
        assertEquals(400, s.get(p + "?status=kaputt").status());
        assertEquals(400, s.get(p + "?richtung=intern").status());
        assertEquals(400, s.get("/api/v1/mail/domains/" + id + "/statistik?tz=Mars/Olymp").status());
    }

    @Test
    void nodeStatistikNurFuerAdmin() throws Exception {
        String d = "s" + kurz() + ".test";
        long id = maildomain(d);
        sendung(d, kennung(), "ausgang", "zugestellt", Instant.now(), "x@y.test");
        sendung(d, kennung(), "ausgang", "unzustellbar", Instant.now(), "x@y.test");
        long sid = node().serverId;
        JsonNode s = admin().get("/api/v1/mail/nodes/" + sid + "/statistik").body();
        boolean gefunden = false;
        // The node statistics list every domain on the shared node, so only this test's domain ID
        // is checked. Its two entries, one zugestellt and one unzustellbar, give anzahl 2.
        for (JsonNode x : s.path("domains")) {
            if (x.path("mailDomainId").asLong() == id) {
                gefunden = true;
                assertEquals(d, x.path("name").asText());
                assertEquals(2, x.path("anzahl").asLong());
            }
        }
        assertTrue(gefunden, s.toString());
        assertEquals(2, admin().get("/api/v1/mail/nodes/" + sid + "/sendungen?domainId=" + id).body().path("gesamt").asLong());
        // A domainId that is not a number is rejected with 400.
        assertEquals(400, admin().get("/api/v1/mail/nodes/" + sid + "/sendungen?domainId=abc").status());
        // A customer of the owning standard customer gets 403 on both node-wide endpoints but 200
        // on its own domain's delivery list.
        var kunde = anmelden(benutzer("CUSTOMER", standardkunde()));
        assertEquals(403, kunde.get("/api/v1/mail/nodes/" + sid + "/statistik").status());
        assertEquals(403, kunde.get("/api/v1/mail/nodes/" + sid + "/sendungen").status());
        assertEquals(200, kunde.get("/api/v1/mail/domains/" + id + "/sendungen").status());
    }

    @Test
    void fremdeDomainBleibtVerborgen() throws Exception {
        long id = maildomain("s" + kurz() + ".test");
        // A reseller without a customer gets 403 on the statistics, the list, the queue and even a
        // delete-all action for this domain.
        var fremd = anmelden(benutzer("RESELLER", null));
        String p = "/api/v1/mail/domains/" + id;
        assertEquals(403, fremd.get(p + "/statistik").status());
        assertEquals(403, fremd.get(p + "/sendungen").status());
        assertEquals(403, fremd.get(p + "/warteschlange").status());
        assertEquals(403, fremd.post(p + "/warteschlange/aktion", Map.of("action", "delete", "alle", true)).status());
    }

    @Test
    void warteschlangeZeigtNurDieDomain() throws Exception {
        String d = "q" + kurz() + ".test";
        long id = maildomain(d);
        String raus = kennung(), rein = kennung(), fremd = kennung();
        wartend(raus, "info@" + d, "weg@nirgends.test", false);
        // The recipient matches the domain only when case is ignored, and this mail is held; it is
        // listed all the same. The third entry touches the domain in neither sender nor recipient
        // and is left out.
        wartend(rein, "x@woanders.test", "Info@" + d.toUpperCase(Locale.ROOT), true);
        wartend(fremd, "x@woanders.test", "y@anderswo.test", false);
        JsonNode q = admin().get("/api/v1/mail/domains/" + id + "/warteschlange").body();
        List<String> ids = kennungen(q, "id");
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(List.of(raus, rein)));
        // Every entry was written with the reason "timeout", so index 0 holds regardless of the
        // order the list comes back in.
        assertEquals("timeout", q.path(0).path("reason").asText());
    }

    @Test
    void aktionTrifftNurMailsDerDomain() throws Exception {
        String d = "q" + kurz() + ".test";
        long id = maildomain(d);
        String eins = kennung(), zwei = kennung(), drei = kennung(), fremd = kennung();
        wartend(eins, "info@" + d, "weg@nirgends.test", false);
        Path gehalten = wartend(zwei, "info@" + d, "weg@nirgends.test", true);
        wartend(drei, "info@" + d, "weg@nirgends.test", false);
        Path fremde = wartend(fremd, "x@woanders.test", "y@anderswo.test", false);
        String p = "/api/v1/mail/domains/" + id + "/warteschlange/aktion";

        // The foreign ID is dropped from the selection. betroffen is 1, only eins is reported
        // back, and the foreign file stays in place.
        JsonNode r = admin().post(p, Map.of("action", "delete", "ids", List.of(eins, fremd))).body();
        assertEquals(1, r.path("betroffen").asLong(), r.toString());
        assertEquals("[\"" + eins + "\"]", r.path("kennungen").toString());
        assertTrue(Files.exists(fremde));
        // A flush of the held mail zwei clears its held flag in the queue file.
        assertEquals(1, admin().post(p, Map.of("action", "flush", "id", zwei)).body().path("betroffen").asLong());
        assertFalse(JSON.readTree(Files.readString(gehalten)).path("held").asBoolean());
        // Deleting all removes only the two remaining mails of the domain, zwei and drei.
        // Afterwards the queue list is empty and the foreign file still exists.
        assertEquals(2, admin().post(p, Map.of("action", "delete", "alle", true)).body().path("betroffen").asLong());
        assertEquals(0, admin().get("/api/v1/mail/domains/" + id + "/warteschlange").body().size());
        assertTrue(Files.exists(fremde));
        // The two delete actions leave exactly two MAIL_QUEUE_DELETE rows for this domain; the
        // flush adds none. target_id is compared as text.
        assertEquals(2, (int) jdbc.queryForObject("SELECT count(*) FROM audit_log WHERE action = 'MAIL_QUEUE_DELETE'"
                + " AND target_id = ?", Integer.class, String.valueOf(id)));
    }

    @Test
    void ungueltigeAuswahlErreichtDenNodeNicht() throws Exception {
        String d = "q" + kurz() + ".test";
        long id = maildomain(d);
        String k = kennung();
        Path datei = wartend(k, "info@" + d, "weg@nirgends.test", false);
        String p = "/api/v1/mail/domains/" + id + "/warteschlange/aktion";
        // An unknown action, the right action in the wrong case, a missing selection, or one ID
        // containing "../" among valid ones each give 400. The queue file still exists afterwards,
        // so no request changed the queue.
        assertEquals(400, admin().post(p, Map.of("action", "bounce", "alle", true)).status());
        assertEquals(400, admin().post(p, Map.of("action", "Delete", "id", k)).status());
        assertEquals(400, admin().post(p, Map.of("action", "delete")).status());
        assertEquals(400, admin().post(p, Map.of("action", "delete", "ids", List.of(k, "../etc"))).status());
        assertTrue(Files.exists(datei));
    }
}
