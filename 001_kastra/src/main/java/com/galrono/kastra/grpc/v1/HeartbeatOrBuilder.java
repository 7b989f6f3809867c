/*
 * Read access shared by the Heartbeat message and its builder: a send timestamp, load averages,
 * CPU ratios, memory, swap and disk byte counts, a service status map and optional nested data.
 * Callers can read a heartbeat still being filled in a builder without building it first.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

import java.util.Map;

public interface HeartbeatOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.Heartbeat)
    MessageOrBuilder {

  /**
   * The has-methods report whether sentAt, oomKills and wildflyWache were set, apart from their
   * values.
   */
  boolean hasSentAt();

  Timestamp getSentAt();

  TimestampOrBuilder getSentAtOrBuilder();

  double getLoad1();

  long getMemoryTotalBytes();

  long getMemoryAvailableBytes();

  long getDiskTotalBytes();

  long getDiskFreeBytes();

  int getServiceStatusCount();

  /**
   * The string-to-string service status map is read through count, contains, whole-map and per-key
   * lookups; getServiceStatus is the deprecated alias of getServiceStatusMap.
   */
  boolean containsServiceStatus(
      String key);
  /**
   * Use {@link #getServiceStatusMap()} instead.
   */
  @Deprecated
  Map<String, String>
  getServiceStatus();

  Map<String, String>
  getServiceStatusMap();

  /* nullable */
String getServiceStatusOrDefault(
      String key,
      /* nullable */
String defaultValue);

  String getServiceStatusOrThrow(
      String key);

  double getLoad5();

  double getLoad15();

  double getCpuBusyRatio();

  double getCpuIowaitRatio();

  double getCpuStealRatio();

  long getSwapTotalBytes();

  long getSwapFreeBytes();

  boolean hasOomKills();

  long getOomKills();

  String getOomLetzte();

  ByteString
      getOomLetzteBytes();

  boolean hasWildflyWache();

  WildflyWache getWildflyWache();

  WildflyWacheOrBuilder getWildflyWacheOrBuilder();
}
