/*
 * Keeps three concurrent maps that link agent streams to the code waiting on them: node id to open
 * stream, command id to the future of a sent command, and subscription key to a log consumer.
 * AgentGrpcService registers and unregisters streams and feeds incoming results and log chunks in.
 * Callers call expect before send, because complete drops results that have no pending entry, and
 * then await; verwerfen drops a wait that is no longer needed. Unregistering a stream fails every
 * pending command of that node with AGENT_OFFLINE, so threads waiting in await return early
 * instead of reaching the timeout.
 */
package com.galrono.kastra.agent;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.ServerMessage;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Laufzeitzustand der Agent-Verbindungen.
 *
 * Hält außer den offenen gRPC-Strömen auch die Korrelations-Tabellen:
 *  - {@link #pending} trägt die Futures wartender Kommandos, die mit dem
 *    {@code CommandResult} des Agents komplettiert werden;
 *  - {@link #logSinks} verbindet Log-Abonnenten mit den vom Agent gepushten
 *    {@code LogChunk}s.
 */
@Component
public class AgentRegistry {

    private static final Logger log = LoggerFactory.getLogger(AgentRegistry.class);
    /**
     * Keyed by node id, so a node has at most one registered stream at a time.
     */
    private final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Keyed by command id alone, with no node in the key, so command ids must be unique across all
     * nodes.
     */
    private final Map<String, Wartend> pending = new ConcurrentHashMap<>();

    /**
     * Ein wartendes Kommando: Future UND der Node, an den es geschickt wurde. Wird der
     * Strom dieses Nodes getrennt, ist das Ergebnis nicht mehr zu erwarten.
     */
    private record Wartend(long serverId, CompletableFuture<CommandResult> future) {}
    /**
     * The key is either a subscription id or a command id, matching the fallback in dispatchLog.
     */
    private final Map<String, LogSink> logSinks = new ConcurrentHashMap<>();

    public record Connection(long serverId,
                             StreamObserver<ServerMessage> out,
                             String agentVersion) {}

    // === Verbindungen ==============================================================

    public void register(long serverId, StreamObserver<ServerMessage> out, String agentVersion) {
        // put swaps the stream atomically. The old stream's own teardown later calls unregister
        // with its own observer, which no longer matches and therefore changes nothing.
        Connection previous = connections.put(serverId,
                new Connection(serverId, out, agentVersion));
        if (previous != null) {
            // Reconnect während der alte Strom noch nicht aufgeräumt ist: alten
            // Strom abschließen, neue Verbindung hat Vorrang.
            log.info("Agent {} verbindet erneut, alter Stream wird verworfen", serverId);
            // Exceptions from closing an already broken old stream are ignored, so that the new
            // registration stands.
            try { synchronized (previous.out()) { previous.out().onCompleted(); } } catch (RuntimeException ignored) { }
        }
        log.info("Agent {} verbunden (Version {})", serverId, agentVersion);
    }

    /**
     * Entfernt nur DIESEN Strom, nicht blind den Eintrag: ist inzwischen ein neuerer
     * Strom desselben Nodes registriert, bleibt er unangetastet. Wird der Strom
     * entfernt, schlagen die wartenden Kommandos dieses Nodes mit AGENT_OFFLINE fehl.
     *
     * @return ob dieser Strom tatsächlich abgemeldet wurde. false, wenn ein neuerer Strom
     *         des Nodes registriert ist – der Aufrufer darf dann weder Status noch Routing
     *         anfassen.
     */
    public boolean unregister(long serverId, StreamObserver<ServerMessage> out) {
        AtomicBoolean entfernt = new AtomicBoolean(false);
        // computeIfPresent runs atomically per key, so the identity check and the removal cannot
        // interleave with a register call for the same node.
        connections.computeIfPresent(serverId, (id, c) -> {
            // Streams are compared by reference, because only the exact observer that was
            // registered may remove the entry.
            if (c.out() == out) {
                entfernt.set(true);
                return null;
            }
            return c; // neue Verbindung bereits registriert
        });
        if (!entfernt.get()) {
            log.debug("Alter Strom von Agent {} beendet, die neue Verbindung bleibt", serverId);
            return false;
        }
        // Every pending command is scanned, and only those sent to this node are failed and
        // removed.
        pending.entrySet().removeIf(e -> {
            if (e.getValue().serverId() != serverId) {
                return false; // Kommando eines anderen Nodes – bleibt
            }
            e.getValue().future().completeExceptionally(
                    KastraException.of(ErrorCode.AGENT_OFFLINE)
                            .hint("Der Node hat die Verbindung getrennt, während das Kommando lief. "
                                    + "Prüfe, ob kastra-agent läuft: systemctl status kastra-agent"));
            return true;
        });
        log.info("Agent {} getrennt", serverId);
        return true;
    }

    /**
     * Meldet den offenen Strom eines Nodes ab und bricht ihn mit PERMISSION_DENIED ab;
     * der Grund reist als Statustext zum Agent.
     *
     * @return ob ein Strom offen war und abgemeldet wurde
     */
    public boolean trennen(long serverId, String grund) {
        Connection c = connections.get(serverId);
        // unregister is called with the stream fetched just above. If register replaced it in the
        // meantime, the identities differ and false is returned without touching anything.
        if (c == null || !unregister(serverId, c.out())) {
            return false;
        }
        try {
            // StreamObserver ist nicht threadsicher – Zugriffe auf den Strom serialisieren.
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (c.out()) {
                // The stream is already unregistered at this point, so no further send can find
                // it. The lock is the same monitor that send uses.
                c.out().onError(Status.PERMISSION_DENIED.withDescription(grund).asRuntimeException());
            }
        } catch (RuntimeException e) {
            // Der Strom war bereits geschlossen.
            log.debug("Strom von Agent {} war beim Trennen schon geschlossen", serverId);
        }
        return true;
    }

    public boolean isOnline(Long serverId) {
        return serverId != null && connections.containsKey(serverId);
    }

    /** Momentaufnahme der Kennungen aller gerade verbundenen Nodes. */
    public Set<Long> onlineServerIds() {
        // A copy is returned, so callers can iterate it while nodes connect and disconnect.
        return Set.copyOf(connections.keySet());
    }

    public Optional<Connection> connection(long serverId) {
        return Optional.ofNullable(connections.get(serverId));
    }

    // === Befehle ===================================================================

    /** Sendet eine Nachricht an den Agent; synchron, aber serialisiert pro Stream. */
    public void send(long serverId, ServerMessage msg) {
        Connection c = connections.get(serverId);
        if (c == null) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE)
                    .hint("Prüfe, ob kastra-agent auf dem Node läuft: systemctl status kastra-agent");
        }
        // StreamObserver ist nicht threadsicher => synchronisieren.
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (c.out()) {
            // Locking on the observer object itself serialises concurrent senders and trennen on
            // one stream, while different nodes do not block each other.
            c.out().onNext(msg);
        }
    }

    /**
     * Meldet ein Kommando an: die Future wird komplettiert, wenn ein
     * {@code CommandResult} mit passender {@code command_id} vom Agent kommt.
     */
    public CompletableFuture<CommandResult> expect(long serverId, String commandId) {
        CompletableFuture<CommandResult> f = new CompletableFuture<>();
        // Registering the same command id again replaces the earlier entry.
        pending.put(commandId, new Wartend(serverId, f));
        return f;
    }

    /** Räumt das Warten für ein Kommando auf, das nicht mehr verfolgt wird. */
    public void verwerfen(String commandId) {
        pending.remove(commandId);
    }

    /** Aufgerufen, wenn ein Ergebnis vom Agent eintrifft. */
    public void complete(CommandResult result) {
        // The entry is removed before completing, so a duplicate result for the same id is only
        // logged.
        Wartend w = pending.remove(result.getCommandId());
        if (w != null) {
            w.future().complete(result);
        } else {
            log.debug("Ergebnis fuer unbekanntes Kommando {}", result.getCommandId());
        }
    }

    /**
     * Wartet blockierend auf das Ergebnis eines Kommandos und räumt bei Fehlern die
     * Tabelle auf.
     *
     * @throws KastraException AGENT_OFFLINE (Verbindung beim Warten weggebrochen),
     *                         AGENT_TIMEOUT (keine Antwort in der Frist) oder
     *                         INTERNAL_ERROR.
     */
    public CommandResult await(String commandId, CompletableFuture<CommandResult> future, int timeoutSeconds) {
        try {
            // Example: with timeoutSeconds 30 the caller waits at most 30 seconds. On success
            // complete() has already removed the entry, and each failure path below removes it as
            // well.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            pending.remove(commandId);
            throw KastraException.of(ErrorCode.AGENT_TIMEOUT)
                    .hint("Der Node hat innerhalb von " + timeoutSeconds + " Sekunden nicht geantwortet. "
                            + "Prüfe die Agent-Logs.");
        } catch (ExecutionException e) {
            pending.remove(commandId);
            // The AGENT_OFFLINE set by unregister arrives here wrapped in an ExecutionException
            // and is rethrown unchanged.
            if (e.getCause() instanceof KastraException k) {
                throw k;
            }
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Die Antwort des Nodes konnte nicht verarbeitet werden.")
                    .detail(String.valueOf(e.getCause())).cause(e);
        } catch (Exception e) {
            // This catch covers interruption and cancellation of the future, both of which are
            // reported as INTERNAL_ERROR.
            pending.remove(commandId);
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Die Antwort des Nodes konnte nicht verarbeitet werden.")
                    .detail(e.getMessage()).cause(e);
        }
    }

    // === Log-Streaming =============================================================

    private record LogSink(long serverId, Consumer<LogChunk> sink) {}

    /** Registriert eine Senke, die die {@code LogChunk}s eines Nodes unter dem Schlüssel empfängt. */
    public void subscribeLog(String key, long serverId, Consumer<LogChunk> sink) {
        // Subscribing under an existing key replaces the earlier sink.
        logSinks.put(key, new LogSink(serverId, sink));
    }

    public void unsubscribeLog(String key) {
        logSinks.remove(key);
    }

    /**
     * Leitet einen Log-Abschnitt an die passende Senke weiter. Kommt er von einem
     * anderen Node als dem, dem die Senke gehört, wird er verworfen.
     */
    public void dispatchLog(LogChunk chunk, long absenderServerId) {
        // An empty subscription id falls back to the command id, so the output of a command
        // reaches a sink subscribed under that command id.
        String key = chunk.getSubscriptionId().isEmpty()
                ? chunk.getCommandId() : chunk.getSubscriptionId();
        LogSink sink = logSinks.get(key);
        if (sink == null) {
            return;
        }
        // Example: a sink owned by node 7 receives chunks only from node 7's stream; the same key
        // arriving from node 9 is dropped.
        if (sink.serverId() != absenderServerId) {
            log.warn("Node {} schickt einen Log-Abschnitt fuer die Senke {}, die Node {} "
                            + "gehoert - verworfen", absenderServerId, key, sink.serverId());
            return;
        }
        // The consumer runs on the calling stream's thread. An exception it throws reaches
        // connect's onNext, which logs it and keeps the stream open.
        sink.sink().accept(chunk);
    }
}
