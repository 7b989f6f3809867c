/*
 * Anmeldung am Panel über HTTP: Notfall-Token, TOTP einrichten, Passwort setzen, Passwort mit
 * Einmalcode, /me und Abmeldung, Wiederherstellungscodes, dazu die Regeln dahinter (Einmalgebrauch,
 * Step-up, zweiter Faktor für administrative Konten, Sperre nach Fehlversuchen).
 */
package com.galrono.kastra.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.config.KastraProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each login here that carries no cookie goes through anonym, so it comes from this method's own
 * loopback address, and failed attempts in one test never add to the panel-ban count of another.
 */
class AnmeldungTest extends AnmeldeTestBasis {

    /**
     * The password has 25 characters, inside the range that
     * passwortRegelnUndZweiterFaktorFuerAdministrative brackets: 11 characters are rejected, 12
     * accepted, 201 rejected.
     */
    private static final String PASSWORT = "vier woerter als passwort";

    @Autowired
    private KastraProperties props;

    /**
     * A HashMap is used because Map.of throws on null values, and code is null whenever a login is
     * tried without a one-time code.
     */
    private Antwort passwortLogin(String benutzer, String passwort, String code) {
        Map<String, Object> body = new HashMap<>();
        body.put("username", benutzer);
        body.put("password", passwort);
        body.put("totp", code);
        return anonym("/api/v1/auth/login", body);
    }

    @Test
    void notfallTokenGiltGenauEinmal() {
        konto("anm.notfall", "RESELLER", null);
        // The plain token goes to the client, while the table is searched by its SHA-256 hex, as
        // the expiry step below shows.
        String token = auth.createEmergencyToken("anm.notfall");

        Antwort a = gast().post("/api/v1/auth/login/emergency", Map.of("token", token));
        assertEquals(200, a.status(), a.toString());
        assertEquals("emergency-token", a.body().path("method").asText());
        // The cookie from the emergency login must resolve to the same account through /me, which
        // proves a real session was opened.
        assertEquals("anm.notfall", mitCookie(a.cookie()).get("/api/v1/auth/me").body().path("username").asText());

        // The identical token a second time is refused, so it is used up on first success.
        Antwort nochmal = gast().post("/api/v1/auth/login/emergency", Map.of("token", token));
        assertEquals("EMERGENCY_TOKEN_INVALID", nochmal.body().path("code").asText());

        String abgelaufen = auth.createEmergencyToken("anm.notfall");
        // Setting expires_at one second into the past tests expiry without waiting for it.
        jdbc.update("UPDATE emergency_token SET expires_at = now() - interval '1 second' WHERE token_hash = ?",
                com.galrono.kastra.util.Hashing.sha256Hex(abgelaufen));
        assertEquals("EMERGENCY_TOKEN_INVALID",
                gast().post("/api/v1/auth/login/emergency", Map.of("token", abgelaufen)).body().path("code").asText());

        // A missing token field fails validation with 400 before any token lookup, so the code
        // differs from EMERGENCY_TOKEN_INVALID.
        Antwort leer = gast().post("/api/v1/auth/login/emergency", Map.of());
        assertEquals(400, leer.status());
        assertEquals("VALIDATION_FAILED", leer.body().path("code").asText());
    }

    @Test
    void notfallTokenOeffnetKeinAbgeschaltetesKonto() {
        konto("anm.aus", "RESELLER", null);
        String token = auth.createEmergencyToken("anm.aus");
        // The account is disabled after the token is issued, so the status is checked at login
        // time, and the refusal is the generic LOGIN_FAILED.
        jdbc.update("UPDATE app_user SET status = 'DISABLED' WHERE username = 'anm.aus'");
        assertEquals("LOGIN_FAILED",
                gast().post("/api/v1/auth/login/emergency", Map.of("token", token)).body().path("code").asText());
    }

    @Test
    void totpPasswortAnmeldungUndAbmeldung() throws Exception {
        konto("anm.totp", "ADMIN", null);
        Sitzung notzugang = anmelden("anm.totp");
        // Confirming before setup is a validation error, because no secret exists yet to check the
        // code against.
        assertEquals("VALIDATION_FAILED",
                notzugang.post("/api/v1/auth/totp/confirm", Map.of("code", "123456")).body().path("code").asText());
        Antwort setup = notzugang.post("/api/v1/auth/totp/setup", Map.of());
        String geheimnis = setup.body().path("secret").asText();
        assertTrue(setup.body().path("uri").asText().startsWith("otpauth://totp/"));
        // The correct code plus one, taken modulo 1,000,000 and padded back to six digits, so
        // 999999 becomes 000000 and the value is always a well-formed wrong code.
        String falsch = String.format(Locale.ROOT, "%06d",
                (Integer.parseInt(Einmalcode.code(geheimnis, Einmalcode.schritt())) + 1) % 1_000_000);
        assertEquals("TOTP_INVALID", notzugang.post("/api/v1/auth/totp/confirm", Map.of("code", falsch)).body().path("code").asText());
        assertEquals(200, notzugang.post("/api/v1/auth/totp/confirm",
                Map.of("code", Einmalcode.code(geheimnis, Einmalcode.schritt()))).status());

        // Mit bestätigtem TOTP verlangt das Setzen des Passworts den Code, nicht die frische Sitzung.
        assertEquals("TOTP_INVALID", notzugang.post("/api/v1/auth/password", Map.of("password", PASSWORT)).body().path("code").asText());
        // naechsterCode picks a step after totp_last_step, so this code is not refused as a reuse
        // of an earlier step.
        Antwort gesetzt = notzugang.post("/api/v1/auth/password",
                Map.of("password", PASSWORT, "totpCode", naechsterCode("anm.totp")));
        assertEquals(200, gesetzt.status(), gesetzt.toString());

        // With TOTP confirmed, the right password alone is not enough.
        assertEquals("LOGIN_FAILED", passwortLogin("anm.totp", PASSWORT, null).body().path("code").asText());
        String code = naechsterCode("anm.totp");
        Antwort login = passwortLogin("anm.totp", PASSWORT, code);
        assertEquals(200, login.status(), login.toString());
        assertEquals("password", login.body().path("method").asText());
        // Derselbe Code gilt kein zweites Mal.
        assertEquals("LOGIN_FAILED", passwortLogin("anm.totp", PASSWORT, code).body().path("code").asText());

        Sitzung s = mitCookie(login.cookie());
        Antwort me = s.get("/api/v1/auth/me");
        assertEquals("anm.totp", me.body().path("username").asText());
        assertTrue(me.body().path("totpConfirmed").asBoolean());
        assertTrue(me.body().path("passwordLoginEnabled").asBoolean());

        Antwort ab = s.post("/api/v1/auth/logout", null);
        assertEquals(200, ab.status());
        // An empty cookie value means the response sets the session cookie to nothing.
        assertEquals("", ab.cookie());
        assertEquals(401, s.get("/api/v1/auth/me").status());
        // Die Abmeldung beendet alle Sitzungen des Kontos, eine gleich danach ausgestellte gilt.
        assertEquals(401, notzugang.get("/api/v1/auth/me").status());
        // A session issued after logout works, so logout does not block the account.
        assertEquals(200, anmelden("anm.totp").get("/api/v1/auth/me").status());
    }

    @Test
    void passwortRegelnUndZweiterFaktorFuerAdministrative() {
        konto("anm.passwort", "RESELLER", null);
        Sitzung s = anmelden("anm.passwort");
        // "elf zeichen" has 11 characters and comes back with a field error under password.
        Antwort kurz = s.post("/api/v1/auth/password", Map.of("password", "elf zeichen"));
        assertEquals("VALIDATION_FAILED", kurz.body().path("code").asText());
        assertNotNull(kurz.body().path("fields").get("password"));
        assertEquals("VALIDATION_FAILED", s.post("/api/v1/auth/password", Map.of("password", "x".repeat(201))).body().path("code").asText());
        Antwort ok = s.post("/api/v1/auth/password", Map.of("password", "zwoelf zeich"));
        assertEquals(200, ok.status(), ok.toString());
        // The note about a second factor appears because this RESELLER account has no TOTP.
        assertTrue(ok.body().path("note").asText().contains("zweiten Faktor"));

        // Ist ein Passwort gesetzt, verlangt die nächste Änderung das aktuelle.
        assertEquals("LOGIN_FAILED", s.post("/api/v1/auth/password", Map.of("password", PASSWORT)).body().path("code").asText());
        assertEquals(200, s.post("/api/v1/auth/password",
                Map.of("password", PASSWORT, "aktuellesPasswort", "zwoelf zeich")).status());

        // Ein Reseller ohne TOTP kommt mit richtigem Passwort nicht hinein.
        Antwort login = passwortLogin("anm.passwort", PASSWORT, null);
        // The password is correct here, so the refusal is 403 with no cookie, not LOGIN_FAILED: an
        // administrative role without a second factor is kept out.
        assertEquals(403, login.status());
        assertEquals("FORBIDDEN", login.body().path("code").asText());
        assertEquals(null, login.cookie());

        // Ohne Passkey schaltet ein leeres Passwort die Passwortanmeldung nicht ab: es ist der letzte Zugangsweg.
        Antwort aus = s.post("/api/v1/auth/password", Map.of("password", "", "aktuellesPasswort", PASSWORT));
        assertEquals("VALIDATION_FAILED", aus.body().path("code").asText());
        // The stored hash is still present, which shows the rejected empty password changed
        // nothing.
        assertNotNull(jdbc.queryForObject("SELECT password_hash FROM app_user WHERE username = 'anm.passwort'", String.class));
    }

    @Test
    void sperreNachFehlversuchenUndEntsperren() {
        // A CUSTOMER account needs a customer id, which kunde creates by SQL in the default
        // organization.
        long id = konto("anm.sperre", "CUSTOMER", kunde("Kunde Sperre"));
        anmelden("anm.sperre").post("/api/v1/auth/password", Map.of("password", PASSWORT));
        // The counter is set one below the limit, so with a limit of five it becomes four and the
        // single wrong attempt below reaches the limit.
        jdbc.update("UPDATE app_user SET failed_logins = ? WHERE id = ?", props.getSecurity().getMaxFailedLogins() - 1, id);

        assertEquals("LOGIN_FAILED", passwortLogin("anm.sperre", "falsches passwort", null).body().path("code").asText());
        // The lock shows as a non-null locked_until, not as a different error code.
        assertNotNull(jdbc.queryForObject("SELECT locked_until FROM app_user WHERE id = ?", Object.class, id));
        // Während der Sperre hilft auch das richtige Passwort nicht.
        assertEquals("LOGIN_FAILED", passwortLogin("anm.sperre", PASSWORT, null).body().path("code").asText());

        // After the admin unlock, the CUSTOMER logs in without TOTP, which shows the second-factor
        // rule applies only to administrative roles.
        assertEquals(200, admin().post("/api/v1/users/" + id + "/unlock", null).status());
        Antwort login = passwortLogin("anm.sperre", PASSWORT, null);
        assertEquals(200, login.status(), login.toString());
        assertNotNull(login.cookie());
    }

    @Test
    void wiederherstellungscodeGiltEinmalUndNeueErsetzenAlte() {
        konto("anm.codes", "ADMIN", null);
        Sitzung s = anmelden("anm.codes");
        Antwort erste = s.post("/api/v1/auth/recovery-codes", null);
        assertEquals(200, erste.status(), erste.toString());
        // Ten codes, each four groups of four uppercase letters or digits joined by hyphens.
        assertEquals(10, erste.body().path("codes").size());
        String code = erste.body().path("codes").get(0).asText();
        assertTrue(code.matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}"), code);

        // Bindestriche und Groß-/Kleinschreibung zählen nicht.
        Antwort login = anonym("/api/v1/auth/login/recovery-code",
                Map.of("username", "anm.codes", "code", code.replace("-", "").toLowerCase(Locale.ROOT)));
        assertEquals(200, login.status(), login.toString());
        assertEquals("recovery-code", login.body().path("method").asText());
        // The code just used, now in its original form, is refused, so normalising the input does
        // not allow reuse.
        assertEquals("RECOVERY_CODE_INVALID", anonym("/api/v1/auth/login/recovery-code",
                Map.of("username", "anm.codes", "code", code)).body().path("code").asText());

        // New codes are generated from the session that the recovery login opened.
        Antwort neue = mitCookie(login.cookie()).post("/api/v1/auth/recovery-codes", null);
        assertEquals(200, neue.status(), neue.toString());
        assertNotEquals(erste.body().path("codes").get(1).asText(), neue.body().path("codes").get(1).asText());
        // The old second code was never used, yet it is refused, so generating new codes replaces
        // the whole previous set.
        assertEquals("RECOVERY_CODE_INVALID", anonym("/api/v1/auth/login/recovery-code",
                Map.of("username", "anm.codes", "code", erste.body().path("codes").get(1).asText())).body().path("code").asText());
    }
}
