/*
 * Geheimnisse in der Datenbank: AES-GCM hin und zurück, und abgewiesen wird, was verändert ist, mit
 * einem anderen Schlüssel verschlüsselt wurde oder einen unbrauchbaren Schlüssel hätte.
 */
package com.galrono.kastra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class SecretsTest {

    private static String schluessel() {
        return Base64.getEncoder().encodeToString(Hashing.randomBytes(32));
    }

    @Test
    void verschluesseltUndEntschluesselt() {
        Secrets s = new Secrets(schluessel());
        String c = s.encrypt("geheim ä");
        assertNotEquals(c, s.encrypt("geheim ä"));
        assertEquals("geheim ä", s.decrypt(c));
    }

    @Test
    void weistVeraendertesUndFremdesAb() {
        Secrets s = new Secrets(schluessel());
        String c = s.encrypt("geheim");
        String veraendert = (c.charAt(20) == 'A' ? 'B' : 'A') + "";
        assertThrows(IllegalArgumentException.class, () -> s.decrypt(c.substring(0, 20) + veraendert + c.substring(21)));
        assertThrows(IllegalArgumentException.class, () -> new Secrets(schluessel()).decrypt(c));
    }

    @Test
    void schluesselPruefung() {
        assertFalse(new Secrets(" ").verfuegbar());
        assertThrows(IllegalStateException.class, () -> new Secrets(Base64.getEncoder().encodeToString(new byte[16])));
        assertThrows(RuntimeException.class, () -> new Secrets(null).encrypt("x"));
    }
}
