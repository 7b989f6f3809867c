/*
 * Checks at WebSocket handshake time, before any terminal session exists, whether the request may
 * open a terminal: beforeHandshake looks up the current user through CurrentUser and, on success,
 * stores it in the handshake attributes under USER, where the terminal handler later reads it back
 * from the session attributes.
 */
package com.galrono.kastra.terminal;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.security.CurrentUser;

import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Prueft die Berechtigung des Handshakes, also bevor eine Sitzung offen ist.
 */
@Component
public class TerminalHandshakeInterceptor implements HandshakeInterceptor {

    /** Merkmal, unter dem der Benutzer dem Handler \u00fcbergeben wird. */
    public static final String USER = "kastraUser";

    private final CurrentUser currentUser;

    public TerminalHandshakeInterceptor(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler handler, Map<String, Object> attributes) {
        Optional<AppUser> user = currentUser.find();
        // Without a logged-in user the upgrade is refused; unlike the READONLY case below, no
        // status code is set here.
        if (user.isEmpty()) {
            return false; // ohne Anmeldung kein Terminal
        }
        if (user.get().getRoles().contains("READONLY")) {
            response.setStatusCode(HttpStatus.FORBIDDEN);
            return false; // der Beobachter schaut zu, fuehrt jedoch nicht aus
        }
        // Only users that passed both checks reach this line, so every accepted connection carries
        // the user under USER.
        attributes.put(USER, user.get());
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                               WebSocketHandler handler, Exception exception) {
        // nichts weiter zu pruefen
    }
}
