/*
 * Read access shared by the FtpUser message and its builder, so code can inspect a user record
 * from either one; every text field is also offered as raw UTF-8 bytes.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface FtpUserOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.FtpUser)
    MessageOrBuilder {

  long getId();

  String getUsername();

  ByteString
      getUsernameBytes();

  String getPasswordHash();

  ByteString
      getPasswordHashBytes();

  String getHomeSubpath();

  ByteString
      getHomeSubpathBytes();

  boolean getEnabled();

  String getVhostHostname();

  ByteString
      getVhostHostnameBytes();
}
