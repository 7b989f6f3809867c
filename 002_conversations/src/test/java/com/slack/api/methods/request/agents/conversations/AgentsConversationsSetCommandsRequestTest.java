/*
 * Checks that the builder keeps an unset shouldEscape null, distinct from an explicit false.
 */
package com.slack.api.methods.request.agents.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.slack.api.util.json.GsonFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

class AgentsConversationsSetCommandsRequestTest {

    @Test
    void unsetShouldEscapeStaysNullAndIsNotSent() {
        var unset = AgentsConversationsSetCommandsRequest.Command.builder().name("/a").build();
        var off = AgentsConversationsSetCommandsRequest.Command.builder().name("/b").shouldEscape(false).build();
        var request = AgentsConversationsSetCommandsRequest.builder()
                .token("t").channelId("C1").commands(List.of(unset, off)).build();

        assertNull(unset.getShouldEscape());
        assertEquals(Boolean.FALSE, off.getShouldEscape());
        assertEquals("{\"token\":\"t\",\"channel_id\":\"C1\",\"commands\":[{\"name\":\"/a\"},{\"name\":\"/b\",\"should_escape\":false}]}",
                GsonFactory.createSnakeCase().toJson(request));
    }
}
