/*
 * Read-only accessors for the kastra.v1.SshKey message, which a message and its builder can share.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Every string field has two getters: one returning the decoded String and one returning the raw
 * UTF-8 ByteString. The int32 and bool fields have no presence check, so when unset they read as 0
 * or false and cannot be told apart from an explicit value. Only last_used has hasLastUsed to tell
 * whether it is present, and getLastUsedOrBuilder lets a caller read it without building. The
 * repeated options strings are read as a list, by count, or by an index from 0 to
 * getOptionsCount() minus 1.
 */
public interface SshKeyOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.SshKey)
    MessageOrBuilder {

  /**
   * <code>string key_type = 1;</code>
   * @return The keyType.
   */
  java.lang.String getKeyType();
  /**
   * <code>string key_type = 1;</code>
   * @return The bytes for keyType.
   */
  com.google.protobuf.ByteString
      getKeyTypeBytes();

  /**
   * <code>int32 bits = 2;</code>
   * @return The bits.
   */
  int getBits();

  /**
   * <code>string fingerprint_sha256 = 3;</code>
   * @return The fingerprintSha256.
   */
  java.lang.String getFingerprintSha256();
  /**
   * <code>string fingerprint_sha256 = 3;</code>
   * @return The bytes for fingerprintSha256.
   */
  com.google.protobuf.ByteString
      getFingerprintSha256Bytes();

  /**
   * <code>string comment = 4;</code>
   * @return The comment.
   */
  java.lang.String getComment();
  /**
   * <code>string comment = 4;</code>
   * @return The bytes for comment.
   */
  com.google.protobuf.ByteString
      getCommentBytes();

  /**
   * <code>string file = 5;</code>
   * @return The file.
   */
  java.lang.String getFile();
  /**
   * <code>string file = 5;</code>
   * @return The bytes for file.
   */
  com.google.protobuf.ByteString
      getFileBytes();

  /**
   * <code>bool ever_used = 6;</code>
   * @return The everUsed.
   */
  boolean getEverUsed();

  /**
   * <pre>
   * letzte Nutzung
   * </pre>
   *
   * <code>.google.protobuf.Timestamp last_used = 7;</code>
   * @return Whether the lastUsed field is set.
   */
  boolean hasLastUsed();
  /**
   * <pre>
   * letzte Nutzung
   * </pre>
   *
   * <code>.google.protobuf.Timestamp last_used = 7;</code>
   * @return The lastUsed.
   */
  com.google.protobuf.Timestamp getLastUsed();
  /**
   * <pre>
   * letzte Nutzung
   * </pre>
   *
   * <code>.google.protobuf.Timestamp last_used = 7;</code>
   */
  com.google.protobuf.TimestampOrBuilder getLastUsedOrBuilder();

  /**
   * <code>string last_source_ip = 8;</code>
   * @return The lastSourceIp.
   */
  java.lang.String getLastSourceIp();
  /**
   * <code>string last_source_ip = 8;</code>
   * @return The bytes for lastSourceIp.
   */
  com.google.protobuf.ByteString
      getLastSourceIpBytes();

  /**
   * <code>int32 logins_30d = 9;</code>
   * @return The logins30D.
   */
  int getLogins30D();

  /**
   * <code>repeated string options = 10;</code>
   * @return A list containing the options.
   */
  java.util.List<java.lang.String>
      getOptionsList();
  /**
   * <code>repeated string options = 10;</code>
   * @return The count of options.
   */
  int getOptionsCount();
  /**
   * <code>repeated string options = 10;</code>
   * @param index The index of the element to return.
   * @return The options at the given index.
   */
  java.lang.String getOptions(int index);
  /**
   * <code>repeated string options = 10;</code>
   * @param index The index of the value to return.
   * @return The bytes of the options at the given index.
   */
  com.google.protobuf.ByteString
      getOptionsBytes(int index);
}
