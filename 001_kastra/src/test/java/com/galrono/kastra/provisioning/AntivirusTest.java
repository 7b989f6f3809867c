/*
 * Der Virenschutz über die API mit dem Ersatz-Agent, der Dateien mit der EICAR-Testsignatur
 * erkennt: Schalter des Node und sein Status, Suchlauf mit Funden in Quarantäne, Zurücklegen und
 * Löschen; die Policy einer Subscription mit nur melden; ein gescheiterter Suchlauf bleibt mit
 * seinem Fehler stehen; ein gescheiterter geplanter Suchlauf meldet AV_SCAN_FAILED, der nächste
 * gelungene entwarnt.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The node is shared between tests, so every test switches the scanner itself, and an after-each
 * hook switches it off again.
 */
class AntivirusTest extends AnwendungsTestBasis {

    @Autowired
    AntivirusService antivirus;

    /**
     * The standard EICAR test string; the doubled backslash is Java escaping, so the file gets a
     * single backslash.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /** Schaltet den Scanner des gemeinsamen Node und wartet, bis der Node es angewendet hat. */
    private void scanner(boolean an) throws Exception {
        Antwort a = admin().put("/api/v1/antivirus/servers/" + node().serverId, Map.of("enabled", an));
        assertEquals(an, a.body().path("enabled").asBoolean());
        // Polls the state the node last applied until its antivirus flag matches; read errors
        // count as not yet applied.
        warte(() -> {
            try {
                return zustand(node()).path("antivirus").path("enabled").asBoolean() == an;
            } catch (Exception e) {
                return false;
            }
        }, "Virenscanner " + (an ? "an" : "aus"));
    }

    @AfterEach
    void aus() throws Exception {
        scanner(false);
    }

    /** Zwei verseuchte Dateien und eine saubere im Heimatverzeichnis der Subscription. */
    private Path befallen(JsonNode abo) throws Exception {
        // Files go under the subscription's home directory plus /web on the node's disk.
        Path d = Files.createDirectories(aufKnoten(abo.path("homeDir").asText() + "/web"));
        Files.writeString(d.resolve("eicar.com"), EICAR);
        // The signature embedded in other text must also be found, which makes two findings from
        // three files.
        Files.writeString(d.resolve("bild.txt"), "vorher " + EICAR + " nachher");
        Files.writeString(d.resolve("sauber.txt"), "nichts");
        return d;
    }

    /**
     * Looks a finding up by file name suffix in the subscription's list; returns null when none
     * matches.
     */
    private JsonNode fund(long sub, String datei) {
        for (JsonNode f : admin().get("/api/v1/antivirus/subscriptions/" + sub).body().path("findings")) {
            if (f.path("path").asText().endsWith("/" + datei)) return f;
        }
        return null;
    }

    @Test
    void scanQuarantaeneZuruecklegenLoeschen() throws Exception {
        scanner(true);
        JsonNode abo = abo();
        long sub = abo.path("id").asLong();
        Path d = befallen(abo);
        // The scan call answers only when the run is finished, so status and finding count are
        // already in the response.
        JsonNode scan = admin().post("/api/v1/antivirus/subscriptions/" + sub + "/scan", null).body();
        assertEquals("SUCCEEDED", scan.path("status").asText(), String.valueOf(scan));
        assertEquals(2, scan.path("findings").asInt());
        assertFalse(Files.exists(d.resolve("eicar.com")));
        assertTrue(Files.exists(d.resolve("sauber.txt")));
        // At least two, because the node's quarantine count also includes files from other tests.
        assertTrue(admin().get("/api/v1/antivirus/servers/" + node().serverId).body().path("node").path("quarantaene").asInt() >= 2);

        long eicar = fund(sub, "eicar.com").path("id").asLong();
        // Restoring puts back the exact original content; a second restore fails because the file
        // is no longer in quarantine.
        assertEquals("RESTORED", admin().post("/api/v1/antivirus/findings/" + eicar + "/restore", null).body().path("status").asText());
        assertEquals(EICAR, Files.readString(d.resolve("eicar.com")));
        assertEquals("AV_RESTORE_FAILED", admin().post("/api/v1/antivirus/findings/" + eicar + "/restore", null).body().path("code").asText());

        JsonNode bild = fund(sub, "bild.txt");
        // Deleting removes the quarantined copy named by its quarantineId, and the original file
        // stays gone.
        assertEquals("DELETED", admin().delete("/api/v1/antivirus/findings/" + bild.path("id").asLong()).body().path("status").asText());
        assertFalse(Files.exists(aufKnoten("/var/lib/kastra-ersatz/quarantaene/" + bild.path("quarantineId").asText())));
        assertFalse(Files.exists(d.resolve("bild.txt")));
    }

    @Test
    void policyMitNurMelden() throws Exception {
        scanner(true);
        JsonNode abo = abo();
        long sub = abo.path("id").asLong();
        String pfad = "/api/v1/antivirus/subscriptions/" + sub;
        JsonNode vorher = admin().get(pfad).body();
        // A subscription without a stored policy reports quarantine switched on by default.
        assertFalse(vorher.path("configured").asBoolean());
        assertTrue(vorher.path("quarantine").asBoolean());
        // The schedule must be a cron expression; 30 4 * * 1 means 04:30 every Monday, while free
        // text is refused.
        assertEquals("VALIDATION_FAILED", admin().put(pfad, Map.of("schedule", "jeden Sonntag")).body().path("code").asText());
        JsonNode policy = admin().put(pfad, Map.of("schedule", "30 4 * * 1", "quarantine", false, "enabled", true)).body();
        assertEquals("30 4 * * 1", policy.path("schedule").asText());
        assertFalse(policy.path("quarantine").asBoolean());

        Path d = befallen(abo);
        admin().post(pfad + "/scan", null);
        JsonNode f = fund(sub, "eicar.com");
        // With quarantine off the finding only stays FOUND and the file is left in place, so there
        // is nothing to restore.
        assertEquals("FOUND", f.path("status").asText());
        assertTrue(Files.exists(d.resolve("eicar.com")), "nur gemeldet, nicht verschoben");
        assertEquals("AV_RESTORE_FAILED", admin().post("/api/v1/antivirus/findings/" + f.path("id").asLong() + "/restore", null)
                .body().path("code").asText());
    }

    @Test
    void gescheiterterScanBleibtStehen() throws Exception {
        scanner(false);
        JsonNode abo = abo();
        String pfad = "/api/v1/antivirus/subscriptions/" + abo.path("id").asLong();
        // The scan fails with AV_SCAN_FAILED, but its record stays in the list as FAILED with the
        // error text.
        assertEquals("AV_SCAN_FAILED", admin().post(pfad + "/scan", null).body().path("code").asText());
        JsonNode scan = admin().get(pfad).body().path("scans").get(0);
        assertEquals("FAILED", scan.path("status").asText(), String.valueOf(scan));
        assertTrue(scan.path("error").asText().contains("ausgeschaltet"));
        assertFalse(admin().get("/api/v1/antivirus/servers/" + node().serverId).body().path("node").path("aktiv").asBoolean());
    }

    @Test
    void geplanterScanScheitertMitAlarmUndDerNaechsteEntwarnt() throws Exception {
        scanner(false);
        JsonNode abo = abo();
        long sub = abo.path("id").asLong();
        String key = "AV_SCAN_FAILED:" + sub;
        // Called directly on the service instead of waiting for the schedule; the alert is keyed
        // by code and subscription id and may appear later, hence the wait.
        antivirus.geplanterScan(sub, abo.path("name").asText(), true);
        warte(() -> !meldungen(key).isEmpty(), "AV_SCAN_FAILED gemeldet");
        JsonNode alarm = meldungen(key).get(0);
        assertFalse(alarm.path("resolved").asBoolean());
        assertTrue(alarm.path("detail").asText().contains("ausgeschaltet"), alarm.toString());

        // A later successful manual scan resolves the open alert of the planned run.
        scanner(true);
        admin().post("/api/v1/antivirus/subscriptions/" + sub + "/scan", null);
        assertTrue(meldungen(key).get(0).path("resolved").asBoolean());
    }
}
