/*
 * Der WildFly eines Node über die API mit dem Ersatz-Agent: einrichten, Status (auch der gemerkte),
 * steuern, Konsolenbenutzer, entfernen; die standalone.xml lesen, schreiben und zurückschreiben mit
 * ihren Regeln (wohlgeformt, Wurzel server, nicht leer, niemand hat sie inzwischen geändert); die
 * Verwaltungskonsole nur mit Marke und Keks, die Verwaltung nur mit Anmeldung.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each test installs WildFly itself, and the removal after each test keeps one test's installation
 * from leaking into the next.
 */
class WildflyTest extends AnwendungsTestBasis {

    /**
     * Base path of the WildFly API for the shared node; every request in this class builds on it.
     */
    private String pfad() throws Exception {
        return "/api/v1/nodes/" + node().serverId + "/wildfly";
    }

    /**
     * The version string 36.0.1.Final set here is what the stored status and the console page are
     * later checked for.
     */
    private void einrichten() throws Exception {
        erledigt(admin().post(pfad(), Map.of("version", "36.0.1.Final", "heap", "512m")));
    }

    /**
     * Runs after every test, even one that already removed WildFly. Only a 200 answer carries a
     * jobId to wait for, and any other status is ignored.
     */
    @AfterEach
    void entfernen() throws Exception {
        Antwort a = admin().delete(pfad() + "?fassungen=true");
        if (a.status() == 200) aufgabe(a.body().path("jobId").asLong());
    }

    @Test
    void einrichtenSteuernBenutzerUndEntfernen() throws Exception {
        einrichten();
        JsonNode wf = admin().get(pfad()).body();
        assertTrue(wf.path("eingerichtet").asBoolean() && wf.path("node").path("laeuft").asBoolean(), String.valueOf(wf));
        // Reads last_status straight from wildfly_instance. This proves the status is remembered
        // in the database and not just passed through.
        assertTrue(jdbc.queryForObject("SELECT last_status FROM wildfly_instance WHERE server_id = ?", String.class,
                node().serverId).contains("36.0.1.Final"), "der Status wird gemerkt");

        // After stop, both the desired flag laufenSoll and the node's laeuft must be false. An
        // unknown action such as kill is refused.
        erledigt(admin().post(pfad() + "/steuerung", Map.of("aktion", "stop")));
        wf = admin().get(pfad()).body();
        assertFalse(wf.path("laufenSoll").asBoolean() || wf.path("node").path("laeuft").asBoolean(), String.valueOf(wf));
        assertEquals("VALIDATION_FAILED", admin().post(pfad() + "/steuerung", Map.of("aktion", "kill")).body().path("code").asText());

        // The password "kurz" is refused as too short and "lang-genug-123" is accepted. The user
        // name then shows up in the node part of the status.
        assertEquals("VALIDATION_FAILED", admin().put(pfad() + "/benutzer", Map.of("benutzer", "wf", "passwort", "kurz")).body().path("code").asText());
        assertEquals(200, admin().put(pfad() + "/benutzer", Map.of("benutzer", "wf", "passwort", "lang-genug-123")).status());
        assertEquals("wf", admin().get(pfad()).body().path("node").path("benutzer").asText());

        // After removal neither the panel nor the node reports an installation, and a start
        // request answers WILDFLY_NOT_INSTALLED.
        erledigt(admin().delete(pfad() + "?fassungen=true"));
        wf = admin().get(pfad()).body();
        assertFalse(wf.path("eingerichtet").asBoolean() || wf.path("node").path("installiert").asBoolean(), String.valueOf(wf));
        assertEquals("WILDFLY_NOT_INSTALLED", admin().post(pfad() + "/steuerung", Map.of("aktion", "start")).body().path("code").asText());
    }

    /**
     * The body carries the new content, the checksum the caller last read and the force flag. The
     * checksum lets the server notice that the file changed since it was read.
     */
    private Antwort schreiben(String inhalt, String erwartet, boolean erzwingen) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("inhalt", inhalt, "erwartet", erwartet, "erzwingen", erzwingen));
        return admin().put(pfad() + "/konfig", body);
    }

    @Test
    void konfigLesenSchreibenZurueck() throws Exception {
        einrichten();
        // Keeps the original content, its checksum and the id of the first listed version from
        // before any write, so the rollback further down can be checked against them.
        JsonNode gelesen = admin().get(pfad() + "/konfig").body();
        String original = gelesen.path("inhalt").asText();
        String summe = gelesen.path("pruefsumme").asText();
        long ersteFassung = gelesen.path("fassungen").get(0).path("id").asLong();

        // Three bad inputs are each refused as WILDFLY_CONFIG_INVALID: an unclosed tag that is not
        // well-formed, a root element other than server, and whitespace only.
        assertEquals("WILDFLY_CONFIG_INVALID", schreiben("<server><offen>", summe, false).body().path("code").asText());
        assertEquals("WILDFLY_CONFIG_INVALID", schreiben("<beans/>", summe, false).body().path("code").asText());
        assertEquals("WILDFLY_CONFIG_INVALID", schreiben("  ", summe, false).body().path("code").asText());
        // A well-formed server document is accepted and becomes the newest version, with origin
        // PANEL.
        String neu = "<server xmlns=\"urn:jboss:domain:20.0\"><extensions/></server>";
        JsonNode geschrieben = schreiben(neu, summe, false).body();
        assertEquals("PANEL", geschrieben.path("fassungen").get(0).path("herkunft").asText(), String.valueOf(geschrieben));
        // Sending the old checksum again after that write is a CONFLICT because the file has
        // changed since it was read. With erzwingen true the same content is written anyway.
        assertEquals("CONFLICT", schreiben("<server/>", summe, false).body().path("code").asText());
        assertEquals(200, schreiben("<server/>", summe, true).status());

        // Forces a rollback to the first version, and the message names it as "#" plus its id.
        // Afterwards the file equals the content read at the start.
        JsonNode zurueck = admin().post(pfad() + "/konfig/zurueck", Map.of("fassung", ersteFassung, "erzwingen", true)).body();
        assertTrue(zurueck.path("meldung").asText().contains("#" + ersteFassung), String.valueOf(zurueck));
        JsonNode jetzt = admin().get(pfad() + "/konfig").body();
        assertEquals(original, jetzt.path("inhalt").asText());
        // The rollback saved the overwritten "<server/>" as the newest backup. The version written
        // earlier is still readable by its own id.
        String sicherung = jetzt.path("sicherungen").get(0).path("name").asText();
        assertEquals("<server/>", admin().get(pfad() + "/konfig/inhalt?sicherung=" + sicherung).body().path("inhalt").asText());
        assertEquals(neu, admin().get(pfad() + "/konfig/inhalt?fassung=" + geschrieben.path("fassungen").get(0)
                .path("id").asLong()).body().path("inhalt").asText());
    }

    @Test
    void konsoleNurMitMarkeKeksUndAnmeldung() throws Exception {
        einrichten();
        admin().put(pfad() + "/benutzer", Map.of("benutzer", "wf", "passwort", "lang-genug-123"));
        // The console link points at port 8447 and the console's index page.
        assertTrue(admin().post(pfad() + "/konsole", null).body().path("url").asText().endsWith(":8447/console/index.html"));
        String keks = "kastra_wildfly_node=" + node().serverId;

        // The node cookie alone is refused with 403. Only with the X-Kastra-Konsole header does
        // the node's console come through, with its version and a frame-ancestors policy.
        assertEquals(403, roh("/console/index.html", keks).statusCode());
        HttpResponse<String> konsole = roh("/console/index.html", keks, "X-Kastra-Konsole", "1");
        assertEquals(200, konsole.statusCode());
        assertTrue(konsole.body().contains("36.0.1.Final"));
        assertTrue(konsole.headers().firstValue("Content-Security-Policy").orElse("").contains("frame-ancestors"));

        // Without credentials the management endpoint answers 401, and the node's WWW-Authenticate
        // header is passed on. Basic credentials for the user set above yield outcome success.
        HttpResponse<String> ohne = roh("/management", keks, "X-Kastra-Konsole", "1");
        assertEquals(401, ohne.statusCode());
        assertTrue(ohne.headers().firstValue("WWW-Authenticate").isPresent(), "die Köpfe des Node kommen durch");
        String anmeldung = "Basic " + Base64.getEncoder().encodeToString("wf:lang-genug-123".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> verwaltung = roh("/management", keks, "X-Kastra-Konsole", "1", "Authorization", anmeldung);
        assertEquals("success", JSON.readTree(verwaltung.body()).path("outcome").asText());
    }
}
