/*
 * Die Terminal-Brücke ohne Spring: Eingaben gehen an den Node der Sitzung, ins Audit kommt je
 * fertig getippter Zeile ein Eintrag (Rücktaste berücksichtigt, CR LF als eine Zeile, lange
 * Zeilen gekürzt), und eine Sitzung endet genau einmal, ob der Node sie beendet oder der Browser.
 */
package com.galrono.kastra.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.grpc.v1.Error;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.grpc.v1.TerminalOutput;

import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TerminalServiceTest {

    /**
     * These three lists record what reaches the node, the audit log and the browser.
     */
    private final List<ServerMessage> anNode = new ArrayList<>();
    private final List<String> audit = new ArrayList<>();
    private final List<String> anBrowser = new ArrayList<>();
    private final TerminalService terminals;

    TerminalServiceTest() {
        AgentRegistry registry = new AgentRegistry();
        // Messages for node 4 land in anNode; errors and completion are ignored.
        registry.register(4, new StreamObserver<>() {
            @Override public void onNext(ServerMessage m) { anNode.add(m); }
            @Override public void onError(Throwable t) { }
            @Override public void onCompleted() { }
        }, "1");
        // The overridden record stores only "action targetId detail", so the parent's constructor
        // argument can be null.
        terminals = new TerminalService(registry, new AuditService(null) {
            @Override
            public void record(Long userId, String username, String action, String targetType, String targetId,
                               String result, String detail, String diff) {
                audit.add(action + " " + targetId + " " + detail);
            }
        });
        // Opens session s1 on node 4 for subscription 9 as user sub9; the callback records each
        // browser message as text "|" reason.
        terminals.open("s1", 4, 9, "sub9", "/var/www/vhosts/sub-9", 80, 24, 900, 1L, "admin",
                (bytes, grund) -> anBrowser.add(new String(bytes, StandardCharsets.UTF_8) + "|" + grund));
    }

    private void tippen(String text) {
        terminals.input("s1", text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void jedeFertigeZeileKommtInsAudit() {
        // The first message sent to the node is the open request with the user sub9.
        assertEquals("sub9", anNode.get(0).getTerminal().getOpen().getUser());
        tippen("lx");
        // DEL (0x7f) deletes the x from "lx", so the line audited is "ls -l"; CR LF ends one line
        // and the empty line after it gives no entry.
        tippen("\u007fs -l\r\n");
        tippen("\r\n");
        // 600 characters are cut to 500 followed by " ...".
        tippen("x".repeat(600) + "\r");
        // Input reaches the node unchanged, DEL included; index 2 because index 0 is the open and
        // index 1 is "lx".
        assertEquals("\u007fs -l\r\n", anNode.get(2).getTerminal().getInput().toStringUtf8());
        assertEquals(List.of("TERMINAL_OPEN 9 als sub9", "TERMINAL_COMMAND 9 ls -l",
                "TERMINAL_COMMAND 9 " + "x".repeat(500) + " ..."), audit);
    }

    @Test
    void dieSitzungEndetGenauEinmal() {
        // Output goes to the browser with a null reason; a close from the node sends empty bytes
        // with the error text as reason.
        terminals.onOutput(TerminalOutput.newBuilder().setSessionId("s1").setData(ByteString.copyFromUtf8("$ ")).build());
        terminals.onOutput(TerminalOutput.newBuilder().setSessionId("s1").setClosed(true)
                .setError(Error.newBuilder().setMessage("Shell weg")).build());
        // After the node has closed the session, close and further input send nothing, so anNode
        // holds only the open and one close is audited.
        terminals.close("s1");
        tippen("ls\r");
        assertEquals(List.of("$ |null", "|Shell weg"), anBrowser);
        assertEquals(1, audit.stream().filter(a -> a.startsWith("TERMINAL_CLOSE")).count());
        assertTrue(anNode.stream().noneMatch(m -> m.getTerminal().getClose()));
        assertEquals(1, anNode.size());
    }
}
