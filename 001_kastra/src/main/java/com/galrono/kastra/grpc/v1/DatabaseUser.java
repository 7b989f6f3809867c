/*
 * Holds one database account record as an immutable message: a username, a password hash, a plain
 * password, and two string lists of allowed hosts and grants. It turns that record into protobuf
 * wire bytes and back, and supports value equality and hashing. A mutable Builder gathers values
 * through setters, merges, or mergeFrom(CodedInputStream). bitField0_ records which fields were
 * touched, and buildPartial copies only those into a new message. Each string field is stored as
 * either a String or a UTF-8 ByteString, converted on first use, and the converted form replaces
 * the stored one.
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
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code kastra.v1.DatabaseUser}
 */
public final class DatabaseUser extends GeneratedMessage implements DatabaseUserOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and stops loading if the protobuf runtime on the classpath rejects
    // the version triple given here.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "DatabaseUser");
  }
  // Use DatabaseUser.newBuilder() to construct.
  private DatabaseUser(GeneratedMessage.Builder<?> builder) {
    // Field values are not read here; Builder.buildPartial0 assigns them afterwards, so any field
    // whose builder bit is clear keeps its initializer value.
    super(builder);
  }
  /**
   * This constructor is private and is called only to create DEFAULT_INSTANCE, so that instance
   * carries the shared empty lists.
   */
  private DatabaseUser() {
    username_ = "";
    passwordHash_ = "";
    plainPassword_ = "";
    allowedHosts_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    grants_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // Returns the descriptor held in State, the same object the Builder and hashCode use.
    return State.internal_static_kastra_v1_DatabaseUser_descriptor;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return State.internal_static_kastra_v1_DatabaseUser_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and Builder on
    // first call; later calls reuse the bound table.
    return State.internal_static_kastra_v1_DatabaseUser_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DatabaseUser.class, DatabaseUser.Builder.class);
  }

  /**
   * Field numbers go into the wire tags that writeTo and getSerializedSize produce, and into the
   * hashCode mix, so changing one changes the encoded bytes and the hash.
   */
  public static final int USERNAME_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object username_ = "";
  /**
   * <code>string username = 1;</code>
   * @return The username.
   */
  @Override
  public String getUsername() {
    // Takes one snapshot of the field so the type check and the cast act on the same object even
    // if another thread swaps the cached form.
    Object ref = username_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      // A parsed message stores raw bytes. The first call decodes them as UTF-8 and caches the
      // String, so later calls skip the decode.
      String s = bs.toStringUtf8();
      username_ = s;
      return s;
    }
  }
  /**
   * <code>string username = 1;</code>
   * @return The bytes for username.
   */
  @Override
  public ByteString
      getUsernameBytes() {
    // Reverse of getUsername: it encodes a stored String to UTF-8 once and caches the ByteString,
    // so writeTo and repeated byte reads can use the bytes directly.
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

  public static final int PASSWORD_HASH_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object passwordHash_ = "";
  /**
   * <code>string password_hash = 2;</code>
   * @return The passwordHash.
   */
  @Override
  public String getPasswordHash() {
    // Same lazy decode-and-cache pattern as getUsername, for field 2.
    Object ref = passwordHash_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      passwordHash_ = s;
      return s;
    }
  }
  /**
   * <code>string password_hash = 2;</code>
   * @return The bytes for passwordHash.
   */
  @Override
  public ByteString
      getPasswordHashBytes() {
    // Encodes and caches the UTF-8 bytes of field 2 on first request; otherwise it returns the
    // stored ByteString as is.
    Object ref = passwordHash_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      passwordHash_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PLAIN_PASSWORD_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object plainPassword_ = "";
  /**
   * <code>string plain_password = 3;</code>
   * @return The plainPassword.
   */
  @Override
  public String getPlainPassword() {
    // Same lazy decode-and-cache pattern as getUsername, for field 3.
    Object ref = plainPassword_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      plainPassword_ = s;
      return s;
    }
  }
  /**
   * <code>string plain_password = 3;</code>
   * @return The bytes for plainPassword.
   */
  @Override
  public ByteString
      getPlainPasswordBytes() {
    // Encodes and caches the UTF-8 bytes of field 3 on first request; otherwise it returns the
    // stored ByteString as is.
    Object ref = plainPassword_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      plainPassword_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ALLOWED_HOSTS_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList allowedHosts_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <code>repeated string allowed_hosts = 4;</code>
   * @return A list containing the allowedHosts.
   */
  public com.google.protobuf.ProtocolStringList
      getAllowedHostsList() {
    return allowedHosts_;
  }
  /**
   * <code>repeated string allowed_hosts = 4;</code>
   * @return The count of allowedHosts.
   */
  public int getAllowedHostsCount() {
    // Returns 0 for the default instance or when no host was ever added.
    return allowedHosts_.size();
  }
  /**
   * <code>repeated string allowed_hosts = 4;</code>
   * @param index The index of the element to return.
   * @return The allowedHosts at the given index.
   */
  public String getAllowedHosts(int index) {
    // The index must be in 0 to getAllowedHostsCount()-1; outside that range the List get call
    // throws.
    return allowedHosts_.get(index);
  }
  /**
   * <code>repeated string allowed_hosts = 4;</code>
   * @param index The index of the value to return.
   * @return The bytes of the allowedHosts at the given index.
   */
  public ByteString
      getAllowedHostsBytes(int index) {
    // Returns the UTF-8 bytes of one element without changing how the other elements are stored.
    return allowedHosts_.getByteString(index);
  }

  public static final int GRANTS_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList grants_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <code>repeated string grants = 5;</code>
   * @return A list containing the grants.
   */
  public com.google.protobuf.ProtocolStringList
      getGrantsList() {
    return grants_;
  }
  /**
   * <code>repeated string grants = 5;</code>
   * @return The count of grants.
   */
  public int getGrantsCount() {
    return grants_.size();
  }
  /**
   * <code>repeated string grants = 5;</code>
   * @param index The index of the element to return.
   * @return The grants at the given index.
   */
  public String getGrants(int index) {
    // The index must be in 0 to getGrantsCount()-1, as with getAllowedHosts.
    return grants_.get(index);
  }
  /**
   * <code>repeated string grants = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the grants at the given index.
   */
  public ByteString
      getGrantsBytes(int index) {
    return grants_.getByteString(index);
  }

  /**
   * Caches the initialization check as -1 (not yet checked), 0 (false) or 1 (true). The type has
   * no required fields, so the check only ever stores 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // There is nothing to validate, so the first call records success and every later call returns
    // true from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Scalar strings use implicit presence, so an empty value is left out of the output entirely.
    // A reader then sees the field as absent, which still decodes to an empty string. Fields are
    // written in ascending number order.
    if (!GeneratedMessage.isStringEmpty(username_)) {
      GeneratedMessage.writeString(output, 1, username_);
    }
    if (!GeneratedMessage.isStringEmpty(passwordHash_)) {
      GeneratedMessage.writeString(output, 2, passwordHash_);
    }
    if (!GeneratedMessage.isStringEmpty(plainPassword_)) {
      GeneratedMessage.writeString(output, 3, plainPassword_);
    }
    for (int i = 0; i < allowedHosts_.size(); i++) {
      // Each list element gets its own tag-and-length record. getRaw passes the stored String or
      // ByteString through, so writing does not convert or cache element forms.
      GeneratedMessage.writeString(output, 4, allowedHosts_.getRaw(i));
    }
    for (int i = 0; i < grants_.size(); i++) {
      GeneratedMessage.writeString(output, 5, grants_.getRaw(i));
    }
    // Unknown fields kept from parsing are written last, so a message parsed and written again
    // keeps fields this type does not know about.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. The cached value stays valid because a built
    // message's fields never change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      if (!GeneratedMessage.isStringEmpty(username_)) {
        // computeStringSize counts the tag byte, the varint length prefix and the UTF-8 bytes,
        // matching what writeTo emits for the same field.
        size += GeneratedMessage.computeStringSize(1, username_);
      }
      if (!GeneratedMessage.isStringEmpty(passwordHash_)) {
        size += GeneratedMessage.computeStringSize(2, passwordHash_);
      }
      if (!GeneratedMessage.isStringEmpty(plainPassword_)) {
        size += GeneratedMessage.computeStringSize(3, plainPassword_);
      }
      {
        int dataSize = 0;
        for (int i = 0; i < allowedHosts_.size(); i++) {
          // Sums only the length prefix and UTF-8 bytes of each element. Tags are added separately
          // below.
          dataSize += computeStringSizeNoTag(allowedHosts_.getRaw(i));
        }
        size += dataSize;
        // Field 4 with length-delimited wire type gives tag 34, which fits in one byte, so each
        // element adds exactly 1. For example, hosts "a" and "bc" give data (1+1)+(1+2)=5 plus 2
        // tag bytes, so 7.
        size += 1 * getAllowedHostsList().size();
      }
      {
        int dataSize = 0;
        for (int i = 0; i < grants_.size(); i++) {
          dataSize += computeStringSizeNoTag(grants_.getRaw(i));
        }
        size += dataSize;
        // Field 5's tag is 42, also one byte, so each grant adds 1 byte on top of its length
        // prefix and text.
        size += 1 * getGrantsList().size();
      }
    }
    size += getUnknownFields().getSerializedSize();
    // Stored only after the full sum, so a concurrent caller either sees -1 and recomputes or sees
    // the final total.
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of other types go to the base comparison rather than returning false here.
    if (!(obj instanceof DatabaseUser)) {
      return super.equals(obj);
    }
    DatabaseUser other = (DatabaseUser) obj;

    // Compares through the getters, so a field stored as bytes in one message and as a String in
    // the other still compares by text. This may cache the decoded form on both sides.
    if (!getUsername()
        .equals(other.getUsername())) return false;
    if (!getPasswordHash()
        .equals(other.getPasswordHash())) return false;
    if (!getPlainPassword()
        .equals(other.getPlainPassword())) return false;
    if (!getAllowedHostsList()
        .equals(other.getAllowedHostsList())) return false;
    if (!getGrantsList()
        .equals(other.getGrantsList())) return false;
    // Unknown fields count too: two messages with the same known fields but different unknown data
    // are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed. If a hash really comes out as 0, it is recomputed on every
    // call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field's number and value are folded in with distinct prime multipliers, so the same
    // text in different fields gives different hashes. int overflow simply wraps.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + USERNAME_FIELD_NUMBER;
    hash = (53 * hash) + getUsername().hashCode();
    hash = (37 * hash) + PASSWORD_HASH_FIELD_NUMBER;
    hash = (53 * hash) + getPasswordHash().hashCode();
    hash = (37 * hash) + PLAIN_PASSWORD_FIELD_NUMBER;
    hash = (53 * hash) + getPlainPassword().hashCode();
    // Lists are mixed in only when non-empty. Strings are always mixed in, and empty values hash
    // consistently, which keeps hashCode in line with equals.
    if (getAllowedHostsCount() > 0) {
      hash = (37 * hash) + ALLOWED_HOSTS_FIELD_NUMBER;
      hash = (53 * hash) + getAllowedHostsList().hashCode();
    }
    if (getGrantsCount() > 0) {
      hash = (37 * hash) + GRANTS_FIELD_NUMBER;
      hash = (53 * hash) + getGrantsList().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static DatabaseUser parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Byte-buffer and byte-array inputs report decoding failures as
    // InvalidProtocolBufferException, with any partly read message attached by PARSER.
    return PARSER.parseFrom(data);
  }
  public static DatabaseUser parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DatabaseUser parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DatabaseUser parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DatabaseUser parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DatabaseUser parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DatabaseUser parseFrom(InputStream input)
      throws IOException {
    // Stream-based parsing goes through parseWithIOException, so a plain I/O failure reaches the
    // caller as an IOException rather than wrapped.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static DatabaseUser parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static DatabaseUser parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first, then parses exactly that many bytes, so several messages
    // can be read in sequence from one stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static DatabaseUser parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DatabaseUser parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static DatabaseUser parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder takes the branch that creates an empty Builder without
    // merging.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(DatabaseUser prototype) {
    // Starts empty and then merges the prototype, so only its non-empty scalars and non-empty
    // lists are copied in.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging it is skipped. Any other message is
    // merged field by field into a fresh Builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is told of changes to this builder through onChanged. This is how a builder
    // nested inside another message's builder keeps the outer one up to date.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.DatabaseUser}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.DatabaseUser)
      DatabaseUserOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return State.internal_static_kastra_v1_DatabaseUser_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return State.internal_static_kastra_v1_DatabaseUser_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DatabaseUser.class, DatabaseUser.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.DatabaseUser.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);
    }

    @Override
    public Builder clear() {
      super.clear();
      // Clearing every bit means a following buildPartial copies nothing, and the built message
      // keeps its initializer defaults.
      bitField0_ = 0;
      username_ = "";
      passwordHash_ = "";
      plainPassword_ = "";
      // Points at the shared immutable empty list instead of clearing in place, because the old
      // list may already be shared with a built message.
      allowedHosts_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      grants_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return State.internal_static_kastra_v1_DatabaseUser_descriptor;
    }

    @Override
    public DatabaseUser getDefaultInstanceForType() {
      return DatabaseUser.getDefaultInstance();
    }

    @Override
    public DatabaseUser build() {
      DatabaseUser result = buildPartial();
      // This check cannot fail for this type, since isInitialized only ever returns true. It keeps
      // build consistent with types that do have required fields.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public DatabaseUser buildPartial() {
      DatabaseUser result = new DatabaseUser(this);
      // When no bit is set the message keeps its field initializers, and the copy step is skipped.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(DatabaseUser result) {
      // Reads the bits into a local so that every test below uses one consistent snapshot.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.username_ = username_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.passwordHash_ = passwordHash_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.plainPassword_ = plainPassword_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        // The list is frozen before it is shared, so the builder and the message hold the same
        // object. A later builder edit sees isModifiable() false and copies first, leaving the
        // message unchanged.
        allowedHosts_.makeImmutable();
        result.allowedHosts_ = allowedHosts_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // Same freeze-then-share step as for allowedHosts_, so later grant edits in the builder do
        // not reach this message.
        grants_.makeImmutable();
        result.grants_ = grants_;
      }
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A DatabaseUser is merged field by field below. Any other message type goes to the base
      // class's descriptor-driven merge.
      if (other instanceof DatabaseUser) {
        return mergeFrom((DatabaseUser)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(DatabaseUser other) {
      // An identity check against the default instance: it has only empty fields, so merging it
      // would change nothing.
      if (other == DatabaseUser.getDefaultInstance()) return this;
      // Only non-empty scalars overwrite. Merging username "a" into a builder holding "b" gives
      // "a", while merging an empty username keeps "b". The raw stored form is copied, so no UTF-8
      // conversion happens here.
      if (!other.getUsername().isEmpty()) {
        username_ = other.username_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getPasswordHash().isEmpty()) {
        passwordHash_ = other.passwordHash_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getPlainPassword().isEmpty()) {
        plainPassword_ = other.plainPassword_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (!other.allowedHosts_.isEmpty()) {
        // If this builder's list is empty, it adopts the other message's frozen list and sets the
        // bit itself. A later edit will copy the list before writing.
        if (allowedHosts_.isEmpty()) {
          allowedHosts_ = other.allowedHosts_;
          bitField0_ |= 0x00000008;
        } else {
          // Otherwise the list is copied if frozen, and the other's elements are appended. For
          // example, [x] merged with [y, z] gives [x, y, z]; the bit is set inside
          // ensureAllowedHostsIsMutable.
          ensureAllowedHostsIsMutable();
          allowedHosts_.addAll(other.allowedHosts_);
        }
        onChanged();
      }
      if (!other.grants_.isEmpty()) {
        // Grants merge the same way as hosts: adopt the other list when empty, otherwise append
        // after a copy-on-write.
        if (grants_.isEmpty()) {
          grants_ = other.grants_;
          bitField0_ |= 0x00000010;
        } else {
          ensureGrantsIsMutable();
          grants_.addAll(other.grants_);
        }
        onChanged();
      }
      // Unknown fields from the other message are merged as well, so data this type does not
      // recognize is carried through the merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No field is required, so a builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // The registry must be non-null even though this type has no extension fields.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          // Each tag packs field number and wire type as (number << 3) | type. With
          // length-delimited type 2, fields 1 to 5 give 10, 18, 26, 34 and 42.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              // A tag of 0 means the input is exhausted, which ends the loop normally.
              done = true;
              break;
            case 10: {
              // readStringRequireUtf8 throws on invalid UTF-8. A scalar field that appears more
              // than once ends up holding the last value read.
              username_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              passwordHash_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              plainPassword_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              ensureAllowedHostsIsMutable();
              // Each occurrence of tag 34 appends one element, so repeated hosts keep their wire
              // order and duplicates are kept.
              allowedHosts_.add(input.readStringRequireUtf8());
              break;
            } // case 34
            case 42: {
              ensureGrantsIsMutable();
              grants_.add(input.readStringRequireUtf8());
              break;
            } // case 42
            default: {
              // Unrecognized tags are stored as unknown fields. A false return means an end-group
              // tag, which also ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse exception only wraps an I/O failure, the original IOException is rethrown.
        // Otherwise the parse exception itself propagates.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails partway, so a parent builder still learns of the fields
        // already read.
        onChanged();
      }
      return this;
    }
    /**
     * Bits 0x1, 0x2, 0x4, 0x8 and 0x10 stand for fields 1 to 5. A bit set by a setter, merge or
     * parse tells buildPartial0 to copy that field into the message.
     */
    private int bitField0_;

    private Object username_ = "";
    /**
     * <code>string username = 1;</code>
     * @return The username.
     */
    public String getUsername() {
      // Same lazy decode as the message getter. Here the field is not volatile, and the cached
      // String replaces the stored bytes.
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
     * <code>string username = 1;</code>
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
     * <code>string username = 1;</code>
     * @param value The username to set.
     * @return This builder for chaining.
     */
    public Builder setUsername(
        String value) {
      // Nulls are rejected before any state changes, so the builder is never left half updated.
      if (value == null) { throw new NullPointerException(); }
      username_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string username = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearUsername() {
      // Takes the value from the default instance and clears the bit, so buildPartial leaves this
      // field at its default.
      username_ = getDefaultInstance().getUsername();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string username = 1;</code>
     * @param value The bytes for username to set.
     * @return This builder for chaining.
     */
    public Builder setUsernameBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8 before storing anything, so this setter never
      // stores bytes that cannot be decoded.
      checkByteStringIsUtf8(value);
      username_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private Object passwordHash_ = "";
    /**
     * <code>string password_hash = 2;</code>
     * @return The passwordHash.
     */
    public String getPasswordHash() {
      Object ref = passwordHash_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        passwordHash_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string password_hash = 2;</code>
     * @return The bytes for passwordHash.
     */
    public ByteString
        getPasswordHashBytes() {
      Object ref = passwordHash_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        passwordHash_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string password_hash = 2;</code>
     * @param value The passwordHash to set.
     * @return This builder for chaining.
     */
    public Builder setPasswordHash(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      // Stores the value and marks field 2 for copying at build time.
      passwordHash_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string password_hash = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearPasswordHash() {
      passwordHash_ = getDefaultInstance().getPasswordHash();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string password_hash = 2;</code>
     * @param value The bytes for passwordHash to set.
     * @return This builder for chaining.
     */
    public Builder setPasswordHashBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Checks UTF-8 validity before storing, as setUsernameBytes does.
      checkByteStringIsUtf8(value);
      passwordHash_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object plainPassword_ = "";
    /**
     * <code>string plain_password = 3;</code>
     * @return The plainPassword.
     */
    public String getPlainPassword() {
      Object ref = plainPassword_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        plainPassword_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string plain_password = 3;</code>
     * @return The bytes for plainPassword.
     */
    public ByteString
        getPlainPasswordBytes() {
      Object ref = plainPassword_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        plainPassword_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string plain_password = 3;</code>
     * @param value The plainPassword to set.
     * @return This builder for chaining.
     */
    public Builder setPlainPassword(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      // Stores the value and marks field 3 for copying at build time.
      plainPassword_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string plain_password = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPlainPassword() {
      plainPassword_ = getDefaultInstance().getPlainPassword();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string plain_password = 3;</code>
     * @param value The bytes for plainPassword to set.
     * @return This builder for chaining.
     */
    public Builder setPlainPasswordBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Checks UTF-8 validity before storing, as setUsernameBytes does.
      checkByteStringIsUtf8(value);
      plainPassword_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringArrayList allowedHosts_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    /**
     * Copy-on-write guard: the shared empty list and lists frozen by build or by
     * getAllowedHostsList are unmodifiable. Every mutator calls this first, and it copies such a
     * list into a new modifiable one.
     */
    private void ensureAllowedHostsIsMutable() {
      if (!allowedHosts_.isModifiable()) {
        allowedHosts_ =
            new com.google.protobuf.LazyStringArrayList(allowedHosts_);
      }
      // Sets the bit even when nothing is added afterwards, so a builder that only made its list
      // mutable still copies that list at build time.
      bitField0_ |= 0x00000008;
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @return A list containing the allowedHosts.
     */
    public com.google.protobuf.ProtocolStringList
        getAllowedHostsList() {
      // Freezes the builder's list before returning it. A later add copies first, so a list
      // obtained earlier keeps its old contents.
      allowedHosts_.makeImmutable();
      return allowedHosts_;
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @return The count of allowedHosts.
     */
    public int getAllowedHostsCount() {
      return allowedHosts_.size();
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @param index The index of the element to return.
     * @return The allowedHosts at the given index.
     */
    public String getAllowedHosts(int index) {
      return allowedHosts_.get(index);
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @param index The index of the value to return.
     * @return The bytes of the allowedHosts at the given index.
     */
    public ByteString
        getAllowedHostsBytes(int index) {
      return allowedHosts_.getByteString(index);
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @param index The index to set the value at.
     * @param value The allowedHosts to set.
     * @return This builder for chaining.
     */
    public Builder setAllowedHosts(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureAllowedHostsIsMutable();
      // Replaces an existing element, so the index must already be within the current size.
      allowedHosts_.set(index, value);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @param value The allowedHosts to add.
     * @return This builder for chaining.
     */
    public Builder addAllowedHosts(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureAllowedHostsIsMutable();
      // Appends at the end without checking for duplicates, so the same host can appear more than
      // once.
      allowedHosts_.add(value);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @param values The allowedHosts to add.
     * @return This builder for chaining.
     */
    public Builder addAllAllowedHosts(
        Iterable<String> values) {
      ensureAllowedHostsIsMutable();
      // Appends every element of values in iteration order to the now-modifiable list.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, allowedHosts_);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearAllowedHosts() {
      // Swaps in the shared empty list rather than clearing in place, because the current list may
      // be shared with a built message or a caller.
      allowedHosts_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allowed_hosts = 4;</code>
     * @param value The bytes of the allowedHosts to add.
     * @return This builder for chaining.
     */
    public Builder addAllowedHostsBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureAllowedHostsIsMutable();
      // Stores the checked bytes as they are; the element is decoded only when read as a String.
      allowedHosts_.add(value);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringArrayList grants_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    private void ensureGrantsIsMutable() {
      // Same copy-on-write guard as ensureAllowedHostsIsMutable, applied to grants_.
      if (!grants_.isModifiable()) {
        grants_ =
            new com.google.protobuf.LazyStringArrayList(grants_);
      }
      bitField0_ |= 0x00000010;
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @return A list containing the grants.
     */
    public com.google.protobuf.ProtocolStringList
        getGrantsList() {
      // Freezes grants_ so the returned list stays as it is; later edits work on a copy.
      grants_.makeImmutable();
      return grants_;
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @return The count of grants.
     */
    public int getGrantsCount() {
      return grants_.size();
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @param index The index of the element to return.
     * @return The grants at the given index.
     */
    public String getGrants(int index) {
      return grants_.get(index);
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @param index The index of the value to return.
     * @return The bytes of the grants at the given index.
     */
    public ByteString
        getGrantsBytes(int index) {
      return grants_.getByteString(index);
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @param index The index to set the value at.
     * @param value The grants to set.
     * @return This builder for chaining.
     */
    public Builder setGrants(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureGrantsIsMutable();
      // Replaces an existing grant, so the index must already be within the current size.
      grants_.set(index, value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @param value The grants to add.
     * @return This builder for chaining.
     */
    public Builder addGrants(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureGrantsIsMutable();
      // Appends without a duplicate check; the order of calls is the order on the wire.
      grants_.add(value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @param values The grants to add.
     * @return This builder for chaining.
     */
    public Builder addAllGrants(
        Iterable<String> values) {
      ensureGrantsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, grants_);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearGrants() {
      // Replaces the list with the shared empty one instead of clearing a list that may be shared.
      grants_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string grants = 5;</code>
     * @param value The bytes of the grants to add.
     * @return This builder for chaining.
     */
    public Builder addGrantsBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureGrantsIsMutable();
      grants_.add(value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.DatabaseUser)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.DatabaseUser)
  private static final DatabaseUser DEFAULT_INSTANCE;
  static {
    // Built by the private no-argument constructor, so every field is empty. newBuilder and
    // mergeFrom use this object as the identity marker for "nothing to copy".
    DEFAULT_INSTANCE = new DatabaseUser();
  }

  public static DatabaseUser getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<DatabaseUser>
      PARSER = new AbstractParser<DatabaseUser>() {
    @Override
    public DatabaseUser parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse starts from a fresh empty Builder, so no state carries over between parse
      // calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a decoding error, the fields read so far are attached as the unfinished message
        // before the exception is rethrown.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped as an InvalidProtocolBufferException with the partial
        // message attached, so callers of parsePartialFrom see a single exception type.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check. For this type that makes no difference, since
      // the check always passes.
      return builder.buildPartial();
    }
  };

  public static Parser<DatabaseUser> parser() {
    // Returns the single shared parser that every parseFrom overload above delegates to.
    return PARSER;
  }

  @Override
  public Parser<DatabaseUser> getParserForType() {
    return PARSER;
  }

  @Override
  public DatabaseUser getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
