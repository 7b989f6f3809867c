/*
 * Das Audit-Log (/api/v1/audit) über HTTP: drei Vorgänge (ein Meldeweg, ein Konto, eine abgelehnte
 * Anmeldung) erscheinen neueste zuerst, die Correlation-ID der abgelehnten Antwort führt zu ihrem
 * Eintrag; eine ID, die keine UUID ist, und ein Kunde werden abgewiesen.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.security.AnmeldeTestBasis;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditLogTest extends AnmeldeTestBasis {

    /** Die Stelle des ersten Eintrags mit dieser Aktion und diesem Ziel, sonst -1. */
    private static int stelle(JsonNode liste, String aktion, String ziel) {
        // A linear scan that returns the first match; in a newest-first list, that is the newest
        // entry for this action and target.
        for (int i = 0; i < liste.size(); i++) {
            if (aktion.equals(liste.get(i).path("action").asText())
                    && ziel.equals(liste.get(i).path("targetId").asText())) return i;
        }
        return -1;
    }

    @Test
    void neuesteEintraegeUndEintraegeEinerAnfrage() {
        Sitzung admin = admin();
        // The actions run in this order: channel, then account, then failed login. Newest first,
        // the login must therefore have the lowest index and the channel the highest.
        String kanal = admin.post("/api/v1/alerts/channels",
                Map.of("kind", "webhook", "target", "https://chat.example.de/hooks/audit")).body().path("id").asText();
        long konto = konto("audit.kunde", "CUSTOMER", kunde("Kunde audit.kunde"));
        // The unknown username is expected as the targetId of the failed login.
        Antwort abgelehnt = anonym("/api/v1/auth/login", Map.of("username", "audit.niemand", "password", "falsch"));
        assertEquals(401, abgelehnt.status());

        JsonNode neueste = admin.get("/api/v1/audit?size=20").body();
        int anmeldung = stelle(neueste, "AUTH_LOGIN_PASSWORD", "audit.niemand");
        int kontoNeu = stelle(neueste, "USER_CREATE", String.valueOf(konto));
        int kanalNeu = stelle(neueste, "ALERT_CHANNEL_CREATE", kanal);
        // If an entry is missing, its index is -1 and the order check fails. For example, a
        // missing channel gives kontoNeu < -1, which is false.
        assertTrue(anmeldung >= 0 && anmeldung < kontoNeu && kontoNeu < kanalNeu, neueste.toString());
        // The channel entry records the admin session's user.
        assertEquals("admin", neueste.get(kanalNeu).path("username").asText());

        String kette = abgelehnt.body().path("correlationId").asText();
        JsonNode eintraege = admin.get("/api/v1/audit?correlationId=" + kette).body();
        // Exactly one entry carries the correlation id of the refused request.
        assertEquals(1, eintraege.size(), eintraege.toString());
        JsonNode e = eintraege.get(0);
        assertEquals("AUTH_LOGIN_PASSWORD", e.path("action").asText());
        assertEquals("FAILED", e.path("result").asText());
        // adresse is the source address the base class sends with its requests.
        assertEquals(adresse, e.path("sourceIp").asText());
        assertEquals(kette, e.path("correlationId").asText());

        Antwort keineUuid = admin.get("/api/v1/audit?correlationId=kein-uuid");
        // A correlation id that is not a UUID is rejected with 400 rather than simply matching
        // nothing.
        assertEquals(400, keineUuid.status());
        assertEquals("VALIDATION_FAILED", keineUuid.body().path("code").asText());
        // A customer account may not read the audit log at all.
        assertEquals(403, anmelden("audit.kunde").get("/api/v1/audit").status());
    }
}
