/*
 * Anwendungen aus dem Katalog des Node installieren, über die API mit dem Ersatz-Agent: der Katalog
 * kommt aus seinem Ordner, die Installation legt die Datenbank an, ordnet sie zu und meldet den
 * Admin; eine gescheiterte Installation nimmt ihre Datenbank wieder mit. Dazu die Regeln vor dem
 * Lauf (Katalog, Laufzeit, Admin-Angaben) und die Sichtbarkeit der Domain.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A catalog is written to the node's disk before each test, so each test installs against the same
 * two apps.
 */
class AppInstallTest extends AnwendungsTestBasis {

    /**
     * WordPress needs php and a database and brings a follow-up note; Ghost needs node and no
     * database.
     */
    @BeforeEach
    void katalog() throws Exception {
        Path f = aufKnoten("/etc/kastra/apps/katalog.json");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "{\"apps\":["
                + "{\"name\":\"wordpress\",\"titel\":\"WordPress\",\"version\":\"6.7\",\"laufzeit\":\"php\",\"datenbank\":true,"
                + "\"nacharbeit\":\"Permalinks einstellen\"},"
                + "{\"name\":\"ghost\",\"titel\":\"Ghost\",\"version\":\"5.0\",\"laufzeit\":\"node\",\"datenbank\":false}]}");
    }

    /**
     * Counts the database instances of the subscription, used to show that failed or refused
     * installs leave none behind.
     */
    private long datenbanken(JsonNode abo) {
        return jdbc.queryForObject("SELECT count(*) FROM db_instance WHERE subscription_id = ?", Long.class, abo.path("id").asLong());
    }

    @Test
    void katalogUndInstallationMitDatenbank() throws Exception {
        JsonNode abo = abo();
        // A php domain, matching WordPress's runtime.
        JsonNode d = domain(abo, "php");
        String pfad = "/api/v1/apps/domains/" + d.path("id").asLong();
        JsonNode katalog = admin().get(pfad + "/katalog").body();
        assertEquals("WordPress", katalog.path("apps").get(0).path("titel").asText());

        // The answer reports the admin with a generated password, the version from the catalog and
        // the follow-up note as followUp.
        JsonNode e = admin().post(pfad + "/install", Map.of("app", "wordpress", "adminUser", "chef",
                "adminEmail", "chef@example.test", "title", "Mein Blog")).body();
        assertTrue(e.path("adminCreated").asBoolean(), String.valueOf(e));
        assertEquals("chef", e.path("adminUser").asText());
        assertFalse(e.path("adminPassword").asText().isEmpty());
        assertEquals("6.7", e.path("version").asText());
        assertEquals("Permalinks einstellen", e.path("followUp").asText());
        String db = e.path("database").asText();
        // The database name starts with the subscription's unix user followed by _wordpress.
        assertTrue(db.startsWith(abo.path("unixUser").asText() + "_wordpress"), db);

        // A marker file in the document root records the admin and the database, and the database
        // is listed as assigned to the vhost.
        JsonNode merker = JSON.readTree(Files.readString(aufKnoten(d.path("documentRoot").asText() + "/.kastra-app.json")));
        assertEquals("chef", merker.path("admin").asText());
        assertEquals(db, merker.path("datenbank").asText());
        assertEquals(db, admin().get("/api/v1/databases/vhosts/" + d.path("id").asLong()).body()
                .path("zugewiesen").get(0).path("name").asText());
    }

    @Test
    void gescheiterteInstallationNimmtIhreDatenbankMit() throws Exception {
        JsonNode abo = abo();
        String pfad = "/api/v1/apps/domains/" + domain(abo, "php").path("id").asLong() + "/install";
        assertEquals(200, admin().post(pfad, Map.of("app", "wordpress")).status());
        // A second install on the same domain fails with CONFLICT; its extra database _wordpress_2
        // must neither stay counted nor leave a directory on the node.
        Antwort zweite = admin().post(pfad, Map.of("app", "wordpress"));
        assertEquals("CONFLICT", zweite.body().path("code").asText(), String.valueOf(zweite.body()));
        assertEquals(1, datenbanken(abo));
        assertFalse(Files.exists(aufKnoten("/var/lib/mysql/" + abo.path("unixUser").asText() + "_wordpress_2")));
    }

    @Test
    void regelnVorDemLauf() throws Exception {
        JsonNode abo = abo();
        String pfad = "/api/v1/apps/domains/" + domain(abo, "php").path("id").asLong() + "/install";
        // An unknown app, a runtime mismatch (Ghost on php), an invalid app name, an admin name
        // with a space and an e-mail without @ are all refused before anything is created.
        assertEquals("NOT_FOUND", admin().post(pfad, Map.of("app", "joomla")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post(pfad, Map.of("app", "ghost")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post(pfad, Map.of("app", "Word Press")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post(pfad, Map.of("app", "wordpress", "adminUser", "a b")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post(pfad, Map.of("app", "wordpress", "adminEmail", "kein-at")).body().path("code").asText());
        assertEquals(0, datenbanken(abo));

        // A customer in the first organization who does not own the subscription's domain.
        long fremd = jdbc.queryForObject("INSERT INTO customer (organization_id, name) VALUES ((SELECT min(id) FROM organization), ?)"
                + " RETURNING id", Long.class, "Fremd " + kurz());
        String name = "kunde" + kurz();
        assertEquals(200, admin().post("/api/v1/users", Map.of("username", name, "roles", List.of("CUSTOMER"),
                "customerId", fremd)).status());
        Antwort kunde = anmelden(name).post(pfad, Map.of("app", "wordpress"));
        // Either refusing or hiding the domain is accepted, as long as no database is created.
        assertTrue(kunde.status() == 403 || kunde.status() == 404, String.valueOf(kunde));
        assertEquals(0, datenbanken(abo));
    }
}
