/*
 * Domains über die API mit dem Ersatz-Agent: Anlegen, Ändern und Löschen samt Subdomains bis in
 * den Zustand des Node; Aliase, PHP-, Webserver-, Fehlerseiten- und Wartungseinstellungen. Dazu die
 * Regeln, auf denen das ruht: eindeutige Namen, die Sicht eines Kunden (VhostService.requireVisible)
 * und die Tarifgrenze für Hauptdomains.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class DomainTest extends HostingTestBasis {

    /**
     * Streams the JSON array and reports whether any element's hostname field equals the given
     * name, so list visibility can be asserted per domain.
     */
    private static boolean enthaelt(JsonNode liste, String hostname) {
        return StreamSupport.stream(liste.spliterator(), false).anyMatch(x -> hostname.equals(x.path("hostname").asText()));
    }

    @Test
    void anlegenAendernUndLoeschenErreichtNode() throws Exception {
        JsonNode abo = abo();
        JsonNode d = domain(abo, "php");
        String host = d.path("hostname").asText();
        String pfad = "/api/v1/domains/" + d.path("id").asLong();
        Sitzung admin = admin();
        // The domain directory is derived as the subscription home plus "/" plus the hostname.
        assertEquals(abo.path("homeDir").asText() + "/" + host, d.path("directory").asText());
        // zustand polls the node state until the vhost appears; the runtime "php" arrives there as
        // RUNTIME_PHP.
        assertEquals("RUNTIME_PHP", vhostIm(zustand(z -> !vhostIm(z, host).isMissingNode()), host).path("runtime").asText());

        // One PATCH changes WAF mode, HSTS and the vhost mode together; switching to nginx_apache
        // makes the response carry an Apache port above zero.
        JsonNode geaendert = admin.senden("PATCH", pfad, Map.of("wafMode", "detect", "hsts", false,
                "vhostMode", "nginx_apache")).body();
        assertTrue(geaendert.path("apachePort").asInt() > 0, geaendert.toString());
        // Waits on the WAF value because it is one of the changed fields; mode and HSTS are then
        // read from that same snapshot.
        JsonNode v = vhostIm(zustand(z -> "WAF_DETECT".equals(vhostIm(z, host).path("waf").asText())), host);
        assertEquals("VHOST_NGINX_APACHE", v.path("mode").asText());
        assertFalse(v.path("hsts").asBoolean());
        // Switching back to nginx_only returns a null Apache port.
        assertTrue(admin.senden("PATCH", pfad, Map.of("vhostMode", "nginx_only")).body().path("apachePort").isNull());
        assertEquals("VALIDATION_FAILED", admin.senden("PATCH", pfad, Map.of("wafMode", "laut")).body().path("code").asText());

        // Eine Subdomain erbt die Subscription ihrer übergeordneten Domain.
        Antwort sub = admin.post("/api/v1/domains", Map.of("parentId", d.path("id").asLong(), "hostname", "shop." + host));
        // The subdomain request names only parentId, no subscriptionId, yet the next line expects
        // the parent's subscription.
        assertEquals(200, sub.status(), String.valueOf(sub.body()));
        assertEquals(abo.path("id").asLong(), sub.body().path("subscriptionId").asLong());

        // Deleting the parent also removes its subdomain: the API answers 404 for it, and the node
        // state is polled until both vhosts are gone.
        assertEquals(200, admin.delete(pfad).status());
        assertEquals(404, admin.get("/api/v1/domains/" + sub.body().path("id").asLong()).status());
        zustand(z -> vhostIm(z, host).isMissingNode() && vhostIm(z, "shop." + host).isMissingNode());
    }

    @Test
    void aliasePhpWebserverFehlerseitenUndWartung() throws Exception {
        JsonNode d = domain(abo(), "php");
        String host = d.path("hostname").asText();
        String pfad = "/api/v1/domains/" + d.path("id").asLong();
        Sitzung admin = admin();

        Antwort alias = admin.post(pfad + "/aliases", Map.of("name", "alias-" + host));
        assertEquals(200, alias.status(), String.valueOf(alias.body()));
        assertEquals(200, admin.put(pfad + "/php", Map.of("memoryLimit", "512M")).status());
        // The PHP memory limit "512M" is accepted, while "viel" is refused with its own code
        // PHP_WERT_UNGUELTIG rather than VALIDATION_FAILED.
        assertEquals("PHP_WERT_UNGUELTIG", admin.put(pfad + "/php", Map.of("memoryLimit", "viel")).body().path("code").asText());
        assertEquals(200, admin.put(pfad + "/webserver", Map.of("maxBodySize", "64m", "gzip", true,
                "dotfileExceptions", List.of(".well-known"))).status());
        assertEquals("VALIDATION_FAILED", admin.put(pfad + "/webserver", Map.of("maxBodySize", "groß")).body().path("code").asText());
        assertEquals(200, admin.put(pfad + "/fehlerseiten/404", Map.of("html", "<h1>nicht da</h1>")).status());
        assertEquals(200, admin.put(pfad + "/wartung", Map.of("aktiv", true, "ausnahmen", List.of())).status());

        // Waits until maintenance, the alias and the PHP limit all show in one snapshot; the
        // webserver and error-page values are then checked in that same snapshot.
        JsonNode v = vhostIm(zustand(z -> {
            JsonNode x = vhostIm(z, host);
            return x.path("maintenance").asBoolean() && x.path("aliases").toString().contains("alias-" + host)
                    && "512M".equals(x.path("php").path("memoryLimit").asText());
        }), host);
        assertEquals("64m", v.path("webserver").path("maxBodySize").asText());
        assertTrue(v.path("errorPages").toString().contains("nicht da"));
        JsonNode webserver = admin.get(pfad + "/webserver").body();
        assertEquals(".well-known", webserver.path("dotfileExceptions").get(0).asText());
        // requestTimeout was never sent, so 30 is the value returned when it is unset.
        assertEquals(30, webserver.path("requestTimeout").asInt());

        // Aliases are deleted by their own id under /domains/aliases, not under the domain path;
        // the state is then polled until the alias name disappears.
        assertEquals(200, admin.delete("/api/v1/domains/aliases/" + alias.body().path("id").asLong()).status());
        zustand(z -> !vhostIm(z, host).path("aliases").toString().contains("alias-" + host));
    }

    @Test
    void namenSindEindeutig() throws Exception {
        JsonNode abo = abo();
        JsonNode d = domain(abo, "static");
        String host = d.path("hostname").asText();
        Sitzung admin = admin();
        long sub = abo.path("id").asLong();
        // Hostname, abgeleiteter www-Name und Alias einer anderen Domain sind vergeben.
        for (String name : List.of(host, "www." + host)) {
            assertEquals("CONFLICT", admin.post("/api/v1/domains", Map.of("subscriptionId", sub, "hostname", name))
                    .body().path("code").asText(), name);
        }
        JsonNode zweite = domain(abo, "static");
        // An alias equal to another domain's hostname is also a conflict, even within the same
        // subscription.
        assertEquals("CONFLICT", admin.post("/api/v1/domains/" + zweite.path("id").asLong() + "/aliases",
                Map.of("name", host)).body().path("code").asText());
        // A hostname with a space gives HOSTNAME_INVALID, and an unknown runtime gives
        // VALIDATION_FAILED.
        assertEquals("HOSTNAME_INVALID", admin.post("/api/v1/domains", Map.of("subscriptionId", sub,
                "hostname", "nicht gültig")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin.post("/api/v1/domains", Map.of("subscriptionId", sub,
                "hostname", "r" + kurz() + ".test", "runtime", "perl")).body().path("code").asText());
    }

    @Test
    void kundeSiehtNurEigeneDomains() throws Exception {
        long eigen = kunde("Kunde Domain " + kurz());
        JsonNode meine = domain(abo(eigen), "static");
        JsonNode fremde = domain(abo(kunde("Fremd Domain " + kurz())), "static");
        long fremdeId = fremde.path("id").asLong();
        // The administrator creates an alias on the other customer's domain, so alias deletion by
        // the customer can be checked below.
        long fremderAlias = admin().post("/api/v1/domains/" + fremdeId + "/aliases", Map.of("name", "a-" + fremde.path("hostname").asText()))
                .body().path("id").asLong();
        Sitzung kunde = anmelden(kundenkonto(eigen));

        JsonNode liste = kunde.get("/api/v1/domains").body();
        assertTrue(enthaelt(liste, meine.path("hostname").asText()));
        assertFalse(enthaelt(liste, fremde.path("hostname").asText()));
        assertEquals(200, kunde.get("/api/v1/domains/" + meine.path("id").asLong()).status());
        String fremd = "/api/v1/domains/" + fremdeId;
        // Every request aimed at the other customer's domain answers FORBIDDEN: reading, patching,
        // webserver, files, proxy, the certificate filter, alias deletion, and creating a
        // subdomain under it.
        for (Antwort a : List.of(kunde.get(fremd), kunde.senden("PATCH", fremd, Map.of("hsts", false)),
                kunde.get(fremd + "/webserver"), kunde.get(fremd + "/files"), kunde.get(fremd + "/proxy"),
                kunde.get("/api/v1/certificates?vhostId=" + fremdeId),
                kunde.delete("/api/v1/domains/aliases/" + fremderAlias),
                kunde.post("/api/v1/domains", Map.of("parentId", fremdeId, "hostname", "x." + fremde.path("hostname").asText())))) {
            assertEquals("FORBIDDEN", a.body().path("code").asText(), a.toString());
        }
        // An id that does not exist answers 404 instead of FORBIDDEN.
        assertEquals(404, kunde.get("/api/v1/domains/-1").status());
        // Eigene Webserver-Schnipsel setzt nur ein Administrator, auch auf der eigenen Domain.
        assertEquals("FORBIDDEN", kunde.put("/api/v1/domains/" + meine.path("id").asLong() + "/custom-config",
                Map.of("nginxServer", "return 200;")).body().path("code").asText());
    }

    @Test
    void tarifGrenzeGiltFuerHauptdomainsDesKunden() throws Exception {
        // The plan is inserted directly with max_domains 1 in the organization with slug
        // 'default'.
        long plan = jdbc.queryForObject("INSERT INTO plan (organization_id, name, max_domains, max_databases, max_mailboxes,"
                + " disk_quota_bytes, traffic_bytes, cpu_quota, memory_max, io_weight, tasks_max)"
                + " SELECT id, ?, 1, 1, 1, 1000000, 0, '100%', '1G', 100, 100 FROM organization WHERE slug = 'default'"
                + " RETURNING id", Long.class, "Klein " + kurz());
        long eigen = kunde("Kunde Tarif " + kurz());
        Antwort abo = admin().post("/api/v1/subscriptions", Map.of("name", "t" + kurz(), "customerId", eigen,
                "planId", plan, "serverId", node().serverId));
        long sub = abo.body().path("id").asLong();
        Sitzung kunde = anmelden(kundenkonto(eigen));

        Antwort erste = kunde.post("/api/v1/domains", Map.of("subscriptionId", sub, "hostname", "t" + kurz() + ".test"));
        assertEquals(200, erste.status(), String.valueOf(erste.body()));
        Antwort zweite = kunde.post("/api/v1/domains", Map.of("subscriptionId", sub, "hostname", "t" + kurz() + ".test"));
        assertEquals("QUOTA_EXCEEDED", zweite.body().path("code").asText());
        // After the limit is reached, a subdomain under the first domain still succeeds, so only
        // main domains count toward max_domains.
        assertEquals(200, kunde.post("/api/v1/domains", Map.of("parentId", erste.body().path("id").asLong(),
                "hostname", "sub." + erste.body().path("hostname").asText())).status());
        // Administratoren sind von der Grenze ausgenommen.
        assertEquals(200, admin().post("/api/v1/domains", Map.of("subscriptionId", sub, "hostname", "t" + kurz() + ".test")).status());
    }
}
