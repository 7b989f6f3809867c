package com.galrono.kastra.error;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;

/**
 * JSON-Format für Fehlerantworten: Code, Meldung und, wo vorhanden, Hinweis,
 * Details und Feldfehler. Leere Angaben entfallen.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApiError(
        String code,
        String message,
        String hint,
        String detail,
        String correlationId,
        Instant timestamp,
        String sourceFile,
        Integer sourceLine,
        Map<String, String> fields) {
}
