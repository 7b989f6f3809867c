/*
 * Returns the network peer address of a servlet request and tolerates a missing request.
 */
package com.galrono.kastra.security;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Ermittelt die Adresse der Gegenstelle einer Anfrage.
 */
public final class ClientAdresse {

    /**
     * Holds only a static method, so instances cannot be made.
     */
    private ClientAdresse() {
    }

    /** Liefert die Remote-Adresse der Anfrage oder {@code null} ohne Anfrage. */
    public static String von(HttpServletRequest request) {
        return request == null ? null : request.getRemoteAddr();
    }
}
