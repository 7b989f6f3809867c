/*
 * Umzug einer Domain mit ihrer Gruppe in eine andere Subscription über HTTP: Vorprüfung mit Plan,
 * Start, Freigabe der Quelle und Zurücknahme, auf demselben Node und mit Node-Wechsel über zwei
 * Ersatz-Agents, dazu die Ablehnungen und die Grenzen, die force übergeht.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.StandInAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DomainUmzugTest extends UmzugsTestBasis {

    /**
     * Reads the current state of a domain move by its id; warte polls this until a condition
     * holds.
     */
    private JsonNode umzug(Sitzung s, long id) {
        return s.get("/api/v1/domain-moves/" + id).body();
    }

    /**
     * Turns plan.erledigt into the list of completed step names, such as "verschoben", "gesichert"
     * or "zurueck:gesichert".
     */
    private static List<String> erledigt(JsonNode umzug) {
        return JSON.convertValue(umzug.path("plan").path("erledigt"), JSON.getTypeFactory()
                .constructCollectionType(List.class, String.class));
    }

    /** Eine Hauptdomain mit Ordner und Datei auf dem Node; liefert die Domain. */
    private JsonNode domainMitDatei(Sitzung s, StandInAgent node, long sub, Long parent, String hostname) throws Exception {
        // A null parent builds a main-domain request with subscriptionId; otherwise it builds a
        // subdomain request with parentId, static and nginx_only in both cases.
        JsonNode d = domain(s, parent == null
                ? Map.of("subscriptionId", sub, "hostname", hostname, "runtime", "static", "vhostMode", "nginx_only")
                : Map.of("parentId", parent, "hostname", hostname, "runtime", "static", "vhostMode", "nginx_only"));
        // index.html holds the hostname as content, so a copy on the target can be matched to its
        // domain.
        datei(node, d.path("directory").asText() + "/httpdocs/index.html", hostname);
        return d;
    }

    @Test
    void umzugAufDemselbenNodeVerschiebtDieOrdnerUndGibtDieQuelleFrei() throws Exception {
        Sitzung admin = admin();
        StandInAgent node = node();
        long quelle = subscription(admin, node.serverId);
        long ziel = subscription(admin, node.serverId);
        String host = "laden-" + kurz() + ".kastra.test";
        JsonNode haupt = domainMitDatei(admin, node, quelle, null, host);
        JsonNode unter = domainMitDatei(admin, node, quelle, haupt.path("id").asLong(), "blog." + host);
        // conf.php names the source subscription's home path; this reference makes the preflight
        // report "Verweise" as WARN.
        datei(node, unter.path("directory").asText() + "/httpdocs/conf.php", "include '" + home(admin, quelle) + "/lib.php';");
        long id = haupt.path("id").asLong();
        // Eine Sicherungskopie unter einem anderen Ordner nennt denselben Pfad, ist aber nicht er.
        String alt = haupt.path("directory").asText();
        assertEquals(200, admin.post("/api/v1/subscriptions/" + quelle + "/cronjobs", Map.of("schedule", "0 3 * * *",
                "command", "cp -r " + alt + " /sicherung" + alt, "vhostId", id)).status());

        JsonNode vorab = admin.get("/api/v1/vhosts/" + id + "/move/preflight?targetSubscriptionId=" + ziel).body();
        assertEquals(0, vorab.path("errors").asInt(), vorab.toString());
        assertFalse(vorab.path("nodeWechsel").asBoolean());
        // The group found by the preflight holds the main domain and its subdomain, two entries.
        assertEquals(2, vorab.path("gruppe").path("domains").size());
        String neuerOrdner = vorab.path("gruppe").path("domains").path(0).path("neuerOrdner").asText();
        assertEquals(home(admin, ziel) + "/" + host, neuerOrdner);
        assertEquals("WARN", pruefung(vorab, "Verweise").path("severity").asText());

        // The domains list must name the whole group; naming only part of it fails with
        // DOMAIN_MOVE_GROUP_CHANGED, as checked in the last tests.
        Antwort start = admin.post("/api/v1/vhosts/" + id + "/move", Map.of("targetSubscriptionId", ziel,
                "domains", List.of(id, unter.path("id").asLong())));
        assertEquals(200, start.status(), start.toString());
        long moveId = start.body().path("id").asLong();
        JsonNode m = warte(() -> umzug(admin, moveId), fertig());
        assertEquals("SUCCEEDED", m.path("status").asText(), m.toString());
        // On the same node the move records the steps "verschoben" and "umgehaengt".
        assertTrue(erledigt(m).containsAll(List.of("verschoben", "umgehaengt")));
        assertEquals(host, Files.readString(aufKnoten(node, neuerOrdner + "/httpdocs/index.html")));
        assertFalse(Files.exists(aufKnoten(node, haupt.path("directory").asText())));
        assertEquals(neuerOrdner, admin.get("/api/v1/domains/" + id).body().path("directory").asText());
        // The cron job now belongs to the target subscription; its first path points to the new
        // folder, while "/sicherung" plus the old path is left as it was.
        assertEquals("cp -r " + neuerOrdner + " /sicherung" + alt,
                admin.get("/api/v1/subscriptions/" + ziel + "/cronjobs").body().path(0).path("command").asText());
        // The move is still listed under the source subscription.
        assertEquals(moveId, admin.get("/api/v1/subscriptions/" + quelle + "/domain-moves").body().path(0).path("id").asLong());

        // Ein erfolgreicher Umzug wird nicht zurückgenommen, wohl aber freigegeben.
        assertEquals(409, admin.post("/api/v1/domain-moves/" + moveId + "/zuruecknehmen", null).status());
        assertEquals(200, admin.post("/api/v1/domain-moves/" + moveId + "/cleanup-source", null).status());
        assertTrue(warte(() -> umzug(admin, moveId), n -> n.path("sourceCleaned").asBoolean()).path("sourceCleaned").asBoolean());
    }

    @Test
    void umzugAufEinenAnderenNodeUebertraegtUndDieFreigabeRaeumtDieQuelle() throws Exception {
        Sitzung admin = admin();
        StandInAgent quellNode = node();
        StandInAgent zielNode = zweiterNode();
        // speicherEinrichten prepares the storage that both nodes share; with it the preflight
        // check "Sicherungsspeicher" is OK.
        speicherEinrichten();
        long quelle = subscription(admin, quellNode.serverId);
        long ziel = subscription(admin, zielNode.serverId);
        String host = "wechsel-" + kurz() + ".kastra.test";
        JsonNode d = domainMitDatei(admin, quellNode, quelle, null, host);
        long id = d.path("id").asLong();

        JsonNode vorab = admin.get("/api/v1/vhosts/" + id + "/move/preflight?targetSubscriptionId=" + ziel).body();
        assertEquals(0, vorab.path("errors").asInt(), vorab.toString());
        assertTrue(vorab.path("nodeWechsel").asBoolean());
        assertEquals("OK", pruefung(vorab, "Sicherungsspeicher").path("severity").asText());

        long moveId = admin.post("/api/v1/vhosts/" + id + "/move", Map.of("targetSubscriptionId", ziel,
                "domains", List.of(id))).body().path("id").asLong();
        JsonNode m = warte(() -> umzug(admin, moveId), fertig());
        assertEquals("SUCCEEDED", m.path("status").asText(), m.toString());
        // A move across nodes records the steps gesichert, geholt, umgehaengt and dns.
        assertTrue(erledigt(m).containsAll(List.of("gesichert", "geholt", "umgehaengt", "dns")));
        String neuerOrdner = home(admin, ziel) + "/" + host;
        assertEquals(host, Files.readString(aufKnoten(zielNode, neuerOrdner + "/httpdocs/index.html")));
        // The source folder stays on the old node until the cleanup is requested.
        assertTrue(Files.exists(aufKnoten(quellNode, d.path("directory").asText())), "die Quelle bleibt bis zur Freigabe");
        Path repository = repository(moveId);
        assertTrue(Files.isDirectory(repository));

        admin.post("/api/v1/domain-moves/" + moveId + "/cleanup-source", null);
        warte(() -> umzug(admin, moveId), n -> n.path("sourceCleaned").asBoolean());
        Path alt = aufKnoten(quellNode, d.path("directory").asText());
        // The folder may vanish only after sourceCleaned is set, so this waits up to 50 times 200
        // ms, about ten seconds.
        for (int i = 0; i < 50 && Files.exists(alt); i++) Thread.sleep(200);
        assertFalse(Files.exists(alt));
        assertFalse(Files.exists(repository));
    }

    /** Der Ordner des Übertragungs-Repositorys im gemeinsamen Speicher. */
    private Path repository(long moveId) {
        // The repository path joins the share path of the source server's lowest-id storage target
        // with the repository column of the move.
        return Path.of(jdbc.queryForObject("SELECT t.share_path FROM storage_target t JOIN domain_move m"
                        + " ON t.server_id = m.source_server_id WHERE m.id = ? ORDER BY t.id LIMIT 1", String.class, moveId),
                jdbc.queryForObject("SELECT repository FROM domain_move WHERE id = ?", String.class, moveId));
    }

    @Test
    void gescheiterterUmzugWirdZurueckgenommenUndDanachFreigegeben() throws Exception {
        Sitzung admin = admin();
        StandInAgent quellNode = node();
        StandInAgent zielNode = zweiterNode();
        speicherEinrichten();
        long quelle = subscription(admin, quellNode.serverId);
        long ziel = subscription(admin, zielNode.serverId);
        String host = "zurueck-" + kurz() + ".kastra.test";
        JsonNode d = domainMitDatei(admin, quellNode, quelle, null, host);
        long id = d.path("id").asLong();
        // A mail domain in mode "full" is inserted directly and the target node gets the mail
        // role, so the move also carries mailbox data.
        jdbc.update("INSERT INTO mail_domain (active, rate_limit_per_hour, spam_im_posteingang, subscription_id,"
                + " server_id, vhost_id, dkim_selector, mode, name, spam_immer, spam_nie)"
                + " VALUES (true, 200, false, ?, ?, ?, 'kastra', 'full', ?, '{}', '{}')", quelle, quellNode.serverId, id, host);
        mailRolle(zielNode.serverId);
        datei(quellNode, "/var/vmail/" + host + "/info/cur/1", "post");
        // Eine Datei, wo das Ziel die Post ablegen will: die Ordner kommen an, dann scheitert es.
        Path imWeg = datei(zielNode, "/var/vmail/" + host, "im Weg");

        Antwort start = admin.post("/api/v1/vhosts/" + id + "/move", Map.of("targetSubscriptionId", ziel,
                "domains", List.of(id)));
        assertEquals(200, start.status(), start.toString());
        long moveId = start.body().path("id").asLong();
        JsonNode m = warte(() -> umzug(admin, moveId), fertig());
        // The move fails in phase UEBERTRAGUNG with only "gesichert" completed, yet index.html
        // already exists on the target, leaving a partial state.
        assertEquals("FAILED", m.path("status").asText(), m.toString());
        assertEquals("UEBERTRAGUNG", m.path("phase").asText());
        assertEquals(List.of("gesichert"), erledigt(m));
        Path zielOrdner = aufKnoten(zielNode, home(admin, ziel) + "/" + host);
        assertTrue(Files.exists(zielOrdner.resolve("httpdocs/index.html")));
        // Source cleanup of a failed move that has not been rolled back is refused with 409.
        assertEquals(409, admin.post("/api/v1/domain-moves/" + moveId + "/cleanup-source", null).status());

        assertEquals(200, admin.post("/api/v1/domain-moves/" + moveId + "/zuruecknehmen", null).status());
        // Ends the wait on either ROLLED_BACK or a FAILED whose error starts with "Die
        // Zurücknahme", so a failed rollback stops the polling instead of running into the
        // timeout; the next line then demands ROLLED_BACK.
        m = warte(() -> umzug(admin, moveId), n -> "ROLLED_BACK".equals(n.path("status").asText())
                || "FAILED".equals(n.path("status").asText()) && n.path("error").asText().startsWith("Die Zurücknahme"));
        assertEquals("ROLLED_BACK", m.path("status").asText(), m.toString());
        assertTrue(erledigt(m).contains("zurueck:gesichert"));
        // The rollback removes both the restored target folder and the blocking file, and it keeps
        // the domain directory and the source file unchanged.
        assertFalse(Files.exists(zielOrdner), "was die Wiederherstellung schrieb, ist vom Ziel entfernt");
        assertFalse(Files.exists(imWeg));
        assertEquals(d.path("directory").asText(), admin.get("/api/v1/domains/" + id).body().path("directory").asText());
        assertTrue(Files.exists(aufKnoten(quellNode, d.path("directory").asText() + "/httpdocs/index.html")));
        // A second rollback is refused with 409.
        assertEquals(409, admin.post("/api/v1/domain-moves/" + moveId + "/zuruecknehmen", null).status());

        Path repository = repository(moveId);
        // Cleanup after a rollback deletes the repository but leaves the source data in place.
        admin.post("/api/v1/domain-moves/" + moveId + "/cleanup-source", null);
        warte(() -> umzug(admin, moveId), n -> n.path("sourceCleaned").asBoolean());
        assertFalse(Files.exists(repository));
        assertTrue(Files.exists(aufKnoten(quellNode, d.path("directory").asText())), "nach der Zurücknahme bleiben die Daten");
    }

    @Test
    void vorpruefungUndStartLehnenAb() throws Exception {
        Sitzung admin = admin();
        StandInAgent node = node();
        long quelle = subscription(admin, node.serverId);
        long ziel = subscription(admin, node.serverId);
        String host = "belegt-" + kurz() + ".kastra.test";
        JsonNode haupt = domainMitDatei(admin, node, quelle, null, host);
        long id = haupt.path("id").asLong();
        long unter = domainMitDatei(admin, node, quelle, id, "neben." + host).path("id").asLong();
        String basis = "/api/v1/vhosts/" + id + "/move";

        // A preflight into the source subscription itself gives VALIDATION_FAILED; a malformed
        // zuordnung and a start without a target answer 400.
        assertEquals("VALIDATION_FAILED", admin.get(basis + "/preflight?targetSubscriptionId=" + quelle).body().path("code").asText());
        assertEquals(400, admin.get(basis + "/preflight?targetSubscriptionId=" + ziel + "&zuordnung=a:9").status());
        assertEquals(400, admin.post(basis, Map.of("domains", List.of(id))).status());
        Antwort gruppe = admin.post(basis, Map.of("targetSubscriptionId", ziel, "domains", List.of(id)));
        assertEquals("DOMAIN_MOVE_GROUP_CHANGED", gruppe.body().path("code").asText());

        // Ein leerer Ordner am Ziel ist frei, einer mit Inhalt belegt – auch force hilft dann nicht.
        Path zielOrdner = aufKnoten(node, home(admin, ziel) + "/" + host);
        Files.createDirectories(zielOrdner);
        // An empty existing folder at the target produces no "Zielverzeichnisse" check at all, so
        // pruefung yields null.
        assertNull(pruefung(admin.get(basis + "/preflight?targetSubscriptionId=" + ziel).body(), "Zielverzeichnisse"));
        Files.writeString(zielOrdner.resolve("alt.html"), "alt");
        JsonNode vorab = admin.get(basis + "/preflight?targetSubscriptionId=" + ziel).body();
        assertEquals("ERROR", pruefung(vorab, "Zielverzeichnisse").path("severity").asText());
        // The occupied folder blocks the start with DOMAIN_MOVE_PREFLIGHT_FAILED even with force,
        // and no move record is created.
        Antwort start = admin.post(basis, Map.of("targetSubscriptionId", ziel, "domains", List.of(id, unter), "force", true));
        assertEquals(409, start.status());
        assertEquals("DOMAIN_MOVE_PREFLIGHT_FAILED", start.body().path("code").asText());
        assertEquals(0, admin.get("/api/v1/vhosts/" + id + "/domain-moves").body().size());
    }

    @Test
    void grenzenDesTarifsUebergehtNurForce() throws Exception {
        Sitzung admin = admin();
        StandInAgent node = node();
        long quelle = subscription(admin, node.serverId);
        long ziel = subscription(admin, node.serverId);
        long id = domainMitDatei(admin, node, quelle, null, "grenze-" + kurz() + ".kastra.test").path("id").asLong();
        // The plan allows zero domains and is attached to the target subscription, so the domain
        // limit becomes the only error.
        long plan = jdbc.queryForObject("INSERT INTO plan (name, organization_id, max_domains, max_databases,"
                + " max_mailboxes, disk_quota_bytes, traffic_bytes, io_weight, tasks_max, cpu_quota, memory_max)"
                + " VALUES (?, (SELECT min(id) FROM organization), 0, 5, 5, 0, 0, 100, 100, '100%', '1G') RETURNING id",
                Long.class, "ohne-domains-" + kurz());
        jdbc.update("UPDATE subscription SET plan_id = ? WHERE id = ?", plan, ziel);
        String basis = "/api/v1/vhosts/" + id + "/move";

        assertEquals("ERROR", pruefung(admin.get(basis + "/preflight?targetSubscriptionId=" + ziel).body(),
                "Grenze Domains").path("severity").asText());
        Map<String, Object> auftrag = Map.of("targetSubscriptionId", ziel, "domains", List.of(id));
        assertEquals("DOMAIN_MOVE_PREFLIGHT_FAILED", admin.post(basis, auftrag).body().path("code").asText());
        // With force the limit error is passed over, and the move runs to SUCCEEDED.
        Antwort erzwungen = admin.post(basis, Map.of("targetSubscriptionId", ziel, "domains", List.of(id), "force", true));
        assertEquals(200, erzwungen.status(), erzwungen.toString());
        long moveId = erzwungen.body().path("id").asLong();
        assertEquals("SUCCEEDED", warte(() -> umzug(admin, moveId), fertig()).path("status").asText());
    }
}
