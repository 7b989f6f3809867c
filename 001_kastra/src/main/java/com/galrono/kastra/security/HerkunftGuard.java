/*
 * A servlet filter that runs once per request on state-changing /api/ calls. It takes the caller's
 * origin from the Origin header or, failing that, from the Referer, and compares it with the
 * configured WebAuthn origins. A mismatch ends the request with 403 and a JSON body, and the
 * correlation id in that body is also logged. Requests with no usable origin pass, and so does
 * everything when no origins are configured.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Weist schreibende API-Anfragen fremder Herkunft ab. Als erlaubt gelten die WebAuthn-Origins;
 * ist keine konfiguriert, wird nichts abgewiesen.
 */
@Component
public class HerkunftGuard extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(HerkunftGuard.class);

    /**
     * These methods skip the check; every other method on /api/ is checked.
     */
    private static final Set<String> LESEND = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    private final KastraProperties props;

    public HerkunftGuard(KastraProperties props) {
        this.props = props;
    }

    /**
     * getRequestURI includes any context path, so the prefix is compared against the full request
     * path.
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Nur schreibende Anfragen an die API werden geprüft.
        return !request.getRequestURI().startsWith("/api/") || LESEND.contains(request.getMethod());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        String herkunft = request.getHeader("Origin");
        if (herkunft == null || herkunft.isBlank()) {
            // The Referer is reduced to the same scheme, host and port form that Origin carries,
            // so both compare alike.
            herkunft = ursprungAus(request.getHeader("Referer"));
        }
        if (herkunft == null || herkunft.isBlank() || erlaubt(herkunft)) {
            // Ohne erkennbare Herkunft wird die Anfrage durchgelassen.
            chain.doFilter(request, response);
            return;
        }

        String correlationId = UUID.randomUUID().toString();
        log.warn("Anfrage {} {} von fremder Herkunft {} abgewiesen (correlationId={})",
                request.getMethod(), request.getRequestURI(), herkunft, correlationId);
        // The chain is not continued, so nothing downstream runs for a rejected request.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write("{\"code\":\"" + ErrorCode.FORBIDDEN.name()
                + "\",\"message\":\"Diese Anfrage kam von einer fremden Seite und wurde abgewiesen. Es wurde nichts geändert.\",\"hint\":\"Öffne das Panel direkt unter seiner eigenen Adresse.\",\"correlationId\":\""
                + correlationId + "\"}");
    }

    private boolean erlaubt(String herkunft) {
        // Konfigurierte Origins ohne abschließenden Schrägstrich vergleichen.
        Set<String> zulaessig = new LinkedHashSet<>();
        for (String origin : props.getWebauthn().getOrigins()) {
            String o = origin == null ? "" : origin.trim();
            if (!o.isEmpty()) {
                zulaessig.add(o.endsWith("/") ? o.substring(0, o.length() - 1) : o);
            }
        }
        // If no configured entry is left after trimming, every origin is allowed.
        return zulaessig.isEmpty() || zulaessig.contains(herkunft);
    }

    /** Leitet aus einem {@code Referer} den Ursprung (Schema, Host, Port) ab, wie ihn {@code Origin} trägt. */
    private static String ursprungAus(String referer) {
        if (referer == null || referer.isBlank()) {
            return null;
        }
        try {
            URI u = URI.create(referer.trim());
            if (u.getScheme() == null || u.getHost() == null) {
                return null;
            }
            return u.getScheme() + "://" + u.getHost()
                    + (u.getPort() < 0 ? "" : ":" + u.getPort());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
