/*
 * Die Statusseite gegen den gestarteten Panel: Ein Ersatz-Agent mit dem Hostnamen localhost wird auf
 * diesem Rechner geprüft (Ports 80, 25, 143 und, mit einer Zone, 53); die Prüfungen laufen über die
 * Bean des Zeitplans, wie der Takt sie aufruft. Was dabei herauskommt, darf scheitern: es zählt, dass
 * Stand und Tagesverlauf festgehalten werden. Dazu das Verfallen alter Tage und das Erledigen einer
 * Störung von Hand.
 */
package com.galrono.kastra.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.cluster.Leadership;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StatusSeiteTest extends IntegrationsTest {

    @Autowired
    StatusScheduler scheduler;

    @Autowired
    Leadership leadership;

    @Autowired
    AlertService alerts;

    private static StandInAgent lokal;

    @AfterAll
    static void aufhoeren() {
        if (lokal != null) lokal.close();
    }

    @Test
    void pruefungenWerdenMitVerlaufFestgehalten() throws Exception {
        long id = lokal().serverId;
        // A master zone on the node adds the DNS check on port 53 to its plan.
        jdbc.update("INSERT INTO dns_zone (dnssec_enabled, server_id, kind, name) VALUES (false, ?, 'Master', ?)",
                id, "status" + id + ".kastra.test");
        fuehren();
        // The check runs are started directly on the scheduler bean, so the test does not wait for
        // the timer.
        scheduler.pruefen();

        Sitzung admin = admin();
        var p = pruefungen(admin, id);
        assertEquals(Set.of("AGENT", "HTTP", "SMTP", "IMAP", "DNS"), p.keySet());
        assertTrue(p.get("AGENT").path("ok").asBoolean());
        for (String art : List.of("HTTP", "SMTP", "IMAP", "DNS")) {
            JsonNode c = p.get(art);
            assertEquals("localhost", c.path("target").asText());
            // Network results on this machine may fail, so only the message prefix and at least
            // one counted run today are asserted.
            assertTrue(c.path("message").asText().startsWith("localhost: "), c.toString());
            assertTrue(heute(c) >= 1, c.toString());
        }

        // Ohne Zone fällt die DNS-Prüfung aus dem Plan: ihr Stand geht, ihr Tagesverlauf bleibt.
        jdbc.update("DELETE FROM dns_zone WHERE server_id = ?", id);
        // The earlier HTTP state is kept to compare against the second run.
        JsonNode http = p.get("HTTP");
        scheduler.pruefen();
        p = pruefungen(admin, id);
        assertFalse(p.containsKey("DNS"));
        // The DNS current state has gone, but its day row for today still exists, exactly one.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM status_day WHERE check_key = ?", Integer.class,
                "DNS:" + id));
        assertTrue(heute(p.get("HTTP")) > heute(http));
        // since may change when ok flips between runs, so it is compared only if ok stayed the
        // same.
        if (p.get("HTTP").path("ok").asBoolean() == http.path("ok").asBoolean()) {
            assertEquals(http.path("since").asText(), p.get("HTTP").path("since").asText());
        }
        JsonNode stand = admin.get("/api/v1/status").body();
        assertTrue(stand.path("pruefungen").asInt() >= 4);
    }

    @Test
    void alterVerlaufVerfaellt() throws Exception {
        // nanoTime makes the key unique, so rows from other runs do not affect the count.
        String key = "HTTP:verlauf" + System.nanoTime();
        LocalDate heute = LocalDate.now(ZoneOffset.UTC);
        // One row TAGE + 1 days old and one TAGE days old: if TAGE were 30, the row from 31 days
        // ago is deleted and the one from 30 days ago stays.
        for (LocalDate tag : List.of(heute.minusDays(StatusService.TAGE + 1), heute.minusDays(StatusService.TAGE))) {
            jdbc.update("INSERT INTO status_day (check_key, day, ok_count, fail_count) VALUES (?, ?, 1, 0)", key, tag);
        }
        fuehren();
        scheduler.verlaufKuerzen();
        assertEquals(List.of(heute.minusDays(StatusService.TAGE)),
                jdbc.queryForList("SELECT day FROM status_day WHERE check_key = ?", LocalDate.class, key));
    }

    @Test
    void stoerungWirdVonHandErledigt() {
        String key = "STATUSTEST:" + System.nanoTime();
        alerts.alarm("STATUSTEST", "critical", key, "Testausfall", "Einzelheiten");
        // Ein späterer Auslöser verschiebt den Beginn nicht; Testalarme zählen nicht als Vorfall.
        alerts.alarm("STATUSTEST", "critical", key, "Testausfall erneut", null);
        alerts.alarm("TEST", "warning", key + "-probe", "Probealarm", null);

        Sitzung admin = admin();
        JsonNode v = vorfall(admin, key);
        assertTrue(v.path("laeuft").asBoolean());
        assertEquals("Testausfall", v.path("subject").asText());
        // The TEST alarm with type TEST does not appear among the incidents.
        assertNull(vorfallOderNull(admin, key + "-probe"));

        // Resolving by hand ends the incident, sets beendet and writes one INCIDENT_RESOLVED audit
        // entry with the key as target.
        var a = admin.post("/api/v1/status/vorfaelle/" + key + "/erledigt", Map.of());
        assertEquals(200, a.status());
        v = vorfall(admin, key);
        assertFalse(v.path("laeuft").asBoolean());
        assertNotNull(v.get("beendet"));
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM audit_log WHERE action = 'INCIDENT_RESOLVED'"
                + " AND target_id = ?", Integer.class, key));

        // A second resolution of an incident already ended gives 404 NOT_FOUND.
        var nochmal = admin.post("/api/v1/status/vorfaelle/" + key + "/erledigt", Map.of());
        assertEquals(404, nochmal.status());
        assertEquals("NOT_FOUND", nochmal.body().path("code").asText());
    }

    // --- Hilfen ---

    private synchronized StandInAgent lokal() throws Exception {
        if (lokal == null) {
            // The hostname localhost makes every check of this node target this machine.
            lokal = StandInAgent.starten(jdbc, enrollPort, grpcPort, "localhost");
        }
        return lokal;
    }

    /** Wartet, bis diese Instanz die Zeitpläne führt; nur dann prüft und kürzt der Takt. */
    private void fuehren() throws InterruptedException {
        // Up to 100 tries 300 ms apart, so roughly 30 seconds before the assertion fails.
        for (int i = 0; i < 100 && !leadership.istFuehrung(); i++) {
            leadership.bewerben();
            Thread.sleep(300);
        }
        assertTrue(leadership.istFuehrung(), "Keine Führung");
    }

    /**
     * Groups the node's checks by kind; a later check with the same kind would overwrite an
     * earlier one.
     */
    private static Map<String, JsonNode> pruefungen(Sitzung admin, long serverId) {
        var out = new HashMap<String, JsonNode>();
        for (JsonNode n : admin.get("/api/v1/status").body().path("nodes")) {
            if (n.path("serverId").asLong() == serverId) {
                n.path("pruefungen").forEach(p -> out.put(p.path("kind").asText(), p));
            }
        }
        return out;
    }

    /** Ok und Fehler dieser Prüfung am heutigen Tag (UTC). */
    private static int heute(JsonNode pruefung) {
        // Sums ok and fehler for the verlauf entry of today's UTC date, and returns 0 when there
        // is no such entry.
        String tag = LocalDate.now(ZoneOffset.UTC).toString();
        for (JsonNode d : pruefung.path("verlauf")) {
            if (tag.equals(d.path("tag").asText())) return d.path("ok").asInt() + d.path("fehler").asInt();
        }
        return 0;
    }

    private static JsonNode vorfall(Sitzung admin, String key) {
        JsonNode v = vorfallOderNull(admin, key);
        assertNotNull(v, key);
        return v;
    }

    /**
     * Returns null instead of failing, for checks that an incident is absent.
     */
    private static JsonNode vorfallOderNull(Sitzung admin, String key) {
        for (JsonNode v : admin.get("/api/v1/status").body().path("vorfaelle")) {
            if (key.equals(v.path("key").asText())) return v;
        }
        return null;
    }
}
