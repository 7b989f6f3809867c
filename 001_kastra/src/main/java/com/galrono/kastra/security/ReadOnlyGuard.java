/*
 * Servlet filter that answers every /api/ request other than GET, HEAD or OPTIONS with 403 when
 * the current user has the READONLY role. The listed login and logout paths stay open. The checks
 * run from cheapest to costliest: method, then exact path, and only then the user lookup. That way
 * this filter never looks up the user for reads or logins.
 */
package com.galrono.kastra.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.error.ApiError;
import com.galrono.kastra.error.ErrorCode;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Sperrt jedes Schreiben fuer Benutzer mit der Rolle READONLY. Lesen bleibt erlaubt.
 *
 * Gesperrt sind alle Methoden ausser GET, HEAD und OPTIONS unter /api/, bis auf die Pfade fuer Anmeldung und
 * Abmeldung.
 */
@Component
public class ReadOnlyGuard extends OncePerRequestFilter {

    /** Anmeldung und Abmeldung. */
    private static final Set<String> ERLAUBT = Set.of(
            "/api/v1/auth/login",
            "/api/v1/auth/login/emergency",
            "/api/v1/auth/login/recovery-code",
            "/api/v1/auth/passkey/authenticate",
            "/api/v1/auth/passkey/authenticate/options",
            "/api/v1/auth/logout");

    private static final Set<String> SICHER = Set.of("GET", "HEAD", "OPTIONS");

    private final CurrentUser currentUser;
    private final ObjectMapper json;

    public ReadOnlyGuard(CurrentUser currentUser, ObjectMapper json) {
        this.currentUser = currentUser;
        this.json = json;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (SICHER.contains(request.getMethod())) { chain.doFilter(request, response); return; }
        // getRequestURI excludes the query string and is compared exactly, so
        // "/api/v1/auth/logout/" with a trailing slash is not on the list.
        if (ERLAUBT.contains(request.getRequestURI())) { chain.doFilter(request, response); return; }
        // Requests without a user, or from a user without READONLY, pass on unchanged.
        if (!nurLesend()) { chain.doFilter(request, response); return; }

        // 403 und nicht 401: der Benutzer ist bekannt, er darf es nur nicht.
        String correlationId = UUID.randomUUID().toString();
        ApiError fehler = new ApiError(ErrorCode.FORBIDDEN.name(),
                "Dieses Konto darf nur lesen. Es wurde nichts geändert.",
                "Ein Benutzer mit der Rolle \"Nur lesen\" kann Einstellungen ansehen, aber nicht speichern. Wende dich an den Administrator, wenn du sie ändern musst.",
                null, correlationId, java.time.Instant.now(), null, null, null);
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        // The chain is not called, so no controller runs; the client only gets the JSON ApiError.
        response.getWriter().write(json.writeValueAsString(fehler));
    }

    private boolean nurLesend() {
        // An absent user maps to false, so this filter lets unauthenticated writes through.
        return currentUser.find().map(u -> u.getRoles().contains("READONLY")).orElse(false);
    }

    /**
     * Paths outside /api/ skip doFilterInternal entirely.
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Nur die JSON-API.
        return !request.getRequestURI().startsWith("/api/");
    }
}
