/*
 * Aufgaben (/api/v1/jobs) über HTTP: Liste, laufende Aufgaben, Einzelansicht und Protokoll, am
 * Rollout, den der Panel beim Verbinden des Ersatz-Agents anlegt, und an einer Aufgabe, die über
 * JobService läuft und scheitert; dazu afterId, unbekannte Aufgaben und die Sicht eines Kunden.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.security.AnmeldeTestBasis;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AufgabenTest extends AnmeldeTestBasis {

    @Autowired
    private JobService jobs;

    private static boolean enthaelt(JsonNode liste, long id) {
        // anyMatch over the array elements. On a missing node, such as an absent "aufgaben", there
        // is nothing to iterate and the result is false.
        return StreamSupport.stream(liste.spliterator(), false).anyMatch(j -> j.path("id").asLong() == id);
    }

    @Test
    void rolloutDesNodesInListeDetailUndProtokoll() throws Exception {
        long server = node().serverId;
        long id = 0;
        // Polls up to 100 × 200 ms = 20 s for the oldest finished APPLY_STATE job of the node;
        // coalesce yields 0 while there is none.
        for (int i = 0; i < 100; i++) {
            id = jdbc.queryForObject("SELECT coalesce(min(id), 0) FROM job WHERE server_id = ? AND type = 'APPLY_STATE'"
                    + " AND status IN ('SUCCEEDED', 'FAILED')", Long.class, server);
            if (id > 0) break;
            Thread.sleep(200);
        }
        assertTrue(id > 0, "kein abgeschlossener Rollout");
        Sitzung admin = admin();

        JsonNode detail = admin.get("/api/v1/jobs/" + id).body();
        assertEquals("APPLY_STATE", detail.path("type").asText());
        assertEquals(server, detail.path("serverId").asLong());
        // Only the presence of the result key is checked, not its value.
        assertTrue(detail.has("result"));

        JsonNode log = admin.get("/api/v1/jobs/" + id + "/log").body();
        assertFalse(log.isEmpty());
        long erste = log.get(0).path("id").asLong();
        JsonNode danach = admin.get("/api/v1/jobs/" + id + "/log?afterId=" + erste).body();
        // afterId is exclusive: asking after the first entry returns all others, exactly one
        // fewer, each with a larger id.
        assertEquals(log.size() - 1, danach.size());
        assertTrue(StreamSupport.stream(danach.spliterator(), false).allMatch(e -> e.path("id").asLong() > erste));

        // -1 is no job id, so both the job and its log answer 404.
        assertEquals(404, admin.get("/api/v1/jobs/-1").status());
        assertEquals(404, admin.get("/api/v1/jobs/-1/log").status());
    }

    @Test
    void laufendeAufgabeUndIhrFehler() {
        long id = jobs.create("TEST_AUFGABE", null, null, null, Map.of("zweck", "test")).getId();
        // start moves the job into the running list. 20 is passed as shown and not checked
        // afterwards.
        jobs.start(id, "cmd-test", "Beginnt", 20);
        Sitzung admin = admin();
        JsonNode laufend = admin.get("/api/v1/jobs/laufend").body();
        assertTrue(enthaelt(laufend.path("aufgaben"), id));
        assertTrue(laufend.has("update"));
        // size=200 makes room in the list for this new job.
        assertTrue(enthaelt(admin.get("/api/v1/jobs?size=200").body(), id));

        // After fail, the job leaves the running list. The fourth argument becomes the error hint
        // and the fifth the text of the last log entry, which has severity ERROR.
        jobs.fail(id, ErrorCode.AGENT_TIMEOUT, "Keine Antwort", "Node prüfen", "nach 30 s");
        assertFalse(enthaelt(admin.get("/api/v1/jobs/laufend").body().path("aufgaben"), id));
        JsonNode fehler = admin.get("/api/v1/jobs/" + id).body().path("error");
        assertEquals("AGENT_TIMEOUT", fehler.path("code").asText());
        assertEquals("Node prüfen", fehler.path("hint").asText());
        JsonNode log = admin.get("/api/v1/jobs/" + id + "/log").body();
        assertEquals("ERROR", log.get(log.size() - 1).path("severity").asText());
        assertEquals("nach 30 s", log.get(log.size() - 1).path("text").asText());
    }

    @Test
    void kundeSiehtKeineAufgabenOhneSeineSubscription() {
        // This job has no subscription and no server, so no customer is linked to it.
        long id = jobs.create("TEST_FREMD", null, null, null, null).getId();
        konto("job.kunde", "CUSTOMER", kunde("Kunde job.kunde"));
        Sitzung kunde = anmelden("job.kunde");
        assertFalse(enthaelt(kunde.get("/api/v1/jobs?size=200").body(), id));
        assertFalse(enthaelt(kunde.get("/api/v1/jobs/laufend").body().path("aufgaben"), id));
        // For a customer, update is null.
        assertTrue(kunde.get("/api/v1/jobs/laufend").body().path("update").isNull());
        // A job the customer may not see is answered with 403 for both the detail and the log.
        assertEquals(403, kunde.get("/api/v1/jobs/" + id).status());
        assertEquals(403, kunde.get("/api/v1/jobs/" + id + "/log").status());
    }
}
