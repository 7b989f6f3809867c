/*
 * Die Speicherprüfung des Domain-Umzugs: ohne Speicher an Quelle oder Ziel ein Fehler, nur derselbe
 * Speicher auf beiden Nodes ist in Ordnung.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.provisioning.BackupService.Speicher;

import org.junit.jupiter.api.Test;

class UmzugsspeicherTest {

    private static final Speicher NFS = new Speicher("nfs", "nas:/sicherung");

    @Test
    void nurDerselbeSpeicherAufBeidenNodesIstInOrdnung() {
        assertTrue(DomainMoveVorpruefung.speicher("a", null, "b", NFS).message().startsWith("Auf a "));
        assertTrue(DomainMoveVorpruefung.speicher("a", NFS, "b", null).message().startsWith("Auf b "));
        assertEquals("OK", DomainMoveVorpruefung.speicher("a", NFS, "b", new Speicher("nfs", "nas:/sicherung")).severity());
        assertEquals("ERROR", DomainMoveVorpruefung.speicher("a", NFS, "b", new Speicher("nfs", "nas:/anders")).severity());
    }
}
