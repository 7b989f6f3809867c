/*
 * Immutable protobuf message for one virtual-host route: a context string, a RouteTarget enum, a
 * port, an upstream string, two flags and a readTimeoutSeconds value. Instances come from the
 * nested Builder. The Builder records each set field as a bit in bitField0_, and buildPartial
 * copies only those fields into a new message. The static PARSER fills a fresh Builder from the
 * wire format and builds from it. writeTo emits only fields that differ from their defaults, in
 * field-number order, followed by unknown fields kept from parsing. Size, hash and initialization
 * results are cached because a built message never changes.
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

/**
 * Protobuf type {@code kastra.v1.VhostRoute}
 */
public final class VhostRoute extends GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:kastra.v1.VhostRoute)
    VhostRouteOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs when the class loads and checks that the protobuf runtime on the classpath can run code
    // declared for the version given here. An incompatible runtime throws, and the class then
    // fails to load.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "VhostRoute");
  }
  // Use VhostRoute.newBuilder() to construct.
  private VhostRoute(GeneratedMessage.Builder<?> builder) {
    // The message starts with every field at its declared default; Builder.buildPartial0 then
    // overwrites only the fields whose presence bit is set.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE, so the default holds empty strings, zero numbers and
   * false flags.
   */
  private VhostRoute() {
    context_ = "";
    target_ = 0;
    upstream_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return State.internal_static_kastra_v1_VhostRoute_descriptor;
  }

  @java.lang.Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return State.internal_static_kastra_v1_VhostRoute_descriptor;
  }

  @SuppressWarnings({"rawtypes"})
  @java.lang.Override
  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The shared accessor table is bound to this class and its Builder on first use, and later
    // calls reuse the binding.
    return State.internal_static_kastra_v1_VhostRoute_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            VhostRoute.class, VhostRoute.Builder.class);
  }

  public static final int CONTEXT_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString with the UTF-8 bytes, whichever getter ran last. It is
   * volatile so that a conversion cached by one thread is seen whole by other threads.
   */
  @SuppressWarnings("serial")
  private volatile Object context_ = "";
  /**
   * <code>string context = 1;</code>
   * @return The context.
   */
  @java.lang.Override
  public String getContext() {
    // After parsing, the field holds bytes; the first call decodes them and caches the String, so
    // repeated calls return the same String without decoding again.
    Object ref = context_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      context_ = s;
      return s;
    }
  }
  /**
   * <code>string context = 1;</code>
   * @return The bytes for context.
   */
  @java.lang.Override
  public ByteString
      getContextBytes() {
    // The reverse of getContext: it encodes the String once and caches the bytes. The stored form
    // therefore flips depending on which of the two getters ran last, while the value stays the
    // same.
    Object ref = context_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      context_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TARGET_FIELD_NUMBER = 2;
  /**
   * Stores the raw enum number rather than a RouteTarget, so numbers outside the enum are kept and
   * written back unchanged.
   */
  private int target_ = 0;
  /**
   * <code>.kastra.v1.RouteTarget target = 2;</code>
   * @return The enum numeric value on the wire for target.
   */
  @java.lang.Override public int getTargetValue() {
    return target_;
  }
  /**
   * <code>.kastra.v1.RouteTarget target = 2;</code>
   * @return The target.
   */
  @java.lang.Override public RouteTarget getTarget() {
    // When forNumber finds no constant for the stored number, the getter reports UNRECOGNIZED; the
    // raw number is still available through getTargetValue.
    RouteTarget result = RouteTarget.forNumber(target_);
    return result == null ? RouteTarget.UNRECOGNIZED : result;
  }

  public static final int PORT_FIELD_NUMBER = 3;
  private int port_ = 0;
  /**
   * <code>int32 port = 3;</code>
   * @return The port.
   */
  @java.lang.Override
  public int getPort() {
    return port_;
  }

  public static final int UPSTREAM_FIELD_NUMBER = 4;
  /**
   * Same String-or-ByteString storage and lazy caching as context_.
   */
  @SuppressWarnings("serial")
  private volatile Object upstream_ = "";
  /**
   * <code>string upstream = 4;</code>
   * @return The upstream.
   */
  @java.lang.Override
  public String getUpstream() {
    Object ref = upstream_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      upstream_ = s;
      return s;
    }
  }
  /**
   * <code>string upstream = 4;</code>
   * @return The bytes for upstream.
   */
  @java.lang.Override
  public ByteString
      getUpstreamBytes() {
    Object ref = upstream_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      upstream_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int STRIP_PREFIX_FIELD_NUMBER = 5;
  private boolean stripPrefix_ = false;
  /**
   * <code>bool strip_prefix = 5;</code>
   * @return The stripPrefix.
   */
  @java.lang.Override
  public boolean getStripPrefix() {
    return stripPrefix_;
  }

  public static final int WEBSOCKET_FIELD_NUMBER = 6;
  private boolean websocket_ = false;
  /**
   * <code>bool websocket = 6;</code>
   * @return The websocket.
   */
  @java.lang.Override
  public boolean getWebsocket() {
    return websocket_;
  }

  public static final int READ_TIMEOUT_SECONDS_FIELD_NUMBER = 7;
  private int readTimeoutSeconds_ = 0;
  /**
   * <code>int32 read_timeout_seconds = 7;</code>
   * @return The readTimeoutSeconds.
   */
  @java.lang.Override
  public int getReadTimeoutSeconds() {
    return readTimeoutSeconds_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the check always succeeds and 1 is stored.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Proto3 presence rule: a field is written only when it differs from its default. Empty
    // strings, zeros and false never reach the wire, and a reader sees them as the same defaults.
    if (!GeneratedMessage.isStringEmpty(context_)) {
      GeneratedMessage.writeString(output, 1, context_);
    }
    // Unrecognized numbers count as non-default and are written exactly as they were received.
    if (target_ != RouteTarget.ROUTE_TARGET_UNSPECIFIED.getNumber()) {
      output.writeEnum(2, target_);
    }
    if (port_ != 0) {
      output.writeInt32(3, port_);
    }
    if (!GeneratedMessage.isStringEmpty(upstream_)) {
      GeneratedMessage.writeString(output, 4, upstream_);
    }
    if (stripPrefix_ != false) {
      output.writeBool(5, stripPrefix_);
    }
    if (websocket_ != false) {
      output.writeBool(6, websocket_);
    }
    if (readTimeoutSeconds_ != 0) {
      output.writeInt32(7, readTimeoutSeconds_);
    }
    // Unknown fields kept from parsing go out last, so fields this code does not know pass through
    // unchanged.
    getUnknownFields().writeTo(output);
  }

  /**
   * Must skip exactly the same fields as writeTo, or the size memoized in getSerializedSize would
   * not match the bytes actually written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(context_)) {
      size += GeneratedMessage.computeStringSize(1, context_);
    }
    if (target_ != RouteTarget.ROUTE_TARGET_UNSPECIFIED.getNumber()) {
      size += CodedOutputStream.computeEnumSize(2, target_);
    }
    if (port_ != 0) {
      size += CodedOutputStream.computeInt32Size(3, port_);
    }
    if (!GeneratedMessage.isStringEmpty(upstream_)) {
      size += GeneratedMessage.computeStringSize(4, upstream_);
    }
    if (stripPrefix_ != false) {
      size += CodedOutputStream.computeBoolSize(5, stripPrefix_);
    }
    if (websocket_ != false) {
      size += CodedOutputStream.computeBoolSize(6, websocket_);
    }
    if (readTimeoutSeconds_ != 0) {
      size += CodedOutputStream.computeInt32Size(7, readTimeoutSeconds_);
    }
    return size;
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize starts at -1. Because the message is immutable, the first computed size stays
    // valid for every later call.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    // Arguments that are not a VhostRoute go to the superclass comparison. Strings are compared as
    // Strings whatever form each side holds. The target is compared by raw number, so two
    // different unrecognized values are unequal.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof VhostRoute)) {
      return super.equals(obj);
    }
    VhostRoute other = (VhostRoute) obj;

    if (!getContext()
        .equals(other.getContext())) return false;
    if (target_ != other.target_) return false;
    if (getPort()
        != other.getPort()) return false;
    if (!getUpstream()
        .equals(other.getUpstream())) return false;
    if (getStripPrefix()
        != other.getStripPrefix()) return false;
    if (getWebsocket()
        != other.getWebsocket()) return false;
    if (getReadTimeoutSeconds()
        != other.getReadTimeoutSeconds()) return false;
    // Unknown fields take part too, so two messages that differ only in fields this code does not
    // know are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 marks the hash as not yet computed. If the mix itself comes out as 0, it is recomputed on
    // each call but stays correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, then each field number followed by its value, then the unknown fields.
    // These are the same fields equals compares, so equal messages get equal hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + CONTEXT_FIELD_NUMBER;
    hash = (53 * hash) + getContext().hashCode();
    hash = (37 * hash) + TARGET_FIELD_NUMBER;
    hash = (53 * hash) + target_;
    hash = (37 * hash) + PORT_FIELD_NUMBER;
    hash = (53 * hash) + getPort();
    hash = (37 * hash) + UPSTREAM_FIELD_NUMBER;
    hash = (53 * hash) + getUpstream().hashCode();
    hash = (37 * hash) + STRIP_PREFIX_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getStripPrefix());
    hash = (37 * hash) + WEBSOCKET_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getWebsocket());
    hash = (37 * hash) + READ_TIMEOUT_SECONDS_FIELD_NUMBER;
    hash = (53 * hash) + getReadTimeoutSeconds();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static VhostRoute parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Buffer, ByteString and array overloads can fail only with InvalidProtocolBufferException.
    // The stream overloads below also declare IOException because reading the stream itself can
    // fail.
    return PARSER.parseFrom(data);
  }
  public static VhostRoute parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static VhostRoute parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static VhostRoute parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static VhostRoute parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static VhostRoute parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static VhostRoute parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static VhostRoute parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static VhostRoute parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from one stream.
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static VhostRoute parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static VhostRoute parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static VhostRoute parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Every new builder starts from the default instance, so all fields begin at their defaults
    // with no presence bits set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(VhostRoute prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance needs no merge. Any other message is copied in by mergeFrom, which
    // skips its default-valued fields because the fresh builder already holds those defaults.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Links the builder to a parent builder, so that changes made here are reported to that
    // parent.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.VhostRoute}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.VhostRoute)
      VhostRouteOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return State.internal_static_kastra_v1_VhostRoute_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @java.lang.Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return State.internal_static_kastra_v1_VhostRoute_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              VhostRoute.class, VhostRoute.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.VhostRoute.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      super.clear();
      // Clears all presence bits along with the values, so a later buildPartial copies nothing
      // into the new message.
      bitField0_ = 0;
      context_ = "";
      target_ = 0;
      port_ = 0;
      upstream_ = "";
      stripPrefix_ = false;
      websocket_ = false;
      readTimeoutSeconds_ = 0;
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return State.internal_static_kastra_v1_VhostRoute_descriptor;
    }

    @java.lang.Override
    public VhostRoute getDefaultInstanceForType() {
      return VhostRoute.getDefaultInstance();
    }

    @java.lang.Override
    public VhostRoute build() {
      // VhostRoute.isInitialized always returns true, so this check never throws, and build
      // returns the same result as buildPartial.
      VhostRoute result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public VhostRoute buildPartial() {
      VhostRoute result = new VhostRoute(this);
      // Skips the copy entirely when no field was set or parsed.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(VhostRoute result) {
      // Copies only fields whose bit is set: 0x01 is context, 0x02 target, 0x04 port, 0x08
      // upstream, 0x10 stripPrefix, 0x20 websocket, 0x40 readTimeoutSeconds. For example, after
      // setPort(8080) alone, bitField0_ is 0x04, only port_ is copied, and every other field keeps
      // its default.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.context_ = context_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.target_ = target_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.port_ = port_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.upstream_ = upstream_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.stripPrefix_ = stripPrefix_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.websocket_ = websocket_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.readTimeoutSeconds_ = readTimeoutSeconds_;
      }
    }

    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // Anything that is not a VhostRoute goes through the superclass's descriptor-based
      // field-by-field merge.
      if (other instanceof VhostRoute) {
        return mergeFrom((VhostRoute)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(VhostRoute other) {
      // Merging the default instance would change nothing, so the method returns early without
      // calling onChanged.
      if (other == VhostRoute.getDefaultInstance()) return this;
      // Proto3 merge: only non-default values in other overwrite this builder, so a merge can
      // never reset a field to empty, zero or false; the clear methods do that. The raw stored
      // form is copied as is, but the isEmpty test converts and caches on other.
      if (!other.getContext().isEmpty()) {
        context_ = other.context_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      // Goes through setTargetValue, so an unrecognized number is copied unchanged.
      if (other.target_ != 0) {
        setTargetValue(other.getTargetValue());
      }
      if (other.getPort() != 0) {
        setPort(other.getPort());
      }
      if (!other.getUpstream().isEmpty()) {
        upstream_ = other.upstream_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      if (other.getStripPrefix() != false) {
        setStripPrefix(other.getStripPrefix());
      }
      if (other.getWebsocket() != false) {
        setWebsocket(other.getWebsocket());
      }
      if (other.getReadTimeoutSeconds() != 0) {
        setReadTimeoutSeconds(other.getReadTimeoutSeconds());
      }
      // Unknown fields from both sides are combined rather than replaced.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // Throws NullPointerException at once when the registry is null, before any input is read.
      extensionRegistry.getClass();
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left three bits plus the wire type. Case 10 is
          // field 1 with type 2 (length-delimited) and 16 is field 2 with type 0 (varint). 24 is
          // field 3, 34 is field 4 length-delimited, and 40, 48 and 56 are fields 5 to 7 as
          // varints. Tag 0 means the input is exhausted.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // A later occurrence of the same field overwrites the earlier one. Each read sets the
            // presence bit, so buildPartial0 copies the value even when it equals the default.
            case 10: {
              // Bytes that are not valid UTF-8 make this read throw
              // InvalidProtocolBufferException.
              context_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 16: {
              // The number is not checked against RouteTarget, so unknown values survive and are
              // written back as received.
              target_ = input.readEnum();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 24: {
              port_ = input.readInt32();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 34: {
              upstream_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 40: {
              stripPrefix_ = input.readBool();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 48: {
              websocket_ = input.readBool();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            case 56: {
              readTimeoutSeconds_ = input.readInt32();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            // Unmatched tags are kept as unknown fields, including known field numbers that arrive
            // with a different wire type. A false return means an end-group tag was read, which
            // ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Rethrows the underlying IOException when the parse failure wrapped one; otherwise it
        // rethrows the parse exception itself.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so fields read before the error still count as changes.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Presence bits for the seven fields, in the layout that buildPartial0 reads. Setters and
     * parsing set them, and the clear methods remove them.
     */
    private int bitField0_;

    /**
     * Holds a String or a ByteString, converted lazily by the two getters below. buildPartial0
     * hands whichever form is current to the message.
     */
    private Object context_ = "";
    /**
     * <code>string context = 1;</code>
     * @return The context.
     */
    public String getContext() {
      Object ref = context_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        context_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string context = 1;</code>
     * @return The bytes for context.
     */
    public ByteString
        getContextBytes() {
      Object ref = context_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        context_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string context = 1;</code>
     * @param value The context to set.
     * @return This builder for chaining.
     */
    public Builder setContext(
        String value) {
      // The field has no null state. Setting an empty string stores the default but still sets the
      // presence bit, unlike clearContext, which removes it.
      if (value == null) { throw new NullPointerException(); }
      context_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string context = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearContext() {
      // Resets to the default instance's empty string and removes the presence bit, so
      // buildPartial0 leaves the message's own default in place.
      context_ = getDefaultInstance().getContext();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string context = 1;</code>
     * @param value The bytes for context to set.
     * @return This builder for chaining.
     */
    public Builder setContextBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Invalid UTF-8 is rejected here, at set time, instead of being stored and only failing when
      // the value is later read.
      checkByteStringIsUtf8(value);
      context_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private int target_ = 0;
    /**
     * <code>.kastra.v1.RouteTarget target = 2;</code>
     * @return The enum numeric value on the wire for target.
     */
    @java.lang.Override public int getTargetValue() {
      return target_;
    }
    /**
     * <code>.kastra.v1.RouteTarget target = 2;</code>
     * @param value The enum numeric value on the wire for target to set.
     * @return This builder for chaining.
     */
    public Builder setTargetValue(int value) {
      // Accepts any int without checking it against RouteTarget; getTarget then reports
      // UNRECOGNIZED for numbers that have no constant.
      target_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.RouteTarget target = 2;</code>
     * @return The target.
     */
    @java.lang.Override
    public RouteTarget getTarget() {
      RouteTarget result = RouteTarget.forNumber(target_);
      return result == null ? RouteTarget.UNRECOGNIZED : result;
    }
    /**
     * <code>.kastra.v1.RouteTarget target = 2;</code>
     * @param value The target to set.
     * @return This builder for chaining.
     */
    public Builder setTarget(RouteTarget value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      // Stores the constant's wire number, so getTargetValue and the serialized form both work
      // from the number rather than the enum object.
      target_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.RouteTarget target = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearTarget() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Number 0 is what mergeFrom(VhostRoute) treats as unset, so a cleared target is never
      // copied by a later merge.
      target_ = 0;
      onChanged();
      return this;
    }

    private int port_ ;
    /**
     * <code>int32 port = 3;</code>
     * @return The port.
     */
    @java.lang.Override
    public int getPort() {
      return port_;
    }
    /**
     * <code>int32 port = 3;</code>
     * @param value The port to set.
     * @return This builder for chaining.
     */
    public Builder setPort(int value) {

      // Any int is stored as given, including negatives; as int32 on the wire, a negative value is
      // encoded as a ten-byte varint.
      port_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>int32 port = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPort() {
      bitField0_ = (bitField0_ & ~0x00000004);
      port_ = 0;
      onChanged();
      return this;
    }

    private Object upstream_ = "";
    /**
     * <code>string upstream = 4;</code>
     * @return The upstream.
     */
    public String getUpstream() {
      Object ref = upstream_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        upstream_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string upstream = 4;</code>
     * @return The bytes for upstream.
     */
    public ByteString
        getUpstreamBytes() {
      Object ref = upstream_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        upstream_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string upstream = 4;</code>
     * @param value The upstream to set.
     * @return This builder for chaining.
     */
    public Builder setUpstream(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      // Same rules as setContext: null throws, and an empty string still sets the presence bit.
      upstream_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>string upstream = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearUpstream() {
      upstream_ = getDefaultInstance().getUpstream();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>string upstream = 4;</code>
     * @param value The bytes for upstream to set.
     * @return This builder for chaining.
     */
    public Builder setUpstreamBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      upstream_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private boolean stripPrefix_ ;
    /**
     * <code>bool strip_prefix = 5;</code>
     * @return The stripPrefix.
     */
    @java.lang.Override
    public boolean getStripPrefix() {
      return stripPrefix_;
    }
    /**
     * <code>bool strip_prefix = 5;</code>
     * @param value The stripPrefix to set.
     * @return This builder for chaining.
     */
    public Builder setStripPrefix(boolean value) {

      stripPrefix_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>bool strip_prefix = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearStripPrefix() {
      bitField0_ = (bitField0_ & ~0x00000010);
      stripPrefix_ = false;
      onChanged();
      return this;
    }

    private boolean websocket_ ;
    /**
     * <code>bool websocket = 6;</code>
     * @return The websocket.
     */
    @java.lang.Override
    public boolean getWebsocket() {
      return websocket_;
    }
    /**
     * <code>bool websocket = 6;</code>
     * @param value The websocket to set.
     * @return This builder for chaining.
     */
    public Builder setWebsocket(boolean value) {

      websocket_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>bool websocket = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearWebsocket() {
      bitField0_ = (bitField0_ & ~0x00000020);
      websocket_ = false;
      onChanged();
      return this;
    }

    private int readTimeoutSeconds_ ;
    /**
     * <code>int32 read_timeout_seconds = 7;</code>
     * @return The readTimeoutSeconds.
     */
    @java.lang.Override
    public int getReadTimeoutSeconds() {
      return readTimeoutSeconds_;
    }
    /**
     * <code>int32 read_timeout_seconds = 7;</code>
     * @param value The readTimeoutSeconds to set.
     * @return This builder for chaining.
     */
    public Builder setReadTimeoutSeconds(int value) {

      // Stored as given. A 0 here cannot be told apart on the wire from never setting it, because
      // writeTo skips zero.
      readTimeoutSeconds_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>int32 read_timeout_seconds = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearReadTimeoutSeconds() {
      bitField0_ = (bitField0_ & ~0x00000040);
      readTimeoutSeconds_ = 0;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.VhostRoute)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.VhostRoute)
  private static final VhostRoute DEFAULT_INSTANCE;
  static {
    // Created before newBuilder, toBuilder or PARSER can use it. toBuilder and mergeFrom compare
    // against it by identity to skip unnecessary work.
    DEFAULT_INSTANCE = new VhostRoute();
  }

  public static VhostRoute getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<VhostRoute>
      PARSER = new AbstractParser<VhostRoute>() {
    @java.lang.Override
    public VhostRoute parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Fills a fresh builder and builds without the initialization check. On any failure, the
      // partly filled message is attached to the thrown exception, so callers can see what was
      // read before the error.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Plain I/O failures are wrapped, so every exception leaving this method is an
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  /**
   * One shared parser; each parse creates its own builder, so no state carries over from one parse
   * to the next.
   */
  public static Parser<VhostRoute> parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser<VhostRoute> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public VhostRoute getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
