/*
 * Die Laufzeiten eines Node über die API: PHP-Fassungen mit Erweiterungen und Paketquelle,
 * Node.js-Fassungen und die Container-Laufzeit einspielen, lesen und entfernen, jeweils als Aufgabe
 * gegen den Ersatz-Agent, der die eingespielten Fassungen in seinen Facts meldet; dazu die Regeln, nach denen eine belegte Fassung (auch über eine Route im
 * Mischbetrieb) oder die Standardfassung bleibt, und die Schreibweise der Fassungen.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Installs, reads and removes PHP versions with their extensions and package source, Node.js
 * versions and the container runtime on the shared node, each through the runtimes API. Most steps
 * wrap a job-starting request in erledigt. The last test builds a PHP domain with mixed routing to
 * a Node app. It checks that in-use and default versions cannot be deleted and that version
 * strings are checked per runtime. It temporarily changes the node's default PHP version and
 * restores it in a finally block.
 */
class LaufzeitenTest extends AnwendungsTestBasis {

    private String pfad() throws Exception {
        return "/api/v1/nodes/" + node().serverId + "/laufzeiten";
    }

    /**
     * Returns the "fassungen" entry with exactly this version text, or null; tests assert null to
     * prove a removal.
     */
    private JsonNode fassung(JsonNode liste, String version) {
        for (JsonNode f : liste.path("fassungen")) if (f.path("version").asText().equals(version)) return f;
        return null;
    }

    @Test
    void phpEinspielenErweiternUndEntfernen() throws Exception {
        // Install 7.4 with intl and gd, add redis, then remove gd. The expected extension list
        // below is therefore ["intl","redis"], compared as JSON text, so order matters.
        erledigt(admin().post(pfad() + "/php", Map.of("version", "7.4", "erweiterungen", List.of("intl", "gd"))));
        erledigt(admin().post(pfad() + "/php/erweiterungen", Map.of("version", "7.4", "erweiterungen", List.of("redis"))));
        erledigt(admin().post(pfad() + "/php/erweiterungen/entfernen", Map.of("version", "7.4", "erweiterungen", List.of("gd"))));
        // Enables the package source with no request body; afterwards the PHP listing reports
        // "paketquelle" true.
        erledigt(admin().post(pfad() + "/php/paketquelle", null));
        JsonNode php = admin().get(pfad() + "/php").body();
        assertEquals("[\"intl\",\"redis\"]", fassung(php, "7.4").path("erweiterungen").toString());
        assertTrue(php.path("paketquelle").asBoolean());
        // Der Node meldet die Fassung in seinen Facts; eine andere nimmt eine Domain nicht an.
        JsonNode abo = abo();
        // The subscription's runtime list comes from facts that arrive later, so this polls until
        // its "php" part contains "7.4" before creating domains.
        warte(() -> admin().get("/api/v1/subscriptions/" + abo.path("id").asLong() + "/laufzeiten").body()
                .path("php").toString().contains("\"7.4\""), "7.4 in den Facts");
        // 7.3 was never installed in this test, so a PHP domain asking for it is refused with
        // RUNTIME_NOT_INSTALLED.
        assertEquals("RUNTIME_NOT_INSTALLED", admin().post("/api/v1/domains", Map.of("subscriptionId", abo.path("id").asLong(),
                "hostname", "d" + kurz() + ".test", "runtime", "php", "phpVersion", "7.3")).body().path("code").asText());

        erledigt(admin().delete(pfad() + "/php/7.4"));
        assertEquals(null, fassung(admin().get(pfad() + "/php").body(), "7.4"));
        // Extending the just-removed 7.4 is not refused up front. The request still returns a
        // jobId, and the job itself ends FAILED.
        JsonNode fehlt = aufgabe(admin().post(pfad() + "/php/erweiterungen", Map.of("version", "7.4",
                "erweiterungen", List.of("gd"))).body().path("jobId").asLong());
        assertEquals("FAILED", fehlt.path("status").asText());
    }

    @Test
    void nodeUndContainer() throws Exception {
        // Node.js versions are written as a major number only; compare "22.1" being rejected at
        // the end of the last test.
        erledigt(admin().post(pfad() + "/nodejs", Map.of("version", "21")));
        assertTrue(fassung(admin().get(pfad() + "/nodejs").body(), "21") != null);
        erledigt(admin().delete(pfad() + "/nodejs/21"));
        assertEquals(null, fassung(admin().get(pfad() + "/nodejs").body(), "21"));

        // Installing the container runtime takes no body; success shows as "installiert" true.
        erledigt(admin().post(pfad() + "/container", null));
        JsonNode container = admin().get(pfad() + "/container").body();
        assertTrue(container.path("installiert").asBoolean(), String.valueOf(container));
    }

    @Test
    void belegteUndStandardFassungBleiben() throws Exception {
        JsonNode abo = abo();
        long gemischt = domain(abo, "php").path("id").asLong();
        // Mixed routing must be on before the domain gets a Node app (version 19) and a route
        // sending /api to it. That route is what keeps 19 in use.
        assertEquals(200, admin().senden("PATCH", "/api/v1/domains/" + gemischt, Map.of("mixedRouting", true)).status());
        assertEquals(200, admin().put("/api/v1/domains/" + gemischt + "/node", Map.of("version", "19")).status());
        Antwort route = admin().put("/api/v1/domains/" + gemischt + "/routen",
                Map.of("routes", List.of(Map.of("context", "/api", "targetKind", "node"))));
        assertEquals(200, route.status(), String.valueOf(route.body()));
        // The default PHP version is per server and the node is shared, so the old value is saved
        // here and written back in finally even if an assertion fails.
        String alt = jdbc.queryForObject("SELECT default_php_version FROM server WHERE id = ?", String.class, node().serverId);
        try {
            assertEquals("RUNTIME_IN_USE", admin().delete(pfad() + "/php/8.3").body().path("code").asText());
            assertEquals("RUNTIME_IN_USE", admin().delete(pfad() + "/nodejs/19").body().path("code").asText(),
                    "auch eine Route auf die Anwendung belegt die Fassung");
            // Setting the default answers with the new "standard". Right after that, deleting 8.1
            // is refused as in use too.
            assertEquals("8.1", admin().put(pfad() + "/php/standard", Map.of("version", "8.1")).body().path("standard").asText());
            assertEquals("RUNTIME_IN_USE", admin().delete(pfad() + "/php/8.1").body().path("code").asText());
            // A PHP version needs major and minor ("8" fails), while a Node.js version with a
            // minor part ("22.1") fails.
            assertEquals("VALIDATION_FAILED", admin().put(pfad() + "/php/standard", Map.of("version", "8")).body().path("code").asText());
            assertEquals("VALIDATION_FAILED", admin().post(pfad() + "/nodejs", Map.of("version", "22.1")).body().path("code").asText());
        } finally {
            jdbc.update("UPDATE server SET default_php_version = ? WHERE id = ?", alt, node().serverId);
        }
    }
}
