/*
 * Example: builds an AgentsConversationsSetCommandsRequest with a token, a channel and two commands,
 * and prints the body a caller would send, in the API's snake_case JSON (nulls left out).
 */
package example;

import com.slack.api.methods.request.agents.conversations.AgentsConversationsSetCommandsRequest;
import com.slack.api.methods.request.agents.conversations.AgentsConversationsSetCommandsRequest.Command;
import com.slack.api.util.json.GsonFactory;

import java.util.List;

public class SetCommandsExample {

    public static void main(String[] args) {
        AgentsConversationsSetCommandsRequest request = AgentsConversationsSetCommandsRequest.builder()
                .token("xoxb-example-token")
                .channelId("C0123456789")
                .commands(List.of(
                        Command.builder().name("/deploy").description("Deploy a branch").argumentHint("[branch]").build(),
                        Command.builder().name("/echo").description("Repeat the text").shouldEscape(true).build()))
                .build();
        System.out.println(GsonFactory.createSnakeCase().toJson(request));
    }
}
