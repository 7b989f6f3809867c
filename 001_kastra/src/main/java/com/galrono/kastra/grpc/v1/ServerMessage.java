/*
 * ServerMessage is an immutable protobuf message whose only content is a oneof named payload,
 * holding exactly one of six sub-messages (apply_state, run_command, tail_log, cancel, ping,
 * terminal) or nothing at all. A private pair, payloadCase_ and payload_, records which variant is
 * set and its value, and every has/get accessor, writeTo, the size computation, equals and
 * hashCode branch on payloadCase_. Builder keeps the same pair plus one lazily created
 * SingleFieldBuilder per variant, and buildPartial copies the active value out of whichever of
 * those two stores currently holds it. Parsing goes through PARSER, which drives Builder.mergeFrom
 * over a CodedInputStream and then calls buildPartial.
 */
package com.galrono.kastra.grpc.v1;

/**
 * Protobuf type {@code kastra.v1.ServerMessage}
 */
public final class ServerMessage extends com.google.protobuf.GeneratedMessage
    implements
    ServerMessageOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class loads and fails initialization if the protobuf runtime on the
    // classpath is not compatible with the version numbers listed here, so a mismatch shows up
    // before any message is built rather than as odd behavior later.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ServerMessage");
  }
  // Use ServerMessage.newBuilder() to construct.
  private ServerMessage(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // Only Builder.buildPartial calls this constructor; the payload pair keeps its field
    // initializers here (case 0, null) and is filled in afterwards by buildPartialOneofs on the
    // result.
    super(builder);
  }
  /**
   * The no-argument form is private and used only to create DEFAULT_INSTANCE, which therefore has
   * payloadCase_ 0 and payload_ null and reports PAYLOAD_NOT_SET.
   */
  private ServerMessage() {
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The static and instance lookups return the same descriptor object, kept as a static field of
    // Agent, so reflective code and hashCode below share one descriptor.
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_ServerMessage_descriptor;
  }

  @Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_ServerMessage_descriptor;
  }

  @SuppressWarnings({"rawtypes"})
  @Override
  protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to ServerMessage and its
    // Builder on the first call and afterwards returns the already bound table, which is why it
    // can be requested on every call.
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_ServerMessage_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.galrono.kastra.grpc.v1.ServerMessage.class, com.galrono.kastra.grpc.v1.ServerMessage.Builder.class);
  }

  /**
   * Selector of the oneof: 0 means nothing is set, otherwise it is the field number 1 to 6 of the
   * active variant; payload_ is only meaningful for that number, and every reader casts it to the
   * matching type after testing this value.
   */
  private int payloadCase_ = 0;
  @SuppressWarnings("serial")
  private Object payload_;
  /**
   * Maps payload field numbers to named cases; PAYLOAD_NOT_SET carries 0, matching the initial
   * payloadCase_, so a fresh, default or cleared message reports PAYLOAD_NOT_SET.
   */
  public enum PayloadCase
      implements com.google.protobuf.Internal.EnumLite,
          com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
    APPLY_STATE(1),
    RUN_COMMAND(2),
    TAIL_LOG(3),
    CANCEL(4),
    PING(5),
    TERMINAL(6),
    PAYLOAD_NOT_SET(0);
    private final int value;
    private PayloadCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static PayloadCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for any number outside 0 to 6, for example forNumber(7) is null; within this
     * class payloadCase_ is only ever assigned 0 through 6, so getPayloadCase does not see that
     * null from its own state.
     */
    public static PayloadCase forNumber(int value) {
      switch (value) {
        case 1: return APPLY_STATE;
        case 2: return RUN_COMMAND;
        case 3: return TAIL_LOG;
        case 4: return CANCEL;
        case 5: return PING;
        case 6: return TERMINAL;
        case 0: return PAYLOAD_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  public PayloadCase
  getPayloadCase() {
    // Callers switching on the result must handle PAYLOAD_NOT_SET, which is what DEFAULT_INSTANCE
    // and any message built without choosing a payload report.
    return PayloadCase.forNumber(
        payloadCase_);
  }

  /**
   * The field numbers double as the payloadCase_ values and feed hashCode below; on the wire,
   * field 1 sent as a length-delimited message gets tag (1 << 3) | 2 = 10, the value the parser
   * switches on.
   */
  public static final int APPLY_STATE_FIELD_NUMBER = 1;
  /**
   * <code>.kastra.v1.ApplyState apply_state = 1;</code>
   * @return Whether the applyState field is set.
   */
  @Override
  public boolean hasApplyState() {
    // True only while apply_state is the chosen variant; once any other payload is set this turns
    // false, because the oneof holds one value at a time.
    return payloadCase_ == 1;
  }
  /**
   * <code>.kastra.v1.ApplyState apply_state = 1;</code>
   * @return The applyState.
   */
  @Override
  public com.galrono.kastra.grpc.v1.ApplyState getApplyState() {
    // Never returns null: when another variant or none is set, the ApplyState default instance
    // comes back instead, so use hasApplyState to tell an empty apply_state apart from an absent
    // one.
    if (payloadCase_ == 1) {
       return (com.galrono.kastra.grpc.v1.ApplyState) payload_;
    }
    return com.galrono.kastra.grpc.v1.ApplyState.getDefaultInstance();
  }
  /**
   * <code>.kastra.v1.ApplyState apply_state = 1;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.ApplyStateOrBuilder getApplyStateOrBuilder() {
    // A built message has no field builders, so the OrBuilder view is the very object
    // getApplyState would return.
    if (payloadCase_ == 1) {
       return (com.galrono.kastra.grpc.v1.ApplyState) payload_;
    }
    return com.galrono.kastra.grpc.v1.ApplyState.getDefaultInstance();
  }

  /**
   * Field 2 gives wire tag (2 << 3) | 2 = 18; the accessors below test payloadCase_ 2 and fall
   * back to the RunCommand default instance when another variant is active.
   */
  public static final int RUN_COMMAND_FIELD_NUMBER = 2;
  /**
   * <code>.kastra.v1.RunCommand run_command = 2;</code>
   * @return Whether the runCommand field is set.
   */
  @Override
  public boolean hasRunCommand() {
    return payloadCase_ == 2;
  }
  /**
   * <code>.kastra.v1.RunCommand run_command = 2;</code>
   * @return The runCommand.
   */
  @Override
  public com.galrono.kastra.grpc.v1.RunCommand getRunCommand() {
    if (payloadCase_ == 2) {
       return (com.galrono.kastra.grpc.v1.RunCommand) payload_;
    }
    return com.galrono.kastra.grpc.v1.RunCommand.getDefaultInstance();
  }
  /**
   * <code>.kastra.v1.RunCommand run_command = 2;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.RunCommandOrBuilder getRunCommandOrBuilder() {
    if (payloadCase_ == 2) {
       return (com.galrono.kastra.grpc.v1.RunCommand) payload_;
    }
    return com.galrono.kastra.grpc.v1.RunCommand.getDefaultInstance();
  }

  /**
   * Field 3 gives wire tag 26; the accessors test payloadCase_ 3 and fall back to the TailLog
   * default instance.
   */
  public static final int TAIL_LOG_FIELD_NUMBER = 3;
  /**
   * <code>.kastra.v1.TailLog tail_log = 3;</code>
   * @return Whether the tailLog field is set.
   */
  @Override
  public boolean hasTailLog() {
    return payloadCase_ == 3;
  }
  /**
   * <code>.kastra.v1.TailLog tail_log = 3;</code>
   * @return The tailLog.
   */
  @Override
  public com.galrono.kastra.grpc.v1.TailLog getTailLog() {
    if (payloadCase_ == 3) {
       return (com.galrono.kastra.grpc.v1.TailLog) payload_;
    }
    return com.galrono.kastra.grpc.v1.TailLog.getDefaultInstance();
  }
  /**
   * <code>.kastra.v1.TailLog tail_log = 3;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.TailLogOrBuilder getTailLogOrBuilder() {
    if (payloadCase_ == 3) {
       return (com.galrono.kastra.grpc.v1.TailLog) payload_;
    }
    return com.galrono.kastra.grpc.v1.TailLog.getDefaultInstance();
  }

  /**
   * Field 4 gives wire tag 34; the accessors test payloadCase_ 4 and fall back to the
   * CancelCommand default instance.
   */
  public static final int CANCEL_FIELD_NUMBER = 4;
  /**
   * <code>.kastra.v1.CancelCommand cancel = 4;</code>
   * @return Whether the cancel field is set.
   */
  @Override
  public boolean hasCancel() {
    return payloadCase_ == 4;
  }
  /**
   * <code>.kastra.v1.CancelCommand cancel = 4;</code>
   * @return The cancel.
   */
  @Override
  public com.galrono.kastra.grpc.v1.CancelCommand getCancel() {
    if (payloadCase_ == 4) {
       return (com.galrono.kastra.grpc.v1.CancelCommand) payload_;
    }
    return com.galrono.kastra.grpc.v1.CancelCommand.getDefaultInstance();
  }
  /**
   * <code>.kastra.v1.CancelCommand cancel = 4;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.CancelCommandOrBuilder getCancelOrBuilder() {
    if (payloadCase_ == 4) {
       return (com.galrono.kastra.grpc.v1.CancelCommand) payload_;
    }
    return com.galrono.kastra.grpc.v1.CancelCommand.getDefaultInstance();
  }

  /**
   * Field 5 gives wire tag 42; the accessors test payloadCase_ 5 and fall back to the Ping default
   * instance.
   */
  public static final int PING_FIELD_NUMBER = 5;
  /**
   * <code>.kastra.v1.Ping ping = 5;</code>
   * @return Whether the ping field is set.
   */
  @Override
  public boolean hasPing() {
    return payloadCase_ == 5;
  }
  /**
   * <code>.kastra.v1.Ping ping = 5;</code>
   * @return The ping.
   */
  @Override
  public com.galrono.kastra.grpc.v1.Ping getPing() {
    if (payloadCase_ == 5) {
       return (com.galrono.kastra.grpc.v1.Ping) payload_;
    }
    return com.galrono.kastra.grpc.v1.Ping.getDefaultInstance();
  }
  /**
   * <code>.kastra.v1.Ping ping = 5;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.PingOrBuilder getPingOrBuilder() {
    if (payloadCase_ == 5) {
       return (com.galrono.kastra.grpc.v1.Ping) payload_;
    }
    return com.galrono.kastra.grpc.v1.Ping.getDefaultInstance();
  }

  /**
   * Field 6 gives wire tag 50; the accessors test payloadCase_ 6 and fall back to the
   * TerminalCommand default instance.
   */
  public static final int TERMINAL_FIELD_NUMBER = 6;
  /**
   * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
   * @return Whether the terminal field is set.
   */
  @Override
  public boolean hasTerminal() {
    return payloadCase_ == 6;
  }
  /**
   * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
   * @return The terminal.
   */
  @Override
  public com.galrono.kastra.grpc.v1.TerminalCommand getTerminal() {
    if (payloadCase_ == 6) {
       return (com.galrono.kastra.grpc.v1.TerminalCommand) payload_;
    }
    return com.galrono.kastra.grpc.v1.TerminalCommand.getDefaultInstance();
  }
  /**
   * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.TerminalCommandOrBuilder getTerminalOrBuilder() {
    if (payloadCase_ == 6) {
       return (com.galrono.kastra.grpc.v1.TerminalCommand) payload_;
    }
    return com.galrono.kastra.grpc.v1.TerminalCommand.getDefaultInstance();
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 1 means initialized, 0 means not
   * initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Nothing is checked before storing 1, so the first call caches true and later calls return
    // from the fast path above; build therefore never rejects a ServerMessage as uninitialized.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // At most one of these branches runs because payloadCase_ holds a single number; each writes
    // the tag, a length prefix and then the sub-message bytes, so a ping payload begins with the
    // tag byte 42.
    if (payloadCase_ == 1) {
      output.writeMessage(1, (com.galrono.kastra.grpc.v1.ApplyState) payload_);
    }
    if (payloadCase_ == 2) {
      output.writeMessage(2, (com.galrono.kastra.grpc.v1.RunCommand) payload_);
    }
    if (payloadCase_ == 3) {
      output.writeMessage(3, (com.galrono.kastra.grpc.v1.TailLog) payload_);
    }
    if (payloadCase_ == 4) {
      output.writeMessage(4, (com.galrono.kastra.grpc.v1.CancelCommand) payload_);
    }
    if (payloadCase_ == 5) {
      output.writeMessage(5, (com.galrono.kastra.grpc.v1.Ping) payload_);
    }
    if (payloadCase_ == 6) {
      output.writeMessage(6, (com.galrono.kastra.grpc.v1.TerminalCommand) payload_);
    }
    // Unknown fields kept from parsing are written after the payload, so fields whose numbers this
    // class does not recognise survive a parse followed by a re-serialize.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize of -1 means not yet computed; buildPartial is the only place that fills in the
    // payload, so the first computed size is cached and reused by every later call.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Mirrors writeTo branch for branch; computeMessageSize counts the tag, the length prefix and
   * the body, so a Ping whose body is 3 bytes costs 1 + 1 + 3 = 5 bytes. A change to writeTo must
   * be matched here or the cached size will disagree with the bytes actually written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (payloadCase_ == 1) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, (com.galrono.kastra.grpc.v1.ApplyState) payload_);
    }
    if (payloadCase_ == 2) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, (com.galrono.kastra.grpc.v1.RunCommand) payload_);
    }
    if (payloadCase_ == 3) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, (com.galrono.kastra.grpc.v1.TailLog) payload_);
    }
    if (payloadCase_ == 4) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(4, (com.galrono.kastra.grpc.v1.CancelCommand) payload_);
    }
    if (payloadCase_ == 5) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(5, (com.galrono.kastra.grpc.v1.Ping) payload_);
    }
    if (payloadCase_ == 6) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(6, (com.galrono.kastra.grpc.v1.TerminalCommand) payload_);
    }
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.galrono.kastra.grpc.v1.ServerMessage)) {
      // Objects of other types are handed to the base-class comparison rather than being rejected
      // here.
      return super.equals(obj);
    }
    com.galrono.kastra.grpc.v1.ServerMessage other = (com.galrono.kastra.grpc.v1.ServerMessage) obj;

    // Comparing the cases first makes messages with different variants unequal even when both
    // sub-messages are empty, for example an empty ping against an empty cancel.
    if (!getPayloadCase().equals(other.getPayloadCase())) return false;
    switch (payloadCase_) {
      case 1:
        if (!getApplyState()
            .equals(other.getApplyState())) return false;
        break;
      case 2:
        if (!getRunCommand()
            .equals(other.getRunCommand())) return false;
        break;
      case 3:
        if (!getTailLog()
            .equals(other.getTailLog())) return false;
        break;
      case 4:
        if (!getCancel()
            .equals(other.getCancel())) return false;
        break;
      case 5:
        if (!getPing()
            .equals(other.getPing())) return false;
        break;
      case 6:
        if (!getTerminal()
            .equals(other.getTerminal())) return false;
        break;
      case 0:
      default:
    }
    // Unknown fields take part in equality, so two messages with the same payload but different
    // unrecognised bytes are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A stored 0 means the hash has not been computed; a hash that really works out to 0 is simply
    // recomputed on every call, which is correct though uncached.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Starts at 41 and mixes in the descriptor hash; the active variant then contributes 37 times
    // the running hash plus its field number, then 53 times that plus the sub-message hash, so the
    // field number as well as the body shapes the result.
    hash = (19 * hash) + getDescriptor().hashCode();
    switch (payloadCase_) {
      case 1:
        hash = (37 * hash) + APPLY_STATE_FIELD_NUMBER;
        hash = (53 * hash) + getApplyState().hashCode();
        break;
      case 2:
        hash = (37 * hash) + RUN_COMMAND_FIELD_NUMBER;
        hash = (53 * hash) + getRunCommand().hashCode();
        break;
      case 3:
        hash = (37 * hash) + TAIL_LOG_FIELD_NUMBER;
        hash = (53 * hash) + getTailLog().hashCode();
        break;
      case 4:
        hash = (37 * hash) + CANCEL_FIELD_NUMBER;
        hash = (53 * hash) + getCancel().hashCode();
        break;
      case 5:
        hash = (37 * hash) + PING_FIELD_NUMBER;
        hash = (53 * hash) + getPing().hashCode();
        break;
      case 6:
        hash = (37 * hash) + TERMINAL_FIELD_NUMBER;
        hash = (53 * hash) + getTerminal().hashCode();
        break;
      case 0:
      default:
    }
    // Unknown fields are folded in last with multiplier 29, matching equals, which also compares
    // them.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Every byte-based overload goes through PARSER, which either returns a message or throws
    // InvalidProtocolBufferException carrying whatever was read so far as the unfinished message.
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream overloads go through parseWithIOException so that I/O failures of the stream reach
    // the caller as IOException rather than as a protocol error.
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static com.galrono.kastra.grpc.v1.ServerMessage parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The delimited forms first read a varint length and then parse exactly that many bytes, which
    // lets several messages be read one after another from a single stream.
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static com.galrono.kastra.grpc.v1.ServerMessage parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.ServerMessage parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder() takes the fast path in toBuilder, so the new builder has no
    // payload and no field builders.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.galrono.kastra.grpc.v1.ServerMessage prototype) {
    // Copies the prototype's chosen payload and unknown fields into a fresh builder; a
    // default-instance prototype leaves the builder empty.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge and gets a plain new Builder; any other message is
    // merged in, which without field builders stores a reference to the same sub-message object in
    // the builder's payload_.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      com.google.protobuf.AbstractMessage.BuilderParent parent) {
    // Used when this message sits inside another builder: the parent is passed down so that edits
    // here are reported to it through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.ServerMessage}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      com.galrono.kastra.grpc.v1.ServerMessageOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_ServerMessage_descriptor;
    }

    @Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_ServerMessage_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.galrono.kastra.grpc.v1.ServerMessage.class, com.galrono.kastra.grpc.v1.ServerMessage.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.ServerMessage.newBuilder()
    private Builder() {

    }

    private Builder(
        com.google.protobuf.AbstractMessage.BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      // Resets the oneof to PAYLOAD_NOT_SET and clears the contents of any field builder that
      // exists, but keeps the field builder objects themselves for reuse.
      super.clear();
      bitField0_ = 0;
      if (applyStateBuilder_ != null) {
        applyStateBuilder_.clear();
      }
      if (runCommandBuilder_ != null) {
        runCommandBuilder_.clear();
      }
      if (tailLogBuilder_ != null) {
        tailLogBuilder_.clear();
      }
      if (cancelBuilder_ != null) {
        cancelBuilder_.clear();
      }
      if (pingBuilder_ != null) {
        pingBuilder_.clear();
      }
      if (terminalBuilder_ != null) {
        terminalBuilder_.clear();
      }
      payloadCase_ = 0;
      payload_ = null;
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_ServerMessage_descriptor;
    }

    @Override
    public com.galrono.kastra.grpc.v1.ServerMessage getDefaultInstanceForType() {
      return com.galrono.kastra.grpc.v1.ServerMessage.getDefaultInstance();
    }

    @Override
    public com.galrono.kastra.grpc.v1.ServerMessage build() {
      // Because isInitialized always returns true for this message, the exception branch is never
      // taken and build returns the same result as buildPartial.
      com.galrono.kastra.grpc.v1.ServerMessage result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.galrono.kastra.grpc.v1.ServerMessage buildPartial() {
      // Each call creates a new message from the current builder state, so the builder can keep
      // being edited and built again without affecting messages already returned.
      com.galrono.kastra.grpc.v1.ServerMessage result = new com.galrono.kastra.grpc.v1.ServerMessage(this);
      // buildPartial0 runs only when bitField0_ is non-zero; the oneof copy that follows runs on
      // every build.
      if (bitField0_ != 0) { buildPartial0(result); }
      buildPartialOneofs(result);
      onBuilt();
      return result;
    }

    private void buildPartial0(com.galrono.kastra.grpc.v1.ServerMessage result) {
      int from_bitField0_ = bitField0_;
    }

    /**
     * payload_ is copied first; when the active variant has a field builder, the builder's own
     * payload_ is null because the value was moved into that field builder, so its build() result
     * replaces it. Field builders of inactive variants are ignored, so their leftover contents
     * never reach the result.
     */
    private void buildPartialOneofs(com.galrono.kastra.grpc.v1.ServerMessage result) {
      result.payloadCase_ = payloadCase_;
      result.payload_ = this.payload_;
      if (payloadCase_ == 1 &&
          applyStateBuilder_ != null) {
        result.payload_ = applyStateBuilder_.build();
      }
      if (payloadCase_ == 2 &&
          runCommandBuilder_ != null) {
        result.payload_ = runCommandBuilder_.build();
      }
      if (payloadCase_ == 3 &&
          tailLogBuilder_ != null) {
        result.payload_ = tailLogBuilder_.build();
      }
      if (payloadCase_ == 4 &&
          cancelBuilder_ != null) {
        result.payload_ = cancelBuilder_.build();
      }
      if (payloadCase_ == 5 &&
          pingBuilder_ != null) {
        result.payload_ = pingBuilder_.build();
      }
      if (payloadCase_ == 6 &&
          terminalBuilder_ != null) {
        result.payload_ = terminalBuilder_.build();
      }
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Messages of any other type fall back to the base class's reflective merge.
      if (other instanceof com.galrono.kastra.grpc.v1.ServerMessage) {
        return mergeFrom((com.galrono.kastra.grpc.v1.ServerMessage)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.galrono.kastra.grpc.v1.ServerMessage other) {
      // The identity test against the default instance skips all work for an empty source.
      // Otherwise the matching mergeX decides: the same variant already set is merged field by
      // field, anything else is replaced, so merging a ping into a builder holding run_command
      // leaves only the ping.
      if (other == com.galrono.kastra.grpc.v1.ServerMessage.getDefaultInstance()) return this;
      switch (other.getPayloadCase()) {
        case APPLY_STATE: {
          mergeApplyState(other.getApplyState());
          break;
        }
        case RUN_COMMAND: {
          mergeRunCommand(other.getRunCommand());
          break;
        }
        case TAIL_LOG: {
          mergeTailLog(other.getTailLog());
          break;
        }
        case CANCEL: {
          mergeCancel(other.getCancel());
          break;
        }
        case PING: {
          mergePing(other.getPing());
          break;
        }
        case TERMINAL: {
          mergeTerminal(other.getTerminal());
          break;
        }
        case PAYLOAD_NOT_SET: {
          break;
        }
      }
      // Unknown fields are merged whatever the payload was, and onChanged then tells any parent
      // builder that this one changed.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The builder checks nothing, matching the message's own isInitialized, so it always reports
      // initialized.
      return true;
    }

    @Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before any input is read, so in that case nothing is merged
      // into the builder.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at end of input, which ends the loop; other tags are the field
          // number shifted left by 3 plus the wire type, so 10 is field 1 with wire type 2,
          // length-delimited.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reads the sub-message straight into the apply_state field builder, creating it and
              // selecting case 1 if needed; a second apply_state in the input merges into the same
              // builder, while a later different payload field switches payloadCase_, so the last
              // variant read wins.
              input.readMessage(
                  internalGetApplyStateFieldBuilder().getBuilder(),
                  extensionRegistry);
              // internalGetApplyStateFieldBuilder has already set case 1 before the read;
              // assigning it again keeps the selector correct after the read returns.
              payloadCase_ = 1;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetRunCommandFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 2;
              break;
            } // case 18
            case 26: {
              input.readMessage(
                  internalGetTailLogFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 3;
              break;
            } // case 26
            case 34: {
              input.readMessage(
                  internalGetCancelFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 4;
              break;
            } // case 34
            case 42: {
              input.readMessage(
                  internalGetPingFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 5;
              break;
            } // case 42
            case 50: {
              input.readMessage(
                  internalGetTerminalFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 6;
              break;
            } // case 50
            // Tags with other field numbers are kept as unknown fields; parseUnknownField returns
            // false only for an end-group tag, which ends this message's parse without an error.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException turns a protocol exception that only wraps an I/O failure back into
        // that IOException, so callers see the real cause.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder is still told about the fields merged
        // before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder-side copy of the oneof state; while a field builder exists for the active variant,
     * this payload_ is null and the value lives inside that field builder.
     */
    private int payloadCase_ = 0;
    private Object payload_;
    public PayloadCase
        getPayloadCase() {
      return PayloadCase.forNumber(
          payloadCase_);
    }

    public Builder clearPayload() {
      // Resets only the selector and the raw value; any field builder keeps its contents, and
      // because every getter tests payloadCase_ first, those contents stay hidden unless that
      // variant is selected again.
      payloadCase_ = 0;
      payload_ = null;
      onChanged();
      return this;
    }

    /**
     * Reset to 0 by clear(); buildPartial calls buildPartial0 only when it is non-zero.
     */
    private int bitField0_;

    /**
     * Created lazily by internalGetApplyStateFieldBuilder; while it is null, an apply_state value
     * lives directly in payload_.
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.ApplyState, com.galrono.kastra.grpc.v1.ApplyState.Builder, com.galrono.kastra.grpc.v1.ApplyStateOrBuilder> applyStateBuilder_;
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     * @return Whether the applyState field is set.
     */
    @Override
    public boolean hasApplyState() {
      return payloadCase_ == 1;
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     * @return The applyState.
     */
    @Override
    public com.galrono.kastra.grpc.v1.ApplyState getApplyState() {
      // Reads from whichever store holds the value: payload_ before a field builder exists, the
      // field builder afterwards, and the default instance whenever apply_state is not the active
      // case.
      if (applyStateBuilder_ == null) {
        if (payloadCase_ == 1) {
          return (com.galrono.kastra.grpc.v1.ApplyState) payload_;
        }
        return com.galrono.kastra.grpc.v1.ApplyState.getDefaultInstance();
      } else {
        if (payloadCase_ == 1) {
          return applyStateBuilder_.getMessage();
        }
        return com.galrono.kastra.grpc.v1.ApplyState.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     */
    public Builder setApplyState(com.galrono.kastra.grpc.v1.ApplyState value) {
      // Without a field builder the value replaces payload_ directly, dropping any other variant,
      // and null is rejected on that path; with one, setMessage hands the value to the field
      // builder. Either way payloadCase_ becomes 1.
      if (applyStateBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        applyStateBuilder_.setMessage(value);
      }
      payloadCase_ = 1;
      return this;
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     */
    public Builder setApplyState(
        com.galrono.kastra.grpc.v1.ApplyState.Builder builderForValue) {
      if (applyStateBuilder_ == null) {
        // The argument builder is built at once, so later edits to builderForValue do not reach
        // this message.
        payload_ = builderForValue.build();
        onChanged();
      } else {
        applyStateBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 1;
      return this;
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     */
    public Builder mergeApplyState(com.galrono.kastra.grpc.v1.ApplyState value) {
      if (applyStateBuilder_ == null) {
        // Merging into an already set, non-default apply_state combines fields through a temporary
        // builder and buildPartial; otherwise, including when another variant is active, value
        // simply replaces payload_, so with cancel active mergeApplyState(x) leaves payload_ == x
        // and case 1.
        if (payloadCase_ == 1 &&
            payload_ != com.galrono.kastra.grpc.v1.ApplyState.getDefaultInstance()) {
          payload_ = com.galrono.kastra.grpc.v1.ApplyState.newBuilder((com.galrono.kastra.grpc.v1.ApplyState) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        // With a field builder, an active apply_state is merged in place; otherwise setMessage
        // replaces whatever that field builder held from earlier.
        if (payloadCase_ == 1) {
          applyStateBuilder_.mergeFrom(value);
        } else {
          applyStateBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 1;
      return this;
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     */
    public Builder clearApplyState() {
      // Without a field builder nothing happens unless apply_state is active, so clearing it never
      // disturbs a chosen run_command; with a field builder, its contents are cleared whether or
      // not apply_state is active.
      if (applyStateBuilder_ == null) {
        if (payloadCase_ == 1) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 1) {
          payloadCase_ = 0;
          payload_ = null;
        }
        applyStateBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     */
    public com.galrono.kastra.grpc.v1.ApplyState.Builder getApplyStateBuilder() {
      // Selects apply_state as a side effect even if the caller writes nothing, so calling it on a
      // builder that holds a ping drops the ping and leaves an empty apply_state.
      return internalGetApplyStateFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     */
    @Override
    public com.galrono.kastra.grpc.v1.ApplyStateOrBuilder getApplyStateOrBuilder() {
      // Once a field builder exists the returned view may be the live builder, so values read
      // through it can change with later edits.
      if ((payloadCase_ == 1) && (applyStateBuilder_ != null)) {
        return applyStateBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 1) {
          return (com.galrono.kastra.grpc.v1.ApplyState) payload_;
        }
        return com.galrono.kastra.grpc.v1.ApplyState.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.ApplyState apply_state = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.ApplyState, com.galrono.kastra.grpc.v1.ApplyState.Builder, com.galrono.kastra.grpc.v1.ApplyStateOrBuilder>
        internalGetApplyStateFieldBuilder() {
      // The first call moves the current value into a new field builder: a payload of another
      // variant is first replaced by the ApplyState default instance, and payload_ is then nulled
      // because the field builder now owns the value; getParentForChildren lets edits made through
      // it mark this builder as changed.
      if (applyStateBuilder_ == null) {
        if (!(payloadCase_ == 1)) {
          payload_ = com.galrono.kastra.grpc.v1.ApplyState.getDefaultInstance();
        }
        applyStateBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.ApplyState, com.galrono.kastra.grpc.v1.ApplyState.Builder, com.galrono.kastra.grpc.v1.ApplyStateOrBuilder>(
                (com.galrono.kastra.grpc.v1.ApplyState) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      // Assigned on every call, not only the first, so obtaining the field builder always selects
      // apply_state.
      payloadCase_ = 1;
      onChanged();
      return applyStateBuilder_;
    }

    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.RunCommand, com.galrono.kastra.grpc.v1.RunCommand.Builder, com.galrono.kastra.grpc.v1.RunCommandOrBuilder> runCommandBuilder_;
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     * @return Whether the runCommand field is set.
     */
    @Override
    public boolean hasRunCommand() {
      return payloadCase_ == 2;
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     * @return The runCommand.
     */
    @Override
    public com.galrono.kastra.grpc.v1.RunCommand getRunCommand() {
      // Same two-store lookup as getApplyState, keyed on case 2; the default RunCommand comes back
      // when run_command is not active.
      if (runCommandBuilder_ == null) {
        if (payloadCase_ == 2) {
          return (com.galrono.kastra.grpc.v1.RunCommand) payload_;
        }
        return com.galrono.kastra.grpc.v1.RunCommand.getDefaultInstance();
      } else {
        if (payloadCase_ == 2) {
          return runCommandBuilder_.getMessage();
        }
        return com.galrono.kastra.grpc.v1.RunCommand.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     */
    public Builder setRunCommand(com.galrono.kastra.grpc.v1.RunCommand value) {
      // A null value is rejected here only on the path without a field builder; payloadCase_ is
      // set to 2 on both paths.
      if (runCommandBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        runCommandBuilder_.setMessage(value);
      }
      payloadCase_ = 2;
      return this;
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     */
    public Builder setRunCommand(
        com.galrono.kastra.grpc.v1.RunCommand.Builder builderForValue) {
      if (runCommandBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        runCommandBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 2;
      return this;
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     */
    public Builder mergeRunCommand(com.galrono.kastra.grpc.v1.RunCommand value) {
      if (runCommandBuilder_ == null) {
        // For example, with tail_log active (case 3) mergeRunCommand(r) takes the else branch,
        // payload_ becomes r and the case becomes 2; only an already set, non-default run_command
        // is merged field by field.
        if (payloadCase_ == 2 &&
            payload_ != com.galrono.kastra.grpc.v1.RunCommand.getDefaultInstance()) {
          payload_ = com.galrono.kastra.grpc.v1.RunCommand.newBuilder((com.galrono.kastra.grpc.v1.RunCommand) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        if (payloadCase_ == 2) {
          runCommandBuilder_.mergeFrom(value);
        } else {
          runCommandBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 2;
      return this;
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     */
    public Builder clearRunCommand() {
      // onChanged is called on this path only when run_command was actually set; a call while
      // another variant is active leaves the builder untouched.
      if (runCommandBuilder_ == null) {
        if (payloadCase_ == 2) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 2) {
          payloadCase_ = 0;
          payload_ = null;
        }
        runCommandBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     */
    public com.galrono.kastra.grpc.v1.RunCommand.Builder getRunCommandBuilder() {
      // Like getApplyStateBuilder, this switches the oneof to run_command and discards any other
      // variant's value held directly in payload_.
      return internalGetRunCommandFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     */
    @Override
    public com.galrono.kastra.grpc.v1.RunCommandOrBuilder getRunCommandOrBuilder() {
      if ((payloadCase_ == 2) && (runCommandBuilder_ != null)) {
        return runCommandBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 2) {
          return (com.galrono.kastra.grpc.v1.RunCommand) payload_;
        }
        return com.galrono.kastra.grpc.v1.RunCommand.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.RunCommand run_command = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.RunCommand, com.galrono.kastra.grpc.v1.RunCommand.Builder, com.galrono.kastra.grpc.v1.RunCommandOrBuilder>
        internalGetRunCommandFieldBuilder() {
      if (runCommandBuilder_ == null) {
        // A value of another variant is swapped for the RunCommand default instance before the
        // field builder takes ownership, so it is not carried into run_command.
        if (!(payloadCase_ == 2)) {
          payload_ = com.galrono.kastra.grpc.v1.RunCommand.getDefaultInstance();
        }
        runCommandBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.RunCommand, com.galrono.kastra.grpc.v1.RunCommand.Builder, com.galrono.kastra.grpc.v1.RunCommandOrBuilder>(
                (com.galrono.kastra.grpc.v1.RunCommand) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      payloadCase_ = 2;
      onChanged();
      return runCommandBuilder_;
    }

    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.TailLog, com.galrono.kastra.grpc.v1.TailLog.Builder, com.galrono.kastra.grpc.v1.TailLogOrBuilder> tailLogBuilder_;
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     * @return Whether the tailLog field is set.
     */
    @Override
    public boolean hasTailLog() {
      return payloadCase_ == 3;
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     * @return The tailLog.
     */
    @Override
    public com.galrono.kastra.grpc.v1.TailLog getTailLog() {
      // Returns the TailLog default instance rather than null whenever case 3 is not active.
      if (tailLogBuilder_ == null) {
        if (payloadCase_ == 3) {
          return (com.galrono.kastra.grpc.v1.TailLog) payload_;
        }
        return com.galrono.kastra.grpc.v1.TailLog.getDefaultInstance();
      } else {
        if (payloadCase_ == 3) {
          return tailLogBuilder_.getMessage();
        }
        return com.galrono.kastra.grpc.v1.TailLog.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     */
    public Builder setTailLog(com.galrono.kastra.grpc.v1.TailLog value) {
      // A null value is rejected only on the path without a field builder; payloadCase_ becomes 3
      // in both cases.
      if (tailLogBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        tailLogBuilder_.setMessage(value);
      }
      payloadCase_ = 3;
      return this;
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     */
    public Builder setTailLog(
        com.galrono.kastra.grpc.v1.TailLog.Builder builderForValue) {
      if (tailLogBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        tailLogBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 3;
      return this;
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     */
    public Builder mergeTailLog(com.galrono.kastra.grpc.v1.TailLog value) {
      if (tailLogBuilder_ == null) {
        // The identity test against the default instance avoids building a merged copy when
        // tail_log holds only the empty default; value is then stored as it is.
        if (payloadCase_ == 3 &&
            payload_ != com.galrono.kastra.grpc.v1.TailLog.getDefaultInstance()) {
          payload_ = com.galrono.kastra.grpc.v1.TailLog.newBuilder((com.galrono.kastra.grpc.v1.TailLog) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        if (payloadCase_ == 3) {
          tailLogBuilder_.mergeFrom(value);
        } else {
          tailLogBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 3;
      return this;
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     */
    public Builder clearTailLog() {
      // With a field builder present, its contents are cleared even when tail_log is not the
      // active case.
      if (tailLogBuilder_ == null) {
        if (payloadCase_ == 3) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 3) {
          payloadCase_ = 0;
          payload_ = null;
        }
        tailLogBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     */
    public com.galrono.kastra.grpc.v1.TailLog.Builder getTailLogBuilder() {
      // Selects tail_log even if nothing is written through the returned builder.
      return internalGetTailLogFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     */
    @Override
    public com.galrono.kastra.grpc.v1.TailLogOrBuilder getTailLogOrBuilder() {
      if ((payloadCase_ == 3) && (tailLogBuilder_ != null)) {
        return tailLogBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 3) {
          return (com.galrono.kastra.grpc.v1.TailLog) payload_;
        }
        return com.galrono.kastra.grpc.v1.TailLog.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.TailLog tail_log = 3;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.TailLog, com.galrono.kastra.grpc.v1.TailLog.Builder, com.galrono.kastra.grpc.v1.TailLogOrBuilder>
        internalGetTailLogFieldBuilder() {
      if (tailLogBuilder_ == null) {
        // Moves the current tail_log value, or the default instance if another variant is active,
        // into the new field builder and nulls payload_.
        if (!(payloadCase_ == 3)) {
          payload_ = com.galrono.kastra.grpc.v1.TailLog.getDefaultInstance();
        }
        tailLogBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.TailLog, com.galrono.kastra.grpc.v1.TailLog.Builder, com.galrono.kastra.grpc.v1.TailLogOrBuilder>(
                (com.galrono.kastra.grpc.v1.TailLog) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      payloadCase_ = 3;
      onChanged();
      return tailLogBuilder_;
    }

    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.CancelCommand, com.galrono.kastra.grpc.v1.CancelCommand.Builder, com.galrono.kastra.grpc.v1.CancelCommandOrBuilder> cancelBuilder_;
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     * @return Whether the cancel field is set.
     */
    @Override
    public boolean hasCancel() {
      return payloadCase_ == 4;
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     * @return The cancel.
     */
    @Override
    public com.galrono.kastra.grpc.v1.CancelCommand getCancel() {
      // Same lookup pattern keyed on case 4, falling back to the CancelCommand default instance.
      if (cancelBuilder_ == null) {
        if (payloadCase_ == 4) {
          return (com.galrono.kastra.grpc.v1.CancelCommand) payload_;
        }
        return com.galrono.kastra.grpc.v1.CancelCommand.getDefaultInstance();
      } else {
        if (payloadCase_ == 4) {
          return cancelBuilder_.getMessage();
        }
        return com.galrono.kastra.grpc.v1.CancelCommand.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     */
    public Builder setCancel(com.galrono.kastra.grpc.v1.CancelCommand value) {
      if (cancelBuilder_ == null) {
        // A null value is rejected only on the path without a field builder; payloadCase_ becomes
        // 4 in both cases.
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        cancelBuilder_.setMessage(value);
      }
      payloadCase_ = 4;
      return this;
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     */
    public Builder setCancel(
        com.galrono.kastra.grpc.v1.CancelCommand.Builder builderForValue) {
      if (cancelBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        cancelBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 4;
      return this;
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     */
    public Builder mergeCancel(com.galrono.kastra.grpc.v1.CancelCommand value) {
      if (cancelBuilder_ == null) {
        // Merges field by field only into an already set, non-default cancel; otherwise value
        // replaces whatever payload was there.
        if (payloadCase_ == 4 &&
            payload_ != com.galrono.kastra.grpc.v1.CancelCommand.getDefaultInstance()) {
          payload_ = com.galrono.kastra.grpc.v1.CancelCommand.newBuilder((com.galrono.kastra.grpc.v1.CancelCommand) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        if (payloadCase_ == 4) {
          cancelBuilder_.mergeFrom(value);
        } else {
          cancelBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 4;
      return this;
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     */
    public Builder clearCancel() {
      // Leaves the oneof untouched unless cancel is the active case.
      if (cancelBuilder_ == null) {
        if (payloadCase_ == 4) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 4) {
          payloadCase_ = 0;
          payload_ = null;
        }
        cancelBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.CancelCommand.Builder getCancelBuilder() {
      // Selects cancel as a side effect, dropping any other variant held directly in payload_.
      return internalGetCancelFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     */
    @Override
    public com.galrono.kastra.grpc.v1.CancelCommandOrBuilder getCancelOrBuilder() {
      if ((payloadCase_ == 4) && (cancelBuilder_ != null)) {
        return cancelBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 4) {
          return (com.galrono.kastra.grpc.v1.CancelCommand) payload_;
        }
        return com.galrono.kastra.grpc.v1.CancelCommand.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.CancelCommand cancel = 4;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.CancelCommand, com.galrono.kastra.grpc.v1.CancelCommand.Builder, com.galrono.kastra.grpc.v1.CancelCommandOrBuilder>
        internalGetCancelFieldBuilder() {
      if (cancelBuilder_ == null) {
        // Moves the current cancel value, or the default instance if another variant is active,
        // into the new field builder and nulls payload_.
        if (!(payloadCase_ == 4)) {
          payload_ = com.galrono.kastra.grpc.v1.CancelCommand.getDefaultInstance();
        }
        cancelBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.CancelCommand, com.galrono.kastra.grpc.v1.CancelCommand.Builder, com.galrono.kastra.grpc.v1.CancelCommandOrBuilder>(
                (com.galrono.kastra.grpc.v1.CancelCommand) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      payloadCase_ = 4;
      onChanged();
      return cancelBuilder_;
    }

    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Ping, com.galrono.kastra.grpc.v1.Ping.Builder, com.galrono.kastra.grpc.v1.PingOrBuilder> pingBuilder_;
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     * @return Whether the ping field is set.
     */
    @Override
    public boolean hasPing() {
      return payloadCase_ == 5;
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     * @return The ping.
     */
    @Override
    public com.galrono.kastra.grpc.v1.Ping getPing() {
      // Same lookup pattern keyed on case 5, falling back to the Ping default instance.
      if (pingBuilder_ == null) {
        if (payloadCase_ == 5) {
          return (com.galrono.kastra.grpc.v1.Ping) payload_;
        }
        return com.galrono.kastra.grpc.v1.Ping.getDefaultInstance();
      } else {
        if (payloadCase_ == 5) {
          return pingBuilder_.getMessage();
        }
        return com.galrono.kastra.grpc.v1.Ping.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     */
    public Builder setPing(com.galrono.kastra.grpc.v1.Ping value) {
      if (pingBuilder_ == null) {
        // A null value is rejected only on the path without a field builder; payloadCase_ becomes
        // 5 in both cases.
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        pingBuilder_.setMessage(value);
      }
      payloadCase_ = 5;
      return this;
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     */
    public Builder setPing(
        com.galrono.kastra.grpc.v1.Ping.Builder builderForValue) {
      if (pingBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        pingBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 5;
      return this;
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     */
    public Builder mergePing(com.galrono.kastra.grpc.v1.Ping value) {
      if (pingBuilder_ == null) {
        // Merges field by field only into an already set, non-default ping; otherwise value
        // replaces the payload.
        if (payloadCase_ == 5 &&
            payload_ != com.galrono.kastra.grpc.v1.Ping.getDefaultInstance()) {
          payload_ = com.galrono.kastra.grpc.v1.Ping.newBuilder((com.galrono.kastra.grpc.v1.Ping) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        if (payloadCase_ == 5) {
          pingBuilder_.mergeFrom(value);
        } else {
          pingBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 5;
      return this;
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     */
    public Builder clearPing() {
      // Leaves the oneof untouched unless ping is the active case.
      if (pingBuilder_ == null) {
        if (payloadCase_ == 5) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 5) {
          payloadCase_ = 0;
          payload_ = null;
        }
        pingBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     */
    public com.galrono.kastra.grpc.v1.Ping.Builder getPingBuilder() {
      // Selects ping as a side effect even if nothing is written.
      return internalGetPingFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     */
    @Override
    public com.galrono.kastra.grpc.v1.PingOrBuilder getPingOrBuilder() {
      if ((payloadCase_ == 5) && (pingBuilder_ != null)) {
        return pingBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 5) {
          return (com.galrono.kastra.grpc.v1.Ping) payload_;
        }
        return com.galrono.kastra.grpc.v1.Ping.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.Ping ping = 5;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Ping, com.galrono.kastra.grpc.v1.Ping.Builder, com.galrono.kastra.grpc.v1.PingOrBuilder>
        internalGetPingFieldBuilder() {
      if (pingBuilder_ == null) {
        // Moves the current ping value, or the default instance if another variant is active, into
        // the new field builder and nulls payload_.
        if (!(payloadCase_ == 5)) {
          payload_ = com.galrono.kastra.grpc.v1.Ping.getDefaultInstance();
        }
        pingBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Ping, com.galrono.kastra.grpc.v1.Ping.Builder, com.galrono.kastra.grpc.v1.PingOrBuilder>(
                (com.galrono.kastra.grpc.v1.Ping) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      payloadCase_ = 5;
      onChanged();
      return pingBuilder_;
    }

    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.TerminalCommand, com.galrono.kastra.grpc.v1.TerminalCommand.Builder, com.galrono.kastra.grpc.v1.TerminalCommandOrBuilder> terminalBuilder_;
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     * @return Whether the terminal field is set.
     */
    @Override
    public boolean hasTerminal() {
      return payloadCase_ == 6;
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     * @return The terminal.
     */
    @Override
    public com.galrono.kastra.grpc.v1.TerminalCommand getTerminal() {
      // Same lookup pattern keyed on case 6, falling back to the TerminalCommand default instance.
      if (terminalBuilder_ == null) {
        if (payloadCase_ == 6) {
          return (com.galrono.kastra.grpc.v1.TerminalCommand) payload_;
        }
        return com.galrono.kastra.grpc.v1.TerminalCommand.getDefaultInstance();
      } else {
        if (payloadCase_ == 6) {
          return terminalBuilder_.getMessage();
        }
        return com.galrono.kastra.grpc.v1.TerminalCommand.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     */
    public Builder setTerminal(com.galrono.kastra.grpc.v1.TerminalCommand value) {
      if (terminalBuilder_ == null) {
        // A null value is rejected only on the path without a field builder; payloadCase_ becomes
        // 6 in both cases.
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        terminalBuilder_.setMessage(value);
      }
      payloadCase_ = 6;
      return this;
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     */
    public Builder setTerminal(
        com.galrono.kastra.grpc.v1.TerminalCommand.Builder builderForValue) {
      if (terminalBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        terminalBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 6;
      return this;
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     */
    public Builder mergeTerminal(com.galrono.kastra.grpc.v1.TerminalCommand value) {
      if (terminalBuilder_ == null) {
        // Merges field by field only into an already set, non-default terminal; otherwise value
        // replaces the payload.
        if (payloadCase_ == 6 &&
            payload_ != com.galrono.kastra.grpc.v1.TerminalCommand.getDefaultInstance()) {
          payload_ = com.galrono.kastra.grpc.v1.TerminalCommand.newBuilder((com.galrono.kastra.grpc.v1.TerminalCommand) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        if (payloadCase_ == 6) {
          terminalBuilder_.mergeFrom(value);
        } else {
          terminalBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 6;
      return this;
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     */
    public Builder clearTerminal() {
      // Leaves the oneof untouched unless terminal is the active case.
      if (terminalBuilder_ == null) {
        if (payloadCase_ == 6) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 6) {
          payloadCase_ = 0;
          payload_ = null;
        }
        terminalBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     */
    public com.galrono.kastra.grpc.v1.TerminalCommand.Builder getTerminalBuilder() {
      // Selects terminal as a side effect even if nothing is written.
      return internalGetTerminalFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     */
    @Override
    public com.galrono.kastra.grpc.v1.TerminalCommandOrBuilder getTerminalOrBuilder() {
      if ((payloadCase_ == 6) && (terminalBuilder_ != null)) {
        return terminalBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 6) {
          return (com.galrono.kastra.grpc.v1.TerminalCommand) payload_;
        }
        return com.galrono.kastra.grpc.v1.TerminalCommand.getDefaultInstance();
      }
    }
    /**
     * <code>.kastra.v1.TerminalCommand terminal = 6;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.TerminalCommand, com.galrono.kastra.grpc.v1.TerminalCommand.Builder, com.galrono.kastra.grpc.v1.TerminalCommandOrBuilder>
        internalGetTerminalFieldBuilder() {
      if (terminalBuilder_ == null) {
        // Moves the current terminal value, or the default instance if another variant is active,
        // into the new field builder and nulls payload_.
        if (!(payloadCase_ == 6)) {
          payload_ = com.galrono.kastra.grpc.v1.TerminalCommand.getDefaultInstance();
        }
        terminalBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.TerminalCommand, com.galrono.kastra.grpc.v1.TerminalCommand.Builder, com.galrono.kastra.grpc.v1.TerminalCommandOrBuilder>(
                (com.galrono.kastra.grpc.v1.TerminalCommand) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      payloadCase_ = 6;
      onChanged();
      return terminalBuilder_;
    }
  }

  /**
   * Shared empty message with no payload; getDefaultInstance, newBuilder and the early exit in
   * mergeFrom all use it, the last by identity, so a separately built empty message still goes
   * through the full merge.
   */
  private static final com.galrono.kastra.grpc.v1.ServerMessage DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new com.galrono.kastra.grpc.v1.ServerMessage();
  }

  public static com.galrono.kastra.grpc.v1.ServerMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<ServerMessage>
      PARSER = new com.google.protobuf.AbstractParser<ServerMessage>() {
    @Override
    public ServerMessage parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parsing always starts from a fresh builder and ends with buildPartial, so no
      // initialization check runs on parsed messages.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The partly filled message is attached to the exception so callers can inspect what was
        // read before the failure.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // An uninitialized-message error is turned into InvalidProtocolBufferException, so callers
        // of the parser only have to handle that one protocol exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other I/O failure is wrapped in InvalidProtocolBufferException, again carrying the
        // partial message.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<ServerMessage> parser() {
    // Returns the same shared PARSER that every static parseFrom overload uses.
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<ServerMessage> getParserForType() {
    return PARSER;
  }

  @Override
  public com.galrono.kastra.grpc.v1.ServerMessage getDefaultInstanceForType() {
    // The instance-level lookup returns the same shared empty message as getDefaultInstance.
    return DEFAULT_INSTANCE;
  }

}
