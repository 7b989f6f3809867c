/*
 * Holds the outcome record kastra.v1.ApplyResult in protobuf binary form: a changed flag, a diff
 * text, and three string lists for written paths, removed paths and warnings. Instances never
 * change once made and are built only through the nested Builder. The Builder marks each field it
 * sets in a bit mask, and buildPartial copies only those fields, freezing each list and handing it
 * over rather than copying it. Decoding goes through PARSER, which reads a CodedInputStream tag by
 * tag into a Builder and then calls buildPartial. Fields equal to their defaults (false, an empty
 * string or an empty list) are never written and so cost zero bytes on the wire.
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

/**
 * Protobuf type {@code kastra.v1.ApplyResult}
 */
public final class ApplyResult extends GeneratedMessage
        implements
            // @@protoc_insertion_point(message_implements:kastra.v1.ApplyResult)
            ApplyResultOrBuilder {
    private static final long serialVersionUID = 0L;
    static {
        // Runs once when the class loads and fails it if the protobuf runtime on the classpath
        // does not accept the version numbers passed in this call.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 36,
                /* patch= */ 2,
                /* suffix= */ "",
                "ApplyResult");
    }
    // Use ApplyResult.newBuilder() to construct.
    private ApplyResult(GeneratedMessage.Builder<?> builder) {
        // Fields first take their initializer defaults. The Builder's buildPartial0 then
        // overwrites only the fields whose bits it has set.
        super(builder);
    }
    /**
     * Used only to create DEFAULT_INSTANCE, so every field holds its default value.
     */
    private ApplyResult() {
        diff_ = "";
        writtenPaths_ = LazyStringArrayList.emptyList();
        removedPaths_ = LazyStringArrayList.emptyList();
        warnings_ = LazyStringArrayList.emptyList();
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return com.galrono.kastra.grpc.v1.Common.internal_static_kastra_v1_ApplyResult_descriptor;
    }

    @java.lang.Override
    public Descriptors.Descriptor getDescriptorForType() {
        return com.galrono.kastra.grpc.v1.Common.internal_static_kastra_v1_ApplyResult_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table is bound to this class and its Builder on first use. It serves the
        // reflective access that the superclass uses, for example in the generic
        // mergeFrom(Message).
        return com.galrono.kastra.grpc.v1.Common.internal_static_kastra_v1_ApplyResult_fieldAccessorTable.ensureFieldAccessorsInitialized(
            com.galrono.kastra.grpc.v1.ApplyResult.class, com.galrono.kastra.grpc.v1.ApplyResult.Builder.class);
    }

    /**
     * The field-number constants match the wire tags handled in writeTo and the parser. hashCode
     * also mixes them in, so equal values in different fields still hash differently.
     */
    public static final int CHANGED_FIELD_NUMBER = 1;
    /**
     * The default is false. writeTo skips false entirely, so a parsed message that lacks field 1
     * and one that sets it to false are identical.
     */
    private boolean changed_ = false;
    /**
     * <code>bool changed = 1;</code>
     * @return The changed.
     */
    @java.lang.Override
    public boolean getChanged() {
        return changed_;
    }

    public static final int DIFF_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString, whichever form was last needed. The volatile write
     * makes a cached conversion done by one thread visible in full to another.
     */
    @SuppressWarnings("serial")
    private volatile Object diff_ = "";
    /**
     * <code>string diff = 2;</code>
     * @return The diff.
     */
    @java.lang.Override
    public String getDiff() {
        Object ref = diff_;
        // This is the fast path once the value has been decoded. The raw form after parsing is
        // usually the UTF-8 bytes read from the wire.
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            // The decoded text is cached, so later calls skip the UTF-8 decoding.
            diff_ = s;
            return s;
        }
    }
    /**
     * <code>string diff = 2;</code>
     * @return The bytes for diff.
     */
    @java.lang.Override
    public ByteString getDiffBytes() {
        Object ref = diff_;
        if (ref instanceof String) {
            // The encoded bytes replace the String in the field, so later getDiffBytes calls and
            // serialization reuse them instead of encoding again.
            ByteString b = ByteString.copyFromUtf8((String) ref);
            diff_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int WRITTEN_PATHS_FIELD_NUMBER = 3;
    /**
     * Each element is kept as a String or a ByteString, which lets the list convert lazily.
     * writeTo reads elements with getRaw so that serializing does not force a conversion.
     */
    @SuppressWarnings("serial")
    private LazyStringArrayList writtenPaths_ = LazyStringArrayList.emptyList();
    /**
     * <code>repeated string written_paths = 3;</code>
     * @return A list containing the writtenPaths.
     */
    public ProtocolStringList getWrittenPathsList() {
        // Returns the internal list without copying. It is either the shared empty list or a list
        // the Builder froze with makeImmutable, so callers cannot modify it.
        return writtenPaths_;
    }
    /**
     * <code>repeated string written_paths = 3;</code>
     * @return The count of writtenPaths.
     */
    public int getWrittenPathsCount() {
        return writtenPaths_.size();
    }
    /**
     * <code>repeated string written_paths = 3;</code>
     * @param index The index of the element to return.
     * @return The writtenPaths at the given index.
     */
    public String getWrittenPaths(int index) {
        // Reads through the list, so an index outside 0 to count minus 1 throws
        // IndexOutOfBoundsException.
        return writtenPaths_.get(index);
    }
    /**
     * <code>repeated string written_paths = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the writtenPaths at the given index.
     */
    public ByteString getWrittenPathsBytes(int index) {
        // Returns the UTF-8 bytes of the element, converting and caching it inside the list if it
        // is held as a String.
        return writtenPaths_.getByteString(index);
    }

    /**
     * The removed_paths list uses the same lazy String/ByteString storage and accessors as
     * written_paths.
     */
    public static final int REMOVED_PATHS_FIELD_NUMBER = 4;
    @SuppressWarnings("serial")
    private LazyStringArrayList removedPaths_ = LazyStringArrayList.emptyList();
    /**
     * <code>repeated string removed_paths = 4;</code>
     * @return A list containing the removedPaths.
     */
    public ProtocolStringList getRemovedPathsList() {
        return removedPaths_;
    }
    /**
     * <code>repeated string removed_paths = 4;</code>
     * @return The count of removedPaths.
     */
    public int getRemovedPathsCount() {
        return removedPaths_.size();
    }
    /**
     * <code>repeated string removed_paths = 4;</code>
     * @param index The index of the element to return.
     * @return The removedPaths at the given index.
     */
    public String getRemovedPaths(int index) {
        return removedPaths_.get(index);
    }
    /**
     * <code>repeated string removed_paths = 4;</code>
     * @param index The index of the value to return.
     * @return The bytes of the removedPaths at the given index.
     */
    public ByteString getRemovedPathsBytes(int index) {
        return removedPaths_.getByteString(index);
    }

    /**
     * The warnings list uses the same lazy String/ByteString storage and accessors as the other
     * two lists.
     */
    public static final int WARNINGS_FIELD_NUMBER = 5;
    @SuppressWarnings("serial")
    private LazyStringArrayList warnings_ = LazyStringArrayList.emptyList();
    /**
     * <code>repeated string warnings = 5;</code>
     * @return A list containing the warnings.
     */
    public ProtocolStringList getWarningsList() {
        return warnings_;
    }
    /**
     * <code>repeated string warnings = 5;</code>
     * @return The count of warnings.
     */
    public int getWarningsCount() {
        return warnings_.size();
    }
    /**
     * <code>repeated string warnings = 5;</code>
     * @param index The index of the element to return.
     * @return The warnings at the given index.
     */
    public String getWarnings(int index) {
        return warnings_.get(index);
    }
    /**
     * <code>repeated string warnings = 5;</code>
     * @param index The index of the value to return.
     * @return The bytes of the warnings at the given index.
     */
    public ByteString getWarningsBytes(int index) {
        return warnings_.getByteString(index);
    }

    /**
     * The value -1 means not yet checked, 1 means initialized and 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        // The message has no required fields, so there is nothing to check. The first call records
        // 1 and every later call returns true at once.
        memoizedIsInitialized = 1;
        return true;
    }

    @java.lang.Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Only non-default scalars are written. For example, changed = true produces the two bytes
        // of tag 8 followed by the value 1.
        if (changed_ != false) {
            output.writeBool(1, changed_);
        }
        // isStringEmpty works on either stored form, so an empty diff is skipped without
        // converting a ByteString to text.
        if (!GeneratedMessage.isStringEmpty(diff_)) {
            GeneratedMessage.writeString(output, 2, diff_);
        }
        // Each element becomes its own tag-3 record in list order. An empty list writes nothing.
        for (int i = 0; i < writtenPaths_.size(); i++) {
            GeneratedMessage.writeString(output, 3, writtenPaths_.getRaw(i));
        }
        for (int i = 0; i < removedPaths_.size(); i++) {
            GeneratedMessage.writeString(output, 4, removedPaths_.getRaw(i));
        }
        for (int i = 0; i < warnings_.size(); i++) {
            GeneratedMessage.writeString(output, 5, warnings_.getRaw(i));
        }
        // Fields that were unknown when the message was parsed are written back after the known
        // ones, so data from other schemas passes through unchanged.
        getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
        // memoizedSize starts at -1. Caching holds because the message never changes after it is
        // built.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        size += computeSerializedSize_0();
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    private int computeSerializedSize_0() {
        int size = 0;
        if (changed_ != false) {
            // This is always 2 bytes: one tag byte and one byte for the bool.
            size += CodedOutputStream.computeBoolSize(1, changed_);
        }
        if (!GeneratedMessage.isStringEmpty(diff_)) {
            // The size is the tag byte plus the varint length plus the UTF-8 byte count, so a diff
            // of 300 bytes takes 1 + 2 + 300 = 303.
            size += GeneratedMessage.computeStringSize(2, diff_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < writtenPaths_.size(); i++) {
                // Each element contributes its varint length prefix plus its UTF-8 bytes.
                dataSize += computeStringSizeNoTag(writtenPaths_.getRaw(i));
            }
            size += dataSize;
            // Field numbers 3 to 5 give tags 26, 34 and 42, each of which fits in one varint byte,
            // so each element adds exactly one tag byte. For example, ["a", "bc"] gives dataSize
            // (1+1)+(1+2) = 5, plus 2 tag bytes, for 7.
            size += 1 * getWrittenPathsList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < removedPaths_.size(); i++) {
                dataSize += computeStringSizeNoTag(removedPaths_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getRemovedPathsList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < warnings_.size(); i++) {
                dataSize += computeStringSizeNoTag(warnings_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getWarningsList().size();
        }
        return size;
    }

    @java.lang.Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof com.galrono.kastra.grpc.v1.ApplyResult)) {
            // An object of any other type is handed to the superclass comparison instead of being
            // rejected here.
            return super.equals(obj);
        }
        com.galrono.kastra.grpc.v1.ApplyResult other = (com.galrono.kastra.grpc.v1.ApplyResult) obj;

        // Fields are compared in declaration order and the method stops at the first difference.
        // getDiff may decode and cache either message's raw bytes along the way.
        if (getChanged() != other.getChanged())
            return false;
        if (!getDiff().equals(other.getDiff()))
            return false;
        if (!getWrittenPathsList().equals(other.getWrittenPathsList()))
            return false;
        if (!getRemovedPathsList().equals(other.getRemovedPathsList()))
            return false;
        if (!getWarningsList().equals(other.getWarningsList()))
            return false;
        // Unknown fields count too, so two messages with the same known values but different
        // pass-through data are not equal.
        if (!getUnknownFields().equals(other.getUnknownFields()))
            return false;
        return true;
    }

    @java.lang.Override
    public int hashCode() {
        // The value 0 marks a hash that has not been computed yet. A real hash of exactly 0 is
        // simply recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor is mixed in so that messages of different types holding the same values
        // are unlikely to collide.
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + CHANGED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(getChanged());
        hash = (37 * hash) + DIFF_FIELD_NUMBER;
        hash = (53 * hash) + getDiff().hashCode();
        // Empty lists are left out of the hash, while changed and diff are always mixed in, even
        // at their defaults.
        if (getWrittenPathsCount() > 0) {
            hash = (37 * hash) + WRITTEN_PATHS_FIELD_NUMBER;
            hash = (53 * hash) + getWrittenPathsList().hashCode();
        }
        if (getRemovedPathsCount() > 0) {
            hash = (37 * hash) + REMOVED_PATHS_FIELD_NUMBER;
            hash = (53 * hash) + getRemovedPathsList().hashCode();
        }
        if (getWarningsCount() > 0) {
            hash = (37 * hash) + WARNINGS_FIELD_NUMBER;
            hash = (53 * hash) + getWarningsList().hashCode();
        }
        // Unknown fields go in last, which keeps hashCode consistent with equals.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER. Byte-source variants report malformed data as
     * InvalidProtocolBufferException.
     */
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(InputStream input)
            throws IOException {
        // parseWithIOException lets an I/O failure of the stream surface as a plain IOException
        // rather than wrapped inside a parse error.
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix and then exactly that many bytes as one message. This
        // allows several messages to be read one after another from a single stream.
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }
    public static com.galrono.kastra.grpc.v1.ApplyResult parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() {
        return newBuilder();
    }
    public static Builder newBuilder() {
        // toBuilder on the default instance takes the shortcut that returns an empty Builder
        // without merging.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(com.galrono.kastra.grpc.v1.ApplyResult prototype) {
        // Starts empty and merges the prototype, so only its non-default fields are copied in.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
        // Merging the default instance would copy nothing, so it gets a plain new Builder. Any
        // other message has all its non-default fields merged in.
        return this == DEFAULT_INSTANCE
            ? new Builder()
            : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
            AbstractMessage.BuilderParent parent) {
        // The parent is notified through onChanged when this nested builder is modified.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code kastra.v1.ApplyResult}
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:kastra.v1.ApplyResult)
            com.galrono.kastra.grpc.v1.ApplyResultOrBuilder {
        /**
         * Bits of bitField0_ record which fields were touched: 0x1 changed, 0x2 diff, 0x4
         * written_paths, 0x8 removed_paths, 0x10 warnings. buildPartial0 reads these bits.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return com.galrono.kastra.grpc.v1.Common.internal_static_kastra_v1_ApplyResult_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return com.galrono.kastra.grpc.v1.Common.internal_static_kastra_v1_ApplyResult_fieldAccessorTable.ensureFieldAccessorsInitialized(
                com.galrono.kastra.grpc.v1.ApplyResult.class, com.galrono.kastra.grpc.v1.ApplyResult.Builder.class);
        }

        // Construct using com.galrono.kastra.grpc.v1.ApplyResult.newBuilder()
        private Builder() {
        }

        private Builder(
                AbstractMessage.BuilderParent parent) {
            super(parent);
        }

        @java.lang.Override
        public Builder clear() {
            super.clear();
            // Resetting the mask means a buildPartial right after clear copies nothing, and the
            // result keeps all its defaults.
            bitField0_ = 0;
            changed_ = false;
            diff_ = "";
            // Each list goes back to the shared empty list rather than being cleared in place. A
            // message built earlier that shares the old list therefore keeps its contents.
            writtenPaths_ = LazyStringArrayList.emptyList();
            removedPaths_ = LazyStringArrayList.emptyList();
            warnings_ = LazyStringArrayList.emptyList();
            return this;
        }

        @java.lang.Override
        public Descriptors.Descriptor getDescriptorForType() {
            return com.galrono.kastra.grpc.v1.Common.internal_static_kastra_v1_ApplyResult_descriptor;
        }

        @java.lang.Override
        public com.galrono.kastra.grpc.v1.ApplyResult getDefaultInstanceForType() {
            return com.galrono.kastra.grpc.v1.ApplyResult.getDefaultInstance();
        }

        @java.lang.Override
        public com.galrono.kastra.grpc.v1.ApplyResult build() {
            com.galrono.kastra.grpc.v1.ApplyResult result = buildPartial();
            // result.isInitialized always returns true for this type, so this check never throws
            // here.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @java.lang.Override
        public com.galrono.kastra.grpc.v1.ApplyResult buildPartial() {
            com.galrono.kastra.grpc.v1.ApplyResult result = new com.galrono.kastra.grpc.v1.ApplyResult(this);
            // With no bits set the copy step is skipped, and the result keeps its
            // field-initializer defaults.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        private void buildPartial0(com.galrono.kastra.grpc.v1.ApplyResult result) {
            int from_bitField0_ = bitField0_;
            // Only flagged fields are copied. An unset diff stays as the result's initializer
            // value.
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.changed_ = changed_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.diff_ = diff_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                // Freezing the list before sharing it means the built message and the builder can
                // hold the same object. The builder's next write sees isModifiable false and
                // copies the list first, so the message is never affected.
                writtenPaths_.makeImmutable();
                result.writtenPaths_ = writtenPaths_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                removedPaths_.makeImmutable();
                result.removedPaths_ = removedPaths_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                warnings_.makeImmutable();
                result.warnings_ = warnings_;
            }
        }

        @java.lang.Override
        public Builder mergeFrom(Message other) {
            // A message of the same type takes the direct field-by-field path. Any other message
            // goes through the superclass's descriptor-based merge.
            if (other instanceof com.galrono.kastra.grpc.v1.ApplyResult) {
                return mergeFrom((com.galrono.kastra.grpc.v1.ApplyResult) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(com.galrono.kastra.grpc.v1.ApplyResult other) {
            // Merging the default instance changes nothing, so the method returns before calling
            // onChanged.
            if (other == com.galrono.kastra.grpc.v1.ApplyResult.getDefaultInstance())
                return this;
            // Only non-default values overwrite. Merging a message whose changed is false never
            // resets a true already set here.
            if (other.getChanged() != false) {
                setChanged(other.getChanged());
            }
            if (!other.getDiff().isEmpty()) {
                // Copies the raw object, String or ByteString, so no UTF-8 conversion happens
                // during the merge.
                diff_ = other.diff_;
                bitField0_ |= 0x00000002;
                onChanged();
            }
            if (!other.writtenPaths_.isEmpty()) {
                if (writtenPaths_.isEmpty()) {
                    // An empty target adopts the other message's frozen list without copying it.
                    // Any later addition goes through ensureWrittenPathsIsMutable, which copies
                    // the list first.
                    writtenPaths_ = other.writtenPaths_;
                    bitField0_ |= 0x00000004;
                } else {
                    ensureWrittenPathsIsMutable();
                    // Repeated fields concatenate: ["a"] merged with ["b", "c"] becomes ["a", "b",
                    // "c"], and duplicates are kept.
                    writtenPaths_.addAll(other.writtenPaths_);
                }
                onChanged();
            }
            if (!other.removedPaths_.isEmpty()) {
                if (removedPaths_.isEmpty()) {
                    removedPaths_ = other.removedPaths_;
                    bitField0_ |= 0x00000008;
                } else {
                    ensureRemovedPathsIsMutable();
                    removedPaths_.addAll(other.removedPaths_);
                }
                onChanged();
            }
            if (!other.warnings_.isEmpty()) {
                if (warnings_.isEmpty()) {
                    warnings_ = other.warnings_;
                    bitField0_ |= 0x00000010;
                } else {
                    ensureWarningsIsMutable();
                    warnings_.addAll(other.warnings_);
                }
                onChanged();
            }
            // Unknown fields from the other message are merged as well, so pass-through data
            // survives the merge.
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
                throws IOException {
            // A null registry is rejected before any input is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input. Every other tag equals field number
                    // times 8 plus the wire type, so 8 is field 1 as a varint and 18 is field 2 as
                    // length-delimited.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            // A later occurrence of field 1 overwrites an earlier one, so the last
                            // value read wins.
                            changed_ = input.readBool();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        case 18: {
                            // Input that is not valid UTF-8 is rejected with
                            // InvalidProtocolBufferException instead of being stored.
                            diff_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        // 26 is field 3 as length-delimited (3 times 8 plus 2). Each occurrence
                        // appends one element, in the order read.
                        case 26: {
                            // ensureWrittenPathsIsMutable also sets bit 0x4, so no separate mask
                            // update is needed in this case.
                            ensureWrittenPathsIsMutable();
                            writtenPaths_.add(input.readStringRequireUtf8());
                            break;
                        } // case 26
                        // 34 is field 4 as length-delimited (4 times 8 plus 2).
                        case 34: {
                            ensureRemovedPathsIsMutable();
                            removedPaths_.add(input.readStringRequireUtf8());
                            break;
                        } // case 34
                        // 42 is field 5 as length-delimited (5 times 8 plus 2).
                        case 42: {
                            ensureWarningsIsMutable();
                            warnings_.add(input.readStringRequireUtf8());
                            break;
                        } // case 42
                        default: {
                            // Tags that no case matches, including known fields sent with an
                            // unexpected wire type, are kept as unknown fields. A false return
                            // means an end-group tag was read, which ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // Unwraps parse errors that merely wrap an I/O failure so they surface as the
                // original IOException.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails part-way, so any parent builder is still notified
                // of the fields that were read.
                onChanged();
            } // finally
            return this;
        }

        /**
         * This mask belongs to the builder only, and buildPartial0 consults it to decide what to
         * copy.
         */
        private int bitField0_;

        private boolean changed_;
        /**
         * <code>bool changed = 1;</code>
         * @return The changed.
         */
        @java.lang.Override
        public boolean getChanged() {
            return changed_;
        }
        /**
         * <code>bool changed = 1;</code>
         * @param value The changed to set.
         * @return This builder for chaining.
         */
        public Builder setChanged(boolean value) {

            // Setting false still sets the bit. The value is copied on build even though it equals
            // the default.
            changed_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <code>bool changed = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearChanged() {
            // Clears both the bit and the value, so a later build leaves changed at its default.
            bitField0_ = (bitField0_ & ~0x00000001);

            changed_ = false;
            onChanged();
            return this;
        }

        /**
         * Stored as a String or a ByteString, with the same lazy conversion as the message field.
         */
        private Object diff_ = "";
        /**
         * <code>string diff = 2;</code>
         * @return The diff.
         */
        public String getDiff() {
            Object ref = diff_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                diff_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string diff = 2;</code>
         * @return The bytes for diff.
         */
        public ByteString getDiffBytes() {
            Object ref = diff_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                diff_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string diff = 2;</code>
         * @param value The diff to set.
         * @return This builder for chaining.
         */
        public Builder setDiff(
                String value) {
            // Protobuf strings cannot be null, so null is rejected before any state changes.
            if (value == null) {
                throw new NullPointerException();
            }
            diff_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <code>string diff = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearDiff() {
            // Restores the default instance's value and clears bit 0x2, so build leaves the
            // result's diff at its initializer.
            diff_ = getDefaultInstance().getDiff();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }
        /**
         * <code>string diff = 2;</code>
         * @param value The bytes for diff to set.
         * @return This builder for chaining.
         */
        public Builder setDiffBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes that are not valid UTF-8 are rejected before they are stored. The field then
            // always holds text that getDiff can decode.
            checkByteStringIsUtf8(value);
            diff_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        private LazyStringArrayList writtenPaths_ = LazyStringArrayList.emptyList();
        /**
         * Copy-on-write: a list that is frozen or shared with a built message is replaced by a
         * private copy before any mutation.
         */
        private void ensureWrittenPathsIsMutable() {
            if (!writtenPaths_.isModifiable()) {
                writtenPaths_ = new LazyStringArrayList(writtenPaths_);
            }
            // The bit is set even when the list was already modifiable, so a list edited in any
            // way is always handed to the next build.
            bitField0_ |= 0x00000004;
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @return A list containing the writtenPaths.
         */
        public ProtocolStringList getWrittenPathsList() {
            // Freezes the list before returning it, so the caller's view cannot change. The next
            // builder write then copies the list instead of modifying it.
            writtenPaths_.makeImmutable();
            return writtenPaths_;
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @return The count of writtenPaths.
         */
        public int getWrittenPathsCount() {
            return writtenPaths_.size();
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @param index The index of the element to return.
         * @return The writtenPaths at the given index.
         */
        public String getWrittenPaths(int index) {
            return writtenPaths_.get(index);
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @param index The index of the value to return.
         * @return The bytes of the writtenPaths at the given index.
         */
        public ByteString getWrittenPathsBytes(int index) {
            return writtenPaths_.getByteString(index);
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @param index The index to set the value at.
         * @param value The writtenPaths to set.
         * @return This builder for chaining.
         */
        public Builder setWrittenPaths(
                int index,
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureWrittenPathsIsMutable();
            // The null check and the mutable copy come first. An index outside the current size
            // then throws IndexOutOfBoundsException from the list.
            writtenPaths_.set(index, value);
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @param value The writtenPaths to add.
         * @return This builder for chaining.
         */
        public Builder addWrittenPaths(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureWrittenPathsIsMutable();
            writtenPaths_.add(value);
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @param values The writtenPaths to add.
         * @return This builder for chaining.
         */
        public Builder addAllWrittenPaths(
                Iterable<String> values) {
            ensureWrittenPathsIsMutable();
            // Appends each element of values in iteration order to the now-mutable list.
            AbstractMessageLite.Builder.addAll(
                    values, writtenPaths_);
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearWrittenPaths() {
            // Assigns the shared empty list instead of clearing in place, leaving any built
            // message that shares the old list intact.
            writtenPaths_ = LazyStringArrayList.emptyList();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string written_paths = 3;</code>
         * @param value The bytes of the writtenPaths to add.
         * @return This builder for chaining.
         */
        public Builder addWrittenPathsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validation happens before the copy-on-write step, so rejected bytes leave the list
            // and the mask unchanged.
            checkByteStringIsUtf8(value);
            ensureWrittenPathsIsMutable();
            writtenPaths_.add(value);
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        private LazyStringArrayList removedPaths_ = LazyStringArrayList.emptyList();
        /**
         * Same copy-on-write rule as ensureWrittenPathsIsMutable, tracked with bit 0x8.
         */
        private void ensureRemovedPathsIsMutable() {
            if (!removedPaths_.isModifiable()) {
                removedPaths_ = new LazyStringArrayList(removedPaths_);
            }
            bitField0_ |= 0x00000008;
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @return A list containing the removedPaths.
         */
        public ProtocolStringList getRemovedPathsList() {
            // Freezing here has the same effect as in getWrittenPathsList: the returned view stays
            // fixed.
            removedPaths_.makeImmutable();
            return removedPaths_;
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @return The count of removedPaths.
         */
        public int getRemovedPathsCount() {
            return removedPaths_.size();
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @param index The index of the element to return.
         * @return The removedPaths at the given index.
         */
        public String getRemovedPaths(int index) {
            return removedPaths_.get(index);
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @param index The index of the value to return.
         * @return The bytes of the removedPaths at the given index.
         */
        public ByteString getRemovedPathsBytes(int index) {
            return removedPaths_.getByteString(index);
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @param index The index to set the value at.
         * @param value The removedPaths to set.
         * @return This builder for chaining.
         */
        public Builder setRemovedPaths(
                int index,
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureRemovedPathsIsMutable();
            removedPaths_.set(index, value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @param value The removedPaths to add.
         * @return This builder for chaining.
         */
        public Builder addRemovedPaths(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureRemovedPathsIsMutable();
            removedPaths_.add(value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @param values The removedPaths to add.
         * @return This builder for chaining.
         */
        public Builder addAllRemovedPaths(
                Iterable<String> values) {
            ensureRemovedPathsIsMutable();
            AbstractMessageLite.Builder.addAll(
                    values, removedPaths_);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearRemovedPaths() {
            // Uses the shared empty list for the same reason as clearWrittenPaths.
            removedPaths_ = LazyStringArrayList.emptyList();
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string removed_paths = 4;</code>
         * @param value The bytes of the removedPaths to add.
         * @return This builder for chaining.
         */
        public Builder addRemovedPathsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            ensureRemovedPathsIsMutable();
            removedPaths_.add(value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        private LazyStringArrayList warnings_ = LazyStringArrayList.emptyList();
        /**
         * Same copy-on-write rule as the other lists, tracked with bit 0x10.
         */
        private void ensureWarningsIsMutable() {
            if (!warnings_.isModifiable()) {
                warnings_ = new LazyStringArrayList(warnings_);
            }
            bitField0_ |= 0x00000010;
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @return A list containing the warnings.
         */
        public ProtocolStringList getWarningsList() {
            warnings_.makeImmutable();
            return warnings_;
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @return The count of warnings.
         */
        public int getWarningsCount() {
            return warnings_.size();
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @param index The index of the element to return.
         * @return The warnings at the given index.
         */
        public String getWarnings(int index) {
            return warnings_.get(index);
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @param index The index of the value to return.
         * @return The bytes of the warnings at the given index.
         */
        public ByteString getWarningsBytes(int index) {
            return warnings_.getByteString(index);
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @param index The index to set the value at.
         * @param value The warnings to set.
         * @return This builder for chaining.
         */
        public Builder setWarnings(
                int index,
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureWarningsIsMutable();
            warnings_.set(index, value);
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @param value The warnings to add.
         * @return This builder for chaining.
         */
        public Builder addWarnings(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureWarningsIsMutable();
            warnings_.add(value);
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @param values The warnings to add.
         * @return This builder for chaining.
         */
        public Builder addAllWarnings(
                Iterable<String> values) {
            ensureWarningsIsMutable();
            AbstractMessageLite.Builder.addAll(
                    values, warnings_);
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearWarnings() {
            // Uses the shared empty list, so an earlier built message keeps its warnings.
            warnings_ = LazyStringArrayList.emptyList();
            bitField0_ = (bitField0_ & ~0x00000010);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string warnings = 5;</code>
         * @param value The bytes of the warnings to add.
         * @return This builder for chaining.
         */
        public Builder addWarningsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            ensureWarningsIsMutable();
            warnings_.add(value);
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        // @@protoc_insertion_point(builder_scope:kastra.v1.ApplyResult)
    }

    // @@protoc_insertion_point(class_scope:kastra.v1.ApplyResult)
    private static final com.galrono.kastra.grpc.v1.ApplyResult DEFAULT_INSTANCE;
    static {
        // Made with the private constructor, so all fields hold their defaults. newBuilder,
        // mergeFrom and toBuilder compare against this object by identity.
        DEFAULT_INSTANCE = new com.galrono.kastra.grpc.v1.ApplyResult();
    }

    public static com.galrono.kastra.grpc.v1.ApplyResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The single parser behind every parseFrom variant. It fills a fresh Builder and returns
     * buildPartial, with no initialization check.
     */
    private static final Parser<ApplyResult> PARSER = new AbstractParser<ApplyResult>() {
        @java.lang.Override
        public ApplyResult parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the message read so far is attached to the exception for
                // callers that want the partial data.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // Reported as an InvalidProtocolBufferException, so callers handle a single
                // exception type, again with the partial message attached.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Any other I/O failure is wrapped in the same way, so parsePartialFrom only ever
                // throws InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial is used because the message has no required fields to enforce.
            return builder.buildPartial();
        }
    };

    public static Parser<ApplyResult> parser() {
        return PARSER;
    }

    @java.lang.Override
    public Parser<ApplyResult> getParserForType() {
        return PARSER;
    }

    @java.lang.Override
    public com.galrono.kastra.grpc.v1.ApplyResult getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
