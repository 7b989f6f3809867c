/*
 * Umzug einer Subscription auf einen anderen Node über HTTP: Vorprüfung, Start, Verlauf bis zum
 * Ausgang und Aufräumen der Quelle mit zwei Ersatz-Agents, dazu die Ablehnungen, der Fehlschlag
 * der Wiederherstellung und die Regeln der Vorprüfung (Speicher, Platz, Laufzeiten, Datenbanken);
 * die Konten einer Datenbank ziehen mit ihr um, mit ihrem Passwort.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.StandInAgent;
import com.galrono.kastra.util.Hashing;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests moving a subscription between two nodes through the HTTP API. For most cases each node has
 * its own agent object; some cases use a node without an agent. A move runs as a job through
 * phases up to DONE, after which the subscription points at the target, and the source data stays
 * until cleanup-source is called. The tests cover a successful move followed by cleanup, a forced
 * move that carries a MariaDB database and its account, a failed restore that leaves everything on
 * the source, and starts that are refused before any move record exists. They also set up the data
 * that turns each preflight check from ERROR to OK.
 */
class SubscriptionUmzugTest extends UmzugsTestBasis {

    /**
     * Takes the first entry of the subscription's move list; each test here creates at most one
     * move, so that entry is the move under test.
     */
    private JsonNode letzterUmzug(Sitzung s, long sub) {
        return s.get("/api/v1/subscriptions/" + sub + "/moves").body().path(0);
    }

    @Test
    void umzugZiehtDatenUmUndDieQuelleWirdAufgeraeumt() throws Exception {
        Sitzung admin = admin();
        StandInAgent quelle = node();
        StandInAgent ziel = zweiterNode();
        speicherEinrichten();
        long sub = subscription(admin, quelle.serverId);
        String home = home(admin, sub);
        datei(quelle, home + "/httpdocs/index.html", "hallo");

        // The preflight for the second node must report no errors and an OK backup storage check.
        JsonNode vorab = admin.get("/api/v1/subscriptions/" + sub + "/move/preflight?targetServerId=" + ziel.serverId).body();
        assertEquals(0, vorab.path("errors").asInt(), vorab.toString());
        assertEquals("OK", pruefung(vorab, "Sicherungsspeicher").path("severity").asText());

        Antwort start = admin.post("/api/v1/subscriptions/" + sub + "/move", Map.of("targetServerId", ziel.serverId));
        assertEquals(200, start.status(), start.toString());
        // The start returns at once with the move still RUNNING; the outcome comes from waiting on
        // the move list.
        assertEquals("RUNNING", start.body().path("status").asText());
        // Waits until the move in the list meets fertig(), then reads its final status.
        JsonNode umzug = warte(() -> letzterUmzug(admin, sub), fertig());
        assertEquals("SUCCEEDED", umzug.path("status").asText(), umzug.toString());
        assertEquals("DONE", umzug.path("phase").asText());
        assertFalse(umzug.path("snapshotId").asText().isBlank());
        // The move is backed by a job of type SUBSCRIPTION_MOVE, which succeeds along with it.
        JsonNode job = admin.get("/api/v1/jobs/" + umzug.path("jobId").asLong()).body();
        assertEquals("SUBSCRIPTION_MOVE", job.path("type").asText());
        assertEquals("SUCCEEDED", job.path("status").asText());
        assertEquals("hallo", Files.readString(aufKnoten(ziel, home + "/httpdocs/index.html")));
        JsonNode s = admin.get("/api/v1/subscriptions/" + sub).body();
        assertEquals(ziel.serverId, s.path("serverId").asLong());
        // The subscription is not left suspended after the move.
        assertFalse(s.path("suspended").asBoolean());
        // The source home still exists right after the move.
        assertTrue(Files.exists(aufKnoten(quelle, home)), "die Quelle bleibt bis zum Aufräumen");

        long id = umzug.path("id").asLong();
        // Cleanup marks the move as sourceCleaned and removes the home on the source.
        JsonNode aufgeraeumt = admin.post("/api/v1/moves/" + id + "/cleanup-source", null).body();
        assertTrue(aufgeraeumt.path("sourceCleaned").asBoolean());
        assertFalse(Files.exists(aufKnoten(quelle, home)));
        // Ein zweites Aufräumen ändert nichts mehr.
        assertEquals(200, admin.post("/api/v1/moves/" + id + "/cleanup-source", null).status());
    }

    @Test
    void datenbankenZiehenMitWennForceDieFehlendeMariadbUebergeht() throws Exception {
        Sitzung admin = admin();
        StandInAgent quelle = node();
        StandInAgent ziel = zweiterNode();
        speicherEinrichten();
        long sub = subscription(admin, quelle.serverId);
        String db = "db_" + kurz();
        // A MariaDB database with latin1 charset and collation is inserted directly for the
        // subscription on the source, plus an account with all grants from localhost.
        long dbId = jdbc.queryForObject("INSERT INTO db_instance (container_access, server_id, size_bytes, subscription_id, access_mode,"
                + " charset, db_collation, engine, name, allowed_sources) VALUES (false, ?, 0, ?, 'localhost',"
                + " 'latin1', 'latin1_german1_ci', 'mariadb', ?, '{}') RETURNING id", Long.class, quelle.serverId, sub, db);
        long konto = jdbc.queryForObject("INSERT INTO db_user (db_instance_id, username, allowed_hosts, grants)"
                + " VALUES (?, ?, '{localhost}', '{ALL}') RETURNING id", Long.class, dbId, db + "_u");
        // A data file in the database directory on the source, which must reach the target
        // unchanged.
        datei(quelle, "/var/lib/mysql/" + db + "/kunden.ibd", "zeilen");
        // Das Konto auf der Quelle, mit Passwort (wie der Ersatz-Agent es nach DB_USER_UPSERT führt).
        datei(quelle, "/var/lib/kastra-ersatz/mysql-benutzer/" + db + "_u.properties", "database=" + db
                + "\nhosts=localhost\ngrants=ALL\npasswort=" + Hashing.sha256Hex("Geheim-" + db) + "\n");

        // Without force, the preflight fails on the Datenbanken check, because the target lacks
        // MariaDB.
        Antwort ohne = admin.post("/api/v1/subscriptions/" + sub + "/move", Map.of("targetServerId", ziel.serverId));
        assertEquals("MOVE_PREFLIGHT_FAILED", ohne.body().path("code").asText());
        assertTrue(ohne.body().path("detail").asText().startsWith("Datenbanken: "), ohne.toString());
        // With force, the failed check is skipped and the move starts.
        assertEquals(200, admin.post("/api/v1/subscriptions/" + sub + "/move",
                Map.of("targetServerId", ziel.serverId, "force", true)).status());
        JsonNode umzug = warte(() -> letzterUmzug(admin, sub), fertig());
        assertEquals("SUCCEEDED", umzug.path("status").asText(), umzug.toString());
        // The move records the database by name.
        assertEquals(db, umzug.path("databases").path(0).asText());
        assertEquals("zeilen", Files.readString(aufKnoten(ziel, "/var/lib/mysql/" + db + "/kunden.ibd")));
        // A db.opt carrying the database's collation is written on the target.
        assertTrue(Files.readString(aufKnoten(ziel, "/var/lib/mysql/" + db + "/db.opt")).contains("latin1_german1_ci"));
        // The database record now points at the target server.
        assertEquals(ziel.serverId, jdbc.queryForObject("SELECT server_id FROM db_instance WHERE name = ?", Long.class, db));
        // Das Konto kommt mit der Datenbank nach, sein Passwort gilt auf dem Ziel.
        jdbc.update("INSERT INTO server_role (server_id, role) VALUES (?, 'db') ON CONFLICT DO NOTHING", ziel.serverId);
        // Logs in as the moved account with the plain password whose hash was stored on the
        // source; ok shows that the password came along.
        JsonNode anmeldung = admin.post("/api/v1/databases/" + dbId + "/zugriff/test",
                Map.of("userId", konto, "password", "Geheim-" + db)).body();
        assertTrue(anmeldung.path("ok").asBoolean(), anmeldung.toString());
    }

    @Test
    void scheitertDieWiederherstellungBleibtDieSubscriptionAufDerQuelleUndDasZielWirdGeleert() throws Exception {
        Sitzung admin = admin();
        StandInAgent quelle = node();
        StandInAgent ziel = zweiterNode();
        speicherEinrichten();
        long sub = subscription(admin, quelle.serverId);
        String home = home(admin, sub);
        datei(quelle, home + "/httpdocs/index.html", "bleibt");
        // Eine Datei, wo das Ziel das Home anlegen will, lässt die Wiederherstellung scheitern.
        datei(ziel, home, "im Weg");

        // The start itself succeeds; the failure only shows once the move has finished.
        assertEquals(200, admin.post("/api/v1/subscriptions/" + sub + "/move", Map.of("targetServerId", ziel.serverId)).status());
        JsonNode umzug = warte(() -> letzterUmzug(admin, sub), fertig());
        assertEquals("FAILED", umzug.path("status").asText(), umzug.toString());
        // The move stops in the RESTORE phase and carries an error text.
        assertEquals("RESTORE", umzug.path("phase").asText());
        assertFalse(umzug.path("error").asText().isBlank());
        // The target's home path, where the blocking file was, no longer exists.
        assertFalse(Files.exists(aufKnoten(ziel, home)), "die Reste auf dem Ziel sind entfernt");
        JsonNode s = admin.get("/api/v1/subscriptions/" + sub).body();
        // The subscription stays on the source, is not suspended, and keeps its file intact.
        assertEquals(quelle.serverId, s.path("serverId").asLong());
        assertFalse(s.path("suspended").asBoolean());
        assertEquals("bleibt", Files.readString(aufKnoten(quelle, home + "/httpdocs/index.html")));

        Antwort aufraeumen = admin.post("/api/v1/moves/" + umzug.path("id").asLong() + "/cleanup-source", null);
        // After a failed move, cleanup is refused with 409 CONFLICT, so the source data stays.
        assertEquals(409, aufraeumen.status());
        assertEquals("CONFLICT", aufraeumen.body().path("code").asText());
    }

    @Test
    void startLehntAbOhneEinenUmzugAnzulegen() throws Exception {
        Sitzung admin = admin();
        long quelle = node().serverId;
        long sub = subscription(admin, quelle);

        // Derselbe Node: ein einziger Fehler, sonst nichts.
        JsonNode gleich = admin.get("/api/v1/subscriptions/" + sub + "/move/preflight?targetServerId=" + quelle).body();
        // With the same node as target there is exactly one check, named Ziel-Node, and an unknown
        // target id gives 404.
        assertEquals(1, gleich.path("checks").size());
        assertEquals("Ziel-Node", gleich.path("checks").path(0).path("name").asText());
        assertEquals(404, admin.get("/api/v1/subscriptions/" + sub + "/move/preflight?targetServerId=999999").status());

        // Ein Ziel ohne Verbindung und ohne Speicher: Fehler ohne force.
        long ziel = nodeOhneAgent("{}");
        // The target has no agent connection and no storage, so the start fails the preflight with
        // 409 and a detail that names the Ziel-Node check.
        Antwort a = admin.post("/api/v1/subscriptions/" + sub + "/move", Map.of("targetServerId", ziel));
        assertEquals(409, a.status());
        assertEquals("MOVE_PREFLIGHT_FAILED", a.body().path("code").asText());
        assertTrue(a.body().path("detail").asText().contains("Ziel-Node: "), a.toString());
        // A refused start leaves no move record behind.
        assertEquals(0, admin.get("/api/v1/subscriptions/" + sub + "/moves").body().size());

        // Ein laufender Umzug sperrt auch mit force.
        jdbc.update("INSERT INTO subscription_move (subscription_id, source_server_id, target_server_id, status, phase,"
                + " source_cleaned, started_at) VALUES (?, ?, ?, 'RUNNING', 'BACKUP', false, now())", sub, quelle, ziel);
        // With the RUNNING move row inserted above, the preflight reports the Laufender Umzug
        // check as ERROR.
        JsonNode vorab = admin.get("/api/v1/subscriptions/" + sub + "/move/preflight?targetServerId=" + ziel).body();
        assertEquals("ERROR", pruefung(vorab, "Laufender Umzug").path("severity").asText());
        Antwort erzwungen = admin.post("/api/v1/subscriptions/" + sub + "/move", Map.of("targetServerId", ziel, "force", true));
        // Unlike the other preflight errors, a running move is not overridden by force, and the
        // start answers 409 MOVE_IN_PROGRESS.
        assertEquals(409, erzwungen.status());
        assertEquals("MOVE_IN_PROGRESS", erzwungen.body().path("code").asText());
    }

    @Test
    void vorpruefungVergleichtSpeicherPlatzLaufzeitenUndDatenbanken() throws Exception {
        Sitzung admin = admin();
        long sub = subscription(admin, node().serverId);
        // A target without an agent whose JSON lists no runtimes and no services; the same shape
        // is later written into its facts.
        long ziel = nodeOhneAgent("{\"runtimes\": [], \"services\": []}");
        String pfad = "/api/v1/subscriptions/" + sub + "/move/preflight?targetServerId=" + ziel;

        // Speicher: fehlt er am Ziel, dann ein anderer als an der Quelle.
        jdbc.update("INSERT INTO storage_target (server_id, type, share_path, ueber_tunnel)"
                + " SELECT ?, 'local', '/tmp/anderswo-" + kurz() + "', false"
                + " WHERE NOT EXISTS (SELECT 1 FROM storage_target WHERE server_id = ?)", node().serverId, node().serverId);
        // The node() server now has a local storage target but the target has none, and the
        // storage check message says so.
        assertTrue(pruefung(admin.get(pfad).body(), "Sicherungsspeicher").path("message").asText().contains("ohne eingebundenen"));
        // The target gets a local storage target of its own with a different share path, which the
        // check rates as ERROR.
        jdbc.update("INSERT INTO storage_target (server_id, type, share_path, ueber_tunnel) VALUES (?, 'local', ?, false)",
                ziel, "/tmp/fremd-" + kurz());
        assertEquals("ERROR", pruefung(admin.get(pfad).body(), "Sicherungsspeicher").path("severity").asText());

        // Platz: Quota plus ein Fünftel Reserve.
        jdbc.update("UPDATE subscription SET disk_quota_bytes = 1000 WHERE id = ?", sub);
        // A quota of 1000 bytes needs 1000 plus a fifth, which is 1200 bytes free; 1199 is one
        // short and gives ERROR.
        jdbc.update("UPDATE server SET disk_free_bytes = 1199 WHERE id = ?", ziel);
        assertEquals("ERROR", pruefung(admin.get(pfad).body(), "Plattenplatz").path("severity").asText());
        // Exactly 1200 bytes free is enough.
        jdbc.update("UPDATE server SET disk_free_bytes = 1200 WHERE id = ?", ziel);
        assertEquals("OK", pruefung(admin.get(pfad).body(), "Plattenplatz").path("severity").asText());

        // Laufzeiten: eine Node.js-Domain braucht ihre Version auf dem Ziel.
        long vhost = domain(admin, Map.of("subscriptionId", sub, "hostname", "app-" + kurz() + ".kastra.test",
                "runtime", "node", "vhostMode", "nginx_proxy")).path("id").asLong();
        // Sets the domain's Node.js version to 20, updating the row if one already exists for the
        // vhost; the Node 20 check is ERROR while the target lists no runtimes.
        jdbc.update("INSERT INTO node_settings (vhost_id, entrypoint, install_command, version, working_dir, env)"
                + " VALUES (?, 'app.js', 'npm ci', '20', '.', '{}'::jsonb)"
                + " ON CONFLICT (vhost_id) DO UPDATE SET version = '20'", vhost);
        assertEquals("ERROR", pruefung(admin.get(pfad).body(), "Node 20").path("severity").asText());
        // Once the target's facts list a RUNTIME_NODE with version 20, the check is OK.
        jdbc.update("UPDATE server SET facts = '{\"runtimes\": [{\"type\": \"RUNTIME_NODE\", \"version\": \"20\"}],"
                + " \"services\": []}'::jsonb WHERE id = ?", ziel);
        assertEquals("OK", pruefung(admin.get(pfad).body(), "Node 20").path("severity").asText());

        // Datenbanken: nur mit MariaDB auf dem Ziel.
        jdbc.update("INSERT INTO db_instance (container_access, server_id, size_bytes, subscription_id, access_mode,"
                + " charset, db_collation, engine, name, allowed_sources) VALUES (false, ?, 0, ?, 'local', 'utf8mb4',"
                + " 'utf8mb4_unicode_ci', 'mariadb', ?, '{}')", node().serverId, sub, "db_" + kurz());
        // A MariaDB database of the subscription makes the Datenbanken check ERROR while the
        // target's services lack mariadb.
        assertEquals("ERROR", pruefung(admin.get(pfad).body(), "Datenbanken").path("severity").asText());
        // This replaces the whole facts object and drops the runtimes; only the Datenbanken check
        // is read afterwards.
        jdbc.update("UPDATE server SET facts = '{\"services\": [\"mariadb\"]}'::jsonb WHERE id = ?", ziel);
        assertEquals("OK", pruefung(admin.get(pfad).body(), "Datenbanken").path("severity").asText());
    }
}
