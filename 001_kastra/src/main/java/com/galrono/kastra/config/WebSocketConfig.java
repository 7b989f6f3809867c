/*
 * Registers the web terminal socket at /api/v1/terminal. The path lies under /api, so the security
 * chain demands a signed-in session before the handshake, and TerminalHandshakeInterceptor then
 * hands the user to TerminalWebSocketHandler. Browsers may open the socket from the configured
 * WebAuthn origins (the panel's own addresses, trimmed and without a trailing slash, as
 * HerkunftGuard compares them); with none configured only the same origin is let in.
 */
package com.galrono.kastra.config;

import com.galrono.kastra.terminal.TerminalHandshakeInterceptor;
import com.galrono.kastra.terminal.TerminalWebSocketHandler;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * WebSocket des Web-Terminals.
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    /** Pfad des Terminal-Sockets. */
    public static final String TERMINAL_PFAD = "/api/v1/terminal";

    private final TerminalWebSocketHandler terminal;
    private final TerminalHandshakeInterceptor handshake;
    private final KastraProperties props;

    public WebSocketConfig(TerminalWebSocketHandler terminal, TerminalHandshakeInterceptor handshake,
                           KastraProperties props) {
        this.terminal = terminal;
        this.handshake = handshake;
        this.props = props;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        WebSocketHandlerRegistration registrierung = registry.addHandler(terminal, TERMINAL_PFAD)
                .addInterceptors(handshake);
        List<String> origins = props.getWebauthn().getOrigins().stream()
                .map(o -> o == null ? "" : o.trim())
                .filter(o -> !o.isEmpty())
                .map(o -> o.endsWith("/") ? o.substring(0, o.length() - 1) : o)
                .toList();
        if (!origins.isEmpty()) {
            registrierung.setAllowedOrigins(origins.toArray(String[]::new));
        }
    }
}
