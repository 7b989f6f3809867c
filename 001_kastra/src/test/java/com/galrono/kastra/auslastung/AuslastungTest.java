/*
 * Der Auslastungsbericht über die API: die Herzschläge des Ersatz-Agents füllen die Stunden-Töpfe,
 * aus denen Bericht und Node-Bericht entstehen; dazu die Kennzahlen eines Node aus bekannten
 * Stunden (95. Perzentil statt Spitze, Mittel, letzter Plattenstand), ihre Stufen, die Vorschau und
 * die Grenzen des Zeitraums.
 */
package com.galrono.kastra.auslastung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.NodeAuslastungRepository;
import com.galrono.kastra.repo.ServerRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

class AuslastungTest extends IntegrationsTest {

    private static final long GB = 1024L * 1024 * 1024;

    @Autowired
    private ServerRepository servers;

    @Autowired
    private NodeAuslastungRepository toepfe;

    @Autowired
    private TransactionTemplate tx;

    /**
     * Maps each metric by its schluessel; a repeated key would keep the later entry.
     */
    private static Map<String, JsonNode> kennzahlen(JsonNode node) {
        Map<String, JsonNode> m = new HashMap<>();
        node.path("kennzahlen").forEach(k -> m.put(k.path("schluessel").asText(), k));
        return m;
    }

    @Test
    void herzschlaegeFuellenDenBericht() throws Exception {
        long sid = node().serverId;
        // Waits up to 300 × 100 ms (30 s) until the agent's heartbeats have produced at least one
        // hourly row for the node.
        for (int i = 0; i < 300 && jdbc.queryForObject("SELECT count(*) FROM node_auslastung WHERE server_id = ?",
                Long.class, sid) == 0; i++) {
            Thread.sleep(100);
        }
        JsonNode node = admin().get("/api/v1/auslastung/" + sid + "?tage=1").body();
        assertTrue(node.path("stunden").asInt() >= 1, String.valueOf(node));
        // A node report carries exactly six metrics, and disk usage is above 0 once real
        // heartbeats exist.
        assertEquals(6, node.path("kennzahlen").size());
        assertTrue(kennzahlen(node).get("platte").path("wert").asDouble() > 0);

        JsonNode gesamt = admin().get("/api/v1/auslastung").body();
        // Without tage the overall report covers 30 days.
        assertEquals(30, gesamt.path("tage").asInt());
        assertTrue(gesamt.path("nodes").toString().contains("\"serverId\":" + sid), String.valueOf(gesamt));
        // Both tage=0 and tage=401 fall outside the allowed range and answer VALIDATION_FAILED.
        assertEquals("VALIDATION_FAILED", admin().get("/api/v1/auslastung?tage=0").body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().get("/api/v1/auslastung/" + sid + "?tage=401").body().path("code").asText());
        // A node id without a server answers NOT_FOUND.
        assertEquals("NOT_FOUND", admin().get("/api/v1/auslastung/999999").body().path("code").asText());
    }

    @Test
    void kennzahlenStufenUndVorschau() {
        Server s = new Server();
        s.setHostname("a" + UUID.randomUUID().toString().substring(0, 8) + ".kastra.test");
        s.setStatus("DISABLED");
        s.setCpuCores(4);
        s.setMemoryTotalBytes(8 * GB);
        long sid = servers.save(s).getId();
        try {
            // 20 Stunden: CPU 50 % mit einer Spitze von 95 %, Last 0,8 je Kern, IO-Wartezeit 25 %,
            // Speicher 40 %; die Platte zuletzt zu 95 % belegt.
            Instant jetzt = Instant.now().truncatedTo(ChronoUnit.HOURS);
            // h runs 0 to 19 and each hour is jetzt minus (19 − h) hours, so h = 19 is the current
            // hour. The CPU spike is at h = 7, and 5 GB free of 100 GB occurs only in the last
            // hour.
            for (int h = 0; h < 20; h++) {
                Instant stunde = jetzt.minus(19 - h, ChronoUnit.HOURS);
                double cpu = h == 7 ? 0.95 : 0.5;
                long frei = h == 19 ? 5 * GB : 50 * GB;
                tx.executeWithoutResult(t -> toepfe.verdichte(sid, stunde, 1, cpu, 0.25, 0.0, 0.8, 0.4, 0.5, 0L,
                        frei, 100 * GB));
            }
            JsonNode node = admin().get("/api/v1/auslastung/" + sid + "?tage=2").body();
            Map<String, JsonNode> k = kennzahlen(node);
            // One 95 % hour among nineteen at 50 % still gives 50, so the reported value is the
            // percentile and not the peak.
            assertEquals(50.0, k.get("cpu").path("wert").asDouble(), 0.001);
            assertEquals("AUSREICHEND", k.get("cpu").path("stufe").asText());
            assertEquals("BEOBACHTEN", k.get("last").path("stufe").asText());
            assertEquals(25.0, k.get("iowait").path("wert").asDouble(), 0.001);
            assertEquals("ENG", k.get("iowait").path("stufe").asText());
            // Disk usage comes from the last hour: (100 − 5) / 100 GB = 95 %.
            assertEquals(95.0, k.get("platte").path("wert").asDouble(), 0.001);
            assertEquals("AUSREICHEND", k.get("steal").path("stufe").asText());
            // Both iowait and the node as a whole are rated ENG.
            assertEquals("ENG", node.path("stufe").asText());
            assertEquals(20, node.path("stunden").asInt());
            // With only 20 hours of data, the reasoning is marked as provisional ("vorläufig").
            assertTrue(node.path("begruendung").toString().contains("vorläufig"), String.valueOf(node.path("begruendung")));
            // The first preview entry has tage 0.
            assertEquals(0, node.path("vorschau").get(0).path("tage").asInt(), String.valueOf(node.path("vorschau")));

            JsonNode gesamt = admin().get("/api/v1/auslastung?tage=2").body();
            assertTrue(!gesamt.path("nodes").toString().contains("\"serverId\":" + sid), "ein abgeschalteter Node zählt nicht");
        } finally {
            // Deletes the server in finally, so it is removed even when an assertion fails.
            servers.deleteById(sid);
        }
    }
}
