/*
 * Die Regeln für eine Auswahl in der Mail-Warteschlange, bevor der Node gerufen wird, und das
 * Ergebnis einer Aktion aus der Antwort des Nodes (ohne Spring).
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.error.KastraException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Calls the static helpers of MailStatistikService directly, with no Spring context and no node.
 */
class MailWarteschlangenAuswahlTest {

    @Test
    void kennungenZusammenOhneDoppelteUndAlleOhneAuswahl() {
        // The single ID and the list are merged with the single ID first. Blanks are trimmed,
        // blank and null entries dropped, and the duplicate kept once. When alle is true the IDs
        // are ignored, even malformed ones, and the result is empty.
        assertEquals(List.of("4A1B2C3D4E", "5B2C3D4E5F"),
                MailStatistikService.auswahlPruefen(" 4A1B2C3D4E ", Arrays.asList("5B2C3D4E5F", "4A1B2C3D4E", " ", null), false));
        assertEquals(List.of(), MailStatistikService.auswahlPruefen("../x", List.of("; rm"), true));
    }

    @Test
    void leereZuGrosseOderFremdartigeAuswahlWirdAbgelehnt() {
        // Rejected: a selection of only blanks, one malformed ID among valid ones, the lower-case
        // single ID "abc", and 1001 well-formed IDs.
        assertThrows(KastraException.class, () -> MailStatistikService.auswahlPruefen(null, List.of(" "), false));
        assertThrows(KastraException.class, () -> MailStatistikService.auswahlPruefen("4A1B2C3D4E", List.of("a/b"), false));
        assertThrows(KastraException.class, () -> MailStatistikService.auswahlPruefen("abc", null, false));
        List<String> viele = new ArrayList<>();
        for (int i = 0; i < 1001; i++) viele.add(String.format("ABCDE%05d", i));
        assertThrows(KastraException.class, () -> MailStatistikService.auswahlPruefen(null, viele, false));
    }

    @Test
    void ergebnisUndAuditAusDerAntwortDesNodes() throws Exception {
        // Without a betroffen field, the count comes from the length of kennungen, here 1. A given
        // betroffen of 2 wins over an empty list, and the message switches between singular and
        // plural.
        var antwort = new ObjectMapper().readTree("{\"kennungen\":[\"4A1B2C3D4E\"]}");
        Map<String, Object> e = MailStatistikService.aktionsErgebnis("delete", antwort);
        assertEquals(1L, e.get("betroffen"));
        assertEquals("1 Mail aus der Warteschlange gelöscht.", e.get("meldung"));
        assertEquals("2 Mails werden erneut zugestellt.", MailStatistikService.aktionsErgebnis("flush",
                new ObjectMapper().readTree("{\"betroffen\":2,\"kennungen\":[]}")).get("meldung"));
        // For a delete-all action the detail names the domain and "alle wartenden Mails" instead
        // of the IDs.
        assertEquals("d.test: alle wartenden Mails, 1 betroffen", MailStatistikService.auditDetail("d.test", true, e));
        List<String> lang = new ArrayList<>();
        for (int i = 0; i < 100; i++) lang.add("ABCDEFGHIJ");
        // 100 IDs of ten characters would exceed 1000 characters. The detail is cut to under 560
        // with "…" and still ends with the count.
        String detail = MailStatistikService.auditDetail("d.test", false, Map.of("kennungen", lang, "betroffen", 100));
        assertTrue(detail.length() < 560 && detail.endsWith("…, 100 betroffen"), detail);
    }
}
