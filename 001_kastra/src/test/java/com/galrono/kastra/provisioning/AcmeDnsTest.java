/*
 * Die eingebaute ACME-DNS-Delegation (Zone acme.kastra.test aus application-test.yml) über die API:
 * Delegation anlegen, das acme-dns-Protokoll (update, register, health) mit Schlüssel, Absender-
 * liste und Prüfung des Werts, Abschalten und Wegfall mit der Domain; dazu die DNS-Befunde je Zone
 * und je Domain, die ein Kunde nur für die eigenen Domains sieht.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * The acme-dns endpoints (/update, /register, /health) sit at the root of the application port and
 * are called directly; the management calls go through the admin session under /api.
 */
class AcmeDnsTest extends HostingTestBasis {

    /**
     * 43 characters long, the length of a base64url SHA-256 digest as used in ACME DNS-01 TXT
     * values; the shorter value sent below is rejected.
     */
    private static final String WERT = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";

    /**
     * One client is shared by all raw requests of the test instance.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    /** Ein acme-dns-Update wie von einem ACME-Client: Status und Antwort. */
    private Antwort update(JsonNode zugang, String schluessel, String subdomain, String txt) throws Exception {
        // Authenticates with the X-Api-User and X-Api-Key headers and a JSON body, as acme-dns
        // clients do, instead of a session cookie.
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/update"))
                .header("X-Api-User", zugang.path("username").asText()).header("X-Api-Key", schluessel)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("subdomain", subdomain, "txt", txt))))
                .build(), HttpResponse.BodyHandlers.ofString());
        return new Antwort(r.statusCode(), JSON.readTree(r.body()), null);
    }

    /**
     * Creates a delegation for the vhost with the given CIDR allowlist, asserts 200 and returns
     * the body, which holds the id, the credentials and the CNAME to set.
     */
    private JsonNode delegation(long vhostId, List<String> allowfrom) {
        Antwort a = admin().post("/api/v1/acme-dns/vhosts/" + vhostId, Map.of("label", "certbot", "allowfrom", allowfrom));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    @Test
    void delegationUndProtokoll() throws Exception {
        // Die ACME-Zone gehört auf den gemeinsamen Node, nicht auf einen, den ein anderer Test angemeldet und getrennt hat.
        jdbc.update("DELETE FROM server_role WHERE role = 'dns' AND server_id <> ?", node().serverId);
        // Both spellings of the zone name, with and without the trailing dot, are matched.
        jdbc.update("UPDATE dns_zone SET server_id = ? WHERE name IN ('acme.kastra.test', 'acme.kastra.test.')", node().serverId);
        JsonNode d = domain(abo(), "static");
        long vhost = d.path("id").asLong();
        Sitzung admin = admin();
        // The zone counts as set up before any delegation exists; angelegt only turns true after
        // the first delegation below.
        assertTrue(admin.get("/api/v1/acme-dns/zone").body().path("eingerichtet").asBoolean());

        // Both loopback ranges are allowed, so the test's own requests pass the allowlist whether
        // they go over IPv4 or IPv6.
        JsonNode neu = delegation(vhost, List.of("127.0.0.0/8", "::1/128"));
        JsonNode zugang = neu.path("credentials");
        String sub = zugang.path("subdomain").asText();
        String key = zugang.path("password").asText();
        // The full domain is the account's subdomain under the ACME zone.
        assertEquals(sub + ".acme.kastra.test", zugang.path("fulldomain").asText());
        // The CNAME the customer must create is _acme-challenge in front of the domain's hostname.
        assertEquals("_acme-challenge." + d.path("hostname").asText(), neu.path("cname").asText());
        assertTrue(admin.get("/api/v1/acme-dns/zone").body().path("angelegt").asBoolean());

        Antwort ok = update(zugang, key, sub, WERT);
        assertEquals(200, ok.status(), String.valueOf(ok.body()));
        assertEquals(WERT, ok.body().path("txt").asText());
        // A wrong key, a subdomain other than the account's, and a value of the wrong form are
        // each refused; the last gives a bad_txt error body instead of 401.
        assertEquals(401, update(zugang, "falsch", sub, WERT).status());
        assertEquals(401, update(zugang, key, "00000000-0000-0000-0000-000000000000", WERT).status());
        assertEquals("bad_txt", update(zugang, key, sub, "zu-kurz").body().path("error").asText());
        // The accepted value is stored for the account; the subdomain is cast to uuid for the
        // comparison.
        assertTrue(jdbc.queryForList("SELECT value FROM acme_dns_txt t JOIN acme_dns_account a ON a.id = t.account_id"
                + " WHERE a.subdomain = ?::uuid", String.class, sub).contains(WERT));
        long zonenNode = jdbc.queryForObject("SELECT server_id FROM dns_zone WHERE name IN ('acme.kastra.test', 'acme.kastra.test.')",
                Long.class);
        // The zone file is only checked when the zone really sits on the shared node, whose disk
        // lives under its root.
        if (zonenNode == node().serverId) {
            Path txt = aufKnoten("/var/lib/kastra-ersatz/dns/acme.kastra.test.json");
            assertTrue(Files.readString(txt).contains(WERT));
        }

        JsonNode anderswo = delegation(vhost, List.of("192.0.2.0/24")).path("credentials");
        assertEquals(401, update(anderswo, anderswo.path("password").asText(), anderswo.path("subdomain").asText(), WERT).status());

        String konto = "/api/v1/acme-dns/" + neu.path("id").asLong();
        // Disabling the account makes later updates fail with 401, and the CNAME action is then
        // refused with its own error code.
        assertTrue(admin.senden("PATCH", konto, Map.of("disabled", true)).body().path("disabled").asBoolean());
        assertEquals(401, update(zugang, key, sub, WERT).status());
        assertEquals("ACME_DNS_CNAME_NICHT_MOEGLICH", admin.post(konto + "/cname", null).body().path("code").asText());

        // Self-registration is refused with 403; accounts only come from the management API.
        HttpResponse<String> register = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/register"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(403, register.statusCode());
        assertEquals("ok", gast().get("/health").body().path("status").asText());

        // The vhost now lists both delegations.
        assertEquals(2, admin.get("/api/v1/acme-dns/vhosts/" + vhost).body().size());
        // Deleting the domain also removes its acme-dns account.
        assertEquals(200, admin.delete("/api/v1/domains/" + vhost).status());
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM acme_dns_account WHERE subdomain = ?::uuid", Long.class, sub));
    }

    @Test
    void dnsBefundeJeZoneNurFuerSichtbareDomains() throws Exception {
        long eigen = kunde("Kunde DNS " + kurz());
        JsonNode haupt = domain(abo(eigen), "static");
        long hauptId = haupt.path("id").asLong();
        long subId = admin().post("/api/v1/domains", Map.of("parentId", hauptId, "hostname", "www2." + haupt.path("hostname").asText()))
                .body().path("id").asLong();
        long fremdId = domain(abo(), "static").path("id").asLong();
        // Each array holds vhost id, purpose, state and actual value; the insert takes b[3] as ist
        // and b[2] as stand, so the order differs from the column list, and soll is always
        // 203.0.113.9.
        for (Object[] b : List.of(new Object[] {hauptId, "web-a", "fehlt", null},
                new Object[] {subId, "web-a", "abweichend", "198.51.100.7"}, new Object[] {subId, "ns", "ok", null},
                new Object[] {fremdId, "web-a", "fehlt", null})) {
            jdbc.update("INSERT INTO dns_befund (vhost_id, zweck, name, soll, ist, stand, geprueft)"
                    + " VALUES (?, ?, 'x', '203.0.113.9', ?, ?, now())", b[0], b[1], b[3], b[2]);
        }

        // The customer owns the main domain and its subdomain but not the domain of the other
        // subscription.
        Sitzung kunde = anmelden(kundenkonto(eigen));
        JsonNode kundensicht = kunde.get("/api/v1/dns/befunde").body();
        // Two warnings: main fehlt and sub abweichend; the ok row is not counted and the foreign
        // domain's fehlt row is not visible.
        assertEquals(2, kundensicht.path("warnungen").asInt(), kundensicht.toString());
        // The subdomain's findings are grouped under its parent's zone, so the first zone is the
        // main domain.
        assertEquals(hauptId, kundensicht.path("zonen").get(0).path("vhostId").asLong());
        JsonNode liste = kunde.get("/api/v1/dns/befunde/" + subId).body();
        // Within one domain the findings are ordered by purpose, ns before web-a.
        assertEquals(List.of("ns", "web-a"), List.of(liste.get(0).path("zweck").asText(), liste.get(1).path("zweck").asText()));
        assertEquals("abweichend", liste.get(1).path("stand").asText());
        assertEquals("203.0.113.9", liste.get(1).path("soll").asText());
        assertEquals("198.51.100.7", liste.get(1).path("ist").asText());
        // Asking for a domain outside the customer's own gives 403.
        assertEquals(403, kunde.get("/api/v1/dns/befunde/" + fremdId).status());
        JsonNode alle = admin().get("/api/v1/dns/befunde").body().path("zonen");
        assertTrue(StreamSupport.stream(alle.spliterator(), false).anyMatch(z -> z.path("vhostId").asLong() == fremdId));
        // The admin sees the foreign zone too, but the subdomain never forms a zone of its own.
        assertFalse(StreamSupport.stream(alle.spliterator(), false).anyMatch(z -> z.path("vhostId").asLong() == subId));
    }
}
