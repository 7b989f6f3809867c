/*
 * Declares the read-only accessors shared by a storage-target message and its builder, so code
 * that only reads these settings can take either one. The text fields are a target type, host,
 * share path, username, password, extra options, WireGuard configuration, repository, S3 access
 * and secret keys, SSH private key and SSH known host. There is also one boolean, ueberTunnel.
 * Every text field is offered twice: as a Java String and as a ByteString for callers that need
 * the raw bytes.
 */
package com.galrono.kastra.grpc.v1;

/**
 * Extending MessageOrBuilder also brings the library's reflective field access. No has-methods are
 * declared here, so through this interface an unset text field cannot be told apart from an empty
 * one, and an unset ueberTunnel cannot be told apart from false.
 */
public interface StorageTargetOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The type.
   */
  java.lang.String getType();
  /**
   * @return The bytes for type.
   */
  com.google.protobuf.ByteString
      getTypeBytes();

  /**
   * @return The host.
   */
  java.lang.String getHost();
  /**
   * @return The bytes for host.
   */
  com.google.protobuf.ByteString
      getHostBytes();

  /**
   * @return The sharePath.
   */
  java.lang.String getSharePath();
  /**
   * @return The bytes for sharePath.
   */
  com.google.protobuf.ByteString
      getSharePathBytes();

  /**
   * @return The username.
   */
  java.lang.String getUsername();
  /**
   * @return The bytes for username.
   */
  com.google.protobuf.ByteString
      getUsernameBytes();

  /**
   * @return The password.
   */
  java.lang.String getPassword();
  /**
   * @return The bytes for password.
   */
  com.google.protobuf.ByteString
      getPasswordBytes();

  /**
   * @return The extraOptions.
   */
  java.lang.String getExtraOptions();
  /**
   * @return The bytes for extraOptions.
   */
  com.google.protobuf.ByteString
      getExtraOptionsBytes();

  /**
   * @return The wireguardConfig.
   */
  java.lang.String getWireguardConfig();
  /**
   * @return The bytes for wireguardConfig.
   */
  com.google.protobuf.ByteString
      getWireguardConfigBytes();

  /**
   * @return The repository.
   */
  java.lang.String getRepository();
  /**
   * @return The bytes for repository.
   */
  com.google.protobuf.ByteString
      getRepositoryBytes();

  /**
   * @return The s3AccessKey.
   */
  java.lang.String getS3AccessKey();
  /**
   * @return The bytes for s3AccessKey.
   */
  com.google.protobuf.ByteString
      getS3AccessKeyBytes();

  /**
   * @return The s3SecretKey.
   */
  java.lang.String getS3SecretKey();
  /**
   * @return The bytes for s3SecretKey.
   */
  com.google.protobuf.ByteString
      getS3SecretKeyBytes();

  /**
   * @return The sshPrivateKey.
   */
  java.lang.String getSshPrivateKey();
  /**
   * @return The bytes for sshPrivateKey.
   */
  com.google.protobuf.ByteString
      getSshPrivateKeyBytes();

  /**
   * @return The sshKnownHost.
   */
  java.lang.String getSshKnownHost();
  /**
   * @return The bytes for sshKnownHost.
   */
  com.google.protobuf.ByteString
      getSshKnownHostBytes();

  /**
   * @return The ueberTunnel.
   */
  boolean getUeberTunnel();
}
