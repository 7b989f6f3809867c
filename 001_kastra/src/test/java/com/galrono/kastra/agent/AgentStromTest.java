/*
 * Der Agent-Strom mit dem Ersatz-Agent: ein verbundener Node ist ONLINE mit seinen Fakten und den
 * Werten des Herzschlags; ein Rollout erreicht den Agent, endet OK und zählt als angewendet; der
 * Soll-Zustand trägt die Domains der Subscriptions; Stilllegen trennt den Strom, weist das
 * Wiederverbinden und Rollouts ab, Wiederaufnehmen lässt den Agent zurück; endet der Strom, ist der
 * Node OFFLINE, Kommandos an ihn enden mit AGENT_OFFLINE und NODE_OFFLINE ist gemeldet, bis der
 * wieder gestartete Agent die Entwarnung bringt; ein Herzschlag mit 5 % freiem Platz meldet
 * DISK_FULL, einer mit 50 % entwarnt.
 */
package com.galrono.kastra.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;
import com.galrono.kastra.grpc.v1.Heartbeat;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Most tests use the shared node from node(). The disable test enrolls its own agent, so disabling
 * and closing it leaves the shared node online.
 */
class AgentStromTest extends IntegrationsTest {

    /**
     * Injected so the disk test can feed heartbeats straight to the handler, without going through
     * the agent.
     */
    @Autowired
    AgentEventHandler handler;


    /** Fragt, bis die Bedingung gilt, höchstens sekunden lang; liefert den letzten Wert. */
    static <T> T warten(int sekunden, Supplier<T> frage, Predicate<T> fertig) throws InterruptedException {
        // Sets the deadline, for example 15 seconds gives now plus 15000 ms.
        long bis = System.currentTimeMillis() + sekunden * 1000L;
        // The value is fetched once before the loop, so even 0 seconds yields a value. The last
        // value is returned even if the condition never held, so the caller's assertion afterwards
        // reports it.
        T wert = frage.get();
        while (!fertig.test(wert) && System.currentTimeMillis() < bis) {
            Thread.sleep(200);
            wert = frage.get();
        }
        return wert;
    }

    /** Wartet, bis die Aufgabe fertig ist, und liefert sie. */
    static JsonNode aufgabe(Sitzung s, long jobId) throws InterruptedException {
        // Polls the job every 200 ms for up to 30 s until it is SUCCEEDED or FAILED. If it is
        // still unfinished, the last state is returned and the caller's assertion reports it.
        return warten(30, () -> s.get("/api/v1/jobs/" + jobId).body(),
                j -> List.of("SUCCEEDED", "FAILED").contains(j.path("status").asText()));
    }

    @Test
    void verbundenerNodeZeigtFaktenUndHerzschlag() throws Exception {
        Sitzung admin = admin();
        long id = node().serverId;
        // Waits until a heartbeat has delivered disk and memory values, because the node can be
        // reachable before these fields are filled.
        JsonNode n = warten(15, () -> admin.get("/api/v1/nodes/" + id).body(),
                j -> j.path("diskTotalBytes").asLong() > 0 && j.path("memoryAvailableBytes").asLong() > 0);
        assertEquals("ONLINE", n.path("status").asText());
        assertTrue(n.path("connected").asBoolean());
        assertEquals("node1.kastra.test", n.path("hostname").asText());
        assertEquals("0.1.0-ersatz", n.path("agentVersion").asText());
        assertTrue(n.path("cpuCores").asInt() > 0 && n.path("memoryTotalBytes").asLong() > 0, n.toString());
        assertFalse(n.path("osId").asText().isEmpty());
        assertEquals("127.0.0.1", n.path("ipv4").path(0).asText());
        assertEquals("127.0.0.1", n.path("facts").path("ipv4").path(0).asText());
        assertTrue(n.path("diskFreeBytes").asLong() <= n.path("diskTotalBytes").asLong());
        assertFalse(n.path("lastSeen").isNull());

        JsonNode liste = admin.get("/api/v1/nodes").body();
        boolean gefunden = false;
        // The |= keeps the flag set once any entry has this id and is connected.
        for (JsonNode z : liste) gefunden |= z.path("id").asLong() == id && z.path("connected").asBoolean();
        assertTrue(gefunden, liste.toString());
    }

    @Test
    void rolloutErreichtAgentUndGiltAlsAngewendet() throws Exception {
        Sitzung admin = admin();
        StandInAgent agent = node();
        var antwort = admin.post("/api/v1/nodes/" + agent.serverId + "/apply", null);
        assertEquals(200, antwort.status(), String.valueOf(antwort.body()));
        // The desired generation is read after the apply request. The checks below use >= because
        // other tests on the shared node may have started further rollouts in the meantime.
        long soll = admin.get("/api/v1/nodes/" + agent.serverId).body().path("desiredGeneration").asLong();

        JsonNode job = aufgabe(admin, antwort.body().path("jobId").asLong());
        assertEquals("SUCCEEDED", job.path("status").asText(), job.toString());
        assertEquals("APPLY_STATE", job.path("type").asText());

        assertTrue(admin.get("/api/v1/nodes/" + agent.serverId).body().path("appliedGeneration").asLong() >= soll);
        JsonNode zustand = JSON.readTree(Files.readString(agent.dir.resolve("state.json")));
        assertTrue(zustand.path("generation").asLong() >= soll, zustand.path("generation").toString());
        assertEquals("node1.kastra.test", zustand.path("hostname").asText());
    }

    @Test
    void sollZustandTraegtDomainMitNamenUndLaufzeit() throws Exception {
        Sitzung admin = admin();
        StandInAgent agent = node();
        JsonNode sub = admin.post("/api/v1/subscriptions", Map.of("name", "strom-" + kurz(),
                "serverId", agent.serverId)).body();
        String host = "strom-" + kurz() + ".example.org";
        JsonNode domain = admin.post("/api/v1/domains", Map.of("subscriptionId", sub.path("id").asLong(),
                "hostname", host, "runtime", "php")).body();
        assertEquals(200, admin.post("/api/v1/domains/" + domain.path("id").asLong() + "/aliases",
                Map.of("name", "alt-" + host, "redirect", false)).status());
        long jobId = admin.post("/api/v1/nodes/" + agent.serverId + "/apply", null).body().path("jobId").asLong();
        assertEquals("SUCCEEDED", aufgabe(admin, jobId).path("status").asText());

        JsonNode vhost = null;
        // Finds this subscription by id in the agent's state and takes its first vhost. vhost
        // stays null if the subscription is missing, and the next assertion then fails with
        // "null".
        for (JsonNode s : JSON.readTree(Files.readString(agent.dir.resolve("state.json"))).path("subscriptions")) {
            if (s.path("id").asLong() == sub.path("id").asLong()) {
                assertEquals(sub.path("homeDir").asText(), s.path("homeDir").asText());
                vhost = s.path("vhosts").path(0);
            }
        }
        assertTrue(vhost != null && host.equals(vhost.path("hostname").asText()), String.valueOf(vhost));
        // The runtime sent as "php" arrives in the agent's state as RUNTIME_PHP.
        assertEquals("RUNTIME_PHP", vhost.path("runtime").asText());
        assertEquals(domain.path("documentRoot").asText(), vhost.path("documentRoot").asText());
        // Erst der www.-Name, der umleitet wie in der Domain-Ansicht, dann der gespeicherte Alias.
        assertEquals("www." + host, vhost.path("aliases").path(0).path("name").asText());
        assertTrue(vhost.path("aliases").path(0).path("redirect").asBoolean());
        assertEquals("alt-" + host, vhost.path("aliases").path(1).path("name").asText());
        assertFalse(vhost.path("aliases").path(1).path("redirect").asBoolean());
        // documentRoot starts with "/", and substring(1) drops it so the path resolves under root;
        // for example, "/a/b" becomes root/a/b.
        assertTrue(Files.isDirectory(agent.root.resolve(domain.path("documentRoot").asText().substring(1))));
    }

    @Test
    void stilllegenWiederaufnehmenUndStromende() throws Exception {
        Sitzung admin = admin();
        // try-with-resources closes this agent at the end.
        try (StandInAgent agent = StandInAgent.starten(jdbc, enrollPort, grpcPort, "still-" + kurz() + ".kastra.test")) {
            String pfad = "/api/v1/nodes/" + agent.serverId;
            // Disabling returns the node as DISABLED and no longer connected, because the registry
            // drops its stream.
            JsonNode still = admin.post(pfad + "/disable", null).body();
            assertEquals("DISABLED", still.path("status").asText());
            assertFalse(still.path("connected").asBoolean());

            var rollout = admin.post(pfad + "/apply", null);
            assertEquals(403, rollout.status());
            assertEquals("NODE_DISABLED", rollout.body().path("code").asText());

            // Der Agent verbindet sich nach 5 s neu und wird beim Hello wieder abgewiesen.
            String log = warten(15, () -> {
                try {
                    return agent.log();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, l -> l.split("PERMISSION_DENIED Dieser Node ist stillgelegt", -1).length > 2);
            assertTrue(log.split("PERMISSION_DENIED Dieser Node ist stillgelegt", -1).length > 2, log);
            assertEquals("DISABLED", admin.get(pfad).body().path("status").asText());

            // Enabling sets the node to OFFLINE first; it becomes ONLINE only when the waiting
            // agent reconnects.
            assertEquals("OFFLINE", admin.post(pfad + "/enable", null).body().path("status").asText());
            JsonNode zurueck = warten(15, () -> admin.get(pfad).body(),
                    j -> j.path("connected").asBoolean() && "ONLINE".equals(j.path("status").asText()));
            assertEquals("ONLINE", zurueck.path("status").asText(), zurueck.toString());

            // Endet der Strom, ist der Node OFFLINE, und Kommandos an ihn enden mit AGENT_OFFLINE.
            long sub = admin.post("/api/v1/subscriptions", Map.of("name", "weg-" + kurz(),
                    "serverId", agent.serverId)).body().path("id").asLong();
            // The subscription is created before the agent stops, so the files request below
            // targets this node.
            agent.close();
            JsonNode weg = warten(15, () -> admin.get(pfad).body(), j -> "OFFLINE".equals(j.path("status").asText()));
            assertEquals("OFFLINE", weg.path("status").asText(), weg.toString());
            // Listing files needs the agent, so with the stream gone the request fails with 503
            // and AGENT_OFFLINE.
            var offline = admin.get("/api/v1/subscriptions/" + sub + "/files");
            assertEquals(503, offline.status());
            assertEquals("AGENT_OFFLINE", offline.body().path("code").asText());

            // NODE_OFFLINE ist gemeldet; meldet sich der Agent wieder, folgt die Entwarnung.
            String key = "NODE_OFFLINE:" + agent.serverId;
            // get(0) is the newest NODE_OFFLINE alert for this node, and it must still be open.
            assertFalse(meldungen(key).get(0).path("resolved").asBoolean());
            // The restarted agent reuses the same directory and therefore the same enrolled
            // identity; the inner try stops it again.
            try (StandInAgent wieder = agent.neuStarten(grpcPort)) {
                List<JsonNode> m = warten(20, () -> meldungen(key), l -> l.get(0).path("resolved").asBoolean());
                assertTrue(m.get(0).path("resolved").asBoolean(), m.toString());
            }
        }
    }

    @Test
    void wenigFreierPlatzMeldetDiskFull() throws Exception {
        long id = node().serverId;
        String key = "DISK_FULL:" + id;
        // Shifting by 20 multiplies by 1048576, so this is 1000 MiB total with 50 MiB free: 50 /
        // 1000 gives 5 %, which must appear in the alert subject.
        handler.onHeartbeat(id, Heartbeat.newBuilder().setDiskTotalBytes(1000L << 20).setDiskFreeBytes(50L << 20).build());
        // Takes the first unresolved DISK_FULL alert in newest-first order; if none is open,
        // orElseThrow fails the test.
        JsonNode alarm = meldungen(key).stream().filter(e -> !e.path("resolved").asBoolean()).findFirst().orElseThrow();
        assertTrue(alarm.path("subject").asText().contains("nur noch 5 % frei"), alarm.toString());
        // 500 of 1000 MiB free is 50 %, which clears the alert, so the newest entry for the key is
        // now resolved.
        handler.onHeartbeat(id, Heartbeat.newBuilder().setDiskTotalBytes(1000L << 20).setDiskFreeBytes(500L << 20).build());
        assertTrue(meldungen(key).get(0).path("resolved").asBoolean());
    }
}
