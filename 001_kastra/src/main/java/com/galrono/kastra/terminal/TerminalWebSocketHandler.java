/*
 * Runs the browser side of a terminal: a JSON text message of type open looks up and checks the
 * subscription, stores a new terminal id in the session attributes and asks TerminalService to
 * open a session whose output comes back through deliver. After that, binary messages carry
 * keystrokes, text messages resize or close, and the socket's closing closes the terminal session.
 * The terminal id attribute is the shared state: each handler method reads it through sessionId
 * and leaves the terminal alone until open has set it. Rejections go back as a JSON error message,
 * after which the connection is closed.
 */
package com.galrono.kastra.terminal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

/**
 * Web-Terminal: verbindet \u00fcber einen WebSocket
 * eine Sitzung des eingeloggten Benutzers mit einem Knoten. Pro Sitzung
 * l\u00e4uft ein Bytestrom in beide Richtungen.
 */
@Component
public class TerminalWebSocketHandler extends AbstractWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(TerminalWebSocketHandler.class);

    /** Eine Sitzung, die 15 Minuten keine Eingabe hatte, wird geschlossen. */
    private static final int IDLE_SECONDS = 900;

    private final SubscriptionRepository subscriptions;
    private final TerminalService terminals;
    private final AccessScope scope;
    private final ObjectMapper json;
    /**
     * The handler's own bean, used so open runs through the Spring proxy and its read-only
     * transaction applies; a plain this.open call would bypass the proxy.
     */
    private final ObjectProvider<TerminalWebSocketHandler> self;

    public TerminalWebSocketHandler(SubscriptionRepository subscriptions, TerminalService terminals,
                                    AccessScope scope, ObjectMapper json,
                                    ObjectProvider<TerminalWebSocketHandler> self) {
        this.subscriptions = subscriptions;
        this.terminals = terminals;
        this.scope = scope;
        this.json = json;
        this.self = self;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // Binary frames, that is keystrokes and pasted text, may be up to 1024 * 1024 = 1048576
        // bytes.
        session.setBinaryMessageSizeLimit(1024 * 1024);
    }

    // ------------------------------------------------------------------
    // Nachrichten des Benutzers
    // ------------------------------------------------------------------
    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            JsonNode node = json.readTree(message.getPayload());
            // A missing type reads as an empty string and falls into the default branch, which
            // only logs.
            switch (node.path("type").asText()) {
                case "open" -> self.getObject().open(session, node);
                case "resize" -> {
                    String id = sessionId(session);
                    if (id != null) { // noch keine Sitzung offen
                        // Missing or non-numeric sizes fall back to 80 columns by 24 rows.
                        terminals.resize(id, node.path("cols").asInt(80), node.path("rows").asInt(24));
                    }
                }
                // Only the WebSocket is closed here; the terminal session itself ends in
                // afterConnectionClosed, which calls TerminalService.close.
                case "close" -> close(session, "Die Sitzung wurde beendet.");
                default -> log.debug("Unbekannte Terminal-Nachricht {}", node.path("type").asText());
            }
        } catch (IOException e) {
            fail(session, ErrorCode.VALIDATION_FAILED,
                    "Die Nachricht des Terminals war nicht lesbar.",
                    "Lade die Seite neu und \u00f6ffne das Terminal erneut.");
        }
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
        String id = sessionId(session);
        if (id == null) {
            return; // noch keine Sitzung offen
        }
        ByteBuffer buf = message.getPayload();
        // Copies just the remaining bytes of the buffer, from its current position to its limit.
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        terminals.input(id, data);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        String id = sessionId(session);
        if (id != null) {
            // Covers every way the socket ends, including closes this handler started itself;
            // TerminalService.close ignores ids whose bridge is already gone.
            terminals.close(id);
        }
    }

    // ------------------------------------------------------------------
    // Eine Sitzung \u00f6ffnen
    // ------------------------------------------------------------------
    @Transactional(readOnly = true)
    public void open(WebSocketSession session, JsonNode node) {
        if (sessionId(session) != null) {
            return; // pro Verbindung nur eine Sitzung
        }
        // Set by TerminalHandshakeInterceptor; the null checks below still allow a missing user,
        // who is then audited as "system" with no user id.
        AppUser user = (AppUser) session.getAttributes().get(TerminalHandshakeInterceptor.USER);
        long subscriptionId = node.path("subscriptionId").asLong();

        Subscription sub = subscriptions.findById(subscriptionId).orElse(null);
        // Unknown and not visible subscriptions get the same NOT_FOUND reply, so the reply does
        // not reveal whether the id exists.
        if (sub == null || !scope.maySee(user, sub)) {
            fail(session, ErrorCode.NOT_FOUND,
                    "Diese Subscription gibt es nicht oder sie geh\u00f6rt nicht zu diesem Konto."
                            + " Es wurde kein Terminal ge\u00f6ffnet.",
                    "\u00d6ffne das Terminal aus der Subscription heraus, zu der es geh\u00f6rt.");
            if (user != null) {
                log.warn("Terminal auf Subscription {} abgelehnt fuer Benutzer {}",
                        subscriptionId, user.getUsername());
            }
            return;
        }
        if (sub.isSuspended()) {
            fail(session, ErrorCode.SUBSCRIPTION_SUSPENDED,
                    "Die Subscription ist gesperrt. Es wurde keine Sitzung ge\u00f6ffnet.",
                    "Hebe die Sperre auf, dann l\u00e4sst sich das Terminal wieder \u00f6ffnen.");
            return;
        }
        Server server = sub.getServer();
        if (server == null) {
            fail(session, ErrorCode.NO_SERVER_ASSIGNED,
                    "Der Subscription ist kein Node zugewiesen. Es wurde kein Terminal ge\u00f6ffnet.",
                    "Weise der Subscription einen Node zu.");
            return;
        }

        String id = UUID.randomUUID().toString();
        // The attribute is set before terminals.open; if open throws after registering its bridge,
        // afterConnectionClosed still finds this id and removes the bridge.
        session.getAttributes().put("kastraTerminalId", id);
        // The lambda holds this connection, so the node's output for this id goes back only to the
        // browser that opened it.
        terminals.open(id, server.getId(), subscriptionId,
                sub.getUnixUser(), sub.getHomeDir(),
                node.path("cols").asInt(80), node.path("rows").asInt(24),
                IDLE_SECONDS, user == null ? null : user.getId(),
                user == null ? "system" : user.getUsername(),
                (bytes, closedReason) -> deliver(session, bytes, closedReason));
    }

    private void deliver(WebSocketSession session, byte[] bytes, String closedReason) {
        // Failures to send or close are only logged, so a vanished browser never throws back into
        // the caller, such as TerminalService.onOutput.
        try {
            if (bytes.length > 0) {
                // Sends are serialized per session because node output arrives through the sink
                // while close notices come from this handler's own methods.
                synchronized (session) {
                    session.sendMessage(new BinaryMessage(bytes));
                }
            }
            if (closedReason != null) {
                synchronized (session) {
                    session.sendMessage(new TextMessage(json.writeValueAsString(
                            Map.of("type", "closed", "reason", closedReason))));
                }
                // Any closing reason ends the connection, which in turn triggers
                // afterConnectionClosed.
                session.close(CloseStatus.NORMAL);
            }
        } catch (IOException | IllegalStateException e) {
            log.debug("Terminal-Ausgabe liess sich nicht zustellen: {}", e.getMessage());
        }
    }

    private void close(WebSocketSession session, String reason) {
        // An empty byte array skips the data send, leaving only the closed notice and the socket
        // close.
        deliver(session, new byte[0], reason);
    }

    /**
     * Meldet eine Ablehnung zur\u00fcck und schlie\u00dft die Verbindung.
     */
    private void fail(WebSocketSession session, ErrorCode code, String message, String hint) {
        // A fresh correlation id is made for each rejection and sent only in the reply body; the
        // log lines here do not include it.
        String correlationId = UUID.randomUUID().toString();
        try {
            // LinkedHashMap keeps insertion order, so the JSON lists type, code, message, hint and
            // correlationId in that order; hint is left out when null.
            Map<String, String> body = new LinkedHashMap<>();
            body.put("type", "error");
            body.put("code", code.name());
            body.put("message", message);
            if (hint != null) {
                body.put("hint", hint);
            }
            body.put("correlationId", correlationId);
            session.sendMessage(new TextMessage(json.writeValueAsString(body)));
            session.close(CloseStatus.NORMAL);
        } catch (IOException e) {
            log.debug("Fehlermeldung liess sich nicht zustellen: {}", e.getMessage());
        }
    }

    private static String sessionId(WebSocketSession session) {
        Object id = session.getAttributes().get("kastraTerminalId");
        // Null means no terminal is open on this connection yet; any stored value is returned in
        // its string form.
        return id == null ? null : String.valueOf(id);
    }
}
