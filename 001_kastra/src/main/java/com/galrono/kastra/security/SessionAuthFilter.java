/*
 * Servlet filter that turns an API token from the Authorization header, or a signed session
 * cookie, into a Spring Security authentication for the request. Both paths end in ausDatenbank,
 * which reloads the user and accepts only an ACTIVE account. For cookies, the session must also
 * have been issued after the user's sessionsValidAfter. The result carries the user's database
 * roles as ROLE_ authorities and the user id as details. For cookie sessions the issue time is
 * also stored as a request attribute, which StepUp reads to judge freshness.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.domain.ApiTokenEntity;
import com.galrono.kastra.repo.ApiTokenRepository;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.util.Hashing;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Liest die kastra_session-Sitzung und Api-Tokens (kst_…) aus dem Bearer-Header und meldet den Benutzer am Sicherheitskontext an.
 *
 * Der Benutzer wird bei JEDEM Zugriff aus der DB gelesen: Rollen, Status und der Zeitpunkt, ab dem Sitzungen
 * gelten. Wer nicht mehr aktiv ist, ist sofort draussen, ohne auf den Token-Ablauf warten zu muessen.
 */
@Component
public class SessionAuthFilter extends OncePerRequestFilter {

    private final SessionService sessions;
    private final ApiTokenRepository apiTokens;
    private final AppUserRepository users;

    public SessionAuthFilter(SessionService sessions, ApiTokenRepository apiTokens, AppUserRepository users) {
        this.sessions = sessions;
        this.apiTokens = apiTokens;
        this.users = users;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // An existing authentication is left alone. The chain always continues, so unauthenticated
        // requests still reach later filters.
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            authenticate(request).ifPresent(auth -> SecurityContextHolder.getContext().setAuthentication(auth));
        }
        chain.doFilter(request, response);
    }

    /**
     * Liest die Anmeldung aus der Anfrage. Ein Api-Token im Bearer-Header geht vor; sonst zaehlt das erste
     * Sitzungs-Cookie. Ist es ungueltig oder abgelaufen, gilt die Anfrage als nicht angemeldet.
     */
    private Optional<UsernamePasswordAuthenticationToken> authenticate(HttpServletRequest request) {
        String authHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
        // A Bearer value without the kst_ prefix is not treated as a token, and the cookie is
        // checked instead.
        if (authHeader != null && authHeader.startsWith("Bearer kst_")) {
            // Strips "Bearer " so that the raw kst_ value is what gets hashed and looked up.
            return fromApiToken(authHeader.substring("Bearer ".length()));
        }
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if (!SessionService.COOKIE.equals(c.getName())) continue;
                try {
                    // Only the first cookie named COOKIE is looked at: valid or not, the method
                    // returns from inside the loop.
                    SessionService.Principal p = sessions.verify(c.getValue());
                    // Zeitpunkt der Anmeldung fuer spaetere Pruefungen der Frische ablegen.
                    request.setAttribute(SITZUNG_SEIT, p.issuedAt());
                    return ausDatenbank(p.userId(), p.issuedAt());
                } catch (RuntimeException e) {
                    // Ungueltige Sitzung: nicht angemeldet.
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Request-Attribut mit dem Zeitpunkt, zu dem die Sitzung dieser Anfrage ausgestellt wurde.
     */
    public static final String SITZUNG_SEIT = "kastra.sitzungSeit";

    /**
     * Meldet ueber ein Api-Token an, sofern es weder widerrufen noch abgelaufen ist.
     */
    private Optional<UsernamePasswordAuthenticationToken> fromApiToken(String raw) {
        // The lookup is by the SHA-256 hex of the raw token, not by the token itself.
        Optional<ApiTokenEntity> found = apiTokens.findByTokenHash(Hashing.sha256Hex(raw));
        if (found.isEmpty()) return Optional.empty();
        ApiTokenEntity t = found.get();
        if (t.getRevokedAt() != null) return Optional.empty();
        if (t.getExpiresAt() != null && t.getExpiresAt().isBefore(Instant.now())) return Optional.empty();
        // lastUsed aktualisieren, aber hoechstens einmal je Minute
        Instant now = Instant.now();
        // Throttles writes: a token used every second is saved only when its stored lastUsed is
        // more than 60 seconds old.
        if (t.getLastUsed() == null || t.getLastUsed().isBefore(now.minusSeconds(60))) {
            t.setLastUsed(now);
            apiTokens.save(t);
        }
        // A null issue time skips the sessionsValidAfter check, so tokens are only bound by
        // status, revocation and expiry.
        return ausDatenbank(t.getUser().getId(), null);
    }

    private Optional<UsernamePasswordAuthenticationToken> ausDatenbank(long userId, Instant issuedAt) {
        // The comparison is strict: with sessionsValidAfter at 10:00, a session issued at 09:59 or
        // exactly at 10:00 is refused.
        return users.findById(userId)
                .filter(u -> "ACTIVE".equals(u.getStatus()))
                .filter(u -> issuedAt == null || u.getSessionsValidAfter() == null
                        || issuedAt.isAfter(u.getSessionsValidAfter()))
                .map(u -> token(u.getId(), u.getUsername(), java.util.List.copyOf(u.getRoles())));
    }

    /**
     * E.g. role ADMIN becomes authority ROLE_ADMIN. The three-argument constructor marks the token
     * as authenticated.
     */
    private UsernamePasswordAuthenticationToken token(long userId, String username, java.util.List<String> roles) {
        java.util.List<SimpleGrantedAuthority> authorities = roles.stream()
                .map(r -> new SimpleGrantedAuthority("ROLE_" + r)).toList();
        UsernamePasswordAuthenticationToken auth =
                new UsernamePasswordAuthenticationToken(username, null, authorities);
        // die Benutzer-Id als Details mitliefern
        auth.setDetails(userId);
        return auth;
    }
}
