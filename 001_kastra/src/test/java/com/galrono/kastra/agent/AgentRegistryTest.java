/*
 * Wie Antworten des Agents ihre Aufrufer erreichen (AgentRegistry ohne Spring): ein neuer Strom
 * ersetzt den alten, nur der eigene Strom meldet sich ab und lässt dabei die wartenden Kommandos
 * seines Nodes mit AGENT_OFFLINE enden, Trennen bricht mit PERMISSION_DENIED ab, Log-Abschnitte
 * eines fremden Nodes werden verworfen, ohne Antwort gibt es AGENT_TIMEOUT, und unbekannte
 * Fehlercodes des Agents werden zu INTERNAL_ERROR.
 */
package com.galrono.kastra.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.ServerMessage;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * AgentRegistry is built directly, without Spring. With JUnit's default lifecycle each test method
 * gets a new instance, so each test also gets a fresh registry.
 */
class AgentRegistryTest {

    /** Ein Strom, der festhält, was mit ihm geschah. */
    private static final class Strom implements StreamObserver<ServerMessage> {
        final List<ServerMessage> gesendet = new ArrayList<>();
        Throwable fehler;
        boolean beendet;

        @Override public void onNext(ServerMessage m) { gesendet.add(m); }
        @Override public void onError(Throwable t) { fehler = t; }
        @Override public void onCompleted() { beendet = true; }
    }

    private final AgentRegistry registry = new AgentRegistry();

    @Test
    void neuerStromErsetztDenAltenUndNurDerEigeneMeldetSichAb() {
        Strom alt = new Strom();
        Strom neu = new Strom();
        // A second register for the same server id 7 completes the first stream, and connection()
        // then reports the newer stream's version "2".
        registry.register(7, alt, "1");
        registry.register(7, neu, "2");
        assertTrue(alt.beendet);
        assertEquals("2", registry.connection(7).orElseThrow().agentVersion());

        var wartend = registry.expect(7, "k1");
        // Unregistering with the replaced stream returns false. The node stays online and its
        // waiting command stays open.
        assertFalse(registry.unregister(7, alt));
        assertTrue(registry.isOnline(7L) && !wartend.isDone());

        registry.send(7, ServerMessage.getDefaultInstance());
        assertEquals(1, neu.gesendet.size());

        // This command waits on node 8, so it must survive node 7 going away.
        var fremd = registry.expect(8, "k2");
        assertTrue(registry.unregister(7, neu));
        assertFalse(registry.isOnline(7L));
        // Once the current stream unregisters, the command still waiting on node 7 ends with
        // AGENT_OFFLINE rather than waiting for the timeout.
        var e = assertThrows(KastraException.class, () -> registry.await("k1", wartend, 1));
        assertEquals(ErrorCode.AGENT_OFFLINE, e.code());
        assertFalse(fremd.isDone());
        assertEquals(Set.of(), registry.onlineServerIds());
        assertEquals(ErrorCode.AGENT_OFFLINE,
                assertThrows(KastraException.class, () -> registry.send(7, ServerMessage.getDefaultInstance())).code());
    }

    @Test
    void trennenBrichtDenStromMitGrundAb() {
        Strom s = new Strom();
        registry.register(3, s, "1");
        // trennen returns true only while a stream is registered. The stream receives an error
        // with PERMISSION_DENIED and the given text as its description. Calling it again returns
        // false because the connection is gone.
        assertTrue(registry.trennen(3, "Dieser Node ist stillgelegt."));
        assertEquals(Status.Code.PERMISSION_DENIED, Status.fromThrowable(s.fehler).getCode());
        assertEquals("Dieser Node ist stillgelegt.", Status.fromThrowable(s.fehler).getDescription());
        assertFalse(registry.trennen(3, "nochmal"));
    }

    @Test
    void ergebnisseNachKennungUndTimeoutOhneAntwort() {
        var f = registry.expect(1, "k");
        CommandResult r = CommandResult.newBuilder().setCommandId("k").setSuccess(true).build();
        // Results are matched by command id, so a result for "anders" leaves the future for "k"
        // open.
        registry.complete(CommandResult.newBuilder().setCommandId("anders").build());
        assertFalse(f.isDone());
        registry.complete(r);
        assertSame(r, registry.await("k", f, 1));

        // With no result, await raises AGENT_TIMEOUT. A result that arrives afterwards does not
        // complete the future any more, as the last assertion shows.
        var nie = registry.expect(1, "still");
        assertEquals(ErrorCode.AGENT_TIMEOUT,
                assertThrows(KastraException.class, () -> registry.await("still", nie, 1)).code());
        registry.complete(CommandResult.newBuilder().setCommandId("still").build());
        assertFalse(nie.isDone());
    }

    @Test
    void logAbschnitteNurVomEigenenNode() {
        List<LogChunk> angekommen = new ArrayList<>();
        registry.subscribeLog("abo", 5, angekommen::add);
        // The chunk for subscription "abo" comes from node 6 while the subscription belongs to
        // node 5, so it is dropped.
        registry.dispatchLog(LogChunk.newBuilder().setSubscriptionId("abo").build(), 6);
        assertTrue(angekommen.isEmpty());
        registry.dispatchLog(LogChunk.newBuilder().setSubscriptionId("abo").build(), 5);
        // Ohne Abo-Kennung zählt die Kommando-Kennung.
        registry.subscribeLog("cmd-1", 5, angekommen::add);
        registry.dispatchLog(LogChunk.newBuilder().setCommandId("cmd-1").build(), 5);
        assertEquals(2, angekommen.size());
        // After unsubscribing, further chunks for "abo" are not delivered and the count stays at
        // 2.
        registry.unsubscribeLog("abo");
        registry.dispatchLog(LogChunk.newBuilder().setSubscriptionId("abo").build(), 5);
        assertEquals(2, angekommen.size());
    }

    @Test
    void fehlercodesDesAgentsNachNamen() {
        // The agent's code must match a constant name exactly, including case; a lowercase or
        // unknown name maps to INTERNAL_ERROR.
        assertEquals(ErrorCode.FILE_PATH_OUTSIDE_HOME, ApplyExecutor.codeOf("FILE_PATH_OUTSIDE_HOME"));
        assertEquals(ErrorCode.INTERNAL_ERROR, ApplyExecutor.codeOf("file_path_outside_home"));
        assertEquals(ErrorCode.INTERNAL_ERROR, ApplyExecutor.codeOf("GIBT_ES_NICHT"));
    }
}
