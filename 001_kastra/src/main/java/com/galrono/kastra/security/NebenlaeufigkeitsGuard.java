/*
 * Servlet filter that caps how many /api/ requests one signed-in, non-admin user may have running
 * at once. Each user id gets a semaphore with GRENZE permits, created on first use and kept in a
 * concurrent map. A request takes a permit without waiting, runs the rest of the chain and then
 * returns the permit. If no permit is free, it is answered at once with 429 and a JSON ApiError.
 */
package com.galrono.kastra.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ApiError;
import com.galrono.kastra.error.ErrorCode;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Begrenzt, wie viele Anfragen DERSELBE Benutzer gleichzeitig in der Arbeit haben darf.
 *
 * Sind schon alle Plaetze eines Benutzers belegt, wird die weitere Anfrage sofort mit 429 abgelehnt.
 * Nur Anfragen unter /api/ werden begrenzt; Administratoren und nicht angemeldete Anfragen sind ausgenommen.
 */
@Component
public class NebenlaeufigkeitsGuard extends OncePerRequestFilter {

    /** Gleichzeitige Anfragen je Benutzer. */
    static final int GRENZE = 8;

    private final CurrentUser currentUser;
    private final ObjectMapper json;

    /** Je Benutzer begrenzt, nicht je Adresse. */
    private final Map<Long, Semaphore> platzJeBenutzer = new ConcurrentHashMap<>();

    public NebenlaeufigkeitsGuard(CurrentUser currentUser, ObjectMapper json) {
        this.currentUser = currentUser;
        this.json = json;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The user comes from CurrentUser at the moment this filter runs; when it yields nothing,
        // the request passes without a limit.
        AppUser user = currentUser.find().orElse(null);
        // Nicht angemeldet oder Admin: ohne Begrenzung weiter.
        if (user == null || user.getRoles().contains("ADMIN")) {
            chain.doFilter(request, response);
            return;
        }
        // computeIfAbsent makes all requests of one user share a single semaphore, even when they
        // arrive together.
        Semaphore platz = platzJeBenutzer.computeIfAbsent(user.getId(), id -> new Semaphore(GRENZE));
        // tryAcquire never waits. With GRENZE 8, a ninth request while eight are still running is
        // refused at once.
        if (!platz.tryAcquire()) {
            String correlationId = UUID.randomUUID().toString();
            ApiError fehler = new ApiError(ErrorCode.ZU_VIELE_GLEICHZEITIGE_AUFRUFE.name(),
                    "Zu viele gleichzeitige Anfragen dieser Sitzung. Es wurde nichts geändert.",
                    "Warte, bis eine laufende Anfrage fertig ist, oder schließe ein Browserfenster, das im Hintergrund noch arbeitet.",
                    null, correlationId, Instant.now(), null, null, null);
            // The refused request never took a permit and never reaches the chain, so nothing is
            // released on this path.
            response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(json.writeValueAsString(fehler));
            return;
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // Released in finally, so an exception further down the chain still frees the permit
            // instead of losing that slot for good.
            platz.release();
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Nur Anfragen an die API.
        return !request.getRequestURI().startsWith("/api/");
    }
}
