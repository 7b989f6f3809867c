/*
 * Sicherungen einer Subscription über HTTP mit dem Ersatz-Agent und einem lokalen Speicher: Regel
 * einschalten, sichern, Läufe der Subscription und des Nodes, Restore-Test in der Liste und im
 * Dashboard; ein Snapshot, der nicht mehr vollständig ist, lässt den Test scheitern und meldet
 * RESTORE_TEST_FAILED bis zum nächsten gelungenen; ohne Sicherungsspeicher wird nicht gesichert.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.StandInAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Drives subscription backups end to end through the HTTP API, with an agent object standing for
 * the node and a local storage target, and reads some results straight from the database. The
 * first test enables the backup rule, starts a run, waits for it and then runs restore tests
 * against its snapshot. It then deletes one file from the stored snapshot so that a restore test
 * fails and leaves an open RESTORE_TEST_FAILED alert, and backs up again so that a passing test
 * resolves it. The second test checks that a run is refused with 409 while the node has no backup
 * storage.
 */
class SicherungTest extends UmzugsTestBasis {

    /**
     * Linear scan for the element whose id equals the given one; returns null when none matches,
     * and a missing list node yields no elements at all.
     */
    private static JsonNode mitId(JsonNode liste, long id) {
        for (JsonNode n : liste) {
            if (n.path("id").asLong() == id) return n;
        }
        return null;
    }

    /**
     * Starts a restore test and requires 200, then waits through warte until the entry with the
     * returned id is in the restore-test list and meets fertig(), and returns that entry.
     */
    private JsonNode restoreTest(Sitzung s, long sub) throws Exception {
        Antwort a = s.post("/api/v1/backups/subscriptions/" + sub + "/restore-test", null);
        assertEquals(200, a.status(), a.toString());
        long id = a.body().path("id").asLong();
        return warte(() -> mitId(s.get("/api/v1/backups/restore-tests").body(), id), fertig());
    }

    /**
     * Reads whether the newest alert event for this subscription's RESTORE_TEST_FAILED key is
     * still unresolved; returns null when no event with that key exists.
     */
    private Boolean alarmOffen(long sub) {
        return jdbc.queryForList("SELECT NOT resolved FROM alert_event WHERE alert_key = ? ORDER BY id DESC LIMIT 1",
                Boolean.class, "RESTORE_TEST_FAILED:" + sub).stream().findFirst().orElse(null);
    }

    @Test
    void sicherungUndRestoreTestEinerSubscription() throws Exception {
        Sitzung admin = admin();
        StandInAgent node = node();
        speicherEinrichten();
        long sub = subscription(admin, node.serverId);
        String home = home(admin, sub);
        datei(node, home + "/httpdocs/index.html", "hallo");
        datei(node, home + "/httpdocs/seite.html", "zwei Seiten");

        // Turning the rule on must report it as both configured and enabled; configured relies on
        // the storage set up above, while in the second test it stays false.
        JsonNode regel = admin.put("/api/v1/backups/subscriptions/" + sub, Map.of("enabled", true)).body();
        assertTrue(regel.path("configured").asBoolean() && regel.path("enabled").asBoolean(), regel.toString());

        Antwort start = admin.post("/api/v1/backups/subscriptions/" + sub + "/run", null);
        assertEquals(200, start.status(), start.toString());
        long runId = start.body().path("id").asLong();
        // The run is looked up in the subscription's runs by the id that the start call returned.
        JsonNode lauf = warte(() -> mitId(admin.get("/api/v1/backups/subscriptions/" + sub).body().path("runs"), runId),
                fertig());
        assertEquals("SUCCEEDED", lauf.path("status").asText(), lauf.toString());
        assertEquals(2, lauf.path("files").asLong());
        // The 16 bytes are the two files: "hallo" has 5 bytes and "zwei Seiten" has 11.
        assertEquals(16, lauf.path("bytes").asLong());
        // The same run must also be listed under the node, tagged with this subscription.
        JsonNode amNode = mitId(admin.get("/api/v1/backups/servers/" + node.serverId + "/runs").body(), runId);
        assertEquals(sub, amNode.path("subscriptionId").asLong());

        JsonNode test = restoreTest(admin, sub);
        assertEquals("SUCCEEDED", test.path("status").asText(), test.toString());
        // The restore test uses the snapshot of the run just made.
        assertEquals(lauf.path("snapshotId").asText(), test.path("snapshotId").asText());
        assertEquals(2, test.path("files").asLong());
        assertEquals(16, test.path("expectedBytes").asLong());
        assertEquals("admin", test.path("triggeredBy").asText());
        // The original file on the node still reads "hallo" after the restore test.
        assertEquals("hallo", Files.readString(aufKnoten(node, home + "/httpdocs/index.html")));
        assertTrue(mitId(admin.get("/api/v1/uebersicht").body().path("restoreTests"), test.path("id").asLong()) != null);
        // At this point exactly one restore test exists for the subscription.
        assertEquals(1, admin.get("/api/v1/backups/subscriptions/" + sub).body().path("restoreTests").size());

        // Fehlt dem Snapshot eine Datei, scheitert der Test; der nächste gelungene entwarnt.
        String speicher = jdbc.queryForObject("SELECT share_path FROM storage_target WHERE server_id = ? ORDER BY id LIMIT 1",
                String.class, node.serverId);
        // The snapshot layout in the store, as this path builds it: the share path, then sub-<id>,
        // snapshots and the snapshot id, then the home path and the file.
        Files.delete(Path.of(speicher, "sub-" + sub, "snapshots", lauf.path("snapshotId").asText(),
                home, "httpdocs", "index.html"));
        JsonNode kaputt = restoreTest(admin, sub);
        assertEquals("FAILED", kaputt.path("status").asText(), kaputt.toString());
        // With index.html gone, only one of the two files is counted.
        assertEquals(1, kaputt.path("files").asLong());
        assertTrue(alarmOffen(sub));
        admin.post("/api/v1/backups/subscriptions/" + sub + "/run", null);
        // Waits for the first listed run to finish; its snapshot is complete again, so the next
        // restore test passes and resolves the alert.
        warte(() -> admin.get("/api/v1/backups/subscriptions/" + sub).body().path("runs").path(0), fertig());
        assertEquals("SUCCEEDED", restoreTest(admin, sub).path("status").asText());
        assertFalse(alarmOffen(sub));
    }

    @Test
    void ohneSicherungsspeicherWirdNichtGesichert() {
        Sitzung admin = admin();
        // The node has no agent, and this test sets up no backup storage.
        long sub = subscription(admin, nodeOhneAgent("{}"));
        Antwort a = admin.post("/api/v1/backups/subscriptions/" + sub + "/run", null);
        assertEquals(409, a.status(), a.toString());
        // The refusal names the missing backup storage, and the rule stays unconfigured.
        assertTrue(a.body().path("message").asText().contains("kein Sicherungsspeicher"), a.toString());
        assertFalse(admin.get("/api/v1/backups/subscriptions/" + sub).body().path("configured").asBoolean());
    }
}
