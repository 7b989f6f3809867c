/*
 * Immutable protobuf message carrying a server id, an agent version string, an optional NodeFacts
 * sub-message and an applied generation number, together with its mutable Builder. A Builder keeps
 * a presence bit per field, and build or buildPartial copies only the marked fields into a new
 * Hello. writeTo and getSerializedSize emit fields in number order, skip zero and empty values,
 * and append any unknown fields kept from parsing. Parsing runs through the shared PARSER, which
 * drives Builder.mergeFrom over the tag stream. The message caches its size, hash code and
 * initialization check, and swaps the agent version between String and UTF-8 bytes on demand.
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
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * <p>Protobuf type {@code kastra.v1.Hello}</p>
 */
public final class Hello extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:kastra.v1.Hello)
    HelloOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and fails class initialization when the protobuf runtime on the
    // classpath is incompatible with the one this class expects; the last argument names the
    // message in the error.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "Hello");
  }
  /**
   * Message presence bits: only 0x1 is used, marking that facts was set; scalar fields carry no
   * presence and count as set only when non-zero or non-empty.
   */
  private int bitField0_;
  // Use Hello.newBuilder() to construct.
  private Hello(GeneratedMessage.Builder<?> builder) {
    // Field values are copied afterwards by Builder.buildPartial0; the superclass constructor
    // takes over the builder's unknown fields.
    super(builder);
  }
  private Hello() {
    // Used only for DEFAULT_INSTANCE, so every field stays at zero or empty and facts stays null.
    agentVersion_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Agent.internal_static_kastra_v1_Hello_descriptor;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return Agent.internal_static_kastra_v1_Hello_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to Hello and its Builder on
    // first use, so reflection-based field access works on both.
    return Agent.internal_static_kastra_v1_Hello_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Hello.class, Hello.Builder.class);
  }

  public static final int SERVER_ID_FIELD_NUMBER = 1;
  /**
   * Zero means unset on the wire: writeTo omits it and mergeFrom does not copy it.
   */
  private long serverId_ = 0L;
  /**
   * <code>int64 server_id = 1;</code>
   * @return The serverId.
   */
  @Override
  public long getServerId() {
    return serverId_;
  }

  public static final int AGENT_VERSION_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString, whichever form was last asked for; the two getters
   * below convert and store the result in place, and volatile makes that replacement visible to
   * other threads.
   */
  @SuppressWarnings("serial")
  private volatile Object agentVersion_ = "";
  /**
   * <code>string agent_version = 2;</code>
   * @return The agentVersion.
   */
  @Override
  public String getAgentVersion() {
    // Bytes from parsing are decoded only on the first string access, then the String is kept so
    // later calls skip decoding.
    Object ref = agentVersion_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      agentVersion_ = s;
      return s;
    }
  }
  /**
   * <code>string agent_version = 2;</code>
   * @return The bytes for agentVersion.
   */
  @Override
  public ByteString
      getAgentVersionBytes() {
    Object ref = agentVersion_;
    if (ref instanceof String) {
      // Encodes once and caches the bytes; a following getAgentVersion decodes them back, so
      // alternating between the two getters converts on every call.
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      agentVersion_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int FACTS_FIELD_NUMBER = 3;
  private NodeFacts facts_;
  /**
   * <code>.kastra.v1.NodeFacts facts = 3;</code>
   * @return Whether the facts field is set.
   */
  @Override
  public boolean hasFacts() {
    // Set only by Builder.buildPartial0 when the builder marked facts, so an explicitly set empty
    // NodeFacts still counts as present.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.kastra.v1.NodeFacts facts = 3;</code>
   * @return The facts.
   */
  @Override
  public NodeFacts getFacts() {
    // Never returns null: an unset facts reads as the shared NodeFacts default instance, so
    // hasFacts is the only way to tell the two apart.
    return facts_ == null ? NodeFacts.getDefaultInstance() : facts_;
  }
  /**
   * <code>.kastra.v1.NodeFacts facts = 3;</code>
   */
  @Override
  public NodeFactsOrBuilder getFactsOrBuilder() {
    return facts_ == null ? NodeFacts.getDefaultInstance() : facts_;
  }

  public static final int APPLIED_GENERATION_FIELD_NUMBER = 4;
  private long appliedGeneration_ = 0L;
  /**
   * <code>int64 applied_generation = 4;</code>
   * @return The appliedGeneration.
   */
  @Override
  public long getAppliedGeneration() {
    return appliedGeneration_;
  }

  /**
   * Cache for isInitialized: -1 not yet checked, 0 false, 1 true. Hello has no required fields to
   * check, so the first call always stores 1.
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
    // Fields go out in ascending field number and default scalars are skipped, so a message with
    // serverId 0 and an empty agent version writes neither; facts is written whenever present,
    // even if empty.
    if (serverId_ != 0L) {
      output.writeInt64(1, serverId_);
    }
    if (!GeneratedMessage.isStringEmpty(agentVersion_)) {
      GeneratedMessage.writeString(output, 2, agentVersion_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(3, getFacts());
    }
    if (appliedGeneration_ != 0L) {
      output.writeInt64(4, appliedGeneration_);
    }
    // Unknown fields from parsing go last, so a message that is read and rewritten keeps fields
    // this schema does not know.
    getUnknownFields().writeTo(output);
  }

  /**
   * Must use the same skip conditions as writeTo, or length prefixes built from getSerializedSize
   * would not match the bytes written. Example: serverId 5 costs one tag byte plus one varint
   * byte, 2 bytes.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (serverId_ != 0L) {
      size += CodedOutputStream
        .computeInt64Size(1, serverId_);
    }
    if (!GeneratedMessage.isStringEmpty(agentVersion_)) {
      size += GeneratedMessage.computeStringSize(2, agentVersion_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getFacts());
    }
    if (appliedGeneration_ != 0L) {
      size += CodedOutputStream
        .computeInt64Size(4, appliedGeneration_);
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // A memoizedSize of -1 means not yet computed; the message is immutable, so the first result
    // is kept.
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
    // An object that is not a Hello goes to the superclass comparison instead of returning false
    // at once.
    if (!(obj instanceof Hello)) {
      return super.equals(obj);
    }
    Hello other = (Hello) obj;

    if (getServerId()
        != other.getServerId()) return false;
    if (!getAgentVersion()
        .equals(other.getAgentVersion())) return false;
    // Presence is compared before content, so a Hello with an empty facts set and one without
    // facts are unequal, although getFacts on both returns an empty NodeFacts.
    if (hasFacts() != other.hasFacts()) return false;
    if (hasFacts()) {
      if (!getFacts()
          .equals(other.getFacts())) return false;
    }
    if (getAppliedGeneration()
        != other.getAppliedGeneration()) return false;
    // Unknown fields take part in equality, so two messages parsed from different extra data
    // differ.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 also means not computed, so a hash that comes out as exactly 0 is recomputed on every
    // call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes descriptor, field numbers and values with fixed multipliers; facts is included only
    // when present, matching equals, so equal messages hash alike.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + SERVER_ID_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getServerId());
    hash = (37 * hash) + AGENT_VERSION_FIELD_NUMBER;
    hash = (53 * hash) + getAgentVersion().hashCode();
    if (hasFacts()) {
      hash = (37 * hash) + FACTS_FIELD_NUMBER;
      hash = (53 * hash) + getFacts().hashCode();
    }
    hash = (37 * hash) + APPLIED_GENERATION_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getAppliedGeneration());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom variant delegates to PARSER; the byte-based ones report malformed input as
   * InvalidProtocolBufferException.
   */
  public static Hello parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Hello parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Hello parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Hello parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Hello parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Hello parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Hello parseFrom(InputStream input)
      throws IOException {
    // Stream variants go through parseWithIOException, so a failure reading the stream surfaces as
    // its own IOException rather than a protocol exception.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Hello parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can share
   * one stream; returns null when the stream is already at its end.
   */
  public static Hello parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static Hello parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Hello parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Hello parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE takes the toBuilder shortcut, giving an empty Builder with no
    // merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Hello prototype) {
    // Copies only the prototype's non-default scalars and its facts if present, following the
    // rules of mergeFrom(Hello).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so an empty Builder is returned directly; any
    // other message is merged in.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // Used when a Hello sits inside another message's builder: changes here are reported to parent
    // so the enclosing builder knows to rebuild.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.Hello}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.Hello)
      HelloOrBuilder {
    /**
     * Builder fields mirror the message, but each one has its own presence bit, and only marked
     * fields are copied into the built Hello.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Agent.internal_static_kastra_v1_Hello_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Agent.internal_static_kastra_v1_Hello_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Hello.class, Hello.Builder.class);
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * alwaysUseFieldBuilders is a library-wide switch; when on, the facts field builder is created
     * at once instead of on first nested access.
     */
    private void maybeForceBuilderInitialization() {
      if (Hello.alwaysUseFieldBuilders) {
        internalGetFactsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // The facts field builder is disposed so it stops reporting changes to this builder before
      // it is dropped.
      super.clear();
      // With all bits cleared, a later build copies nothing and the result keeps every default.
      bitField0_ = 0;
      serverId_ = 0L;
      agentVersion_ = "";
      facts_ = null;
      if (factsBuilder_ != null) {
        factsBuilder_.dispose();
        factsBuilder_ = null;
      }
      appliedGeneration_ = 0L;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Agent.internal_static_kastra_v1_Hello_descriptor;
    }

    @Override
    public Hello getDefaultInstanceForType() {
      return Hello.getDefaultInstance();
    }

    @Override
    public Hello build() {
      // Hello.isInitialized always ends up true, so for this message build behaves like
      // buildPartial and does not throw.
      Hello result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Hello buildPartial() {
      Hello result = new Hello(this);
      // When no field is marked, copying is skipped and the new Hello keeps its zero and empty
      // defaults.
      if (bitField0_ != 0) { buildPartial0(result); }
      // onBuilt marks this builder clean for change tracking, so a parent learns of later edits
      // again.
      onBuilt();
      return result;
    }

    /**
     * Builder bits 0x1, 0x2, 0x4 and 0x8 stand for serverId, agentVersion, facts and
     * appliedGeneration; only facts carries presence into the message, as its bit 0x1. Example:
     * builder bits 0x5 copy serverId and facts and leave result.bitField0_ at 0x1.
     */
    private void buildPartial0(Hello result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.serverId_ = serverId_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // The raw String or ByteString is shared as is, so no UTF-8 conversion happens here.
        result.agentVersion_ = agentVersion_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // If the nested builder is in use it is built now; otherwise the stored message is taken
        // as it stands.
        result.facts_ = factsBuilder_ == null
            ? facts_
            : factsBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.appliedGeneration_ = appliedGeneration_;
      }
      // OR keeps any bit already set on result instead of overwriting it.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof Hello) {
        // A Hello goes through the typed merge; any other Message falls back to the superclass's
        // reflective field-by-field merge.
        return mergeFrom((Hello)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Hello other) {
      // Merging the shared default instance changes nothing, so it returns early without flagging
      // a change.
      if (other == Hello.getDefaultInstance()) return this;
      // Only non-default scalars overwrite, so a merge can never reset a field to 0 or an empty
      // string. Example: merging serverId 0 into a builder holding 7 keeps 7.
      if (other.getServerId() != 0L) {
        setServerId(other.getServerId());
      }
      if (!other.getAgentVersion().isEmpty()) {
        // Takes the other message's raw String or ByteString without converting it.
        agentVersion_ = other.agentVersion_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      // Facts is merged recursively into any facts already here rather than replacing it.
      if (other.hasFacts()) {
        mergeFacts(other.getFacts());
      }
      if (other.getAppliedGeneration() != 0L) {
        setAppliedGeneration(other.getAppliedGeneration());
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
      // A null registry is rejected up front, even when no field ever needs it.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          // Each tag is the field number shifted left by 3, OR the wire type: 8 is field 1 as a
          // varint, 18 and 26 are fields 2 and 3 length-delimited, 32 is field 4 as a varint, and
          // 0 marks end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              // A scalar field seen more than once keeps its last value.
              serverId_ = input.readInt64();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 18: {
              // Invalid UTF-8 ends parsing with an exception instead of being decoded loosely.
              agentVersion_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              // Reads into the facts field builder, so a second occurrence of field 3 merges into
              // the first instead of replacing it.
              input.readMessage(
                  internalGetFactsFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 32: {
              appliedGeneration_ = input.readInt64();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            default: {
              // Unrecognized tags are kept as unknown fields; false means an end-group tag, which
              // ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the protocol exception only wrapped an I/O failure, the original IOException is
        // rethrown.
        throw e.unwrapIOException();
      } finally {
        // Runs on failure too, so a parent builder learns of fields merged before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Unlike the message's bits, these are set for scalars as well, even when set to 0, and only
     * decide what buildPartial0 copies.
     */
    private int bitField0_;

    private long serverId_ ;
    /**
     * <code>int64 server_id = 1;</code>
     * @return The serverId.
     */
    @Override
    public long getServerId() {
      return serverId_;
    }
    /**
     * <code>int64 server_id = 1;</code>
     * @param value The serverId to set.
     * @return This builder for chaining.
     */
    public Builder setServerId(long value) {

      // Setting 0 still marks the field; the copied 0 equals the default and is not written on the
      // wire.
      serverId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>int64 server_id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearServerId() {
      bitField0_ = (bitField0_ & ~0x00000001);
      serverId_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Like the message field, holds either a String or a ByteString and is converted in place when
     * read.
     */
    private Object agentVersion_ = "";
    /**
     * <code>string agent_version = 2;</code>
     * @return The agentVersion.
     */
    @Override
    public String getAgentVersion() {
      Object ref = agentVersion_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        agentVersion_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string agent_version = 2;</code>
     * @return The bytes for agentVersion.
     */
    @Override
    public ByteString
        getAgentVersionBytes() {
      Object ref = agentVersion_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        agentVersion_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string agent_version = 2;</code>
     * @param value The agentVersion to set.
     * @return This builder for chaining.
     */
    public Builder setAgentVersion(
        String value) {
      // Null is rejected; clearAgentVersion is the way to reset the field.
      if (value == null) { throw new NullPointerException(); }
      agentVersion_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string agent_version = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearAgentVersion() {
      // Resets to the default instance's value and unmarks the field, so a build leaves the
      // message's agent version at its default.
      agentVersion_ = getDefaultInstance().getAgentVersion();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string agent_version = 2;</code>
     * @param value The bytes for agentVersion to set.
     * @return This builder for chaining.
     */
    public Builder setAgentVersionBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are refused here, before anything is stored.
      checkByteStringIsUtf8(value);
      agentVersion_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * Facts lives in facts_ until a field builder is needed; from then on factsBuilder_ owns the
     * value and facts_ is null, so readers check the builder first.
     */
    private NodeFacts facts_;
    private SingleFieldBuilder<
        NodeFacts, NodeFacts.Builder, NodeFactsOrBuilder> factsBuilder_;
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     * @return Whether the facts field is set.
     */
    @Override
    public boolean hasFacts() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     * @return The facts.
     */
    @Override
    public NodeFacts getFacts() {
      // Reads through the field builder when one exists, because facts_ is null from that point
      // on.
      if (factsBuilder_ == null) {
        return facts_ == null ? NodeFacts.getDefaultInstance() : facts_;
      } else {
        return factsBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     */
    public Builder setFacts(NodeFacts value) {
      // Null is checked here only on the direct path; with a field builder, the value is passed to
      // setMessage as is.
      if (factsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        facts_ = value;
      } else {
        factsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     */
    public Builder setFacts(
        NodeFacts.Builder builderForValue) {
      if (factsBuilder_ == null) {
        // The passed builder is built at once, so later changes to it do not reach this message.
        facts_ = builderForValue.build();
      } else {
        factsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     */
    public Builder mergeFacts(NodeFacts value) {
      if (factsBuilder_ == null) {
        // An existing non-default facts is merged field by field through a field builder;
        // otherwise value simply takes the slot, since there is nothing to merge into.
        if (((bitField0_ & 0x00000004) != 0) &&
          facts_ != null &&
          facts_ != NodeFacts.getDefaultInstance()) {
          getFactsBuilder().mergeFrom(value);
        } else {
          facts_ = value;
        }
      } else {
        factsBuilder_.mergeFrom(value);
      }
      // On the direct-assignment path facts_ now holds value, so the presence bit is set here; the
      // merge-into-existing path already set it through getFactsBuilder.
      if (facts_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     */
    public Builder clearFacts() {
      bitField0_ = (bitField0_ & ~0x00000004);
      facts_ = null;
      // Disposing detaches the nested builder, so its later edits no longer mark this builder as
      // changed.
      if (factsBuilder_ != null) {
        factsBuilder_.dispose();
        factsBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     */
    public NodeFacts.Builder getFactsBuilder() {
      // Marks facts present before handing out the builder, so merely asking for it makes hasFacts
      // true and an empty facts gets written after build.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetFactsFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     */
    @Override
    public NodeFactsOrBuilder getFactsOrBuilder() {
      // Returns a live view of the nested builder's current state without building it.
      if (factsBuilder_ != null) {
        return factsBuilder_.getMessageOrBuilder();
      } else {
        return facts_ == null ?
            NodeFacts.getDefaultInstance() : facts_;
      }
    }
    /**
     * <code>.kastra.v1.NodeFacts facts = 3;</code>
     */
    private SingleFieldBuilder<
        NodeFacts, NodeFacts.Builder, NodeFactsOrBuilder>
        internalGetFactsFieldBuilder() {
      if (factsBuilder_ == null) {
        // Seeded with the current facts or the default instance, linked to this builder as the
        // parent for change notices, and told whether this builder is clean.
        factsBuilder_ = new SingleFieldBuilder<>(
            getFacts(),
            getParentForChildren(),
            isClean());
        // From here on the field builder is the only holder of the value.
        facts_ = null;
      }
      return factsBuilder_;
    }

    private long appliedGeneration_ ;
    /**
     * <code>int64 applied_generation = 4;</code>
     * @return The appliedGeneration.
     */
    @Override
    public long getAppliedGeneration() {
      return appliedGeneration_;
    }
    /**
     * <code>int64 applied_generation = 4;</code>
     * @param value The appliedGeneration to set.
     * @return This builder for chaining.
     */
    public Builder setAppliedGeneration(long value) {

      // Same marking rule as setServerId: 0 still sets the bit.
      appliedGeneration_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>int64 applied_generation = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearAppliedGeneration() {
      bitField0_ = (bitField0_ & ~0x00000008);
      appliedGeneration_ = 0L;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.Hello)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.Hello)
  private static final Hello DEFAULT_INSTANCE;
  static {
    // Shared default with every field zero, empty or unset; returned by getDefaultInstance and the
    // starting point of newBuilder.
    DEFAULT_INSTANCE = new Hello();
  }

  public static Hello getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses into a fresh Builder and returns buildPartial; on any failure the partly read message
   * is attached to the thrown InvalidProtocolBufferException.
   */
  private static final Parser<Hello>
      PARSER = new AbstractParser<Hello>() {
    @Override
    public Hello parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Uninitialized and I/O failures are turned into InvalidProtocolBufferException, so
        // callers handle one exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Returned without an initialization check.
      return builder.buildPartial();
    }
  };

  public static Parser<Hello> parser() {
    return PARSER;
  }

  @Override
  public Parser<Hello> getParserForType() {
    return PARSER;
  }

  @Override
  public Hello getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
