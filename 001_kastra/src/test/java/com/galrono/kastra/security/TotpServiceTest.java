/*
 * TotpService ohne Spring, gegen unabhängig gerechnete Codes (Einmalcode): welcher Schritt
 * angenommen wird (±1), dass verbrauchte Schritte nicht wieder gelten, wie Eingaben gelesen werden,
 * und die Form von Geheimnis und otpauth-Adresse.
 */
package com.galrono.kastra.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TotpServiceTest {

    /**
     * Einmalcode computes the expected codes independently; schritt(secret, code, lastStep)
     * returns the matched time step or null.
     */
    private final TotpService totp = new TotpService();
    /**
     * JUnit creates a new instance for each test by default, so each test gets its own secret.
     */
    private final String geheimnis = totp.generateSecret();
    private long jetzt;

    @BeforeEach
    void schritt() throws InterruptedException {
        Einmalcode.schrittMitLuft();
        // The step is read once, and all codes in a test are derived from this jetzt.
        jetzt = Einmalcode.schritt();
    }

    @Test
    void nimmtDenSchrittUndSeineNachbarnAn() {
        assertEquals(jetzt, totp.schritt(geheimnis, Einmalcode.code(geheimnis, jetzt), null));
        assertEquals(jetzt - 1, totp.schritt(geheimnis, Einmalcode.code(geheimnis, jetzt - 1), null));
        assertEquals(jetzt + 1, totp.schritt(geheimnis, Einmalcode.code(geheimnis, jetzt + 1), null));
        // Two steps away is outside the window of one step each side, so both return null.
        assertNull(totp.schritt(geheimnis, Einmalcode.code(geheimnis, jetzt - 2), null));
        assertNull(totp.schritt(geheimnis, Einmalcode.code(geheimnis, jetzt + 2), null));
        assertTrue(totp.verify(geheimnis, Einmalcode.code(geheimnis, jetzt)));
        // A correct code for one secret fails against any other secret.
        assertFalse(totp.verify(totp.generateSecret(), Einmalcode.code(geheimnis, jetzt)));
    }

    @Test
    void verbrauchteSchritteGeltenNichtMehr() {
        String code = Einmalcode.code(geheimnis, jetzt);
        // The third argument is the last used step: a code for that step or an earlier one is
        // refused, but a code with lastStep jetzt - 1 is still accepted.
        assertNull(totp.schritt(geheimnis, code, jetzt));
        assertNull(totp.schritt(geheimnis, code, jetzt + 1));
        assertEquals(jetzt, totp.schritt(geheimnis, code, jetzt - 1));
        assertEquals(jetzt + 1, totp.schritt(geheimnis, Einmalcode.code(geheimnis, jetzt + 1), jetzt));
    }

    @Test
    void liestEingabenWieAppsSieZeigen() {
        String code = Einmalcode.code(geheimnis, jetzt);
        // "123 456" with a space is accepted, as is a lowercase secret; five digits, a letter or a
        // null secret or code all give null.
        assertEquals(jetzt, totp.schritt(geheimnis, code.substring(0, 3) + " " + code.substring(3), null));
        assertEquals(jetzt, totp.schritt(geheimnis.toLowerCase(), code, null));
        assertNull(totp.schritt(geheimnis, code.substring(1), null));
        assertNull(totp.schritt(geheimnis, "12345a", null));
        assertNull(totp.schritt(geheimnis, null, null));
        assertNull(totp.schritt(null, code, null));
    }

    @Test
    void geheimnisUndAdresse() {
        // 32 Base32 characters encode 160 bits, that is 20 bytes of secret.
        assertTrue(geheimnis.matches("[A-Z2-7]{32}"), geheimnis);
        assertNotEquals(geheimnis, totp.generateSecret());
        // Label and issuer are percent-encoded, with the space as %20 and the @ as %40.
        assertEquals("otpauth://totp/Mein%20Panel:max%40kunde.test?secret=" + geheimnis
                        + "&issuer=Mein%20Panel&algorithm=SHA1&digits=6&period=30",
                totp.provisioningUri("Mein Panel", "max@kunde.test", geheimnis));
    }
}
