/*
 * Die Regeln der Erreichbarkeit einer Datenbank ohne Panel: welche Quellen gelten, welche Hosts die
 * Grants bekommen und was im Rahmen liegt, je Modus.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.List;

import org.junit.jupiter.api.Test;

class DbAccessTest {

    /**
     * Runs pruefeQuellen and expects it to throw a KastraException, returning that exception's
     * error code so each rejection case below fits on one line.
     */
    private static ErrorCode fehler(String modus, List<String> quellen) {
        return assertThrows(KastraException.class, () -> DbAccess.pruefeQuellen(modus, quellen)).code();
    }

    @Test
    void quellen() {
        assertArrayEquals(new String[] {"203.0.113.5", "2001:db8::/32"},
                DbAccess.pruefeQuellen("adressen", List.of(" 203.0.113.5 ", "2001:db8::/32", "203.0.113.5", "")));
        // In mode "ueberall" the given sources are not kept: the result is empty even for a valid
        // address.
        assertEquals(0, DbAccess.pruefeQuellen("ueberall", List.of("203.0.113.5")).length);
        // A host name, a loopback address, an IPv4 prefix above 32 and a non-numeric prefix (this
        // and the next three lines) all fail with DB_SOURCE_INVALID.
        assertEquals(ErrorCode.DB_SOURCE_INVALID, fehler("adressen", List.of("db.example.test")));
        assertEquals(ErrorCode.DB_SOURCE_INVALID, fehler("adressen", List.of("127.0.0.1")));
        assertEquals(ErrorCode.DB_SOURCE_INVALID, fehler("adressen", List.of("10.0.0.0/33")));
        assertEquals(ErrorCode.DB_SOURCE_INVALID, fehler("adressen", List.of("10.0.0.0/x")));
        // A list holding only a blank entry fails with VALIDATION_FAILED, not DB_SOURCE_INVALID.
        assertEquals(ErrorCode.VALIDATION_FAILED, fehler("adressen", List.of(" ")));
        assertEquals(ErrorCode.VALIDATION_FAILED,
                assertThrows(KastraException.class, () -> DbAccess.pruefeModus("LOCALHOST")).code());
    }

    @Test
    void grantHostsUndRahmenJeModus() {
        // A new DbInstance with no mode set grants only "localhost", and the IPv6 loopback counts
        // as inside the allowed range while a public address does not.
        DbInstance db = new DbInstance();
        assertEquals(List.of("localhost"), DbAccess.grantHosts(db));
        assertFalse(DbAccess.imRahmen(db, "203.0.113.5"));
        assertTrue(DbAccess.imRahmen(db, "::1"));

        db.setAccessMode("adressen");
        db.setAllowedSources(new String[] {"203.0.113.0/24"});
        // In "adressen" mode the grant hosts are the stored sources followed by "localhost".
        assertEquals(List.of("203.0.113.0/24", "localhost"), DbAccess.grantHosts(db));
        assertTrue(DbAccess.imRahmen(db, "203.0.113.0/24"));
        assertFalse(DbAccess.imRahmen(db, "198.51.100.1"));

        db.setAccessMode("ueberall");
        // In "ueberall" mode the single wildcard host "%" replaces both the source list and
        // "localhost".
        assertEquals(List.of("%"), DbAccess.grantHosts(db));
        assertTrue(DbAccess.imRahmen(db, "198.51.100.1"));
        assertEquals("von überall", DbAccess.beschreibung(db));
    }
}
