/*
 * Die Benutzerverwaltung (/api/v1/users) über HTTP: auflisten, anlegen, bearbeiten, entsperren,
 * TOTP zurücksetzen und löschen, dazu ihre Regeln: Name, Rollen und Kunde beim Anlegen, Schutz des
 * eigenen Kontos, Rollenwechsel beendet Sitzungen, und ein Reseller verwaltet nur Konten seiner Kunden.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.security.AnmeldeTestBasis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class BenutzerverwaltungTest extends AnmeldeTestBasis {

    /**
     * Streams over the array's elements and is true if any element's username text equals name. A
     * missing username field reads as empty text, so an empty list gives false.
     */
    private static boolean enthaelt(JsonNode liste, String name) {
        return StreamSupport.stream(liste.spliterator(), false).anyMatch(u -> name.equals(u.path("username").asText()));
    }

    /**
     * Uses a HashMap because Map.of rejects null values, and customerId is null for accounts
     * without a customer. The roles field is always a one-element list.
     */
    private static Map<String, Object> neu(String name, String rolle, Long kunde) {
        Map<String, Object> m = new HashMap<>();
        m.put("username", name);
        m.put("roles", List.of(rolle));
        m.put("customerId", kunde);
        return m;
    }

    @Test
    void anlegenBearbeitenEntsperrenZuruecksetzenLoeschen() {
        Sitzung admin = admin();
        long kunde = kunde("Kunde Verwaltung");
        // The name is sent padded and in mixed case, and the role in lower case. The next lines
        // expect the name trimmed and lowercased to "verw.kunde" and the role returned as
        // "CUSTOMER".
        Antwort angelegt = admin.post("/api/v1/users", neu("  Verw.Kunde ", "customer", kunde));
        assertEquals(200, angelegt.status(), angelegt.toString());
        JsonNode b = angelegt.body().path("benutzer");
        long id = b.path("id").asLong();
        assertEquals("verw.kunde", b.path("username").asText());
        assertEquals(List.of("CUSTOMER"), List.of(b.path("roles").get(0).asText()));
        // A newly created account is expected to have password login switched off.
        assertFalse(b.path("passwordLoginEnabled").asBoolean());
        assertTrue(enthaelt(admin.get("/api/v1/users").body(), "verw.kunde"));

        // Email and status are sent padded, and status in lower case. The response must show them
        // trimmed, with status upper-cased to DISABLED.
        Antwort bearbeitet = admin.put("/api/v1/users/" + id, Map.of("displayName", "Vera", "email", " v@kunde.test ", "status", " disabled "));
        assertEquals("v@kunde.test", bearbeitet.body().path("email").asText());
        assertEquals("DISABLED", bearbeitet.body().path("status").asText());
        // An unknown status value and an attempt to switch password login on both answer
        // VALIDATION_FAILED. This holds even though the first edit succeeded.
        assertEquals("VALIDATION_FAILED", admin.put("/api/v1/users/" + id, Map.of("status", "PAUSE")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", admin.put("/api/v1/users/" + id, Map.of("passwordLoginEnabled", true)).body().path("code").asText());

        // Writes a lock, three failed logins and a confirmed TOTP secret straight into app_user,
        // because no endpoint sets them. The unlock and reset-totp calls below must clear exactly
        // these columns.
        jdbc.update("UPDATE app_user SET failed_logins = 3, locked_until = now() + interval '1 hour',"
                + " totp_secret = 'ABCDEFGH', totp_confirmed = true WHERE id = ?", id);
        // findValues searches the whole list response. So this only shows that at least one
        // account reports a non-null gesperrtBis.
        assertTrue(admin.get("/api/v1/users").body().findValues("gesperrtBis").stream().anyMatch(v -> !v.isNull()));
        Antwort entsperrt = admin.post("/api/v1/users/" + id + "/unlock", null);
        assertTrue(entsperrt.body().path("gesperrtBis").isNull());
        assertEquals(0, jdbc.queryForObject("SELECT failed_logins FROM app_user WHERE id = ?", Integer.class, id));
        // reset-totp must report totpConfirmed as false and also null the stored secret, which the
        // next line checks in the database.
        assertFalse(admin.post("/api/v1/users/" + id + "/reset-totp", null).body().path("totpConfirmed").asBoolean());
        assertEquals(null, jdbc.queryForObject("SELECT totp_secret FROM app_user WHERE id = ?", String.class, id));

        // Ein Konto mit Notfall-Token, Wiederherstellungscodes und API-Token lässt sich löschen.
        admin.put("/api/v1/users/" + id, Map.of("status", "ACTIVE"));
        Sitzung s = anmelden("verw.kunde");
        assertEquals(200, s.post("/api/v1/auth/recovery-codes", null).status());
        assertEquals(200, s.post("/api/v1/api-tokens", Map.of("name", "Skript")).status());
        Antwort weg = admin.delete("/api/v1/users/" + id);
        assertEquals(200, weg.status(), weg.toString());
        assertFalse(enthaelt(admin.get("/api/v1/users").body(), "verw.kunde"));
        // Deleting the same id again answers 404, so the row is really gone.
        assertEquals(404, admin.delete("/api/v1/users/" + id).status());
    }

    @Test
    void anlegenPrueftNameRollenUndKunden() {
        Sitzung admin = admin();
        // Creates the account first; the create below uses the name in upper case. The 409
        // CONFLICT shows that names collide after lowercasing.
        konto("verw.doppelt", "RESELLER", null);
        Antwort doppelt = admin.post("/api/v1/users", neu("VERW.DOPPELT", "RESELLER", null));
        assertEquals(409, doppelt.status());
        assertEquals("CONFLICT", doppelt.body().path("code").asText());

        // "_x" is rejected with a field error on username.
        Antwort name = admin.post("/api/v1/users", neu("_x", "RESELLER", null));
        assertEquals("VALIDATION_FAILED", name.body().path("code").asText());
        assertTrue(name.body().path("fields").has("username"));
        assertEquals("VALIDATION_FAILED", admin.post("/api/v1/users", neu("verw.rolle", "GOTT", null)).body().path("code").asText());
        Antwort ohneKunde = admin.post("/api/v1/users", neu("verw.ohnekunde", "READONLY", null));
        assertTrue(ohneKunde.body().path("fields").has("customerId"));
        // A customer id that does not exist (-1) answers 404, not a validation error.
        assertEquals(404, admin.post("/api/v1/users", neu("verw.fremdkunde", "CUSTOMER", -1L)).status());
    }

    @Test
    void eigenesKontoBleibtUndRollenwechselBeendetSitzungen() {
        long ich = konto("verw.selbst", "ADMIN", null);
        Sitzung s = anmelden("verw.selbst");
        assertEquals("VALIDATION_FAILED", s.put("/api/v1/users/" + ich, Map.of("status", "DISABLED")).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", s.put("/api/v1/users/" + ich, Map.of("roles", List.of("READONLY"))).body().path("code").asText());
        assertEquals("VALIDATION_FAILED", s.delete("/api/v1/users/" + ich).body().path("code").asText());
        assertEquals("ACTIVE", jdbc.queryForObject("SELECT status FROM app_user WHERE id = ?", String.class, ich));

        long anderer = konto("verw.rolle.neu", "RESELLER", null);
        Sitzung betroffen = anmelden("verw.rolle.neu");
        // The other account's session works before the role change and gets 401 afterwards, so
        // changing an account's roles ends its existing sessions.
        assertEquals(200, betroffen.get("/api/v1/auth/me").status());
        assertEquals(200, s.put("/api/v1/users/" + anderer, Map.of("roles", List.of("RESELLER", "ADMIN"))).status());
        assertEquals(401, betroffen.get("/api/v1/auth/me").status());
        // Ohne administrative Rolle braucht das Konto einen Kunden.
        assertEquals("VALIDATION_FAILED", s.put("/api/v1/users/" + anderer, Map.of("roles", List.of("CUSTOMER")))
                .body().path("code").asText());
    }

    @Test
    void resellerVerwaltetNurKontenSeinerKunden() {
        long reseller = konto("verw.reseller", "RESELLER", null);
        long eigener = kunde("Kunde des Resellers");
        long fremder = kunde("Fremder Kunde");
        // Links the first customer to the reseller through the admin endpoint. The second customer
        // stays unlinked and so counts as foreign to the reseller.
        assertEquals(200, admin().put("/api/v1/resellers/customers/" + eigener, Map.of("resellerUserId", reseller)).status());
        long fremdesKonto = konto("verw.fremd", "CUSTOMER", fremder);

        Sitzung r = anmelden("verw.reseller");
        // The reseller may create a CUSTOMER account for its own customer. It gets 403 for an
        // ADMIN account, for a foreign customer, and for editing an existing foreign account.
        Antwort eigenes = r.post("/api/v1/users", neu("verw.eigen", "CUSTOMER", eigener));
        assertEquals(200, eigenes.status(), eigenes.toString());
        assertEquals(403, r.post("/api/v1/users", neu("verw.chef", "ADMIN", null)).status());
        assertEquals(403, r.post("/api/v1/users", neu("verw.fremd2", "CUSTOMER", fremder)).status());
        assertEquals(403, r.put("/api/v1/users/" + fremdesKonto, Map.of("displayName", "x")).status());

        // The reseller's user list holds only accounts of its own customers. Neither the foreign
        // customer's account nor "admin" appears.
        JsonNode liste = r.get("/api/v1/users").body();
        assertTrue(enthaelt(liste, "verw.eigen"));
        assertFalse(enthaelt(liste, "verw.fremd"));
        assertFalse(enthaelt(liste, "admin"));
        // The reseller may delete the account it created; the id is taken from the create
        // response.
        assertEquals(200, r.delete("/api/v1/users/" + eigenes.body().path("benutzer").path("id").asLong()).status());
    }
}
