/*
 * Die Firewall eines Nodes: Regeln und Adresslisten landen nach dem Rollout im Soll-Zustand des
 * Agents, ungültige Eingaben werden abgewiesen, und automatische Sperren werden je Wiederholung
 * länger, verkürzen keine längere Sperre und treffen keine erlaubte Adresse.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;

import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FirewallTest extends IntegrationsTest {

    /**
     * Injected so the test can call banAutomatically directly, as the automatic ban logic is not
     * reached through HTTP here.
     */
    @Autowired
    FirewallController firewall;

    /** Eine Adresse aus dem Dokumentationsnetz, je Aufruf eine andere. */
    private static String adresse() {
        return "198.51.100." + ThreadLocalRandom.current().nextInt(1, 255);
    }

    /**
     * Compares the text of each array element with wert; an empty array gives false.
     */
    private static boolean enthaelt(JsonNode liste, String wert) {
        for (JsonNode z : liste) if (z.asText().equals(wert)) return true;
        return false;
    }

    @Test
    void regelnUndQuellenGehenMitDemRolloutHinaus() throws Exception {
        Sitzung admin = admin();
        StandInAgent agent = node();
        String pfad = "/api/v1/nodes/" + agent.serverId + "/firewall";
        int port = ThreadLocalRandom.current().nextInt(20000, 30000);
        String gesperrt = "203.0.113." + ThreadLocalRandom.current().nextInt(1, 255);
        // The protocol is sent padded and upper-case; the rule check below expects it stored as
        // "tcp".
        admin.post(pfad + "/rules", Map.of("protocol", " TCP ", "port", port, "sources", List.of("192.0.2.0/24")));
        admin.post(pfad + "/sources", Map.of("kind", "blocked", "address", gesperrt));
        // Enabling the firewall starts a rollout, and the response carries the id of that job.
        long job = admin.put(pfad, Map.of("enabled", true)).body().path("jobId").asLong();
        JsonNode ende = null;
        // Polls every 200 ms, at most 150 times (about 30 s). It continues while no status has
        // been read yet or the job is still QUEUED or RUNNING.
        for (int i = 0; i < 150 && (ende == null || "QUEUED".equals(ende.asText()) || "RUNNING".equals(ende.asText())); i++) {
            Thread.sleep(200);
            ende = admin.get("/api/v1/jobs/" + job).body().path("status");
        }
        assertEquals("SUCCEEDED", ende.asText());

        // Read until the state shows it: in one full run the file lagged behind the finished job.
        JsonNode fw = null;
        // Reads the agent's state.json up to 75 times, about 15 s. It sleeps 200 ms between reads
        // but not before the first, and stops once the firewall section shows enabled.
        for (int i = 0; i < 75 && (fw == null || !fw.path("enabled").asBoolean()); i++) {
            if (fw != null) Thread.sleep(200);
            fw = JSON.readTree(Files.readString(agent.dir.resolve("state.json"))).path("firewall");
        }
        assertTrue(fw.path("enabled").asBoolean(), fw.toString());
        assertTrue(enthaelt(fw.path("blockedSources"), gesperrt), fw.toString());
        boolean regel = false;
        for (JsonNode r : fw.path("rules")) {
            regel |= r.path("port").asInt() == port && "tcp".equals(r.path("protocol").asText())
                    && enthaelt(r.path("sources"), "192.0.2.0/24");
        }
        assertTrue(regel, fw.toString());

        // Adding the same blocked address a second time answers 409.
        var doppelt = admin.post(pfad + "/sources", Map.of("kind", "blocked", "address", gesperrt));
        assertEquals(409, doppelt.status());
    }

    @Test
    void ungueltigeEingabenAendernNichts() throws Exception {
        Sitzung admin = admin();
        String pfad = "/api/v1/nodes/" + node().serverId + "/firewall";
        // Three invalid rules: an unsupported protocol, port 65536 above the 16-bit range, and a
        // /33 prefix longer than the 32 bits of IPv4. Each answers 400 VALIDATION_FAILED.
        for (Map<String, Object> regel : List.<Map<String, Object>>of(Map.of("protocol", "icmp", "port", 80),
                Map.of("protocol", "udp", "port", 65536), Map.of("protocol", "tcp", "port", 80, "sources", List.of("10.0.0.0/33")))) {
            var a = admin.post(pfad + "/rules", regel);
            assertEquals(400, a.status(), regel.toString());
            assertEquals("VALIDATION_FAILED", a.body().path("code").asText());
        }
        // An unknown kind and an expiry a minute in the past are both rejected with 400.
        assertEquals(400, admin.post(pfad + "/sources", Map.of("kind", "gesperrt", "address", adresse())).status());
        assertEquals(400, admin.post(pfad + "/sources", Map.of("kind", "blocked", "address", adresse(),
                "expiresAt", Instant.now().minusSeconds(60).toString())).status());
        // Long.MAX_VALUE is used as a node id that does not exist, so the firewall read answers
        // 404.
        assertEquals(404, admin.get("/api/v1/nodes/" + Long.MAX_VALUE + "/firewall").status());
    }

    @Test
    void automatischeSperrenWerdenLaengerUndSchonenErlaubteAdressen() throws Exception {
        long id = node().serverId;
        String a = adresse();
        // Removes earlier entries and ban history for the address, so escalation starts again at
        // its first step.
        jdbc.update("DELETE FROM firewall_source WHERE server_id = ? AND address = ?", id, a);
        jdbc.update("DELETE FROM firewall_ban_log WHERE server_id = ? AND address = ?", id, a);
        // Expected length of each successive automatic ban: 1 hour, 1 day, 7 days, then 7 days
        // again.
        for (Duration erwartet : List.of(Duration.ofHours(1), Duration.ofDays(1), Duration.ofDays(7), Duration.ofDays(7))) {
            Instant vorher = Instant.now();
            firewall.banAutomatically(id, a, "test", "Fehlanmeldungen", "zeile");
            Instant bis = jdbc.queryForObject("SELECT expires_at FROM firewall_source WHERE server_id = ?"
                    + " AND kind = 'blocked' AND address = ?", java.sql.Timestamp.class, id, a).toInstant();
            // The expiry must be at least the start time plus the expected length. It must also be
            // before now plus that length plus 5 s, which allows for the call's own runtime.
            assertTrue(!bis.isBefore(vorher.plus(erwartet)) && bis.isBefore(Instant.now().plus(erwartet).plusSeconds(5)),
                    erwartet + " -> " + bis);
        }
        // The ban history for the address lists all four bans.
        assertEquals(4, admin().get("/api/v1/nodes/" + id + "/firewall/bans?address=" + a).body().size());

        // Eine dauerhafte Sperre bleibt dauerhaft.
        String dauerhaft = "203.0.113." + ThreadLocalRandom.current().nextInt(1, 255);
        jdbc.update("DELETE FROM firewall_source WHERE server_id = ? AND address = ?", id, dauerhaft);
        // A manual block without expiresAt has a null expires_at, meaning permanent. The automatic
        // ban after it must leave it null rather than set an end.
        admin().post("/api/v1/nodes/" + id + "/firewall/sources", Map.of("kind", "blocked", "address", dauerhaft));
        firewall.banAutomatically(id, dauerhaft, "test", "Fehlanmeldungen", "zeile");
        assertEquals(null, jdbc.queryForObject("SELECT expires_at FROM firewall_source WHERE server_id = ?"
                + " AND kind = 'blocked' AND address = ?", java.sql.Timestamp.class, id, dauerhaft));

        String erlaubt = "192.0.2." + ThreadLocalRandom.current().nextInt(1, 255);
        // Clears any 192.0.2.x entries left by earlier runs, so only the /24 allow entry added
        // next decides.
        jdbc.update("DELETE FROM firewall_source WHERE server_id = ? AND address LIKE '192.0.2.%'", id);
        admin().post("/api/v1/nodes/" + id + "/firewall/sources", Map.of("kind", "allow", "address", "192.0.2.0/24"));
        firewall.banAutomatically(id, erlaubt, "test", "Fehlanmeldungen", "zeile");
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM firewall_source WHERE server_id = ? AND address = ?",
                Integer.class, id, erlaubt));
    }
}
