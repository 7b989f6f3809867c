/*
 * Defines the immutable kastra.v1.Spamfilter message, which carries three doubles: greylist, junk
 * and reject. A Builder collects values and records which ones were set in presence bits, and
 * buildPartial copies those values into a new instance. Parsing always runs through PARSER, which
 * feeds wire tags into Builder.mergeFrom, and every parseFrom overload delegates to it.
 * Serialization skips any field whose raw bits are zero. The serialized size and the hash code are
 * cached on the instance, which is valid because it never changes after it is built. Descriptors
 * and reflection accessors are looked up in State.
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

/**
 * Protobuf type {@code kastra.v1.Spamfilter}
 */
public final class Spamfilter extends GeneratedMessage implements SpamfilterOrBuilder {
  private static final long serialVersionUID = 0L;

  static {
    // Runs once at class load and fails class initialization if the protobuf runtime on the
    // classpath is incompatible with the version this class declares.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "Spamfilter");
  }

  // Use Spamfilter.newBuilder() to construct.
  private Spamfilter(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used only to create DEFAULT_INSTANCE, so all three fields keep their 0.0 defaults.
   */
  private Spamfilter() {}

  public static final Descriptors.Descriptor getDescriptor() {
    return State.internal_static_kastra_v1_Spamfilter_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return State.internal_static_kastra_v1_Spamfilter_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    // The accessor table binds its reflection accessors lazily on the first call, pairing the
    // message class with its Builder class.
    return State.internal_static_kastra_v1_Spamfilter_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Spamfilter.class, Spamfilter.Builder.class);
  }

  /**
   * Field numbers fix the wire tags as number shifted left by 3, OR the 64-bit wire type 1. For
   * example, greylist is 1<<3|1 = 9, junk is 17 and reject is 25, which are the cases in
   * Builder.mergeFrom.
   */
  public static final int GREYLIST_FIELD_NUMBER = 1;
  /**
   * In proto3 there is no presence flag for this scalar, so an unset value and an explicit 0.0
   * look the same to readers.
   */
  private double greylist_ = 0D;
  /**
   * <code>double greylist = 1;</code>
   * @return The greylist.
   */
  @Override
  public double getGreylist() {
    return greylist_;
  }

  public static final int JUNK_FIELD_NUMBER = 2;
  private double junk_ = 0D;
  /**
   * <code>double junk = 2;</code>
   * @return The junk.
   */
  @Override
  public double getJunk() {
    return junk_;
  }

  public static final int REJECT_FIELD_NUMBER = 3;
  private double reject_ = 0D;
  /**
   * <code>double reject = 3;</code>
   * @return The reject.
   */
  @Override
  public double getReject() {
    return reject_;
  }

  /**
   * The cache is -1 while unknown, 1 for true and 0 for false. Only 1 is ever stored, because this
   * message has no required fields.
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
    // Only positive zero has all raw bits clear, so it is the only value left out. -0.0 has bits
    // 0x8000000000000000 and is written, and so is NaN.
    if (java.lang.Double.doubleToRawLongBits(greylist_) != 0) {
      output.writeDouble(1, greylist_);
    }
    if (java.lang.Double.doubleToRawLongBits(junk_) != 0) {
      output.writeDouble(2, junk_);
    }
    if (java.lang.Double.doubleToRawLongBits(reject_) != 0) {
      output.writeDouble(3, reject_);
    }
    // Unknown fields kept from parsing are written after the known ones, so unrecognized data
    // survives a parse and write round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize stays -1 until the first call. Each nonzero double costs computeDoubleSize = 1
    // tag byte + 8 value bytes, so a message with all three fields set is 27 bytes plus any
    // unknown fields.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (java.lang.Double.doubleToRawLongBits(greylist_) != 0) {
      size += CodedOutputStream.computeDoubleSize(1, greylist_);
    }
    if (java.lang.Double.doubleToRawLongBits(junk_) != 0) {
      size += CodedOutputStream.computeDoubleSize(2, junk_);
    }
    if (java.lang.Double.doubleToRawLongBits(reject_) != 0) {
      size += CodedOutputStream.computeDoubleSize(3, reject_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Spamfilter)) {
      // Any other type falls back to the superclass comparison, which returns false for plain
      // non-messages.
      return super.equals(obj);
    }
    Spamfilter other = (Spamfilter) obj;

    // doubleToLongBits folds every NaN into one canonical pattern, so two NaN values compare equal
    // here, while 0.0 and -0.0 still differ.
    if (java.lang.Double.doubleToLongBits(getGreylist())
        != java.lang.Double.doubleToLongBits(
            other.getGreylist())) return false;
    if (java.lang.Double.doubleToLongBits(getJunk())
        != java.lang.Double.doubleToLongBits(
            other.getJunk())) return false;
    if (java.lang.Double.doubleToLongBits(getReject())
        != java.lang.Double.doubleToLongBits(
            other.getReject())) return false;
    // Two messages with the same field values but different retained unknown fields are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A cached value of 0 means the hash has not been computed yet.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The hash mixes in the descriptor, then each field number and value with separate primes. It
    // uses the same doubleToLongBits view as equals, so messages that are equal always hash alike.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + GREYLIST_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        java.lang.Double.doubleToLongBits(getGreylist()));
    hash = (37 * hash) + JUNK_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        java.lang.Double.doubleToLongBits(getJunk()));
    hash = (37 * hash) + REJECT_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        java.lang.Double.doubleToLongBits(getReject()));
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every byte-based overload passes straight to PARSER and throws InvalidProtocolBufferException
   * on malformed input, with any partially read message attached to it.
   */
  public static Spamfilter parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Spamfilter parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Spamfilter parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Spamfilter parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Spamfilter parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Spamfilter parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Spamfilter parseFrom(java.io.InputStream input)
      throws IOException {
    // The stream overloads go through parseWithIOException, so stream failures reach the caller as
    // plain IOException and not as a wrapped parse exception.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Spamfilter parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static Spamfilter parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // A varint length prefix is read first, so several messages can be read in turn from one
    // stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static Spamfilter parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Spamfilter parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Spamfilter parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns a fresh empty Builder, so this is the same as an
    // empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Spamfilter prototype) {
    // Only the prototype's nonzero fields and its unknown fields are copied, following the merge
    // rules in mergeFrom(Spamfilter).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the all-zero default would change nothing, so that merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // A builder with a parent reports its changes to the parent through onChanged, which is used
    // when it is nested inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.Spamfilter}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.Spamfilter)
      SpamfilterOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return State.internal_static_kastra_v1_Spamfilter_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return State.internal_static_kastra_v1_Spamfilter_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Spamfilter.class, Spamfilter.Builder.class);
    }

    // Construct using Spamfilter.newBuilder()
    private Builder() {

    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      super.clear();
      // Resetting the presence bits makes a later buildPartial skip copying entirely.
      bitField0_ = 0;
      greylist_ = 0D;
      junk_ = 0D;
      reject_ = 0D;
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return State.internal_static_kastra_v1_Spamfilter_descriptor;
    }

    @Override
    public Spamfilter getDefaultInstanceForType() {
      return Spamfilter.getDefaultInstance();
    }

    @Override
    public Spamfilter build() {
      // isInitialized on the result is always true for this type, so build never throws and
      // behaves like buildPartial.
      Spamfilter result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Spamfilter buildPartial() {
      Spamfilter result = new Spamfilter(this);
      // With no presence bits set, the result keeps its 0.0 defaults and the copy step is skipped.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(Spamfilter result) {
      // Mask 0x1 is greylist, 0x2 is junk and 0x4 is reject. Only the fields whose bit is set are
      // copied over the result's zeros.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.greylist_ = greylist_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.junk_ = junk_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.reject_ = reject_;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A typed Spamfilter takes the fast field-by-field path, while any other Message is merged
      // reflectively by the superclass.
      if (other instanceof Spamfilter) {
        return mergeFrom((Spamfilter)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Spamfilter other) {
      // Checks identity against the shared default, which has nothing to contribute.
      if (other == Spamfilter.getDefaultInstance()) return this;
      // Only values with nonzero raw bits overwrite this builder. For example, if this builder
      // holds greylist 0.5 and the other message holds 0.0, greylist stays 0.5, but an incoming
      // -0.0 would replace it.
      if (java.lang.Double.doubleToRawLongBits(other.getGreylist()) != 0) {
        setGreylist(other.getGreylist());
      }
      if (java.lang.Double.doubleToRawLongBits(other.getJunk()) != 0) {
        setJunk(other.getJunk());
      }
      if (java.lang.Double.doubleToRawLongBits(other.getReject()) != 0) {
        setReject(other.getReject());
      }
      // Unknown fields from the other message are added to those already held, not substituted for
      // them.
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
      // A null registry is rejected before any input is consumed.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop through case 0.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 9 is field 1 with the 64-bit wire type. A repeated occurrence overwrites the
            // earlier value, so the last one wins.
            case 9: {
              greylist_ = input.readDouble();
              bitField0_ |= 0x00000001;
              break;
            } // case 9
            case 17: {
              junk_ = input.readDouble();
              bitField0_ |= 0x00000002;
              break;
            } // case 17
            case 25: {
              reject_ = input.readDouble();
              bitField0_ |= 0x00000004;
              break;
            } // case 25
            default: {
              // Unrecognized tags are stored as unknown fields. The call returns false only on an
              // end-group tag, which also stops the loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse exception wraps an underlying IOException, that original exception is
        // rethrown.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails partway, so the parent is notified about the fields read
        // before the failure, which stay in the builder.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Presence bits for the three fields. Unlike on the wire, an explicit set of 0.0 still sets
     * the bit.
     */
    private int bitField0_;

    private double greylist_ ;
    /**
     * <code>double greylist = 1;</code>
     * @return The greylist.
     */
    @Override
    public double getGreylist() {
      return greylist_;
    }
    /**
     * <code>double greylist = 1;</code>
     * @param value The greylist to set.
     * @return This builder for chaining.
     */
    public Builder setGreylist(double value) {

      // Any double is accepted, including NaN, infinities and -0.0.
      greylist_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>double greylist = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearGreylist() {
      // Clearing both the bit and the value makes buildPartial leave the result at its 0.0
      // default.
      bitField0_ = (bitField0_ & ~0x00000001);
      greylist_ = 0D;
      onChanged();
      return this;
    }

    private double junk_ ;
    /**
     * <code>double junk = 2;</code>
     * @return The junk.
     */
    @Override
    public double getJunk() {
      return junk_;
    }
    /**
     * <code>double junk = 2;</code>
     * @param value The junk to set.
     * @return This builder for chaining.
     */
    public Builder setJunk(double value) {

      // Same pattern as setGreylist, using bit 0x2.
      junk_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>double junk = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearJunk() {
      // Clears bit 0x2 and resets junk to 0.0.
      bitField0_ = (bitField0_ & ~0x00000002);
      junk_ = 0D;
      onChanged();
      return this;
    }

    private double reject_ ;
    /**
     * <code>double reject = 3;</code>
     * @return The reject.
     */
    @Override
    public double getReject() {
      return reject_;
    }
    /**
     * <code>double reject = 3;</code>
     * @param value The reject to set.
     * @return This builder for chaining.
     */
    public Builder setReject(double value) {

      // Same pattern as setGreylist, using bit 0x4.
      reject_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>double reject = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearReject() {
      // Clears bit 0x4 and resets reject to 0.0.
      bitField0_ = (bitField0_ & ~0x00000004);
      reject_ = 0D;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.Spamfilter)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.Spamfilter)
  private static final Spamfilter DEFAULT_INSTANCE;
  static {
    // The shared all-zero instance is what getDefaultInstance returns, and toBuilder and mergeFrom
    // compare against it by identity.
    DEFAULT_INSTANCE = new Spamfilter();
  }

  public static Spamfilter getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Spamfilter>
      PARSER = new AbstractParser<Spamfilter>() {
    @Override
    public Spamfilter parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Uses buildPartial and not build, so no initialization check runs. On every failure path,
      // whatever was read so far is attached to the exception as the unfinished message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Turns an uninitialized-message error into a parse exception, so callers only need to
        // handle InvalidProtocolBufferException.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other IOException is wrapped in InvalidProtocolBufferException, as the Parser
        // contract allows only that checked exception here.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<Spamfilter> parser() {
    return PARSER;
  }

  @Override
  public Parser<Spamfilter> getParserForType() {
    return PARSER;
  }

  @Override
  public Spamfilter getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
