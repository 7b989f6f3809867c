/*
 * Holds a protobuf message with an optional Timestamp field at and three string fields, art,
 * ursache and detail, along with the Builder that assembles it and the parser that reads it from
 * the wire. Builder setters record each set field in a bit mask, and buildPartial copies only the
 * flagged fields into a new message that is not changed afterwards. writeTo and getSerializedSize
 * emit at only when its presence bit is set, and emit each string only when it is non-empty.
 * Strings are stored as either String or ByteString and converted lazily, with the converted form
 * cached back into the same field. Every parse goes through PARSER, which fills a fresh Builder
 * from a CodedInputStream and attaches the partly built message to any error it throws.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code kastra.v1.WildflyVersuch}
 */
public final class WildflyVersuch extends GeneratedMessage implements WildflyVersuchOrBuilder {
  private static final long serialVersionUID = 0L;

  static {
    // Runs once at class load: the protobuf runtime checks these numbers against its own version
    // and throws if it cannot support them, so a mismatched library fails here rather than during
    // later use.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "WildflyVersuch");
  }

  // Use WildflyVersuch.newBuilder() to construct.
  private WildflyVersuch(GeneratedMessage.Builder<?> builder) {
    // Used only by Builder.buildPartial; the fields keep their declared defaults until
    // buildPartial0 copies the flagged values in.
    super(builder);
  }

  /**
   * Used only to create DEFAULT_INSTANCE: all strings are empty, at_ stays null and the bit mask
   * stays zero, so hasAt is false.
   */
  private WildflyVersuch() {
    art_ = "";
    ursache_ = "";
    detail_ = "";
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_WildflyVersuch_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_WildflyVersuch_descriptor;
  }

  @Override
  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_WildflyVersuch_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            WildflyVersuch.class, WildflyVersuch.Builder.class);
  }

  /**
   * Bit 0x1 records that at is present; no other bit is ever set on a built message, because unset
   * strings are recognised by being empty.
   */
  private int bitField0_;
  public static final int AT_FIELD_NUMBER = 1;
  private Timestamp at_;
  /**
   * <code>.google.protobuf.Timestamp at = 1;</code>
   * @return Whether the at field is set.
   */
  @Override
  public boolean hasAt() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.google.protobuf.Timestamp at = 1;</code>
   * @return The at.
   */
  @Override
  public Timestamp getAt() {
    // Never returns null: an unset field yields the shared default Timestamp, so callers must use
    // hasAt to tell unset apart from an explicitly empty value.
    return at_ == null ? Timestamp.getDefaultInstance() : at_;
  }
  /**
   * <code>.google.protobuf.Timestamp at = 1;</code>
   */
  @Override
  public TimestampOrBuilder getAtOrBuilder() {
    return at_ == null ? Timestamp.getDefaultInstance() : at_;
  }

  public static final int ART_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a UTF-8 ByteString; volatile so that the form cached by one getter is
   * visible to readers on other threads.
   */
  @SuppressWarnings("serial")
  private volatile Object art_ = "";
  /**
   * <code>string art = 2;</code>
   * @return The art.
   */
  @Override
  public String getArt() {
    // Decodes at most once. After parsing, art_ is a ByteString; the first call decodes it and
    // stores the String, and later calls return that String directly.
    Object ref = art_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      art_ = s;
      return s;
    }
  }
  /**
   * <code>string art = 2;</code>
   * @return The bytes for art.
   */
  @Override
  public ByteString
      getArtBytes() {
    // Mirror of getArt: the String is encoded once and the bytes are cached, so later
    // serialization can reuse them.
    Object ref = art_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      art_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int URSACHE_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object ursache_ = "";
  /**
   * <code>string ursache = 3;</code>
   * @return The ursache.
   */
  @Override
  public String getUrsache() {
    // Same decode-once caching as getArt.
    Object ref = ursache_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      ursache_ = s;
      return s;
    }
  }
  /**
   * <code>string ursache = 3;</code>
   * @return The bytes for ursache.
   */
  @Override
  public ByteString
      getUrsacheBytes() {
    // Same encode-once caching as getArtBytes.
    Object ref = ursache_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      ursache_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DETAIL_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object detail_ = "";
  /**
   * <code>string detail = 4;</code>
   * @return The detail.
   */
  @Override
  public String getDetail() {
    // Same decode-once caching as getArt.
    Object ref = detail_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      detail_ = s;
      return s;
    }
  }
  /**
   * <code>string detail = 4;</code>
   * @return The bytes for detail.
   */
  @Override
  public ByteString
      getDetailBytes() {
    // Same encode-once caching as getArtBytes.
    Object ref = detail_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      detail_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Tri-state cache: -1 means not yet checked, 1 means initialized and 0 means not; with no
   * required fields the check always ends at 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order. An explicitly set default Timestamp is still
    // written as an empty message, while an empty string is skipped, so an empty string and an
    // unset string are identical on the wire.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getAt());
    }
    if (!isStringEmpty(art_)) {
      GeneratedMessage.writeString(output, 2, art_);
    }
    if (!isStringEmpty(ursache_)) {
      GeneratedMessage.writeString(output, 3, ursache_);
    }
    if (!isStringEmpty(detail_)) {
      GeneratedMessage.writeString(output, 4, detail_);
    }
    // Fields kept from parsing that this type does not recognise are written back last, so they
    // survive a read-then-write round trip.
    getUnknownFields().writeTo(output);
  }

  /**
   * Must test exactly the same conditions as writeTo; if they differ, length prefixes computed
   * from this size would not match the bytes actually written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getAt());
    }
    if (!isStringEmpty(art_)) {
      size += GeneratedMessage.computeStringSize(2, art_);
    }
    if (!isStringEmpty(ursache_)) {
      size += GeneratedMessage.computeStringSize(3, ursache_);
    }
    if (!isStringEmpty(detail_)) {
      size += GeneratedMessage.computeStringSize(4, detail_);
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // -1 means not computed; the cached value remains valid because a built message's fields are
    // never reassigned.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type go to the superclass comparison.
    if (!(obj instanceof WildflyVersuch)) {
      return super.equals(obj);
    }
    WildflyVersuch other = (WildflyVersuch) obj;

    // at is compared only when both sides have it, so two messages without at are equal whatever
    // their internal at_ holds.
    if (hasAt() != other.hasAt()) return false;
    if (hasAt()) {
      if (!getAt()
          .equals(other.getAt())) return false;
    }
    // Strings are compared by their decoded values, so a message holding a ByteString equals one
    // holding the same text as a String.
    if (!getArt()
        .equals(other.getArt())) return false;
    if (!getUrsache()
        .equals(other.getUrsache())) return false;
    if (!getDetail()
        .equals(other.getDetail())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero is read as not yet computed, so a hash that happened to come out as 0 would be
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then each field number followed by its value, using different
    // multipliers; at contributes only when present, which keeps this consistent with equals.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasAt()) {
      hash = (37 * hash) + AT_FIELD_NUMBER;
      hash = (53 * hash) + getAt().hashCode();
    }
    hash = (37 * hash) + ART_FIELD_NUMBER;
    hash = (53 * hash) + getArt().hashCode();
    hash = (37 * hash) + URSACHE_FIELD_NUMBER;
    hash = (53 * hash) + getUrsache().hashCode();
    hash = (37 * hash) + DETAIL_FIELD_NUMBER;
    hash = (53 * hash) + getDetail().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER; the in-memory variants report malformed input as
   * InvalidProtocolBufferException.
   */
  public static WildflyVersuch parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WildflyVersuch parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WildflyVersuch parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WildflyVersuch parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WildflyVersuch parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WildflyVersuch parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WildflyVersuch parseFrom(InputStream input)
      throws IOException {
    // Stream variants go through parseWithIOException so that a read failure on the stream is
    // raised as a plain IOException.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WildflyVersuch parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static WildflyVersuch parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then parses only that many bytes, so several messages
    // can be read one after another from the same stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static WildflyVersuch parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static WildflyVersuch parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WildflyVersuch parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns a new empty Builder, so every call yields an
    // independent builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(WildflyVersuch prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Creates a builder attached to a parent builder, so that changes made through it are reported
    // to the parent via onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.WildflyVersuch}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.WildflyVersuch)
      WildflyVersuchOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_WildflyVersuch_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_WildflyVersuch_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WildflyVersuch.class, WildflyVersuch.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.WildflyVersuch.newBuilder()
    private Builder() {
      // The nested at builder is created eagerly only when the alwaysUseFieldBuilders flag is set;
      // otherwise it is created on first use.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (alwaysUseFieldBuilders) {
        internalGetAtFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets every field and disposes the nested at builder so that it is detached from this
      // builder; the next access creates a new one.
      super.clear();
      bitField0_ = 0;
      at_ = null;
      if (atBuilder_ != null) {
        atBuilder_.dispose();
        atBuilder_ = null;
      }
      art_ = "";
      ursache_ = "";
      detail_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_WildflyVersuch_descriptor;
    }

    @Override
    public WildflyVersuch getDefaultInstanceForType() {
      return WildflyVersuch.getDefaultInstance();
    }

    @Override
    public WildflyVersuch build() {
      // The message has no required fields, so this check always passes and build behaves like
      // buildPartial.
      WildflyVersuch result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public WildflyVersuch buildPartial() {
      // When no bit is set, the copy is skipped and the result keeps all defaults.
      WildflyVersuch result = new WildflyVersuch(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Copies only the fields whose builder bit is set. For example, after setArt("x") alone the
     * mask is 0x2, so only art is copied and the result's bit mask stays 0. Only the at bit is
     * carried into the message.
     */
    private void buildPartial0(WildflyVersuch result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // If a nested builder exists, it holds the current value and is built here; otherwise the
        // stored Timestamp is used as is.
        result.at_ = atBuilder_ == null
            ? at_ : (Timestamp) atBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.art_ = art_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.ursache_ = ursache_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.detail_ = detail_;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A message of the same type takes the direct field path; any other Message is merged field
      // by field through the superclass's reflective merge.
      if (other instanceof WildflyVersuch) {
        return mergeFrom((WildflyVersuch)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merge rules: at is merged field by field through mergeAt, and a non-empty string in other
     * overwrites this builder's value while an empty one leaves it alone. For example, art "a"
     * merged with other art "" stays "a", and merged with "b" becomes "b".
     */
    public Builder mergeFrom(WildflyVersuch other) {
      // The default instance carries no values, so merging it changes nothing.
      if (other == WildflyVersuch.getDefaultInstance()) return this;
      if (other.hasAt()) {
        mergeAt(other.getAt());
      }
      if (!other.getArt().isEmpty()) {
        // The raw stored object, String or ByteString, is copied, so no UTF-8 conversion happens
        // during the merge.
        art_ = other.art_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getUrsache().isEmpty()) {
        ursache_ = other.ursache_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (!other.getDetail().isEmpty()) {
        detail_ = other.detail_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Each tag is the field number shifted left by three, OR'd with wire type 2 for
      // length-delimited data. For example, field 2 gives (2<<3)|2 = 18. Tag 0 means the input is
      // exhausted.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // at is read into the nested builder, so a repeated occurrence of field 1 merges
              // into the earlier value instead of replacing it.
              input.readMessage(
                  internalGetAtFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              // Throws on invalid UTF-8; a later occurrence of the same string field overwrites
              // the earlier one.
              art_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              ursache_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              detail_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            default: {
              // Unrecognised tags are stored as unknown fields; a false return means an end-group
              // tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Restores the underlying IOException when the protobuf exception only wraps one.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so parents are notified of the fields already read before
        // the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder presence bits: 0x1 is at, 0x2 is art, 0x4 is ursache and 0x8 is detail.
     */
    private int bitField0_;

    /**
     * Only one of at_ and atBuilder_ holds the value at a time; once atBuilder_ exists, at_ is
     * nulled and the builder becomes the source.
     */
    private Timestamp at_;
    private SingleFieldBuilder<
        Timestamp, Timestamp.Builder, TimestampOrBuilder> atBuilder_;
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     * @return Whether the at field is set.
     */
    public boolean hasAt() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     * @return The at.
     */
    public Timestamp getAt() {
      if (atBuilder_ == null) {
        return at_ == null ? Timestamp.getDefaultInstance() : at_;
      } else {
        return atBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     */
    public Builder setAt(Timestamp value) {
      if (atBuilder_ == null) {
        // A null value is rejected here, before anything is stored.
        Objects.requireNonNull(value);
        at_ = value;
      } else {
        atBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     */
    public Builder setAt(
        Timestamp.Builder builderForValue) {
      if (atBuilder_ == null) {
        // The given builder is built immediately, so later changes to it are not reflected in this
        // builder.
        at_ = builderForValue.build();
      } else {
        atBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     */
    public Builder mergeAt(Timestamp value) {
      if (atBuilder_ == null) {
        // When at already holds a non-default value, the incoming Timestamp is merged into it
        // field by field. For example, seconds 5 merged with nanos 7 keeps both. Otherwise the
        // incoming value simply replaces it.
        if (((bitField0_ & 0x00000001) != 0) &&
          at_ != null &&
          at_ != Timestamp.getDefaultInstance()) {
          getAtBuilder().mergeFrom(value);
        } else {
          at_ = value;
        }
      } else {
        atBuilder_.mergeFrom(value);
      }
      if (at_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     */
    public Builder clearAt() {
      bitField0_ = (bitField0_ & ~0x00000001);
      at_ = null;
      if (atBuilder_ != null) {
        atBuilder_.dispose();
        atBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     */
    public Timestamp.Builder getAtBuilder() {
      // Marks at as present even if the caller changes nothing, so the built message reports hasAt
      // true and writes an empty Timestamp.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetAtFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     */
    public TimestampOrBuilder getAtOrBuilder() {
      if (atBuilder_ != null) {
        return atBuilder_.getMessageOrBuilder();
      } else {
        return at_ == null ?
            Timestamp.getDefaultInstance() : at_;
      }
    }
    /**
     * <code>.google.protobuf.Timestamp at = 1;</code>
     */
    private SingleFieldBuilder<
        Timestamp, Timestamp.Builder, TimestampOrBuilder>
        internalGetAtFieldBuilder() {
      // Created lazily and seeded with the current value; at_ is then nulled so that the nested
      // builder is the only copy.
      if (atBuilder_ == null) {
        atBuilder_ = new SingleFieldBuilder<
            Timestamp, Timestamp.Builder, TimestampOrBuilder>(
                getAt(),
                getParentForChildren(),
                isClean());
        at_ = null;
      }
      return atBuilder_;
    }

    /**
     * Holds a String or a ByteString, converted lazily in the same way as the message's field.
     */
    private Object art_ = "";
    /**
     * <code>string art = 2;</code>
     * @return The art.
     */
    public String getArt() {
      Object ref = art_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        art_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string art = 2;</code>
     * @return The bytes for art.
     */
    public ByteString
        getArtBytes() {
      Object ref = art_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        art_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string art = 2;</code>
     * @param value The art to set.
     * @return This builder for chaining.
     */
    public Builder setArt(
        String value) {
      Objects.requireNonNull(value);
      art_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string art = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearArt() {
      // Resets the value to the default instance's empty string and clears bit 0x2, so
      // buildPartial no longer copies it.
      art_ = getDefaultInstance().getArt();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string art = 2;</code>
     * @param value The bytes for art to set.
     * @return This builder for chaining.
     */
    public Builder setArtBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Rejects bytes that are not valid UTF-8, so a later getArt can always decode them.
      checkByteStringIsUtf8(value);
      art_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * Same String-or-ByteString storage as art_, tracked by bit 0x4.
     */
    private Object ursache_ = "";
    /**
     * <code>string ursache = 3;</code>
     * @return The ursache.
     */
    public String getUrsache() {
      Object ref = ursache_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        ursache_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string ursache = 3;</code>
     * @return The bytes for ursache.
     */
    public ByteString
        getUrsacheBytes() {
      Object ref = ursache_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        ursache_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string ursache = 3;</code>
     * @param value The ursache to set.
     * @return This builder for chaining.
     */
    public Builder setUrsache(
        String value) {
      Objects.requireNonNull(value);
      ursache_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string ursache = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearUrsache() {
      // Resets the value to empty and clears bit 0x4.
      ursache_ = getDefaultInstance().getUrsache();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string ursache = 3;</code>
     * @param value The bytes for ursache to set.
     * @return This builder for chaining.
     */
    public Builder setUrsacheBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Rejects bytes that are not valid UTF-8.
      checkByteStringIsUtf8(value);
      ursache_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * Same String-or-ByteString storage as art_, tracked by bit 0x8.
     */
    private Object detail_ = "";
    /**
     * <code>string detail = 4;</code>
     * @return The detail.
     */
    public String getDetail() {
      Object ref = detail_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        detail_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string detail = 4;</code>
     * @return The bytes for detail.
     */
    public ByteString
        getDetailBytes() {
      Object ref = detail_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        detail_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string detail = 4;</code>
     * @param value The detail to set.
     * @return This builder for chaining.
     */
    public Builder setDetail(
        String value) {
      Objects.requireNonNull(value);
      detail_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>string detail = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearDetail() {
      // Resets the value to empty and clears bit 0x8.
      detail_ = getDefaultInstance().getDetail();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>string detail = 4;</code>
     * @param value The bytes for detail to set.
     * @return This builder for chaining.
     */
    public Builder setDetailBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Rejects bytes that are not valid UTF-8.
      checkByteStringIsUtf8(value);
      detail_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.WildflyVersuch)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.WildflyVersuch)
  private static final WildflyVersuch DEFAULT_INSTANCE;
  static {
    // Created once; newBuilder, toBuilder and the shortcut in mergeFrom all compare against or
    // start from this instance.
    DEFAULT_INSTANCE = new WildflyVersuch();
  }

  public static WildflyVersuch getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<WildflyVersuch>
      PARSER = new AbstractParser<WildflyVersuch>() {
    @Override
    public WildflyVersuch parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses into a fresh builder and skips the initialization check, since no field is
      // required.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Any failure carries the fields read so far as the unfinished message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Other I/O failures are wrapped so that the parser reports only
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<WildflyVersuch> parser() {
    return PARSER;
  }

  @Override
  public Parser<WildflyVersuch> getParserForType() {
    return PARSER;
  }

  @Override
  public WildflyVersuch getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
