package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * One file's drift status.
 *
 * Protobuf type {@code kastra.v1.DriftItem}
 */
@SuppressWarnings("type.argument")
public interface DriftItemOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.DriftItem)
    MessageOrBuilder {

  /**
   * <code>string path = 1;</code>
   *
   * @return The path.
   */
  String getPath();
  /**
   * <code>string path = 1;</code>
   *
   * @return The bytes for path.
   */
  ByteString
      getPathBytes();

  /**
   * <code>string expected_sha256 = 2;</code>
   *
   * @return The expectedSha256.
   */
  String getExpectedSha256();
  /**
   * <code>string expected_sha256 = 2;</code>
   *
   * @return The bytes for expectedSha256.
   */
  ByteString
      getExpectedSha256Bytes();

  /**
   * <code>string actual_sha256 = 3;</code>
   *
   * @return The actualSha256.
   */
  String getActualSha256();
  /**
   * <code>string actual_sha256 = 3;</code>
   *
   * @return The bytes for actualSha256.
   */
  ByteString
      getActualSha256Bytes();

  /**
   * <code>string diff = 4;</code>
   *
   * @return The diff.
   */
  String getDiff();
  /**
   * <code>string diff = 4;</code>
   *
   * @return The bytes for diff.
   */
  ByteString
      getDiffBytes();

  /**
   * <code>bool missing = 5;</code>
   *
   * @return The missing.
   */
  boolean getMissing();

  /**
   * <code>bool unmanaged = 6;</code>
   *
   * @return The unmanaged.
   */
  boolean getUnmanaged();
}
