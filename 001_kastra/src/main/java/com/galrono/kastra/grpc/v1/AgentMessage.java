/*
 * Holds one message whose payload is exactly one of eight kinds: hello, heartbeat, command result,
 * log chunk, drift report, node facts, terminal output or command progress. The immutable
 * AgentMessage stores the chosen kind as an int in payloadCase_ and the payload object in
 * payload_. The nested Builder keeps the same pair plus one lazily created SingleFieldBuilder per
 * kind, and buildPartial copies the pair into a new message. All parsing goes through PARSER,
 * which fills a fresh Builder from wire bytes, while writeTo and getSerializedSize emit only the
 * active kind followed by any unknown fields. Size, hash code and the initialized flag are cached
 * on the immutable message after their first computation.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code kastra.v1.AgentMessage}
 */
public final class AgentMessage extends GeneratedMessage implements AgentMessageOrBuilder {

private static final long serialVersionUID = 0L;

static {
// Runs once when the class loads and checks that the protobuf runtime in use is compatible with
// the major, minor and patch numbers given here. If the check throws, class initialization fails,
// so no AgentMessage, Builder or parser can be used at all.
RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC,
 /* major= */ 4,
 /* minor= */ 36,
 /* patch= */ 2,
 /* suffix= */ "",
 "AgentMessage");
}
// Use AgentMessage.newBuilder() to construct.
private AgentMessage(Builder builder)
{
// The superclass takes over the builder's unknown fields here. The oneof pair is filled in
// afterwards by Builder.buildPartialOneofs, so the instance is incomplete until buildPartial
// returns it.
super(builder);
}

/**
 * Used only to create DEFAULT_INSTANCE. It leaves payloadCase_ at 0, so the default message has no
 * payload selected.
 */
private AgentMessage()
{
}

public static final Descriptors.Descriptor getDescriptor()
{
// Static and instance lookups return the same descriptor object held by Agent, so reflective code
// and the typed accessors describe one schema.
return Agent.internal_static_kastra_v1_AgentMessage_descriptor;
}

public Descriptors.Descriptor getDescriptorForType()
{
return Agent.internal_static_kastra_v1_AgentMessage_descriptor;
}

protected FieldAccessorTable internalGetFieldAccessorTable()
{
// Binds the reflective accessor table to this class and its Builder. The call repeats on every
// lookup, but the table is only set up once.
return Agent.internal_static_kastra_v1_AgentMessage_fieldAccessorTable
.ensureFieldAccessorsInitialized(AgentMessage.class, AgentMessage.Builder.class);
}

/**
 * Discriminator of the payload oneof. A value of 0 means nothing is set, and 1 to 8 match the
 * field numbers. payload_ is only read after checking this value, and it is null when the case is
 * 0.
 */
private int payloadCase_ = 0;
@SuppressWarnings("serial")
private Object payload_;
/**
 * Each constant's number equals both the wire field number and the value stored in payloadCase_.
 * These numbers must therefore stay in step with the *_FIELD_NUMBER constants and the parser's tag
 * cases.
 */
public enum PayloadCase implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
  HELLO(1),
  HEARTBEAT(2),
  RESULT(3),
  LOG(4),
  DRIFT(5),
  FACTS(6),
  TERMINAL(7),
  PROGRESS(8),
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
   * Returns null for any number outside 0 to 8. getPayloadCase never reaches that branch, because
   * payloadCase_ is only ever assigned values from 0 to 8 in this class.
   */
  public static PayloadCase forNumber(int value) {
    switch (value) {
      case 1: return HELLO;
      case 2: return HEARTBEAT;
      case 3: return RESULT;
      case 4: return LOG;
      case 5: return DRIFT;
      case 6: return FACTS;
      case 7: return TERMINAL;
      case 8: return PROGRESS;
      case 0: return PAYLOAD_NOT_SET;
      default: return null;
    }
  }
  public int getNumber() {
    return this.value;
  }
};

/**
 * Converts the stored int on each call instead of caching an enum, so payloadCase_ stays the
 * single source of truth.
 */
public PayloadCase
getPayloadCase() {
return PayloadCase.forNumber(
payloadCase_);
}

/**
 * Field numbers double as oneof case values and as input to the wire tags; for example, field 1
 * gives tag (1 << 3) | 2 = 10 in the parser.
 */
public static final int HELLO_FIELD_NUMBER = 1;
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 * @return Whether the hello field is set.
 */
@Override
public boolean hasHello() {
return payloadCase_ == 1;
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 * @return The hello.
 */
@Override
public Hello getHello() {
// When another kind, or no kind, is active, this returns the shared default Hello instead of null.
// Callers need hasHello to tell an absent payload from an empty one.
if (payloadCase_ == 1) {
return (Hello) payload_;
}
return Hello.getDefaultInstance();
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
@Override
public HelloOrBuilder getHelloOrBuilder() {
// Same lookup as getHello, because on the immutable message the stored Hello already serves as its
// own read-only view.
if (payloadCase_ == 1) {
return (Hello) payload_;
}
return Hello.getDefaultInstance();
}

public static final int HEARTBEAT_FIELD_NUMBER = 2;
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 * @return Whether the heartbeat field is set.
 */
@Override
public boolean hasHeartbeat() {
return payloadCase_ == 2;
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 * @return The heartbeat.
 */
@Override
public Heartbeat getHeartbeat() {
if (payloadCase_ == 2) {
return (Heartbeat) payload_;
}
return Heartbeat.getDefaultInstance();
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
@Override
public HeartbeatOrBuilder getHeartbeatOrBuilder() {
if (payloadCase_ == 2) {
return (Heartbeat) payload_;
}
return Heartbeat.getDefaultInstance();
}

public static final int RESULT_FIELD_NUMBER = 3;
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 * @return Whether the result field is set.
 */
@Override
public boolean hasResult() {
return payloadCase_ == 3;
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 * @return The result.
 */
@Override
public CommandResult getResult() {
// The cast relies on payload_ always holding a CommandResult whenever the case is 3, which the
// Builder's setters and buildPartialOneofs maintain.
if (payloadCase_ == 3) {
return (CommandResult) payload_;
}
return CommandResult.getDefaultInstance();
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
@Override
public CommandResultOrBuilder getResultOrBuilder() {
if (payloadCase_ == 3) {
return (CommandResult) payload_;
}
return CommandResult.getDefaultInstance();
}

public static final int LOG_FIELD_NUMBER = 4;
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 * @return Whether the log field is set.
 */
@Override
public boolean hasLog() {
return payloadCase_ == 4;
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 * @return The log.
 */
@Override
public LogChunk getLog() {
if (payloadCase_ == 4) {
return (LogChunk) payload_;
}
return LogChunk.getDefaultInstance();
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
@Override
public LogChunkOrBuilder getLogOrBuilder() {
if (payloadCase_ == 4) {
return (LogChunk) payload_;
}
return LogChunk.getDefaultInstance();
}

public static final int DRIFT_FIELD_NUMBER = 5;
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 * @return Whether the drift field is set.
 */
@Override
public boolean hasDrift() {
return payloadCase_ == 5;
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 * @return The drift.
 */
@Override
public DriftReport getDrift() {
if (payloadCase_ == 5) {
return (DriftReport) payload_;
}
return DriftReport.getDefaultInstance();
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
@Override
public DriftReportOrBuilder getDriftOrBuilder() {
if (payloadCase_ == 5) {
return (DriftReport) payload_;
}
return DriftReport.getDefaultInstance();
}

public static final int FACTS_FIELD_NUMBER = 6;
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 * @return Whether the facts field is set.
 */
@Override
public boolean hasFacts() {
return payloadCase_ == 6;
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 * @return The facts.
 */
@Override
public NodeFacts getFacts() {
if (payloadCase_ == 6) {
return (NodeFacts) payload_;
}
return NodeFacts.getDefaultInstance();
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
@Override
public NodeFactsOrBuilder getFactsOrBuilder() {
if (payloadCase_ == 6) {
return (NodeFacts) payload_;
}
return NodeFacts.getDefaultInstance();
}

public static final int TERMINAL_FIELD_NUMBER = 7;
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 * @return Whether the terminal field is set.
 */
@Override
public boolean hasTerminal() {
return payloadCase_ == 7;
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 * @return The terminal.
 */
@Override
public TerminalOutput getTerminal() {
if (payloadCase_ == 7) {
return (TerminalOutput) payload_;
}
return TerminalOutput.getDefaultInstance();
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
@Override
public TerminalOutputOrBuilder getTerminalOrBuilder() {
if (payloadCase_ == 7) {
return (TerminalOutput) payload_;
}
return TerminalOutput.getDefaultInstance();
}

public static final int PROGRESS_FIELD_NUMBER = 8;
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 * @return Whether the progress field is set.
 */
@Override
public boolean hasProgress() {
return payloadCase_ == 8;
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 * @return The progress.
 */
@Override
public CommandProgress getProgress() {
if (payloadCase_ == 8) {
return (CommandProgress) payload_;
}
return CommandProgress.getDefaultInstance();
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
@Override
public CommandProgressOrBuilder getProgressOrBuilder() {
if (payloadCase_ == 8) {
return (CommandProgress) payload_;
}
return CommandProgress.getDefaultInstance();
}

/**
 * Tri-state cache: -1 means not yet checked, 0 means known incomplete and 1 means known complete.
 */
private byte memoizedIsInitialized = -1;
@Override
public final boolean isInitialized() {
byte isInitialized = memoizedIsInitialized;
if (isInitialized == 1) return true;
if (isInitialized == 0) return false;

// No field is checked, so the first call records 1 and every AgentMessage reports itself
// initialized.
memoizedIsInitialized = 1;
return true;
}

@Override
public void writeTo(CodedOutputStream output)
throws IOException
{
// At most one of these branches runs, because payloadCase_ holds a single value. Each branch
// writes the tag, then the length, then the nested message bytes.
if (payloadCase_ == 1) {
output.writeMessage(1, (Hello) payload_);
}
if (payloadCase_ == 2) {
output.writeMessage(2, (Heartbeat) payload_);
}
if (payloadCase_ == 3) {
output.writeMessage(3, (CommandResult) payload_);
}
if (payloadCase_ == 4) {
output.writeMessage(4, (LogChunk) payload_);
}
if (payloadCase_ == 5) {
output.writeMessage(5, (DriftReport) payload_);
}
if (payloadCase_ == 6) {
output.writeMessage(6, (NodeFacts) payload_);
}
if (payloadCase_ == 7) {
output.writeMessage(7, (TerminalOutput) payload_);
}
if (payloadCase_ == 8) {
output.writeMessage(8, (CommandProgress) payload_);
}
// Fields this class does not recognize, kept from parsing, are written after the payload, so they
// survive a parse and re-serialize round trip.
getUnknownFields().writeTo(output);
}

@Override
public int getSerializedSize() {
// memoizedSize stays -1 until the first computation. The message cannot change afterwards, so that
// first result is reused for good.
int size = memoizedSize;
if (size != -1) return size;

size = 0;
size += computeSerializedSize_0();

size += getUnknownFields().getSerializedSize();
memoizedSize = size;
return size;
}

private int computeSerializedSize_0() {
int size = 0;
if (payloadCase_ == 1) {
// computeMessageSize counts the tag, the length varint and the nested body. For example, a 3-byte
// Hello under field 1 costs 1 + 1 + 3 = 5 bytes.
size += CodedOutputStream.computeMessageSize(1, (Hello) payload_);
}
if (payloadCase_ == 2) {
size += CodedOutputStream.computeMessageSize(2, (Heartbeat) payload_);
}
if (payloadCase_ == 3) {
size += CodedOutputStream.computeMessageSize(3, (CommandResult) payload_);
}
if (payloadCase_ == 4) {
size += CodedOutputStream.computeMessageSize(4, (LogChunk) payload_);
}
if (payloadCase_ == 5) {
size += CodedOutputStream.computeMessageSize(5, (DriftReport) payload_);
}
if (payloadCase_ == 6) {
size += CodedOutputStream.computeMessageSize(6, (NodeFacts) payload_);
}
if (payloadCase_ == 7) {
size += CodedOutputStream.computeMessageSize(7, (TerminalOutput) payload_);
}
if (payloadCase_ == 8) {
size += CodedOutputStream.computeMessageSize(8, (CommandProgress) payload_);
}
return size;
}

@Override
public boolean equals(final Object obj) {
if (obj == this) {
return true;
}
// Objects of other types are passed to the superclass comparison instead of being rejected
// outright.
if (!(obj instanceof AgentMessage)) {
return super.equals(obj);
}
AgentMessage other = (AgentMessage) obj;

// The kinds must match first. After that, only the active payload is compared, since every
// inactive getter returns a default instance on both sides.
if (!getPayloadCase().equals(other.getPayloadCase())) return false;
switch (payloadCase_) {
case 1:
if (!getHello()
.equals(other.getHello())) return false;
break;
case 2:
if (!getHeartbeat()
.equals(other.getHeartbeat())) return false;
break;
case 3:
if (!getResult()
.equals(other.getResult())) return false;
break;
case 4:
if (!getLog()
.equals(other.getLog())) return false;
break;
case 5:
if (!getDrift()
.equals(other.getDrift())) return false;
break;
case 6:
if (!getFacts()
.equals(other.getFacts())) return false;
break;
case 7:
if (!getTerminal()
.equals(other.getTerminal())) return false;
break;
case 8:
if (!getProgress()
.equals(other.getProgress())) return false;
break;
case 0:
default:
}
// Unknown fields also count, so two messages with equal payloads but different unrecognized bytes
// are unequal.
if (!getUnknownFields().equals(other.getUnknownFields())) return false;
return true;
}

@Override
public int hashCode() {
// A value of 0 marks the hash as not yet computed, so a hash that happens to come out as 0 is
// recomputed on every call.
if (memoizedHashCode != 0) {
return memoizedHashCode;
}
int hash = 41;
// Starts from the descriptor, then mixes in the active kind's field number and that payload's
// hash, and finally the unknown fields. An unset payload adds nothing in the switch.
hash = (19 * hash) + getDescriptor().hashCode();
switch (payloadCase_) {
case 1:
hash = (37 * hash) + HELLO_FIELD_NUMBER;
hash = (53 * hash) + getHello().hashCode();
break;
case 2:
hash = (37 * hash) + HEARTBEAT_FIELD_NUMBER;
hash = (53 * hash) + getHeartbeat().hashCode();
break;
case 3:
hash = (37 * hash) + RESULT_FIELD_NUMBER;
hash = (53 * hash) + getResult().hashCode();
break;
case 4:
hash = (37 * hash) + LOG_FIELD_NUMBER;
hash = (53 * hash) + getLog().hashCode();
break;
case 5:
hash = (37 * hash) + DRIFT_FIELD_NUMBER;
hash = (53 * hash) + getDrift().hashCode();
break;
case 6:
hash = (37 * hash) + FACTS_FIELD_NUMBER;
hash = (53 * hash) + getFacts().hashCode();
break;
case 7:
hash = (37 * hash) + TERMINAL_FIELD_NUMBER;
hash = (53 * hash) + getTerminal().hashCode();
break;
case 8:
hash = (37 * hash) + PROGRESS_FIELD_NUMBER;
hash = (53 * hash) + getProgress().hashCode();
break;
case 0:
default:
}
hash = (29 * hash) + getUnknownFields().hashCode();
memoizedHashCode = hash;
return hash;
}

public static AgentMessage parseFrom(
ByteBuffer data)
throws InvalidProtocolBufferException {
// The byte-based overloads all delegate to PARSER. On malformed input it throws
// InvalidProtocolBufferException carrying whatever part of the message was read.
return PARSER.parseFrom(data);
}

public static AgentMessage parseFrom(
ByteBuffer data,
ExtensionRegistryLite extensionRegistry)
throws InvalidProtocolBufferException {
return PARSER.parseFrom(data, extensionRegistry);
}

public static AgentMessage parseFrom(
ByteString data)
throws InvalidProtocolBufferException {
return PARSER.parseFrom(data);
}

public static AgentMessage parseFrom(
ByteString data,
ExtensionRegistryLite extensionRegistry)
throws InvalidProtocolBufferException {
return PARSER.parseFrom(data, extensionRegistry);
}

public static AgentMessage parseFrom(byte[] data)
throws InvalidProtocolBufferException {
return PARSER.parseFrom(data);
}

public static AgentMessage parseFrom(
byte[] data,
ExtensionRegistryLite extensionRegistry)
throws InvalidProtocolBufferException {
return PARSER.parseFrom(data, extensionRegistry);
}

public static AgentMessage parseFrom(InputStream input)
throws IOException {
// Stream overloads go through parseWithIOException, so a failure of the underlying stream surfaces
// as its own IOException rather than as a parse error.
return GeneratedMessage.parseWithIOException(PARSER, input);
}

public static AgentMessage parseFrom(
InputStream input,
ExtensionRegistryLite extensionRegistry)
throws IOException {
return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
}

public static AgentMessage parseDelimitedFrom(InputStream input)
throws IOException {
// Reads a varint length prefix and then exactly that many bytes, so several messages can share one
// stream. It returns null when the stream is already at its end.
return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
}

public static AgentMessage parseDelimitedFrom(
InputStream input,
ExtensionRegistryLite extensionRegistry)
throws IOException {
return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
}

public static AgentMessage parseFrom(
CodedInputStream input)
throws IOException {
return GeneratedMessage.parseWithIOException(PARSER, input);
}

public static AgentMessage parseFrom(
CodedInputStream input,
ExtensionRegistryLite extensionRegistry)
throws IOException {
return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
}

@Override
public Builder newBuilderForType() { return newBuilder(); }
public static Builder newBuilder() {
// Every new builder starts from the default instance, which toBuilder turns into an empty Builder
// without running a merge.
return DEFAULT_INSTANCE.toBuilder();
}
public static Builder newBuilder(AgentMessage prototype) {
// Copies the prototype's payload and unknown fields by merging them onto an empty builder. Later
// edits to the builder do not touch the prototype.
return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
}
@Override
public Builder toBuilder() {
// Skips the merge for the default instance, since it has nothing to copy.
return this == DEFAULT_INSTANCE
? new Builder() : new Builder().mergeFrom(this);
}

@Override
protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
// The resulting builder reports its changes to parent. This is used when the message is edited in
// place as a field of another builder.
Builder builder = new Builder(parent);
return builder;
}
/**
 * Protobuf type {@code kastra.v1.AgentMessage}
 */
public static final class Builder extends
GeneratedMessage.Builder<Builder> implements
// @@protoc_insertion_point(builder_implements:kastra.v1.AgentMessage)
AgentMessageOrBuilder {
public static final Descriptors.Descriptor getDescriptor()
{
return Agent.internal_static_kastra_v1_AgentMessage_descriptor;
}

protected FieldAccessorTable internalGetFieldAccessorTable()
{
return Agent.internal_static_kastra_v1_AgentMessage_fieldAccessorTable
.ensureFieldAccessorsInitialized(AgentMessage.class, AgentMessage.Builder.class);
}

// Construct using com.galrono.kastra.grpc.v1.AgentMessage.newBuilder()
private Builder()
{

}

private Builder(
AbstractMessage.BuilderParent parent)
{
super(parent);

}

@Override
public Builder clear() {
// Nested builders that already exist are reset but kept, so later getXBuilder calls reuse them.
// The oneof selection is dropped last.
super.clear();
bitField0_ = 0;
if (helloBuilder_ != null) {
helloBuilder_.clear();
}
if (heartbeatBuilder_ != null) {
heartbeatBuilder_.clear();
}
if (resultBuilder_ != null) {
resultBuilder_.clear();
}
if (logBuilder_ != null) {
logBuilder_.clear();
}
if (driftBuilder_ != null) {
driftBuilder_.clear();
}
if (factsBuilder_ != null) {
factsBuilder_.clear();
}
if (terminalBuilder_ != null) {
terminalBuilder_.clear();
}
if (progressBuilder_ != null) {
progressBuilder_.clear();
}
payloadCase_ = 0;
payload_ = null;
return this;
}

@Override
public Descriptors.Descriptor getDescriptorForType() {
return Agent.internal_static_kastra_v1_AgentMessage_descriptor;
}

@Override
public AgentMessage getDefaultInstanceForType() {
return AgentMessage.getDefaultInstance();
}

@Override
public AgentMessage build() {
// Differs from buildPartial only by the initialization check, and that check never fails here
// because isInitialized always returns true.
AgentMessage result = buildPartial();
if (!result.isInitialized()) {
throw newUninitializedMessageException(result);
}
return result;
}

@Override
public AgentMessage buildPartial() {
// The private constructor takes the unknown fields. The payload is copied separately below, so
// that copy must follow construction.
AgentMessage result = new AgentMessage(this);
if (bitField0_ != 0) { buildPartial0(result); }
buildPartialOneofs(result);
// Notifies the builder's parent bookkeeping that a message was produced from the current state.
onBuilt();
return result;
}

private void buildPartial0(AgentMessage result) {
int from_bitField0_ = bitField0_;
}

private void buildPartialOneofs(AgentMessage result) {
  // Copies the raw pair first. When the active kind lives in a nested builder, payload_ is null at
  // this point and is replaced below by that builder's built message.
  result.payloadCase_ = payloadCase_;
  result.payload_ = payload_;
  // A nested builder for an inactive kind can still exist after switching kinds, so each branch
  // checks the case as well as the builder.
  if (payloadCase_ == 1 &&
      helloBuilder_ != null) {
    result.payload_ = helloBuilder_.build();
  }
  if (payloadCase_ == 2 &&
      heartbeatBuilder_ != null) {
    result.payload_ = heartbeatBuilder_.build();
  }
  if (payloadCase_ == 3 &&
      resultBuilder_ != null) {
    result.payload_ = resultBuilder_.build();
  }
  if (payloadCase_ == 4 &&
      logBuilder_ != null) {
    result.payload_ = logBuilder_.build();
  }
  if (payloadCase_ == 5 &&
      driftBuilder_ != null) {
    result.payload_ = driftBuilder_.build();
  }
  if (payloadCase_ == 6 &&
      factsBuilder_ != null) {
    result.payload_ = factsBuilder_.build();
  }
  if (payloadCase_ == 7 &&
      terminalBuilder_ != null) {
    result.payload_ = terminalBuilder_.build();
  }
  if (payloadCase_ == 8 &&
      progressBuilder_ != null) {
    result.payload_ = progressBuilder_.build();
  }
}

@Override
public Builder mergeFrom(Message other) {
// A different message type is merged reflectively, field by field, in the superclass.
if (other instanceof AgentMessage) {
return mergeFrom((AgentMessage)other);
} else {
super.mergeFrom(other);
return this;
}
}

public Builder mergeFrom(AgentMessage other) {
// This is an identity check only. An empty message that is not the shared default instance still
// runs the switch and onChanged.
if (other == AgentMessage.getDefaultInstance()) return this;
// If the other message has a different kind, that kind replaces the current payload. If it has the
// same kind, the two are merged field by field through the matching mergeX method.
switch (other.getPayloadCase()) {
case HELLO: {
mergeHello(other.getHello());
break;
}
case HEARTBEAT: {
mergeHeartbeat(other.getHeartbeat());
break;
}
case RESULT: {
mergeResult(other.getResult());
break;
}
case LOG: {
mergeLog(other.getLog());
break;
}
case DRIFT: {
mergeDrift(other.getDrift());
break;
}
case FACTS: {
mergeFacts(other.getFacts());
break;
}
case TERMINAL: {
mergeTerminal(other.getTerminal());
break;
}
case PROGRESS: {
mergeProgress(other.getProgress());
break;
}
case PAYLOAD_NOT_SET: {
break;
}
}
// The other message's unknown fields are added to this builder's own, not swapped in for them.
this.mergeUnknownFields(other.getUnknownFields());
onChanged();
return this;
}

@Override
public final boolean isInitialized() {
// Always true, so build never throws because of missing fields.
return true;
}

@Override
public Builder mergeFrom(
CodedInputStream input,
ExtensionRegistryLite extensionRegistry)
throws IOException {
// Fails fast on a null registry, before any bytes are consumed.
if (extensionRegistry == null) {
throw new NullPointerException();
}
try {
boolean done = false;
while (!done) {
// readTag returns 0 at the end of input, which takes the case 0 branch and ends the loop.
int tag = input.readTag();
switch (tag) {
case 0:
done = true;
break;
// Tag 10 is field 1 with wire type 2, since (1 << 3) | 2 = 10. The bytes go straight into the
// nested Hello builder, so a second hello on the wire merges into the first instead of replacing
// it.
case 10: {
input.readMessage(
internalGetHelloFieldBuilder().getBuilder(),
extensionRegistry);
// When the bytes contain several kinds, the last one read ends up selected and is the one
// buildPartial uses.
payloadCase_ = 1;
break;
} // case 10
// Tags 18 through 66 follow the same rule for fields 2 to 8; for example, 66 = (8 << 3) | 2.
case 18: {
input.readMessage(
internalGetHeartbeatFieldBuilder().getBuilder(),
extensionRegistry);
payloadCase_ = 2;
break;
} // case 18
case 26: {
input.readMessage(
internalGetResultFieldBuilder().getBuilder(),
extensionRegistry);
payloadCase_ = 3;
break;
} // case 26
case 34: {
input.readMessage(
internalGetLogFieldBuilder().getBuilder(),
extensionRegistry);
payloadCase_ = 4;
break;
} // case 34
case 42: {
input.readMessage(
internalGetDriftFieldBuilder().getBuilder(),
extensionRegistry);
payloadCase_ = 5;
break;
} // case 42
case 50: {
input.readMessage(
internalGetFactsFieldBuilder().getBuilder(),
extensionRegistry);
payloadCase_ = 6;
break;
} // case 50
case 58: {
input.readMessage(
internalGetTerminalFieldBuilder().getBuilder(),
extensionRegistry);
payloadCase_ = 7;
break;
} // case 58
case 66: {
input.readMessage(
internalGetProgressFieldBuilder().getBuilder(),
extensionRegistry);
payloadCase_ = 8;
break;
} // case 66
default: {
// Unrecognized tags are stored as unknown fields. A false return means an end-group tag closed
// this message, which also stops reading.
if (!super.parseUnknownField(input, extensionRegistry, tag)) {
done = true; // was an endgroup tag
}
break;
} // default:
} // switch (tag)
} // while (!done)
} catch (InvalidProtocolBufferException e) {
// Rethrows the underlying stream IOException when one caused the failure, and otherwise the parse
// error itself.
throw e.unwrapIOException();
} finally {
// Runs even when parsing fails, so a parent builder learns of the partial changes already applied.
onChanged();
} // finally
return this;
}
/**
 * This is the builder's own oneof pair. While the active kind has a nested builder, payload_ is
 * null and the data lives in that nested builder.
 */
private int payloadCase_ = 0;
private Object payload_;
public PayloadCase
getPayloadCase() {
return PayloadCase.forNumber(
payloadCase_);
}

/**
 * Drops the selection but leaves every nested builder untouched. A later getXBuilder call
 * therefore resumes from that builder's old contents, not from a default.
 */
public Builder clearPayload() {
payloadCase_ = 0;
payload_ = null;
onChanged();
return this;
}

private int bitField0_;

/**
 * Created on demand by internalGetHelloFieldBuilder. Once it exists, every Hello read and write
 * goes through it rather than through payload_.
 */
private SingleFieldBuilder<
Hello, Hello.Builder, HelloOrBuilder> helloBuilder_;
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 * @return Whether the hello field is set.
 */
@Override
public boolean hasHello() {
return payloadCase_ == 1;
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 * @return The hello.
 */
@Override
public Hello getHello() {
// Reads from whichever store currently owns the Hello: payload_ before a nested builder exists,
// and the nested builder after.
if (helloBuilder_ == null) {
if (payloadCase_ == 1) {
return (Hello) payload_;
}
return Hello.getDefaultInstance();
} else {
if (payloadCase_ == 1) {
return helloBuilder_.getMessage();
}
return Hello.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
public Builder setHello(Hello value) {
// Without a nested builder, the value is stored directly and null throws NullPointerException.
// With one, the value replaces the nested builder's message.
if (helloBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
helloBuilder_.setMessage(value);
}
// Setting the case last also switches away from the previously active kind, which then no longer
// appears in the built message.
payloadCase_ = 1;
return this;
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
public Builder setHello(
Hello.Builder builderForValue) {
// The given builder is built immediately, so later edits to it do not reach this message.
if (helloBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
helloBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 1;
return this;
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
public Builder mergeHello(Hello value) {
if (helloBuilder_ == null) {
// The identity comparison with the default instance avoids a copy when the current Hello is empty,
// and value then becomes the payload. Otherwise both are merged into a new Hello, so a field set
// on either side is set in the result.
if (payloadCase_ == 1 &&
payload_ != Hello.getDefaultInstance()) {
payload_ = Hello.newBuilder((Hello) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
// If hello was not the active kind, the nested builder's leftover contents are overwritten rather
// than merged into.
if (payloadCase_ == 1) {
helloBuilder_.mergeFrom(value);
} else {
helloBuilder_.setMessage(value);
}
}
payloadCase_ = 1;
return this;
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
public Builder clearHello() {
// Without a nested builder, this clears only when hello is active. With one, the nested builder is
// reset in every case, even when another kind is active.
if (helloBuilder_ == null) {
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
helloBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
public Hello.Builder getHelloBuilder() {
// Selects hello as the active kind as a side effect, even if nothing is ever written to the
// returned builder, so a message built afterwards reports hasHello as true.
return internalGetHelloFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
@Override
public HelloOrBuilder getHelloOrBuilder() {
// Returns the live nested builder view when one exists, so the returned object reflects later
// edits to that builder.
if ((payloadCase_ == 1) && (helloBuilder_ != null)) {
return helloBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 1) {
return (Hello) payload_;
}
return Hello.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.Hello hello = 1;</code>
 */
private SingleFieldBuilder<
Hello, Hello.Builder, HelloOrBuilder>
internalGetHelloFieldBuilder() {
// On first use, moves the current Hello into a new nested builder and nulls payload_, leaving the
// nested builder as the sole owner. isClean tells it whether its first change must notify this
// builder.
if (helloBuilder_ == null) {
// When another kind was active, its payload is discarded here and the nested builder starts from a
// default Hello.
if (!(payloadCase_ == 1)) {
payload_ = Hello.getDefaultInstance();
}
helloBuilder_ = new SingleFieldBuilder<
Hello, Hello.Builder, HelloOrBuilder>(
(Hello) payload_,
getParentForChildren(),
isClean());
payload_ = null;
}
// Runs on every call, not just the first, so each access re-selects hello and marks the builder
// changed.
payloadCase_ = 1;
onChanged();
return helloBuilder_;
}

/**
 * Follows the same lifecycle as helloBuilder_: created by internalGetHeartbeatFieldBuilder and
 * kept across case switches until the Builder itself is discarded.
 */
private SingleFieldBuilder<
Heartbeat, Heartbeat.Builder, HeartbeatOrBuilder> heartbeatBuilder_;
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 * @return Whether the heartbeat field is set.
 */
@Override
public boolean hasHeartbeat() {
return payloadCase_ == 2;
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 * @return The heartbeat.
 */
@Override
public Heartbeat getHeartbeat() {
if (heartbeatBuilder_ == null) {
if (payloadCase_ == 2) {
return (Heartbeat) payload_;
}
return Heartbeat.getDefaultInstance();
} else {
if (payloadCase_ == 2) {
return heartbeatBuilder_.getMessage();
}
return Heartbeat.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
public Builder setHeartbeat(Heartbeat value) {
if (heartbeatBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
heartbeatBuilder_.setMessage(value);
}
payloadCase_ = 2;
return this;
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
public Builder setHeartbeat(
Heartbeat.Builder builderForValue) {
if (heartbeatBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
heartbeatBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 2;
return this;
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
public Builder mergeHeartbeat(Heartbeat value) {
if (heartbeatBuilder_ == null) {
if (payloadCase_ == 2 &&
payload_ != Heartbeat.getDefaultInstance()) {
// For example, when a log chunk is active, case 4 fails this test, so the heartbeat is stored as
// given and the log chunk is dropped from the builder.
payload_ = Heartbeat.newBuilder((Heartbeat) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
if (payloadCase_ == 2) {
heartbeatBuilder_.mergeFrom(value);
} else {
// setMessage discards any heartbeat left from an earlier selection instead of merging it with the
// new value.
heartbeatBuilder_.setMessage(value);
}
}
payloadCase_ = 2;
return this;
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
public Builder clearHeartbeat() {
if (heartbeatBuilder_ == null) {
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
heartbeatBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
public Heartbeat.Builder getHeartbeatBuilder() {
return internalGetHeartbeatFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
@Override
public HeartbeatOrBuilder getHeartbeatOrBuilder() {
if ((payloadCase_ == 2) && (heartbeatBuilder_ != null)) {
return heartbeatBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 2) {
return (Heartbeat) payload_;
}
return Heartbeat.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.Heartbeat heartbeat = 2;</code>
 */
private SingleFieldBuilder<
Heartbeat, Heartbeat.Builder, HeartbeatOrBuilder>
internalGetHeartbeatFieldBuilder() {
if (heartbeatBuilder_ == null) {
// Only a heartbeat already selected survives the move into the nested builder; any other kind's
// payload is replaced by a default Heartbeat.
if (!(payloadCase_ == 2)) {
payload_ = Heartbeat.getDefaultInstance();
}
heartbeatBuilder_ = new SingleFieldBuilder<
Heartbeat, Heartbeat.Builder, HeartbeatOrBuilder>(
(Heartbeat) payload_,
getParentForChildren(),
isClean());
payload_ = null;
}
payloadCase_ = 2;
onChanged();
return heartbeatBuilder_;
}

private SingleFieldBuilder<
CommandResult, CommandResult.Builder, CommandResultOrBuilder> resultBuilder_;
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 * @return Whether the result field is set.
 */
@Override
public boolean hasResult() {
return payloadCase_ == 3;
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 * @return The result.
 */
@Override
public CommandResult getResult() {
if (resultBuilder_ == null) {
if (payloadCase_ == 3) {
return (CommandResult) payload_;
}
return CommandResult.getDefaultInstance();
} else {
if (payloadCase_ == 3) {
return resultBuilder_.getMessage();
}
return CommandResult.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
public Builder setResult(CommandResult value) {
if (resultBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
resultBuilder_.setMessage(value);
}
payloadCase_ = 3;
return this;
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
public Builder setResult(
CommandResult.Builder builderForValue) {
if (resultBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
resultBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 3;
return this;
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
public Builder mergeResult(CommandResult value) {
if (resultBuilder_ == null) {
if (payloadCase_ == 3 &&
payload_ != CommandResult.getDefaultInstance()) {
payload_ = CommandResult.newBuilder((CommandResult) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
if (payloadCase_ == 3) {
resultBuilder_.mergeFrom(value);
} else {
// An inactive nested builder may still hold an old result, so setMessage is used instead of
// mergeFrom to start from value alone.
resultBuilder_.setMessage(value);
}
}
payloadCase_ = 3;
return this;
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
public Builder clearResult() {
if (resultBuilder_ == null) {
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
resultBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
public CommandResult.Builder getResultBuilder() {
return internalGetResultFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
@Override
public CommandResultOrBuilder getResultOrBuilder() {
if ((payloadCase_ == 3) && (resultBuilder_ != null)) {
return resultBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 3) {
return (CommandResult) payload_;
}
return CommandResult.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.CommandResult result = 3;</code>
 */
private SingleFieldBuilder<
CommandResult, CommandResult.Builder, CommandResultOrBuilder>
internalGetResultFieldBuilder() {
if (resultBuilder_ == null) {
if (!(payloadCase_ == 3)) {
payload_ = CommandResult.getDefaultInstance();
}
resultBuilder_ = new SingleFieldBuilder<
CommandResult, CommandResult.Builder, CommandResultOrBuilder>(
(CommandResult) payload_,
getParentForChildren(),
isClean());
// payload_ is nulled so that buildPartialOneofs takes the result from the nested builder and not
// from a stale object.
payload_ = null;
}
payloadCase_ = 3;
onChanged();
return resultBuilder_;
}

private SingleFieldBuilder<
LogChunk, LogChunk.Builder, LogChunkOrBuilder> logBuilder_;
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 * @return Whether the log field is set.
 */
@Override
public boolean hasLog() {
return payloadCase_ == 4;
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 * @return The log.
 */
@Override
public LogChunk getLog() {
if (logBuilder_ == null) {
if (payloadCase_ == 4) {
return (LogChunk) payload_;
}
return LogChunk.getDefaultInstance();
} else {
if (payloadCase_ == 4) {
return logBuilder_.getMessage();
}
return LogChunk.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
public Builder setLog(LogChunk value) {
if (logBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
logBuilder_.setMessage(value);
}
payloadCase_ = 4;
return this;
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
public Builder setLog(
LogChunk.Builder builderForValue) {
if (logBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
logBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 4;
return this;
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
public Builder mergeLog(LogChunk value) {
if (logBuilder_ == null) {
if (payloadCase_ == 4 &&
payload_ != LogChunk.getDefaultInstance()) {
// The merge runs on a fresh builder over the stored chunk, so the earlier LogChunk object itself
// is never modified.
payload_ = LogChunk.newBuilder((LogChunk) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
if (payloadCase_ == 4) {
logBuilder_.mergeFrom(value);
} else {
logBuilder_.setMessage(value);
}
}
payloadCase_ = 4;
return this;
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
public Builder clearLog() {
if (logBuilder_ == null) {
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
// Resetting here also empties a log builder that is not active, which later getLogBuilder calls
// will then see as empty.
logBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
public LogChunk.Builder getLogBuilder() {
return internalGetLogFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
@Override
public LogChunkOrBuilder getLogOrBuilder() {
if ((payloadCase_ == 4) && (logBuilder_ != null)) {
return logBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 4) {
return (LogChunk) payload_;
}
return LogChunk.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.LogChunk log = 4;</code>
 */
private SingleFieldBuilder<
LogChunk, LogChunk.Builder, LogChunkOrBuilder>
internalGetLogFieldBuilder() {
if (logBuilder_ == null) {
if (!(payloadCase_ == 4)) {
payload_ = LogChunk.getDefaultInstance();
}
logBuilder_ = new SingleFieldBuilder<
LogChunk, LogChunk.Builder, LogChunkOrBuilder>(
(LogChunk) payload_,
getParentForChildren(),
isClean());
payload_ = null;
}
payloadCase_ = 4;
onChanged();
return logBuilder_;
}

private SingleFieldBuilder<
DriftReport, DriftReport.Builder, DriftReportOrBuilder> driftBuilder_;
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 * @return Whether the drift field is set.
 */
@Override
public boolean hasDrift() {
return payloadCase_ == 5;
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 * @return The drift.
 */
@Override
public DriftReport getDrift() {
if (driftBuilder_ == null) {
if (payloadCase_ == 5) {
return (DriftReport) payload_;
}
return DriftReport.getDefaultInstance();
} else {
if (payloadCase_ == 5) {
return driftBuilder_.getMessage();
}
return DriftReport.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
public Builder setDrift(DriftReport value) {
if (driftBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
driftBuilder_.setMessage(value);
}
payloadCase_ = 5;
return this;
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
public Builder setDrift(
DriftReport.Builder builderForValue) {
if (driftBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
driftBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 5;
return this;
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
public Builder mergeDrift(DriftReport value) {
if (driftBuilder_ == null) {
if (payloadCase_ == 5 &&
payload_ != DriftReport.getDefaultInstance()) {
// buildPartial is used so that merging never fails on incompleteness; completeness is left to the
// outer build.
payload_ = DriftReport.newBuilder((DriftReport) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
if (payloadCase_ == 5) {
driftBuilder_.mergeFrom(value);
} else {
driftBuilder_.setMessage(value);
}
}
payloadCase_ = 5;
return this;
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
public Builder clearDrift() {
if (driftBuilder_ == null) {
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
driftBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
public DriftReport.Builder getDriftBuilder() {
return internalGetDriftFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
@Override
public DriftReportOrBuilder getDriftOrBuilder() {
if ((payloadCase_ == 5) && (driftBuilder_ != null)) {
return driftBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 5) {
return (DriftReport) payload_;
}
return DriftReport.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.DriftReport drift = 5;</code>
 */
private SingleFieldBuilder<
DriftReport, DriftReport.Builder, DriftReportOrBuilder>
internalGetDriftFieldBuilder() {
if (driftBuilder_ == null) {
if (!(payloadCase_ == 5)) {
payload_ = DriftReport.getDefaultInstance();
}
// The nested builder starts from either the active drift report or a default one; its parent is
// this builder's child notifier.
driftBuilder_ = new SingleFieldBuilder<
DriftReport, DriftReport.Builder, DriftReportOrBuilder>(
(DriftReport) payload_,
getParentForChildren(),
isClean());
payload_ = null;
}
payloadCase_ = 5;
onChanged();
return driftBuilder_;
}

private SingleFieldBuilder<
NodeFacts, NodeFacts.Builder, NodeFactsOrBuilder> factsBuilder_;
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 * @return Whether the facts field is set.
 */
@Override
public boolean hasFacts() {
return payloadCase_ == 6;
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 * @return The facts.
 */
@Override
public NodeFacts getFacts() {
if (factsBuilder_ == null) {
if (payloadCase_ == 6) {
return (NodeFacts) payload_;
}
return NodeFacts.getDefaultInstance();
} else {
if (payloadCase_ == 6) {
return factsBuilder_.getMessage();
}
return NodeFacts.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
public Builder setFacts(NodeFacts value) {
if (factsBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
factsBuilder_.setMessage(value);
}
payloadCase_ = 6;
return this;
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
public Builder setFacts(
NodeFacts.Builder builderForValue) {
if (factsBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
factsBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 6;
return this;
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
public Builder mergeFacts(NodeFacts value) {
if (factsBuilder_ == null) {
if (payloadCase_ == 6 &&
payload_ != NodeFacts.getDefaultInstance()) {
// With no nested builder, merging two NodeFacts yields a new immutable object, and payload_ then
// points at that object.
payload_ = NodeFacts.newBuilder((NodeFacts) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
if (payloadCase_ == 6) {
factsBuilder_.mergeFrom(value);
} else {
factsBuilder_.setMessage(value);
}
}
payloadCase_ = 6;
return this;
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
public Builder clearFacts() {
if (factsBuilder_ == null) {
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
// Runs after the case check, so calling clearFacts while another kind is active leaves that kind
// selected.
factsBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
public NodeFacts.Builder getFactsBuilder() {
return internalGetFactsFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
@Override
public NodeFactsOrBuilder getFactsOrBuilder() {
if ((payloadCase_ == 6) && (factsBuilder_ != null)) {
return factsBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 6) {
return (NodeFacts) payload_;
}
return NodeFacts.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.NodeFacts facts = 6;</code>
 */
private SingleFieldBuilder<
NodeFacts, NodeFacts.Builder, NodeFactsOrBuilder>
internalGetFactsFieldBuilder() {
if (factsBuilder_ == null) {
if (!(payloadCase_ == 6)) {
payload_ = NodeFacts.getDefaultInstance();
}
factsBuilder_ = new SingleFieldBuilder<
NodeFacts, NodeFacts.Builder, NodeFactsOrBuilder>(
(NodeFacts) payload_,
getParentForChildren(),
isClean());
payload_ = null;
}
payloadCase_ = 6;
onChanged();
return factsBuilder_;
}

private SingleFieldBuilder<
TerminalOutput, TerminalOutput.Builder, TerminalOutputOrBuilder> terminalBuilder_;
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 * @return Whether the terminal field is set.
 */
@Override
public boolean hasTerminal() {
return payloadCase_ == 7;
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 * @return The terminal.
 */
@Override
public TerminalOutput getTerminal() {
if (terminalBuilder_ == null) {
if (payloadCase_ == 7) {
return (TerminalOutput) payload_;
}
return TerminalOutput.getDefaultInstance();
} else {
if (payloadCase_ == 7) {
return terminalBuilder_.getMessage();
}
return TerminalOutput.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
public Builder setTerminal(TerminalOutput value) {
if (terminalBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
terminalBuilder_.setMessage(value);
}
payloadCase_ = 7;
return this;
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
public Builder setTerminal(
TerminalOutput.Builder builderForValue) {
if (terminalBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
terminalBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 7;
return this;
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
public Builder mergeTerminal(TerminalOutput value) {
if (terminalBuilder_ == null) {
if (payloadCase_ == 7 &&
payload_ != TerminalOutput.getDefaultInstance()) {
// Both sides are TerminalOutput here, because the case check just above guarantees the stored
// payload's type.
payload_ = TerminalOutput.newBuilder((TerminalOutput) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
if (payloadCase_ == 7) {
terminalBuilder_.mergeFrom(value);
} else {
terminalBuilder_.setMessage(value);
}
}
payloadCase_ = 7;
return this;
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
public Builder clearTerminal() {
if (terminalBuilder_ == null) {
if (payloadCase_ == 7) {
payloadCase_ = 0;
payload_ = null;
onChanged();
}
} else {
if (payloadCase_ == 7) {
payloadCase_ = 0;
payload_ = null;
}
terminalBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
public TerminalOutput.Builder getTerminalBuilder() {
return internalGetTerminalFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
@Override
public TerminalOutputOrBuilder getTerminalOrBuilder() {
if ((payloadCase_ == 7) && (terminalBuilder_ != null)) {
return terminalBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 7) {
return (TerminalOutput) payload_;
}
return TerminalOutput.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.TerminalOutput terminal = 7;</code>
 */
private SingleFieldBuilder<
TerminalOutput, TerminalOutput.Builder, TerminalOutputOrBuilder>
internalGetTerminalFieldBuilder() {
if (terminalBuilder_ == null) {
if (!(payloadCase_ == 7)) {
payload_ = TerminalOutput.getDefaultInstance();
}
terminalBuilder_ = new SingleFieldBuilder<
TerminalOutput, TerminalOutput.Builder, TerminalOutputOrBuilder>(
(TerminalOutput) payload_,
getParentForChildren(),
isClean());
// From here until clear or garbage collection, terminal data read through getTerminal comes from
// terminalBuilder_.getMessage().
payload_ = null;
}
payloadCase_ = 7;
onChanged();
return terminalBuilder_;
}

private SingleFieldBuilder<
CommandProgress, CommandProgress.Builder, CommandProgressOrBuilder> progressBuilder_;
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 * @return Whether the progress field is set.
 */
@Override
public boolean hasProgress() {
return payloadCase_ == 8;
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 * @return The progress.
 */
@Override
public CommandProgress getProgress() {
if (progressBuilder_ == null) {
if (payloadCase_ == 8) {
return (CommandProgress) payload_;
}
return CommandProgress.getDefaultInstance();
} else {
if (payloadCase_ == 8) {
return progressBuilder_.getMessage();
}
return CommandProgress.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
public Builder setProgress(CommandProgress value) {
if (progressBuilder_ == null) {
if (value == null) {
throw new NullPointerException();
}
payload_ = value;
onChanged();
} else {
progressBuilder_.setMessage(value);
}
payloadCase_ = 8;
return this;
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
public Builder setProgress(
CommandProgress.Builder builderForValue) {
if (progressBuilder_ == null) {
payload_ = builderForValue.build();
onChanged();
} else {
progressBuilder_.setMessage(builderForValue.build());
}
payloadCase_ = 8;
return this;
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
public Builder mergeProgress(CommandProgress value) {
if (progressBuilder_ == null) {
if (payloadCase_ == 8 &&
payload_ != CommandProgress.getDefaultInstance()) {
// Merging onto the existing progress keeps its fields unless value sets them too.
payload_ = CommandProgress.newBuilder((CommandProgress) payload_)
.mergeFrom(value).buildPartial();
} else {
payload_ = value;
}
onChanged();
} else {
if (payloadCase_ == 8) {
progressBuilder_.mergeFrom(value);
} else {
progressBuilder_.setMessage(value);
}
}
payloadCase_ = 8;
return this;
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
public Builder clearProgress() {
if (progressBuilder_ == null) {
if (payloadCase_ == 8) {
payloadCase_ = 0;
payload_ = null;
onChanged();
}
} else {
if (payloadCase_ == 8) {
payloadCase_ = 0;
payload_ = null;
}
progressBuilder_.clear();
}
return this;
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
public CommandProgress.Builder getProgressBuilder() {
// Like the other getXBuilder methods, this immediately makes progress the selected kind.
return internalGetProgressFieldBuilder().getBuilder();
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
@Override
public CommandProgressOrBuilder getProgressOrBuilder() {
if ((payloadCase_ == 8) && (progressBuilder_ != null)) {
return progressBuilder_.getMessageOrBuilder();
} else {
if (payloadCase_ == 8) {
return (CommandProgress) payload_;
}
return CommandProgress.getDefaultInstance();
}
}
/**
 * <code>.kastra.v1.CommandProgress progress = 8;</code>
 */
private SingleFieldBuilder<
CommandProgress, CommandProgress.Builder, CommandProgressOrBuilder>
internalGetProgressFieldBuilder() {
if (progressBuilder_ == null) {
if (!(payloadCase_ == 8)) {
payload_ = CommandProgress.getDefaultInstance();
}
progressBuilder_ = new SingleFieldBuilder<
CommandProgress, CommandProgress.Builder, CommandProgressOrBuilder>(
(CommandProgress) payload_,
getParentForChildren(),
isClean());
payload_ = null;
}
payloadCase_ = 8;
onChanged();
return progressBuilder_;
}

// @@protoc_insertion_point(builder_scope:kastra.v1.AgentMessage)
}

// @@protoc_insertion_point(class_scope:kastra.v1.AgentMessage)
private static final AgentMessage DEFAULT_INSTANCE;
static {
// Created once during class initialization with no payload. newBuilder, toBuilder and the parser
// all start from it, so it must exist before any of them runs.
DEFAULT_INSTANCE = new AgentMessage();
}

public static AgentMessage getDefaultInstance() {
return DEFAULT_INSTANCE;
}

/**
 * Every parse goes through a fresh Builder. On any failure, the thrown exception carries
 * buildPartial of whatever was read so far.
 */
private static final Parser<AgentMessage>
PARSER = new AbstractParser<AgentMessage>() {
@Override
public AgentMessage parsePartialFrom(
CodedInputStream input,
ExtensionRegistryLite extensionRegistry)
throws InvalidProtocolBufferException {
Builder builder = newBuilder();
try {
builder.mergeFrom(input, extensionRegistry);
} catch (InvalidProtocolBufferException e) {
throw e.setUnfinishedMessage(builder.buildPartial());
} catch (UninitializedMessageException e) {
// A missing-field error is turned into InvalidProtocolBufferException, so callers of
// parsePartialFrom see a single checked type.
throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
} catch (IOException e) {
// Any other stream error is wrapped too, and still gets the partial message attached.
throw new InvalidProtocolBufferException(e)
.setUnfinishedMessage(builder.buildPartial());
}
// Returns buildPartial instead of build, so completeness is not checked inside parsePartialFrom
// itself.
return builder.buildPartial();
}
};

/**
 * Exposes the single shared parser, so every parseFrom overload follows the same failure handling.
 */
public static Parser<AgentMessage> parser() {
return PARSER;
}

@Override
public Parser<AgentMessage> getParserForType() {
return PARSER;
}

@Override
public AgentMessage getDefaultInstanceForType() {
return DEFAULT_INSTANCE;
}

}
