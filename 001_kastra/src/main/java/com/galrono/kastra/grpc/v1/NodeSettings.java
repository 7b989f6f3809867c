/*
 * Holds one immutable node settings message: version, entrypoint, working directory and the build
 * and install commands as strings, a port number, and a string-to-string env map. It also converts
 * that message to and from the protobuf wire format. Each string field stores either a String or a
 * ByteString and switches to whichever form was last asked for. The nested Builder collects values
 * and records in bitField0_ which fields were set, and buildPartial copies only those into a new
 * message. PARSER drives Builder.mergeFrom over a tagged byte stream, while writeTo and
 * getSerializedSize skip fields that hold their default values, so the two always agree on the
 * output.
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
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.MapFieldReflectionAccessor;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;

/**
 * Protobuf type {@code kastra.v1.NodeSettings}
 */
public final class NodeSettings extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:kastra.v1.NodeSettings)
    com.galrono.kastra.grpc.v1.NodeSettingsOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and checks that the protobuf runtime on the classpath is compatible
    // with the version numbers given here; if it is not, the class fails to initialize instead of
    // misbehaving later.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "NodeSettings");
  }
  // Use NodeSettings.newBuilder() to construct.
  private NodeSettings(GeneratedMessage.Builder<?> builder) {
    // Fields start at their declared defaults; Builder.buildPartial0 then overwrites only the
    // fields whose presence bits are set.
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE: every string is empty, port_ stays 0 and env_ stays null,
   * which internalGetEnv treats as an empty map.
   */
  private NodeSettings() {
    version_ = "";
    entrypoint_ = "";
    workingDir_ = "";
    buildCommand_ = "";
    installCommand_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return State.internal_static_kastra_v1_NodeSettings_descriptor;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return State.internal_static_kastra_v1_NodeSettings_descriptor;
  }

  @SuppressWarnings({"rawtypes"})
  @Override
  protected MapFieldReflectionAccessor internalGetMapFieldReflection(
      int number) {
    // Field 5 (env) is the only map field, so any other number means a caller asked the reflection
    // layer for a field that is not a map.
    switch (number) {
      case 5:
        return internalGetEnv();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The shared accessor table is bound to this class and its Builder on first use, so reflective
    // get and set calls can find the typed accessors.
    return State.internal_static_kastra_v1_NodeSettings_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            NodeSettings.class, NodeSettings.Builder.class);
  }

  public static final int VERSION_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object version_ = "";
  /**
   * <code>string version = 1;</code>
   * @return The version.
   */
  @Override
  public String getVersion() {
    // Reads the field once into a local so the type check and the cast see the same object even if
    // another thread swaps the representation in between.
    Object ref = version_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // Bytes are decoded once and the String is cached back into the field, so repeated
      // getVersion calls do not decode again.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      version_ = s;
      return s;
    }
  }
  /**
   * <code>string version = 1;</code>
   * @return The bytes for version.
   */
  @Override
  public ByteString
      getVersionBytes() {
    Object ref = version_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      // Caches the encoded form, so a later writeTo or getVersionBytes reuses these bytes instead
      // of encoding again.
      version_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ENTRYPOINT_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object entrypoint_ = "";
  /**
   * <code>string entrypoint = 2;</code>
   * @return The entrypoint.
   */
  @Override
  public String getEntrypoint() {
    // Same String/ByteString caching as version, applied to field 2.
    Object ref = entrypoint_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      entrypoint_ = s;
      return s;
    }
  }
  /**
   * <code>string entrypoint = 2;</code>
   * @return The bytes for entrypoint.
   */
  @Override
  public ByteString
      getEntrypointBytes() {
    Object ref = entrypoint_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      entrypoint_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int WORKING_DIR_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object workingDir_ = "";
  /**
   * <code>string working_dir = 3;</code>
   * @return The workingDir.
   */
  @Override
  public String getWorkingDir() {
    // Same caching scheme for field 3; both getters may replace workingDir_ with the other form.
    Object ref = workingDir_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      workingDir_ = s;
      return s;
    }
  }
  /**
   * <code>string working_dir = 3;</code>
   * @return The bytes for workingDir.
   */
  @Override
  public ByteString
      getWorkingDirBytes() {
    Object ref = workingDir_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      workingDir_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PORT_FIELD_NUMBER = 4;
  /**
   * 0 is the default and also means not set: writeTo skips a port of 0, so 0 can never be sent on
   * the wire.
   */
  private int port_ = 0;
  /**
   * <pre>
   * port is the port to listen on
   * </pre>
   *
   * <code>int32 port = 4;</code>
   * @return The port.
   */
  @Override
  public int getPort() {
    return port_;
  }

  public static final int ENV_FIELD_NUMBER = 5;
  /**
   * The nested holder class delays building the default map entry until env is first used; the
   * entry describes string keys and values whose defaults are empty strings.
   */
  private static final class EnvDefaultEntryHolder {
    static final MapEntry<
        String, String> defaultEntry =
            MapEntry
            .<String, String>newDefaultInstance(
                State.internal_static_kastra_v1_NodeSettings_EnvEntry_descriptor, 
                WireFormat.FieldType.STRING,
                "",
                WireFormat.FieldType.STRING,
                "");
  }
  @SuppressWarnings("serial")
  private MapField<String, String> env_;
  /**
   * A null env_ means the message has no entries; a shared empty map field is returned instead of
   * allocating one for each message.
   */
  private MapField<String, String>
  internalGetEnv() {
    if (env_ == null) {
      return MapField.emptyMapField(
          EnvDefaultEntryHolder.defaultEntry);
    }
    return env_;
  }
  /**
   * Counts entries in the current map; 0 for a message with no env.
   */
  public int getEnvCount() {
    return internalGetEnv().getMap().size();
  }
  /**
   * <pre>
   * extra environment variables to set
   * </pre>
   *
   * <code>map&lt;string, string&gt; env = 5;</code>
   */
  @Override
  public boolean containsEnv(
      String key) {
    // Null keys are rejected up front because map keys can never be null.
    if (key == null) { throw new NullPointerException("map key"); }
    return internalGetEnv().getMap().containsKey(key);
  }
  /**
   * Use {@link #getEnvMap()} instead.
   */
  @Override
  @Deprecated
  public Map<String, String> getEnv() {
    return getEnvMap();
  }
  /**
   * <pre>
   * extra environment variables to set
   * </pre>
   *
   * <code>map&lt;string, string&gt; env = 5;</code>
   */
  @Override
  public Map<String, String> getEnvMap() {
    return internalGetEnv().getMap();
  }
  /**
   * <pre>
   * extra environment variables to set
   * </pre>
   *
   * <code>map&lt;string, string&gt; env = 5;</code>
   */
  @Override
  public String getEnvOrDefault(
      String key,
      String defaultValue) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, String> map =
        internalGetEnv().getMap();
    // Values can never be null here, since putEnv rejects null values, so defaultValue is returned
    // only when the key is absent; a present key mapped to an empty string returns the empty
    // string.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <pre>
   * extra environment variables to set
   * </pre>
   *
   * <code>map&lt;string, string&gt; env = 5;</code>
   */
  @Override
  public String getEnvOrThrow(
      String key) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, String> map =
        internalGetEnv().getMap();
    if (!map.containsKey(key)) {
      // A missing key raises IllegalArgumentException with no message; callers that expect absence
      // should use containsEnv or getEnvOrDefault.
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int BUILD_COMMAND_FIELD_NUMBER = 6;
  @SuppressWarnings("serial")
  private volatile Object buildCommand_ = "";
  /**
   * <pre>
   * buildCommand is the command to build the application
   * </pre>
   *
   * <code>string build_command = 6;</code>
   * @return The buildCommand.
   */
  @Override
  public String getBuildCommand() {
    Object ref = buildCommand_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      buildCommand_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * buildCommand is the command to build the application
   * </pre>
   *
   * <code>string build_command = 6;</code>
   * @return The bytes for buildCommand.
   */
  @Override
  public ByteString
      getBuildCommandBytes() {
    Object ref = buildCommand_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      buildCommand_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int INSTALL_COMMAND_FIELD_NUMBER = 7;
  @SuppressWarnings("serial")
  private volatile Object installCommand_ = "";
  /**
   * <code>string install_command = 7;</code>
   * @return The installCommand.
   */
  @Override
  public String getInstallCommand() {
    Object ref = installCommand_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      installCommand_ = s;
      return s;
    }
  }
  /**
   * <code>string install_command = 7;</code>
   * @return The bytes for installCommand.
   */
  @Override
  public ByteString
      getInstallCommandBytes() {
    Object ref = installCommand_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      installCommand_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet computed, 0 false, 1 true; this message has no required fields, so the first
   * call always stores 1.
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
    // Strings use implicit presence: an empty string is not written, and isStringEmpty works on
    // either stored form.
    if (!GeneratedMessage.isStringEmpty(version_)) {
      GeneratedMessage.writeString(output, 1, version_);
    }
    if (!GeneratedMessage.isStringEmpty(entrypoint_)) {
      GeneratedMessage.writeString(output, 2, entrypoint_);
    }
    if (!GeneratedMessage.isStringEmpty(workingDir_)) {
      GeneratedMessage.writeString(output, 3, workingDir_);
    }
    if (port_ != 0) {
      output.writeInt32(4, port_);
    }
    // Writes every env entry as its own nested record under field 5; an empty map writes nothing
    // at all.
    GeneratedMessage
      .serializeStringMapTo(
        output,
        internalGetEnv(),
        EnvDefaultEntryHolder.defaultEntry,
        5);
    if (!GeneratedMessage.isStringEmpty(buildCommand_)) {
      GeneratedMessage.writeString(output, 6, buildCommand_);
    }
    if (!GeneratedMessage.isStringEmpty(installCommand_)) {
      GeneratedMessage.writeString(output, 7, installCommand_);
    }
    // Unknown fields kept from parsing are written last, so data from fields this class does not
    // know still survives a round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size has not been computed yet; caching is valid because the message never
    // changes after it is built.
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
    if (!GeneratedMessage.isStringEmpty(version_)) {
      size += GeneratedMessage.computeStringSize(1, version_);
    }
    if (!GeneratedMessage.isStringEmpty(entrypoint_)) {
      size += GeneratedMessage.computeStringSize(2, entrypoint_);
    }
    if (!GeneratedMessage.isStringEmpty(workingDir_)) {
      size += GeneratedMessage.computeStringSize(3, workingDir_);
    }
    if (port_ != 0) {
      size += CodedOutputStream.computeInt32Size(4, port_);
    }
    // Must mirror writeTo exactly: every field skipped there must be skipped here, or the length
    // prefixes written for this message will be wrong.
    for (Map.Entry<String, String> entry
         : internalGetEnv().getMap().entrySet()) {
      // Each map entry is wrapped in a MapEntry message only to measure its encoded size as a
      // nested record of field 5.
      com.google.protobuf.MapEntry<String, String>
      env__ = EnvDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .buildPartial();
      size += CodedOutputStream.computeMessageSize(5, env__);
    }
    if (!GeneratedMessage.isStringEmpty(buildCommand_)) {
      size += GeneratedMessage.computeStringSize(6, buildCommand_);
    }
    if (!GeneratedMessage.isStringEmpty(installCommand_)) {
      size += GeneratedMessage.computeStringSize(7, installCommand_);
    }
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // A different message type falls back to the superclass comparison instead of returning false
    // outright.
    if (!(obj instanceof com.galrono.kastra.grpc.v1.NodeSettings)) {
      return super.equals(obj);
    }
    com.galrono.kastra.grpc.v1.NodeSettings other = (com.galrono.kastra.grpc.v1.NodeSettings) obj;

    // Compares through the getters so that a String on one side and a ByteString with the same
    // text on the other still count as equal.
    if (!getVersion()
        .equals(other.getVersion())) return false;
    if (!getEntrypoint()
        .equals(other.getEntrypoint())) return false;
    if (!getWorkingDir()
        .equals(other.getWorkingDir())) return false;
    if (getPort()
        != other.getPort()) return false;
    if (!internalGetEnv().equals(
        other.internalGetEnv())) return false;
    if (!getBuildCommand()
        .equals(other.getBuildCommand())) return false;
    if (!getInstallCommand()
        .equals(other.getInstallCommand())) return false;
    // Unknown fields take part in equality, so two messages that differ only in unknown data are
    // not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 is the value meaning not computed, so a message whose real hash happens to be 0 is
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor so that messages of different types with the same field values tend
    // to hash differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + VERSION_FIELD_NUMBER;
    hash = (53 * hash) + getVersion().hashCode();
    hash = (37 * hash) + ENTRYPOINT_FIELD_NUMBER;
    hash = (53 * hash) + getEntrypoint().hashCode();
    hash = (37 * hash) + WORKING_DIR_FIELD_NUMBER;
    hash = (53 * hash) + getWorkingDir().hashCode();
    hash = (37 * hash) + PORT_FIELD_NUMBER;
    hash = (53 * hash) + getPort();
    // Unlike the string fields, env is mixed in only when it has entries, which matches equals
    // treating an empty map and an absent map the same.
    if (!internalGetEnv().getMap().isEmpty()) {
      hash = (37 * hash) + ENV_FIELD_NUMBER;
      hash = (53 * hash) + internalGetEnv().hashCode();
    }
    hash = (37 * hash) + BUILD_COMMAND_FIELD_NUMBER;
    hash = (53 * hash) + getBuildCommand().hashCode();
    hash = (37 * hash) + INSTALL_COMMAND_FIELD_NUMBER;
    hash = (53 * hash) + getInstallCommand().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER; malformed input raises
   * InvalidProtocolBufferException.
   */
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(InputStream input)
      throws IOException {
    // Stream overloads go through parseWithIOException so that I/O failures surface as IOException
    // rather than as a protobuf parse error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * be read one after another from the same stream.
   */
  public static com.galrono.kastra.grpc.v1.NodeSettings parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static com.galrono.kastra.grpc.v1.NodeSettings parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.NodeSettings parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns a fresh empty Builder, so newBuilder never copies
    // any fields.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.galrono.kastra.grpc.v1.NodeSettings prototype) {
    // Starts empty and merges prototype, so only the prototype's non-default fields and its env
    // entries are copied.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Skipping the merge for the default instance avoids work, because merging it would change
    // nothing.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent builder is told of changes made here, which lets a builder nested inside another
    // message's builder mark its owner as changed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.NodeSettings}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.NodeSettings)
      com.galrono.kastra.grpc.v1.NodeSettingsOrBuilder {
    /**
     * Presence bits: 0x01 version, 0x02 entrypoint, 0x04 working dir, 0x08 port, 0x10 env, 0x20
     * build command, 0x40 install command. buildPartial0 copies a field only when its bit is set.
     */
    private int bitField0_;
    public static final Descriptors.Descriptor
        getDescriptor() {
      return State.internal_static_kastra_v1_NodeSettings_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    protected MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
      switch (number) {
        case 5:
          return internalGetEnv();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @SuppressWarnings({"rawtypes"})
    protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
        int number) {
      switch (number) {
        case 5:
          return internalGetMutableEnv();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return State.internal_static_kastra_v1_NodeSettings_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.galrono.kastra.grpc.v1.NodeSettings.class, com.galrono.kastra.grpc.v1.NodeSettings.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.NodeSettings.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      super.clear();
      // The bits are reset before env is cleared, and internalGetMutableEnv sets 0x10 again, so
      // after clear a build copies an empty env map.
      bitField0_ = 0;
      version_ = "";
      entrypoint_ = "";
      workingDir_ = "";
      port_ = 0;
      internalGetMutableEnv().clear();
      buildCommand_ = "";
      installCommand_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return State.internal_static_kastra_v1_NodeSettings_descriptor;
    }

    @Override
    public com.galrono.kastra.grpc.v1.NodeSettings getDefaultInstanceForType() {
      return com.galrono.kastra.grpc.v1.NodeSettings.getDefaultInstance();
    }

    @Override
    public com.galrono.kastra.grpc.v1.NodeSettings build() {
      // isInitialized is always true for this type, so build never throws here and behaves like
      // buildPartial.
      com.galrono.kastra.grpc.v1.NodeSettings result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.galrono.kastra.grpc.v1.NodeSettings buildPartial() {
      com.galrono.kastra.grpc.v1.NodeSettings result = new com.galrono.kastra.grpc.v1.NodeSettings(this);
      // With no bits set, the new message keeps every default and the copy step is skipped.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(com.galrono.kastra.grpc.v1.NodeSettings result) {
      // Works from a local snapshot of the bits; for example, 0x09 copies only version and port.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.version_ = version_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.entrypoint_ = entrypoint_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.workingDir_ = workingDir_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.port_ = port_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // The message takes the builder's map field itself and freezes it; any later change
        // through the builder hits the copy-on-write check in internalGetMutableEnv, so the built
        // message never changes.
        result.env_ = internalGetEnv();
        result.env_.makeImmutable();
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.buildCommand_ = buildCommand_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.installCommand_ = installCommand_;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Messages of other types go through the superclass's field-by-field reflective merge.
      if (other instanceof com.galrono.kastra.grpc.v1.NodeSettings) {
        return mergeFrom((com.galrono.kastra.grpc.v1.NodeSettings)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.galrono.kastra.grpc.v1.NodeSettings other) {
      // Merging the default instance changes nothing, so it returns at once without marking the
      // builder changed.
      if (other == com.galrono.kastra.grpc.v1.NodeSettings.getDefaultInstance()) return this;
      // Only non-empty values overwrite; if the builder holds version "a" and other holds "", the
      // builder keeps "a".
      if (!other.getVersion().isEmpty()) {
        // Copies the stored object as it is, String or ByteString, so no encoding or decoding
        // happens during the merge.
        version_ = other.version_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getEntrypoint().isEmpty()) {
        entrypoint_ = other.entrypoint_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getWorkingDir().isEmpty()) {
        workingDir_ = other.workingDir_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (other.getPort() != 0) {
        // setPort records presence bit 0x08 and notifies listeners; a port of 0 in other leaves
        // the builder's port unchanged.
        setPort(other.getPort());
      }
      // Map entries merge key by key: keys in other replace the same keys here and all other keys
      // are kept. The presence bit is set even when other's map is empty.
      internalGetMutableEnv().mergeFrom(
          other.internalGetEnv());
      bitField0_ |= 0x00000010;
      if (!other.getBuildCommand().isEmpty()) {
        buildCommand_ = other.buildCommand_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      if (!other.getInstallCommand().isEmpty()) {
        installCommand_ = other.installCommand_;
        bitField0_ |= 0x00000040;
        onChanged();
      }
      // Unknown fields from other are added to this builder's unknown fields.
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
      // The registry must be non-null even though this message has no extensions to look up.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          // A tag is the field number shifted left by 3, combined with the wire type; 0 means the
          // end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2.
            case 10: {
              // Bytes that are not valid UTF-8 raise InvalidProtocolBufferException, so string
              // fields only ever hold valid text.
              version_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              entrypoint_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              workingDir_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            // 32 is field 4 with wire type 0 (varint): (4 << 3) | 0.
            case 32: {
              port_ = input.readInt32();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            // 42 is field 5, length-delimited; each map entry arrives as its own record, and a
            // repeated key replaces the earlier value, so the last one wins.
            case 42: {
              com.google.protobuf.MapEntry<String, String>
              env__ = input.readMessage(
                  EnvDefaultEntryHolder.defaultEntry.getParserForType(),
                  extensionRegistry);
              internalGetMutableEnv().getMutableMap().put(
                  env__.getKey(), env__.getValue());
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            case 50: {
              buildCommand_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 58: {
              installCommand_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            // Unrecognized tags are kept as unknown fields; a false result means an end-group tag
            // was reached, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // I/O errors the parser wrapped are rethrown as plain IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so listeners still hear about fields that were read before
        // the error.
        onChanged();
      }
      return this;
    }

    /**
     * Same String/ByteString scheme as the message field, but without volatile.
     */
    private Object version_ = "";
    /**
     * <code>string version = 1;</code>
     * @return The version.
     */
    public String getVersion() {
      Object ref = version_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        version_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string version = 1;</code>
     * @return The bytes for version.
     */
    public ByteString
        getVersionBytes() {
      Object ref = version_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        version_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string version = 1;</code>
     * @param value The version to set.
     * @return This builder for chaining.
     */
    public Builder setVersion(
        String value) {
      // Null is rejected; use clearVersion to go back to the empty default.
      if (value == null) { throw new NullPointerException(); }
      version_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string version = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearVersion() {
      // Restores the empty string and clears bit 0x01, so buildPartial0 leaves the message's
      // default in place.
      version_ = getDefaultInstance().getVersion();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string version = 1;</code>
     * @param value The bytes for version to set.
     * @return This builder for chaining.
     */
    public Builder setVersionBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are checked as UTF-8 before they are stored, and invalid bytes throw, keeping
      // the same rule that parsing enforces.
      checkByteStringIsUtf8(value);
      version_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private Object entrypoint_ = "";
    /**
     * <code>string entrypoint = 2;</code>
     * @return The entrypoint.
     */
    public String getEntrypoint() {
      Object ref = entrypoint_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        entrypoint_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string entrypoint = 2;</code>
     * @return The bytes for entrypoint.
     */
    public ByteString
        getEntrypointBytes() {
      Object ref = entrypoint_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        entrypoint_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string entrypoint = 2;</code>
     * @param value The entrypoint to set.
     * @return This builder for chaining.
     */
    public Builder setEntrypoint(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      entrypoint_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string entrypoint = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearEntrypoint() {
      entrypoint_ = getDefaultInstance().getEntrypoint();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string entrypoint = 2;</code>
     * @param value The bytes for entrypoint to set.
     * @return This builder for chaining.
     */
    public Builder setEntrypointBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      entrypoint_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object workingDir_ = "";
    /**
     * <code>string working_dir = 3;</code>
     * @return The workingDir.
     */
    public String getWorkingDir() {
      Object ref = workingDir_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        workingDir_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string working_dir = 3;</code>
     * @return The bytes for workingDir.
     */
    public ByteString
        getWorkingDirBytes() {
      Object ref = workingDir_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        workingDir_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string working_dir = 3;</code>
     * @param value The workingDir to set.
     * @return This builder for chaining.
     */
    public Builder setWorkingDir(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      workingDir_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string working_dir = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearWorkingDir() {
      workingDir_ = getDefaultInstance().getWorkingDir();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string working_dir = 3;</code>
     * @param value The bytes for workingDir to set.
     * @return This builder for chaining.
     */
    public Builder setWorkingDirBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      workingDir_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private int port_ ;
    /**
     * <pre>
     * port is the port to listen on
     * </pre>
     *
     * <code>int32 port = 4;</code>
     * @return The port.
     */
    @Override
    public int getPort() {
      return port_;
    }
    /**
     * <pre>
     * port is the port to listen on
     * </pre>
     *
     * <code>int32 port = 4;</code>
     * @param value The port to set.
     * @return This builder for chaining.
     */
    public Builder setPort(int value) {

      // There is no range check: negative or very large values are accepted. Setting 0 still sets
      // the bit, but 0 is never serialized.
      port_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * port is the port to listen on
     * </pre>
     *
     * <code>int32 port = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearPort() {
      // Clearing the bit and resetting the value to 0 makes a later buildPartial leave the
      // message's port at 0.
      bitField0_ = (bitField0_ & ~0x00000008);
      port_ = 0;
      onChanged();
      return this;
    }

    private MapField<
        String, String> env_;
    private MapField<String, String>
        internalGetEnv() {
      if (env_ == null) {
        return MapField.emptyMapField(
            EnvDefaultEntryHolder.defaultEntry);
      }
      return env_;
    }
    private MapField<String, String>
        internalGetMutableEnv() {
      // The map field is created only on first write, so builders that never touch env allocate
      // nothing.
      if (env_ == null) {
        env_ = MapField.newMapField(
            EnvDefaultEntryHolder.defaultEntry);
      }
      // A map field already handed to a built message was made immutable; copying it here is what
      // keeps that message unchanged when this builder is edited again.
      if (!env_.isMutable()) {
        env_ = env_.copy();
      }
      // Every mutable access marks env as present, even when the map ends up empty.
      bitField0_ |= 0x00000010;
      onChanged();
      return env_;
    }
    public int getEnvCount() {
      return internalGetEnv().getMap().size();
    }
    /**
     * <pre>
     * extra environment variables to set
     * </pre>
     *
     * <code>map&lt;string, string&gt; env = 5;</code>
     */
    @Override
    public boolean containsEnv(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetEnv().getMap().containsKey(key);
    }
    /**
     * Use {@link #getEnvMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, String> getEnv() {
      return getEnvMap();
    }
    /**
     * <pre>
     * extra environment variables to set
     * </pre>
     *
     * <code>map&lt;string, string&gt; env = 5;</code>
     */
    @Override
    public Map<String, String> getEnvMap() {
      return internalGetEnv().getMap();
    }
    /**
     * <pre>
     * extra environment variables to set
     * </pre>
     *
     * <code>map&lt;string, string&gt; env = 5;</code>
     */
    @Override
    public String getEnvOrDefault(
        String key,
        String defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      Map<String, String> map =
          internalGetEnv().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * extra environment variables to set
     * </pre>
     *
     * <code>map&lt;string, string&gt; env = 5;</code>
     */
    @Override
    public String getEnvOrThrow(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      Map<String, String> map =
          internalGetEnv().getMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }
    public Builder clearEnv() {
      // The bit cleared here is set again by internalGetMutableEnv on the next line, so a later
      // build still copies the now-empty map.
      bitField0_ = (bitField0_ & ~0x00000010);
      internalGetMutableEnv().getMutableMap()
          .clear();
      return this;
    }
    /**
     * <pre>
     * extra environment variables to set
     * </pre>
     *
     * <code>map&lt;string, string&gt; env = 5;</code>
     */
    public Builder removeEnv(
        String key) {
      // Removing a key that is not present leaves the map unchanged, though it still triggers the
      // copy-on-write step.
      if (key == null) { throw new NullPointerException("map key"); }
      internalGetMutableEnv().getMutableMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public Map<String, String>
        getMutableEnv() {
      // Hands out the live map, so changes made through it go straight into this builder, without
      // the null checks in putEnv and without a change notification.
      bitField0_ |= 0x00000010;
      return internalGetMutableEnv().getMutableMap();
    }
    /**
     * <pre>
     * extra environment variables to set
     * </pre>
     *
     * <code>map&lt;string, string&gt; env = 5;</code>
     */
    public Builder putEnv(
        String key,
        String value) {
      // Both the key and the value must be non-null; an existing key has its value replaced.
      if (key == null) { throw new NullPointerException("map key"); }
      if (value == null) { throw new NullPointerException("map value"); }

      internalGetMutableEnv().getMutableMap()
          .put(key, value);
      bitField0_ |= 0x00000010;
      return this;
    }
    /**
     * <pre>
     * extra environment variables to set
     * </pre>
     *
     * <code>map&lt;string, string&gt; env = 5;</code>
     */
    public Builder putAllEnv(
        Map<String, String> values) {
      // Every entry in values is copied in, and keys already present take the new values.
      internalGetMutableEnv().getMutableMap()
          .putAll(values);
      bitField0_ |= 0x00000010;
      return this;
    }

    private Object buildCommand_ = "";
    /**
     * <pre>
     * buildCommand is the command to build the application
     * </pre>
     *
     * <code>string build_command = 6;</code>
     * @return The buildCommand.
     */
    public String getBuildCommand() {
      Object ref = buildCommand_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        buildCommand_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * buildCommand is the command to build the application
     * </pre>
     *
     * <code>string build_command = 6;</code>
     * @return The bytes for buildCommand.
     */
    public ByteString
        getBuildCommandBytes() {
      Object ref = buildCommand_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        buildCommand_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * buildCommand is the command to build the application
     * </pre>
     *
     * <code>string build_command = 6;</code>
     * @param value The buildCommand to set.
     * @return This builder for chaining.
     */
    public Builder setBuildCommand(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      buildCommand_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * buildCommand is the command to build the application
     * </pre>
     *
     * <code>string build_command = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearBuildCommand() {
      buildCommand_ = getDefaultInstance().getBuildCommand();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * buildCommand is the command to build the application
     * </pre>
     *
     * <code>string build_command = 6;</code>
     * @param value The bytes for buildCommand to set.
     * @return This builder for chaining.
     */
    public Builder setBuildCommandBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      buildCommand_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    private Object installCommand_ = "";
    /**
     * <code>string install_command = 7;</code>
     * @return The installCommand.
     */
    public String getInstallCommand() {
      Object ref = installCommand_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        installCommand_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string install_command = 7;</code>
     * @return The bytes for installCommand.
     */
    public ByteString
        getInstallCommandBytes() {
      Object ref = installCommand_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        installCommand_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string install_command = 7;</code>
     * @param value The installCommand to set.
     * @return This builder for chaining.
     */
    public Builder setInstallCommand(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      installCommand_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>string install_command = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearInstallCommand() {
      installCommand_ = getDefaultInstance().getInstallCommand();
      bitField0_ = (bitField0_ & ~0x00000040);
      onChanged();
      return this;
    }
    /**
     * <code>string install_command = 7;</code>
     * @param value The bytes for installCommand to set.
     * @return This builder for chaining.
     */
    public Builder setInstallCommandBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      installCommand_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

  }

  // @@protoc_insertion_point(class_scope:kastra.v1.NodeSettings)
  private static final com.galrono.kastra.grpc.v1.NodeSettings DEFAULT_INSTANCE;
  static {
    // Built once at class initialization through the private no-argument constructor; newBuilder,
    // toBuilder and mergeFrom all compare against this single instance.
    DEFAULT_INSTANCE = new com.galrono.kastra.grpc.v1.NodeSettings();
  }

  public static com.galrono.kastra.grpc.v1.NodeSettings getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<NodeSettings>
      PARSER = new AbstractParser<NodeSettings>() {
    @Override
    public NodeSettings parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse uses a fresh builder, so parses running at the same time share no state through
      // PARSER.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partly read message is attached to the exception, so a caller can inspect whatever
        // fields were read before the failure.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Converted into a parse error so that callers only need to handle one exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped the same way and also carries the partial message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check, which never fails for this type anyway.
      return builder.buildPartial();
    }
  };

  public static Parser<NodeSettings> parser() {
    return PARSER;
  }

  @Override
  public Parser<NodeSettings> getParserForType() {
    return PARSER;
  }

  @Override
  public com.galrono.kastra.grpc.v1.NodeSettings getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
