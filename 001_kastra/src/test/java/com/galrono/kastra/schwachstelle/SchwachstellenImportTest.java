/*
 * Wann der Takt die Quellen holt (SchwachstellenImport.faellig): nie geholt sofort, sobald ein
 * Bestand etwas braucht; sonst einmal je Nacht im Fenster von zwei Uhr plus Versatz bis sechs Uhr.
 */
package com.galrono.kastra.schwachstelle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class SchwachstellenImportTest {

    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

    @Test
    void faelligNieGeholtOderEinmalImNaechtlichenFenster() {
        var jetzt = um(12, 0);
        assertTrue(SchwachstellenImport.faellig(null, jetzt, 30, true));
        assertFalse(SchwachstellenImport.faellig(null, jetzt, 30, false));

        var gestern = um(3, 0).minusDays(1).toInstant();
        assertFalse(SchwachstellenImport.faellig(gestern, um(2, 29), 30, true));
        assertTrue(SchwachstellenImport.faellig(gestern, um(2, 30), 30, true));
        assertTrue(SchwachstellenImport.faellig(gestern, um(5, 59), 30, true));
        assertFalse(SchwachstellenImport.faellig(gestern, um(6, 0), 30, true));
        // Heute im Fenster schon geholt: nicht noch einmal.
        assertFalse(SchwachstellenImport.faellig(um(2, 31).toInstant(), um(3, 0), 30, true));
    }

    private static ZonedDateTime um(int stunde, int minute) {
        return ZonedDateTime.of(2026, 6, 1, stunde, minute, 0, 0, ZONE);
    }
}
