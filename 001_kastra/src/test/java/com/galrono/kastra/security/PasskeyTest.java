/*
 * Passkeys über HTTP, mit PasskeyGeraet als Authenticator: registrieren, auflisten, anmelden und
 * widerrufen; dazu der Schutz des letzten Zugangswegs, die Sperre bei rückläufigem Signaturzähler,
 * der Einmalgebrauch der Challenge und der Abgleich des User-Handles.
 */
package com.galrono.kastra.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.config.KastraProperties;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PasskeyTest extends AnmeldeTestBasis {

    @Autowired
    private KastraProperties props;

    /**
     * Each call makes a new key pair and credential id, using the rp id and first configured
     * origin so that the rp hash and origin pass the server's checks.
     */
    private PasskeyGeraet geraet() {
        return new PasskeyGeraet(props.getWebauthn().getRpId(), props.getWebauthn().getOrigins().get(0));
    }

    /** Registriert das Gerät für die Sitzung und liefert die Id des Passkeys. */
    private long registrieren(Sitzung s, PasskeyGeraet g) {
        // Registration options need the logged-in session and return the challengeHandle, the
        // challenge and the user id the device must store.
        JsonNode o = s.post("/api/v1/auth/passkey/register/options", null).body();
        var antwort = g.registrieren(o.path("challengeHandle").asText(), o.path("challenge").asText(),
                o.path("user").path("id").asText());
        // The name has spaces around it, and the list check later expects "Laptop", so the test
        // also shows that the server trims names.
        antwort.put("name", "  Laptop ");
        Antwort a = s.post("/api/v1/auth/passkey/register", antwort);
        assertEquals(200, a.status(), a.toString());
        return a.body().path("id").asLong();
    }

    /**
     * Runs without a session: each call fetches fresh options and signs a new assertion, which
     * also raises the device counter by one.
     */
    private Antwort anmelden(PasskeyGeraet g) {
        JsonNode o = anonym("/api/v1/auth/passkey/authenticate/options", null).body();
        return anonym("/api/v1/auth/passkey/authenticate", g.anmelden(o.path("challengeHandle").asText(), o.path("challenge").asText()));
    }

    @Test
    void registrierenAnmeldenWiderrufen() {
        konto("pk.eins", "ADMIN", null);
        Sitzung s = anmelden("pk.eins");
        PasskeyGeraet erstes = geraet();
        long id = registrieren(s, erstes);

        JsonNode liste = s.get("/api/v1/auth/passkeys").body();
        assertEquals(1, liste.size());
        assertEquals("Laptop", liste.get(0).path("name").asText());
        // "none" is the format PasskeyGeraet writes into its attestation object.
        assertEquals("none", liste.get(0).path("attestationFormat").asText());

        Antwort login = anmelden(erstes);
        assertEquals(200, login.status(), login.toString());
        assertEquals("passkey", login.body().path("method").asText());
        // The cookie from the passkey login alone authenticates /me as pk.eins.
        assertEquals("pk.eins", mitCookie(login.cookie()).get("/api/v1/auth/me").body().path("username").asText());

        // Der einzige Passkey bleibt, solange die Passwortanmeldung aus ist.
        assertEquals("VALIDATION_FAILED", s.delete("/api/v1/auth/passkeys/" + id).body().path("code").asText());
        // A second passkey is registered so that the first is no longer the last remaining way to
        // log in and may be revoked.
        registrieren(s, geraet());
        Antwort weg = s.delete("/api/v1/auth/passkeys/" + id);
        assertEquals(200, weg.status(), weg.toString());
        // Revocation keeps the passkey in the list with revokedAt set; findParents collects every
        // object that has an id field and picks the one with the revoked id.
        JsonNode widerrufen = s.get("/api/v1/auth/passkeys").body().findParents("id").stream()
                .filter(p -> p.path("id").asLong() == id).findFirst().orElseThrow();
        assertFalse(widerrufen.path("revokedAt").isNull());
        // Only unrevoked passkeys are counted, so one of the two remains.
        assertEquals(1, s.get("/api/v1/auth/me").body().path("passkeyCount").asInt());
        assertEquals("PASSKEY_INVALID", anmelden(erstes).body().path("code").asText());

        // Fremde Passkeys gibt es für andere Konten nicht.
        konto("pk.fremd", "ADMIN", null);
        // Another account gets 404 for this id, not 403.
        assertEquals(404, anmelden("pk.fremd").delete("/api/v1/auth/passkeys/" + id).status());
    }

    @Test
    void rueckschrittDesZaehlersSperrtDenPasskey() {
        konto("pk.klon", "ADMIN", null);
        PasskeyGeraet g = geraet();
        registrieren(anmelden("pk.klon"), g);
        // These two logins send counters 1 and 2, so the server stores 2.
        assertEquals(200, anmelden(g).status());
        assertEquals(200, anmelden(g).status());

        // The next login sends 2, which is not above the stored 2, so it counts as a regression
        // and the passkey is revoked.
        g.zaehler = 1;
        Antwort klon = anmelden(g);
        assertEquals(401, klon.status(), klon.toString());
        assertEquals("PASSKEY_COUNTER_REGRESSION", klon.body().path("code").asText());
        assertTrue(jdbc.queryForObject("SELECT revoked_at IS NOT NULL FROM passkey p JOIN app_user u ON u.id = p.user_id"
                + " WHERE u.username = 'pk.klon'", Boolean.class));
        // Even a later counter of 11 is rejected because the passkey is already revoked.
        g.zaehler = 10;
        assertEquals("PASSKEY_INVALID", anmelden(g).body().path("code").asText());
    }

    @Test
    void challengeGiltEinmalUndUserHandleMussPassen() {
        konto("pk.handle", "ADMIN", null);
        Sitzung s = anmelden("pk.handle");
        PasskeyGeraet g = geraet();
        registrieren(s, g);

        JsonNode o = anonym("/api/v1/auth/passkey/authenticate/options", null).body();
        var antwort = g.anmelden(o.path("challengeHandle").asText(), o.path("challenge").asText());
        assertEquals(200, anonym("/api/v1/auth/passkey/authenticate", antwort).status());
        // Sending the same signed response again fails because its challenge was consumed by the
        // first use.
        assertEquals("PASSKEY_CHALLENGE_EXPIRED", anonym("/api/v1/auth/passkey/authenticate", antwort).body().path("code").asText());

        // Eine Registrierungs-Challenge taugt nicht zur Anmeldung.
        JsonNode reg = s.post("/api/v1/auth/passkey/register/options", null).body();
        assertEquals("PASSKEY_CHALLENGE_EXPIRED", anonym("/api/v1/auth/passkey/authenticate",
                g.anmelden(reg.path("challengeHandle").asText(), reg.path("challenge").asText())).body().path("code").asText());

        JsonNode o2 = anonym("/api/v1/auth/passkey/authenticate/options", null).body();
        var fremd = g.anmelden(o2.path("challengeHandle").asText(), o2.path("challenge").asText());
        // The handle is replaced with the admin's user id; the signature covers only
        // authenticatorData and clientDataJSON, so only the handle check can reject this.
        fremd.put("userHandle", admin().post("/api/v1/auth/passkey/register/options", null).body().path("user").path("id").asText());
        assertEquals("PASSKEY_INVALID", anonym("/api/v1/auth/passkey/authenticate", fremd).body().path("code").asText());
        // Auch eine abgewiesene Anmeldung verbraucht ihre Challenge.
        assertEquals("PASSKEY_CHALLENGE_EXPIRED", anonym("/api/v1/auth/passkey/authenticate",
                g.anmelden(o2.path("challengeHandle").asText(), o2.path("challenge").asText())).body().path("code").asText());

        // A request with only a challengeHandle fails validation with 400 before any passkey is
        // checked.
        Antwort unvollstaendig = anonym("/api/v1/auth/passkey/authenticate", Map.of("challengeHandle", "x"));
        assertEquals(400, unvollstaendig.status());
        assertEquals("VALIDATION_FAILED", unvollstaendig.body().path("code").asText());
    }
}
