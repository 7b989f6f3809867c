/*
 * Sicherungsspeicher über die Node-Verwaltung: derselbe lokale Ordner auf dem gemeinsamen und dem
 * zweiten Node, ohne dass ein Geheimnis zurückkommt, und die Vorprüfung eines Umzugs zwischen
 * beiden ohne Fehler.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.StandInAgent;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * UmzugsTestBasis supplies the second node, subscription() and pruefung(), which picks a named
 * check out of a preflight result.
 */
class NodeSpeicherTest extends UmzugsTestBasis {

    @Test
    void lokalerSpeicherAufZweiNodesUndVorpruefung() throws Exception {
        Sitzung admin = admin();
        // One fresh temp directory serves both nodes, so both get the same local path as their
        // target.
        String ordner = Files.createTempDirectory("kastra-speicher-").toString();
        for (StandInAgent a : List.of(node(), zweiterNode())) {
            String pfad = "/api/v1/nodes/" + a.serverId + "/storage-targets";
            // The password is sent in the request but must never be echoed back, either in the
            // creation response or in the listing.
            Antwort neu = admin.post(pfad, Map.of("type", "local", "sharePath", ordner, "password", "geheim-123"));
            // The response body is the failure message, so a rejected request shows the panel's
            // error.
            assertEquals(200, neu.status(), String.valueOf(neu.body()));
            // Only the "passwordSet" flag may report that a password exists.
            assertTrue(neu.body().path("passwordSet").asBoolean());
            JsonNode liste = admin.get(pfad).body();
            assertTrue(liste.toString().contains(ordner), liste.toString());
            assertFalse(liste.toString().contains("geheim-123"));
        }
        // The subscription lives on the shared node, and the preflight checks a move to the second
        // node, which now has the same folder.
        long sub = subscription(admin, node().serverId);
        JsonNode vorab = admin.get("/api/v1/subscriptions/" + sub + "/move/preflight?targetServerId="
                + zweiterNode().serverId).body();
        // The JSON result is the message, so an unexpected error count shows which check failed.
        assertEquals(0, vorab.path("errors").asInt(), vorab.toString());
        assertEquals("OK", pruefung(vorab, "Sicherungsspeicher").path("severity").asText());
    }
}
