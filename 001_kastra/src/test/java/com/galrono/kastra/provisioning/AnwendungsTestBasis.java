/*
 * Gemeinsames für die Tests der Anwendungen auf den Nodes: Subscriptions und Domains über die API
 * auf dem gemeinsamen Ersatz-Agent (der dafür die Rolle db bekommt), Pfade in dessen Ordner, der
 * für die Platte des Node steht, das Warten auf Aufgaben und auf den angewendeten Zustand und rohe
 * Abrufe für Seiten, die kein JSON sind.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;
import com.galrono.kastra.security.SessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

abstract class AnwendungsTestBasis extends IntegrationsTest {

    private String sitzung;


    /** Eine neue Subscription auf dem Node; der Node trägt danach auch die Rolle db. */
    protected JsonNode abo(StandInAgent node) {
        jdbc.update("INSERT INTO server_role (server_id, role) VALUES (?, 'db') ON CONFLICT DO NOTHING", node.serverId);
        Antwort a = admin().post("/api/v1/subscriptions", Map.of("name", "app" + kurz(), "serverId", node.serverId));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    protected JsonNode abo() throws Exception {
        return abo(node());
    }

    /** Eine Domain der Subscription mit der Laufzeit php, node oder static. */
    protected JsonNode domain(JsonNode abo, String runtime) {
        Map<String, Object> body = new HashMap<>(Map.of("subscriptionId", abo.path("id").asLong(),
                "hostname", "d" + kurz() + ".test", "runtime", runtime));
        if ("php".equals(runtime)) body.put("phpVersion", "8.3");
        Antwort a = admin().post("/api/v1/domains", body);
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    /** Eine Datei oder ein Ordner auf der Platte des Node, etwa {@code /var/lib/mysql/x}. */
    protected static Path aufKnoten(StandInAgent node, String pfad) {
        return node.root.resolve(pfad.replaceFirst("^/+", ""));
    }

    protected Path aufKnoten(String pfad) throws Exception {
        return aufKnoten(node(), pfad);
    }

    /** Wartet auf das Ende einer Aufgabe und gibt sie zurück. */
    protected JsonNode aufgabe(long jobId) throws Exception {
        JsonNode job = null;
        for (int i = 0; i < 200; i++) {
            job = admin().get("/api/v1/jobs/" + jobId).body();
            String status = job.path("status").asText();
            if (status.equals("SUCCEEDED") || status.equals("FAILED")) return job;
            Thread.sleep(100);
        }
        return fail("Aufgabe " + jobId + " endet nicht: " + job);
    }

    /** Eine Aufgabe aus der Antwort, die erfolgreich enden muss. */
    protected JsonNode erledigt(Antwort a) throws Exception {
        assertEquals(200, a.status(), String.valueOf(a.body()));
        JsonNode job = aufgabe(a.body().path("jobId").asLong());
        assertEquals("SUCCEEDED", job.path("status").asText(), String.valueOf(job));
        return job;
    }

    protected static void warte(BooleanSupplier bedingung, String was) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (bedingung.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("Es tritt nicht ein: " + was);
    }

    /**
     * Wartet, bis der Node jede angeforderte Generation angewendet hat. Ein Rollout schreibt die
     * ganze Zeile des Servers; wer sie per SQL ändert, wartet vorher darauf.
     */
    protected void angewendet(StandInAgent node) throws InterruptedException {
        warte(() -> jdbc.queryForObject("SELECT applied_generation >= desired_generation FROM server WHERE id = ?",
                Boolean.class, node.serverId), "Rollout auf " + node.serverId);
    }

    /** Der Zustand, den der Node zuletzt angewendet hat (state.json des Ersatz-Agents). */
    protected static JsonNode zustand(StandInAgent node) {
        try {
            return JSON.readTree(Files.readString(node.dir.resolve("state.json")));
        } catch (Exception e) {
            return JSON.createObjectNode();
        }
    }

    /**
     * Ein GET als Administrator mit roher Antwort, für Seiten, die kein JSON sind; {@code kekse}
     * kommen zum Sitzungskeks dazu, Weiterleitungen werden nicht verfolgt.
     */
    protected HttpResponse<String> roh(String pfad, String kekse, String... koepfe) throws Exception {
        if (sitzung == null) {
            sitzung = gast().post("/api/v1/auth/login/emergency", Map.of("token", auth.createEmergencyToken("admin"))).cookie();
        }
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pfad))
                .header("Cookie", SessionService.COOKIE + "=" + sitzung + (kekse.isEmpty() ? "" : "; " + kekse));
        if (koepfe.length > 0) req.headers(koepfe);
        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
    }
}
