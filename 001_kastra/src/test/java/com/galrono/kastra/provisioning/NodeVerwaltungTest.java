/*
 * Die Node-Verwaltung über die API mit dem gemeinsamen Ersatz-Agent: den FTP-Dienst einschalten und
 * das FTP-Protokoll des Node lesen, die Rolle db vergeben und eine Datenbank anlegen, und dass
 * ungültige Einstellungen nichts ändern.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NodeVerwaltungTest extends HostingTestBasis {

    @Test
    void ftpEinschaltenUndProtokollLesen() throws Exception {
        String pfad = "/api/v1/subscriptions/" + abo().path("id").asLong() + "/ftp-log";
        // The kurz() part makes the line unique, so the contains check cannot match a line left
        // from an earlier run, since the file is appended to.
        String zeile = "10:00:03 nv" + kurz() + "@x.test Anmeldung ok";
        Path journal = aufKnoten("/var/log/kastra/ftp.log");
        Files.createDirectories(journal.getParent());
        Files.writeString(journal, zeile + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Sitzung admin = admin();
        String knoten = "/api/v1/nodes/" + node().serverId;

        // Turns FTP off first, so the test starts from a known state. A missing field falls back
        // to true and fails.
        assertEquals(false, admin.put(knoten, Map.of("ftpEnabled", false)).body().path("ftpEnabled").asBoolean(true));
        // While FTP is off, the log endpoint must return an empty array even though the file
        // already holds the line.
        assertEquals(0, admin.get(pfad).body().size());
        assertTrue(admin.put(knoten, Map.of("ftpEnabled", true)).body().path("ftpEnabled").asBoolean());
        assertTrue(admin.get(pfad).body().toString().contains(zeile));
        // The node's state must show ftp.enabled as true after switching it back on.
        zustand(z -> z.path("ftp").path("enabled").asBoolean());
    }

    @Test
    void rolleDbVergebenUndDatenbankAnlegen() throws Exception {
        long abo = abo().path("id").asLong();
        String knoten = "/api/v1/nodes/" + node().serverId;
        Sitzung admin = admin();
        String name = "rolle_" + kurz();

        // Without the db role, creating a database must fail validation.
        admin.put(knoten, Map.of("roles", List.of("web", "mail", "dns")));
        Antwort ohne = admin.post("/api/v1/databases", Map.of("subscriptionId", abo, "name", name));
        assertEquals("VALIDATION_FAILED", ohne.body().path("code").asText(), String.valueOf(ohne.body()));

        // "DB" is given in upper case. The stored roles come back lower-cased and sorted
        // alphabetically.
        JsonNode node = admin.put(knoten, Map.of("roles", List.of("web", "mail", "dns", "DB"))).body();
        assertEquals("[\"db\",\"dns\",\"mail\",\"web\"]", node.path("roles").toString());
        Antwort mit = admin.post("/api/v1/databases", Map.of("subscriptionId", abo, "name", name));
        assertEquals(200, mit.status(), String.valueOf(mit.body()));
        // The new database's directory must exist inside the agent's tree.
        assertTrue(Files.isDirectory(aufKnoten("/var/lib/mysql/" + name)));
    }

    @Test
    void ungueltigeEinstellungenAendernNichts() throws Exception {
        String knoten = "/api/v1/nodes/" + node().serverId;
        Sitzung admin = admin();
        // This snapshot is compared field by field at the end.
        JsonNode vorher = admin.get(knoten).body();
        // An invalid role together with a valid FTP toggle: the whole request is rejected, so the
        // toggle must not take effect either.
        assertEquals("VALIDATION_FAILED", admin.put(knoten, Map.of("roles", List.of("web", "proxy"), "ftpEnabled",
                !vorher.path("ftpEnabled").asBoolean())).body().path("code").asText());
        // jobKeepDays 0 is rejected, and the label "x" in the same request must not be stored.
        assertEquals("VALIDATION_FAILED", admin.put(knoten, Map.of("jobKeepDays", 0, "label", "x")).body()
                .path("code").asText());
        // FTP and NFS targets without the required fields are both rejected.
        assertEquals("VALIDATION_FAILED", admin.post(knoten + "/storage-targets", Map.of("type", "ftp")).body()
                .path("code").asText());
        assertEquals("VALIDATION_FAILED", admin.post(knoten + "/storage-targets", Map.of("type", "nfs",
                "sharePath", "/x")).body().path("code").asText());
        JsonNode nachher = admin.get(knoten).body();
        for (String feld : List.of("roles", "ftpEnabled", "jobKeepDays", "label")) {
            assertEquals(vorher.path(feld), nachher.path(feld), feld);
        }
        // A customer account must not change node settings, and gets 403 instead of a validation
        // error.
        assertEquals(403, anmelden(kundenkonto(kunde("Kunde NV " + kurz()))).put(knoten, Map.of("label", "y")).status());
    }
}
