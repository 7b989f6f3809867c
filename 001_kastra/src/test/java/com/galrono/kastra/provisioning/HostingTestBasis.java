/*
 * Gemeinsames für die Hosting-Tests: Subscriptions und Domains über die API auf dem gemeinsamen
 * Ersatz-Agent, Kunden mit eigenem Konto, der zuletzt angewandte Zustand des Agents (state.json)
 * und Pfade in dessen Ordner, der für die Platte des Node steht.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

abstract class HostingTestBasis extends IntegrationsTest {


    /** Eine neue Subscription des Kunden (null: Standardkunde) auf dem gemeinsamen Node. */
    protected JsonNode abo(Long kundeId) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("name", "web" + kurz(), "serverId", node().serverId));
        body.put("customerId", kundeId);
        Antwort a = admin().post("/api/v1/subscriptions", body);
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    protected JsonNode abo() throws Exception {
        return abo(null);
    }

    /** Eine Domain der Subscription mit der Laufzeit, angelegt vom Administrator. */
    protected JsonNode domain(JsonNode abo, String runtime) {
        Antwort a = admin().post("/api/v1/domains", Map.of("subscriptionId", abo.path("id").asLong(),
                "hostname", "d" + kurz() + ".test", "runtime", runtime));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    /** Ein Kunde der Standard-Organisation. */
    protected long kunde(String name) {
        return jdbc.queryForObject("INSERT INTO customer (organization_id, name)"
                + " SELECT id, ? FROM organization WHERE slug = 'default' RETURNING id", Long.class, name);
    }

    /** Ein Konto des Kunden mit der Rolle CUSTOMER; zurück kommt der Benutzername. */
    protected String kundenkonto(long kundeId) {
        String name = "kunde" + kurz();
        Antwort a = admin().post("/api/v1/users", Map.of("username", name, "roles", List.of("CUSTOMER"),
                "customerId", kundeId));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return name;
    }

    /** Eine Datei oder ein Ordner auf der Platte des Node, etwa {@code /var/log/x}. */
    protected Path aufKnoten(String pfad) throws Exception {
        return node().root.resolve(pfad.replaceFirst("^/+", ""));
    }

    /** Wartet, bis der angewandte Zustand des Node die Bedingung erfüllt, und gibt ihn zurück. */
    protected JsonNode zustand(Predicate<JsonNode> bedingung) throws Exception {
        Path datei = node().dir.resolve("state.json");
        JsonNode z = null;
        for (int i = 0; i < 150; i++) {
            if (Files.exists(datei)) {
                try {
                    z = JSON.readTree(Files.readString(datei));
                    if (bedingung.test(z)) return z;
                } catch (java.io.IOException e) {
                    // mid-write: read again
                }
            }
            Thread.sleep(100);
        }
        return fail("Zustand erfüllt die Bedingung nicht: " + z);
    }

    /** Die Domain im Zustand; fehlt sie, ein MissingNode. */
    protected static JsonNode vhostIm(JsonNode zustand, String hostname) {
        for (JsonNode sub : zustand.path("subscriptions")) {
            for (JsonNode v : sub.path("vhosts")) {
                if (hostname.equals(v.path("hostname").asText())) return v;
            }
        }
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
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
}
