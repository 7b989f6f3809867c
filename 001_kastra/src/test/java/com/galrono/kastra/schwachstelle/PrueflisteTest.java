/*
 * Die Quittierliste als Text (Pruefliste.lesen: Kopfzeile, Kommentare, jede Zeile für sich geprüft)
 * und welche Befunde überhaupt hinein dürfen (ausschluss in fester Reihenfolge, genutztVon aus der
 * gemeldeten Nutzung).
 */
package com.galrono.kastra.schwachstelle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PrueflisteTest {

    @Test
    void lesenPrueftJedeZeileFuerSich() {
        // A single data line without the header line is expected to give kopf() false.
        assertFalse(Pruefliste.lesen("CVE-1 | nginx | 1 | weil").kopf());

        // The header may follow other text and be indented. Comment lines and blank lines produce
        // no row.
        var g = Pruefliste.lesen("""
                Vorrede
                  KASTRA-QUITTIERUNG V1
                # Kommentar

                CVE-1 | nginx | #12, 57;12 | Grund mit | Strich
                CVE 2 | nginx | 1 | x
                CVE-3 | nginx | 1x | x
                CVE-4 | nginx | 4 |
                CVE-5 | nginx | 5
                CVE-6 | nginx | 6 | %s
                ```
                CVE-7 | nginx | 7 | nach dem Block
                """.formatted("g".repeat(Pruefliste.MAX_GRUND + 1)));
        assertTrue(g.kopf());
        var z = g.zeilen();
        // Six rows for CVE-1 to CVE-6: neither the ``` line nor CVE-7 after it is expected to
        // yield a row.
        assertEquals(6, z.size());
        assertNull(z.get(0).fehler());
        // "#12, 57;12" gives [12, 57]: the '#' is dropped, comma and semicolon both separate ids,
        // and the repeated 12 appears once.
        assertEquals(List.of(12L, 57L), z.get(0).ids());
        // Everything after the third separator belongs to the reason, including a further '|'.
        assertEquals("Grund mit | Strich", z.get(0).grund());
        assertEquals(5, z.get(0).nummer());
        // Each remaining row carries its own error: "CVE 2" is not an identifier, "1x" is not an
        // id, CVE-4 has an empty reason, CVE-5 has only three columns, and CVE-6's reason exceeds
        // MAX_GRUND by one character.
        assertTrue(z.get(1).fehler().contains("keine Kennung"));
        assertTrue(z.get(2).fehler().contains("keine Befund-ID"));
        assertTrue(z.get(3).fehler().contains("Grund fehlt"));
        assertTrue(z.get(4).fehler().startsWith("Erwartet:"));
        assertTrue(z.get(5).fehler().contains("länger als"));
    }

    @Test
    void ausschlussInFesterReihenfolge() {
        // t only needs to be non-null to mark a finding as done.
        Instant t = Instant.now();
        var genutzt = Set.of("nginx");
        // Done wins even over KEV, so the check for done comes first.
        assertEquals(Pruefliste.Ausschluss.ERLEDIGT, Pruefliste.ausschluss(befund("offen", "CVE-1", true, t), genutzt, true));
        // A kernel finding is excluded by category before its identifier is looked at.
        assertEquals(Pruefliste.Ausschluss.KATEGORIE, Pruefliste.ausschluss(befund("kernel", "CVE-1", false, null), genutzt, false));
        assertEquals(Pruefliste.Ausschluss.OHNE_KENNUNG, Pruefliste.ausschluss(befund("offen", "", false, null), genutzt, false));
        // A behebbar finding with KEV reports AKTIV_AUSGENUTZT rather than AKTUALISIERBAR, so the
        // KEV check precedes the updatable one.
        assertEquals(Pruefliste.Ausschluss.AKTIV_AUSGENUTZT, Pruefliste.ausschluss(befund("behebbar", "CVE-1", true, null), genutzt, true));
        assertEquals(Pruefliste.Ausschluss.AKTUALISIERBAR, Pruefliste.ausschluss(befund("behebbar", "CVE-1", false, null), genutzt, true));
        // A null usage set counts as unknown, while an empty set means only other programs use the
        // package (FREMD).
        assertEquals(Pruefliste.Ausschluss.UNBEKANNT, Pruefliste.ausschluss(befund("offen", "CVE-1", false, null), null, false));
        assertEquals(Pruefliste.Ausschluss.FREMD, Pruefliste.ausschluss(befund("offen", "CVE-1", false, null), Set.of(), false));
        // null means the finding may enter the list.
        assertNull(Pruefliste.ausschluss(befund("offen", "CVE-1", false, null), genutzt, false));
    }

    @Test
    void genutztVonAusDerGemeldetenNutzung() {
        var b = befund("offen", "CVE-1", false, null);
        // Both entries for source openssl contribute, whatever the binary name, and their usage
        // strings are split on runs of whitespace. The curl entry belongs to another source and is
        // ignored.
        assertEquals(Set.of("nginx", "php", "system"), Pruefliste.genutztVon(b, List.of(
                new Pruefliste.Nutzung("libssl3", "openssl", "nginx  php"),
                new Pruefliste.Nutzung("openssl", "openssl", "system"),
                new Pruefliste.Nutzung("curl", "curl", "fremd"))));
        // An empty usage string yields an empty set, unlike a null one.
        assertEquals(Set.of(), Pruefliste.genutztVon(b, List.of(new Pruefliste.Nutzung("libssl3", "openssl", ""))));
        // Ein Paket ohne gemeldete Nutzung: unbekannt, es sei denn, die Gruppe sagt es.
        assertEquals(Set.of("openssl"), Pruefliste.genutztVon(b, List.of(new Pruefliste.Nutzung("libssl3", "openssl", null))));
    }

    private static SchwachstellenDaten.Befund befund(String kategorie, String kennung, boolean kev, Instant erledigt) {
        // kennung, kev and erledigt are the only variables. erledigt fills the last position, and
        // the other timestamps stay null.
        return new SchwachstellenDaten.Befund(1, 1, kategorie, "openssl", "openssl", "libssl3", "1", "2", kennung,
                "debian", "hoch", kev, false, "", "", null, null, null, null, erledigt);
    }
}
