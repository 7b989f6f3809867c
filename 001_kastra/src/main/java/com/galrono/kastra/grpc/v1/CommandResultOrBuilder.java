/*
 * Read accessors for a command's final result: its command id, a success flag, an optional error,
 * an optional apply result, an opaque payload and an optional finish time. The three message-typed
 * fields have has-methods because their presence is tracked, unlike the string, bool and bytes
 * fields. Each also has an OrBuilder getter for reading through either a built message or a
 * builder.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

/**
 * Error in getError is the kastra.v1.Error message named in its field comment; a class in this
 * package takes precedence over java.lang.Error in name lookup.
 */
public interface CommandResultOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.CommandResult)
    MessageOrBuilder {

  /**
   * <code>string command_id = 1;</code>
   * @return The commandId.
   */
  String getCommandId();
  /**
   * <code>string command_id = 1;</code>
   * @return The bytes for commandId.
   */
  ByteString
      getCommandIdBytes();

  /**
   * <code>bool success = 2;</code>
   * @return The success.
   */
  boolean getSuccess();

  /**
   * <code>.kastra.v1.Error error = 3;</code>
   * @return Whether the error field is set.
   */
  boolean hasError();
  /**
   * <code>.kastra.v1.Error error = 3;</code>
   * @return The error.
   */
  Error getError();
  /**
   * <code>.kastra.v1.Error error = 3;</code>
   */
  ErrorOrBuilder getErrorOrBuilder();

  /**
   * <code>.kastra.v1.ApplyResult apply = 4;</code>
   * @return Whether the apply field is set.
   */
  boolean hasApply();
  /**
   * <code>.kastra.v1.ApplyResult apply = 4;</code>
   * @return The apply.
   */
  ApplyResult getApply();
  /**
   * <code>.kastra.v1.ApplyResult apply = 4;</code>
   */
  ApplyResultOrBuilder getApplyOrBuilder();

  /**
   * <pre>
   * Payload opaque : bytes bruts.
   * </pre>
   *
   * <code>bytes payload = 5;</code>
   * @return The payload.
   */
  ByteString getPayload();

  /**
   * <pre>
   * Date de fin d'exécution.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp finished_at = 6;</code>
   * @return Whether the finishedAt field is set.
   */
  boolean hasFinishedAt();
  /**
   * <pre>
   * Date de fin d'exécution.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp finished_at = 6;</code>
   * @return The finishedAt.
   */
  Timestamp getFinishedAt();
  /**
   * <pre>
   * Date de fin d'exécution.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp finished_at = 6;</code>
   */
  TimestampOrBuilder getFinishedAtOrBuilder();
}
