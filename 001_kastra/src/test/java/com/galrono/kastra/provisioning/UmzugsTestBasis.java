/*
 * Gemeinsames für die Umzugstests: ein zweiter Ersatz-Agent als Ziel-Node (einmal je Testlauf),
 * derselbe Sicherungsspeicher auf beiden Nodes (als Zeile im Panel und im angewandten Zustand der
 * Agents), Nodes ohne Agent für reine Vorprüfungen und Warten auf den Ausgang eines Umzugs.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.StandInAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

abstract class UmzugsTestBasis extends IntegrationsTest {

    private static StandInAgent zweiter;
    private static boolean speicherBereit;

    /** Ein zweiter verbundener Node, einmal je Testlauf angemeldet. */
    protected synchronized StandInAgent zweiterNode() throws Exception {
        if (zweiter == null) {
            zweiter = StandInAgent.starten(jdbc, enrollPort, grpcPort, "node2-umzug.kastra.test");
            Runtime.getRuntime().addShutdownHook(new Thread(zweiter::close));
        }
        return zweiter;
    }

    /**
     * Beide Nodes binden denselben Speicher ein: hat der gemeinsame Node schon einen, bekommt der
     * zweite dessen Angaben, sonst beide einen lokalen Ordner. Danach übernehmen beide Agents den
     * Zustand, der ihn nennt.
     */
    protected synchronized void speicherEinrichten() throws Exception {
        StandInAgent eins = node();
        StandInAgent zwei = zweiterNode();
        if (speicherBereit) {
            return;
        }
        List<String> vorhanden = jdbc.queryForList(
                "SELECT share_path FROM storage_target WHERE server_id = ? ORDER BY id LIMIT 1", String.class,
                eins.serverId);
        String pfad = vorhanden.isEmpty() ? Files.createTempDirectory("kastra-speicher-").toString() : vorhanden.get(0);
        for (StandInAgent a : List.of(eins, zwei)) {
            jdbc.update("INSERT INTO storage_target (server_id, type, share_path, ueber_tunnel)"
                    + " SELECT ?, 'local', ?, false WHERE NOT EXISTS (SELECT 1 FROM storage_target WHERE server_id = ?)",
                    a.serverId, pfad, a.serverId);
            Sitzung s = admin();
            for (int i = 0; i < 100 && !angewandt(a, pfad); i++) {
                if (i % 25 == 0) {
                    s.post("/api/v1/nodes/" + a.serverId + "/apply", null);
                }
                Thread.sleep(200);
            }
            if (!angewandt(a, pfad)) {
                throw new IllegalStateException("Speicher nicht angewandt: " + a.log());
            }
        }
        speicherBereit = true;
    }

    /** Ob der zuletzt angewandte Zustand des Agents den Speicherpfad nennt. */
    private static boolean angewandt(StandInAgent a, String pfad) throws Exception {
        Path p = a.dir.resolve("state.json");
        return Files.exists(p) && Files.readString(p).contains(pfad);
    }

    /** Schaltet den Mailserver eines Nodes ein, wie ein Administrator es tut. */
    protected void mailRolle(long serverId) throws Exception {
        assertEquals(200, admin().put("/api/v1/nodes/" + serverId, Map.of("mailEnabled", true)).status());
    }

    /** Ein Node ohne Agent, nicht verbunden; für Vorprüfungen, die nur Panel-Daten lesen. */
    protected long nodeOhneAgent(String facts) {
        return jdbc.queryForObject("INSERT INTO server (hostname, status, facts, av_enabled, av_extra_signatures,"
                + " av_mail_scan, crowdsec_enabled, firewall_enabled, ftp_enabled, job_keep_days,"
                + " kastra_update_enabled, log_keep_days, mail_enabled, updates_enabled, applied_generation,"
                + " desired_generation) VALUES (?, 'OFFLINE', ?::jsonb, false, false, false, false, false, false,"
                + " 30, false, 30, false, false, 0, 0) RETURNING id", Long.class, "ohne-" + kurz() + ".kastra.test", facts);
    }

    protected long subscription(Sitzung s, long serverId) {
        Antwort a = s.post("/api/v1/subscriptions", Map.of("name", "umzug-" + kurz(), "serverId", serverId));
        if (a.status() != 200) throw new IllegalStateException(a.toString());
        return a.body().path("id").asLong();
    }

    protected JsonNode domain(Sitzung s, Map<String, Object> anfrage) {
        Antwort a = s.post("/api/v1/domains", anfrage);
        if (a.status() != 200) throw new IllegalStateException(a.toString());
        return a.body();
    }

    protected static String home(Sitzung s, long subscriptionId) {
        return s.get("/api/v1/subscriptions/" + subscriptionId).body().path("homeDir").asText();
    }

    /** Eine Datei auf dem Node, unter dessen Wurzel. */
    protected static Path aufKnoten(StandInAgent a, String pfad) {
        return a.root.resolve(pfad.replaceFirst("^/+", ""));
    }

    protected static Path datei(StandInAgent a, String pfad, String inhalt) throws Exception {
        Path p = aufKnoten(a, pfad);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, inhalt);
    }

    /** Fragt ab, bis die Bedingung gilt (höchstens 30 s), und liefert die letzte Antwort. */
    protected static JsonNode warte(Supplier<JsonNode> abfrage, Predicate<JsonNode> bis) throws Exception {
        JsonNode n = abfrage.get();
        for (int i = 0; i < 150 && !bis.test(n); i++) {
            Thread.sleep(200);
            n = abfrage.get();
        }
        return n;
    }

    protected static Predicate<JsonNode> fertig() {
        return n -> n != null && !"RUNNING".equals(n.path("status").asText());
    }


    /** Die Prüfung mit diesem Namen aus einer Vorprüfung, oder null. */
    protected static JsonNode pruefung(JsonNode vorpruefung, String name) {
        for (JsonNode c : vorpruefung.path("checks")) {
            if (name.equals(c.path("name").asText())) return c;
        }
        return null;
    }
}
