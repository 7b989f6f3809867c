/*
 * Read access shared by the Hello message and its Builder, so code can read the server id, agent
 * version, optional NodeFacts and applied generation from either without building. Unset values
 * read as 0, an empty string or the NodeFacts default instance.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * hasFacts is the only presence check; scalar fields cannot be told apart from their defaults.
 */
public interface HelloOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.Hello)
    MessageOrBuilder {

  /**
   * <code>int64 server_id = 1;</code>
   * @return The serverId.
   */
  long getServerId();

  /**
   * <code>string agent_version = 2;</code>
   * @return The agentVersion.
   */
  String getAgentVersion();
  /**
   * <code>string agent_version = 2;</code>
   * @return The bytes for agentVersion.
   */
  ByteString
      getAgentVersionBytes();

  /**
   * <code>.kastra.v1.NodeFacts facts = 3;</code>
   * @return Whether the facts field is set.
   */
  boolean hasFacts();
  /**
   * <code>.kastra.v1.NodeFacts facts = 3;</code>
   * @return The facts.
   */
  NodeFacts getFacts();
  /**
   * <code>.kastra.v1.NodeFacts facts = 3;</code>
   */
  NodeFactsOrBuilder getFactsOrBuilder();

  /**
   * <code>int64 applied_generation = 4;</code>
   * @return The appliedGeneration.
   */
  long getAppliedGeneration();
}
