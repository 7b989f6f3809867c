/*
 * Die DNS-Zonen der Domains über /api/v1/dns/zonen: ein Kunde legt die Zone seiner Domain an (NS-
 * und A-Einträge im Zustand des DNS-Node), eine Zone über der Domain eines anderen Kunden wird
 * abgelehnt; Einträge von Hand mit der SPF-Prüfung; die Mail-Einträge kommen beim Einschalten von
 * Mail; der A-Eintrag folgt dem Umzug der Subscription. Die Domains liegen auf einem eigenen
 * Ersatz-Agent mit einer veröffentlichbaren Adresse, die Zonen auf dem gemeinsamen Node.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.StandInAgent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class DnsZonenTest extends HostingTestBasis {

    private static final String ADRESSE = "192.0.2.41";
    private static StandInAgent web;

    /** Ein Web-Node mit der Adresse ADRESSE, einmal je Testlauf; der gemeinsame Node bleibt der DNS-Node. */
    private synchronized StandInAgent webNode() throws Exception {
        if (web == null) {
            // Die Ersatz-Agents melden sich alle mit der Rolle dns an; Zonen bekommt der erste. Damit das der
            // gemeinsame Node ist, verlieren Nodes, die andere Tests vorher angemeldet haben, die Rolle.
            jdbc.update("DELETE FROM server_role WHERE role = 'dns' AND server_id <> ?", node().serverId);
            web = StandInAgent.starten(jdbc, enrollPort, grpcPort, "dnsweb.kastra.test", "--ipv4", ADRESSE);
            Runtime.getRuntime().addShutdownHook(new Thread(web::close));
            assertEquals(200, admin().put("/api/v1/nodes/" + web.serverId, Map.of("roles", List.of("web"))).status());
        }
        return web;
    }

    /** Eine Domain des Kunden (null: Standardkunde) in einer neuen Subscription auf dem Web-Node. */
    private JsonNode webDomain(Long kunde, String hostname) throws Exception {
        Map<String, Object> abo = new HashMap<>(Map.of("name", "dns" + kurz(), "serverId", webNode().serverId));
        abo.put("customerId", kunde);
        long sub = admin().post("/api/v1/subscriptions", abo).body().path("id").asLong();
        Antwort a = admin().post("/api/v1/domains", Map.of("subscriptionId", sub, "hostname", hostname, "runtime", "static"));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    private JsonNode zone(Sitzung s, JsonNode domain) {
        Antwort a = s.post("/api/v1/dns/zonen", Map.of("vhostId", domain.path("id").asLong()));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    /** Wartet, bis die Einträge der Zone im Zustand des DNS-Node ("name TYP inhalt", null ohne Zone) die Bedingung erfüllen. */
    private List<String> imZustand(String zone, Predicate<List<String>> bis) throws Exception {
        return eintraege(zustand(z -> bis.test(eintraege(z, zone))), zone);
    }

    private static List<String> eintraege(JsonNode zustand, String zone) {
        for (JsonNode z : zustand.path("dnsZones")) {
            if (zone.equals(z.path("name").asText())) {
                List<String> out = new ArrayList<>();
                z.path("records").forEach(r -> out.add(r.path("name").asText() + " " + r.path("type").asText() + " "
                        + r.path("content").asText() + (r.path("disabled").asBoolean() ? " aus" : "")));
                return out;
            }
        }
        return null;
    }

    @Test
    void kundeLegtZoneSeinerDomainAnUndLoeschtSie() throws Exception {
        long kunde = kunde("Kunde Zone " + kurz());
        Sitzung k = anmelden(kundenkonto(kunde));
        String host = "z" + kurz() + ".test";
        JsonNode zone = zone(k, webDomain(kunde, host));
        assertEquals(node().serverId, zone.path("serverId").asLong(), "die Zone liegt auf dem ersten DNS-Node");
        assertEquals("Master", zone.path("kind").asText());
        List<String> stand = imZustand(host + ".", e -> e != null && e.contains(host + " A " + ADRESSE));
        assertTrue(stand.contains(host + " NS node1.kastra.test"), stand.toString());
        assertEquals(List.of(host + "."), k.get("/api/v1/dns/zonen").body().findValuesAsText("name"));

        // Über der Domain eines anderen Kunden nur für den Administrator.
        String basis = "b" + kurz() + ".test";
        JsonNode eigene = webDomain(kunde, "a." + basis);
        webDomain(null, "x." + basis);
        Antwort fremd = k.post("/api/v1/dns/zonen", Map.of("vhostId", eigene.path("id").asLong(), "name", basis));
        assertEquals(403, fremd.status(), String.valueOf(fremd.body()));
        assertEquals(400, k.post("/api/v1/dns/zonen", Map.of("vhostId", eigene.path("id").asLong(), "kind", "Slave"))
                .status());

        assertEquals(200, k.delete("/api/v1/dns/zonen/" + zone.path("id").asLong()).status());
        imZustand(host + ".", e -> e == null);
    }

    @Test
    void eintraegeVonHand() throws Exception {
        String host = "h" + kurz() + ".test";
        Sitzung admin = admin();
        String pfad = "/api/v1/dns/zonen/" + zone(admin, webDomain(null, host)).path("id").asLong() + "/records";
        admin.post(pfad, Map.of("name", host, "type", "mx", "content", "10 mx." + host));
        admin.post(pfad, Map.of("name", "shop." + host, "type", "CNAME", "content", "alt." + host));
        JsonNode z = admin.post(pfad, Map.of("name", host, "type", "TXT", "content", "v=spf1 mx include:_spf.example ~all")).body();
        Map<String, Long> ids = new HashMap<>();
        z.path("records").forEach(r -> ids.put(r.path("type").asText(), r.path("id").asLong()));

        assertEquals(200, admin.put(pfad + "/" + ids.get("CNAME"), Map.of("name", "shop." + host, "type", "CNAME",
                "content", host, "ttl", 600)).status());
        assertEquals(200, admin.put(pfad + "/" + ids.get("MX"), Map.of("name", host, "type", "MX",
                "content", "10 mx." + host, "disabled", true)).status());
        assertEquals(200, admin.delete(pfad + "/" + ids.get("TXT")).status());
        List<String> stand = imZustand(host + ".", e -> e != null && e.contains(host + " MX 10 mx." + host + " aus")
                && e.stream().noneMatch(x -> x.contains("v=spf1")));
        assertTrue(stand.contains("shop." + host + " CNAME " + host), stand.toString());

        // Elf Abfragen sind eine zu viel; Kastras eigene Einträge, Namen außerhalb und unbekannte Typen bleiben draußen.
        String elf = "v=spf1 a mx ptr exists:x.example include:a.example include:b.example include:c.example"
                + " include:d.example include:e.example include:f.example redirect=g.example";
        JsonNode spf = admin.post(pfad, Map.of("name", host, "type", "TXT", "content", elf)).body();
        assertEquals("VALIDATION_FAILED", spf.path("code").asText(), spf.toString());
        assertEquals(400, admin.post(pfad, Map.of("name", "anderswo.test", "type", "XYZ", "content", "1")).status());
        assertEquals(409, admin.delete(pfad + "/" + ids.get("NS")).status());
    }

    @Test
    void mailEintraegeKommenInDieZone() throws Exception {
        String host = "m" + kurz() + ".test";
        Sitzung admin = admin();
        JsonNode domain = webDomain(null, host);
        zone(admin, domain);
        Antwort mail = admin.post("/api/v1/mail/vhosts/" + domain.path("id").asLong() + "/einschalten",
                Map.of("modus", "full", "serverId", node().serverId));
        assertEquals(200, mail.status(), String.valueOf(mail.body()));
        List<String> stand = imZustand(host + ".", e -> e != null && e.contains(host + " MX 10 node1.kastra.test"));
        assertTrue(stand.contains(host + " TXT v=spf1 a:node1.kastra.test ~all"), stand.toString());
        assertTrue(stand.stream().anyMatch(e -> e.startsWith("_dmarc." + host + " TXT v=DMARC1")), stand.toString());
    }

    @Test
    void aEintragFolgtDemUmzug() throws Exception {
        String host = "u" + kurz() + ".test";
        Sitzung admin = admin();
        JsonNode domain = webDomain(null, host);
        zone(admin, domain);
        imZustand(host + ".", e -> e != null && e.contains(host + " A " + ADRESSE));

        // Beide Nodes binden denselben Sicherungsspeicher ein.
        List<String> vorhanden = jdbc.queryForList("SELECT share_path FROM storage_target WHERE server_id = ? ORDER BY id",
                String.class, node().serverId);
        String speicher = vorhanden.isEmpty() ? Files.createTempDirectory("kastra-speicher-").toString() : vorhanden.get(0);
        for (StandInAgent a : List.of(node(), webNode())) {
            if (jdbc.queryForObject("SELECT count(*) FROM storage_target WHERE server_id = ?", Long.class, a.serverId) == 0) {
                admin.post("/api/v1/nodes/" + a.serverId + "/storage-targets", Map.of("type", "local", "sharePath", speicher));
            }
            for (int i = 0; i < 100 && !(Files.exists(a.dir.resolve("state.json"))
                    && Files.readString(a.dir.resolve("state.json")).contains(speicher)); i++) {
                Thread.sleep(100);
            }
        }

        long sub = domain.path("subscriptionId").asLong();
        Antwort start = admin.post("/api/v1/subscriptions/" + sub + "/move", Map.of("targetServerId", node().serverId));
        assertEquals(200, start.status(), String.valueOf(start.body()));
        JsonNode umzug = null;
        for (int i = 0; i < 300 && (umzug == null || "RUNNING".equals(umzug.path("status").asText())); i++) {
            Thread.sleep(100);
            umzug = admin.get("/api/v1/subscriptions/" + sub + "/moves").body().path(0);
        }
        assertEquals("SUCCEEDED", umzug.path("status").asText(), umzug.toString());
        // Der gemeinsame Node meldet 127.0.0.1; die Umschreibung des Umzugs nimmt sie wie gemeldet.
        imZustand(host + ".", e -> e != null && e.contains(host + " A 127.0.0.1"));
    }
}
