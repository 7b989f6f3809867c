/*
 * Read-only view shared by CommandProgress and its Builder, so code can read the command id, step
 * counters, byte counters and current-step label from either. Each string field has two getters, a
 * decoded String and a UTF-8 ByteString; in the shown implementations, calling one caches that
 * form in place of the other.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Extends MessageOrBuilder, so descriptor and reflective field access are also available through
 * this type.
 */
public interface CommandProgressOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.CommandProgress)
    MessageOrBuilder {

  /**
   * <pre>
   * Correspond au `command_id` de la `Command` à l'origine du stream.
   * </pre>
   *
   * <code>string command_id = 1;</code>
   * @return The commandId.
   */
  String getCommandId();
  /**
   * <pre>
   * Correspond au `command_id` de la `Command` à l'origine du stream.
   * </pre>
   *
   * <code>string command_id = 1;</code>
   * @return The bytes for commandId.
   */
  ByteString
      getCommandIdBytes();

  /**
   * <pre>
   * Étapes terminées et étapes totales connues (si déterminables).
   * </pre>
   *
   * <code>int64 done = 2;</code>
   * @return The done.
   */
  long getDone();

  /**
   * <code>int64 total = 3;</code>
   * @return The total.
   */
  long getTotal();

  /**
   * <pre>
   * Octets reçus et octets totaux connus.
   * </pre>
   *
   * <code>int64 bytes_done = 4;</code>
   * @return The bytesDone.
   */
  long getBytesDone();

  /**
   * <code>int64 bytes_total = 5;</code>
   * @return The bytesTotal.
   */
  long getBytesTotal();

  /**
   * <pre>
   * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
   * </pre>
   *
   * <code>string current = 6;</code>
   * @return The current.
   */
  String getCurrent();
  /**
   * <pre>
   * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
   * </pre>
   *
   * <code>string current = 6;</code>
   * @return The bytes for current.
   */
  ByteString
      getCurrentBytes();
}
