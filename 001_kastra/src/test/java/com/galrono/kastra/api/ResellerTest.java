/*
 * Reseller (/api/v1/resellers) über HTTP: Liste für Admins, eigener Stand, Grenzen setzen und Kunden
 * zuweisen; dazu die Prüfungen der Grenzen und des Zielkontos, und dass die Admin-Wege für Reseller
 * durch @PreAuthorize gesperrt sind.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.security.AnmeldeTestBasis;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class ResellerTest extends AnmeldeTestBasis {

    /**
     * Returns the first entry whose userId equals the given id, or null if none does.
     */
    private static JsonNode eintrag(JsonNode liste, long userId) {
        return StreamSupport.stream(liste.spliterator(), false)
                .filter(r -> r.path("userId").asLong() == userId).findFirst().orElse(null);
    }

    @Test
    void grenzenKundenUndEigenerStand() {
        long reseller = konto("res.eins", "RESELLER", null);
        long kunde = kunde("Kunde von res.eins");
        Sitzung admin = admin();

        // Sets both limits at once. The subscription percentage is 0.0 because the new reseller
        // has no subscriptions yet.
        Antwort grenzen = admin.put("/api/v1/resellers/" + reseller + "/limits", Map.of("maxSubscriptions", 4, "maxDiskBytes", 1000));
        assertEquals(200, grenzen.status(), grenzen.toString());
        assertEquals(4, grenzen.body().path("maxSubscriptions").asInt());
        assertEquals(0.0, grenzen.body().path("subscriptionPercent").asDouble());
        // null lässt einen Wert stehen; eine negative Grenze ändert auch den anderen nicht.
        assertEquals(4, admin.put("/api/v1/resellers/" + reseller + "/limits", Map.of("maxDiskBytes", 0)).body().path("maxSubscriptions").asInt());
        assertEquals("VALIDATION_FAILED", admin.put("/api/v1/resellers/" + reseller + "/limits",
                Map.of("maxSubscriptions", 9, "maxDiskBytes", -1)).body().path("code").asText());

        // Assigns the customer to the reseller; the list then reports one customer for it.
        assertEquals(200, admin.put("/api/v1/resellers/customers/" + kunde, Map.of("resellerUserId", reseller)).status());
        JsonNode eigen = eintrag(admin.get("/api/v1/resellers").body(), reseller);
        assertEquals(4, eigen.path("maxSubscriptions").asInt());
        assertEquals(1, eigen.path("customers").asInt());
        // With maxDiskBytes set to 0 just above, the list reports diskPercent as null rather than
        // a number.
        assertTrue(eigen.path("diskPercent").isNull());

        // The reseller's own view shows isReseller true and the same customer count as the admin
        // list.
        JsonNode selbst = anmelden("res.eins").get("/api/v1/resellers/self").body();
        assertTrue(selbst.path("isReseller").asBoolean());
        assertEquals(1, selbst.path("customers").asInt());

        // A HashMap again, because Map.of rejects null; an explicit null resellerUserId unlinks
        // the customer.
        Map<String, Object> loesen = new HashMap<>();
        loesen.put("resellerUserId", null);
        assertTrue(admin.put("/api/v1/resellers/customers/" + kunde, loesen).body().path("resellerUserId").isNull());
        assertEquals(0, eintrag(admin.get("/api/v1/resellers").body(), reseller).path("customers").asInt());
    }

    @Test
    void zielMussResellerSein() {
        long kundeKonto = konto("res.kein", "CUSTOMER", kunde("Kunde res.kein"));
        Sitzung admin = admin();
        // Setting limits on a CUSTOMER account is a validation error, while an unknown user id
        // (-1) answers 404.
        assertEquals("VALIDATION_FAILED", admin.put("/api/v1/resellers/" + kundeKonto + "/limits", Map.of("maxSubscriptions", 1)).body().path("code").asText());
        assertEquals(404, admin.put("/api/v1/resellers/-1/limits", Map.of("maxSubscriptions", 1)).status());
        // Assigning a customer to an account that is not a reseller is a validation error. A
        // missing customer (-1) answers 404 even though the target account is also invalid.
        assertEquals("VALIDATION_FAILED", admin.put("/api/v1/resellers/customers/" + kunde("Kunde res.kein 2"),
                Map.of("resellerUserId", kundeKonto)).body().path("code").asText());
        assertEquals(404, admin.put("/api/v1/resellers/customers/-1", Map.of("resellerUserId", kundeKonto)).status());
        // The self endpoint also answers for a non-reseller and reports isReseller false.
        assertFalse(anmelden("res.kein").get("/api/v1/resellers/self").body().path("isReseller").asBoolean());
    }

    @Test
    void adminWegeSindFuerResellerGesperrt() {
        long reseller = konto("res.zwei", "RESELLER", null);
        Sitzung r = anmelden("res.zwei");
        // All three admin routes must answer 403 with code FORBIDDEN for a reseller session.
        for (Antwort a : new Antwort[] {
                r.get("/api/v1/resellers"),
                r.put("/api/v1/resellers/" + reseller + "/limits", Map.of("maxSubscriptions", 0)),
                r.put("/api/v1/resellers/customers/" + kunde("Kunde res.zwei"), Map.of("resellerUserId", reseller))}) {
            assertEquals(403, a.status(), a.toString());
            assertEquals("FORBIDDEN", a.body().path("code").asText());
        }
        // The refused assignment left no customer linked to the reseller in the database.
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM customer WHERE reseller_user_id = ?", Integer.class, reseller));
    }
}
