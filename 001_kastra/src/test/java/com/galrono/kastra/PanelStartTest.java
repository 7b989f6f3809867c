/*
 * Der Panel startet gegen PostgreSQL, legt das Schema an und antwortet über HTTP: eine unbekannte
 * Adresse ergibt das ApiError-JSON.
 */
package com.galrono.kastra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class PanelStartTest extends IntegrationsTest {

    @Test
    void unbekannteAdresseGibtApiError() {
        var a = admin().get("/api/v1/gibt-es-nicht");
        assertEquals(404, a.status());
        assertEquals("NOT_FOUND", a.body().path("code").asText());
        assertNotNull(a.body().get("correlationId"));
    }
}
