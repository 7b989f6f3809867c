/*
 * Read-only view of the greylist, junk and reject doubles, implemented by both Spamfilter and its
 * Builder, so code can read either one without building.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.MessageOrBuilder;

public interface SpamfilterOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.Spamfilter)
    MessageOrBuilder {

  /**
   * <code>double greylist = 1;</code>
   * @return The greylist.
   */
  double getGreylist();

  /**
   * <code>double junk = 2;</code>
   * @return The junk.
   */
  double getJunk();

  /**
   * <code>double reject = 3;</code>
   * @return The reject.
   */
  double getReject();
}
