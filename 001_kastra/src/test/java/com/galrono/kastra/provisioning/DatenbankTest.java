/*
 * Datenbanken über die API mit dem Ersatz-Agent als MariaDB: Anlegen mit Benutzer und
 * Einmalpasswort (die Anmeldung gelingt damit), Größen, Löschen; weitere Benutzer, Hosts, Passwort,
 * SET USER und Domains; dazu die Regeln für Namen, Tarifgrenze und Passwörter und die
 * Zugriffsregel, die keinen bestehenden Zugang aussperren darf.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatenbankTest extends AnwendungsTestBasis {

    private JsonNode datenbank(JsonNode abo, List<String> quellen) {
        Antwort a = admin().post("/api/v1/databases", Map.of("subscriptionId", abo.path("id").asLong(),
                "name", "db" + kurz(), "allowedSources", quellen));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    private boolean anmeldung(JsonNode db, long userId, String passwort) {
        return admin().post("/api/v1/databases/" + db.path("id").asLong() + "/zugriff/test",
                Map.of("userId", userId, "password", passwort)).body().path("ok").asBoolean();
    }

    @Test
    void anlegenAnmeldenGroesseUndLoeschen() throws Exception {
        JsonNode db = datenbank(abo(), List.of());
        String name = db.path("name").asText();
        long user = db.path("users").get(0).path("id").asLong();
        assertTrue(anmeldung(db, user, db.path("password").asText()));
        assertFalse(anmeldung(db, user, "falsches-passwort"));

        Files.write(aufKnoten("/var/lib/mysql/" + name + "/t.ibd"), new byte[4096]);
        Antwort groessen = admin().post("/api/v1/databases/sizes/" + node().serverId, null);
        assertTrue(groessen.body().path(name).asLong() >= 4096, String.valueOf(groessen.body()));
        assertTrue(admin().get("/api/v1/databases/" + db.path("id").asLong()).body().path("sizeBytes").asLong() >= 4096);

        assertEquals(200, admin().delete("/api/v1/databases/" + db.path("id").asLong()).status());
        assertFalse(Files.exists(aufKnoten("/var/lib/mysql/" + name)));
        assertFalse(Files.exists(aufKnoten("/var/lib/kastra-ersatz/mysql-benutzer/" + name + ".properties")));
        assertEquals(404, admin().get("/api/v1/databases/" + db.path("id").asLong()).status());
    }

    @Test
    void benutzerHostsPasswortSetUserUndDomains() throws Exception {
        JsonNode abo = abo();
        JsonNode db = datenbank(abo, List.of("10.20.0.0/16"));
        String pfad = "/api/v1/databases/" + db.path("id").asLong();
        String benutzer = "u" + kurz();
        Antwort neu = admin().post(pfad + "/users", Map.of("username", benutzer, "hosts", List.of("10.20.0.0/16"),
                "grants", List.of("SELECT")));
        assertEquals(200, neu.status(), String.valueOf(neu.body()));
        long id = 0;
        for (JsonNode u : admin().get(pfad).body().path("users")) if (u.path("username").asText().equals(benutzer)) id = u.path("id").asLong();
        assertTrue(anmeldung(db, id, neu.body().path("password").asText()));

        assertEquals(200, admin().put(pfad + "/users/" + id + "/hosts", Map.of("hosts", List.of("localhost"))).status());
        JsonNode status = admin().post(pfad + "/zugriff/status", null).body();
        for (JsonNode u : status.path("benutzer")) {
            if (u.path("username").asText().equals(benutzer)) assertEquals("[\"localhost\"]", u.path("hosts").toString());
        }
        assertEquals(200, admin().post(pfad + "/users/" + id + "/password", Map.of("password", "ganz-neues-passwort-1")).status());
        assertTrue(anmeldung(db, id, "ganz-neues-passwort-1"));
        assertEquals(200, admin().put(pfad + "/users/" + id + "/set-user", Map.of("setUser", true)).status());

        long vhost = domain(abo, "php").path("id").asLong();
        assertEquals(200, admin().post(pfad + "/domains/" + vhost, null).status());
        assertEquals(db.path("id").asLong(), admin().get("/api/v1/databases/vhosts/" + vhost).body()
                .path("zugewiesen").get(0).path("id").asLong());
        assertEquals(200, admin().delete(pfad + "/domains/" + vhost).status());
        assertEquals(0, admin().get("/api/v1/databases/vhosts/" + vhost).body().path("zugewiesen").size());

        JsonNode nachher = admin().get(pfad).body();
        for (JsonNode u : nachher.path("users")) if (u.path("id").asLong() == id) assertTrue(u.path("setUser").asBoolean());
        assertEquals(200, admin().delete(pfad + "/users/" + id).status());
        assertFalse(Files.exists(aufKnoten("/var/lib/kastra-ersatz/mysql-benutzer/" + benutzer + ".properties")));
    }

    @Test
    void namenTarifgrenzeUndPasswoerter() throws Exception {
        JsonNode abo = abo();
        long sub = abo.path("id").asLong();
        assertEquals("VALIDATION_FAILED", admin().post("/api/v1/databases", Map.of("subscriptionId", sub,
                "name", "shop.db")).body().path("code").asText());
        JsonNode db = datenbank(abo, List.of());
        assertEquals("DB_NAME_TAKEN", admin().post("/api/v1/databases", Map.of("subscriptionId", sub,
                "name", db.path("name").asText().toUpperCase())).body().path("code").asText());
        // Der Benutzer einer fremden Subscription auf demselben Node bleibt deren.
        JsonNode fremd = datenbank(abo(), List.of());
        assertEquals("VALIDATION_FAILED", admin().post("/api/v1/databases/" + db.path("id").asLong() + "/users",
                Map.of("username", fremd.path("users").get(0).path("username").asText())).body().path("code").asText());
        assertTrue(anmeldung(fremd, fremd.path("users").get(0).path("id").asLong(), fremd.path("password").asText()));

        long plan = jdbc.queryForObject("INSERT INTO plan (io_weight, max_databases, max_domains, max_mailboxes,"
                + " tasks_max, disk_quota_bytes, organization_id, traffic_bytes, cpu_quota, memory_max, name)"
                + " VALUES (100, 1, 5, 5, 100, 0, (SELECT min(id) FROM organization), 0, '', '', ?) RETURNING id",
                Long.class, "p" + kurz());
        jdbc.update("UPDATE subscription SET plan_id = ? WHERE id = ?", plan, sub);
        assertEquals("DB_LIMIT_REACHED", admin().post("/api/v1/databases", Map.of("subscriptionId", sub,
                "name", "db" + kurz())).body().path("code").asText());

        String pfad = "/api/v1/databases/" + db.path("id").asLong();
        long user = db.path("users").get(0).path("id").asLong();
        assertEquals("DB_PASSWORT_UNGUELTIG", admin().post(pfad + "/users/" + user + "/password",
                Map.of("password", "zu-kurz")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post(pfad + "/users", Map.of("username", "u" + kurz(),
                "grants", List.of("set user"))).body().path("code").asText());
        assertTrue(anmeldung(db, user, db.path("password").asText()), "das alte Passwort gilt weiter");
    }

    @Test
    void zugriffsregelSperrtKeinenZugangAus() throws Exception {
        JsonNode db = datenbank(abo(), List.of("10.30.0.0/16"));
        String pfad = "/api/v1/databases/" + db.path("id").asLong();
        long user = db.path("users").get(0).path("id").asLong();
        assertEquals("[\"10.30.0.0/16\",\"localhost\"]", db.path("users").get(0).path("allowedHosts").toString());

        Antwort enger = admin().put(pfad + "/erreichbarkeit", Map.of("accessMode", "localhost", "containerAccess", false));
        assertEquals("DB_ACCESS_NARROWS", enger.body().path("code").asText());
        assertEquals("adressen", admin().get(pfad).body().path("accessMode").asText());
        assertEquals("DB_HOST_OUTSIDE_ACCESS", admin().put(pfad + "/users/" + user + "/hosts",
                Map.of("hosts", List.of("localhost", "10.99.0.1"))).body().path("code").asText());
        assertEquals("DB_SOURCE_INVALID", admin().put(pfad + "/erreichbarkeit", Map.of("accessMode", "adressen",
                "allowedSources", List.of("db.example.test"), "containerAccess", false)).body().path("code").asText());

        assertEquals(200, admin().put(pfad + "/users/" + user + "/hosts", Map.of("hosts", List.of("localhost"))).status());
        assertEquals(200, admin().put(pfad + "/erreichbarkeit", Map.of("accessMode", "localhost", "containerAccess", false)).status());
        assertEquals("localhost", admin().get(pfad).body().path("accessMode").asText());
        assertTrue(Files.readString(aufKnoten("/var/lib/kastra-ersatz/mysql-benutzer/" + db.path("username").asText()
                + ".properties")).contains("hosts=localhost\n"));
    }
}
