/*
 * A filter on every /api/ request, read or write, that takes the path of the Referer header and
 * rejects the call with 403 and a JSON error when that path lies under one of the console paths.
 * Only the path is compared; the Referer's scheme, host and port are ignored. Requests without a
 * usable Referer path pass through.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.error.ErrorCode;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Weist API-Anfragen ab, deren {@code Referer} aus der WildFly-Konsole stammt.
 */
@Component
public class KonsolenGuard extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(KonsolenGuard.class);

    /** Pfade der WildFly-Verwaltungskonsole. */
    private static final List<String> KONSOLE = List.of("/console", "/management", "/management-upload", "/mgmt");

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Geprüft wird jede API-Anfrage, lesend wie schreibend.
        return !request.getRequestURI().startsWith("/api/");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        String pfad = refererPfad(request.getHeader("Referer"));
        // A missing Referer, an unreadable one, or one from any other path lets the request
        // continue.
        if (pfad == null || !ausDerKonsole(pfad)) {
            chain.doFilter(request, response);
            return;
        }

        String correlationId = UUID.randomUUID().toString();
        log.warn("Aufruf {} {} aus der WildFly-Konsole ({}) abgewiesen (correlationId={})",
                request.getMethod(), request.getRequestURI(), pfad, correlationId);
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write("{\"code\":\"" + ErrorCode.FORBIDDEN.name()
                + "\",\"message\":\"Aus der Verwaltungskonsole heraus lässt sich die Panel-API nicht aufrufen. Es wurde nichts geändert.\",\"hint\":\"Die Konsole verwaltet den Anwendungsserver, nicht das Panel.\",\"correlationId\":\""
                + correlationId + "\"}");
    }

    private static boolean ausDerKonsole(String pfad) {
        // Nur ganze Pfadsegmente zählen, etwa /consolex nicht.
        for (String k : KONSOLE) {
            // "/console" and "/console/index.html" match; "/consolex" and "/api/console" do not.
            if (pfad.equals(k) || pfad.startsWith(k + "/")) {
                return true;
            }
        }
        return false;
    }

    private static String refererPfad(String referer) {
        if (referer == null || referer.isBlank()) {
            return null;
        }
        try {
            // The query and fragment are not part of getPath. An opaque URI yields a null path and
            // is let through.
            String pfad = URI.create(referer.trim()).getPath();
            return pfad == null || pfad.isEmpty() ? null : pfad;
        } catch (IllegalArgumentException e) {
            // A malformed Referer is treated like a missing one.
            return null;
        }
    }
}
