/*
 * Holds one kastra.v1.ContainerDatabase protobuf message of seven string fields, with an immutable
 * message class and a mutable nested Builder that share one field layout. Each string is stored as
 * either a String or a UTF-8 ByteString, and whichever form a getter last asked for is cached in
 * place. Data enters through the static parseFrom methods or PARSER, which fill a Builder through
 * its tag-reading mergeFrom and call buildPartial. It leaves through writeTo, whose byte count
 * getSerializedSize computes and caches. A builder tracks explicitly set fields in bitField0_, and
 * buildPartial copies only those fields onto a message that starts with every field empty.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code kastra.v1.ContainerDatabase}
 */
public final class ContainerDatabase extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:kastra.v1.ContainerDatabase)
    ContainerDatabaseOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs at class load and checks that the protobuf runtime on the classpath accepts the version
    // stated here; a mismatch fails class initialization, so no message or builder of this type
    // can be made.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ContainerDatabase");
  }
  // Use ContainerDatabase.newBuilder() to construct.
  private ContainerDatabase(GeneratedMessage.Builder<?> builder) {
    // Fields keep their "" initializers here; Builder.buildPartial then overwrites only the fields
    // whose bits are set in the builder.
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE, so the shared default message has all seven fields empty.
   */
  private ContainerDatabase() {
    database_ = "";
    username_ = "";
    service_ = "";
    hostVar_ = "";
    databaseVar_ = "";
    usernameVar_ = "";
    passwordVar_ = "";
  }

  /**
   * Both this static method and the instance override below return the same descriptor, which the
   * Builder also uses, so reflection sees one type for message and builder.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return State.internal_static_kastra_v1_ContainerDatabase_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return State.internal_static_kastra_v1_ContainerDatabase_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    // Field accessors are set up lazily on the first reflective use, binding the descriptor's
    // fields to this class and to Builder.
    return State.internal_static_kastra_v1_ContainerDatabase_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
          ContainerDatabase.class,
          Builder.class);
  }

  /**
   * Field numbers are the wire numbers used by writeTo, computeSerializedSize_0 and hashCode; the
   * tag cases in Builder.mergeFrom derive from them too.
   */
  public static final int DATABASE_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString of the same UTF-8 text; volatile, so a form swap made by
   * one thread's getter is visible to others.
   */
  @SuppressWarnings("serial")
  private volatile Object database_ = "";
  /**
   * <code>string database = 1;</code>
   * @return The database.
   */
  @Override
  public String getDatabase() {
    // Returns the cached String if present; otherwise decodes the ByteString once and stores the
    // String back, so later calls skip decoding.
    Object ref = database_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      // Replacing the field changes only its form, never its text, so equals, hashCode and the
      // memoized size stay valid after the swap; two racing threads just decode twice and write
      // equal values.
      database_ = s;
      return s;
    }
  }
  /**
   * <code>string database = 1;</code>
   * @return The bytes for database.
   */
  @Override
  public ByteString getDatabaseBytes() {
    Object ref = database_;
    if (ref instanceof String) {
      // Encodes the String once and caches the ByteString. Calls that alternate between
      // getDatabase and this method convert back and forth each time, because only one form is
      // kept.
      ByteString b = ByteString.copyFromUtf8((String) ref);
      database_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 2 follows the same String/ByteString caching rule as database_.
   */
  public static final int USERNAME_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object username_ = "";
  /**
   * <code>string username = 2;</code>
   * @return The username.
   */
  @Override
  public String getUsername() {
    // Same lazy decode-and-cache path as getDatabase, applied to username_.
    Object ref = username_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      username_ = s;
      return s;
    }
  }
  /**
   * <code>string username = 2;</code>
   * @return The bytes for username.
   */
  @Override
  public ByteString getUsernameBytes() {
    // Same encode-and-cache path as getDatabaseBytes, so the field then holds the byte form.
    Object ref = username_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      username_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 3 uses the same two-form storage as the other string fields.
   */
  public static final int SERVICE_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object service_ = "";
  /**
   * <code>string service = 3;</code>
   * @return The service.
   */
  @Override
  public String getService() {
    // Decodes and caches service_ on first String access when it arrived as bytes from parsing.
    Object ref = service_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      service_ = s;
      return s;
    }
  }
  /**
   * <code>string service = 3;</code>
   * @return The bytes for service.
   */
  @Override
  public ByteString getServiceBytes() {
    Object ref = service_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      service_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 4 is stored as host_var on the wire and uses the same caching scheme.
   */
  public static final int HOST_VAR_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object hostVar_ = "";
  /**
   * <code>string host_var = 4;</code>
   * @return The hostVar.
   */
  @Override
  public String getHostVar() {
    // Lazy decode of hostVar_ into a cached String.
    Object ref = hostVar_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      hostVar_ = s;
      return s;
    }
  }
  /**
   * <code>string host_var = 4;</code>
   * @return The bytes for hostVar.
   */
  @Override
  public ByteString getHostVarBytes() {
    Object ref = hostVar_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      hostVar_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 5, stored under the wire name database_var.
   */
  public static final int DATABASE_VAR_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  private volatile Object databaseVar_ = "";
  /**
   * <code>string database_var = 5;</code>
   * @return The databaseVar.
   */
  @Override
  public String getDatabaseVar() {
    // Lazy decode of databaseVar_, matching the other getters.
    Object ref = databaseVar_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      databaseVar_ = s;
      return s;
    }
  }
  /**
   * <code>string database_var = 5;</code>
   * @return The bytes for databaseVar.
   */
  @Override
  public ByteString getDatabaseVarBytes() {
    Object ref = databaseVar_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      databaseVar_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 6, stored under the wire name username_var.
   */
  public static final int USERNAME_VAR_FIELD_NUMBER = 6;
  @SuppressWarnings("serial")
  private volatile Object usernameVar_ = "";
  /**
   * <code>string username_var = 6;</code>
   * @return The usernameVar.
   */
  @Override
  public String getUsernameVar() {
    // Lazy decode of usernameVar_, matching the other getters.
    Object ref = usernameVar_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      usernameVar_ = s;
      return s;
    }
  }
  /**
   * <code>string username_var = 6;</code>
   * @return The bytes for usernameVar.
   */
  @Override
  public ByteString getUsernameVarBytes() {
    Object ref = usernameVar_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      usernameVar_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field 7, stored under the wire name password_var.
   */
  public static final int PASSWORD_VAR_FIELD_NUMBER = 7;
  @SuppressWarnings("serial")
  private volatile Object passwordVar_ = "";
  /**
   * <code>string password_var = 7;</code>
   * @return The passwordVar.
   */
  @Override
  public String getPasswordVar() {
    // Lazy decode of passwordVar_, matching the other getters.
    Object ref = passwordVar_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      passwordVar_ = s;
      return s;
    }
  }
  /**
   * <code>string password_var = 7;</code>
   * @return The bytes for passwordVar.
   */
  @Override
  public ByteString getPasswordVarBytes() {
    Object ref = passwordVar_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      passwordVar_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Holds -1 for not yet checked, 0 for false and 1 for true. The message has no required fields,
   * so the first call always stores 1 and every call returns true.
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
    // Empty strings are the default and are never written, so an all-empty message serializes to
    // zero bytes before unknown fields. isStringEmpty accepts either stored form, so no decode
    // happens here. Fields go out in ascending field-number order.
    if (!GeneratedMessage.isStringEmpty(database_)) {
      GeneratedMessage.writeString(output, 1, database_);
    }
    if (!GeneratedMessage.isStringEmpty(username_)) {
      GeneratedMessage.writeString(output, 2, username_);
    }
    if (!GeneratedMessage.isStringEmpty(service_)) {
      GeneratedMessage.writeString(output, 3, service_);
    }
    if (!GeneratedMessage.isStringEmpty(hostVar_)) {
      GeneratedMessage.writeString(output, 4, hostVar_);
    }
    if (!GeneratedMessage.isStringEmpty(databaseVar_)) {
      GeneratedMessage.writeString(output, 5, databaseVar_);
    }
    if (!GeneratedMessage.isStringEmpty(usernameVar_)) {
      GeneratedMessage.writeString(output, 6, usernameVar_);
    }
    if (!GeneratedMessage.isStringEmpty(passwordVar_)) {
      GeneratedMessage.writeString(output, 7, passwordVar_);
    }
    // Unknown fields kept from parsing are written after the known ones, so a parse-then-write
    // round trip keeps data this type does not declare.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize of -1 means not yet computed. Caching is valid because a built message's field
    // text never changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // For example, database "db" alone counts 1 tag byte, 1 length byte and 2 data bytes, so 4.
    // The field checks must match writeTo exactly, or the cached size disagrees with the bytes
    // written.
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Mirrors writeTo field for field, skipping empty strings the same way.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(database_)) {
      size += GeneratedMessage.computeStringSize(1, database_);
    }
    if (!GeneratedMessage.isStringEmpty(username_)) {
      size += GeneratedMessage.computeStringSize(2, username_);
    }
    if (!GeneratedMessage.isStringEmpty(service_)) {
      size += GeneratedMessage.computeStringSize(3, service_);
    }
    if (!GeneratedMessage.isStringEmpty(hostVar_)) {
      size += GeneratedMessage.computeStringSize(4, hostVar_);
    }
    if (!GeneratedMessage.isStringEmpty(databaseVar_)) {
      size += GeneratedMessage.computeStringSize(5, databaseVar_);
    }
    if (!GeneratedMessage.isStringEmpty(usernameVar_)) {
      size += GeneratedMessage.computeStringSize(6, usernameVar_);
    }
    if (!GeneratedMessage.isStringEmpty(passwordVar_)) {
      size += GeneratedMessage.computeStringSize(7, passwordVar_);
    }
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // An identical reference short-circuits. Any other type is passed to the superclass comparison
    // instead of being rejected outright.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ContainerDatabase)) {
      return super.equals(obj);
    }
    ContainerDatabase other = (ContainerDatabase) obj;

    // Compares decoded Strings, so a message holding ByteString forms equals one holding String
    // forms with the same text.
    if (!getDatabase()
        .equals(other.getDatabase())) return false;
    if (!getUsername()
        .equals(other.getUsername())) return false;
    if (!getService()
        .equals(other.getService())) return false;
    if (!getHostVar()
        .equals(other.getHostVar())) return false;
    if (!getDatabaseVar()
        .equals(other.getDatabaseVar())) return false;
    if (!getUsernameVar()
        .equals(other.getUsernameVar())) return false;
    if (!getPasswordVar()
        .equals(other.getPasswordVar())) return false;
    // Unknown fields count too: two messages that differ only in unrecognized data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A memo of 0 means not computed; a hash that really comes out as 0 is therefore recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then each field's number followed by its String hash, then the
    // unknown fields, in the same order equals checks them, so equal messages get equal hashes.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + DATABASE_FIELD_NUMBER;
    hash = (53 * hash) + getDatabase().hashCode();
    hash = (37 * hash) + USERNAME_FIELD_NUMBER;
    hash = (53 * hash) + getUsername().hashCode();
    hash = (37 * hash) + SERVICE_FIELD_NUMBER;
    hash = (53 * hash) + getService().hashCode();
    hash = (37 * hash) + HOST_VAR_FIELD_NUMBER;
    hash = (53 * hash) + getHostVar().hashCode();
    hash = (37 * hash) + DATABASE_VAR_FIELD_NUMBER;
    hash = (53 * hash) + getDatabaseVar().hashCode();
    hash = (37 * hash) + USERNAME_VAR_FIELD_NUMBER;
    hash = (53 * hash) + getUsernameVar().hashCode();
    hash = (37 * hash) + PASSWORD_VAR_FIELD_NUMBER;
    hash = (53 * hash) + getPasswordVar().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload hands the input to PARSER; malformed bytes or invalid UTF-8 in a
   * string field surface as InvalidProtocolBufferException.
   */
  public static ContainerDatabase parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ContainerDatabase parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ContainerDatabase parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ContainerDatabase parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ContainerDatabase parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ContainerDatabase parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ContainerDatabase parseFrom(InputStream input)
      throws IOException {
    // Stream overloads go through parseWithIOException, so I/O failures on the stream reach the
    // caller as IOException rather than wrapped protobuf exceptions.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static ContainerDatabase parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages can be
   * read one after another from the same stream.
   */
  public static ContainerDatabase parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static ContainerDatabase parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ContainerDatabase parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static ContainerDatabase parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starting from DEFAULT_INSTANCE hits the short path in toBuilder and returns a fresh, empty
   * Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ContainerDatabase prototype) {
    // Only the non-empty fields of prototype are copied in, because mergeFrom skips empty strings.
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
    // The parent is notified of changes through onChanged when this builder sits inside another
    // builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.ContainerDatabase}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.ContainerDatabase)
      ContainerDatabaseOrBuilder {
    /**
     * Same descriptor the message class reports, so reflection treats builder and message as one
     * type.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return State.internal_static_kastra_v1_ContainerDatabase_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return State.internal_static_kastra_v1_ContainerDatabase_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ContainerDatabase.class,
              Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.ContainerDatabase.newBuilder()
    private Builder() {

    }

    /**
     * Attaches this builder to a parent so edits propagate upward through onChanged.
     */
    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      // Resets every field to "" and clears all set bits, so a following buildPartial copies
      // nothing and yields an all-empty message.
      super.clear();
      bitField0_ = 0;
      database_ = "";
      username_ = "";
      service_ = "";
      hostVar_ = "";
      databaseVar_ = "";
      usernameVar_ = "";
      passwordVar_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return State.internal_static_kastra_v1_ContainerDatabase_descriptor;
    }

    @Override
    public ContainerDatabase getDefaultInstanceForType() {
      return ContainerDatabase.getDefaultInstance();
    }

    @Override
    public ContainerDatabase build() {
      // isInitialized always returns true for this type, so the exception branch is never taken
      // and build behaves like buildPartial.
      ContainerDatabase result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ContainerDatabase buildPartial() {
      // The new message starts with all fields "". If no bit is set, the per-field copy is skipped
      // entirely.
      ContainerDatabase result = new ContainerDatabase(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      // Notifies the base builder that a message was built from its current state.
      onBuilt();
      return result;
    }

    private void buildPartial0(ContainerDatabase result) {
      // Bit n-1 marks field n: 0x01 is database, 0x02 username, up to 0x40 for password_var. For
      // example, bitField0_ of 0x05 copies only database and service.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.database_ = database_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.username_ = username_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.service_ = service_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.hostVar_ = hostVar_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.databaseVar_ = databaseVar_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.usernameVar_ = usernameVar_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.passwordVar_ = passwordVar_;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Messages of this exact type take the typed merge below; any other Message goes through the
      // superclass's reflective merge.
      if (other instanceof ContainerDatabase) {
        return mergeFrom((ContainerDatabase)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ContainerDatabase other) {
      // Merging the shared default instance changes nothing, so it returns early.
      if (other == ContainerDatabase.getDefaultInstance()) return this;
      // Only non-empty values overwrite, so merging can never clear a field here. The stored form,
      // String or ByteString, is copied as is, without decoding.
      if (!other.getDatabase().isEmpty()) {
        database_ = other.database_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getUsername().isEmpty()) {
        username_ = other.username_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getService().isEmpty()) {
        service_ = other.service_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (!other.getHostVar().isEmpty()) {
        hostVar_ = other.hostVar_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      if (!other.getDatabaseVar().isEmpty()) {
        databaseVar_ = other.databaseVar_;
        bitField0_ |= 0x00000010;
        onChanged();
      }
      if (!other.getUsernameVar().isEmpty()) {
        usernameVar_ = other.usernameVar_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      if (!other.getPasswordVar().isEmpty()) {
        passwordVar_ = other.passwordVar_;
        bitField0_ |= 0x00000040;
        onChanged();
      }
      // Unknown fields from other are merged into this builder's unknown fields.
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
      // Rejects a null registry up front instead of failing partway through the input.
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          // A tag of 0 means end of input. Other tags are the field number shifted left three bits
          // ORed with wire type 2 for length-delimited data, so field 1 gives 10 and field 7 gives
          // 58.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // readStringRequireUtf8 throws InvalidProtocolBufferException on invalid UTF-8. If a
              // field appears more than once in the input, the last value read wins.
              database_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              username_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              service_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              hostVar_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 42: {
              databaseVar_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            case 50: {
              usernameVar_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 58: {
              passwordVar_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            default: {
              // Unrecognized tags are kept as unknown fields. A false result means an end-group
              // tag was read, which ends this message's input.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the protobuf exception wraps an underlying IOException, that IOException is rethrown
        // instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so fields read before the error stay in the builder and
        // PARSER can attach them as a partial message.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Records which fields were explicitly set or parsed. Setting a field to "" still sets its
     * bit, and buildPartial then copies that empty value.
     */
    private int bitField0_;

    /**
     * Same two-form storage as the message's field, but not volatile.
     */
    private Object database_ = "";
    /**
     * <code>string database = 1;</code>
     * @return The database.
     */
    public String getDatabase() {
      // Decodes a ByteString (from parsing or setDatabaseBytes) once and caches the String in the
      // builder.
      Object ref = database_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        database_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string database = 1;</code>
     * @return The bytes for database.
     */
    public ByteString
        getDatabaseBytes() {
      // Encodes and caches the byte form; the set bit is not touched by either getter.
      Object ref = database_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        database_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string database = 1;</code>
     * @param value The database to set.
     * @return This builder for chaining.
     */
    public Builder setDatabase(
        String value) {
      // Null is rejected; an empty string is accepted and still marks the field as set.
      if (value == null) { throw new NullPointerException(); }
      database_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string database = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearDatabase() {
      // Restores the default instance's value, which is "", and drops the set bit so buildPartial
      // leaves the message's own empty default.
      database_ = getDefaultInstance().getDatabase();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string database = 1;</code>
     * @param value The bytes for database to set.
     * @return This builder for chaining.
     */
    public Builder setDatabaseBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are rejected before being stored, so the String getters
      // never have to decode invalid data.
      checkByteStringIsUtf8(value);
      database_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * Builder copy of field 2, with set bit 0x02.
     */
    private Object username_ = "";
    /**
     * <code>string username = 2;</code>
     * @return The username.
     */
    public String getUsername() {
      // Lazy decode of the builder's username_, as in getDatabase.
      Object ref = username_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        username_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string username = 2;</code>
     * @return The bytes for username.
     */
    public ByteString
        getUsernameBytes() {
      Object ref = username_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        username_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string username = 2;</code>
     * @param value The username to set.
     * @return This builder for chaining.
     */
    public Builder setUsername(
        String value) {
      // Null is rejected; the value is stored and bit 0x02 is set even when empty.
      if (value == null) { throw new NullPointerException(); }
      username_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string username = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearUsername() {
      // Resets to "" and clears bit 0x02.
      username_ = getDefaultInstance().getUsername();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string username = 2;</code>
     * @param value The bytes for username to set.
     * @return This builder for chaining.
     */
    public Builder setUsernameBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects invalid UTF-8 before storing the bytes.
      checkByteStringIsUtf8(value);
      username_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * Builder copy of field 3, with set bit 0x04.
     */
    private Object service_ = "";
    /**
     * <code>string service = 3;</code>
     * @return The service.
     */
    public String getService() {
      Object ref = service_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        service_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string service = 3;</code>
     * @return The bytes for service.
     */
    public ByteString
        getServiceBytes() {
      Object ref = service_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        service_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string service = 3;</code>
     * @param value The service to set.
     * @return This builder for chaining.
     */
    public Builder setService(
        String value) {
      // Null is rejected; bit 0x04 is set for any non-null value.
      if (value == null) { throw new NullPointerException(); }
      service_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string service = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearService() {
      // Resets to "" and clears bit 0x04.
      service_ = getDefaultInstance().getService();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string service = 3;</code>
     * @param value The bytes for service to set.
     * @return This builder for chaining.
     */
    public Builder setServiceBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects invalid UTF-8 before storing the bytes.
      checkByteStringIsUtf8(value);
      service_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * Builder copy of field 4, with set bit 0x08.
     */
    private Object hostVar_ = "";
    /**
     * <code>string host_var = 4;</code>
     * @return The hostVar.
     */
    public String getHostVar() {
      Object ref = hostVar_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        hostVar_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string host_var = 4;</code>
     * @return The bytes for hostVar.
     */
    public ByteString
        getHostVarBytes() {
      Object ref = hostVar_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        hostVar_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string host_var = 4;</code>
     * @param value The hostVar to set.
     * @return This builder for chaining.
     */
    public Builder setHostVar(
        String value) {
      // Null is rejected; bit 0x08 is set for any non-null value.
      if (value == null) { throw new NullPointerException(); }
      hostVar_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>string host_var = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearHostVar() {
      // Resets to "" and clears bit 0x08.
      hostVar_ = getDefaultInstance().getHostVar();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>string host_var = 4;</code>
     * @param value The bytes for hostVar to set.
     * @return This builder for chaining.
     */
    public Builder setHostVarBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects invalid UTF-8 before storing the bytes.
      checkByteStringIsUtf8(value);
      hostVar_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * Builder copy of field 5, with set bit 0x10.
     */
    private Object databaseVar_ = "";
    /**
     * <code>string database_var = 5;</code>
     * @return The databaseVar.
     */
    public String getDatabaseVar() {
      Object ref = databaseVar_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        databaseVar_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string database_var = 5;</code>
     * @return The bytes for databaseVar.
     */
    public ByteString
        getDatabaseVarBytes() {
      Object ref = databaseVar_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        databaseVar_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string database_var = 5;</code>
     * @param value The databaseVar to set.
     * @return This builder for chaining.
     */
    public Builder setDatabaseVar(
        String value) {
      // Null is rejected; bit 0x10 is set for any non-null value.
      if (value == null) { throw new NullPointerException(); }
      databaseVar_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>string database_var = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearDatabaseVar() {
      // Resets to "" and clears bit 0x10.
      databaseVar_ = getDefaultInstance().getDatabaseVar();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>string database_var = 5;</code>
     * @param value The bytes for databaseVar to set.
     * @return This builder for chaining.
     */
    public Builder setDatabaseVarBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects invalid UTF-8 before storing the bytes.
      checkByteStringIsUtf8(value);
      databaseVar_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * Builder copy of field 6, with set bit 0x20.
     */
    private Object usernameVar_ = "";
    /**
     * <code>string username_var = 6;</code>
     * @return The usernameVar.
     */
    public String getUsernameVar() {
      Object ref = usernameVar_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        usernameVar_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string username_var = 6;</code>
     * @return The bytes for usernameVar.
     */
    public ByteString
        getUsernameVarBytes() {
      Object ref = usernameVar_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        usernameVar_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string username_var = 6;</code>
     * @param value The usernameVar to set.
     * @return This builder for chaining.
     */
    public Builder setUsernameVar(
        String value) {
      // Null is rejected; bit 0x20 is set for any non-null value.
      if (value == null) { throw new NullPointerException(); }
      usernameVar_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>string username_var = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearUsernameVar() {
      // Resets to "" and clears bit 0x20.
      usernameVar_ = getDefaultInstance().getUsernameVar();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <code>string username_var = 6;</code>
     * @param value The bytes for usernameVar to set.
     * @return This builder for chaining.
     */
    public Builder setUsernameVarBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects invalid UTF-8 before storing the bytes.
      checkByteStringIsUtf8(value);
      usernameVar_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    /**
     * Builder copy of field 7, with set bit 0x40.
     */
    private Object passwordVar_ = "";
    /**
     * <code>string password_var = 7;</code>
     * @return The passwordVar.
     */
    public String getPasswordVar() {
      Object ref = passwordVar_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        passwordVar_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string password_var = 7;</code>
     * @return The bytes for passwordVar.
     */
    public ByteString
        getPasswordVarBytes() {
      Object ref = passwordVar_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        passwordVar_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string password_var = 7;</code>
     * @param value The passwordVar to set.
     * @return This builder for chaining.
     */
    public Builder setPasswordVar(
        String value) {
      // Null is rejected; bit 0x40 is set for any non-null value.
      if (value == null) { throw new NullPointerException(); }
      passwordVar_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>string password_var = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearPasswordVar() {
      // Resets to "" and clears bit 0x40.
      passwordVar_ = getDefaultInstance().getPasswordVar();
      bitField0_ = (bitField0_ & ~0x00000040);
      onChanged();
      return this;
    }
    /**
     * <code>string password_var = 7;</code>
     * @param value The bytes for passwordVar to set.
     * @return This builder for chaining.
     */
    public Builder setPasswordVarBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects invalid UTF-8 before storing the bytes.
      checkByteStringIsUtf8(value);
      passwordVar_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.ContainerDatabase)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.ContainerDatabase)
  private static final ContainerDatabase DEFAULT_INSTANCE;
  static {
    // One shared all-empty message, built at class load; newBuilder, getDefaultInstance and the
    // clear methods all rely on it.
    DEFAULT_INSTANCE = new ContainerDatabase();
  }

  public static ContainerDatabase getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ContainerDatabase>
      PARSER = new AbstractParser<ContainerDatabase>() {
    @Override
    public ContainerDatabase parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts from an empty builder and reads fields into it. Every failure path below builds
      // whatever was read so far and attaches it to the exception as the unfinished message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Converted into an InvalidProtocolBufferException so callers only have to handle one
        // parse exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped the same way, keeping the partial message attached.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Uses buildPartial rather than build, so no initialization check runs here; for this type
      // that check would always pass anyway.
      return builder.buildPartial();
    }
  };

  /**
   * Exposes the same PARSER instance that every static parseFrom overload uses.
   */
  public static Parser<ContainerDatabase> parser() {
    return PARSER;
  }

  @Override
  public Parser<ContainerDatabase> getParserForType() {
    return PARSER;
  }

  @Override
  public ContainerDatabase getDefaultInstanceForType() {
    // Returns the shared all-empty instance, the same object getDefaultInstance returns.
    return DEFAULT_INSTANCE;
  }

}
