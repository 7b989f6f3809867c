/*
 * Die allgemeinen PHP-Einstellungen über die API bis in die PHP-Domains im Zustand des Node, mit
 * der Prüfung ungültiger Werte; der Traffic einer Subscription: vom Ersatz-Agent abgeholt (jede
 * Zählung genau einmal, unbekannte Namen und leere Zeilen übersprungen) und als Bericht je Tag und
 * Domain.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Uses the shared subscription from HostingTestBasis and its php and static domains.
 */
class PhpAllgemeinUndTrafficTest extends HostingTestBasis {

    @Test
    void allgemeineWerteErreichenPhpDomains() throws Exception {
        Sitzung admin = admin();
        // The current memoryLimit is saved so the finally block can restore it for other tests.
        String vorher = admin.get("/api/v1/php/allgemein").body().path("memoryLimit").asText();
        String host = domain(abo(), "php").path("hostname").asText();
        try {
            JsonNode a = admin.put("/api/v1/php/allgemein", Map.of("memoryLimit", "384M", "maxExecutionTime", 95)).body();
            assertEquals("saved", a.path("status").asText(), a.toString());
            // zustand waits on the node state until this vhost's PHP memoryLimit reads 384M.
            // vhostIm then extracts the vhost from that state.
            JsonNode php = vhostIm(zustand(z -> "384M".equals(vhostIm(z, host).path("php").path("memoryLimit").asText())), host)
                    .path("php");
            assertEquals(95, php.path("maxExecutionTime").asInt());
            // An unparsable limit is refused with its own error code, and the next check shows the
            // stored value stayed 384M.
            assertEquals("PHP_WERT_UNGUELTIG", admin.put("/api/v1/php/allgemein", Map.of("memoryLimit", "viel")).body()
                    .path("code").asText());
            assertEquals("384M", admin.get("/api/v1/php/allgemein").body().path("memoryLimit").asText());
        } finally {
            // maxExecutionTime is reset to a fixed 60, not to a value read beforehand.
            admin.put("/api/v1/php/allgemein", Map.of("memoryLimit", vorher, "maxExecutionTime", 60));
        }
    }

    @Test
    void trafficAbholenUndBericht() throws Exception {
        JsonNode abo = abo();
        String host = domain(abo, "static").path("hostname").asText();
        String pfad = "/api/v1/subscriptions/" + abo.path("id").asLong() + "/traffic";
        Path zaehler = aufKnoten("/var/log/kastra/traffic.jsonl");
        Files.createDirectories(zaehler.getParent());
        // writeString without options truncates the file. Of the four lines, only the first should
        // become an entry: the second has all zeros, the third an unknown host, and the fourth an
        // invalid day.
        Files.writeString(zaehler, String.join("\n",
                "{\"hostname\":\"" + host + "\",\"day\":\"2026-01-05\",\"bytesIn\":1000,\"bytesOut\":5000,\"requests\":12}",
                "{\"hostname\":\"" + host + "\",\"day\":\"2026-01-06\",\"bytesIn\":0,\"bytesOut\":0,\"requests\":0}",
                "{\"hostname\":\"unbekannt-" + kurz() + ".test\",\"day\":\"2026-01-05\",\"bytesIn\":1,\"bytesOut\":1,\"requests\":1}",
                "{\"hostname\":\"" + host + "\",\"day\":\"kein Tag\",\"bytesIn\":7,\"bytesOut\":7,\"requests\":7}") + "\n");
        Sitzung admin = admin();

        // Exactly one entry is collected from the four lines.
        assertEquals(1, admin.post(pfad + "/collect", null).body().path("entries").asInt());
        // A second collect over the same file finds nothing new, so each count is taken only once.
        assertEquals(0, admin.post(pfad + "/collect", null).body().path("entries").asInt());
        JsonNode bericht = admin.get(pfad + "?from=2026-01-01&to=2026-01-31").body();
        // 1000 bytes in plus 5000 out gives a total of 6000 for the January report.
        assertEquals(6000, bericht.path("bytesTotal").asLong(), bericht.toString());
        assertEquals(12, bericht.path("requests").asLong());
        assertEquals(host, bericht.path("domains").get(0).path("hostname").asText());
        assertEquals("2026-01-05", bericht.path("days").get(0).path("day").asText());
        // A range whose start lies after its end is a validation error.
        assertEquals("VALIDATION_FAILED", admin.get(pfad + "?from=2026-02-01&to=2026-01-01").body().path("code").asText());
    }
}
