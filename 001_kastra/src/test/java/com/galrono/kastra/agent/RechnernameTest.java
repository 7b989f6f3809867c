/*
 * Die Regeln, nach denen Enroll einen gemeldeten Hostnamen annimmt: gültiger DNS-Name und, bei
 * einem gebundenen Token, derselbe Name ohne Rücksicht auf Groß- und Kleinschreibung.
 */
package com.galrono.kastra.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Both checks are static methods on AgentGrpcService, so they are called directly without a Spring
 * context.
 */
class RechnernameTest {

    @Test
    void gueltigSindPunktgetrennteLabelsBis63ZeichenUndInsgesamt253() {
        assertTrue(AgentGrpcService.gueltigerRechnername("node-1.example.com"));
        // 63 characters is the longest allowed label; one more (64) is rejected.
        assertTrue(AgentGrpcService.gueltigerRechnername("a".repeat(63) + ".de"));
        assertFalse(AgentGrpcService.gueltigerRechnername("a".repeat(64) + ".de"));
        String lang = ("a".repeat(49) + ".").repeat(5); // 250 Zeichen, endet mit Punkt
        // 250 characters plus "abc" gives exactly 253, the longest accepted name; "abcd" makes 254
        // and fails.
        assertTrue(AgentGrpcService.gueltigerRechnername(lang + "abc"));
        assertFalse(AgentGrpcService.gueltigerRechnername(lang + "abcd"));
    }

    @Test
    void ungueltigSindLeereLabelsRandBindestricheUndFremdeZeichen() {
        // "a." fails because the empty last label counts as invalid, and "knoten.ü" shows that
        // only ASCII label characters pass.
        for (String name : new String[] {null, "", "a..b", ".a", "a.", "-node.de", "node-.de", "bad_name.de",
                "node 1.de", "knoten.ü"}) {
            assertFalse(AgentGrpcService.gueltigerRechnername(name), String.valueOf(name));
        }
    }

    @Test
    void tokenBindungVergleichtGetrimmtUndOhneGrossKlein() {
        // A null or blank binding means an unbound token, valid for any name.
        assertTrue(AgentGrpcService.tokenGiltFuer(null, "web1"));
        assertTrue(AgentGrpcService.tokenGiltFuer("  ", "web1"));
        assertTrue(AgentGrpcService.tokenGiltFuer(" web1.example.com ", "WEB1.example.com"));
        assertFalse(AgentGrpcService.tokenGiltFuer("web1.example.com", "web2.example.com"));
        // A bound token never matches a missing hostname.
        assertFalse(AgentGrpcService.tokenGiltFuer("web1.example.com", null));
    }
}
