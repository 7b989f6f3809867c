/*
 * Read-only view of the route fields shared by VhostRoute and VhostRoute.Builder, so callers can
 * read a finished message or one still being built. Each string field has both a String getter and
 * a ByteString getter.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * The enum field has two getters: getTarget maps numbers it does not recognize to UNRECOGNIZED,
 * while getTargetValue returns the number as received.
 */
public interface VhostRouteOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.VhostRoute)
    MessageOrBuilder {

  /**
   * <code>string context = 1;</code>
   * @return The context.
   */
  String getContext();
  /**
   * <code>string context = 1;</code>
   * @return The bytes for context.
   */
  ByteString
      getContextBytes();

  /**
   * <code>.kastra.v1.RouteTarget target = 2;</code>
   * @return The enum numeric value on the wire for target.
   */
  int getTargetValue();
  /**
   * <code>.kastra.v1.RouteTarget target = 2;</code>
   * @return The target.
   */
  RouteTarget getTarget();

  /**
   * <code>int32 port = 3;</code>
   * @return The port.
   */
  int getPort();

  /**
   * <code>string upstream = 4;</code>
   * @return The upstream.
   */
  String getUpstream();
  /**
   * <code>string upstream = 4;</code>
   * @return The bytes for upstream.
   */
  ByteString
      getUpstreamBytes();

  /**
   * <code>bool strip_prefix = 5;</code>
   * @return The stripPrefix.
   */
  boolean getStripPrefix();

  /**
   * <code>bool websocket = 6;</code>
   * @return The websocket.
   */
  boolean getWebsocket();

  /**
   * <code>int32 read_timeout_seconds = 7;</code>
   * @return The readTimeoutSeconds.
   */
  int getReadTimeoutSeconds();
}
