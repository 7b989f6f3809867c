/*
 * Synchrone Node-Kommandos über den Dateimanager einer Subscription: die Antwort des Agents kommt
 * beim Aufrufer an, und ein Fehler des Agents wird mit seinem Code (NOT_FOUND,
 * FILE_PATH_OUTSIDE_HOME) zur Antwort des Panels.
 */
package com.galrono.kastra.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Both tests create a new subscription on the node from node(), so written files land under that
 * subscription's home directory inside agent.root.
 */
class NodeKommandoTest extends IntegrationsTest {

    private long subscription(Sitzung admin, long serverId) {
        // The random suffix keeps subscription names unique across tests and runs. If creation
        // fails, path("id").asLong() yields 0 instead of throwing.
        return admin.post("/api/v1/subscriptions", Map.of("name", "dateien-" + UUID.randomUUID().toString().substring(0, 8),
                "serverId", serverId)).body().path("id").asLong();
    }

    @Test
    void dateiManagerBekommtDieAntwortDesAgents() throws Exception {
        Sitzung admin = admin();
        StandInAgent agent = node();
        long sub = subscription(admin, agent.serverId);
        String basis = "/api/v1/subscriptions/" + sub + "/files";

        var geschrieben = admin.put(basis + "/content", Map.of("path", "/www/hallo.txt", "content", "hallo welt"));
        // The response body is the failure message, so a rejected write shows the panel's error.
        assertEquals(200, geschrieben.status(), String.valueOf(geschrieben.body()));
        String home = jdbc.queryForObject("SELECT home_dir FROM subscription WHERE id = ?", String.class, sub);
        // home_dir begins with '/', and resolving an absolute path would discard agent.root.
        // substring(1) makes it relative, so the file is looked up below the agent's root.
        assertEquals("hallo welt", Files.readString(agent.root.resolve(home.substring(1)).resolve("www/hallo.txt")));

        JsonNode liste = admin.get(basis + "?path=/www").body();
        assertEquals("/www", liste.path("path").asText());
        assertEquals("hallo.txt", liste.path("entries").path(0).path("name").asText());
        // 10 is the byte length of "hallo welt", which is ten ASCII characters.
        assertEquals(10, liste.path("entries").path(0).path("size").asLong());
        assertEquals("hallo welt", admin.get(basis + "/content?path=/www/hallo.txt").body().path("content").asText());
    }

    @Test
    void fehlerDesAgentsKommenMitSeinemCode() throws Exception {
        Sitzung admin = admin();
        long sub = subscription(admin, node().serverId);
        String basis = "/api/v1/subscriptions/" + sub + "/files";

        var fehlt = admin.get(basis + "?path=/gibt-es-nicht");
        // A missing path comes back as HTTP 404 with NOT_FOUND, and the message still names the
        // requested path.
        assertEquals(404, fehlt.status());
        assertEquals("NOT_FOUND", fehlt.body().path("code").asText());
        assertTrue(fehlt.body().path("message").asText().contains("gibt-es-nicht"), fehlt.body().toString());

        var draussen = admin.get(basis + "?path=/../../../etc");
        // Climbing out of the home with ".." is answered with 403 and FILE_PATH_OUTSIDE_HOME
        // rather than with a listing of /etc.
        assertEquals(403, draussen.status());
        assertEquals("FILE_PATH_OUTSIDE_HOME", draussen.body().path("code").asText());
    }
}
