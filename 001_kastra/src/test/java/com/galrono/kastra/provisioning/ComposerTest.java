/*
 * Composer einer PHP-Domain über die API: Stand lesen, composer.json speichern (die alte Fassung
 * bleibt als .bak), einen Lauf als Aufgabe (er schreibt composer.lock und vendor/), das eigene
 * Verzeichnis; dazu die Regeln: nur PHP-Domains, nur install und update, kein Pfad außerhalb,
 * kein kaputtes JSON.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ComposerTest extends AnwendungsTestBasis {

    private static final String DATEI = "{\"require\":{\"php\":\">=8.1\",\"monolog/monolog\":\"^3.0\"},"
            + "\"require-dev\":{\"phpunit/phpunit\":\"^11\"}}";

    @Test
    void speichernLaufenUndStand() throws Exception {
        JsonNode d = domain(abo(), "php");
        String pfad = "/api/v1/domains/" + d.path("id").asLong() + "/composer";
        assertFalse(admin().get(pfad).body().path("stand").path("datei").asBoolean());

        assertEquals(200, admin().put(pfad + "/datei", Map.of("inhalt", "{}")).status());
        JsonNode gespeichert = admin().put(pfad + "/datei", Map.of("inhalt", DATEI)).body();
        assertEquals(DATEI, gespeichert.path("stand").path("inhalt").asText());
        assertEquals("{}", Files.readString(aufKnoten(d.path("directory").asText() + "/composer.json.bak")));

        erledigt(admin().post(pfad + "/lauf", Map.of("aktion", "install", "keineDev", true)));
        JsonNode stand = admin().get(pfad).body().path("stand");
        assertTrue(stand.path("lock").asBoolean() && stand.path("vendor").asBoolean(), String.valueOf(stand));
        assertEquals("monolog/monolog", stand.path("pakete").get(0).path("name").asText());
        assertEquals(2, stand.path("pakete").size(), "php ist kein Paket");
    }

    @Test
    void eigenesVerzeichnisUndRegeln() throws Exception {
        JsonNode abo = abo();
        JsonNode d = domain(abo, "php");
        String pfad = "/api/v1/domains/" + d.path("id").asLong() + "/composer";
        assertEquals("COMPOSER_DIR_INVALID", admin().put(pfad + "/verzeichnis", Map.of("composerDir", "../fremd")).body().path("code").asText());
        assertEquals("COMPOSER_DIR_INVALID", admin().put(pfad + "/verzeichnis", Map.of("composerDir", "/etc")).body().path("code").asText());
        assertEquals("src", admin().put(pfad + "/verzeichnis", Map.of("composerDir", "src/")).body().path("composerDir").asText());
        admin().put(pfad + "/datei", Map.of("inhalt", DATEI));
        assertTrue(Files.exists(aufKnoten(d.path("directory").asText() + "/src/composer.json")));

        assertEquals("VALIDATION_FAILED", admin().put(pfad + "/datei", Map.of("inhalt", "{kaputt")).body().path("code").asText());
        assertEquals(DATEI, Files.readString(aufKnoten(d.path("directory").asText() + "/src/composer.json")));
        assertEquals("COMPOSER_ACTION_UNKNOWN", admin().post(pfad + "/lauf", Map.of("aktion", "remove")).body().path("code").asText());

        long node = domain(abo, "node").path("id").asLong();
        assertEquals("PHP_NICHT_DIE_LAUFZEIT", admin().get("/api/v1/domains/" + node + "/composer").body().path("code").asText());
    }
}
