/*
 * Holds an immutable set of web-server options and converts it to and from the protobuf wire
 * format. The options are a body-size string, three int32 timeouts, a cache-day count, several
 * boolean switches and a list of dotfile exception strings. New instances come only from the
 * nested Builder, which records touched fields in a bit mask and copies just those into a fresh
 * message in buildPartial, or from PARSER, which feeds a stream into a new Builder. Serialization
 * skips every scalar at its default value and writes fields in number order, then unknown fields.
 * getSerializedSize, hashCode and isInitialized cache their results in fields of the message.
 * After a build, message and builder share one frozen dotfile exception list, so the builder
 * copies it before any further edit.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.util.Objects;

/**
 * Protobuf type {@code kastra.v1.WebserverSettings}
 */
public final class WebserverSettings extends GeneratedMessage
    implements
    // @@protoc_insertion_point(message_implements:kastra.v1.WebserverSettings)
    WebserverSettingsOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once at class initialisation: the protobuf runtime checks that it can serve a message
    // class declared against the listed version numbers and throws otherwise, so a mismatched
    // runtime fails here rather than at first use.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "WebserverSettings");
  }
  // Use WebserverSettings.newBuilder() to construct.
  private WebserverSettings(GeneratedMessage.Builder<?> builder) {
    // Fields start at their declared initializers; Builder.buildPartialFields then overwrites only
    // those fields whose bits are set in the builder's mask.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE, so the default message holds the empty string and the
   * shared empty list.
   */
  private WebserverSettings() {
    maxBodySize_ = "";
    dotfileExceptions_ = LazyStringArrayList.emptyList();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // Reads a static field on State, so the message class and its Builder report one shared
    // descriptor.
    return State.internal_static_kastra_v1_WebserverSettings_descriptor;
  }

  @Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return State.internal_static_kastra_v1_WebserverSettings_descriptor;
  }

  @Override
  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and to Builder
    // before the table is returned; descriptor-based merging and field access go through this
    // table.
    return State.internal_static_kastra_v1_WebserverSettings_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            WebserverSettings.class, WebserverSettings.Builder.class);
  }

  /**
   * The field-number constants also feed hashCode, where each number is mixed in ahead of its
   * value, so equal values in different fields still hash differently.
   */
  public static final int MAX_BODY_SIZE_FIELD_NUMBER = 1;
  /**
   * Holds either a String or the raw UTF-8 ByteString read from the wire. The two getters below
   * convert on demand and store the converted form back, which is why the field is volatile even
   * though the message is otherwise immutable.
   */
  @SuppressWarnings("serial")
  private volatile Object maxBodySize_ = "";
  /**
   * <code>string max_body_size = 1;</code>
   * @return The maxBodySize.
   */
  @Override
  public String getMaxBodySize() {
    // A String is returned as is; otherwise the bytes are decoded once and the String is cached,
    // so later calls, equals and hashCode don't decode again.
    Object ref = maxBodySize_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      maxBodySize_ = s;
      return s;
    }
  }
  /**
   * <code>string max_body_size = 1;</code>
   * @return The bytes for maxBodySize.
   */
  @Override
  public ByteString
      getMaxBodySizeBytes() {
    Object ref = maxBodySize_;
    if (ref instanceof String) {
      // The reverse conversion: the text is encoded once and the bytes are cached. Alternating
      // between the two getters converts back and forth, each time replacing the stored form.
      ByteString b = ByteString.copyFromUtf8((String) ref);
      maxBodySize_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int REQUEST_TIMEOUT_FIELD_NUMBER = 2;
  /**
   * Scalar fields keep their proto3 default until a builder sets them; a value of 0 or false can't
   * be told apart from an absent field.
   */
  private int requestTimeout_ = 0;
  /**
   * <code>int32 request_timeout = 2;</code>
   * @return The requestTimeout.
   */
  @Override
  public int getRequestTimeout() {
    return requestTimeout_;
  }

  public static final int BACKEND_TIMEOUT_FIELD_NUMBER = 3;
  private int backendTimeout_ = 0;
  /**
   * <code>int32 backend_timeout = 3;</code>
   * @return The backendTimeout.
   */
  @Override
  public int getBackendTimeout() {
    return backendTimeout_;
  }

  public static final int KEEPALIVE_TIMEOUT_FIELD_NUMBER = 4;
  private int keepaliveTimeout_ = 0;
  /**
   * <code>int32 keepalive_timeout = 4;</code>
   * @return The keepaliveTimeout.
   */
  @Override
  public int getKeepaliveTimeout() {
    return keepaliveTimeout_;
  }

  public static final int GZIP_FIELD_NUMBER = 5;
  private boolean gzip_ = false;
  /**
   * <code>bool gzip = 5;</code>
   * @return The gzip.
   */
  @Override
  public boolean getGzip() {
    return gzip_;
  }

  public static final int AUTOINDEX_FIELD_NUMBER = 6;
  private boolean autoindex_ = false;
  /**
   * <code>bool autoindex = 6;</code>
   * @return The autoindex.
   */
  @Override
  public boolean getAutoindex() {
    return autoindex_;
  }

  public static final int SECURITY_HEADERS_FIELD_NUMBER = 7;
  private boolean securityHeaders_ = false;
  /**
   * <code>bool security_headers = 7;</code>
   * @return The securityHeaders.
   */
  @Override
  public boolean getSecurityHeaders() {
    return securityHeaders_;
  }

  public static final int STATIC_CACHE_DAYS_FIELD_NUMBER = 8;
  private int staticCacheDays_ = 0;
  /**
   * <code>int32 static_cache_days = 8;</code>
   * @return The staticCacheDays.
   */
  @Override
  public int getStaticCacheDays() {
    return staticCacheDays_;
  }

  public static final int DOTFILES_OPEN_FIELD_NUMBER = 9;
  private boolean dotfilesOpen_ = false;
  /**
   * <code>bool dotfiles_open = 9;</code>
   * @return The dotfilesOpen.
   */
  @Override
  public boolean getDotfilesOpen() {
    return dotfilesOpen_;
  }

  public static final int DOTFILE_EXCEPTIONS_FIELD_NUMBER = 10;
  /**
   * Never modified on the message side: it is either the shared empty list or a list that
   * buildPartialFields froze before handing it over.
   */
  @SuppressWarnings("serial")
  private LazyStringArrayList dotfileExceptions_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string dotfile_exceptions = 10;</code>
   * @return A list containing the dotfileExceptions.
   */
  public com.google.protobuf.ProtocolStringList
      getDotfileExceptionsList() {
    // Returns the internal list itself without copying; it is unmodifiable, so callers can't
    // change the message through it.
    return dotfileExceptions_;
  }
  /**
   * <code>repeated string dotfile_exceptions = 10;</code>
   * @return The count of dotfileExceptions.
   */
  public int getDotfileExceptionsCount() {
    return dotfileExceptions_.size();
  }
  /**
   * <code>repeated string dotfile_exceptions = 10;</code>
   * @param index The index of the element to return.
   * @return The dotfileExceptions at the given index.
   */
  public String getDotfileExceptions(int index) {
    // An index outside 0..count-1 throws from the list; an element held as bytes is decoded when
    // read.
    return dotfileExceptions_.get(index);
  }
  /**
   * <code>repeated string dotfile_exceptions = 10;</code>
   * @param index The index of the value to return.
   * @return The bytes of the dotfileExceptions at the given index.
   */
  public ByteString
      getDotfileExceptionsBytes(int index) {
    // Returns the element as UTF-8 bytes, encoding it first if it is stored as a String.
    return dotfileExceptions_.getByteString(index);
  }

  public static final int ROBOTS_NOINDEX_FIELD_NUMBER = 11;
  private boolean robotsNoindex_ = false;
  /**
   * <code>bool robots_noindex = 11;</code>
   * @return The robotsNoindex.
   */
  @Override
  public boolean getRobotsNoindex() {
    return robotsNoindex_;
  }

  public static final int ROBOTS_NOFOLLOW_FIELD_NUMBER = 12;
  private boolean robotsNofollow_ = false;
  /**
   * <code>bool robots_nofollow = 12;</code>
   * @return The robotsNofollow.
   */
  @Override
  public boolean getRobotsNofollow() {
    return robotsNofollow_;
  }

  /**
   * Tri-state cache: -1 means not yet checked, 1 means initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so there is nothing to check and the first call simply
    // records true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order and only when they differ from the default, so an
    // all-default message writes only its unknown fields, zero bytes when there are none.
    if (!GeneratedMessage.isStringEmpty(maxBodySize_)) {
      // writeString accepts either stored form of the field, so no conversion to String happens
      // while serializing.
      GeneratedMessage.writeString(output, 1, maxBodySize_);
    }
    // For example requestTimeout_ = 30 is written as tag byte 16 ((2 << 3) | varint wire type 0)
    // followed by the byte 30; a negative int32 is sign-extended and takes ten bytes.
    if (requestTimeout_ != 0) {
      output.writeInt32(2, requestTimeout_);
    }
    if (backendTimeout_ != 0) {
      output.writeInt32(3, backendTimeout_);
    }
    if (keepaliveTimeout_ != 0) {
      output.writeInt32(4, keepaliveTimeout_);
    }
    if (gzip_ != false) {
      output.writeBool(5, gzip_);
    }
    if (autoindex_ != false) {
      output.writeBool(6, autoindex_);
    }
    if (securityHeaders_ != false) {
      output.writeBool(7, securityHeaders_);
    }
    if (staticCacheDays_ != 0) {
      output.writeInt32(8, staticCacheDays_);
    }
    if (dotfilesOpen_ != false) {
      output.writeBool(9, dotfilesOpen_);
    }
    // Each element gets its own tag 82, empty strings included; getRaw passes whichever form is
    // stored, without decoding.
    for (int i = 0; i < dotfileExceptions_.size(); i++) {
      GeneratedMessage.writeString(output, 10, dotfileExceptions_.getRaw(i));
    }
    if (robotsNoindex_ != false) {
      output.writeBool(11, robotsNoindex_);
    }
    if (robotsNofollow_ != false) {
      output.writeBool(12, robotsNofollow_);
    }
    // Unknown fields kept from parsing are written last, so data for fields this class doesn't
    // know survives a parse and re-serialize round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed; the message is immutable, so the cached value stays
    // valid for its lifetime.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // The total must match what writeTo emits byte for byte, because length-prefixed writers use
    // it as the prefix.
    size += computeSerializedSizeFields();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Mirrors writeTo condition by condition; a field added to one and not the other makes the
   * memoized size disagree with the bytes written.
   */
  private int computeSerializedSizeFields() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(maxBodySize_)) {
      size += GeneratedMessage.computeStringSize(1, maxBodySize_);
    }
    if (requestTimeout_ != 0) {
      size += CodedOutputStream.computeInt32Size(2, requestTimeout_);
    }
    if (backendTimeout_ != 0) {
      size += CodedOutputStream.computeInt32Size(3, backendTimeout_);
    }
    if (keepaliveTimeout_ != 0) {
      size += CodedOutputStream.computeInt32Size(4, keepaliveTimeout_);
    }
    if (gzip_ != false) {
      size += CodedOutputStream.computeBoolSize(5, gzip_);
    }
    if (autoindex_ != false) {
      size += CodedOutputStream.computeBoolSize(6, autoindex_);
    }
    if (securityHeaders_ != false) {
      size += CodedOutputStream.computeBoolSize(7, securityHeaders_);
    }
    if (staticCacheDays_ != 0) {
      size += CodedOutputStream.computeInt32Size(8, staticCacheDays_);
    }
    if (dotfilesOpen_ != false) {
      size += CodedOutputStream.computeBoolSize(9, dotfilesOpen_);
    }
    {
      // Each element costs its length varint plus its bytes, and tag 82 fits in one byte, hence 1
      // per element. For elements ".env" and ".git", dataSize is 5 + 5 = 10, plus 2 tag bytes, 12
      // bytes in all; an empty list adds nothing.
      int dataSize = 0;
      for (int i = 0; i < dotfileExceptions_.size(); i++) {
        dataSize += computeStringSizeNoTag(dotfileExceptions_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getDotfileExceptionsList().size();
    }
    if (robotsNoindex_ != false) {
      size += CodedOutputStream.computeBoolSize(11, robotsNoindex_);
    }
    if (robotsNofollow_ != false) {
      size += CodedOutputStream.computeBoolSize(12, robotsNofollow_);
    }
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity is a fast path; an object of another type falls back to the superclass's
    // descriptor-based comparison.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof WebserverSettings)) {
      return super.equals(obj);
    }
    WebserverSettings other = (WebserverSettings) obj;

    // The text is compared after decoding, so one side holding bytes and the other a String still
    // compare equal when the content matches. All twelve fields and the unknown fields must match.
    if (!getMaxBodySize()
        .equals(other.getMaxBodySize())) return false;
    if (getRequestTimeout()
        != other.getRequestTimeout()) return false;
    if (getBackendTimeout()
        != other.getBackendTimeout()) return false;
    if (getKeepaliveTimeout()
        != other.getKeepaliveTimeout()) return false;
    if (getGzip()
        != other.getGzip()) return false;
    if (getAutoindex()
        != other.getAutoindex()) return false;
    if (getSecurityHeaders()
        != other.getSecurityHeaders()) return false;
    if (getStaticCacheDays()
        != other.getStaticCacheDays()) return false;
    if (getDotfilesOpen()
        != other.getDotfilesOpen()) return false;
    // List equality is element by element and order-sensitive, so ["a", "b"] differs from ["b",
    // "a"].
    if (!getDotfileExceptionsList()
        .equals(other.getDotfileExceptionsList())) return false;
    if (getRobotsNoindex()
        != other.getRobotsNoindex()) return false;
    if (getRobotsNofollow()
        != other.getRobotsNofollow()) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A value of 0 means not yet computed; a hash that happens to be 0 is simply recomputed on
    // each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from the descriptor, then mixes each field number and value with multipliers 37 and
    // 53, and closes with the unknown fields. Every field compared in equals is hashed here, which
    // keeps equal messages at equal hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + MAX_BODY_SIZE_FIELD_NUMBER;
    hash = (53 * hash) + getMaxBodySize().hashCode();
    hash = (37 * hash) + REQUEST_TIMEOUT_FIELD_NUMBER;
    hash = (53 * hash) + getRequestTimeout();
    hash = (37 * hash) + BACKEND_TIMEOUT_FIELD_NUMBER;
    hash = (53 * hash) + getBackendTimeout();
    hash = (37 * hash) + KEEPALIVE_TIMEOUT_FIELD_NUMBER;
    hash = (53 * hash) + getKeepaliveTimeout();
    hash = (37 * hash) + GZIP_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getGzip());
    hash = (37 * hash) + AUTOINDEX_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getAutoindex());
    hash = (37 * hash) + SECURITY_HEADERS_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getSecurityHeaders());
    hash = (37 * hash) + STATIC_CACHE_DAYS_FIELD_NUMBER;
    hash = (53 * hash) + getStaticCacheDays();
    hash = (37 * hash) + DOTFILES_OPEN_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getDotfilesOpen());
    // The list is mixed in only when non-empty, while every scalar is mixed in even at its
    // default.
    if (getDotfileExceptionsCount() > 0) {
      hash = (37 * hash) + DOTFILE_EXCEPTIONS_FIELD_NUMBER;
      hash = (53 * hash) + getDotfileExceptionsList().hashCode();
    }
    hash = (37 * hash) + ROBOTS_NOINDEX_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getRobotsNoindex());
    hash = (37 * hash) + ROBOTS_NOFOLLOW_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getRobotsNofollow());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static WebserverSettings parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-array, ByteString and ByteBuffer overloads all delegate to PARSER. It throws
    // InvalidProtocolBufferException on malformed input and then checks isInitialized, which
    // always passes for this message.
    return PARSER.parseFrom(data);
  }
  public static WebserverSettings parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WebserverSettings parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WebserverSettings parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WebserverSettings parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WebserverSettings parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WebserverSettings parseFrom(java.io.InputStream input)
      throws IOException {
    // Stream overloads go through parseWithIOException so that a real I/O failure reaches the
    // caller as the original IOException instead of wrapped in InvalidProtocolBufferException.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WebserverSettings parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static WebserverSettings parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can sit
    // back to back in one stream; at end of stream before any prefix it returns null.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static WebserverSettings parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static WebserverSettings parseFrom(
      CodedInputStream input)
      throws IOException {
    // Parsing runs until tag 0 or end of input, so a caller reading from a stream that holds more
    // data afterwards must bound it first, for example with pushLimit.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WebserverSettings parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder() takes the cheap branch in toBuilder and yields an empty
    // Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(WebserverSettings prototype) {
    // mergeFrom copies the prototype's non-default scalars and its list, which for a fresh builder
    // amounts to a copy of the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance needs no merge; any other message is merged into a fresh builder,
    // leaving this message untouched.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message sits inside another builder; the parent learns of edits through
    // onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.WebserverSettings}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.WebserverSettings)
      WebserverSettingsOrBuilder {
    /**
     * One bit per field in field-number order, from 0x1 for max_body_size to 0x800 for
     * robots_nofollow (field 12 is 1 << 11). A set bit means the field was set, merged or parsed
     * since the last clear, and buildPartialFields will copy it.
     */
    private int bitField0_;

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return State.internal_static_kastra_v1_WebserverSettings_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return State.internal_static_kastra_v1_WebserverSettings_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WebserverSettings.class, WebserverSettings.Builder.class);
    }

    // Construct using WebserverSettings.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      // super.clear() resets the unknown fields; then every field and the mask return to their
      // defaults. The list is replaced rather than emptied in place, because it may be shared with
      // a message already built.
      super.clear();
      bitField0_ = 0;
      maxBodySize_ = "";
      requestTimeout_ = 0;
      backendTimeout_ = 0;
      keepaliveTimeout_ = 0;
      gzip_ = false;
      autoindex_ = false;
      securityHeaders_ = false;
      staticCacheDays_ = 0;
      dotfilesOpen_ = false;
      dotfileExceptions_ =
          LazyStringArrayList.emptyList();
      robotsNoindex_ = false;
      robotsNofollow_ = false;
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return State.internal_static_kastra_v1_WebserverSettings_descriptor;
    }

    @Override
    public WebserverSettings getDefaultInstanceForType() {
      return WebserverSettings.getDefaultInstance();
    }

    @Override
    public WebserverSettings build() {
      // isInitialized always returns true for this message, so the uninitialized-message exception
      // is never thrown here.
      WebserverSettings result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public WebserverSettings buildPartial() {
      // The constructor leaves every field at its default, so when no bit is set there is nothing
      // to copy. onBuilt is the library hook run after each build, and the builder stays usable
      // afterwards.
      WebserverSettings result = new WebserverSettings(this);
      if (bitField0_ != 0) { buildPartialFields(result); }
      onBuilt();
      return result;
    }

    private void buildPartialFields(WebserverSettings result) {
      // Only marked fields are copied, so a field set and then cleared keeps the message default.
      // A field explicitly set to its default is copied too, with the same result.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.maxBodySize_ = maxBodySize_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.requestTimeout_ = requestTimeout_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.backendTimeout_ = backendTimeout_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.keepaliveTimeout_ = keepaliveTimeout_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.gzip_ = gzip_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.autoindex_ = autoindex_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.securityHeaders_ = securityHeaders_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.staticCacheDays_ = staticCacheDays_;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.dotfilesOpen_ = dotfilesOpen_;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        // The list is frozen before it is shared, so message and builder can point at one list.
        // The next builder edit finds it unmodifiable in ensureDotfileExceptionsIsMutable and
        // works on a copy, leaving the built message unchanged.
        dotfileExceptions_.makeImmutable();
        result.dotfileExceptions_ = dotfileExceptions_;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.robotsNoindex_ = robotsNoindex_;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.robotsNofollow_ = robotsNofollow_;
      }
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Another WebserverSettings takes the typed path; any other message goes to the superclass's
      // descriptor-based merge, which rejects a message of a different type.
      if (other instanceof WebserverSettings) {
        return mergeFrom((WebserverSettings)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(WebserverSettings other) {
      // Merging the default instance would change nothing, so it returns at once without calling
      // onChanged.
      if (other == WebserverSettings.getDefaultInstance()) return this;
      // Only non-default values overwrite, so a 0, false or "" in other leaves this builder's
      // value alone and a merge can never reset a field. The string is copied in its stored form,
      // String or bytes, without conversion.
      if (!other.getMaxBodySize().isEmpty()) {
        maxBodySize_ = other.maxBodySize_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      // The setters used for the remaining scalars also set the field's bit and call onChanged.
      if (other.getRequestTimeout() != 0) {
        setRequestTimeout(other.getRequestTimeout());
      }
      if (other.getBackendTimeout() != 0) {
        setBackendTimeout(other.getBackendTimeout());
      }
      if (other.getKeepaliveTimeout() != 0) {
        setKeepaliveTimeout(other.getKeepaliveTimeout());
      }
      if (other.getGzip() != false) {
        setGzip(other.getGzip());
      }
      if (other.getAutoindex() != false) {
        setAutoindex(other.getAutoindex());
      }
      if (other.getSecurityHeaders() != false) {
        setSecurityHeaders(other.getSecurityHeaders());
      }
      if (other.getStaticCacheDays() != 0) {
        setStaticCacheDays(other.getStaticCacheDays());
      }
      if (other.getDotfilesOpen() != false) {
        setDotfilesOpen(other.getDotfilesOpen());
      }
      // Lists concatenate rather than replace. If this list is empty, other's unmodifiable list is
      // adopted by reference and copied before any later edit; otherwise its elements are
      // appended, so [".env"] merged with [".git"] gives [".env", ".git"].
      if (!other.dotfileExceptions_.isEmpty()) {
        if (dotfileExceptions_.isEmpty()) {
          dotfileExceptions_ = other.dotfileExceptions_;
          bitField0_ |= 0x00000200;
        } else {
          ensureDotfileExceptionsIsMutable();
          dotfileExceptions_.addAll(other.dotfileExceptions_);
        }
        onChanged();
      }
      if (other.getRobotsNoindex() != false) {
        setRobotsNoindex(other.getRobotsNoindex());
      }
      if (other.getRobotsNofollow() != false) {
        setRobotsNofollow(other.getRobotsNofollow());
      }
      // Unknown fields from other are merged too; the final onChanged runs even when only unknown
      // fields differed.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no required fields, a builder in any state can be built.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any input is read.
      Objects.requireNonNull(extensionRegistry);
      try {
        // Reads tag by tag until readTag returns 0 at end of input, or an end-group tag ends the
        // message. Each tag is (field number << 3) | wire type: 10 is field 1 length-delimited (1
        // << 3 | 2), 16 is field 2 varint (2 << 3 | 0), and so on up to 96 for field 12.
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // readStringRequireUtf8 rejects invalid UTF-8 with InvalidProtocolBufferException.
              // When a scalar tag appears twice, the later value overwrites the earlier one, so
              // the last occurrence wins.
              maxBodySize_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 16: {
              requestTimeout_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 24: {
              backendTimeout_ = input.readInt32();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 32: {
              keepaliveTimeout_ = input.readInt32();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            case 40: {
              gzip_ = input.readBool();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 48: {
              autoindex_ = input.readBool();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            case 56: {
              securityHeaders_ = input.readBool();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            case 64: {
              staticCacheDays_ = input.readInt32();
              bitField0_ |= 0x00000080;
              break;
            } // case 64
            case 72: {
              dotfilesOpen_ = input.readBool();
              bitField0_ |= 0x00000100;
              break;
            } // case 72
            // Each occurrence of tag 82 appends one element. Bit 0x200 is set inside
            // ensureDotfileExceptionsIsMutable, which also copies the list first if it is frozen
            // or shared.
            case 82: {
              ensureDotfileExceptionsIsMutable();
              dotfileExceptions_.add(input.readStringRequireUtf8());
              break;
            } // case 82
            case 88: {
              robotsNoindex_ = input.readBool();
              bitField0_ |= 0x00000400;
              break;
            } // case 88
            case 96: {
              robotsNofollow_ = input.readBool();
              bitField0_ |= 0x00000800;
              break;
            } // case 96
            // Unrecognised tags are stored as unknown fields and written back by writeTo. These
            // include a known field number sent with a different wire type, such as tag 18 for
            // field 2.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // unwrapIOException turns a wrapped I/O failure back into the original IOException. Format
        // errors propagate as they are, and the fields read before the error stay in the builder.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike, so a parent builder learns of any fields written
        // before an error.
        onChanged();
      } // finally
      return this;
    }

    /**
     * Same dual String/ByteString storage as the message field, converted lazily by the two
     * getters below.
     */
    private Object maxBodySize_ = "";
    /**
     * <code>string max_body_size = 1;</code>
     * @return The maxBodySize.
     */
    public String getMaxBodySize() {
      Object ref = maxBodySize_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        maxBodySize_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string max_body_size = 1;</code>
     * @return The bytes for maxBodySize.
     */
    public ByteString
        getMaxBodySizeBytes() {
      Object ref = maxBodySize_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        maxBodySize_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string max_body_size = 1;</code>
     * @param value The maxBodySize to set.
     * @return This builder for chaining.
     */
    public Builder setMaxBodySize(
        String value) {
      // A null value throws NullPointerException; clearMaxBodySize is the way back to the empty
      // default.
      if (value == null) { throw new NullPointerException(); }
      maxBodySize_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string max_body_size = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearMaxBodySize() {
      // Resets to the default instance's value, the empty string, and drops the bit so
      // buildPartialFields leaves the message default in place.
      maxBodySize_ = getDefaultInstance().getMaxBodySize();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string max_body_size = 1;</code>
     * @param value The bytes for maxBodySize to set.
     * @return This builder for chaining.
     */
    public Builder setMaxBodySizeBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are rejected before being stored, matching what the parser
      // enforces through readStringRequireUtf8.
      checkByteStringIsUtf8(value);
      maxBodySize_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * Builder scalars start at the Java defaults 0 and false, which equal the proto3 defaults the
     * message uses.
     */
    private int requestTimeout_ ;
    /**
     * <code>int32 request_timeout = 2;</code>
     * @return The requestTimeout.
     */
    @Override
    public int getRequestTimeout() {
      return requestTimeout_;
    }
    /**
     * <code>int32 request_timeout = 2;</code>
     * @param value The requestTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setRequestTimeout(int value) {

      // Any int32 is accepted, including zero and negatives, with no range check. Setting 0 still
      // marks the bit, and the copy in buildPartialFields then writes the same 0 the message
      // already holds.
      requestTimeout_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>int32 request_timeout = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestTimeout() {
      // Dropping the bit means buildPartialFields skips the field, and resetting the value keeps
      // the builder's own getter consistent.
      bitField0_ = (bitField0_ & ~0x00000002);
      requestTimeout_ = 0;
      onChanged();
      return this;
    }

    private int backendTimeout_ ;
    /**
     * <code>int32 backend_timeout = 3;</code>
     * @return The backendTimeout.
     */
    @Override
    public int getBackendTimeout() {
      return backendTimeout_;
    }
    /**
     * <code>int32 backend_timeout = 3;</code>
     * @param value The backendTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setBackendTimeout(int value) {

      // Marks bit 0x4; as with the other timeouts, the value is stored exactly as given.
      backendTimeout_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>int32 backend_timeout = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearBackendTimeout() {
      bitField0_ = (bitField0_ & ~0x00000004);
      backendTimeout_ = 0;
      onChanged();
      return this;
    }

    private int keepaliveTimeout_ ;
    /**
     * <code>int32 keepalive_timeout = 4;</code>
     * @return The keepaliveTimeout.
     */
    @Override
    public int getKeepaliveTimeout() {
      return keepaliveTimeout_;
    }
    /**
     * <code>int32 keepalive_timeout = 4;</code>
     * @param value The keepaliveTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setKeepaliveTimeout(int value) {

      // Marks bit 0x8; negative values are stored as given and would serialize as ten-byte
      // varints.
      keepaliveTimeout_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>int32 keepalive_timeout = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearKeepaliveTimeout() {
      bitField0_ = (bitField0_ & ~0x00000008);
      keepaliveTimeout_ = 0;
      onChanged();
      return this;
    }

    private boolean gzip_ ;
    /**
     * <code>bool gzip = 5;</code>
     * @return The gzip.
     */
    @Override
    public boolean getGzip() {
      return gzip_;
    }
    /**
     * <code>bool gzip = 5;</code>
     * @param value The gzip to set.
     * @return This builder for chaining.
     */
    public Builder setGzip(boolean value) {

      // Marks bit 0x10; setting false still marks it, and the copied false equals the message
      // default.
      gzip_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>bool gzip = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearGzip() {
      bitField0_ = (bitField0_ & ~0x00000010);
      gzip_ = false;
      onChanged();
      return this;
    }

    private boolean autoindex_ ;
    /**
     * <code>bool autoindex = 6;</code>
     * @return The autoindex.
     */
    @Override
    public boolean getAutoindex() {
      return autoindex_;
    }
    /**
     * <code>bool autoindex = 6;</code>
     * @param value The autoindex to set.
     * @return This builder for chaining.
     */
    public Builder setAutoindex(boolean value) {

      // Marks bit 0x20 for field 6.
      autoindex_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>bool autoindex = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearAutoindex() {
      bitField0_ = (bitField0_ & ~0x00000020);
      autoindex_ = false;
      onChanged();
      return this;
    }

    private boolean securityHeaders_ ;
    /**
     * <code>bool security_headers = 7;</code>
     * @return The securityHeaders.
     */
    @Override
    public boolean getSecurityHeaders() {
      return securityHeaders_;
    }
    /**
     * <code>bool security_headers = 7;</code>
     * @param value The securityHeaders to set.
     * @return This builder for chaining.
     */
    public Builder setSecurityHeaders(boolean value) {

      // Marks bit 0x40 for field 7.
      securityHeaders_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>bool security_headers = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearSecurityHeaders() {
      bitField0_ = (bitField0_ & ~0x00000040);
      securityHeaders_ = false;
      onChanged();
      return this;
    }

    private int staticCacheDays_ ;
    /**
     * <code>int32 static_cache_days = 8;</code>
     * @return The staticCacheDays.
     */
    @Override
    public int getStaticCacheDays() {
      return staticCacheDays_;
    }
    /**
     * <code>int32 static_cache_days = 8;</code>
     * @param value The staticCacheDays to set.
     * @return This builder for chaining.
     */
    public Builder setStaticCacheDays(int value) {

      // Marks bit 0x80; neither a lower nor an upper bound is enforced on the day count.
      staticCacheDays_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>int32 static_cache_days = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearStaticCacheDays() {
      bitField0_ = (bitField0_ & ~0x00000080);
      staticCacheDays_ = 0;
      onChanged();
      return this;
    }

    private boolean dotfilesOpen_ ;
    /**
     * <code>bool dotfiles_open = 9;</code>
     * @return The dotfilesOpen.
     */
    @Override
    public boolean getDotfilesOpen() {
      return dotfilesOpen_;
    }
    /**
     * <code>bool dotfiles_open = 9;</code>
     * @param value The dotfilesOpen to set.
     * @return This builder for chaining.
     */
    public Builder setDotfilesOpen(boolean value) {

      // Marks bit 0x100 for field 9.
      dotfilesOpen_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>bool dotfiles_open = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearDotfilesOpen() {
      bitField0_ = (bitField0_ & ~0x00000100);
      dotfilesOpen_ = false;
      onChanged();
      return this;
    }

    private LazyStringArrayList dotfileExceptions_ =
        LazyStringArrayList.emptyList();
    /**
     * Copy-on-write guard. The list is unmodifiable when it is the shared empty list, when
     * getDotfileExceptionsList or buildPartial froze it, or when mergeFrom adopted another
     * message's list. In each case a modifiable copy replaces it, so nothing already handed out
     * changes, and bit 0x200 is set.
     */
    private void ensureDotfileExceptionsIsMutable() {
      if (!dotfileExceptions_.isModifiable()) {
        dotfileExceptions_ =
            new LazyStringArrayList(dotfileExceptions_);
      }
      bitField0_ |= 0x00000200;
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @return A list containing the dotfileExceptions.
     */
    public com.google.protobuf.ProtocolStringList
        getDotfileExceptionsList() {
      // Freezing before returning gives the caller a read-only list that never changes afterwards,
      // because the next edit on this builder copies it first.
      dotfileExceptions_.makeImmutable();
      return dotfileExceptions_;
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @return The count of dotfileExceptions.
     */
    public int getDotfileExceptionsCount() {
      // Unlike the list getter, count and index reads don't freeze the list, so they cause no
      // later copy.
      return dotfileExceptions_.size();
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @param index The index of the element to return.
     * @return The dotfileExceptions at the given index.
     */
    public String getDotfileExceptions(int index) {
      return dotfileExceptions_.get(index);
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @param index The index of the value to return.
     * @return The bytes of the dotfileExceptions at the given index.
     */
    public ByteString
        getDotfileExceptionsBytes(int index) {
      return dotfileExceptions_.getByteString(index);
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @param index The index to set the value at.
     * @param value The dotfileExceptions to set.
     * @return This builder for chaining.
     */
    public Builder setDotfileExceptions(
        int index, String value) {
      // Null is rejected before the list is touched. An index outside 0..count-1 throws from set
      // only after ensureDotfileExceptionsIsMutable has already copied the list and set the bit.
      if (value == null) { throw new NullPointerException(); }
      ensureDotfileExceptionsIsMutable();
      dotfileExceptions_.set(index, value);
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @param value The dotfileExceptions to add.
     * @return This builder for chaining.
     */
    public Builder addDotfileExceptions(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureDotfileExceptionsIsMutable();
      dotfileExceptions_.add(value);
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @param values The dotfileExceptions to add.
     * @return This builder for chaining.
     */
    public Builder addAllDotfileExceptions(
        Iterable<String> values) {
      // The list is made modifiable first, so the library helper adds each element of values to a
      // list owned by this builder alone.
      ensureDotfileExceptionsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, dotfileExceptions_);
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearDotfileExceptions() {
      // Replaces the list with the shared empty list instead of clearing in place, so a list
      // already returned by getDotfileExceptionsList or held by a built message stays intact.
      dotfileExceptions_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000200);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dotfile_exceptions = 10;</code>
     * @param value The bytes of the dotfileExceptions to add.
     * @return This builder for chaining.
     */
    public Builder addDotfileExceptionsBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Invalid UTF-8 is rejected; a valid element is stored as raw bytes and decoded only when
      // read as a String.
      checkByteStringIsUtf8(value);
      ensureDotfileExceptionsIsMutable();
      dotfileExceptions_.add(value);
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }

    private boolean robotsNoindex_ ;
    /**
     * <code>bool robots_noindex = 11;</code>
     * @return The robotsNoindex.
     */
    @Override
    public boolean getRobotsNoindex() {
      return robotsNoindex_;
    }
    /**
     * <code>bool robots_noindex = 11;</code>
     * @param value The robotsNoindex to set.
     * @return This builder for chaining.
     */
    public Builder setRobotsNoindex(boolean value) {

      // Marks bit 0x400 for field 11.
      robotsNoindex_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>bool robots_noindex = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearRobotsNoindex() {
      bitField0_ = (bitField0_ & ~0x00000400);
      robotsNoindex_ = false;
      onChanged();
      return this;
    }

    private boolean robotsNofollow_ ;
    /**
     * <code>bool robots_nofollow = 12;</code>
     * @return The robotsNofollow.
     */
    @Override
    public boolean getRobotsNofollow() {
      return robotsNofollow_;
    }
    /**
     * <code>bool robots_nofollow = 12;</code>
     * @param value The robotsNofollow to set.
     * @return This builder for chaining.
     */
    public Builder setRobotsNofollow(boolean value) {

      // Marks bit 0x800 for field 12, the highest bit the mask uses.
      robotsNofollow_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>bool robots_nofollow = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearRobotsNofollow() {
      bitField0_ = (bitField0_ & ~0x00000800);
      robotsNofollow_ = false;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.WebserverSettings)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.WebserverSettings)
  private static final WebserverSettings DEFAULT_INSTANCE;
  static {
    // Created with the private no-arg constructor, so every field holds its default. newBuilder,
    // toBuilder and mergeFrom's shortcut all start from or compare against this one instance.
    DEFAULT_INSTANCE = new WebserverSettings();
  }

  /**
   * The same instance is returned on every call, so callers may compare against it by reference,
   * as mergeFrom does.
   */
  public static WebserverSettings getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<WebserverSettings>
      PARSER = new AbstractParser<WebserverSettings>() {
    @Override
    public WebserverSettings parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses into a fresh builder. On any failure the thrown exception carries the fields read
      // so far as an unfinished message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // An uninitialized-message failure is converted to the protocol-buffer exception type this
        // method declares, with the partial message attached.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(
            builder.buildPartial());
      } catch (IOException e) {
        // Plain I/O errors are wrapped too, so parsePartialFrom throws only
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the isInitialized check; the public parseFrom paths run that check on
      // the result.
      return builder.buildPartial();
    }
  };

  /**
   * One parser serves all calls; it keeps no state between them, since each parse uses a new
   * builder.
   */
  public static Parser<WebserverSettings> parser() {
    return PARSER;
  }

  @Override
  public Parser<WebserverSettings> getParserForType() {
    return PARSER;
  }

  @Override
  public WebserverSettings getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
