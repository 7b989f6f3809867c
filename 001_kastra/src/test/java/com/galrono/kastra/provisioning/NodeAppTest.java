/*
 * Die Node.js-Anwendung einer Domain über die API: Einstellungen (mit Port), Deploy gegen den
 * Ersatz-Agent, Neustart und der Verlauf der Deploys; ein gescheiterter Deploy steht mit seinem
 * Fehler im Verlauf. Dazu die Regeln: eine Fassung muss im Bestand des Node stehen, Werte der
 * systemd-Unit haben keinen Zeilenumbruch, ohne Unit kein Deploy.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NodeAppTest extends AnwendungsTestBasis {

    /** Eine Node.js-Domain, deren Port der erste Rollout schon vergeben hat. */
    private JsonNode nodeDomain() throws Exception {
        // domain() returns before the port exists. warte polls until a node_settings row for the
        // vhost appears, which happens with the first rollout.
        JsonNode d = domain(abo(), "node");
        long id = d.path("id").asLong();
        warte(() -> jdbc.queryForObject("SELECT count(*) FROM node_settings WHERE vhost_id = ?", Long.class, id) > 0,
                "Port der Domain " + id);
        return d;
    }

    @Test
    void einstellenDeployenNeustartenUndVerlauf() throws Exception {
        JsonNode d = nodeDomain();
        String pfad = "/api/v1/domains/" + d.path("id").asLong() + "/node";
        // An empty version is accepted, and the answer already carries the port assigned by the
        // rollout.
        JsonNode s = admin().put(pfad, Map.of("version", "", "workingDir", "app", "buildCommand", "npm run build")).body();
        assertTrue(s.path("port").asInt() > 0, String.valueOf(s));

        // With no package.json in the working directory, the deploy fails with NOT_FOUND. This
        // failed run is the one the history later shows second.
        Antwort ohnePaket = admin().post(pfad + "/deploy", null);
        assertEquals("NOT_FOUND", ohnePaket.body().path("code").asText());
        // aufKnoten maps the domain directory plus the working directory "app" onto the node's
        // file system, where the next deploy looks for package.json.
        Path app = Files.createDirectories(aufKnoten(d.path("directory").asText() + "/app"));
        Files.writeString(app.resolve("package.json"), "{\"name\":\"shop\",\"dependencies\":{\"express\":\"^4\"}}");
        JsonNode lauf = admin().post(pfad + "/deploy", null).body();
        assertEquals("SUCCEEDED", lauf.path("status").asText(), String.valueOf(lauf));
        assertTrue(lauf.path("output").asText().contains("express"));

        JsonNode neu = admin().post(pfad + "/restart", null).body();
        assertEquals(s.path("unit").asText(), neu.path("unit").asText());
        // A restart keeps the unit name and writes restartedAt into that unit's properties file on
        // the node.
        assertTrue(Files.readString(aufKnoten("/var/lib/kastra-ersatz/units/" + s.path("unit").asText() + ".properties"))
                .contains("restartedAt"));

        JsonNode verlauf = admin().get(pfad + "/deploys").body();
        // The history lists the newest run first: the success at index 0, then the failure with an
        // error naming package.json.
        assertEquals("SUCCEEDED", verlauf.get(0).path("status").asText());
        assertEquals("FAILED", verlauf.get(1).path("status").asText());
        assertTrue(verlauf.get(1).path("error").asText().contains("package.json"));
    }

    @Test
    void fassungUnitUndUmbruch() throws Exception {
        JsonNode d = nodeDomain();
        String pfad = "/api/v1/domains/" + d.path("id").asLong() + "/node";
        angewendet(node());
        // The server facts are saved here and restored in finally, because the node is shared with
        // the other tests.
        String facts = jdbc.queryForObject("SELECT facts::text FROM server WHERE id = ?", String.class, node().serverId);
        jdbc.update("UPDATE server SET facts = ?::jsonb WHERE id = ?",
                "{\"runtimes\":[{\"type\":\"RUNTIME_NODE\",\"version\":\"22\"},{\"type\":\"RUNTIME_NODE\",\"version\":\"20\"}]}",
                node().serverId);
        try {
            // Version 18 is not among the node's runtimes and gives RUNTIME_NOT_INSTALLED. 22 is
            // accepted, and verfuegbareVersionen lists 22 and 20 in the order of the facts.
            assertEquals("RUNTIME_NOT_INSTALLED", admin().put(pfad, Map.of("version", "18")).body().path("code").asText());
            JsonNode s = admin().put(pfad, Map.of("version", "22")).body();
            assertEquals("22", s.path("version").asText());
            assertEquals("[\"22\",\"20\"]", s.path("verfuegbareVersionen").toString());
        } finally {
            jdbc.update("UPDATE server SET facts = ?::jsonb WHERE id = ?", facts, node().serverId);
        }
        // An entrypoint containing a newline would add its own line to the systemd unit, so it is
        // refused with VALIDATION_FAILED.
        assertEquals("VALIDATION_FAILED", admin().put(pfad, Map.of("entrypoint", "a.js\nExecStartPre=/bin/true")).body().path("code").asText());

        // After switching the domain to PHP, both deploy and restart answer NODE_UNIT_MISSING.
        assertEquals(200, admin().senden("PATCH", "/api/v1/domains/" + d.path("id").asLong(), Map.of("runtime", "php")).status());
        assertEquals("NODE_UNIT_MISSING", admin().post(pfad + "/deploy", null).body().path("code").asText());
        assertEquals("NODE_UNIT_MISSING", admin().post(pfad + "/restart", null).body().path("code").asText());
    }
}
