/*
 * API-Tokens (/api/v1/api-tokens) über HTTP: anlegen, als "Authorization: Bearer kst_..." benutzen,
 * auflisten und widerrufen; dazu Name und Laufzeit, abgelaufene und fremde Tokens, abgeschaltete
 * Konten, und dass ein Token nie als frische Anmeldung für den Step-up zählt.
 */
package com.galrono.kastra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.security.AnmeldeTestBasis;
import com.galrono.kastra.util.Hashing;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * konto, anmelden and anfrage come from AnmeldeTestBasis; each test creates its own account, so
 * its token list starts empty.
 */
class ApiTokenTest extends AnmeldeTestBasis {

    private Antwort mitToken(String methode, String pfad, String token) {
        // Only the Bearer header is sent, with no session. GET gets no body and every other method
        // an empty JSON object.
        return anfrage(methode, pfad, methode.equals("GET") ? null : Map.of(), Map.of("Authorization", "Bearer " + token));
    }

    @Test
    void anlegenBenutzenWiderrufen() {
        konto("tok.skript", "RESELLER", null);
        Sitzung s = anmelden("tok.skript");
        // The name is sent padded and the lifetime is 30 days.
        Antwort neu = s.post("/api/v1/api-tokens", Map.of("name", " Sicherung ", "gueltigTage", 30));
        assertEquals(200, neu.status(), neu.toString());
        String token = neu.body().path("token").asText();
        long id = neu.body().path("eintrag").path("id").asLong();
        assertTrue(token.startsWith("kst_"));
        // The stored prefix is the first 10 characters: "kst_" plus 6 characters of the secret
        // part.
        assertEquals(token.substring(0, 10), neu.body().path("eintrag").path("prefix").asText());
        // The name is stored trimmed.
        assertEquals("Sicherung", neu.body().path("eintrag").path("name").asText());

        // The token alone authenticates as its owner.
        Antwort me = mitToken("GET", "/api/v1/auth/me", token);
        assertEquals(200, me.status(), me.toString());
        assertEquals("tok.skript", me.body().path("username").asText());

        JsonNode liste = s.get("/api/v1/api-tokens").body();
        assertEquals(1, liste.size());
        // The plain token appears only in the create response, never in the list.
        assertFalse(liste.get(0).has("token"));
        // lastUsed is already set by the /auth/me call made with the token.
        assertFalse(liste.get(0).path("lastUsed").isNull());
        assertTrue(liste.get(0).path("gueltig").asBoolean());

        Antwort widerrufen = s.delete("/api/v1/api-tokens/" + id);
        // Revoking keeps the entry and returns it with gueltig false; afterwards the token is
        // answered with 401 and UNAUTHENTICATED.
        assertFalse(widerrufen.body().path("gueltig").asBoolean());
        Antwort danach = mitToken("GET", "/api/v1/auth/me", token);
        assertEquals(401, danach.status());
        assertEquals("UNAUTHENTICATED", danach.body().path("code").asText());
    }

    @Test
    void nameLaufzeitUndFremdeTokens() {
        konto("tok.regeln", "RESELLER", null);
        Sitzung s = anmelden("tok.regeln");
        // Three rejections, each reported under fields: a blank name, and lifetimes of 0 and 3651
        // days.
        assertTrue(s.post("/api/v1/api-tokens", Map.of("name", "   ")).body().path("fields").has("name"));
        assertTrue(s.post("/api/v1/api-tokens", Map.of("name", "a", "gueltigTage", 0)).body().path("fields").has("gueltigTage"));
        assertTrue(s.post("/api/v1/api-tokens", Map.of("name", "a", "gueltigTage", 3651)).body().path("fields").has("gueltigTage"));
        // Without gueltigTage the token is still created.
        Antwort neu = s.post("/api/v1/api-tokens", Map.of("name", "Standard"));
        long id = neu.body().path("eintrag").path("id").asLong();

        konto("tok.fremd", "RESELLER", null);
        // Another account deleting this token gets 404, not 403, and the token stays valid.
        assertEquals(404, anmelden("tok.fremd").delete("/api/v1/api-tokens/" + id).status());
        assertTrue(s.get("/api/v1/api-tokens").body().get(0).path("gueltig").asBoolean());
    }

    @Test
    void abgelaufenAbgeschaltetUndNichtFrisch() {
        long id = konto("tok.grenzen", "RESELLER", null);
        Sitzung s = anmelden("tok.grenzen");
        String token = s.post("/api/v1/api-tokens", Map.of("name", "Grenzen")).body().path("token").asText();

        // Ein Token ist keine frische Anmeldung: Änderungen mit Step-up bleiben ihm verschlossen.
        Antwort stepUp = mitToken("POST", "/api/v1/auth/totp/setup", token);
        // The token authenticates, but the step-up endpoint answers 403 because it does not count
        // as a fresh login.
        assertEquals(403, stepUp.status(), stepUp.toString());
        // Without the "kst_" prefix the same secret is not accepted.
        assertEquals(401, anfrage("GET", "/api/v1/auth/me", null, Map.of("Authorization", "Bearer " + token.substring(4))).status());

        // Disabling the account blocks its token at once, and enabling it brings the token back,
        // so the account's status is checked on every request.
        jdbc.update("UPDATE app_user SET status = 'DISABLED' WHERE id = ?", id);
        assertEquals(401, mitToken("GET", "/api/v1/auth/me", token).status());
        jdbc.update("UPDATE app_user SET status = 'ACTIVE' WHERE id = ?", id);
        assertEquals(200, mitToken("GET", "/api/v1/auth/me", token).status());
        // expires_at is moved one second into the past, found through the token's hash, and the
        // token is refused from then on.
        jdbc.update("UPDATE api_token SET expires_at = now() - interval '1 second' WHERE token_hash = ?", Hashing.sha256Hex(token));
        assertEquals(401, mitToken("GET", "/api/v1/auth/me", token).status());
    }
}
