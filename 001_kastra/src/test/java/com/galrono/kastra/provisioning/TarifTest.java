/*
 * Tarife über die API (/api/v1/plans) mit dem Ersatz-Agent: die Werte eines Tarifs gehen in die
 * Subscription und bis in den Zustand des Node, seine Grenzen weisen die zweite Domain und die
 * zweite Datenbank des Kunden ab; ein doppelter Name und das Löschen eines genutzten Tarifs werden
 * abgewiesen; ein ungenutzter Tarif lässt sich ändern und löschen.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TarifTest extends HostingTestBasis {

    /**
     * Creates a plan through the admin session and stops the test unless the API answers 200, so
     * callers only ever see a created plan's body. That body carries the assigned id and the
     * values the server filled in for fields that were not sent.
     */
    private JsonNode tarif(Map<String, Object> werte) {
        Antwort a = admin().post("/api/v1/plans", werte);
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body();
    }

    /**
     * Books a subscription for the given customer on this plan's id, placed on the shared node's
     * server, and returns the new subscription's id for the later requests.
     */
    private long aboAuf(JsonNode tarif, long kundeId) throws Exception {
        Antwort a = admin().post("/api/v1/subscriptions", Map.of("name", "t" + kurz(), "customerId", kundeId,
                "planId", tarif.path("id").asLong(), "serverId", node().serverId));
        assertEquals(200, a.status(), String.valueOf(a.body()));
        return a.body().path("id").asLong();
    }

    @Test
    void grenzenErreichenNodeUndGeltenFuerDenKunden() throws Exception {
        // "Klein" allows exactly one domain and one database and sets memoryMax to 512M.
        // maxMailboxes is not sent, so the next line pins the server's default of 25.
        JsonNode klein = tarif(Map.of("name", "Klein", "maxDomains", 1, "maxDatabases", 1, "memoryMax", "512M"));
        assertEquals(25, klein.path("maxMailboxes").asInt());
        // Gives the node the 'db' role for the database requests below. ON CONFLICT DO NOTHING
        // lets repeated runs or other tests insert the same row without an error.
        jdbc.update("INSERT INTO server_role (server_id, role) VALUES (?, 'db') ON CONFLICT DO NOTHING", node().serverId);
        long eigen = kunde("Kunde Klein " + kurz());
        long sub = aboAuf(klein, eigen);
        // The check holds only once the node's state lists this subscription with memoryMax 512M,
        // so the plan value must travel through the subscription to the agent. While the
        // subscription is not yet listed, the loop falls through to false.
        zustand(z -> {
            for (JsonNode s : z.path("subscriptions")) if (s.path("id").asLong() == sub) return "512M".equals(s.path("memoryMax").asText());
            return false;
        });

        // Signs in with the customer's own account, so the limits below are enforced against the
        // customer and not against the admin.
        Sitzung kunde = anmelden(kundenkonto(eigen));
        assertEquals(200, kunde.post("/api/v1/domains", Map.of("subscriptionId", sub, "hostname", "k" + kurz() + ".test")).status());
        // The first domain used the one allowed slot. A second, different hostname is refused with
        // QUOTA_EXCEEDED.
        Antwort domain = kunde.post("/api/v1/domains", Map.of("subscriptionId", sub, "hostname", "k" + kurz() + ".test"));
        assertEquals("QUOTA_EXCEEDED", domain.body().path("code").asText(), String.valueOf(domain.body()));
        assertEquals(200, kunde.post("/api/v1/databases", Map.of("subscriptionId", sub, "name", "k" + kurz())).status());
        // Databases follow the same pattern with limit 1, but the refusal has its own code,
        // DB_LIMIT_REACHED. Its message quotes the plan name.
        Antwort db = kunde.post("/api/v1/databases", Map.of("subscriptionId", sub, "name", "k" + kurz()));
        assertEquals("DB_LIMIT_REACHED", db.body().path("code").asText(), String.valueOf(db.body()));
        assertTrue(db.body().path("message").asText().contains("\"Klein\""), String.valueOf(db.body()));
    }

    @Test
    void doppelterNameNegativerWertUndGenutzterTarifWerdenAbgewiesen() throws Exception {
        // A plan given only a name takes default limits for everything else. Binding it to a
        // subscription puts it in use for the delete check at the end.
        JsonNode tarif = tarif(Map.of("name", "Genutzt " + kurz()));
        aboAuf(tarif, kunde("Kunde " + kurz()));
        assertEquals("CONFLICT", admin().post("/api/v1/plans", Map.of("name", tarif.path("name").asText()))
                .body().path("code").asText());
        // Three refusals follow: the exact same name gives CONFLICT, maxDomains of -1 gives
        // VALIDATION_FAILED, and deleting a plan a subscription still uses gives CONFLICT.
        assertEquals("VALIDATION_FAILED", admin().post("/api/v1/plans", Map.of("name", "n" + kurz(), "maxDomains", -1))
                .body().path("code").asText());
        assertEquals("CONFLICT", admin().delete("/api/v1/plans/" + tarif.path("id").asLong()).body().path("code").asText());
    }

    @Test
    void ungenutztenTarifAendernUndLoeschen() {
        JsonNode tarif = tarif(Map.of("name", "Frei " + kurz()));
        String pfad = "/api/v1/plans/" + tarif.path("id").asLong();
        // The PUT sends only two fields, and the name still comes back unchanged, so fields that
        // are not sent keep their values.
        Antwort geaendert = admin().put(pfad, Map.of("maxDatabases", 3, "diskQuotaBytes", 1024));
        assertEquals(200, geaendert.status(), String.valueOf(geaendert.body()));
        assertEquals(tarif.path("name").asText(), geaendert.body().path("name").asText());
        assertEquals(3, geaendert.body().path("maxDatabases").asInt());
        // The first delete succeeds and a repeat answers 404, which shows the plan is really gone.
        assertEquals(200, admin().delete(pfad).status());
        assertEquals(404, admin().delete(pfad).status());
    }
}
