/*
 * Container-Domains über die API mit dem Ersatz-Agent: die Compose-Datei mit dem Port der
 * Container-Route bis in den Zustand des Node, abgewiesene Compose-Dateien (Mount außerhalb der
 * Subscription, Route-Port nicht veröffentlicht) und eine Datenbank am Container mit Vorschau,
 * Zustand vom Node und Lösen.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ContainerTest extends AnwendungsTestBasis {

    /** Eine Domain mit der Laufzeit docker. */
    private JsonNode dockerDomain(JsonNode abo) {
        JsonNode d = domain(abo, "static");
        assertEquals(200, admin().senden("PATCH", "/api/v1/domains/" + d.path("id").asLong(),
                Map.of("runtime", "docker")).status());
        return d;
    }

    /** Die Container-Route für die ganze Domain; zurück kommt ihr Port. */
    private int containerRoute(long vhost) {
        Antwort a = admin().put("/api/v1/domains/" + vhost + "/routen", Map.of("routes", List.of()));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body().path("routes").get(0).path("port").asInt();
    }

    private static String compose(String zeilen) {
        return "services:\n  web:\n    image: nginx\n" + zeilen;
    }

    @Test
    void composeDateiErreichtDenNode() throws Exception {
        long vhost = dockerDomain(abo()).path("id").asLong();
        int port = containerRoute(vhost);
        String datei = compose("    ports:\n      - \"127.0.0.1:" + port + ":80\"\n");
        Antwort a = admin().put("/api/v1/domains/" + vhost + "/docker", Map.of("composeYaml", datei, "publishedPort", port));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        assertEquals(port, a.body().path("publishedPort").asInt());

        var node = node();
        warte(() -> zustand(node).findValuesAsText("composeYaml").contains(datei), "Compose im Zustand");
        assertTrue(zustand(node).findParents("composeYaml").stream().anyMatch(docker ->
                datei.equals(docker.path("composeYaml").asText()) && docker.path("publishedPort").asInt() == port));
    }

    @Test
    void composeDateiMitFremdemMountOderOhneRoutenPortWirdAbgewiesen() throws Exception {
        long vhost = dockerDomain(abo()).path("id").asLong();
        int port = containerRoute(vhost);
        String pfad = "/api/v1/domains/" + vhost + "/docker";

        JsonNode mount = admin().put(pfad, Map.of("composeYaml", compose("    ports:\n      - \"127.0.0.1:" + port
                + ":80\"\n    volumes:\n      - /etc:/host-etc\n"))).body();
        assertEquals("VALIDATION_FAILED", mount.path("code").asText());
        assertEquals(7, mount.path("sourceLine").asInt(), mount.toString());
        assertTrue(mount.path("message").asText().contains("/etc"), mount.toString());
        JsonNode lang = admin().put(pfad, Map.of("composeYaml", compose("    ports:\n      - \"127.0.0.1:" + port
                + ":80\"\n    volumes:\n      - source: /etc\n        target: /host-etc\n        type: bind\n"))).body();
        assertEquals("VALIDATION_FAILED", lang.path("code").asText(), lang.toString());
        JsonNode offen = admin().put(pfad, Map.of("composeYaml", compose("    ports:\n      - \"" + port + ":80\"\n"))).body();
        assertEquals("VALIDATION_FAILED", offen.path("code").asText(), offen.toString());

        JsonNode ohnePort = admin().put(pfad, Map.of("composeYaml", compose(""))).body();
        assertEquals("VALIDATION_FAILED", ohnePort.path("code").asText());
        assertTrue(ohnePort.path("message").asText().contains(String.valueOf(port)), ohnePort.toString());
        assertFalse(admin().get(pfad).body().path("configured").asBoolean());
    }

    @Test
    void datenbankAmContainer() throws Exception {
        JsonNode abo = abo();
        long vhost = dockerDomain(abo).path("id").asLong();
        String pfad = "/api/v1/domains/" + vhost + "/container-datenbanken";
        assertEquals(200, admin().put("/api/v1/domains/" + vhost + "/docker", Map.of("composeYaml", compose(""))).status());
        Antwort neu = admin().post("/api/v1/databases", Map.of("subscriptionId", abo.path("id").asLong(), "name", "db" + kurz()));
        assertEquals(200, neu.status(), String.valueOf(neu.body()));
        JsonNode db = neu.body();
        assertEquals(200, admin().post("/api/v1/databases/" + db.path("id").asLong() + "/domains/" + vhost, null).status());

        Antwort link = admin().post(pfad, Map.of("databaseId", db.path("id").asLong(), "envPrefix", "db_", "vorlage", "wordpress"));
        assertEquals(200, link.status(), String.valueOf(link.body()));
        assertEquals("web", link.body().path("service").asText());

        JsonNode vorschau = admin().get(pfad + "/vorschau").body();
        assertEquals("DB_PASSWORD=", vorschau.path("env").asText(), vorschau.toString());
        assertEquals("DB_NAME", vorschau.path("verknuepfungen").get(0).path("variablen").path("database").asText());

        JsonNode status = admin().get(pfad + "/status").body();
        JsonNode eintrag = status.path("verknuepfungen").get(0);
        assertEquals(db.path("name").asText(), eintrag.path("database").asText(), status.toString());
        assertTrue(eintrag.path("datenbankVorhanden").asBoolean(), status.toString());
        assertTrue(eintrag.path("kontoVorhanden").asBoolean(), status.toString());
        assertFalse(status.path("unitVorhanden").asBoolean(), status.toString());

        assertEquals(200, admin().delete(pfad + "/" + link.body().path("id").asLong()).status());
        assertEquals(0, admin().get(pfad).body().size());
    }
}
