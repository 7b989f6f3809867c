/*
 * Die jüngsten Restore-Tests über HTTP: neueste zuerst, Subscription und Node mit Namen oder null,
 * im Dashboard nur für Administratoren.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RestoreTestUebersichtTest extends IntegrationsTest {

    /**
     * Returns the index of the entry with the given snapshotId, or -1 if there is none.
     */
    private static int stelle(JsonNode liste, String snapshot) {
        for (int i = 0; i < liste.size(); i++) {
            if (snapshot.equals(liste.path(i).path("snapshotId").asText())) return i;
        }
        return -1;
    }

    @Test
    void restoreTestsErscheinenNeuesteZuerstUndNurFuerAdministratoren() throws Exception {
        Sitzung admin = admin();
        long server = node().serverId;
        // Creates a subscription on the test node so that one restore test can point at it.
        long sub = admin.post("/api/v1/subscriptions", Map.of("name", "probe-" + UUID.randomUUID().toString().substring(0, 8),
                "serverId", server)).body().path("id").asLong();
        String alt = "alt-" + UUID.randomUUID();
        String neu = "neu-" + UUID.randomUUID();
        // started_at is now() plus the given interval. The "neu" row starts 2 minutes ahead and
        // the "alt" row 1 minute ahead, so "neu" is the newer of the two.
        String sql = "INSERT INTO restore_test (duration_seconds, bytes, expected_bytes, expected_files, files,"
                + " server_id, subscription_id, started_at, finished_at, snapshot_id, status, triggered_by)"
                + " VALUES (2.5, 100, 100, 3, 3, ?, ?, now() + ?::interval, now(), ?, ?, 'zeitplan')";
        jdbc.update(sql, server, sub, "1 minute", alt, "SUCCEEDED");
        // The newer row has no server and no subscription, so the list must show null there
        // instead of names.
        jdbc.update(sql, null, null, "2 minutes", neu, "FAILED");

        JsonNode liste = admin.get("/api/v1/backups/restore-tests").body();
        // "neu" must be present and come before "alt". If "alt" were missing, its index -1 would
        // make this fail too.
        assertTrue(stelle(liste, neu) >= 0 && stelle(liste, neu) < stelle(liste, alt), liste.toString());
        JsonNode mitAbo = liste.path(stelle(liste, alt));
        assertEquals(sub, mitAbo.path("subscriptionId").asLong());
        // The server id is resolved to the node's hostname.
        assertEquals("node1.kastra.test", mitAbo.path("server").asText());
        assertEquals(3, mitAbo.path("expectedFiles").asLong());
        assertTrue(liste.path(stelle(liste, neu)).path("subscription").isNull());

        JsonNode dashboard = admin.get("/api/v1/uebersicht").body();
        assertTrue(stelle(dashboard.path("restoreTests"), neu) >= 0);

        // A fresh reseller is created with a unique name to check the non-admin view below.
        String name = "haendler-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, admin.post("/api/v1/users", Map.of("username", name, "roles", List.of("RESELLER"))).status());
        Sitzung haendler = anmelden(name);
        // The reseller's dashboard has no restoreTests key, and the list endpoint answers 403.
        assertFalse(haendler.get("/api/v1/uebersicht").body().has("restoreTests"));
        assertEquals(403, haendler.get("/api/v1/backups/restore-tests").status());
    }
}
