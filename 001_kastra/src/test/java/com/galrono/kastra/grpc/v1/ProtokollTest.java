/*
 * Die vier Dateibeschreibungen des Agent-Protokolls laden (die eingebetteten Deskriptoren von State
 * und Ssh eingeschlossen), und eine Nachricht mit einem RunCommand übersteht den Weg durch Bytes.
 */
package com.galrono.kastra.grpc.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;

import org.junit.jupiter.api.Test;

/**
 * A plain unit test without a Spring context; it only touches the generated protobuf classes.
 */
class ProtokollTest {

    @Test
    void dateibeschreibungenLaden() {
        assertEquals("kastra/v1/common.proto", Common.getDescriptor().getName());
        assertEquals("kastra/v1/agent.proto", Agent.getDescriptor().getName());
        assertEquals("kastra/v1/state.proto", State.getDescriptor().getName());
        assertEquals("kastra/v1/ssh.proto", Ssh.getDescriptor().getName());
        // Building an empty NodeState must give the same hash as its default instance, which
        // forces the State message classes to initialise.
        assertEquals(NodeState.getDefaultInstance().hashCode(), NodeState.newBuilder().build().hashCode());
    }

    @Test
    void runCommandUebersteht() throws Exception {
        // The command sets every kind of field: a string id, an enum type, a map entry, raw
        // payload bytes and a number.
        ServerMessage m = ServerMessage.newBuilder().setRunCommand(RunCommand.newBuilder()
                .setCommandId("c-1").setType(CommandType.COMMAND_FILE_LIST).putArgs("path", "/home/a")
                .setPayload(ByteString.copyFromUtf8("{}")).setTimeoutSeconds(30)).build();
        // Serialising to bytes and parsing back must give an equal message with the same oneof
        // case.
        ServerMessage zurueck = ServerMessage.parseFrom(m.toByteArray());
        assertEquals(m, zurueck);
        assertEquals(ServerMessage.PayloadCase.RUN_COMMAND, zurueck.getPayloadCase());
        // getArgsOrThrow throws if the key is absent, so this also checks that the map entry
        // survived.
        assertEquals("/home/a", zurueck.getRunCommand().getArgsOrThrow("path"));
    }
}
