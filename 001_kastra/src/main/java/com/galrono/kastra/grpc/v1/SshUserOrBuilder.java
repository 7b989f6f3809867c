/*
 * Read-only accessors for the kastra.v1.SshUser message: username, uid, home and shell, plus a
 * repeated list of SshKey entries.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Each string field also has a ByteString getter for its raw UTF-8 bytes. The keys field can be
 * read as built SshKey values or as SshKeyOrBuilder views, by index from 0 to getKeysCount() minus
 * 1.
 */
public interface SshUserOrBuilder extends
    // @@protoc_insertion_point(interface_extends:kastra.v1.SshUser)
    MessageOrBuilder {

  /**
   * <code>string username = 1;</code>
   * @return The username.
   */
  java.lang.String getUsername();
  /**
   * <code>string username = 1;</code>
   * @return The bytes for username.
   */
  com.google.protobuf.ByteString
      getUsernameBytes();

  /**
   * <code>int32 uid = 2;</code>
   * @return The uid.
   */
  int getUid();

  /**
   * <code>string home = 3;</code>
   * @return The home.
   */
  java.lang.String getHome();
  /**
   * <code>string home = 3;</code>
   * @return The bytes for home.
   */
  com.google.protobuf.ByteString
      getHomeBytes();

  /**
   * <code>string shell = 4;</code>
   * @return The shell.
   */
  java.lang.String getShell();
  /**
   * <code>string shell = 4;</code>
   * @return The bytes for shell.
   */
  com.google.protobuf.ByteString
      getShellBytes();

  /**
   * <code>repeated .kastra.v1.SshKey keys = 5;</code>
   */
  java.util.List<SshKey> 
      getKeysList();
  /**
   * <code>repeated .kastra.v1.SshKey keys = 5;</code>
   */
  SshKey getKeys(int index);
  /**
   * <code>repeated .kastra.v1.SshKey keys = 5;</code>
   */
  int getKeysCount();
  /**
   * <code>repeated .kastra.v1.SshKey keys = 5;</code>
   */
  java.util.List<? extends SshKeyOrBuilder> 
      getKeysOrBuilderList();
  /**
   * <code>repeated .kastra.v1.SshKey keys = 5;</code>
   */
  SshKeyOrBuilder getKeysOrBuilder(
      int index);
}
