package com.slack.api.methods.request.agents.conversations;

import com.slack.api.methods.SlackApiRequest;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Registers slash commands for a conversation.
 */
@Data
@Builder
public class AgentsConversationsSetCommandsRequest implements SlackApiRequest {
    private String token;
    /**
     * Conversation ID of where to register the commands
     */
    private String channelId;
    /**
     * List of commands to register
     */
    private List<Command> commands;

    @Builder
    @Data
    public static class Command {
        private String name;
        private String description;
        private String argumentHint;
        /**
         * Boxed, so it stays null when the builder never sets it, distinct from an explicit false.
         */
        private Boolean shouldEscape;
    }
}
