/*
 * Read-only accessors for the kastra.v1.SshOverview message: a repeated list of SshUser entries, a
 * string-to-string effective_config map, a verbose flag, a warning string and an int32
 * zeitraum_tage.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.MessageOrBuilder;

/**
 * The users field can be read as built SshUser values or as OrBuilder views, so nested builders
 * can be inspected without building them. The map getters cover a count, a key check, a lookup
 * with a caller-supplied default that may be null, and a lookup that throws when the key is
 * absent. getEffectiveConfig is deprecated and returns the same map as getEffectiveConfigMap. The
 * unset scalars read as false, an empty string and 0.
 */
public interface SshOverviewOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.SshOverview)
    MessageOrBuilder {

  /**
   * <code>repeated .kastra.v1.SshUser users = 1;</code>
   */
  java.util.List<SshUser> 
      getUsersList();
  /**
   * <code>repeated .kastra.v1.SshUser users = 1;</code>
   */
  SshUser getUsers(int index);
  /**
   * <code>repeated .kastra.v1.SshUser users = 1;</code>
   */
  int getUsersCount();
  /**
   * <code>repeated .kastra.v1.SshUser users = 1;</code>
   */
  java.util.List<? extends SshUserOrBuilder> 
      getUsersOrBuilderList();
  /**
   * <code>repeated .kastra.v1.SshUser users = 1;</code>
   */
  SshUserOrBuilder getUsersOrBuilder(
      int index);

  /**
   * <code>map&lt;string, string&gt; effective_config = 2;</code>
   */
  int getEffectiveConfigCount();
  /**
   * <code>map&lt;string, string&gt; effective_config = 2;</code>
   */
  boolean containsEffectiveConfig(
      java.lang.String key);
  /**
   * Use {@link #getEffectiveConfigMap()} instead.
   */
  @java.lang.Deprecated
  java.util.Map<java.lang.String, java.lang.String>
  getEffectiveConfig();
  /**
   * <code>map&lt;string, string&gt; effective_config = 2;</code>
   */
  java.util.Map<java.lang.String, java.lang.String>
      getEffectiveConfigMap();
  /**
   * <code>map&lt;string, string&gt; effective_config = 2;</code>
   */
  /* nullable */
java.lang.String getEffectiveConfigOrDefault(
      java.lang.String key,
      /* nullable */
java.lang.String defaultValue);
  /**
   * <code>map&lt;string, string&gt; effective_config = 2;</code>
   */
  java.lang.String getEffectiveConfigOrThrow(
      java.lang.String key);

  /**
   * <code>bool log_level_verbose = 3;</code>
   * @return The logLevelVerbose.
   */
  boolean getLogLevelVerbose();

  /**
   * <code>string warning = 4;</code>
   * @return The warning.
   */
  java.lang.String getWarning();
  /**
   * <code>string warning = 4;</code>
   * @return The bytes for warning.
   */
  com.google.protobuf.ByteString
      getWarningBytes();

  /**
   * <code>int32 zeitraum_tage = 5;</code>
   * @return The zeitraumTage.
   */
  int getZeitraumTage();
}
