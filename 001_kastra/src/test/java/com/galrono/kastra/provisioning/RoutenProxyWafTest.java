/*
 * Routen, Proxy-Ziel, WAF und CrowdSec-Sperren einer Domain über die API mit dem Ersatz-Agent:
 * gespeichert bis in den Zustand des Node, Treffer und Alarme aus dessen Protokollen, eine aufgehobene
 * Sperre ist danach keine mehr. Dazu die
 * Regeln des reservierten Pfads /.well-known und der Proxy-Ziele auf der eigenen Maschine, die
 * einem Kunden nur mit eigenen Ports offenstehen.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Works on domains of the shared subscription from HostingTestBasis, and on a separate customer
 * for the proxy rules.
 */
class RoutenProxyWafTest extends HostingTestBasis {

    @Test
    void routenUndProxyErreichenNode() throws Exception {
        JsonNode d = domain(abo(), "php");
        String host = d.path("hostname").asText();
        String pfad = "/api/v1/domains/" + d.path("id").asLong();
        Sitzung admin = admin();

        // Pfad-Routen gelten im Mischbetrieb.
        assertEquals(200, admin.senden("PATCH", pfad, Map.of("mixedRouting", true)).status());
        // Adds one route from /api to an upstream on port 9000, with stripPrefix.
        Antwort routen = admin.put(pfad + "/routen", Map.of("routes", List.of(Map.of("context", "/api",
                "targetKind", "upstream", "upstream", "http://backend.example.org:9000", "stripPrefix", true))));
        assertEquals(200, routen.status(), String.valueOf(routen.body()));
        assertEquals("/api", routen.body().path("routes").get(0).path("context").asText());
        // /.well-known is a reserved context, so a route there is refused with its own code.
        assertEquals("ROUTE_CONTEXT_RESERVED", admin.put(pfad + "/routen", Map.of("routes", List.of(Map.of(
                "context", "/.well-known", "targetKind", "upstream", "upstream", "http://backend.example.org")))).body()
                .path("code").asText());

        Antwort proxy = admin.put(pfad + "/proxy", Map.of("upstream", "backend.example.org:8080", "websocket", true));
        assertEquals("http://backend.example.org:8080", proxy.body().path("upstream").asText());
        // Waits until the node state shows the proxy and exactly one route for this vhost.
        JsonNode v = vhostIm(zustand(z -> vhostIm(z, host).has("proxy") && vhostIm(z, host).path("routes").size() == 1), host);
        assertTrue(v.path("proxy").toString().contains("backend.example.org:8080"), v.toString());
        assertTrue(v.path("routes").toString().contains("backend.example.org:9000"), v.toString());

        // Umbenennen per Id und eine neue Route am alten Pfad in einem Speichern: beide bleiben.
        long id = routen.body().path("routes").get(0).path("id").asLong();
        // The first entry keeps the id of the saved route but moves it to /v2; the second is a new
        // /api route. Both must end up stored, giving two routes.
        JsonNode beide = admin.put(pfad + "/routen", Map.of("routes", List.of(
                Map.of("id", id, "context", "/v2", "targetKind", "upstream", "upstream", "http://backend.example.org:9000"),
                Map.of("context", "/api", "targetKind", "upstream", "upstream", "http://backend.example.org:9001")))).body();
        assertEquals(2, beide.path("routes").size(), beide.toString());
        assertTrue(beide.path("routes").findValuesAsText("context").contains("/v2"), beide.toString());
    }

    @Test
    void proxyAufDieEigeneMaschineNurMitEigenemPort() throws Exception {
        // A new customer with its own subscription, signed in with its own account below.
        long eigen = kunde("Kunde Proxy " + kurz());
        JsonNode d = domain(abo(eigen), "static");
        String pfad = "/api/v1/domains/" + d.path("id").asLong() + "/proxy";
        Sitzung kunde = anmelden(kundenkonto(eigen));
        // Loopback targets with and without ports, private IPv4 and IPv6 literals, and a unix
        // socket path are all rejected for the customer.
        for (String ziel : List.of("http://127.0.0.1:5432", "http://localhost:20001", "http://10.1.2.3", "http://[fd00::1]",
                "unix:/run/postgresql/.s.PGSQL.5432")) {
            assertEquals("PROXY_UPSTREAM_INVALID", kunde.put(pfad, Map.of("upstream", ziel)).body().path("code").asText(), ziel);
        }
        // Ein Name, der wie ein privater IPv6-Bereich beginnt, ist keine private Adresse.
        for (String ziel : List.of("https://backend.example.org", "https://fdroid.example.org")) {
            // "fdroid" starts with the letters of the fd00::/8 range but is a host name, so it
            // must be accepted.
            assertEquals(200, kunde.put(pfad, Map.of("upstream", ziel)).status(), ziel);
        }
        // The admin may set the same loopback target the customer was refused.
        assertEquals(200, admin().put(pfad, Map.of("upstream", "http://127.0.0.1:5432")).status());
    }

    @Test
    void wafAusnahmenTrefferUndCrowdsecSperren() throws Exception {
        JsonNode d = domain(abo(), "static");
        String host = d.path("hostname").asText();
        String pfad = "/api/v1/domains/" + d.path("id").asLong();
        Sitzung admin = admin();

        // Block mode must appear as WAF_BLOCK in the node state.
        assertEquals(200, admin.senden("PATCH", pfad, Map.of("wafMode", "block")).status());
        // The response lists the excluded rule ids, here exactly the one just added.
        assertEquals(List.of(942100), JSON.convertValue(admin.post(pfad + "/waf/exclusions",
                Map.of("ruleId", 942100, "reason", "Fehlalarm")).body().path("excludedRuleIds"), List.class));
        zustand(z -> "WAF_BLOCK".equals(vhostIm(z, host).path("waf").asText())
                && vhostIm(z, host).path("wafExcludedRuleIds").toString().contains("942100"));
        // Deleting the exclusion leaves an empty list.
        assertEquals(0, admin.delete(pfad + "/waf/exclusions/942100").body().path("excludedRuleIds").size());

        Path treffer = aufKnoten("/var/log/kastra/waf/" + host + ".jsonl");
        Files.createDirectories(treffer.getParent());
        // One blocked hit is written to the per-host log on the node, and the hits endpoint reads
        // it back.
        Files.writeString(treffer, "{\"timestamp\":\"2026-01-01T10:00:00Z\",\"clientIp\":\"198.51.100.7\",\"uri\":\"/?id=1'\","
                + "\"ruleId\":942100,\"message\":\"SQL Injection\",\"blocked\":true}\n");
        JsonNode hits = admin.get(pfad + "/waf/hits").body();
        assertEquals("942100", hits.get(0).path("ruleId").asText());
        assertTrue(hits.get(0).path("blocked").asBoolean());

        // Die Alarme gelten dem ganzen Node; die Domain sieht nur die eigenen.
        Path alarme = aufKnoten("/var/lib/kastra-ersatz/crowdsec/alerts.json");
        Files.createDirectories(alarme.getParent());
        // Alert 71 belongs to this host and is banned with one event; alert 72 belongs to another
        // domain and must be filtered out.
        Files.writeString(alarme, "[{\"id\":71,\"scenario\":\"crowdsecurity/http-probing\",\"address\":\"198.51.100.7\","
                + "\"domain\":\"" + host + "\",\"banned\":true,\"ereignisse\":[{\"timestamp\":\"2026-01-01T10:00:00Z\","
                + "\"meta\":{\"uri\":\"/.env\"}}]},{\"id\":72,\"address\":\"198.51.100.8\",\"domain\":\"anders.test\"}]");
        JsonNode sperren = admin.get(pfad + "/sperren").body();
        assertEquals(1, sperren.size(), sperren.toString());
        assertTrue(sperren.get(0).path("banned").asBoolean());
        // The events of alert 71 are returned with their meta data.
        assertEquals("/.env", admin.get(pfad + "/sperren/71").body().get(0).path("meta").path("uri").asText());
        // An alert id unknown for this domain gives NOT_FOUND.
        assertEquals("NOT_FOUND", admin.get(pfad + "/sperren/99").body().path("code").asText());
        assertEquals("unbanned", admin.delete(pfad + "/sperren?address=198.51.100.7").body().path("status").asText());
        // After lifting the ban by address, the alert is still listed, but no longer as banned.
        assertFalse(admin.get(pfad + "/sperren").body().get(0).path("banned").asBoolean());
    }
}
