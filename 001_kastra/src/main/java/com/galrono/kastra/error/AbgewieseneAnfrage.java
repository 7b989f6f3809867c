/*
 * Handles requests that the Spring Security firewall rejects. It logs the method, URI and reason
 * with a fresh ID, then answers 400 with a fixed JSON body under the VALIDATION_FAILED code. The
 * body has the same code, message, hint and correlationId keys as ApiError.
 */
package com.galrono.kastra.error;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.firewall.RequestRejectedException;
import org.springframework.security.web.firewall.RequestRejectedHandler;
import org.springframework.stereotype.Component;

/**
 * Weist Anfragen ab, die schon an der Firewall von Spring Security scheitern —
 * etwa eine im Pfad kodierte Trennzeichenfolge — und antwortet mit einem
 * JSON-Fehler samt Correlation-ID.
 */
@Component
public class AbgewieseneAnfrage implements RequestRejectedHandler {

    private static final Logger log = LoggerFactory.getLogger(AbgewieseneAnfrage.class);

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
            RequestRejectedException ausnahme) throws IOException {
        // A new random ID, not CorrelationId.current() or the request header, so it matches only
        // this warn line and the response body.
        String kennung = UUID.randomUUID().toString();
        log.warn("Anfrage {} {} abgewiesen: {} (correlationId={})",
                request.getMethod(), request.getRequestURI(), ausnahme.getMessage(), kennung);

        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType("application/json;charset=UTF-8");
        // The JSON is concatenated by hand, and it stays valid because every piece is either a
        // constant or a UUID string, which contains no quotes or backslashes.
        response.getWriter().write("{\"code\":\"" + ErrorCode.VALIDATION_FAILED.name()
                + "\",\"message\":\"Diese Adresse enthält ein Zeichen, das nicht zulässig ist. Es wurde nichts geändert.\","
                + "\"hint\":\"Namen bestehen aus Buchstaben, Ziffern, Punkt, Bindestrich und Unterstrich. "
                + "Sonderzeichen und kodierte Pfadtrenner werden abgewiesen.\","
                + "\"correlationId\":\"" + kennung + "\"}");
    }
}
