/*
 * Die Sicherheitskette über HTTP: ohne Anmeldung gibt es unter /api ein 401 als ApiError (auch für
 * den Terminal-Socket und ein gefälschtes Cookie), die Anmelde-Wege sind offen, @PreAuthorize gibt
 * 403, und Schreibzugriffe von fremder Herkunft oder eines Nur-lesen-Kontos werden abgewiesen.
 */
package com.galrono.kastra.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.galrono.kastra.security.AnmeldeTestBasis;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Every request goes over real HTTP against the running application, using the guest, cookie and
 * logged-in sessions from the base class.
 */
class SicherheitsketteTest extends AnmeldeTestBasis {

    @Test
    void ohneAnmeldung401AlsApiErrorAnmeldewegeOffen() {
        // Each path, including the terminal socket path, must answer 401 with code UNAUTHENTICATED
        // and a non-empty correlationId; the path is the assertion message, so a failure names the
        // endpoint.
        for (String pfad : new String[] {"/api/v1/users", "/api/v1/jobs", WebSocketConfig.TERMINAL_PFAD}) {
            Antwort a = gast().get(pfad);
            assertEquals(401, a.status(), pfad);
            assertEquals("UNAUTHENTICATED", a.body().path("code").asText(), pfad);
            assertFalse(a.body().path("correlationId").asText().isEmpty(), pfad);
        }
        // A cookie whose value is not a valid token is treated like no login at all.
        assertEquals(401, mitCookie("kein.gueltiges.token").get("/api/v1/auth/me").status());

        // Logout and passkey options answer 200 without a session, so these paths are open.
        assertEquals(200, gast().post("/api/v1/auth/logout", null).status());
        assertEquals(200, anonym("/api/v1/auth/passkey/authenticate/options", null).status());
        // An unknown user gets LOGIN_FAILED from the login handler itself rather than
        // UNAUTHENTICATED from the chain, which shows the request got past the chain.
        assertEquals("LOGIN_FAILED", anonym("/api/v1/auth/login", Map.of("username", "niemand.hier", "password", "x")).body().path("code").asText());
        // Außerhalb von /api (Weboberfläche) verlangt die Kette keine Anmeldung.
        assertNotEquals(401, gast().get("/index.html").status());
    }

    @Test
    void preAuthorizeGibt403() {
        // A reseller account without a customer, so the 403 comes from the method's role check and
        // not from missing login.
        konto("kette.reseller", "RESELLER", null);
        Antwort a = anmelden("kette.reseller").get("/api/v1/cluster");
        assertEquals(403, a.status(), a.toString());
        assertEquals("FORBIDDEN", a.body().path("code").asText());
    }

    @Test
    void fremdeHerkunftUndNurLesenDuerfenNichtSchreiben() {
        long id = konto("kette.leser", "READONLY", kunde("Kunde kette.leser"));
        Sitzung leser = anmelden("kette.leser");
        assertEquals(200, leser.get("/api/v1/auth/me").status());
        // Creating recovery codes is a write, so a READONLY account is refused even though reading
        // /me worked.
        Antwort schreiben = leser.post("/api/v1/auth/recovery-codes", null);
        assertEquals(403, schreiben.status());
        assertEquals("FORBIDDEN", schreiben.body().path("code").asText());
        // The refused write must leave no rows behind.
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM recovery_code WHERE user_id = ?", Integer.class, id));
        // Logout stays allowed for a read-only account even though it is a POST.
        assertEquals(200, leser.post("/api/v1/auth/logout", null).status());

        // An Origin header from another host is enough for a 403, even on the login path that is
        // otherwise open.
        Antwort fremd = anfrage("POST", "/api/v1/auth/login", Map.of("username", "admin", "password", "x"),
                Map.of("Origin", "https://fremd.invalid"));
        assertEquals(403, fremd.status());
        assertEquals("FORBIDDEN", fremd.body().path("code").asText());
    }
}
