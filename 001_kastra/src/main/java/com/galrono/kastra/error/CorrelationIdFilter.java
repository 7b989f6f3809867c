/*
 * Gives each request a correlation ID for its whole run through the filter chain. It runs just
 * before the Spring Security filter, so 401 and 403 answers from there carry the ID as well.
 */
package com.galrono.kastra.error;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.security.autoconfigure.web.servlet.SecurityFilterProperties;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Correlation-ID je Request: Header übernehmen oder erzeugen, in den MDC und
 * in die Antwort schreiben.
 */
@Component
@Order(SecurityFilterProperties.DEFAULT_FILTER_ORDER - 1)
public class CorrelationIdFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        var id = CorrelationId.set(request.getHeader(CorrelationId.HEADER));
        // Set before the chain runs, so the header is present even when a later step commits the
        // response.
        response.setHeader(CorrelationId.HEADER, id);
        try {
            chain.doFilter(request, response);
        } finally {
            // In finally so that a pooled worker thread never carries this ID into its next
            // request, even after an exception.
            CorrelationId.clear();
        }
    }
}
