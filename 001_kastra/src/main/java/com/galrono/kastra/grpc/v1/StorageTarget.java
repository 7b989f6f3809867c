/*
 * Holds the connection settings for one kastra.v1.StorageTarget message: a type, a host, a share
 * path, credentials, free-form options, a WireGuard config, a repository, S3 keys, SSH key
 * material and the ueber_tunnel flag. A built message never changes its values. New values go into
 * the nested Builder, which sets one bit of bitField0_ per field it touches and copies only those
 * fields into a fresh message in buildPartial. Bytes come in through PARSER, which reads them into
 * a Builder with mergeFrom(CodedInputStream). Bytes go out through writeTo, whose byte count
 * getSerializedSize must match exactly. Each string field holds either a String or a UTF-8
 * ByteString and is converted on first use, then cached.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * <pre>
 * Storage target
 * </pre>
 *
 * Protobuf type {@code kastra.v1.StorageTarget}
 */
public final class StorageTarget extends GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:kastra.v1.StorageTarget)
    StorageTargetOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs when the class loads and checks the protobuf runtime on the classpath against version
    // 4.36.2 in the PUBLIC domain. If the runtime is not compatible, the static initializer throws
    // and the class cannot be used. The last argument only names this type in the error text.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "StorageTarget");
  }
  // Use StorageTarget.newBuilder() to construct.
  private StorageTarget(GeneratedMessage.Builder<?> builder) {
    // The base constructor takes the builder's unknown fields. Every declared field keeps its
    // initializer default ("" or false) until Builder.buildPartial0 overwrites the ones whose bits
    // are set.
    super(builder);
  }
  /**
   * Only DEFAULT_INSTANCE is built with this constructor, so the default message reports "" for
   * every string and false for ueberTunnel.
   */
  private StorageTarget() {
    type_ = "";
    host_ = "";
    sharePath_ = "";
    username_ = "";
    password_ = "";
    extraOptions_ = "";
    wireguardConfig_ = "";
    repository_ = "";
    s3AccessKey_ = "";
    s3SecretKey_ = "";
    sshPrivateKey_ = "";
    sshKnownHost_ = "";
  }

  /**
   * Returns the same descriptor object as getDescriptorForType. hashCode mixes in its hash so that
   * messages of different types with equal fields still tend to hash apart.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return State.internal_static_kastra_v1_StorageTarget_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return State.internal_static_kastra_v1_StorageTarget_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and Builder the
    // first time it runs. Later calls return the bound table, which backs generic
    // getField/setField access through the Message interface.
    return State.internal_static_kastra_v1_StorageTarget_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            StorageTarget.class, Builder.class);
  }

  /**
   * Field 1 travels as wire tag 10, that is (1 << 3) | 2, where 2 means length-delimited. The
   * parse switch, writeTo, the size count and hashCode all depend on this number, so changing it
   * breaks data that is already encoded.
   */
  public static final int TYPE_FIELD_NUMBER = 1;
  /**
   * Holds a String or a ByteString with the same text. It is volatile so that a conversion cached
   * by one thread is seen by others; two threads that race both compute equal values.
   */
  @SuppressWarnings("serial")
  private volatile Object type_ = "";
  /**
   * <code>string type = 1;</code>
   * @return The type.
   */
  @Override
  public String getType() {
    // The field is read once into a local so that the instanceof test and the cast see the same
    // object, even if another thread swaps the cached form in between.
    Object ref = type_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      // Decodes the UTF-8 bytes once and stores the String back into the field, so later calls
      // take the fast branch. Swapping the form does not change equals, hashCode or the encoded
      // size.
      String s = bs.toStringUtf8();
      type_ = s;
      return s;
    }
  }
  /**
   * <code>string type = 1;</code>
   * @return The bytes for type.
   */
  @Override
  public ByteString
      getTypeBytes() {
    // Mirror of getType: a String is encoded once and the ByteString cached, so repeated byte
    // access costs nothing. For example, a type of "ab" becomes a 2-byte ByteString.
    Object ref = type_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      type_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 2 uses wire tag 18, which is (2 << 3) | 2, the same length-delimited layout as field 1.
   */
  public static final int HOST_FIELD_NUMBER = 2;
  /**
   * Dual String/ByteString holder for host, with the same volatile caching as type_.
   */
  @SuppressWarnings("serial")
  private volatile Object host_ = "";
  /**
   * <code>string host = 2;</code>
   * @return The host.
   */
  @Override
  public String getHost() {
    // Same lazy decode as getType: a ByteString left by setHostBytes or a merge is decoded once
    // and replaced by its String.
    Object ref = host_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      host_ = s;
      return s;
    }
  }
  /**
   * <code>string host = 2;</code>
   * @return The bytes for host.
   */
  @Override
  public ByteString
      getHostBytes() {
    // Returns the cached bytes when present; otherwise it encodes the String once and keeps that
    // result for later calls.
    Object ref = host_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      host_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 3 uses wire tag 26, which is (3 << 3) | 2.
   */
  public static final int SHARE_PATH_FIELD_NUMBER = 3;
  /**
   * Dual-form holder for share_path; it starts as "" and an empty value is never written to the
   * wire.
   */
  @SuppressWarnings("serial")
  private volatile Object sharePath_ = "";
  /**
   * <code>string share_path = 3;</code>
   * @return The sharePath.
   */
  @Override
  public String getSharePath() {
    // Decodes and caches on the first call after the field holds bytes; later calls return the
    // cached String.
    Object ref = sharePath_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      sharePath_ = s;
      return s;
    }
  }
  /**
   * <code>string share_path = 3;</code>
   * @return The bytes for sharePath.
   */
  @Override
  public ByteString
      getSharePathBytes() {
    // Encodes the share path to UTF-8 at most once per representation change.
    Object ref = sharePath_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sharePath_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 4 uses wire tag 34, which is (4 << 3) | 2.
   */
  public static final int USERNAME_FIELD_NUMBER = 4;
  /**
   * Dual-form holder for username, with volatile publication of the cached form.
   */
  @SuppressWarnings("serial")
  private volatile Object username_ = "";
  /**
   * <code>string username = 4;</code>
   * @return The username.
   */
  @Override
  public String getUsername() {
    // The String form is returned directly; bytes are decoded once and cached.
    Object ref = username_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      username_ = s;
      return s;
    }
  }
  /**
   * <code>string username = 4;</code>
   * @return The bytes for username.
   */
  @Override
  public ByteString
      getUsernameBytes() {
    // The ByteString form is returned directly; a String is encoded once and cached.
    Object ref = username_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      username_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 5 uses wire tag 42, which is (5 << 3) | 2.
   */
  public static final int PASSWORD_FIELD_NUMBER = 5;
  /**
   * Dual-form holder for password. Like every other string field it is kept in memory as plain
   * text or UTF-8 bytes.
   */
  @SuppressWarnings("serial")
  private volatile Object password_ = "";
  /**
   * <code>string password = 5;</code>
   * @return The password.
   */
  @Override
  public String getPassword() {
    // Same decode-and-cache step as the other string getters.
    Object ref = password_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      password_ = s;
      return s;
    }
  }
  /**
   * <code>string password = 5;</code>
   * @return The bytes for password.
   */
  @Override
  public ByteString
      getPasswordBytes() {
    // Same encode-and-cache step as the other byte getters.
    Object ref = password_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      password_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 6 uses wire tag 50, which is (6 << 3) | 2.
   */
  public static final int EXTRA_OPTIONS_FIELD_NUMBER = 6;
  /**
   * Dual-form holder for extra_options; the field keeps the text as given and does not split or
   * check it.
   */
  @SuppressWarnings("serial")
  private volatile Object extraOptions_ = "";
  /**
   * <code>string extra_options = 6;</code>
   * @return The extraOptions.
   */
  @Override
  public String getExtraOptions() {
    // Decodes the bytes to a String the first time and caches the result.
    Object ref = extraOptions_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      extraOptions_ = s;
      return s;
    }
  }
  /**
   * <code>string extra_options = 6;</code>
   * @return The bytes for extraOptions.
   */
  @Override
  public ByteString
      getExtraOptionsBytes() {
    // Encodes the String to bytes the first time and caches the result.
    Object ref = extraOptions_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      extraOptions_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 7 uses wire tag 58, which is (7 << 3) | 2.
   */
  public static final int WIREGUARD_CONFIG_FIELD_NUMBER = 7;
  /**
   * Dual-form holder for wireguard_config, stored as one opaque string.
   */
  @SuppressWarnings("serial")
  private volatile Object wireguardConfig_ = "";
  /**
   * <code>string wireguard_config = 7;</code>
   * @return The wireguardConfig.
   */
  @Override
  public String getWireguardConfig() {
    // Lazy decode of the stored bytes, cached for later calls.
    Object ref = wireguardConfig_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      wireguardConfig_ = s;
      return s;
    }
  }
  /**
   * <code>string wireguard_config = 7;</code>
   * @return The bytes for wireguardConfig.
   */
  @Override
  public ByteString
      getWireguardConfigBytes() {
    // Lazy encode of the stored String, cached for later calls.
    Object ref = wireguardConfig_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      wireguardConfig_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 8 uses wire tag 66, which is (8 << 3) | 2.
   */
  public static final int REPOSITORY_FIELD_NUMBER = 8;
  /**
   * Dual-form holder for repository.
   */
  @SuppressWarnings("serial")
  private volatile Object repository_ = "";
  /**
   * <code>string repository = 8;</code>
   * @return The repository.
   */
  @Override
  public String getRepository() {
    // Returns the String, decoding and caching the bytes first if needed.
    Object ref = repository_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      repository_ = s;
      return s;
    }
  }
  /**
   * <code>string repository = 8;</code>
   * @return The bytes for repository.
   */
  @Override
  public ByteString
      getRepositoryBytes() {
    // Returns the bytes, encoding and caching the String first if needed.
    Object ref = repository_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      repository_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 9 uses wire tag 74, which is (9 << 3) | 2.
   */
  public static final int S3_ACCESS_KEY_FIELD_NUMBER = 9;
  /**
   * Dual-form holder for s3_access_key.
   */
  @SuppressWarnings("serial")
  private volatile Object s3AccessKey_ = "";
  /**
   * <code>string s3_access_key = 9;</code>
   * @return The s3AccessKey.
   */
  @Override
  public String getS3AccessKey() {
    // Decode-and-cache getter; the form it stores does not affect equality or size.
    Object ref = s3AccessKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      s3AccessKey_ = s;
      return s;
    }
  }
  /**
   * <code>string s3_access_key = 9;</code>
   * @return The bytes for s3AccessKey.
   */
  @Override
  public ByteString
      getS3AccessKeyBytes() {
    // Encode-and-cache getter for the access key bytes.
    Object ref = s3AccessKey_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      s3AccessKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 10 uses wire tag 82, which is (10 << 3) | 2. The tag still fits in one byte because it
   * is below 128.
   */
  public static final int S3_SECRET_KEY_FIELD_NUMBER = 10;
  /**
   * Dual-form holder for s3_secret_key.
   */
  @SuppressWarnings("serial")
  private volatile Object s3SecretKey_ = "";
  /**
   * <code>string s3_secret_key = 10;</code>
   * @return The s3SecretKey.
   */
  @Override
  public String getS3SecretKey() {
    // Decodes the stored bytes once and caches them as a String.
    Object ref = s3SecretKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      s3SecretKey_ = s;
      return s;
    }
  }
  /**
   * <code>string s3_secret_key = 10;</code>
   * @return The bytes for s3SecretKey.
   */
  @Override
  public ByteString
      getS3SecretKeyBytes() {
    // Encodes the stored String once and caches it as a ByteString.
    Object ref = s3SecretKey_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      s3SecretKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 11 uses wire tag 90, which is (11 << 3) | 2.
   */
  public static final int SSH_PRIVATE_KEY_FIELD_NUMBER = 11;
  /**
   * Dual-form holder for ssh_private_key. The key text may span many lines and is kept as one
   * string.
   */
  @SuppressWarnings("serial")
  private volatile Object sshPrivateKey_ = "";
  /**
   * <code>string ssh_private_key = 11;</code>
   * @return The sshPrivateKey.
   */
  @Override
  public String getSshPrivateKey() {
    // Lazy decode, cached after the first call.
    Object ref = sshPrivateKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      sshPrivateKey_ = s;
      return s;
    }
  }
  /**
   * <code>string ssh_private_key = 11;</code>
   * @return The bytes for sshPrivateKey.
   */
  @Override
  public ByteString
      getSshPrivateKeyBytes() {
    // Lazy encode, cached after the first call.
    Object ref = sshPrivateKey_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sshPrivateKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 12 uses wire tag 98, which is (12 << 3) | 2.
   */
  public static final int SSH_KNOWN_HOST_FIELD_NUMBER = 12;
  /**
   * Dual-form holder for ssh_known_host.
   */
  @SuppressWarnings("serial")
  private volatile Object sshKnownHost_ = "";
  /**
   * <code>string ssh_known_host = 12;</code>
   * @return The sshKnownHost.
   */
  @Override
  public String getSshKnownHost() {
    // Returns the String form, converting from bytes once if needed.
    Object ref = sshKnownHost_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      sshKnownHost_ = s;
      return s;
    }
  }
  /**
   * <code>string ssh_known_host = 12;</code>
   * @return The bytes for sshKnownHost.
   */
  @Override
  public ByteString
      getSshKnownHostBytes() {
    // Returns the byte form, converting from the String once if needed.
    Object ref = sshKnownHost_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sshKnownHost_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 13 is a varint and uses wire tag 104, which is (13 << 3) | 0.
   */
  public static final int UEBER_TUNNEL_FIELD_NUMBER = 13;
  /**
   * A plain boolean needs no lazy conversion, so the field is not volatile. False is the default
   * and is never written.
   */
  private boolean ueberTunnel_ = false;
  /**
   * <code>bool ueber_tunnel = 13;</code>
   * @return The ueberTunnel.
   */
  @Override
  public boolean getUeberTunnel() {
    return ueberTunnel_;
  }

  /**
   * Caches the initialization check: -1 means not yet checked, 1 means initialized and 0 means
   * not. In this class only 1 is ever stored.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // The cached answer is read into a local so that one read decides the branch.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields and no sub-messages, so the first check records 1 and
    // every call returns true. build() therefore never throws for this type.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order. Empty strings are skipped, so an explicitly set ""
    // cannot be told apart from an unset field after a round trip. isStringEmpty accepts either
    // stored form.
    if (!GeneratedMessage.isStringEmpty(type_)) {
      // writeString writes the tag, a length varint and the UTF-8 bytes. For example, "ab" becomes
      // 10, 2, 'a', 'b', which is 4 bytes.
      GeneratedMessage.writeString(output, 1, type_);
    }
    if (!GeneratedMessage.isStringEmpty(host_)) {
      GeneratedMessage.writeString(output, 2, host_);
    }
    if (!GeneratedMessage.isStringEmpty(sharePath_)) {
      GeneratedMessage.writeString(output, 3, sharePath_);
    }
    if (!GeneratedMessage.isStringEmpty(username_)) {
      GeneratedMessage.writeString(output, 4, username_);
    }
    if (!GeneratedMessage.isStringEmpty(password_)) {
      GeneratedMessage.writeString(output, 5, password_);
    }
    if (!GeneratedMessage.isStringEmpty(extraOptions_)) {
      GeneratedMessage.writeString(output, 6, extraOptions_);
    }
    if (!GeneratedMessage.isStringEmpty(wireguardConfig_)) {
      GeneratedMessage.writeString(output, 7, wireguardConfig_);
    }
    if (!GeneratedMessage.isStringEmpty(repository_)) {
      GeneratedMessage.writeString(output, 8, repository_);
    }
    if (!GeneratedMessage.isStringEmpty(s3AccessKey_)) {
      GeneratedMessage.writeString(output, 9, s3AccessKey_);
    }
    if (!GeneratedMessage.isStringEmpty(s3SecretKey_)) {
      GeneratedMessage.writeString(output, 10, s3SecretKey_);
    }
    if (!GeneratedMessage.isStringEmpty(sshPrivateKey_)) {
      GeneratedMessage.writeString(output, 11, sshPrivateKey_);
    }
    if (!GeneratedMessage.isStringEmpty(sshKnownHost_)) {
      GeneratedMessage.writeString(output, 12, sshKnownHost_);
    }
    // Only true is written. It becomes tag 104 followed by the byte 1, two bytes in all.
    if (ueberTunnel_ != false) {
      output.writeBool(13, ueberTunnel_);
    }
    // Unknown fields kept from parsing are written after the known ones, so data this schema does
    // not know survives a parse-and-write round trip.
    getUnknownFields().writeTo(output);
  }

  /**
   * Adds up the encoded length of the known fields. It must skip exactly the fields writeTo skips
   * and count them the same way, because buffers are sized from getSerializedSize before writing;
   * a change to one method must be made in the other.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(type_)) {
      // computeStringSize counts tag bytes, length-varint bytes and UTF-8 length. For example,
      // "ab" gives 1 + 1 + 2 = 4; a 200-byte value needs a 2-byte length varint and gives 203.
      size += GeneratedMessage.computeStringSize(1, type_);
    }
    if (!GeneratedMessage.isStringEmpty(host_)) {
      size += GeneratedMessage.computeStringSize(2, host_);
    }
    if (!GeneratedMessage.isStringEmpty(sharePath_)) {
      size += GeneratedMessage.computeStringSize(3, sharePath_);
    }
    if (!GeneratedMessage.isStringEmpty(username_)) {
      size += GeneratedMessage.computeStringSize(4, username_);
    }
    if (!GeneratedMessage.isStringEmpty(password_)) {
      size += GeneratedMessage.computeStringSize(5, password_);
    }
    if (!GeneratedMessage.isStringEmpty(extraOptions_)) {
      size += GeneratedMessage.computeStringSize(6, extraOptions_);
    }
    if (!GeneratedMessage.isStringEmpty(wireguardConfig_)) {
      size += GeneratedMessage.computeStringSize(7, wireguardConfig_);
    }
    if (!GeneratedMessage.isStringEmpty(repository_)) {
      size += GeneratedMessage.computeStringSize(8, repository_);
    }
    if (!GeneratedMessage.isStringEmpty(s3AccessKey_)) {
      size += GeneratedMessage.computeStringSize(9, s3AccessKey_);
    }
    if (!GeneratedMessage.isStringEmpty(s3SecretKey_)) {
      size += GeneratedMessage.computeStringSize(10, s3SecretKey_);
    }
    if (!GeneratedMessage.isStringEmpty(sshPrivateKey_)) {
      size += GeneratedMessage.computeStringSize(11, sshPrivateKey_);
    }
    if (!GeneratedMessage.isStringEmpty(sshKnownHost_)) {
      size += GeneratedMessage.computeStringSize(12, sshKnownHost_);
    }
    if (ueberTunnel_ != false) {
      // computeBoolSize(13, true) is one tag byte plus one value byte, 2 in all.
      size += CodedOutputStream.computeBoolSize(13, ueberTunnel_);
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // A memoizedSize of -1 means not computed yet. Field values never change after construction,
    // and swapping between String and ByteString does not change the byte count, so the cached
    // total stays correct.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields are counted too, to match the final write in writeTo.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Returns true at once for the same object, skipping the field-by-field comparison.
    if (obj == this) {
     return true;
    }
    // Any other Message goes to the base class, which compares by descriptor and field values.
    // Null and objects that are not messages fall through there as well.
    if (!(obj instanceof StorageTarget)) {
      return super.equals(obj);
    }
    StorageTarget other = (StorageTarget) obj;

    // Strings are compared through the getters, so one side holding a String and the other a
    // ByteString with the same text still counts as equal. As a side effect the getters may cache
    // decoded forms.
    if (!getType()
        .equals(other.getType())) return false;
    if (!getHost()
        .equals(other.getHost())) return false;
    if (!getSharePath()
        .equals(other.getSharePath())) return false;
    if (!getUsername()
        .equals(other.getUsername())) return false;
    if (!getPassword()
        .equals(other.getPassword())) return false;
    if (!getExtraOptions()
        .equals(other.getExtraOptions())) return false;
    if (!getWireguardConfig()
        .equals(other.getWireguardConfig())) return false;
    if (!getRepository()
        .equals(other.getRepository())) return false;
    if (!getS3AccessKey()
        .equals(other.getS3AccessKey())) return false;
    if (!getS3SecretKey()
        .equals(other.getS3SecretKey())) return false;
    if (!getSshPrivateKey()
        .equals(other.getSshPrivateKey())) return false;
    if (!getSshKnownHost()
        .equals(other.getSshKnownHost())) return false;
    // The flag is compared directly as a primitive.
    if (getUeberTunnel()
        != other.getUeberTunnel()) return false;
    // Unknown fields take part: two messages with equal known fields but different unknown data
    // are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A memoizedHashCode of 0 means not computed, so a hash that truly comes out as 0 is
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41 and mixes in the descriptor with factor 19. Each field adds its number times
    // 37 and then its value times 53, so equal values in different fields push the hash apart. For
    // example, the first step gives 19 * 41 = 779 plus the descriptor hash; int overflow wraps
    // silently.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TYPE_FIELD_NUMBER;
    hash = (53 * hash) + getType().hashCode();
    hash = (37 * hash) + HOST_FIELD_NUMBER;
    hash = (53 * hash) + getHost().hashCode();
    hash = (37 * hash) + SHARE_PATH_FIELD_NUMBER;
    hash = (53 * hash) + getSharePath().hashCode();
    hash = (37 * hash) + USERNAME_FIELD_NUMBER;
    hash = (53 * hash) + getUsername().hashCode();
    hash = (37 * hash) + PASSWORD_FIELD_NUMBER;
    hash = (53 * hash) + getPassword().hashCode();
    hash = (37 * hash) + EXTRA_OPTIONS_FIELD_NUMBER;
    hash = (53 * hash) + getExtraOptions().hashCode();
    hash = (37 * hash) + WIREGUARD_CONFIG_FIELD_NUMBER;
    hash = (53 * hash) + getWireguardConfig().hashCode();
    hash = (37 * hash) + REPOSITORY_FIELD_NUMBER;
    hash = (53 * hash) + getRepository().hashCode();
    hash = (37 * hash) + S3_ACCESS_KEY_FIELD_NUMBER;
    hash = (53 * hash) + getS3AccessKey().hashCode();
    hash = (37 * hash) + S3_SECRET_KEY_FIELD_NUMBER;
    hash = (53 * hash) + getS3SecretKey().hashCode();
    hash = (37 * hash) + SSH_PRIVATE_KEY_FIELD_NUMBER;
    hash = (53 * hash) + getSshPrivateKey().hashCode();
    hash = (37 * hash) + SSH_KNOWN_HOST_FIELD_NUMBER;
    hash = (53 * hash) + getSshKnownHost().hashCode();
    hash = (37 * hash) + UEBER_TUNNEL_FIELD_NUMBER;
    // Internal.hashBoolean gives 1231 for true and 1237 for false, the same values as
    // Boolean.hashCode.
    hash = (53 * hash) + Internal.hashBoolean(
        getUeberTunnel());
    // Unknown fields are mixed in last with factor 29, which keeps hashCode in step with equals,
    // since equals also checks unknown fields.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The in-memory parse forms call PARSER, which reads into a Builder and then checks
   * isInitialized. Malformed input throws InvalidProtocolBufferException.
   */
  public static StorageTarget parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  /**
   * Same as the form above, with a registry for extensions; this message declares none, so the
   * registry only has to be non-null.
   */
  public static StorageTarget parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Parses a ByteString holding exactly one encoded message with no length prefix.
   */
  public static StorageTarget parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StorageTarget parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Parses a whole byte array as one message. Trailing bytes are read as more fields, not ignored.
   */
  public static StorageTarget parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StorageTarget parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream forms use parseWithIOException, which rethrows the underlying I/O failure as an
   * IOException instead of wrapping it in a protocol exception.
   */
  public static StorageTarget parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static StorageTarget parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages written one
   * after another can be read in order. It returns null when the stream ends before the first
   * byte.
   */
  public static StorageTarget parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  /**
   * Delimited read with a registry; framing and the null-at-end-of-stream result are the same as
   * in the form above.
   */
  public static StorageTarget parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from a CodedInputStream until tag 0 or until a limit the caller has set on that stream.
   * The caller keeps ownership of the stream.
   */
  public static StorageTarget parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  /**
   * CodedInputStream variant that also takes an extension registry.
   */
  public static StorageTarget parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Every new builder starts from the empty default instance, and toBuilder turns that into a
   * plain new Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(StorageTarget prototype) {
    // Merges the prototype into a fresh builder. Only non-empty strings, a true flag and unknown
    // fields are copied, which matches what serialization keeps.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so it gets a bare Builder; any other message is
    // merged into a new one.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // The parent is told about changes through onChanged, so an enclosing builder can drop its
    // cached message when this one changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Storage target
   * </pre>
   *
   * Protobuf type {@code kastra.v1.StorageTarget}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.StorageTarget)
      StorageTargetOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Static access to the same descriptor used by the message class.
      return State.internal_static_kastra_v1_StorageTarget_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Shares the accessor table with the message class; it is initialized on first use by either
      // class.
      return State.internal_static_kastra_v1_StorageTarget_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              StorageTarget.class, Builder.class);
    }

    // Construct using StorageTarget.newBuilder()
    private Builder() {

    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      // Links this builder to an enclosing builder so that later edits are reported upward.
      super(parent);

    }
    @Override
    public Builder clear() {
      // super.clear() resets the unknown fields. Zeroing bitField0_ makes buildPartial0 copy
      // nothing, so a build after clear() gives values equal to the default instance.
      super.clear();
      bitField0_ = 0;
      type_ = "";
      host_ = "";
      sharePath_ = "";
      username_ = "";
      password_ = "";
      extraOptions_ = "";
      wireguardConfig_ = "";
      repository_ = "";
      s3AccessKey_ = "";
      s3SecretKey_ = "";
      sshPrivateKey_ = "";
      sshKnownHost_ = "";
      ueberTunnel_ = false;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return State.internal_static_kastra_v1_StorageTarget_descriptor;
    }

    @Override
    public StorageTarget getDefaultInstanceForType() {
      return StorageTarget.getDefaultInstance();
    }

    @Override
    public StorageTarget build() {
      // Because isInitialized always returns true here, build() and buildPartial() give the same
      // result.
      StorageTarget result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public StorageTarget buildPartial() {
      // The new message starts with "" and false in every field. Only fields whose bits are set
      // get copied in.
      StorageTarget result = new StorageTarget(this);
      // Skips the copy loop when no field was touched, for example right after newBuilder() or
      // clear().
      if (bitField0_ != 0) { buildPartial0(result); }
      // onBuilt tells the base builder that a message has been produced, so a later change
      // notifies the parent again.
      onBuilt();
      return result;
    }

    private void buildPartial0(StorageTarget result) {
      // Works from a local copy of the mask. For example, after setHost and setUeberTunnel the
      // mask is 0x2 | 0x1000 = 0x1002, so only host_ and ueberTunnel_ are copied.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Shares the builder's String or ByteString object. Both are immutable, so later setter
        // calls on the builder do not change the built message.
        result.type_ = type_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.host_ = host_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.sharePath_ = sharePath_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.username_ = username_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.password_ = password_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.extraOptions_ = extraOptions_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.wireguardConfig_ = wireguardConfig_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.repository_ = repository_;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.s3AccessKey_ = s3AccessKey_;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.s3SecretKey_ = s3SecretKey_;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.sshPrivateKey_ = sshPrivateKey_;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.sshKnownHost_ = sshKnownHost_;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        // Mask 0x1000 is 1 << 12, the bit for field 13. Bit n - 1 always belongs to field n.
        result.ueberTunnel_ = ueberTunnel_;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A StorageTarget takes the typed merge below. Any other Message goes to the base class
      // merge, which walks the descriptor fields reflectively.
      if (other instanceof StorageTarget) {
        return mergeFrom((StorageTarget)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(StorageTarget other) {
      // Merging the default instance would change nothing, so it returns at once without calling
      // onChanged.
      if (other == StorageTarget.getDefaultInstance()) return this;
      // A non-empty string replaces the builder's value and an empty one leaves it alone. For
      // example, if the builder host is "x", merging a host of "" keeps "x" and merging "y" gives
      // "y".
      if (!other.getType().isEmpty()) {
        // Copies the other message's stored form as it is, String or ByteString, so nothing is
        // decoded during the merge.
        type_ = other.type_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getHost().isEmpty()) {
        host_ = other.host_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getSharePath().isEmpty()) {
        sharePath_ = other.sharePath_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (!other.getUsername().isEmpty()) {
        username_ = other.username_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      if (!other.getPassword().isEmpty()) {
        password_ = other.password_;
        bitField0_ |= 0x00000010;
        onChanged();
      }
      if (!other.getExtraOptions().isEmpty()) {
        extraOptions_ = other.extraOptions_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      if (!other.getWireguardConfig().isEmpty()) {
        wireguardConfig_ = other.wireguardConfig_;
        bitField0_ |= 0x00000040;
        onChanged();
      }
      if (!other.getRepository().isEmpty()) {
        repository_ = other.repository_;
        bitField0_ |= 0x00000080;
        onChanged();
      }
      if (!other.getS3AccessKey().isEmpty()) {
        s3AccessKey_ = other.s3AccessKey_;
        bitField0_ |= 0x00000100;
        onChanged();
      }
      if (!other.getS3SecretKey().isEmpty()) {
        s3SecretKey_ = other.s3SecretKey_;
        bitField0_ |= 0x00000200;
        onChanged();
      }
      if (!other.getSshPrivateKey().isEmpty()) {
        sshPrivateKey_ = other.sshPrivateKey_;
        bitField0_ |= 0x00000400;
        onChanged();
      }
      if (!other.getSshKnownHost().isEmpty()) {
        sshKnownHost_ = other.sshKnownHost_;
        bitField0_ |= 0x00000800;
        onChanged();
      }
      // A false flag in the other message never clears a true in this builder. setUeberTunnel also
      // sets bit 0x1000 and calls onChanged.
      if (other.getUeberTunnel() != false) {
        setUeberTunnel(other.getUeberTunnel());
      }
      // Unknown fields from the other message are merged into this builder's set.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no required fields, a builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // The registry is checked for null even though this message has no extensions, so a null
      // fails fast in the same way on every parse path.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at end of input or at a limit pushed on the stream, which ends the
          // loop normally.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with wire type 2. readStringRequireUtf8 throws
            // InvalidProtocolBufferException on malformed UTF-8. If the field appears twice, the
            // last value wins.
            case 10: {
              type_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            // Tag 18 is field 2 (host), read the same way as field 1, with bit 0x2.
            case 18: {
              host_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            // Tag 26 is field 3 (share_path), with bit 0x4.
            case 26: {
              sharePath_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            // Tag 34 is field 4 (username), with bit 0x8.
            case 34: {
              username_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            // Tag 42 is field 5 (password), with bit 0x10.
            case 42: {
              password_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            // Tag 50 is field 6 (extra_options), with bit 0x20.
            case 50: {
              extraOptions_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            // Tag 58 is field 7 (wireguard_config), with bit 0x40.
            case 58: {
              wireguardConfig_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            // Tag 66 is field 8 (repository), with bit 0x80.
            case 66: {
              repository_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000080;
              break;
            } // case 66
            // Tag 74 is field 9 (s3_access_key), with bit 0x100.
            case 74: {
              s3AccessKey_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000100;
              break;
            } // case 74
            // Tag 82 is field 10 (s3_secret_key), with bit 0x200.
            case 82: {
              s3SecretKey_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000200;
              break;
            } // case 82
            // Tag 90 is field 11 (ssh_private_key), with bit 0x400.
            case 90: {
              sshPrivateKey_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000400;
              break;
            } // case 90
            // Tag 98 is field 12 (ssh_known_host), with bit 0x800.
            case 98: {
              sshKnownHost_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000800;
              break;
            } // case 98
            // Tag 104 is field 13 as a varint. readBool treats any nonzero varint as true. The bit
            // is set even for false, and buildPartial0 then copies a false that equals the
            // default.
            case 104: {
              ueberTunnel_ = input.readBool();
              bitField0_ |= 0x00001000;
              break;
            } // case 104
            // Unknown tags are stored in the unknown-field set so they can be written back later.
            // A known field sent with the wrong wire type, such as field 1 as a varint with tag 8,
            // also ends up here. parseUnknownField returns false on an end-group tag, which stops
            // the loop.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the protocol exception wraps an IOException, that original IOException is thrown
        // instead.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike, so a parent builder is notified about fields
        // already read before an error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Holds one presence bit per field: bit n - 1 stands for field n, so bits 0 to 12 cover fields
     * 1 to 13. Setters, parsing and merging set bits, the clear methods reset them, and
     * buildPartial0 reads them.
     */
    private int bitField0_;

    /**
     * The builder's copy of type can be a String or a ByteString. It is not volatile, unlike the
     * message field.
     */
    private Object type_ = "";
    /**
     * <code>string type = 1;</code>
     * @return The type.
     */
    public String getType() {
      // The test is written the other way round from the message getter, with the same result:
      // bytes are decoded once and the String cached.
      Object ref = type_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        type_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string type = 1;</code>
     * @return The bytes for type.
     */
    public ByteString
        getTypeBytes() {
      // Encodes a String value once and caches the bytes in the builder.
      Object ref = type_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        type_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string type = 1;</code>
     * @param value The type to set.
     * @return This builder for chaining.
     */
    public Builder setType(
        String value) {
      // Null is rejected with NullPointerException; clearType resets the value instead. An empty
      // string is accepted but is never serialized.
      if (value == null) { throw new NullPointerException(); }
      type_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string type = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearType() {
      // Restores "" from the default instance and drops bit 0x1, so buildPartial0 leaves the new
      // message's own "" in place.
      type_ = getDefaultInstance().getType();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string type = 1;</code>
     * @param value The bytes for type to set.
     * @return This builder for chaining.
     */
    public Builder setTypeBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // checkByteStringIsUtf8 throws IllegalArgumentException for bytes that are not valid UTF-8,
      // so the builder never holds an undecodable ByteString.
      checkByteStringIsUtf8(value);
      type_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * Builder copy of host, in String or ByteString form.
     */
    private Object host_ = "";
    /**
     * <code>string host = 2;</code>
     * @return The host.
     */
    public String getHost() {
      // Decodes the bytes on first access and caches the String in the builder.
      Object ref = host_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        host_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string host = 2;</code>
     * @return The bytes for host.
     */
    public ByteString
        getHostBytes() {
      // Encodes the String on first access and caches the bytes in the builder.
      Object ref = host_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        host_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string host = 2;</code>
     * @param value The host to set.
     * @return This builder for chaining.
     */
    public Builder setHost(
        String value) {
      // Rejects null, stores the value and sets bit 0x2 so that buildPartial0 copies it.
      if (value == null) { throw new NullPointerException(); }
      host_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string host = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearHost() {
      // Resets host to "" and clears bit 0x2.
      host_ = getDefaultInstance().getHost();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string host = 2;</code>
     * @param value The bytes for host to set.
     * @return This builder for chaining.
     */
    public Builder setHostBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Checks the bytes are valid UTF-8 before storing them, in the same way as setTypeBytes.
      checkByteStringIsUtf8(value);
      host_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * Builder copy of share_path.
     */
    private Object sharePath_ = "";
    /**
     * <code>string share_path = 3;</code>
     * @return The sharePath.
     */
    public String getSharePath() {
      // Lazy decode of the builder's share path bytes.
      Object ref = sharePath_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        sharePath_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string share_path = 3;</code>
     * @return The bytes for sharePath.
     */
    public ByteString
        getSharePathBytes() {
      // Lazy encode of the builder's share path String.
      Object ref = sharePath_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        sharePath_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string share_path = 3;</code>
     * @param value The sharePath to set.
     * @return This builder for chaining.
     */
    public Builder setSharePath(
        String value) {
      // Null is rejected; any other value sets bit 0x4.
      if (value == null) { throw new NullPointerException(); }
      sharePath_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string share_path = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSharePath() {
      // Resets share_path to "" and clears bit 0x4.
      sharePath_ = getDefaultInstance().getSharePath();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string share_path = 3;</code>
     * @param value The bytes for sharePath to set.
     * @return This builder for chaining.
     */
    public Builder setSharePathBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes must be valid UTF-8; otherwise IllegalArgumentException is thrown before anything is
      // stored.
      checkByteStringIsUtf8(value);
      sharePath_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * Builder copy of username.
     */
    private Object username_ = "";
    /**
     * <code>string username = 4;</code>
     * @return The username.
     */
    public String getUsername() {
      // Decodes and caches the username bytes once.
      Object ref = username_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        username_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string username = 4;</code>
     * @return The bytes for username.
     */
    public ByteString
        getUsernameBytes() {
      // Encodes and caches the username String once.
      Object ref = username_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        username_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string username = 4;</code>
     * @param value The username to set.
     * @return This builder for chaining.
     */
    public Builder setUsername(
        String value) {
      // Null is rejected; the value is stored under bit 0x8.
      if (value == null) { throw new NullPointerException(); }
      username_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>string username = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearUsername() {
      // Resets username to "" and clears bit 0x8.
      username_ = getDefaultInstance().getUsername();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>string username = 4;</code>
     * @param value The bytes for username to set.
     * @return This builder for chaining.
     */
    public Builder setUsernameBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x8.
      checkByteStringIsUtf8(value);
      username_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * Builder copy of password.
     */
    private Object password_ = "";
    /**
     * <code>string password = 5;</code>
     * @return The password.
     */
    public String getPassword() {
      // Decodes and caches the password bytes once.
      Object ref = password_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        password_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string password = 5;</code>
     * @return The bytes for password.
     */
    public ByteString
        getPasswordBytes() {
      // Encodes and caches the password String once.
      Object ref = password_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        password_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string password = 5;</code>
     * @param value The password to set.
     * @return This builder for chaining.
     */
    public Builder setPassword(
        String value) {
      // Null is rejected; the value is stored under bit 0x10.
      if (value == null) { throw new NullPointerException(); }
      password_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>string password = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearPassword() {
      // Resets password to "" and clears bit 0x10.
      password_ = getDefaultInstance().getPassword();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>string password = 5;</code>
     * @param value The bytes for password to set.
     * @return This builder for chaining.
     */
    public Builder setPasswordBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x10.
      checkByteStringIsUtf8(value);
      password_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * Builder copy of extra_options.
     */
    private Object extraOptions_ = "";
    /**
     * <code>string extra_options = 6;</code>
     * @return The extraOptions.
     */
    public String getExtraOptions() {
      // Decodes and caches the options bytes once.
      Object ref = extraOptions_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        extraOptions_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string extra_options = 6;</code>
     * @return The bytes for extraOptions.
     */
    public ByteString
        getExtraOptionsBytes() {
      // Encodes and caches the options String once.
      Object ref = extraOptions_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        extraOptions_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string extra_options = 6;</code>
     * @param value The extraOptions to set.
     * @return This builder for chaining.
     */
    public Builder setExtraOptions(
        String value) {
      // Null is rejected; the value is stored under bit 0x20.
      if (value == null) { throw new NullPointerException(); }
      extraOptions_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>string extra_options = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearExtraOptions() {
      // Resets extra_options to "" and clears bit 0x20.
      extraOptions_ = getDefaultInstance().getExtraOptions();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <code>string extra_options = 6;</code>
     * @param value The bytes for extraOptions to set.
     * @return This builder for chaining.
     */
    public Builder setExtraOptionsBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x20.
      checkByteStringIsUtf8(value);
      extraOptions_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    /**
     * Builder copy of wireguard_config.
     */
    private Object wireguardConfig_ = "";
    /**
     * <code>string wireguard_config = 7;</code>
     * @return The wireguardConfig.
     */
    public String getWireguardConfig() {
      // Decodes and caches the config bytes once.
      Object ref = wireguardConfig_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        wireguardConfig_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string wireguard_config = 7;</code>
     * @return The bytes for wireguardConfig.
     */
    public ByteString
        getWireguardConfigBytes() {
      // Encodes and caches the config String once.
      Object ref = wireguardConfig_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        wireguardConfig_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string wireguard_config = 7;</code>
     * @param value The wireguardConfig to set.
     * @return This builder for chaining.
     */
    public Builder setWireguardConfig(
        String value) {
      // Null is rejected; the value is stored under bit 0x40.
      if (value == null) { throw new NullPointerException(); }
      wireguardConfig_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>string wireguard_config = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearWireguardConfig() {
      // Resets wireguard_config to "" and clears bit 0x40.
      wireguardConfig_ = getDefaultInstance().getWireguardConfig();
      bitField0_ = (bitField0_ & ~0x00000040);
      onChanged();
      return this;
    }
    /**
     * <code>string wireguard_config = 7;</code>
     * @param value The bytes for wireguardConfig to set.
     * @return This builder for chaining.
     */
    public Builder setWireguardConfigBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x40.
      checkByteStringIsUtf8(value);
      wireguardConfig_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    /**
     * Builder copy of repository.
     */
    private Object repository_ = "";
    /**
     * <code>string repository = 8;</code>
     * @return The repository.
     */
    public String getRepository() {
      // Decodes and caches the repository bytes once.
      Object ref = repository_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        repository_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string repository = 8;</code>
     * @return The bytes for repository.
     */
    public ByteString
        getRepositoryBytes() {
      // Encodes and caches the repository String once.
      Object ref = repository_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        repository_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string repository = 8;</code>
     * @param value The repository to set.
     * @return This builder for chaining.
     */
    public Builder setRepository(
        String value) {
      // Null is rejected; the value is stored under bit 0x80.
      if (value == null) { throw new NullPointerException(); }
      repository_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>string repository = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearRepository() {
      // Resets repository to "" and clears bit 0x80.
      repository_ = getDefaultInstance().getRepository();
      bitField0_ = (bitField0_ & ~0x00000080);
      onChanged();
      return this;
    }
    /**
     * <code>string repository = 8;</code>
     * @param value The bytes for repository to set.
     * @return This builder for chaining.
     */
    public Builder setRepositoryBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x80.
      checkByteStringIsUtf8(value);
      repository_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }

    /**
     * Builder copy of s3_access_key.
     */
    private Object s3AccessKey_ = "";
    /**
     * <code>string s3_access_key = 9;</code>
     * @return The s3AccessKey.
     */
    public String getS3AccessKey() {
      // Decodes and caches the access key bytes once.
      Object ref = s3AccessKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        s3AccessKey_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string s3_access_key = 9;</code>
     * @return The bytes for s3AccessKey.
     */
    public ByteString
        getS3AccessKeyBytes() {
      // Encodes and caches the access key String once.
      Object ref = s3AccessKey_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        s3AccessKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string s3_access_key = 9;</code>
     * @param value The s3AccessKey to set.
     * @return This builder for chaining.
     */
    public Builder setS3AccessKey(
        String value) {
      // Null is rejected; the value is stored under bit 0x100, which is 1 << 8 for field 9.
      if (value == null) { throw new NullPointerException(); }
      s3AccessKey_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>string s3_access_key = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearS3AccessKey() {
      // Resets s3_access_key to "" and clears bit 0x100.
      s3AccessKey_ = getDefaultInstance().getS3AccessKey();
      bitField0_ = (bitField0_ & ~0x00000100);
      onChanged();
      return this;
    }
    /**
     * <code>string s3_access_key = 9;</code>
     * @param value The bytes for s3AccessKey to set.
     * @return This builder for chaining.
     */
    public Builder setS3AccessKeyBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x100.
      checkByteStringIsUtf8(value);
      s3AccessKey_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }

    /**
     * Builder copy of s3_secret_key.
     */
    private Object s3SecretKey_ = "";
    /**
     * <code>string s3_secret_key = 10;</code>
     * @return The s3SecretKey.
     */
    public String getS3SecretKey() {
      // Decodes and caches the secret key bytes once.
      Object ref = s3SecretKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        s3SecretKey_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string s3_secret_key = 10;</code>
     * @return The bytes for s3SecretKey.
     */
    public ByteString
        getS3SecretKeyBytes() {
      // Encodes and caches the secret key String once.
      Object ref = s3SecretKey_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        s3SecretKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string s3_secret_key = 10;</code>
     * @param value The s3SecretKey to set.
     * @return This builder for chaining.
     */
    public Builder setS3SecretKey(
        String value) {
      // Null is rejected; the value is stored under bit 0x200, which is 1 << 9 for field 10.
      if (value == null) { throw new NullPointerException(); }
      s3SecretKey_ = value;
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>string s3_secret_key = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearS3SecretKey() {
      // Resets s3_secret_key to "" and clears bit 0x200.
      s3SecretKey_ = getDefaultInstance().getS3SecretKey();
      bitField0_ = (bitField0_ & ~0x00000200);
      onChanged();
      return this;
    }
    /**
     * <code>string s3_secret_key = 10;</code>
     * @param value The bytes for s3SecretKey to set.
     * @return This builder for chaining.
     */
    public Builder setS3SecretKeyBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x200.
      checkByteStringIsUtf8(value);
      s3SecretKey_ = value;
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }

    /**
     * Builder copy of ssh_private_key.
     */
    private Object sshPrivateKey_ = "";
    /**
     * <code>string ssh_private_key = 11;</code>
     * @return The sshPrivateKey.
     */
    public String getSshPrivateKey() {
      // Decodes and caches the private key bytes once.
      Object ref = sshPrivateKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        sshPrivateKey_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string ssh_private_key = 11;</code>
     * @return The bytes for sshPrivateKey.
     */
    public ByteString
        getSshPrivateKeyBytes() {
      // Encodes and caches the private key String once.
      Object ref = sshPrivateKey_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        sshPrivateKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string ssh_private_key = 11;</code>
     * @param value The sshPrivateKey to set.
     * @return This builder for chaining.
     */
    public Builder setSshPrivateKey(
        String value) {
      // Null is rejected; the value is stored under bit 0x400, which is 1 << 10 for field 11.
      if (value == null) { throw new NullPointerException(); }
      sshPrivateKey_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>string ssh_private_key = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearSshPrivateKey() {
      // Resets ssh_private_key to "" and clears bit 0x400.
      sshPrivateKey_ = getDefaultInstance().getSshPrivateKey();
      bitField0_ = (bitField0_ & ~0x00000400);
      onChanged();
      return this;
    }
    /**
     * <code>string ssh_private_key = 11;</code>
     * @param value The bytes for sshPrivateKey to set.
     * @return This builder for chaining.
     */
    public Builder setSshPrivateKeyBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x400.
      checkByteStringIsUtf8(value);
      sshPrivateKey_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    /**
     * Builder copy of ssh_known_host.
     */
    private Object sshKnownHost_ = "";
    /**
     * <code>string ssh_known_host = 12;</code>
     * @return The sshKnownHost.
     */
    public String getSshKnownHost() {
      // Decodes and caches the known-host bytes once.
      Object ref = sshKnownHost_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        sshKnownHost_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string ssh_known_host = 12;</code>
     * @return The bytes for sshKnownHost.
     */
    public ByteString
        getSshKnownHostBytes() {
      // Encodes and caches the known-host String once.
      Object ref = sshKnownHost_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        sshKnownHost_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string ssh_known_host = 12;</code>
     * @param value The sshKnownHost to set.
     * @return This builder for chaining.
     */
    public Builder setSshKnownHost(
        String value) {
      // Null is rejected; the value is stored under bit 0x800, which is 1 << 11 for field 12.
      if (value == null) { throw new NullPointerException(); }
      sshKnownHost_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>string ssh_known_host = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearSshKnownHost() {
      // Resets ssh_known_host to "" and clears bit 0x800.
      sshKnownHost_ = getDefaultInstance().getSshKnownHost();
      bitField0_ = (bitField0_ & ~0x00000800);
      onChanged();
      return this;
    }
    /**
     * <code>string ssh_known_host = 12;</code>
     * @param value The bytes for sshKnownHost to set.
     * @return This builder for chaining.
     */
    public Builder setSshKnownHostBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked for UTF-8 and then stored under bit 0x800.
      checkByteStringIsUtf8(value);
      sshKnownHost_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }

    /**
     * Starts false by Java default, which matches the message default.
     */
    private boolean ueberTunnel_ ;
    /**
     * <code>bool ueber_tunnel = 13;</code>
     * @return The ueberTunnel.
     */
    @Override
    public boolean getUeberTunnel() {
      return ueberTunnel_;
    }
    /**
     * <code>bool ueber_tunnel = 13;</code>
     * @param value The ueberTunnel to set.
     * @return This builder for chaining.
     */
    public Builder setUeberTunnel(boolean value) {

      // Any value sets bit 0x1000, including false, in which case the built message gets the same
      // false it would have had anyway.
      ueberTunnel_ = value;
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>bool ueber_tunnel = 13;</code>
     * @return This builder for chaining.
     */
    public Builder clearUeberTunnel() {
      // Clears bit 0x1000 and restores false, so the built message keeps its default.
      bitField0_ = (bitField0_ & ~0x00001000);
      ueberTunnel_ = false;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.StorageTarget)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.StorageTarget)
  private static final StorageTarget DEFAULT_INSTANCE;
  static {
    // Created in a static block that comes before PARSER in the source, so newBuilder() inside the
    // parser always finds a non-null default instance.
    DEFAULT_INSTANCE = new StorageTarget();
  }

  /**
   * Returns the one shared empty instance. mergeFrom and toBuilder test against it by identity.
   */
  public static StorageTarget getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One stateless parser shared by every parseFrom overload, by parser() and by getParserForType.
   */
  private static final Parser<StorageTarget>
      PARSER = new AbstractParser<StorageTarget>() {
    @Override
    public StorageTarget parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse gets its own builder from newBuilder(), so concurrent parses share no state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Attaches whatever was read before the error as the unfinished message, so callers can
        // inspect partial data.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Rethrows this failure as an InvalidProtocolBufferException, so callers only catch one
        // exception type; the partial message is attached in the same way.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped in an InvalidProtocolBufferException that carries the
        // partial message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check here; the callers' parseFrom path performs
      // that check afterwards.
      return builder.buildPartial();
    }
  };

  /**
   * Gives code outside the class the same parser the static methods use.
   */
  public static Parser<StorageTarget> parser() {
    return PARSER;
  }

  @Override
  public Parser<StorageTarget> getParserForType() {
    // Instance access to the shared parser, so generic Message code can parse this type without
    // knowing the class.
    return PARSER;
  }

  @Override
  public StorageTarget getDefaultInstanceForType() {
    // Every instance reports the same shared empty default message.
    return DEFAULT_INSTANCE;
  }

}
