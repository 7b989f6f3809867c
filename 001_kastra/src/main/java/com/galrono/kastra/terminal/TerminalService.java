/*
 * Keeps one Bridge per open terminal session, keyed by session id, and routes traffic both ways
 * through it: open, input, resize and close turn browser actions into ServerMessage terminal
 * commands sent through AgentRegistry to the bridge's node, while onOutput hands node output to
 * the sink the caller registered. open must come first, since the other calls do nothing for an
 * unknown id. A session ends either through close or through a closed flag in node output; both
 * remove the bridge, so whichever comes second finds nothing and writes no second TERMINAL_CLOSE
 * entry.
 */
package com.galrono.kastra.terminal;

import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.grpc.v1.TerminalCommand;
import com.galrono.kastra.grpc.v1.TerminalOpen;
import com.galrono.kastra.grpc.v1.TerminalOutput;
import com.galrono.kastra.grpc.v1.TerminalSize;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * \u00dcbersetzt Terminal-Befehle des Kastra-Servers in Nachrichten an den Knoten, leitet
 * dessen Ausgabe an den Browser und protokolliert, welche Sitzungen es
 * gab und welche Befehle darin eingegeben wurden.
 *
 * <p>Aufgezeichnet werden Zeile f\u00fcr Zeile die Befehle, nicht der gesamte
 * Bildschirminhalt: so wei\u00df man, was jemand getan hat, ohne Ausgaben mit
 * geheimen W\u00f6rtern mitzuschneiden.
 */
@Service
public class TerminalService {

    private static final Logger log = LoggerFactory.getLogger(TerminalService.class);

    /** Obergrenze je protokollierter Befehlszeile. */
    private static final int MAX_RECORDED_LINE = 500;

    private final AgentRegistry registry;
    private final AuditService audit;
    /** Offene Sitzungen \u00fcber alle Knoten hinweg. */
    private final Map<String, Bridge> bridges = new ConcurrentHashMap<>();

    public TerminalService(AgentRegistry registry, AuditService audit) {
        this.registry = registry;
        this.audit = audit;
    }

    /** Was zu einer offenen Sitzung geh\u00f6rt. */
    private static final class Bridge {
        final long serverId;
        final long subscriptionId;
        final Long userId;
        final String username;
        /**
         * Set at construction, that is when open runs; close reports the time since then as the
         * session duration in whole seconds.
         */
        final Instant startedAt = Instant.now();
        /**
         * Command line typed since the last CR or LF, filled and cleared only by recordInput and
         * capped there at 1000 chars.
         */
        final StringBuilder pending = new StringBuilder();
        final BiConsumer<byte[], String> sink;

        Bridge(long serverId, long subscriptionId, Long userId, String username,
               BiConsumer<byte[], String> sink) {
            this.serverId = serverId;
            this.subscriptionId = subscriptionId;
            this.userId = userId;
            this.username = username;
            this.sink = sink;
        }
    }

    // ------------------------------------------------------------------
    // Benutzer -> Knoten
    // ------------------------------------------------------------------
    /**
     * \u00d6ffnet eine Sitzung und registriert sofort, wohin ihre Ausgabe gehen soll.
     */
    public void open(String sessionId, long serverId, long subscriptionId, String unixUser,
                     String homeDir, int cols, int rows, int idleSeconds, Long userId, String username,
                     BiConsumer<byte[], String> sink) {
        // The bridge is registered before the open command goes out, so output the node sends
        // right away already finds its sink in onOutput instead of being dropped.
        bridges.put(sessionId, new Bridge(serverId, subscriptionId, userId, username, sink));
        registry.send(serverId, ServerMessage.newBuilder()
                .setTerminal(TerminalCommand.newBuilder()
                        .setSessionId(sessionId)
                        .setOpen(TerminalOpen.newBuilder()
                                .setUser(unixUser)
                                .setHome(homeDir)
                                .setCols(cols)
                                .setRows(rows)
                                .setIdleTimeoutSeconds(idleSeconds)))
                .build());
        audit.record(userId, username, "TERMINAL_OPEN", "subscription", String.valueOf(subscriptionId), "OK",
                "als " + unixUser);
    }

    /**
     * Leitet eine Eingabe des Benutzers an den Knoten weiter und merkt sich die
     * eine vollst\u00e4ndig eingegebene Zeile f\u00fcr das Protokoll.
     */
    public void input(String sessionId, byte[] data) {
        Bridge bridge = bridges.get(sessionId);
        if (bridge == null) {
            return;
        }
        // The line is recorded before forwarding, so a command is audited even if the send to the
        // node then throws.
        recordInput(bridge, sessionId, data);
        registry.send(bridge.serverId, ServerMessage.newBuilder()
                .setTerminal(TerminalCommand.newBuilder()
                        .setSessionId(sessionId)
                        .setInput(ByteString.copyFrom(data)))
                .build());
    }

    /** Teilt dem Knoten mit, wenn das Fenster des Benutzers die Gr\u00f6\u00dfe \u00e4ndert. */
    public void resize(String sessionId, int cols, int rows) {
        Bridge bridge = bridges.get(sessionId);
        if (bridge == null) {
            return;
        }
        registry.send(bridge.serverId, ServerMessage.newBuilder()
                .setTerminal(TerminalCommand.newBuilder()
                        .setSessionId(sessionId)
                        .setResize(TerminalSize.newBuilder().setCols(cols).setRows(rows)))
                .build());
    }

    /** Schlie\u00dft eine Sitzung, von wo aus das auch ausgel\u00f6st wurde. */
    public void close(String sessionId) {
        // remove rather than get: a second close for the same id, for example from
        // afterConnectionClosed after the node already reported the end, finds no bridge and
        // returns.
        Bridge bridge = bridges.remove(sessionId);
        if (bridge == null) {
            return;
        }
        // A failed close command is only logged, so the audit entry below is still written.
        try {
            registry.send(bridge.serverId, ServerMessage.newBuilder()
                    .setTerminal(TerminalCommand.newBuilder()
                            .setSessionId(sessionId)
                            .setClose(true))
                    .build());
        } catch (RuntimeException e) {
            log.debug("Terminal-Sitzung {} liess sich nicht sauber schliessen: {}", sessionId, e.getMessage());
        }
        audit.record(bridge.userId, bridge.username, "TERMINAL_CLOSE", "subscription",
                String.valueOf(bridge.subscriptionId), "OK",
                "Dauer " + Duration.between(bridge.startedAt, Instant.now()).toSeconds() + " s");
    }

    // ------------------------------------------------------------------
    // Knoten -> Benutzer
    // ------------------------------------------------------------------
    /** Wird aufgerufen, sobald eine Ausgabe des Knotens eintrifft. */
    public void onOutput(TerminalOutput out) {
        Bridge bridge = bridges.get(out.getSessionId());
        if (bridge == null) {
            return; // die Sitzung wurde bereits geschlossen
        }
        // Data goes out before the closed notice, so the final output reaches the browser ahead of
        // the closing message.
        if (!out.getData().isEmpty()) {
            bridge.sink.accept(out.getData().toByteArray(), null);
        }
        if (out.getClosed()) {
            if (bridges.remove(out.getSessionId()) == null) {
                return; // close() hat die Sitzung bereits beendet
            }
            // Prefers the node's error message; otherwise exit code 0, for example, gives "Die
            // Sitzung wurde beendet (Rücksprungwert 0).".
            String reason = out.hasError()
                    ? out.getError().getMessage()
                    : "Die Sitzung wurde beendet (R\u00fccksprungwert " + out.getExitCode() + ").";
            // An empty byte array plus a reason tells the sink the session is over; the handler's
            // deliver skips the empty data and closes the socket.
            bridge.sink.accept(new byte[0], reason);
            audit.record(bridge.userId, bridge.username, "TERMINAL_CLOSE", "subscription",
                    String.valueOf(bridge.subscriptionId), "OK", reason);
        }
    }

    // ------------------------------------------------------------------
    // Protokoll der Befehle
    // ------------------------------------------------------------------
    private void recordInput(Bridge bridge, String sessionId, byte[] data) {
        // Trace for the bytes 'l','s',0x7f,'s','\r': pending becomes "l", "ls", "l", "ls", then on
        // CR "ls" is audited and pending cleared. CR and LF both end a line, so CR LF yields one
        // entry, the empty second line being skipped.
        for (byte b : data) {
            if (b == '\r' || b == '\n') {
                String line = bridge.pending.toString().trim();
                bridge.pending.setLength(0);
                if (!line.isEmpty()) {
                    // A 600-char line is stored as its first 500 chars plus " ..."; since pending
                    // never exceeds 1000 chars, longer lines are already cut there.
                    audit.record(bridge.userId, bridge.username, "TERMINAL_COMMAND", "subscription",
                            String.valueOf(bridge.subscriptionId), "OK",
                            line.length() > MAX_RECORDED_LINE ? line.substring(0, MAX_RECORDED_LINE) + " ..." : line);
                }
            } else if (b == 0x7f || b == 0x08) {
                // Backspace and DEL remove the last buffered char; on an empty buffer they do
                // nothing.
                if (bridge.pending.length() > 0) {
                    bridge.pending.setLength(bridge.pending.length() - 1);
                }
            } else if (b >= 0x20 && bridge.pending.length() < 1000) {
                // Java bytes are signed, so bytes 0x80 and above are negative and fail the >= 0x20
                // test; only printable ASCII gets here, and other control bytes such as tab are
                // dropped.
                bridge.pending.append(new String(new byte[]{b}, StandardCharsets.UTF_8));
            }
        }
    }
}
