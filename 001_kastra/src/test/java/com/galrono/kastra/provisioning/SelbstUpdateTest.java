/*
 * Das Self-Update über die API: Einstellungen (eine neue Paketquelle verlangt das Passwort), die
 * Versionsauskunft von einem Empfänger in diesem Test (JDK-HttpServer, Beispiel aus stubs/update),
 * Bericht und Bestätigung, der Rollout auf einen eigenen Ersatz-Agent mit Protokoll, Strom, einer
 * Wanderung und dem Paketstand danach, und der Abbruch, der ein Abbruch bleibt, auch wenn der laufende Schritt danach noch durchkommt.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;
import com.galrono.kastra.security.SessionService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SelbstUpdateTest extends IntegrationsTest {

    /**
     * Static because JUnit creates a new instance per test by default. The agent is started once
     * and closed only by a shutdown hook.
     */
    private static StandInAgent teilnehmer;
    /**
     * Written by the test thread and read by the HttpServer handler thread. null means the handler
     * answers 404.
     */
    private final AtomicReference<String> auskunft = new AtomicReference<>();
    private HttpServer quelle;

    @BeforeEach
    void quelleStarten() throws Exception {
        // Port 0 binds a free ephemeral port, which adresse() reads back after binding.
        quelle = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The panel is pointed at base /dl with channel stabil, and the tests rely on it fetching
        // this path.
        quelle.createContext("/dl/stabil.json", ex -> {
            String m = auskunft.get();
            byte[] b = m == null ? new byte[0] : m.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body. That applies to the 404 case,
            // where the byte array is empty.
            ex.sendResponseHeaders(m == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            // Writes the body only when there is one, matching the length announced in the
            // headers.
            if (b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        });
        quelle.start();
        // Every test starts with the panel pointed at this server's current port.
        Antwort a = admin().put("/api/v1/updates", Map.of("manifestUrl", adresse(), "channel", "stabil"));
        assertEquals(200, a.status(), String.valueOf(a.body()));
    }

    @AfterEach
    void quelleStoppen() {
        // stop(0) closes at once without waiting for open exchanges.
        quelle.stop(0);
    }

    private String adresse() {
        return "http://127.0.0.1:" + quelle.getAddress().getPort() + "/dl";
    }

    /** Das Beispiel aus stubs/update mit anderer Fassung und Art. */
    private void auskunft(String version, String art, List<String> eingriffe) throws Exception {
        // The stub example is read relative to the working directory. Fields not overwritten
        // below, such as minVersion, come from it unchanged.
        ObjectNode m = (ObjectNode) JSON.readTree(Files.readString(Path.of("../stubs/update/stabil.json")));
        m.put("version", version);
        ((ObjectNode) m.path("aenderungen")).put("art", art);
        ((ObjectNode) m.path("aenderungen")).set("eingriffe", JSON.valueToTree(eingriffe));
        ((ObjectNode) m.path("aenderungen")).set("rendert", JSON.valueToTree(List.of("cron")));
        // Publishes the manifest before the check, so the panel reads this version.
        auskunft.set(m.toString());
        // Triggers the check at once instead of waiting for a scheduled one.
        assertEquals(200, admin().post("/api/v1/updates/pruefen", null).status());
    }

    /**
     * Starts the agent lazily on first use. synchronized guards the static field.
     */
    private synchronized StandInAgent teilnehmer() throws Exception {
        if (teilnehmer == null) {
            // A random host name keeps the enrolled server distinct from other agents in the
            // database.
            teilnehmer = StandInAgent.starten(jdbc, enrollPort, grpcPort, "upd" + UUID.randomUUID().toString().substring(0, 8) + ".test");
            // No AfterAll closes the agent, so the JVM shutdown hook does.
            Runtime.getRuntime().addShutdownHook(new Thread(teilnehmer::close));
            // Only nodes marked as participating are included in a rollout.
            assertEquals(200, admin().put("/api/v1/updates/nodes/" + teilnehmer.serverId, Map.of("teilnahme", true)).status());
        }
        return teilnehmer;
    }

    private JsonNode rollout(long id) {
        // Searches the rollout history for the given id.
        for (JsonNode r : admin().get("/api/v1/updates").body().path("verlauf")) {
            if (r.path("id").asLong() == id) return r;
        }
        // fail() is generic, so its result can be returned; it throws before returning.
        return fail("Rollout " + id + " fehlt");
    }

    @Test
    void eineNeuePaketquelleVerlangtDasPasswort() {
        String name = "upd" + UUID.randomUUID().toString().substring(0, 8);
        Antwort neu = admin().post("/api/v1/users", Map.of("username", name, "roles", List.of("ADMIN")));
        assertEquals(200, neu.status(), String.valueOf(neu.body()));
        // A fresh admin with a known password, because changing the package source asks for the
        // current password.
        Sitzung s = anmelden(name);
        assertEquals(200, s.post("/api/v1/auth/password", Map.of("password", "vier woerter als passwort")).status());

        String vorher = s.get("/api/v1/updates").body().path("repoUrl").asText();
        Antwort ohne = s.put("/api/v1/updates", Map.of("repoUrl", "https://pakete.kastra.test/apt"));
        // Without the current password the change is refused as a failed login, and the next line
        // shows repoUrl unchanged.
        assertEquals("LOGIN_FAILED", ohne.body().path("code").asText());
        assertEquals(vorher, s.get("/api/v1/updates").body().path("repoUrl").asText());
        Antwort mit = s.put("/api/v1/updates", Map.of("repoUrl", "https://pakete.kastra.test/apt",
                "aktuellesPasswort", "vier woerter als passwort"));
        assertEquals("https://pakete.kastra.test/apt", mit.body().path("repoUrl").asText());
        // Was die Paketquelle nicht berührt, braucht keine Bestätigung; Ungültiges ändert nichts.
        assertEquals(200, s.put("/api/v1/updates", Map.of("autoEnabled", false)).status());
        assertEquals("VALIDATION_FAILED", s.put("/api/v1/updates", Map.of("channel", "beta")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", s.put("/api/v1/updates", Map.of("repoUrl", "ftp://pakete.kastra.test",
                "aktuellesPasswort", "vier woerter als passwort")).body().path("code").asText());
    }

    @Test
    void versionsauskunftPruefenUndEineFehlende() throws Exception {
        auskunft("3.1.0", "normal", List.of());
        JsonNode stand = admin().get("/api/v1/updates").body();
        assertEquals("3.1.0", stand.path("availableVersion").asText());
        // minVersion comes straight from the stub example, since auskunft does not change it.
        assertEquals("0.1.0", stand.path("minVersion").asText());
        assertTrue(stand.path("checkError").isNull());

        // With no manifest the handler answers 404, so the check fails with a detail naming HTTP
        // 404.
        auskunft.set(null);
        Antwort fehlt = admin().post("/api/v1/updates/pruefen", null);
        assertEquals("UPDATE_MANIFEST_UNREACHABLE", fehlt.body().path("code").asText());
        assertTrue(fehlt.body().path("detail").asText().contains("HTTP 404"), String.valueOf(fehlt.body()));
        stand = admin().get("/api/v1/updates").body();
        // The last successfully read version is kept, and the error is recorded in checkError.
        assertEquals("3.1.0", stand.path("availableVersion").asText());
        assertTrue(stand.path("checkError").asText().contains("HTTP 404"));
    }

    @Test
    void berichtUndBestaetigung() throws Exception {
        auskunft("3.2.0", "eingriff", List.of("Cronjobs werden neu geschrieben"));
        JsonNode bericht = admin().get("/api/v1/updates/bericht").body();
        assertEquals("eingriff", bericht.path("art").asText());
        assertEquals("Cronjobs werden neu geschrieben", bericht.path("eingriffe").get(0).asText());
        // The "rendert" list set to cron in auskunft appears as the first inventory entry, with a
        // numeric count.
        assertEquals("cron", bericht.path("bestand").get(0).path("gattung").asText());
        assertTrue(bericht.path("bestand").get(0).path("anzahl").isNumber());

        // A rollout of an intrusive update is refused until it is confirmed.
        assertEquals("UPDATE_NOT_CONFIRMED", admin().post("/api/v1/updates/einspielen", Map.of()).body().path("code").asText());
        // Confirming a version other than the offered 3.2.0 fails validation; an empty body
        // confirms the current one.
        assertEquals("VALIDATION_FAILED", admin().post("/api/v1/updates/bestaetigen", Map.of("version", "3.1.0"))
                .body().path("code").asText());
        JsonNode bestaetigt = admin().post("/api/v1/updates/bestaetigen", Map.of()).body();
        assertTrue(bestaetigt.path("bestaetigt").asBoolean(), String.valueOf(bestaetigt));
        assertEquals("admin", admin().get("/api/v1/updates/bericht").body().path("bestaetigtVon").asText());
    }

    @Test
    void rolloutAufDenErsatzAgentMitProtokollUndStrom() throws Exception {
        StandInAgent agent = teilnehmer();
        // The minor number varies per run; a clock ending in 437 ms gives "4.437.0".
        String fassung = "4." + (System.currentTimeMillis() % 1000) + ".0";
        auskunft(fassung, "normal", List.of("W-001-probe Eine Wanderung"));
        Antwort start = admin().post("/api/v1/updates/einspielen", Map.of());
        assertEquals("RUNNING", start.body().path("status").asText(), String.valueOf(start.body()));
        long id = start.body().path("id").asLong();

        // An emergency-token login gives a session cookie for the plain JDK client used for the
        // stream.
        String cookie = gast().post("/api/v1/auth/login/emergency", Map.of("token", auth.createEmergencyToken("admin"))).cookie();
        // BodyHandlers.ofString returns only once the server closes the stream, so the 90-second
        // timeout bounds the whole rollout.
        String strom = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + port + "/api/v1/updates/rollouts/" + id + "/strom"))
                .header("Cookie", SessionService.COOKIE + "=" + cookie).timeout(Duration.ofSeconds(90)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The stream must contain both line events and a final end event with status DONE.
        assertTrue(strom.contains("event:zeile") && strom.contains("Der Agent startet sich dabei selbst neu"), strom);
        assertTrue(strom.contains("event:ende") && strom.contains("\"status\":\"DONE\""), strom);

        JsonNode zeilen = admin().get("/api/v1/updates/rollouts/" + id + "/protokoll").body().path("zeilen");
        assertTrue(zeilen.toString().contains("Update auf " + fassung + " wird angefordert"), zeilen.toString());
        // The first step belongs to the participating agent and records the new version.
        JsonNode schritt = rollout(id).path("schritte").get(0);
        assertEquals(agent.serverId, schritt.path("serverId").asLong());
        assertEquals(fassung, schritt.path("versionAfter").asText());
        assertEquals(fassung, jdbc.queryForObject("SELECT agent_version FROM server WHERE id = ?", String.class, agent.serverId));
        // The migration named in the manifest ran on the agent, which recorded its output and left
        // a marker file.
        assertEquals("W-001-probe vom Ersatz-Agent ausgeführt", jdbc.queryForObject(
                "SELECT output FROM node_wanderung WHERE server_id = ? AND wanderung = 'W-001-probe'", String.class, agent.serverId));
        assertTrue(Files.exists(agent.root.resolve("var/lib/kastra-ersatz/wanderungen/W-001-probe")));

        // Der Paketstand des Nodes: das eigene Paket in der neuen Fassung und was der Node sonst führt.
        Files.writeString(agent.root.resolve("var/lib/kastra-ersatz/pakete.txt"), "kastra-control-plane 4.0.1\n");
        JsonNode pakete = null;
        // Picks the package list of the participating node from the update overview.
        for (JsonNode n : admin().get("/api/v1/updates").body().path("nodes")) {
            if (n.path("serverId").asLong() == agent.serverId) pakete = n.path("pakete");
        }
        // The agent package reports the rolled-out version, next to the package listed in
        // pakete.txt.
        assertEquals(JSON.readTree("[{\"name\":\"kastra-agent\",\"version\":\"" + fassung + "\"},"
                + "{\"name\":\"kastra-control-plane\",\"version\":\"4.0.1\"}]"), pakete);
    }

    @Test
    void einAbbruchBleibtEinAbbruch() throws Exception {
        teilnehmer();
        // A 5.x version differs from the 4.x one set by the rollout test, whichever order the
        // tests run in.
        auskunft("5." + (System.currentTimeMillis() % 1000) + ".0", "normal", List.of());
        long id = admin().post("/api/v1/updates/einspielen", Map.of()).body().path("id").asLong();
        // While a rollout runs, a second start is refused.
        assertEquals("UPDATE_IN_PROGRESS", admin().post("/api/v1/updates/einspielen", Map.of()).body().path("code").asText());
        assertEquals("CANCELLED", admin().post("/api/v1/updates/abbrechen", null).body().path("status").asText());

        // Der laufende Schritt wartet weiter auf den Agent und kommt durch; der Rollout bleibt abgebrochen.
        JsonNode r = null;
        // Polls up to 300 times at 100 ms, about 30 seconds, until the first step has a
        // finishedAt.
        for (int i = 0; i < 300; i++) {
            r = rollout(id);
            if (r.path("schritte").get(0).hasNonNull("finishedAt")) break;
            Thread.sleep(100);
        }
        // The step that was running completes as DONE despite the cancel.
        assertEquals("DONE", r.path("schritte").get(0).path("status").asText(), String.valueOf(r));
        // The short wait gives the finished step time to touch the rollout's status before it is
        // checked again.
        Thread.sleep(300);
        // The rollout itself must still read CANCELLED.
        assertEquals("CANCELLED", rollout(id).path("status").asText());
    }
}
