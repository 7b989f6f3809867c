/*
 * Immutable progress report for a long-running command. It carries the originating command id,
 * step and byte counters, and a label for the current step. Instances come either from the Builder
 * or from PARSER. The Builder's bitField0_ marks which fields were set, so buildPartial copies
 * only those. PARSER feeds wire tags into a fresh Builder and then builds. String fields hold
 * either a String or UTF-8 ByteString and are swapped lazily by the accessors. writeTo and
 * getSerializedSize skip default-valued fields, and size and hash are cached because field values
 * are fixed once built.
 */
package com.galrono.kastra.grpc.v1;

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

/**
 * <pre>
 * Progression d'une commande longue.
 * </pre>
 *
 * Protobuf type {@code kastra.v1.CommandProgress}
 */
public final class CommandProgress extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:kastra.v1.CommandProgress)
    CommandProgressOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load; the protobuf runtime throws if it cannot serve a message class
    // declaring this major/minor/patch, so a runtime mismatch fails here instead of later during
    // parsing or serialisation.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "CommandProgress");
  }
  // Use CommandProgress.newBuilder() to construct.
  private CommandProgress(GeneratedMessage.Builder<?> builder) {
    // The superclass takes builder-level state such as unknown fields; the field values themselves
    // are copied in afterwards by Builder.buildPartial0.
    super(builder);
  }
  /**
   * Called by the static initialiser to create DEFAULT_INSTANCE; strings start empty and the
   * numeric fields at 0 from their initialisers.
   */
  private CommandProgress() {
    commandId_ = "";
    current_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor lives in Agent's static tables, so this message and its Builder share one
    // schema object.
    return Agent.internal_static_kastra_v1_CommandProgress_descriptor;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return Agent.internal_static_kastra_v1_CommandProgress_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its Builder
    // on first use; later calls return the same table.
    return Agent.internal_static_kastra_v1_CommandProgress_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            CommandProgress.class, CommandProgress.Builder.class);
  }

  public static final int COMMAND_ID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString with the same text. It is volatile so a cached
   * conversion written by one accessor is seen by other threads reading the same message.
   */
  @SuppressWarnings("serial")
  private volatile Object commandId_ = "";
  /**
   * <pre>
   * Correspond au `command_id` de la `Command` à l'origine du stream.
   * </pre>
   *
   * <code>string command_id = 1;</code>
   * @return The commandId.
   */
  @Override
  public String getCommandId() {
    Object ref = commandId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // After parsing, the field holds raw UTF-8 bytes from the wire. Decoding once and storing
      // the String lets later calls skip the conversion. Writing from a getter does not change the
      // message's value, because both forms denote the same text.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      commandId_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * Correspond au `command_id` de la `Command` à l'origine du stream.
   * </pre>
   *
   * <code>string command_id = 1;</code>
   * @return The bytes for commandId.
   */
  @Override
  public ByteString
      getCommandIdBytes() {
    Object ref = commandId_;
    if (ref instanceof String) {
      // Reverse swap for the bytes getter: the encoded form replaces the String, so repeated
      // serialisation reuses it. Code that alternates getCommandId and getCommandIdBytes pays one
      // conversion at each switch.
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      commandId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DONE_FIELD_NUMBER = 2;
  /**
   * 0 is both the default and what an absent field reads as, since writeTo omits it; a receiver
   * cannot tell zero steps done from no value sent.
   */
  private long done_ = 0L;
  /**
   * <pre>
   * Étapes terminées et étapes totales connues (si déterminables).
   * </pre>
   *
   * <code>int64 done = 2;</code>
   * @return The done.
   */
  @Override
  public long getDone() {
    return done_;
  }

  public static final int TOTAL_FIELD_NUMBER = 3;
  /**
   * 0 doubles as no known total, so a reader computing done/total must treat total 0 separately,
   * e.g. done=3, total=0.
   */
  private long total_ = 0L;
  /**
   * <code>int64 total = 3;</code>
   * @return The total.
   */
  @Override
  public long getTotal() {
    return total_;
  }

  public static final int BYTES_DONE_FIELD_NUMBER = 4;
  /**
   * Same zero-means-absent rule as done_.
   */
  private long bytesDone_ = 0L;
  /**
   * <pre>
   * Octets reçus et octets totaux connus.
   * </pre>
   *
   * <code>int64 bytes_done = 4;</code>
   * @return The bytesDone.
   */
  @Override
  public long getBytesDone() {
    return bytesDone_;
  }

  public static final int BYTES_TOTAL_FIELD_NUMBER = 5;
  /**
   * Same as total_: 0 stands for an unknown byte total.
   */
  private long bytesTotal_ = 0L;
  /**
   * <code>int64 bytes_total = 5;</code>
   * @return The bytesTotal.
   */
  @Override
  public long getBytesTotal() {
    return bytesTotal_;
  }

  public static final int CURRENT_FIELD_NUMBER = 6;
  /**
   * Same String-or-ByteString storage and volatile caching as commandId_.
   */
  @SuppressWarnings("serial")
  private volatile Object current_ = "";
  /**
   * <pre>
   * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
   * </pre>
   *
   * <code>string current = 6;</code>
   * @return The current.
   */
  @Override
  public String getCurrent() {
    Object ref = current_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // Same lazy decode as getCommandId.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      current_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
   * </pre>
   *
   * <code>string current = 6;</code>
   * @return The bytes for current.
   */
  @Override
  public ByteString
      getCurrentBytes() {
    Object ref = current_;
    if (ref instanceof String) {
      // Same lazy encode as getCommandIdBytes.
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      current_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Tri-state cache: -1 not yet checked, 0 false, 1 true. The message has no required fields, so
   * the first check always ends at 1.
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
    // Fields are written in ascending field number and only when non-default. isStringEmpty
    // accepts either stored form, so the field need not be converted first.
    if (!GeneratedMessage.isStringEmpty(commandId_)) {
      GeneratedMessage.writeString(output, 1, commandId_);
    }
    if (done_ != 0L) {
      output.writeInt64(2, done_);
    }
    if (total_ != 0L) {
      output.writeInt64(3, total_);
    }
    if (bytesDone_ != 0L) {
      output.writeInt64(4, bytesDone_);
    }
    if (bytesTotal_ != 0L) {
      output.writeInt64(5, bytesTotal_);
    }
    if (!GeneratedMessage.isStringEmpty(current_)) {
      GeneratedMessage.writeString(output, 6, current_);
    }
    // Unknown fields kept from parsing are written last, so a message relayed through this class
    // keeps fields this schema does not define.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until computed; caching holds because field values cannot change after
    // build.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Must mirror writeTo field by field, or a length prefix written from this size would not match
   * the bytes actually written. Example: done=5 alone gives computeInt64Size(2, 5) = 2, one tag
   * byte (16) and one value byte.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(commandId_)) {
      size += GeneratedMessage.computeStringSize(1, commandId_);
    }
    if (done_ != 0L) {
      size += CodedOutputStream.computeInt64Size(2, done_);
    }
    if (total_ != 0L) {
      size += CodedOutputStream.computeInt64Size(3, total_);
    }
    if (bytesDone_ != 0L) {
      size += CodedOutputStream.computeInt64Size(4, bytesDone_);
    }
    if (bytesTotal_ != 0L) {
      size += CodedOutputStream.computeInt64Size(5, bytesTotal_);
    }
    if (!GeneratedMessage.isStringEmpty(current_)) {
      size += GeneratedMessage.computeStringSize(6, current_);
    }
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type fall back to the superclass comparison.
    if (!(obj instanceof CommandProgress)) {
      return super.equals(obj);
    }
    CommandProgress other = (CommandProgress) obj;

    // Compares decoded values, so a message holding commandId as bytes equals one holding it as a
    // String; the getter may perform that decode as a side effect.
    if (!getCommandId()
        .equals(other.getCommandId())) return false;
    if (getDone()
        != other.getDone()) return false;
    if (getTotal()
        != other.getTotal()) return false;
    if (getBytesDone()
        != other.getBytesDone()) return false;
    if (getBytesTotal()
        != other.getBytesTotal()) return false;
    if (!getCurrent()
        .equals(other.getCurrent())) return false;
    // Unknown fields count: the same known values with different extra fields are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that truly comes out 0 is recomputed on each call but stays
    // correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Seeds with the descriptor hash, then mixes each field number before its value, so equal
    // values in different fields hash differently. Defaults are hashed too, matching equals, which
    // compares every field. Internal.hashLong folds the 64-bit value into an int.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + COMMAND_ID_FIELD_NUMBER;
    hash = (53 * hash) + getCommandId().hashCode();
    hash = (37 * hash) + DONE_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getDone());
    hash = (37 * hash) + TOTAL_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getTotal());
    hash = (37 * hash) + BYTES_DONE_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getBytesDone());
    hash = (37 * hash) + BYTES_TOTAL_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getBytesTotal());
    hash = (37 * hash) + CURRENT_FIELD_NUMBER;
    hash = (53 * hash) + getCurrent().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The array, buffer and ByteString overloads all delegate to PARSER, which throws
   * InvalidProtocolBufferException on malformed input with the partial message attached.
   */
  public static CommandProgress parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CommandProgress parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CommandProgress parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CommandProgress parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CommandProgress parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CommandProgress parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream overloads go through parseWithIOException, which lets plain I/O failures surface as
   * IOException instead of as protocol errors.
   */
  public static CommandProgress parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static CommandProgress parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so messages written one after
   * another can be read back in order. It returns null if the stream is already at its end.
   */
  public static CommandProgress parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static CommandProgress parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * For callers that already hold a CodedInputStream, e.g. when reading several values from one
   * input.
   */
  public static CommandProgress parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static CommandProgress parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the shared default instance; toBuilder returns an empty Builder in that case
   * without merging anything.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(CommandProgress prototype) {
    // Merging into an empty builder copies the prototype's non-default fields and its unknown
    // fields, which yields a message equal to the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The identity check skips a pointless merge for the shared default instance.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of later changes, letting an enclosing builder mark itself modified.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Progression d'une commande longue.
   * </pre>
   *
   * Protobuf type {@code kastra.v1.CommandProgress}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.CommandProgress)
      CommandProgressOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Same descriptor object as the message's getDescriptor.
      return Agent.internal_static_kastra_v1_CommandProgress_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Agent.internal_static_kastra_v1_CommandProgress_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              CommandProgress.class, CommandProgress.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.CommandProgress.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);
    }

    @Override
    public Builder clear() {
      // super.clear also drops unknown fields collected by the builder.
      super.clear();
      // Clearing every presence bit means the next buildPartial copies nothing, giving a message
      // equal to the default instance.
      bitField0_ = 0;
      commandId_ = "";
      done_ = 0L;
      total_ = 0L;
      bytesDone_ = 0L;
      bytesTotal_ = 0L;
      current_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Agent.internal_static_kastra_v1_CommandProgress_descriptor;
    }

    @Override
    public CommandProgress getDefaultInstanceForType() {
      return CommandProgress.getDefaultInstance();
    }

    @Override
    public CommandProgress build() {
      // isInitialized always returns true for this type, so build behaves like buildPartial and
      // never throws here.
      CommandProgress result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public CommandProgress buildPartial() {
      // The new message starts at field defaults; buildPartial0 overwrites only the fields whose
      // bit is set, and is skipped entirely when none are.
      CommandProgress result = new CommandProgress(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(CommandProgress result) {
      // Bits map to field numbers: 0x1 commandId, 0x2 done, 0x4 total, 0x8 bytesDone, 0x10
      // bytesTotal, 0x20 current. Example: after setDone(5) and setCurrent("x") bitField0_ is
      // 0x22, so only done_ and current_ are copied.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // The stored String or ByteString is shared as is; both are immutable, so later builder
        // changes do not reach the built message.
        result.commandId_ = commandId_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.done_ = done_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.total_ = total_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.bytesDone_ = bytesDone_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.bytesTotal_ = bytesTotal_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.current_ = current_;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A CommandProgress takes the field-by-field path below. Any other Message goes to the
      // reflective superclass merge, which throws IllegalArgumentException when the descriptor
      // differs.
      if (other instanceof CommandProgress) {
        return mergeFrom((CommandProgress)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(CommandProgress other) {
      // The default instance has nothing to merge.
      if (other == CommandProgress.getDefaultInstance()) return this;
      // Only non-default values in other overwrite this builder; an empty string or 0 leaves the
      // current value. Example: merging {done=0, total=10} into {done=4, total=8} gives done=4,
      // total=10.
      if (!other.getCommandId().isEmpty()) {
        // Copies the stored object directly to avoid a decode or re-encode, so the presence bit
        // and change notice are set by hand here.
        commandId_ = other.commandId_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.getDone() != 0L) {
        setDone(other.getDone());
      }
      if (other.getTotal() != 0L) {
        setTotal(other.getTotal());
      }
      if (other.getBytesDone() != 0L) {
        setBytesDone(other.getBytesDone());
      }
      if (other.getBytesTotal() != 0L) {
        setBytesTotal(other.getBytesTotal());
      }
      if (!other.getCurrent().isEmpty()) {
        current_ = other.current_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      // Unknown fields are merged into, not substituted for, those already in the builder.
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
      // A null registry is rejected before any byte is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left by 3 with the wire type in the low bits: 10
          // is field 1 length-delimited (1<<3 | 2), 16 is field 2 varint, up to 50 for field 6.
          // readTag returns 0 at end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Bytes that are not valid UTF-8 fail here with InvalidProtocolBufferException.
              commandId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 16: {
              // A field that occurs twice is simply overwritten, so the last value on the wire
              // wins.
              done_ = input.readInt64();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 24: {
              total_ = input.readInt64();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 32: {
              bytesDone_ = input.readInt64();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            case 40: {
              bytesTotal_ = input.readInt64();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 50: {
              current_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            default: {
              // Unrecognised tags, including a known field number sent with another wire type, are
              // kept as unknown fields. A false return means an end-group tag, which ends this
              // message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // were at the end of the message
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Turns a wrapped plain I/O error back into IOException, so stream failures are not
        // reported as malformed data.
        throw e.unwrapIOException();
      } finally {
        // Runs on failure too, so fields read before the error remain in the builder and the
        // parent is still notified; PARSER uses that to attach a partial message.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Presence bits for the builder. A bit is set whenever a field is assigned or merged, even to
     * its default, and buildPartial0 then copies that field.
     */
    private int bitField0_;

    /**
     * Same String-or-ByteString storage as the message field, without volatile.
     */
    private Object commandId_ = "";
    /**
     * <pre>
     * Correspond au `command_id` de la `Command` à l'origine du stream.
     * </pre>
     *
     * <code>string command_id = 1;</code>
     * @return The commandId.
     */
    public String getCommandId() {
      Object ref = commandId_;
      // Same lazy decode as the message's getCommandId.
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        commandId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * Correspond au `command_id` de la `Command` à l'origine du stream.
     * </pre>
     *
     * <code>string command_id = 1;</code>
     * @return The bytes for commandId.
     */
    public ByteString
        getCommandIdBytes() {
      Object ref = commandId_;
      // Same lazy encode as the message's getCommandIdBytes.
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        commandId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * Correspond au `command_id` de la `Command` à l'origine du stream.
     * </pre>
     *
     * <code>string command_id = 1;</code>
     * @param value The commandId to set.
     * @return This builder for chaining.
     */
    public Builder setCommandId(
        String value) {
      // Null is rejected; an empty string is accepted and sets the bit, but writeTo will omit it.
      if (value == null) { throw new NullPointerException(); }
      commandId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Correspond au `command_id` de la `Command` à l'origine du stream.
     * </pre>
     *
     * <code>string command_id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearCommandId() {
      // Restores the default value and drops the presence bit, so buildPartial0 no longer copies
      // this field.
      commandId_ = getDefaultInstance().getCommandId();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Correspond au `command_id` de la `Command` à l'origine du stream.
     * </pre>
     *
     * <code>string command_id = 1;</code>
     * @param value The bytes for commandId to set.
     * @return This builder for chaining.
     */
    public Builder setCommandIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Checks UTF-8 up front, so invalid bytes fail here with IllegalArgumentException instead of
      // at parse time on the receiving side.
      checkByteStringIsUtf8(value);
      commandId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * Builder copy of done; its bit is 0x2.
     */
    private long done_ ;
    /**
     * <pre>
     * Étapes terminées et étapes totales connues (si déterminables).
     * </pre>
     *
     * <code>int64 done = 2;</code>
     * @return The done.
     */
    @Override
    public long getDone() {
      return done_;
    }
    /**
     * <pre>
     * Étapes terminées et étapes totales connues (si déterminables).
     * </pre>
     *
     * <code>int64 done = 2;</code>
     * @param value The done to set.
     * @return This builder for chaining.
     */
    public Builder setDone(long value) {

      // Any value is accepted, negatives included; a negative int64 costs 10 bytes as a varint.
      done_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Étapes terminées et étapes totales connues (si déterminables).
     * </pre>
     *
     * <code>int64 done = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearDone() {
      // Drops the bit and resets to 0, so buildPartial0 leaves the message default.
      bitField0_ = (bitField0_ & ~0x00000002);
      done_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Builder copy of total; bit 0x4.
     */
    private long total_ ;
    /**
     * <code>int64 total = 3;</code>
     * @return The total.
     */
    @Override
    public long getTotal() {
      return total_;
    }
    /**
     * <code>int64 total = 3;</code>
     * @param value The total to set.
     * @return This builder for chaining.
     */
    public Builder setTotal(long value) {

      // Any value is accepted, including 0, which readers treat as no total.
      total_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>int64 total = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearTotal() {
      bitField0_ = (bitField0_ & ~0x00000004);
      total_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Builder copy of bytesDone; bit 0x8.
     */
    private long bytesDone_ ;
    /**
     * <pre>
     * Octets reçus et octets totaux connus.
     * </pre>
     *
     * <code>int64 bytes_done = 4;</code>
     * @return The bytesDone.
     */
    @Override
    public long getBytesDone() {
      return bytesDone_;
    }
    /**
     * <pre>
     * Octets reçus et octets totaux connus.
     * </pre>
     *
     * <code>int64 bytes_done = 4;</code>
     * @param value The bytesDone to set.
     * @return This builder for chaining.
     */
    public Builder setBytesDone(long value) {

      // No check against bytesTotal_; callers keep the pair consistent.
      bytesDone_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Octets reçus et octets totaux connus.
     * </pre>
     *
     * <code>int64 bytes_done = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearBytesDone() {
      bitField0_ = (bitField0_ & ~0x00000008);
      bytesDone_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Builder copy of bytesTotal; bit 0x10.
     */
    private long bytesTotal_ ;
    /**
     * <code>int64 bytes_total = 5;</code>
     * @return The bytesTotal.
     */
    @Override
    public long getBytesTotal() {
      return bytesTotal_;
    }
    /**
     * <code>int64 bytes_total = 5;</code>
     * @param value The bytesTotal to set.
     * @return This builder for chaining.
     */
    public Builder setBytesTotal(long value) {

      // Any value is accepted, including 0, which readers treat as unknown.
      bytesTotal_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>int64 bytes_total = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearBytesTotal() {
      bitField0_ = (bitField0_ & ~0x00000010);
      bytesTotal_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Same String-or-ByteString storage as the message's current_; bit 0x20.
     */
    private Object current_ = "";
    /**
     * <pre>
     * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
     * </pre>
     *
     * <code>string current = 6;</code>
     * @return The current.
     */
    public String getCurrent() {
      Object ref = current_;
      // Same lazy decode as getCommandId.
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        current_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
     * </pre>
     *
     * <code>string current = 6;</code>
     * @return The bytes for current.
     */
    public ByteString
        getCurrentBytes() {
      Object ref = current_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        current_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
     * </pre>
     *
     * <code>string current = 6;</code>
     * @param value The current to set.
     * @return This builder for chaining.
     */
    public Builder setCurrent(
        String value) {
      // Same null rule as setCommandId.
      if (value == null) { throw new NullPointerException(); }
      current_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
     * </pre>
     *
     * <code>string current = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearCurrent() {
      // Same reset as clearCommandId.
      current_ = getDefaultInstance().getCurrent();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Intitulé de l'étape en cours, lisible par l'humain (`"pull debian:12-slim"`).
     * </pre>
     *
     * <code>string current = 6;</code>
     * @param value The bytes for current to set.
     * @return This builder for chaining.
     */
    public Builder setCurrentBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Same UTF-8 check as setCommandIdBytes.
      checkByteStringIsUtf8(value);
      current_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.CommandProgress)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.CommandProgress)
  private static final CommandProgress DEFAULT_INSTANCE;
  static {
    // Created once at class load; newBuilder, toBuilder comparisons and getDefaultInstance all use
    // this one object.
    DEFAULT_INSTANCE = new CommandProgress();
  }

  public static CommandProgress getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<CommandProgress>
      PARSER = new AbstractParser<CommandProgress>() {
    @Override
    public CommandProgress parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing always fills a fresh Builder, so each call has its own mutable state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Every failure path attaches what was read so far through buildPartial, so callers can
        // inspect it with getUnfinishedMessage.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain I/O errors are wrapped as protocol errors here; the static parseWithIOException
        // helpers unwrap them again.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // parsePartialFrom skips the initialization check; AbstractParser's parseFrom methods run it
      // after this returns.
      return builder.buildPartial();
    }
  };

  /**
   * One parser serves all callers; it keeps no fields of its own, and each call works on its own
   * Builder.
   */
  public static Parser<CommandProgress> parser() {
    return PARSER;
  }

  @Override
  public Parser<CommandProgress> getParserForType() {
    return PARSER;
  }

  @Override
  public CommandProgress getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
