/*
 * Keeps the per-request correlation ID in the SLF4J MDC under a fixed key, which binds it to the
 * current thread. Calls to set, current and clear must therefore happen on the thread that handles
 * the request.
 */
package com.galrono.kastra.error;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * Korrelations-ID: steckt im MDC und landet deshalb in jeder Log-Zeile eines
 * Requests. Der Filter übernimmt den Header {@value #HEADER}, falls ein
 * Aufrufer eine mitgibt, und setzt ihn in der Antwort.
 */
public final class CorrelationId {

    public static final String HEADER = "X-Kastra-Correlation-Id";
    public static final String MDC_KEY = "correlationId";

    private CorrelationId() {
    }

    /** Aktuelle ID oder die Null-UUID, wenn noch keine gesetzt wurde. */
    public static String current() {
        var id = MDC.get(MDC_KEY);
        return id != null ? id : "00000000-0000-0000-0000-000000000000";
    }

    /** Setzt die ID (übernommen oder neu erzeugt) und liefert sie zurück. */
    public static String set(String provided) {
        // A null or blank value such as "  " gets a random UUID, while any other value is kept
        // exactly as sent.
        var id = provided != null && !provided.isBlank()
                ? provided
                : UUID.randomUUID().toString();
        MDC.put(MDC_KEY, id);
        return id;
    }

    /** Entfernt die ID aus dem MDC. */
    public static void clear() {
        MDC.remove(MDC_KEY);
    }
}
