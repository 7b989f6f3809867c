/*
 * Declares the read accessors shared by the WildflyVersuch message and its Builder, so code can
 * read at, art, ursache and detail from either one without building. hasAt reports whether the
 * Timestamp is present, since getAt returns a default Timestamp rather than null when it is
 * absent. Each string is available both as a String and as UTF-8 bytes.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

public interface WildflyVersuchOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.WildflyVersuch)
    MessageOrBuilder {

  /**
   * <code>.google.protobuf.Timestamp at = 1;</code>
   * @return Whether the at field is set.
   */
  boolean hasAt();
  /**
   * <code>.google.protobuf.Timestamp at = 1;</code>
   * @return The at.
   */
  Timestamp getAt();
  /**
   * <code>.google.protobuf.Timestamp at = 1;</code>
   */
  TimestampOrBuilder getAtOrBuilder();

  /**
   * <code>string art = 2;</code>
   * @return The art.
   */
  String getArt();
  /**
   * <code>string art = 2;</code>
   * @return The bytes for art.
   */
  ByteString
      getArtBytes();

  /**
   * <code>string ursache = 3;</code>
   * @return The ursache.
   */
  String getUrsache();
  /**
   * <code>string ursache = 3;</code>
   * @return The bytes for ursache.
   */
  ByteString
      getUrsacheBytes();

  /**
   * <code>string detail = 4;</code>
   * @return The detail.
   */
  String getDetail();
  /**
   * <code>string detail = 4;</code>
   * @return The bytes for detail.
   */
  ByteString
      getDetailBytes();
}
