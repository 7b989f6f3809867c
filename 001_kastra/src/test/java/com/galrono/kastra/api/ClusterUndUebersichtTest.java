/*
 * Die Verbund-Ansicht /api/v1/cluster und das Dashboard /api/v1/uebersicht: ohne Verbund führt
 * die eine Instanz und hält den verbundenen Node, und die innere Schnittstelle der Replikate
 * nimmt ohne gemeinsames Geheimnis nichts an; das Dashboard zeigt Administratoren Zähler, Nodes
 * und jüngste Aufgaben, einem Händler nur, was er sieht.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ClusterUndUebersichtTest extends IntegrationsTest {

    /**
     * Returns the first element whose field, read as a long, equals wert, or null if none does. A
     * missing field reads as 0.
     */
    private static JsonNode mitWert(JsonNode liste, String feld, long wert) {
        for (JsonNode z : liste) {
            if (z.path(feld).asLong() == wert) return z;
        }
        return null;
    }

    @Test
    void ohneVerbundFuehrtDieInstanzUndHaeltDenNode() throws Exception {
        long id = node().serverId;
        JsonNode c = admin().get("/api/v1/cluster").body();
        assertFalse(c.path("clustered").asBoolean());
        assertTrue(c.path("leader").asBoolean());
        // Keeps the instance flagged self (the last one if several are). It must exist and its id
        // must equal the top-level instanceId.
        JsonNode selbst = null;
        for (JsonNode i : c.path("instances")) {
            if (i.path("self").asBoolean()) selbst = i;
        }
        assertTrue(selbst != null && selbst.path("id").asText().equals(c.path("instanceId").asText()), c.toString());
        // Without clustering, the agent entry for the test node must carry the node's hostname and
        // mine=true, meaning this instance holds the node.
        JsonNode belegung = mitWert(c.path("agents"), "serverId", id);
        assertTrue(belegung != null, c.toString());
        assertEquals("node1.kastra.test", belegung.path("hostname").asText());
        assertTrue(belegung.path("mine").asBoolean());

        // A session without login gets 401 on the cluster view.
        assertEquals(401, gast().get("/api/v1/cluster").status());
    }

    @Test
    void innereSchnittstelleOhneGemeinsamesGeheimnisGesperrt() throws Exception {
        long id = node().serverId;
        // Sends the requests with a plain HttpClient rather than the session helpers. Each request
        // then carries no login and only the X-Kastra-Cluster header under test.
        HttpClient http = HttpClient.newHttpClient();
        // Ohne eingerichtetes Geheimnis gilt keines, auch kein leeres.
        for (String geheimnis : new String[] {null, "", "rate-mal"}) {
            for (var ziel : Map.of("command", Map.of("serverId", id, "type", "COMMAND_FILE_LIST"),
                    "apply", Map.of("serverId", id, "mode", "blocking")).entrySet()) {
                var req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/internal/cluster/" + ziel.getKey()))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(ziel.getValue())));
                // The header is added only for non-null values, so the null case sends a request
                // with no header at all.
                if (geheimnis != null) req.header("X-Kastra-Cluster", geheimnis);
                var antwort = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(403, antwort.statusCode(), geheimnis + " " + ziel.getKey() + " " + antwort.body());
            }
        }
    }

    @Test
    void dashboardZeigtAdministratorenNodesUndHaendlernNurIhreSicht() throws Exception {
        long id = node().serverId;
        // Triggers an apply so that at least one job exists for the aufgaben list checked below.
        admin().post("/api/v1/nodes/" + id + "/apply", null);
        JsonNode d = admin().get("/api/v1/uebersicht").body();
        assertTrue(d.path("anzahl").path("nodes").asLong() >= 1);
        JsonNode zeile = mitWert(d.path("server"), "id", id);
        assertTrue(zeile != null && zeile.path("connected").asBoolean(), d.path("server").toString());
        // The dashboard's recent-jobs list must hold between 1 and 8 entries.
        assertTrue(d.path("aufgaben").size() >= 1 && d.path("aufgaben").size() <= 8, d.path("aufgaben").toString());
        assertTrue(d.has("widersprueche"));

        // The random eight-character suffix keeps the name unique across runs, so the create does
        // not hit the 409 for an existing name.
        String name = "haendler-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, admin().post("/api/v1/users", Map.of("username", name, "roles", List.of("RESELLER"))).status());
        Sitzung haendler = anmelden(name);
        JsonNode h = haendler.get("/api/v1/uebersicht").body();
        // The reseller's dashboard shows zero nodes and subscriptions and has no server or
        // widersprueche keys. The cluster and node lists answer 403.
        assertEquals(0, h.path("anzahl").path("nodes").asLong());
        assertEquals(0, h.path("anzahl").path("subscriptions").asLong());
        assertFalse(h.has("server") || h.has("widersprueche"));
        assertEquals(403, haendler.get("/api/v1/cluster").status());
        assertEquals(403, haendler.get("/api/v1/nodes").status());
    }
}
