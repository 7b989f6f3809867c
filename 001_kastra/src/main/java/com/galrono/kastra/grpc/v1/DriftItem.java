/*
 * Holds one file's drift record as an immutable protobuf message: four UTF-8 text fields (path,
 * expected and actual SHA-256 text, diff) and two flags (missing, unmanaged). Values are set on
 * the nested Builder, which records each set field in a bitmask; buildPartial copies only the
 * marked fields into a new message. Decoding runs through PARSER, which feeds a fresh Builder's
 * tag loop and builds the result. Encoding (writeTo) and sizing (getSerializedSize) skip empty
 * strings and false flags, so defaults never reach the wire. Each text field holds either a String
 * or a ByteString, and the getters convert between them lazily and cache the converted form.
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
import java.util.Objects;

/**
 * One file's drift status.
 *
 * Protobuf type {@code kastra.v1.DriftItem}
 */
@SuppressWarnings("type.argument")
public final class DriftItem extends GeneratedMessage implements
// @@protoc_insertion_point(message_implements:kastra.v1.DriftItem)
    DriftItemOrBuilder {

  private static final long serialVersionUID = 0L;

  static {
    // Runs once at class load and checks that the protobuf runtime on the classpath accepts the
    // version numbers given here; if it does not, the check throws and class initialization fails.
    RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "DriftItem");
  }

  // Use DriftItem.newBuilder() to construct.
  private DriftItem(GeneratedMessage.Builder<?> builder) {
    // Only unknown fields are taken from the builder here; the six field values are copied
    // afterwards by Builder.buildPartial0.
    super(builder);
  }

  /**
   * Called only to create DEFAULT_INSTANCE, so the shared default always has four empty strings
   * and two false flags.
   */
  private DriftItem() {
    path_ = "";
    expectedSha256_ = "";
    actualSha256_ = "";
    diff_ = "";
  }

  public static final Descriptors.Descriptor getDescriptor() {
    // Both this static form and getDescriptorForType return the same descriptor object held by
    // Agent.
    return Agent.internal_static_kastra_v1_DriftItem_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Agent.internal_static_kastra_v1_DriftItem_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    // Reflective access by field name goes through this table, which is bound to this class and
    // its Builder on first use.
    return Agent.internal_static_kastra_v1_DriftItem_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DriftItem.class, Builder.class);
  }

  public static final int PATH_FIELD_NUMBER = 1;

  /**
   * Holds either a String or a ByteString with the same text; volatile so a form cached by one
   * thread is seen by others, and a race between two converting threads only stores equal values.
   */
  @SuppressWarnings("serial")
  private volatile Object path_ = "";

  /**
   * <code>string path = 1;</code>
   *
   * @return The path.
   */
  @Override
  public String getPath() {
    // When the field holds bytes, they are decoded once and the String replaces them, so later
    // calls return without decoding.
    Object ref = path_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      path_ = s;
      return s;
    }
  }

  /**
   * <code>string path = 1;</code>
   *
   * @return The bytes for path.
   */
  @Override
  public ByteString getPathBytes() {
    // Mirror of getPath: a held String is encoded once and the ByteString is cached, so the field
    // switches form depending on which getter ran last.
    Object ref = path_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      path_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int EXPECTED_SHA256_FIELD_NUMBER = 2;

  @SuppressWarnings("serial")
  private volatile Object expectedSha256_ = "";

  /**
   * <code>string expected_sha256 = 2;</code>
   *
   * @return The expectedSha256.
   */
  @Override
  public String getExpectedSha256() {
    // Same lazy decode-and-cache scheme as getPath.
    Object ref = expectedSha256_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      expectedSha256_ = s;
      return s;
    }
  }

  /**
   * <code>string expected_sha256 = 2;</code>
   *
   * @return The bytes for expectedSha256.
   */
  @Override
  public ByteString getExpectedSha256Bytes() {
    // Same encode-and-cache scheme as getPathBytes.
    Object ref = expectedSha256_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      expectedSha256_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ACTUAL_SHA256_FIELD_NUMBER = 3;

  @SuppressWarnings("serial")
  private volatile Object actualSha256_ = "";

  /**
   * <code>string actual_sha256 = 3;</code>
   *
   * @return The actualSha256.
   */
  @Override
  public String getActualSha256() {
    // Decodes held bytes once and keeps the String.
    Object ref = actualSha256_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      actualSha256_ = s;
      return s;
    }
  }

  /**
   * <code>string actual_sha256 = 3;</code>
   *
   * @return The bytes for actualSha256.
   */
  @Override
  public ByteString getActualSha256Bytes() {
    Object ref = actualSha256_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      actualSha256_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DIFF_FIELD_NUMBER = 4;

  @SuppressWarnings("serial")
  private volatile Object diff_ = "";

  /**
   * <code>string diff = 4;</code>
   *
   * @return The diff.
   */
  @Override
  public String getDiff() {
    // Decodes held bytes once and keeps the String.
    Object ref = diff_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      diff_ = s;
      return s;
    }
  }

  /**
   * <code>string diff = 4;</code>
   *
   * @return The bytes for diff.
   */
  @Override
  public ByteString getDiffBytes() {
    Object ref = diff_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      diff_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int MISSING_FIELD_NUMBER = 5;

  /**
   * Stays false unless the builder marked it; false is never written to the wire.
   */
  private boolean missing_ = false;

  /**
   * <code>bool missing = 5;</code>
   *
   * @return The missing.
   */
  @Override
  public boolean getMissing() {
    return missing_;
  }

  public static final int UNMANAGED_FIELD_NUMBER = 6;

  private boolean unmanaged_ = false;

  /**
   * <code>bool unmanaged = 6;</code>
   *
   * @return The unmanaged.
   */
  @Override
  public boolean getUnmanaged() {
    return unmanaged_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    // With no required fields the cache becomes 1 on the first call, so this method always returns
    // true.
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fields are written in ascending number order, and empty strings and false flags are skipped,
    // so an all-default message writes only its unknown fields, which go last so unrecognised data
    // round-trips.
    if (!GeneratedMessage.isStringEmpty(path_)) {
      GeneratedMessage.writeString(output, 1, path_);
    }
    if (!GeneratedMessage.isStringEmpty(expectedSha256_)) {
      GeneratedMessage.writeString(output, 2, expectedSha256_);
    }
    if (!GeneratedMessage.isStringEmpty(actualSha256_)) {
      GeneratedMessage.writeString(output, 3, actualSha256_);
    }
    if (!GeneratedMessage.isStringEmpty(diff_)) {
      GeneratedMessage.writeString(output, 4, diff_);
    }
    if (missing_ != false) {
      output.writeBool(5, missing_);
    }
    if (unmanaged_ != false) {
      output.writeBool(6, unmanaged_);
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Must test exactly the same conditions as writeTo, or the computed size would not match the
   * bytes written. Example: path "a/b" costs 1 tag byte + 1 length byte + 3 bytes = 5, and missing
   * true costs 1 tag byte + 1 value byte = 2, so the total is 7.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(path_)) {
      size += GeneratedMessage.computeStringSize(1, path_);
    }
    if (!GeneratedMessage.isStringEmpty(expectedSha256_)) {
      size += GeneratedMessage.computeStringSize(2, expectedSha256_);
    }
    if (!GeneratedMessage.isStringEmpty(actualSha256_)) {
      size += GeneratedMessage.computeStringSize(3, actualSha256_);
    }
    if (!GeneratedMessage.isStringEmpty(diff_)) {
      size += GeneratedMessage.computeStringSize(4, diff_);
    }
    if (missing_ != false) {
      size += CodedOutputStream.computeBoolSize(5, missing_);
    }
    if (unmanaged_ != false) {
      size += CodedOutputStream.computeBoolSize(6, unmanaged_);
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; the message never changes, so the cached value
    // stays valid.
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
    // Any other message type goes to the inherited comparison instead of returning false directly.
    if (!(obj instanceof DriftItem)) {
      return super.equals(obj);
    }
    DriftItem other = (DriftItem) obj;

    // Compares the decoded strings, so a field held as a String equals one held as a ByteString
    // with the same text.
    if (!getPath()
        .equals(other.getPath())) return false;
    if (!getExpectedSha256()
        .equals(other.getExpectedSha256())) return false;
    if (!getActualSha256()
        .equals(other.getActualSha256())) return false;
    if (!getDiff()
        .equals(other.getDiff())) return false;
    if (getMissing()
        != other.getMissing()) return false;
    if (getUnmanaged()
        != other.getUnmanaged()) return false;
    // Unknown fields count too, so two items that differ only in unrecognised data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed, so a hash that really works out to 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, each field number and each value with fixed multipliers, reading
    // through the getters so the stored form does not matter and equal messages hash alike.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + PATH_FIELD_NUMBER;
    hash = (53 * hash) + getPath().hashCode();
    hash = (37 * hash) + EXPECTED_SHA256_FIELD_NUMBER;
    hash = (53 * hash) + getExpectedSha256().hashCode();
    hash = (37 * hash) + ACTUAL_SHA256_FIELD_NUMBER;
    hash = (53 * hash) + getActualSha256().hashCode();
    hash = (37 * hash) + DIFF_FIELD_NUMBER;
    hash = (53 * hash) + getDiff().hashCode();
    hash = (37 * hash) + MISSING_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(getMissing());
    hash = (37 * hash) + UNMANAGED_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(getUnmanaged());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static DriftItem parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every in-memory parseFrom form delegates to PARSER and reports malformed input as
    // InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }

  public static DriftItem parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static DriftItem parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static DriftItem parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static DriftItem parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static DriftItem parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static DriftItem parseFrom(InputStream input) throws IOException {
    // The stream forms go through parseWithIOException, so a failure in the stream itself surfaces
    // as a plain IOException.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static DriftItem parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static DriftItem parseDelimitedFrom(InputStream input) throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from a single stream.
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static DriftItem parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static DriftItem parseFrom(CodedInputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static DriftItem parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }

  public static Builder newBuilder() {
    // The default instance yields an empty Builder, so every field starts at "" or false.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(DriftItem prototype) {
    // Only fields of prototype that differ from their defaults are copied (see Builder.mergeFrom).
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
      AbstractMessage.BuilderParent parent) {
    // A builder created with a parent notifies that parent when it changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * One file's drift status.
   *
   * Protobuf type {@code kastra.v1.DriftItem}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.DriftItem)
      DriftItemOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return Agent.internal_static_kastra_v1_DriftItem_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return Agent.internal_static_kastra_v1_DriftItem_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DriftItem.class, Builder.class);
    }

    // Construct using DriftItem.newBuilder()
    private Builder() {

    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      // Attaches this builder to a parent so that changes here are reported upward.
      super(parent);
    }

    @Override
    public Builder clear() {
      // Resetting bitField0_ to 0 makes buildPartial copy nothing, so a cleared builder builds a
      // message equal to the default.
      super.clear();
      bitField0_ = 0;
      path_ = "";
      expectedSha256_ = "";
      actualSha256_ = "";
      diff_ = "";
      missing_ = false;
      unmanaged_ = false;
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return Agent.internal_static_kastra_v1_DriftItem_descriptor;
    }

    @Override
    public DriftItem getDefaultInstanceForType() {
      return DriftItem.getDefaultInstance();
    }

    @Override
    public DriftItem build() {
      DriftItem result = buildPartial();
      // isInitialized always returns true for this type, so build never throws here and gives the
      // same result as buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public DriftItem buildPartial() {
      // Fields whose bit is clear are not copied and keep the message defaults of "" and false;
      // with no bits set, the copy step is skipped entirely.
      DriftItem result = new DriftItem(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Bits map to fields in order: 0x1 path, 0x2 expected, 0x4 actual, 0x8 diff, 0x10 missing,
     * 0x20 unmanaged. Example: after setPath and setMissing(true), bitField0_ is 0x11, so only
     * path_ and missing_ are copied, and the stored String or ByteString object is shared rather
     * than re-encoded.
     */
    private void buildPartial0(DriftItem result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.path_ = path_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.expectedSha256_ = expectedSha256_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.actualSha256_ = actualSha256_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.diff_ = diff_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.missing_ = missing_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.unmanaged_ = unmanaged_;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Another DriftItem takes the typed field-by-field merge; any other Message goes through the
      // inherited reflective merge.
      if (other instanceof DriftItem) {
        return mergeFrom((DriftItem)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(DriftItem other) {
      // Merging the default changes nothing, so it returns at once.
      if (other == DriftItem.getDefaultInstance()) return this;
      // Only non-empty strings overwrite, so an empty field in other never clears a value already
      // in this builder.
      if (!other.getPath().isEmpty()) {
        path_ = other.path_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getExpectedSha256().isEmpty()) {
        expectedSha256_ = other.expectedSha256_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getActualSha256().isEmpty()) {
        actualSha256_ = other.actualSha256_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (!other.getDiff().isEmpty()) {
        diff_ = other.diff_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      // Flags are copied only when true, so merging a message whose flag is false never turns a
      // true flag off.
      if (other.getMissing() != false) {
        setMissing(other.getMissing());
      }
      if (other.getUnmanaged() != false) {
        setUnmanaged(other.getUnmanaged());
      }
      // Unknown fields from other are merged as well, so unrecognised data is kept.
      mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The message has no required fields, so a builder in any state can be built.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // The registry must be non-null even though no field here uses extensions.
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        // Loops until tag 0 (end of input) or an end-group tag. Each tag is the field number
        // shifted left by 3, OR the wire type, so 10 is field 1 as length-delimited and 40 is
        // field 5 as varint. A field that appears twice keeps the last value read.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Bytes that are not valid UTF-8 fail the parse with an exception instead of being
              // stored.
              path_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              expectedSha256_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              actualSha256_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              diff_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 40: {
              missing_ = input.readBool();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 48: {
              unmanaged_ = input.readBool();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            // Any other tag, such as an unknown field number or a known field sent with a
            // different wire type, is kept as an unknown field; parseUnknownField returns false
            // only for an end-group tag.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException from the stream, that underlying IOException is
        // rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so listeners still hear about the fields stored before the error,
        // which stay in the builder.
        onChanged();
      } // finally
      return this;
    }

    /**
     * One bit per field marks values set since creation or clear; buildPartial0 reads it.
     */
    private int bitField0_;

    /**
     * Holds a String or a ByteString, like the message field, and switches form lazily through the
     * getters below.
     */
    private Object path_ = "";
    /**
     * <code>string path = 1;</code>
     *
     * @return The path.
     */
    public String getPath() {
      // Decodes held bytes once and caches the String for later reads.
      Object ref = path_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        path_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string path = 1;</code>
     *
     * @return The bytes for path.
     */
    public ByteString getPathBytes() {
      Object ref = path_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        path_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string path = 1;</code>
     *
     * @param value The path to set.
     * @return This builder for chaining.
     */
    public Builder setPath(
        String value) {
      // Null throws NullPointerException; setting "" still marks the bit, but copying "" has the
      // same effect as the default.
      Objects.requireNonNull(value);
      path_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string path = 1;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearPath() {
      // Restores the default empty string and clears the bit, so buildPartial leaves the message's
      // own default.
      path_ = getDefaultInstance().getPath();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string path = 1;</code>
     *
     * @param value The bytes for path to set.
     * @return This builder for chaining.
     */
    public Builder setPathBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Bytes that are not valid UTF-8 are rejected with an exception before anything is stored.
      checkByteStringIsUtf8(value);
      path_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private Object expectedSha256_ = "";
    /**
     * <code>string expected_sha256 = 2;</code>
     *
     * @return The expectedSha256.
     */
    public String getExpectedSha256() {
      Object ref = expectedSha256_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        expectedSha256_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string expected_sha256 = 2;</code>
     *
     * @return The bytes for expectedSha256.
     */
    public ByteString getExpectedSha256Bytes() {
      Object ref = expectedSha256_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        expectedSha256_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string expected_sha256 = 2;</code>
     *
     * @param value The expectedSha256 to set.
     * @return This builder for chaining.
     */
    public Builder setExpectedSha256(
        String value) {
      // Rejects null, then stores the text and marks bit 0x2.
      Objects.requireNonNull(value);
      expectedSha256_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string expected_sha256 = 2;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearExpectedSha256() {
      // Drops bit 0x2, so the built message keeps its empty default.
      expectedSha256_ = getDefaultInstance().getExpectedSha256();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string expected_sha256 = 2;</code>
     *
     * @param value The bytes for expectedSha256 to set.
     * @return This builder for chaining.
     */
    public Builder setExpectedSha256Bytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Invalid UTF-8 is rejected before the bytes are stored.
      checkByteStringIsUtf8(value);
      expectedSha256_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object actualSha256_ = "";
    /**
     * <code>string actual_sha256 = 3;</code>
     *
     * @return The actualSha256.
     */
    public String getActualSha256() {
      Object ref = actualSha256_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        actualSha256_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string actual_sha256 = 3;</code>
     *
     * @return The bytes for actualSha256.
     */
    public ByteString getActualSha256Bytes() {
      Object ref = actualSha256_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        actualSha256_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string actual_sha256 = 3;</code>
     *
     * @param value The actualSha256 to set.
     * @return This builder for chaining.
     */
    public Builder setActualSha256(
        String value) {
      // Rejects null, then stores the text and marks bit 0x4.
      Objects.requireNonNull(value);
      actualSha256_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string actual_sha256 = 3;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearActualSha256() {
      // Drops bit 0x4, so the built message keeps its empty default.
      actualSha256_ = getDefaultInstance().getActualSha256();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string actual_sha256 = 3;</code>
     *
     * @param value The bytes for actualSha256 to set.
     * @return This builder for chaining.
     */
    public Builder setActualSha256Bytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Invalid UTF-8 is rejected before the bytes are stored.
      checkByteStringIsUtf8(value);
      actualSha256_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private Object diff_ = "";
    /**
     * <code>string diff = 4;</code>
     *
     * @return The diff.
     */
    public String getDiff() {
      Object ref = diff_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        diff_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string diff = 4;</code>
     *
     * @return The bytes for diff.
     */
    public ByteString getDiffBytes() {
      Object ref = diff_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        diff_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string diff = 4;</code>
     *
     * @param value The diff to set.
     * @return This builder for chaining.
     */
    public Builder setDiff(
        String value) {
      // Rejects null, then stores the text and marks bit 0x8.
      Objects.requireNonNull(value);
      diff_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>string diff = 4;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearDiff() {
      // Drops bit 0x8, so the built message keeps its empty default.
      diff_ = getDefaultInstance().getDiff();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>string diff = 4;</code>
     *
     * @param value The bytes for diff to set.
     * @return This builder for chaining.
     */
    public Builder setDiffBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Invalid UTF-8 is rejected before the bytes are stored.
      checkByteStringIsUtf8(value);
      diff_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private boolean missing_ ;
    /**
     * <code>bool missing = 5;</code>
     *
     * @return The missing.
     */
    @Override
    public boolean getMissing() {
      return missing_;
    }
    /**
     * <code>bool missing = 5;</code>
     *
     * @param value The missing to set.
     * @return This builder for chaining.
     */
    public Builder setMissing(boolean value) {

      // The bit is set even for false; copying false has the same effect as the default, so the
      // result is unchanged.
      missing_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>bool missing = 5;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearMissing() {
      // Clearing both the bit and the value keeps the builder's own getter consistent with what
      // buildPartial will produce.
      bitField0_ = (bitField0_ & ~0x00000010);
      missing_ = false;
      onChanged();
      return this;
    }

    private boolean unmanaged_ ;
    /**
     * <code>bool unmanaged = 6;</code>
     *
     * @return The unmanaged.
     */
    @Override
    public boolean getUnmanaged() {
      return unmanaged_;
    }
    /**
     * <code>bool unmanaged = 6;</code>
     *
     * @param value The unmanaged to set.
     * @return This builder for chaining.
     */
    public Builder setUnmanaged(boolean value) {

      // The bit is marked for both true and false; only true survives encoding.
      unmanaged_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>bool unmanaged = 6;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearUnmanaged() {
      // Resets the flag to false and drops bit 0x20.
      bitField0_ = (bitField0_ & ~0x00000020);
      unmanaged_ = false;
      onChanged();
      return this;
    }

  }

  // @@protoc_insertion_point(class_scope:kastra.v1.DriftItem)
  private static final DriftItem DEFAULT_INSTANCE;
  static {
    // Built in a static initializer after the version check; newBuilder, mergeFrom and the clear
    // methods all rely on this shared all-default instance.
    DEFAULT_INSTANCE = new DriftItem();
  }

  public static DriftItem getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<DriftItem>
      PARSER = new AbstractParser<DriftItem>() {
    @Override
    public DriftItem parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses into a fresh builder without checking initialization; on any failure, the fields
      // read so far are attached to the exception as the unfinished message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Stream errors that are not protobuf errors are wrapped so that callers always receive
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<DriftItem> parser() {
    // The parser keeps no state between calls, so one shared instance serves every caller.
    return PARSER;
  }

  @Override
  public Parser<DriftItem> getParserForType() {
    return PARSER;
  }

  @Override
  public DriftItem getDefaultInstanceForType() {
    // Returns the same shared instance as getDefaultInstance.
    return DEFAULT_INSTANCE;
  }

}
