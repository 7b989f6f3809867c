/*
 * Die Komponenten eines eigenen Node über die API: Stand, einrichten als Aufgabe, steuern; dazu die
 * Widersprüche zwischen Stand und Panel (eine Rolle oder ein Schalter verlangt, was nicht läuft)
 * und die Regeln für Namen, Aktionen und nicht eingerichtete Komponenten.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.StandInAgent;

import java.util.Map;

import org.junit.jupiter.api.Test;

class KomponentenTest extends AnwendungsTestBasis {

    /**
     * Linear search over "komponenten". It returns the matching entry's "zustand" text, or null
     * when no component has that name, so a missing component fails the assertion instead of
     * throwing.
     */
    private static String zustand(JsonNode bestand, String name) {
        for (JsonNode k : bestand.path("komponenten")) if (k.path("name").asText().equals(name)) return k.path("zustand").asText();
        return null;
    }

    @Test
    void einrichtenSteuernUndWidersprueche() throws Exception {
        // A separate agent closed by try-with-resources, so stopping nginx below happens on this
        // node, not on the shared node() the second test uses.
        try (StandInAgent n = StandInAgent.starten(jdbc, enrollPort, grpcPort, "k" + kurz() + ".kastra.test")) {
            String pfad = "/api/v1/nodes/" + n.serverId + "/komponenten";
            // Reading components before the agent has applied its first state would miss the
            // roles; the wait polls until the state has a "roles" key.
            warte(() -> zustand(n).has("roles"), "der erste Rollout auf " + n.serverId);
            JsonNode bestand = admin().get(pfad).body();
            assertEquals("laeuft", zustand(bestand, "nginx"), String.valueOf(bestand));
            assertEquals("fehlt", zustand(bestand, "crowdsec"));
            assertEquals(0, bestand.path("widersprueche").size());

            // A component in state "fehlt" cannot be controlled and gives CONFLICT. Only after the
            // bodiless POST below installs it does it report "laeuft".
            assertEquals("CONFLICT", admin().post(pfad + "/crowdsec/steuerung", Map.of("aktion", "start")).body().path("code").asText());
            erledigt(admin().post(pfad + "/crowdsec", null));
            assertEquals("laeuft", zustand(admin().get(pfad).body(), "crowdsec"));
            assertEquals("steht", admin().post(pfad + "/crowdsec/steuerung", Map.of("aktion", "stop")).body().path("zustand").asText());

            // Turning the CrowdSec switch on in the database while CrowdSec is stopped, and
            // stopping nginx while the node holds the web role, should give exactly two
            // contradictions, one per mismatch.
            jdbc.update("UPDATE server SET crowdsec_enabled = true WHERE id = ?", n.serverId);
            admin().post(pfad + "/nginx/steuerung", Map.of("aktion", "stop"));
            JsonNode widersprueche = admin().get(pfad).body().path("widersprueche");
            assertEquals(2, widersprueche.size(), String.valueOf(widersprueche));
            assertTrue(widersprueche.toString().contains("Die Rolle \\\"web\\\" ist vergeben"), String.valueOf(widersprueche));
            assertTrue(widersprueche.toString().contains("CrowdSec ist eingeschaltet"), String.valueOf(widersprueche));
        }
    }

    @Test
    void namenUndAktionen() throws Exception {
        String pfad = "/api/v1/nodes/" + node().serverId + "/komponenten";
        // "apache" is not a known name. "Ng!nx" is refused with the same code, not as a validation
        // error, while an unknown action like "kill" on a valid name is VALIDATION_FAILED.
        assertEquals("COMPONENT_UNKNOWN", admin().post(pfad + "/apache", null).body().path("code").asText());
        assertEquals("COMPONENT_UNKNOWN", admin().post(pfad + "/Ng!nx/steuerung", Map.of("aktion", "start")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin().post(pfad + "/nginx/steuerung", Map.of("aktion", "kill")).body().path("code").asText());
        assertEquals("NOT_FOUND", admin().get("/api/v1/nodes/999999/komponenten").body().path("code").asText());
    }
}
