/*
 * Holds one user record of six fields as an immutable protobuf message, with a mutable Builder
 * that assembles it, and moves it to and from the protobuf wire format. Parsing runs PARSER into
 * Builder.mergeFrom, which reads tag by tag into Builder fields and marks each one in bitField0_;
 * buildPartial then copies only the marked fields into a new SftpUser. Serializing goes the other
 * way: writeTo and getSerializedSize skip every field still at its default value and append
 * unknown fields last. The string fields hold either a String or a ByteString and switch to the
 * other form the first time it is requested, keeping it for later calls. DEFAULT_INSTANCE is the
 * shared all-default value that new builders start from and that merges skip by identity.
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code kastra.v1.SftpUser}
 */
public final class SftpUser extends GeneratedMessage
        implements
        // @@protoc_insertion_point(message_implements:kastra.v1.SftpUser)
        SftpUserOrBuilder {
    private static final long serialVersionUID = 0L;
    static {
        // Runs once when the class loads and checks the protobuf runtime on the classpath against
        // the one this class was built for; an incompatible runtime makes class initialization
        // fail instead of failing later at parse or write time.
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 36, /* patch= */ 2, /* suffix= */ "",
                "SftpUser");
    }
    // Use SftpUser.newBuilder() to construct.
    private SftpUser(GeneratedMessage.Builder<?> builder) {
        // Fields first take their declared defaults; Builder.buildPartial0 then overwrites only
        // those whose bits are set.
        super(builder);
    }

    /**
     * Only DEFAULT_INSTANCE is built this way, so every field keeps its empty or zero value.
     */
    private SftpUser() {
        username_ = "";
        passwordHash_ = "";
        sshPublicKeys_ = LazyStringArrayList.emptyList();
        homeSubpath_ = "";
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return State.internal_static_kastra_v1_SftpUser_descriptor;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return State.internal_static_kastra_v1_SftpUser_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        // Accessor binding happens on first use and is needed by the reflection-based paths of the
        // base class, such as the generic merge and equals fallbacks.
        return State.internal_static_kastra_v1_SftpUser_fieldAccessorTable.ensureFieldAccessorsInitialized(SftpUser.class, SftpUser.Builder.class);
    }

    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Zero is never written to the wire, so a zero id and an absent id read back the same.
     */
    private long id_ = 0L;

    /**
     * <code>int64 id = 1;</code>
     *
     * @return The id.
     */
    @Override
    public long getId() {
        return id_;
    }

    public static final int USERNAME_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString; the getters below swap one for the other and store
     * the result, and volatile makes that stored value visible to other threads reading the same
     * message.
     */
    @SuppressWarnings("serial")
    private volatile Object username_ = "";

    /**
     * <code>string username = 2;</code>
     *
     * @return The username.
     */
    @Override
    public String getUsername() {
        // A ByteString lands here when the builder was given bytes or when getUsernameBytes ran
        // first; it is decoded once and replaced, so a later call takes the String branch.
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
     *
     * @return The bytes for username.
     */
    @Override
    public ByteString getUsernameBytes() {
        // Encodes the String to UTF-8 once and stores the ByteString, so serialization and
        // repeated calls reuse it; calling getUsername afterwards converts the field back.
        Object ref = username_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            username_ = b;
            return b;
        }
        return (ByteString) ref;
    }

    public static final int PASSWORD_HASH_FIELD_NUMBER = 3;
    @SuppressWarnings("serial")
    private volatile Object passwordHash_ = "";

    /**
     * <code>string password_hash = 3;</code>
     *
     * @return The passwordHash.
     */
    @Override
    public String getPasswordHash() {
        // Same lazy String and ByteString swap as getUsername.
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
     * <code>string password_hash = 3;</code>
     *
     * @return The bytes for passwordHash.
     */
    @Override
    public ByteString getPasswordHashBytes() {
        // Same caching as getUsernameBytes.
        Object ref = passwordHash_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            passwordHash_ = b;
            return b;
        }
        return (ByteString) ref;
    }

    public static final int SSH_PUBLIC_KEYS_FIELD_NUMBER = 4;
    @SuppressWarnings("serial")
    private LazyStringArrayList sshPublicKeys_ = LazyStringArrayList.emptyList();

    /**
     * <code>repeated string ssh_public_keys = 4;</code>
     *
     * @return A list containing the sshPublicKeys.
     */
    @Override
    public ProtocolStringList getSshPublicKeysList() {
        // Returns the internal list itself, which is immutable, so callers read it without a copy
        // but cannot add to it.
        return sshPublicKeys_;
    }

    /**
     * <code>repeated string ssh_public_keys = 4;</code>
     *
     * @return The count of sshPublicKeys.
     */
    @Override
    public int getSshPublicKeysCount() {
        return sshPublicKeys_.size();
    }

    /**
     * <code>repeated string ssh_public_keys = 4;</code>
     *
     * @param index
     *            The index of the element to return.
     * @return The sshPublicKeys at the given index.
     */
    @Override
    public String getSshPublicKeys(int index) {
        // Throws IndexOutOfBoundsException unless 0 <= index < getSshPublicKeysCount().
        return sshPublicKeys_.get(index);
    }

    /**
     * <code>repeated string ssh_public_keys = 4;</code>
     *
     * @param index
     *            The index of the value to return.
     * @return The bytes of the sshPublicKeys at the given index.
     */
    @Override
    public ByteString getSshPublicKeysBytes(int index) {
        // Gives the UTF-8 bytes of one entry, converting the stored form of that entry when it is
        // a String.
        return sshPublicKeys_.getByteString(index);
    }

    public static final int HOME_SUBPATH_FIELD_NUMBER = 5;
    @SuppressWarnings("serial")
    private volatile Object homeSubpath_ = "";

    /**
     * <code>string home_subpath = 5;</code>
     *
     * @return The homeSubpath.
     */
    @Override
    public String getHomeSubpath() {
        // Same lazy String and ByteString swap as getUsername.
        Object ref = homeSubpath_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            homeSubpath_ = s;
            return s;
        }
    }

    /**
     * <code>string home_subpath = 5;</code>
     *
     * @return The bytes for homeSubpath.
     */
    @Override
    public ByteString getHomeSubpathBytes() {
        // Same caching as getUsernameBytes.
        Object ref = homeSubpath_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            homeSubpath_ = b;
            return b;
        }
        return (ByteString) ref;
    }

    public static final int ENABLED_FIELD_NUMBER = 6;
    /**
     * False is the default and is never written, so false and absent read back the same.
     */
    private boolean enabled_ = false;

    /**
     * <code>bool enabled = 6;</code>
     *
     * @return The enabled.
     */
    @Override
    public boolean getEnabled() {
        return enabled_;
    }

    /**
     * Memo for isInitialized: -1 not yet checked, 0 known false, 1 known true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        // No field of this type is required, so the first check always records 1 and every call
        // returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes fields in ascending field number and skips default values, so an all-default
        // message writes only its unknown fields.
        if (id_ != 0L) {
            output.writeInt64(1, id_);
        }
        if (!GeneratedMessage.isStringEmpty(username_)) {
            GeneratedMessage.writeString(output, 2, username_);
        }
        if (!GeneratedMessage.isStringEmpty(passwordHash_)) {
            GeneratedMessage.writeString(output, 3, passwordHash_);
        }
        // Each list entry gets its own field 4 tag, even an empty string; getRaw hands over the
        // stored form so no String or ByteString conversion happens here.
        for (var i = 0; i < sshPublicKeys_.size(); i++) {
            GeneratedMessage.writeString(output, 4, sshPublicKeys_.getRaw(i));
        }
        if (!GeneratedMessage.isStringEmpty(homeSubpath_)) {
            GeneratedMessage.writeString(output, 5, homeSubpath_);
        }
        if (enabled_ != false) {
            output.writeBool(6, enabled_);
        }
        // Unknown fields kept from parsing are written back, so data this type does not declare
        // survives a parse and write round trip.
        getUnknownFields().writeTo(output);
    }

    /**
     * Must count exactly what writeTo writes; any field skipped in one and not the other makes the
     * size disagree with the bytes written.
     */
    private int computeSerializedSize_0() {
        var size = 0;
        if (id_ != 0L) {
            size += CodedOutputStream.computeInt64Size(1, id_);
        }
        if (!GeneratedMessage.isStringEmpty(username_)) {
            size += GeneratedMessage.computeStringSize(2, username_);
        }
        if (!GeneratedMessage.isStringEmpty(passwordHash_)) {
            size += GeneratedMessage.computeStringSize(3, passwordHash_);
        }

        {
            // Sums each entry's length prefix plus its UTF-8 bytes, without tags.
            int raw = 0;
            for (var i = 0; i < sshPublicKeys_.size(); i++) {
                raw += computeStringSizeNoTag(sshPublicKeys_.getRaw(i));
            }
            size += raw;
        }
        // Adds one byte per entry for the tag, since (4 << 3) | 2 = 34 fits in a single varint
        // byte; keys "ab" and "" give raw = (1 + 2) + (1 + 0) = 4, plus 2 tag bytes, total 6.
        size += 1 * getSshPublicKeysList().size();
        if (!GeneratedMessage.isStringEmpty(homeSubpath_)) {
            size += GeneratedMessage.computeStringSize(5, homeSubpath_);
        }
        if (enabled_ != false) {
            size += CodedOutputStream.computeBoolSize(6, enabled_);
        }
        return size;
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed yet; the cached size stays valid because a built message's field
        // values do not change, and swapping String for ByteString does not alter the encoded
        // length.
        var size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        size += computeSerializedSize_0();
        // Unknown fields count toward the total because writeTo writes them too.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any other object falls back to the base class comparison, which works field by field
        // through descriptors.
        if (!(obj instanceof SftpUser other)) {
            return super.equals(obj);
        }

        // Compares through the getters, so one message holding a ByteString and another holding
        // the equal String still match; unknown fields must match as well.
        if (getId() != other.getId())
            return false;
        if (!getUsername().equals(other.getUsername()))
            return false;
        if (!getPasswordHash().equals(other.getPasswordHash()))
            return false;
        if (!getSshPublicKeysList().equals(other.getSshPublicKeysList()))
            return false;
        if (!getHomeSubpath().equals(other.getHomeSubpath()))
            return false;
        if (getEnabled() != other.getEnabled())
            return false;
        return getUnknownFields().equals(other.getUnknownFields());
    }

    @Override
    public int hashCode() {
        // Zero means not computed yet, so a hash that happens to come out as 0 is recomputed on
        // every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        var hash = 41;
        // Each field mixes in its field number and then its value, seeded by the descriptor, using
        // the same getters as equals, so equal messages get equal hashes.
        hash = 19 * hash + getDescriptor().hashCode();
        hash = 37 * hash + ID_FIELD_NUMBER;
        hash = 53 * hash + Internal.hashLong(getId());
        hash = 37 * hash + USERNAME_FIELD_NUMBER;
        hash = 53 * hash + getUsername().hashCode();
        hash = 37 * hash + PASSWORD_HASH_FIELD_NUMBER;
        hash = 53 * hash + getPasswordHash().hashCode();
        // The list is mixed in only when non-empty, while singular fields are mixed in even at
        // their defaults.
        if (getSshPublicKeysCount() > 0) {
            hash = 37 * hash + SSH_PUBLIC_KEYS_FIELD_NUMBER;
            hash = 53 * hash + getSshPublicKeysList().hashCode();
        }
        hash = 37 * hash + HOME_SUBPATH_FIELD_NUMBER;
        hash = 53 * hash + getHomeSubpath().hashCode();
        hash = 37 * hash + ENABLED_FIELD_NUMBER;
        hash = 53 * hash + Internal.hashBoolean(getEnabled());
        hash = 29 * hash + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static SftpUser parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        // All byte-based overloads hand the data to PARSER and report malformed input as
        // InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
    }

    public static SftpUser parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SftpUser parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SftpUser parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SftpUser parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SftpUser parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SftpUser parseFrom(InputStream input) throws IOException {
        // Stream overloads report a read failure as the underlying IOException rather than
        // wrapping it.
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    public static SftpUser parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static SftpUser parseDelimitedFrom(InputStream input) throws IOException {
        // Reads a varint length first and parses exactly that many bytes, so several messages can
        // follow one another on one stream; at the stream's end it returns null instead of a
        // message.
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }

    public static SftpUser parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static SftpUser parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    public static SftpUser parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The default instance's toBuilder returns a fresh Builder without merging, as there is
        // nothing to copy.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(SftpUser prototype) {
        // Only the prototype's non-default fields reach the builder, through mergeFrom.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Skips the merge for the default instance, since merging it would be a no-op.
        return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
        // The parent builder is notified through onChanged whenever this builder is edited.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code kastra.v1.SftpUser}
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:kastra.v1.SftpUser)
            SftpUserOrBuilder {
        public static final Descriptors.Descriptor getDescriptor() {
            return State.internal_static_kastra_v1_SftpUser_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return State.internal_static_kastra_v1_SftpUser_fieldAccessorTable.ensureFieldAccessorsInitialized(SftpUser.class, Builder.class);
        }

        // Construct using com.galrono.kastra.grpc.v1.SftpUser.newBuilder()
        private Builder() {}

        private Builder(AbstractMessage.BuilderParent parent) {
            super(parent);
        }

        @Override
        public Builder clear() {
            // Resetting bitField0_ to 0 makes buildPartial skip buildPartial0, so the next build
            // yields an all-default message.
            super.clear();
            bitField0_ = 0;
            id_ = 0L;
            username_ = "";
            passwordHash_ = "";
            sshPublicKeys_ = LazyStringArrayList.emptyList();
            homeSubpath_ = "";
            enabled_ = false;
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return State.internal_static_kastra_v1_SftpUser_descriptor;
        }

        @Override
        public SftpUser getDefaultInstanceForType() {
            return SftpUser.getDefaultInstance();
        }

        @Override
        public SftpUser build() {
            // isInitialized is always true for this type, so build never throws here and returns
            // the same as buildPartial.
            SftpUser result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public SftpUser buildPartial() {
            // The new message starts at defaults and gets only the marked fields; after
            // setUsername("x") alone bitField0_ is 0x2 and only username_ is copied.
            SftpUser result = new SftpUser(this);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        /**
         * Bit map: 0x1 id, 0x2 username, 0x4 passwordHash, 0x8 sshPublicKeys, 0x10 homeSubpath,
         * 0x20 enabled.
         */
        private void buildPartial0(SftpUser result) {
            int from_bitField0_ = bitField0_;
            if ((from_bitField0_ & 0x00000001) != 0) {
                result.id_ = id_;
            }
            if ((from_bitField0_ & 0x00000002) != 0) {
                result.username_ = username_;
            }
            if ((from_bitField0_ & 0x00000004) != 0) {
                result.passwordHash_ = passwordHash_;
            }
            if ((from_bitField0_ & 0x00000008) != 0) {
                // The list is frozen before the message takes it, and later builder edits go
                // through ensureSshPublicKeysIsMutable, which copies first, so the built message
                // keeps the content it had at build time.
                sshPublicKeys_.makeImmutable();
                result.sshPublicKeys_ = sshPublicKeys_;
            }
            if ((from_bitField0_ & 0x00000010) != 0) {
                result.homeSubpath_ = homeSubpath_;
            }
            if ((from_bitField0_ & 0x00000020) != 0) {
                result.enabled_ = enabled_;
            }
        }

        @Override
        public Builder mergeFrom(Message other) {
            // A message of this exact type takes the typed path below; any other message is merged
            // field by field through descriptors.
            if (other instanceof SftpUser t)
                return mergeFrom(t);
            super.mergeFrom(other);
            return this;
        }

        public Builder mergeFrom(SftpUser other) {
            // Merging the default instance changes nothing, so it returns before any onChanged
            // call.
            if (other == SftpUser.getDefaultInstance())
                return this;
            // Only non-default values overwrite: merging a message whose id is 0 keeps this
            // builder's id, so a merge can never reset a field to its default.
            if (other.getId() != 0L) {
                setId(other.getId());
            }
            if (!other.getUsername().isEmpty()) {
                // Takes the stored object as is, String or ByteString, without converting it.
                username_ = other.username_;
                bitField0_ |= 0x00000002;
                onChanged();
            }
            if (!other.getPasswordHash().isEmpty()) {
                passwordHash_ = other.passwordHash_;
                bitField0_ |= 0x00000004;
                onChanged();
            }
            if (!other.sshPublicKeys_.isEmpty()) {
                // An empty list here simply shares the other message's immutable list, with
                // copy-on-write deferred to the next edit; otherwise entries are appended, so
                // merging [a] into [b] gives [b, a] and duplicates stay.
                if (sshPublicKeys_.isEmpty()) {
                    sshPublicKeys_ = other.sshPublicKeys_;
                    bitField0_ |= 0x00000008;
                } else {
                    ensureSshPublicKeysIsMutable();
                    sshPublicKeys_.addAll(other.sshPublicKeys_);
                }
                onChanged();
            }
            if (!other.getHomeSubpath().isEmpty()) {
                homeSubpath_ = other.homeSubpath_;
                bitField0_ |= 0x00000010;
                onChanged();
            }
            // Only true is merged, so a false in the other message never clears a true here.
            if (other.getEnabled() != false) {
                setEnabled(other.getEnabled());
            }
            mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            // Rejects a null registry at once, before any bytes are read.
            Objects.requireNonNull(extensionRegistry);
            var done = false;
            try {
                while (!done) {
                    // A tag is (fieldNumber << 3) | wireType and 0 marks the end of input; 8 is
                    // field 1 as a varint, 18 is field 2 length-delimited, 34 is field 4
                    // length-delimited and 48 is field 6 as a varint.
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 8: {
                        // A field repeated in the input overwrites the earlier value, so the last
                        // occurrence wins.
                        id_ = input.readInt64();
                        bitField0_ |= 0x00000001;
                        break;
                    } // case 8
                    case 18: {
                        // Input bytes that are not valid UTF-8 make parsing fail with
                        // InvalidProtocolBufferException.
                        username_ = input.readStringRequireUtf8();
                        bitField0_ |= 0x00000002;
                        break;
                    } // case 18
                    case 26: {
                        passwordHash_ = input.readStringRequireUtf8();
                        bitField0_ |= 0x00000004;
                        break;
                    } // case 26
                    case 34: {
                        ensureSshPublicKeysIsMutable();
                        // Each occurrence appends one entry; ensureSshPublicKeysIsMutable also
                        // sets bit 0x8.
                        sshPublicKeys_.add(input.readStringRequireUtf8());
                        break;
                    } // case 34
                    case 42: {
                        homeSubpath_ = input.readStringRequireUtf8();
                        bitField0_ |= 0x00000010;
                        break;
                    } // case 42
                    case 48: {
                        enabled_ = input.readBool();
                        bitField0_ |= 0x00000020;
                        break;
                    } // case 48
                    default: {
                        // Tags not listed above, including a known field number sent with a
                        // different wire type, are kept as unknown fields; false comes back only
                        // for an end-group tag, which ends this message.
                        if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                            done = true; // was an endgroup tag
                        }
                        break;
                    } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // When the parse error wraps an IOException from the stream, that IOException is
                // rethrown instead.
                throw e.unwrapIOException();
            } finally {
                // Runs in finally so fields already read are reported as changed even when parsing
                // stops with an exception.
                onChanged();
            }
            return this;
        }

        /**
         * One bit per field, in the layout buildPartial0 reads; a set bit means the field was
         * touched since the last clear, not that it differs from its default.
         */
        private int bitField0_;

        private long id_;

        /**
         * <code>int64 id = 1;</code>
         *
         * @return The id.
         */
        @Override
        public long getId() {
            return id_;
        }

        /**
         * <code>int64 id = 1;</code>
         *
         * @param value
         *            The id to set.
         * @return This builder for chaining.
         */
        public Builder setId(long value) {

            // Setting 0 still sets the bit; buildPartial then copies 0, which matches the default
            // and is not written.
            id_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>int64 id = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearId() {
            // Clears the bit and the value together, so buildPartial leaves the message's id at
            // its default.
            bitField0_ = (bitField0_ & ~0x00000001);
            id_ = 0L;
            onChanged();
            return this;
        }

        private Object username_ = "";

        /**
         * <code>string username = 2;</code>
         *
         * @return The username.
         */
        public String getUsername() {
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
         *
         * @return The bytes for username.
         */
        public ByteString getUsernameBytes() {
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
         * <code>string username = 2;</code>
         *
         * @param value
         *            The username to set.
         * @return This builder for chaining.
         */
        public Builder setUsername(String value) {
            Objects.requireNonNull(value);
            username_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>string username = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearUsername() {
            // Restores the default instance's value, the empty string.
            username_ = getDefaultInstance().getUsername();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

        /**
         * <code>string username = 2;</code>
         *
         * @param value
         *            The bytes for username to set.
         * @return This builder for chaining.
         */
        public Builder setUsernameBytes(ByteString value) {
            Objects.requireNonNull(value);
            // Bytes that are not valid UTF-8 are rejected with an exception, so the later lazy
            // decode in getUsername never has to deal with malformed data.
            checkByteStringIsUtf8(value);
            username_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        private Object passwordHash_ = "";

        /**
         * <code>string password_hash = 3;</code>
         *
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
         * <code>string password_hash = 3;</code>
         *
         * @return The bytes for passwordHash.
         */
        public ByteString getPasswordHashBytes() {
            Object ref = passwordHash_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                passwordHash_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string password_hash = 3;</code>
         *
         * @param value
         *            The passwordHash to set.
         * @return This builder for chaining.
         */
        public Builder setPasswordHash(String value) {
            Objects.requireNonNull(value);
            passwordHash_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>string password_hash = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPasswordHash() {
            // Restores the default instance's empty value.
            passwordHash_ = getDefaultInstance().getPasswordHash();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }

        /**
         * <code>string password_hash = 3;</code>
         *
         * @param value
         *            The bytes for passwordHash to set.
         * @return This builder for chaining.
         */
        public Builder setPasswordHashBytes(ByteString value) {
            Objects.requireNonNull(value);
            // Same UTF-8 check as setUsernameBytes.
            checkByteStringIsUtf8(value);
            passwordHash_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        private LazyStringArrayList sshPublicKeys_ = LazyStringArrayList.emptyList();

        /**
         * Copy-on-write: the current list may be the shared empty list, a list frozen for a built
         * message, or a list taken from another message by mergeFrom, so it is copied before the
         * first change; also marks bit 0x8.
         */
        private void ensureSshPublicKeysIsMutable() {
            if (!sshPublicKeys_.isModifiable()) {
                sshPublicKeys_ = new LazyStringArrayList(sshPublicKeys_);
            }
            bitField0_ |= 0x00000008;
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @return A list containing the sshPublicKeys.
         */
        public ProtocolStringList getSshPublicKeysList() {
            // Freezing lets the caller hold the live list without being able to change it, but the
            // next add or set then has to copy the whole list, so alternating reads and writes
            // copies each time.
            sshPublicKeys_.makeImmutable();
            return sshPublicKeys_;
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @return The count of sshPublicKeys.
         */
        public int getSshPublicKeysCount() {
            return sshPublicKeys_.size();
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @param index
         *            The index of the element to return.
         * @return The sshPublicKeys at the given index.
         */
        public String getSshPublicKeys(int index) {
            return sshPublicKeys_.get(index);
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @param index
         *            The index of the value to return.
         * @return The bytes of the sshPublicKeys at the given index.
         */
        public ByteString getSshPublicKeysBytes(int index) {
            return sshPublicKeys_.getByteString(index);
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @param index
         *            The index to set the value at.
         * @param value
         *            The sshPublicKeys to set.
         * @return This builder for chaining.
         */
        public Builder setSshPublicKeys(int index, String value) {
            Objects.requireNonNull(value);
            ensureSshPublicKeysIsMutable();
            // Throws IndexOutOfBoundsException unless the index is within the current list.
            sshPublicKeys_.set(index, value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @param value
         *            The sshPublicKeys to add.
         * @return This builder for chaining.
         */
        public Builder addSshPublicKeys(String value) {
            Objects.requireNonNull(value);
            ensureSshPublicKeysIsMutable();
            sshPublicKeys_.add(value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @param values
         *            The sshPublicKeys to add.
         * @return This builder for chaining.
         */
        public Builder addAllSshPublicKeys(Iterable<String> values) {
            ensureSshPublicKeysIsMutable();
            // Copies the given values into the builder's own list after the copy-on-write check.
            AbstractMessageLite.Builder.addAll(values, sshPublicKeys_);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSshPublicKeys() {
            // Replaces the list instead of clearing it in place, because the current list may be
            // shared with a built message.
            sshPublicKeys_ = LazyStringArrayList.emptyList();
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string ssh_public_keys = 4;</code>
         *
         * @param value
         *            The bytes of the sshPublicKeys to add.
         * @return This builder for chaining.
         */
        public Builder addSshPublicKeysBytes(ByteString value) {
            Objects.requireNonNull(value);
            // Same UTF-8 check as setUsernameBytes, done before the list is touched.
            checkByteStringIsUtf8(value);
            ensureSshPublicKeysIsMutable();
            sshPublicKeys_.add(value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        private Object homeSubpath_ = "";

        /**
         * <code>string home_subpath = 5;</code>
         *
         * @return The homeSubpath.
         */
        public String getHomeSubpath() {
            Object ref = homeSubpath_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                homeSubpath_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string home_subpath = 5;</code>
         *
         * @return The bytes for homeSubpath.
         */
        public ByteString getHomeSubpathBytes() {
            Object ref = homeSubpath_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                homeSubpath_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string home_subpath = 5;</code>
         *
         * @param value
         *            The homeSubpath to set.
         * @return This builder for chaining.
         */
        public Builder setHomeSubpath(String value) {
            Objects.requireNonNull(value);
            homeSubpath_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <code>string home_subpath = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearHomeSubpath() {
            // Restores the default instance's empty value.
            homeSubpath_ = getDefaultInstance().getHomeSubpath();
            bitField0_ = (bitField0_ & ~0x00000010);
            onChanged();
            return this;
        }

        /**
         * <code>string home_subpath = 5;</code>
         *
         * @param value
         *            The bytes for homeSubpath to set.
         * @return This builder for chaining.
         */
        public Builder setHomeSubpathBytes(ByteString value) {
            Objects.requireNonNull(value);
            // Same UTF-8 check as setUsernameBytes.
            checkByteStringIsUtf8(value);
            homeSubpath_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        private boolean enabled_;

        /**
         * <code>bool enabled = 6;</code>
         *
         * @return The enabled.
         */
        @Override
        public boolean getEnabled() {
            return enabled_;
        }

        /**
         * <code>bool enabled = 6;</code>
         *
         * @param value
         *            The enabled to set.
         * @return This builder for chaining.
         */
        public Builder setEnabled(boolean value) {

            // Setting false still marks the bit; buildPartial then copies false, which matches the
            // default and is not written.
            enabled_ = value;
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }

        /**
         * <code>bool enabled = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnabled() {
            // Clears the bit and resets the value, so buildPartial leaves enabled at false.
            bitField0_ = (bitField0_ & ~0x00000020);
            enabled_ = false;
            onChanged();
            return this;
        }

        // @@protoc_insertion_point(builder_scope:kastra.v1.SftpUser)
    }

    // @@protoc_insertion_point(class_scope:kastra.v1.SftpUser)
    private static final SftpUser DEFAULT_INSTANCE;
    static {
        // Built once in a static initializer; newBuilder, toBuilder and mergeFrom compare against
        // this exact object.
        DEFAULT_INSTANCE = new SftpUser();
    }

    public static SftpUser getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every failure is turned into an InvalidProtocolBufferException that carries whatever was
     * parsed so far, available through getUnfinishedMessage.
     */
    private static final Parser<SftpUser> PARSER = new AbstractParser<SftpUser>() {
        @Override
        public SftpUser parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // Converts the unchecked exception so callers handle only
                // InvalidProtocolBufferException.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // A plain stream failure is wrapped the same way, with the partly filled message
                // attached.
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check, which this type would pass anyway.
            return builder.buildPartial();
        }
    };

    public static Parser<SftpUser> parser() {
        // Same single instance the parseFrom methods use.
        return PARSER;
    }

    @Override
    public Parser<SftpUser> getParserForType() {
        return PARSER;
    }

    @Override
    public SftpUser getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
