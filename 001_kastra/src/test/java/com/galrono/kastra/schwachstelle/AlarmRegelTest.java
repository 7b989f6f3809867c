/*
 * Welche offenen Befunde einen Alarm auslösen (AlarmRegel.bewerten): der Modus, die
 * Mindestdringlichkeit, die Karenz für Fixes, die der Node selbst einspielt, und was quittiert oder
 * schon gemeldet ist.
 */
package com.galrono.kastra.schwachstelle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlarmRegelTest {

    private static final Instant JETZT = Instant.parse("2026-06-01T12:00:00Z");

    @Test
    void modusUndMindestdringlichkeitWaehlenAus() {
        // Low urgency but in KEV; this finding must pass both the "kev" mode and a minimum of
        // "hoch".
        var kev = befund(1, "behebbar", "niedrig", true, false, null, null);
        var hoch = befund(2, "behebbar", "hoch", false, false, null, null);
        var niedrig = befund(3, "behebbar", "niedrig", false, false, null, null);
        var ende = befund(4, "lebensende", "hoch", false, false, null, null);
        // Category geringfuegig is expected in no result, even though it is both KEV and high.
        var geringKev = befund(5, "geringfuegig", "hoch", true, false, null, null);
        // Acknowledged at JETZT, so it is expected to stay out despite critical urgency and KEV.
        var quittiert = befund(6, "behebbar", "kritisch", true, false, null, JETZT);
        var offen = List.of(kev, hoch, niedrig, ende, geringKev, quittiert);

        // Mode "aus" returns empty lists for both vulnerabilities and end-of-life, whatever the
        // findings.
        var aus = AlarmRegel.bewerten(offen, "aus", "niedrig", 0, JETZT);
        assertTrue(aus.schwachstellen().isEmpty() && aus.lebensende().isEmpty());

        // Only id 1 remains: 5 is geringfuegig and 6 is acknowledged. kritisch is true because a
        // KEV finding is included.
        var nurKev = AlarmRegel.bewerten(offen, "kev", "niedrig", 0, JETZT);
        assertEquals(List.of(1L), ids(nurKev.schwachstellen()));
        assertTrue(nurKev.kritisch());
        assertTrue(nurKev.lebensende().isEmpty());

        // With minimum "hoch", id 1 still alarms through KEV despite low urgency, id 3 falls below
        // the threshold, and the end-of-life finding 4 lands in its own list. erstmals is null in
        // all of them, and neu and lebensendeNeu are expected true.
        var behebbar = AlarmRegel.bewerten(offen, "behebbar", "hoch", 0, JETZT);
        assertEquals(List.of(1L, 2L), ids(behebbar.schwachstellen()));
        assertEquals(List.of(4L), ids(behebbar.lebensende()));
        assertTrue(behebbar.neu() && behebbar.lebensendeNeu());

        // Lowering the minimum to "niedrig" admits id 3 as well.
        assertEquals(List.of(1L, 2L, 3L), ids(AlarmRegel.bewerten(offen, "behebbar", "niedrig", 0, JETZT).schwachstellen()));
        // A non-KEV high finding alone is expected not to make the alarm kritisch.
        assertFalse(AlarmRegel.bewerten(List.of(hoch), "behebbar", "hoch", 0, JETZT).kritisch());
    }

    @Test
    void selbstEingespielteFixesUndNeustartsWartenDieKarenz() {
        // All three findings were first seen ten hours before JETZT.
        Instant vorZehn = JETZT.minus(Duration.ofHours(10));
        var automatisch = befund(1, "behebbar", "hoch", false, true, vorZehn, null);
        var vonHand = befund(2, "behebbar", "hoch", false, false, vorZehn, null);
        var neustart = befund(3, "kernel", "hoch", false, false, vorZehn, null);
        var offen = List.of(automatisch, vonHand, neustart);

        // With 48 hours of grace, only the hand-installed id 2 alarms. The automatically installed
        // fix (1) and the kernel finding that needs a reboot (3) still wait.
        assertEquals(List.of(2L), ids(AlarmRegel.bewerten(offen, "behebbar", "hoch", 48, JETZT).schwachstellen()));
        // With the grace period equal to the elapsed ten hours, all three alarm, so reaching the
        // limit exactly already ends the wait.
        assertEquals(List.of(1L, 2L, 3L), ids(AlarmRegel.bewerten(offen, "behebbar", "hoch", 10, JETZT).schwachstellen()));

        // Schon gemeldet: kein neuer Anlass.
        var gemeldet = new SchwachstellenDaten.Befund(2, 1, "behebbar", "openssl", "openssl", "", "1", "2", "CVE-2",
                "debian", "hoch", false, false, "", "", vorZehn, vorZehn, null, null, null);
        assertFalse(AlarmRegel.bewerten(List.of(gemeldet), "behebbar", "hoch", 48, JETZT).neu());
    }

    private static SchwachstellenDaten.Befund befund(long id, String kategorie, String dringlichkeit, boolean kev,
                                                     boolean automatisch, Instant erstmals, Instant quittiert) {
        // Argument order for later readers: erstmals goes in the 16th position and quittiert in
        // the 18th; the remaining timestamps stay null.
        return new SchwachstellenDaten.Befund(id, 1, kategorie, "openssl", "openssl", "libssl3", "1", "2",
                "CVE-" + id, "debian", dringlichkeit, kev, automatisch, "", "", erstmals, null, quittiert, null, null);
    }

    private static List<Long> ids(List<SchwachstellenDaten.Befund> befunde) {
        return befunde.stream().map(SchwachstellenDaten.Befund::id).toList();
    }
}
