/*
 * Holds an immutable settings record of thirty fields as a protobuf message, with a mutable
 * Builder that collects values before build() takes a snapshot of them. Values enter through
 * Builder setters and merges, or through PARSER, which runs Builder.mergeFrom over a
 * CodedInputStream and then calls buildPartial. Values leave through writeTo and
 * getSerializedSize, which emit non-default implicit fields, present optional fields and every
 * repeated element, in ascending field-number order, with unknown fields last. String fields hold
 * either a String or a ByteString and are converted lazily, with the converted form cached back
 * into the field. The Builder's bitField0_ keeps one bit per field marking which values to copy,
 * while the message's bitField0_ keeps only the presence bits of the two optional fields, and
 * buildPartial0 maps one layout onto the other.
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code kastra.v1.PhpSettings}
 */
public final class PhpSettings extends
        GeneratedMessage implements
// @@protoc_insertion_point(message_implements:kastra.v1.PhpSettings)
        PhpSettingsOrBuilder {
    /**
     * Pins the Java serialization identifier, so adding or reordering members does not change it.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the two optional fields only: 0x1 marks opcache_validate_timestamps and
     * 0x2 marks opcache_revalidate_freq. Builder.buildPartial0 sets them once and nothing changes
     * them afterwards; implicit fields need no bit because their default value already means
     * absent.
     */
    private int bitField0_;

    static {
        // Runs at class load, before DEFAULT_INSTANCE is built, and checks that the protobuf
        // runtime on the classpath accepts the major, minor and patch level given here; if the
        // check throws, class initialization fails and no PhpSettings can be used.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 36,
                /* patch= */ 2,
                /* suffix= */"",
                "PhpSettings");
    }

    // Use PhpSettings.newBuilder() to construct.
    private PhpSettings(GeneratedMessage.Builder<?> builder) {
        // Only Builder.buildPartial calls this. The field initializers run right after the super
        // call, so every field starts at its default and buildPartial0 then overwrites just the
        // fields the builder has flagged.
        super(builder);
    }

    /**
     * Used once, to build DEFAULT_INSTANCE. zusatz_ has no initializer, so it must be assigned
     * here; otherwise the default instance would hold null and getZusatzCount or writeTo would
     * throw.
     */
    private PhpSettings() {
        version_ = "";
        memoryLimit_ = "";
        uploadMaxFilesize_ = "";
        postMaxSize_ = "";
        timezone_ = "";
        pm_ = "";
        openBasedirExtra_ = LazyStringArrayList.emptyList();
        errorReporting_ = "";
        defaultCharset_ = "";
        sessionCookieSamesite_ = "";
        zusatz_ = java.util.Collections.emptyList();
    }

    /**
     * The descriptor is owned by State and shared by every instance; hashCode mixes its hash into
     * every result, so messages of another type with equal field values still hash differently.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_PhpSettings_descriptor;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_PhpSettings_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The reflective accessor table is bound to this class and its Builder on first use and
        // reused afterwards; reflection-based calls such as getField or setField on the base class
        // go through it.
        return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_PhpSettings_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        PhpSettings.class, PhpSettings.Builder.class);
    }

    /**
     * Field 1 is length-delimited (wire type 2), so its tag is 1 * 8 + 2 = 10, the value matched
     * by case 10 in Builder.mergeFrom.
     */
    public static final int VERSION_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a UTF-8 ByteString. volatile makes the form cached by the getters
     * visible to other threads; if two threads convert at once, both store equal values, so the
     * race only repeats work.
     */
    @SuppressWarnings("serial")
    private volatile Object version_ = "";

    /**
     * <code>string version = 1;</code>
     *
     * @return The version.
     */
    @Override
    public String getVersion() {
        // When the field still holds bytes, decodes them once and stores the String back, so later
        // calls and equals or hashCode skip the decode; this writes to a built message, but the
        // text it represents never changes.
        Object ref = version_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            version_ = s;
            return s;
        }
    }

    /**
     * <code>string version = 1;</code>
     *
     * @return The bytes for version.
     */
    @Override
    public ByteString getVersionBytes() {
        // The reverse cache: encodes a String once and keeps the ByteString, so the field's stored
        // form follows whichever getter ran last while the text stays the same.
        Object ref = version_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            version_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 2 is length-delimited: tag 2 * 8 + 2 = 18.
     */
    public static final int MEMORY_LIMIT_FIELD_NUMBER = 2;
    /**
     * After parsing, this holds a String, because Builder.mergeFrom stores the result of
     * readStringRequireUtf8; it holds a ByteString only when the builder got setMemoryLimitBytes
     * or getMemoryLimitBytes ran first.
     */
    @SuppressWarnings("serial")
    private volatile Object memoryLimit_ = "";

    /**
     * <code>string memory_limit = 2;</code>
     *
     * @return The memoryLimit.
     */
    @Override
    public String getMemoryLimit() {
        // Same decode-and-cache path as getVersion; an empty field returns "", never null, because
        // every path that stores a value rejects null.
        Object ref = memoryLimit_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            memoryLimit_ = s;
            return s;
        }
    }

    /**
     * <code>string memory_limit = 2;</code>
     *
     * @return The bytes for memoryLimit.
     */
    @Override
    public ByteString getMemoryLimitBytes() {
        // writeTo and computeSerializedSize_0 pass the raw field to GeneratedMessage helpers that
        // accept either form, so serializing does not call this method and does not flip the
        // cached form.
        Object ref = memoryLimit_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            memoryLimit_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 3 is a varint (wire type 0): tag 3 * 8 + 0 = 24.
     */
    public static final int MAX_EXECUTION_TIME_FIELD_NUMBER = 3;
    /**
     * Implicit presence: 0 is both the default and "not set", so an explicit 0 is never written
     * and a receiver cannot tell it from an absent value.
     */
    private int maxExecutionTime_ = 0;

    /**
     * <code>int32 max_execution_time = 3;</code>
     *
     * @return The maxExecutionTime.
     */
    @Override
    public int getMaxExecutionTime() {
        return maxExecutionTime_;
    }

    /**
     * Field 4 is length-delimited: tag 4 * 8 + 2 = 34.
     */
    public static final int UPLOAD_MAX_FILESIZE_FIELD_NUMBER = 4;
    /**
     * Same dual String/ByteString storage as version_; writeTo skips it while it is empty.
     */
    @SuppressWarnings("serial")
    private volatile Object uploadMaxFilesize_ = "";

    /**
     * <code>string upload_max_filesize = 4;</code>
     *
     * @return The uploadMaxFilesize.
     */
    @Override
    public String getUploadMaxFilesize() {
        Object ref = uploadMaxFilesize_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            uploadMaxFilesize_ = s;
            return s;
        }
    }

    /**
     * <code>string upload_max_filesize = 4;</code>
     *
     * @return The bytes for uploadMaxFilesize.
     */
    @Override
    public ByteString getUploadMaxFilesizeBytes() {
        Object ref = uploadMaxFilesize_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            uploadMaxFilesize_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 5 is length-delimited: tag 5 * 8 + 2 = 42.
     */
    public static final int POST_MAX_SIZE_FIELD_NUMBER = 5;
    /**
     * Same dual storage; an empty value is neither written nor copied by Builder.mergeFrom, so a
     * merge cannot reset a non-empty value to empty.
     */
    @SuppressWarnings("serial")
    private volatile Object postMaxSize_ = "";

    /**
     * <code>string post_max_size = 5;</code>
     *
     * @return The postMaxSize.
     */
    @Override
    public String getPostMaxSize() {
        Object ref = postMaxSize_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            postMaxSize_ = s;
            return s;
        }
    }

    /**
     * <code>string post_max_size = 5;</code>
     *
     * @return The bytes for postMaxSize.
     */
    @Override
    public ByteString getPostMaxSizeBytes() {
        Object ref = postMaxSize_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            postMaxSize_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 6 is a varint bool: tag 6 * 8 + 0 = 48; a true value costs two bytes on the wire, tag
     * plus one value byte.
     */
    public static final int DISPLAY_ERRORS_FIELD_NUMBER = 6;
    /**
     * false is the default and is never written, so only true travels on the wire.
     */
    private boolean displayErrors_ = false;

    /**
     * <code>bool display_errors = 6;</code>
     *
     * @return The displayErrors.
     */
    @Override
    public boolean getDisplayErrors() {
        return displayErrors_;
    }

    /**
     * Field 7 is length-delimited: tag 7 * 8 + 2 = 58.
     */
    public static final int TIMEZONE_FIELD_NUMBER = 7;
    /**
     * Same dual storage as the other string fields.
     */
    @SuppressWarnings("serial")
    private volatile Object timezone_ = "";

    /**
     * <code>string timezone = 7;</code>
     *
     * @return The timezone.
     */
    @Override
    public String getTimezone() {
        Object ref = timezone_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            timezone_ = s;
            return s;
        }
    }

    /**
     * <code>string timezone = 7;</code>
     *
     * @return The bytes for timezone.
     */
    @Override
    public ByteString getTimezoneBytes() {
        Object ref = timezone_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            timezone_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * No field here uses number 8; a field 8 arriving on the wire falls to the default branch of
     * Builder.mergeFrom and is kept among the unknown fields. Field 9 is length-delimited: tag 9 *
     * 8 + 2 = 74.
     */
    public static final int PM_FIELD_NUMBER = 9;
    /**
     * Same dual String/ByteString storage; the value is not checked beyond UTF-8 validity.
     */
    @SuppressWarnings("serial")
    private volatile Object pm_ = "";

    /**
     * <code>string pm = 9;</code>
     *
     * @return The pm.
     */
    @Override
    public String getPm() {
        Object ref = pm_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            pm_ = s;
            return s;
        }
    }

    /**
     * <code>string pm = 9;</code>
     *
     * @return The bytes for pm.
     */
    @Override
    public ByteString getPmBytes() {
        Object ref = pm_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            pm_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 10 is a varint: tag 10 * 8 + 0 = 80.
     */
    public static final int PM_MAX_CHILDREN_FIELD_NUMBER = 10;
    /**
     * Negative values are accepted and, as int32 varints, take ten bytes on the wire plus the tag.
     */
    private int pmMaxChildren_ = 0;

    /**
     * <code>int32 pm_max_children = 10;</code>
     *
     * @return The pmMaxChildren.
     */
    @Override
    public int getPmMaxChildren() {
        return pmMaxChildren_;
    }

    /**
     * Field 11 is a varint: tag 88.
     */
    public static final int PM_START_SERVERS_FIELD_NUMBER = 11;
    private int pmStartServers_ = 0;

    /**
     * <code>int32 pm_start_servers = 11;</code>
     *
     * @return The pmStartServers.
     */
    @Override
    public int getPmStartServers() {
        return pmStartServers_;
    }

    /**
     * Field 12 is a varint: tag 96.
     */
    public static final int PM_MIN_SPARE_SERVERS_FIELD_NUMBER = 12;
    private int pmMinSpareServers_ = 0;

    /**
     * <code>int32 pm_min_spare_servers = 12;</code>
     *
     * @return The pmMinSpareServers.
     */
    @Override
    public int getPmMinSpareServers() {
        return pmMinSpareServers_;
    }

    /**
     * Field 13 is a varint: tag 104.
     */
    public static final int PM_MAX_SPARE_SERVERS_FIELD_NUMBER = 13;
    private int pmMaxSpareServers_ = 0;

    /**
     * <code>int32 pm_max_spare_servers = 13;</code>
     *
     * @return The pmMaxSpareServers.
     */
    @Override
    public int getPmMaxSpareServers() {
        return pmMaxSpareServers_;
    }

    /**
     * Field 14 is length-delimited and repeated: tag 14 * 8 + 2 = 114, written once per element
     * because string lists cannot be packed.
     */
    public static final int OPEN_BASEDIR_EXTRA_FIELD_NUMBER = 14;
    /**
     * Shared with the Builder that produced it: buildPartial0 calls makeImmutable before handing
     * the list over, so neither side can change it later; the default instance holds the shared
     * empty list.
     */
    @SuppressWarnings("serial")
    private LazyStringArrayList openBasedirExtra_ = LazyStringArrayList.emptyList();

    /**
     * <code>repeated string open_basedir_extra = 14;</code>
     *
     * @return A list containing the openBasedirExtra.
     */
    public ProtocolStringList
    getOpenBasedirExtraList() {
        // Returns the internal list itself, not a copy; because it was frozen before it was handed
        // over, callers get an exception rather than a silent change if they try to modify it.
        return openBasedirExtra_;
    }

    /**
     * <code>repeated string open_basedir_extra = 14;</code>
     *
     * @return The count of openBasedirExtra.
     */
    public int getOpenBasedirExtraCount() {
        // Zero for the default instance; writeTo and hashCode also skip the field when the count
        // is zero.
        return openBasedirExtra_.size();
    }

    /**
     * <code>repeated string open_basedir_extra = 14;</code>
     *
     * @param index The index of the element to return.
     * @return The openBasedirExtra at the given index.
     */
    public String getOpenBasedirExtra(int index) {
        // An index outside 0 to count - 1 throws IndexOutOfBoundsException from the list; an
        // element stored as bytes is decoded here.
        return openBasedirExtra_.get(index);
    }

    /**
     * <code>repeated string open_basedir_extra = 14;</code>
     *
     * @param index The index of the value to return.
     * @return The bytes of the openBasedirExtra at the given index.
     */
    public ByteString
    getOpenBasedirExtraBytes(int index) {
        // Returns an element as UTF-8 bytes, encoding it if it is currently stored as a String.
        return openBasedirExtra_.getByteString(index);
    }

    /**
     * Field 15 is a varint: tag 120, the last varint tag here that still fits in one byte.
     */
    public static final int MAX_INPUT_TIME_FIELD_NUMBER = 15;
    private int maxInputTime_ = 0;

    /**
     * <code>int32 max_input_time = 15;</code>
     *
     * @return The maxInputTime.
     */
    @Override
    public int getMaxInputTime() {
        return maxInputTime_;
    }

    /**
     * Field 16 is a varint: tag 16 * 8 = 128, which needs two varint bytes, so every field from
     * here on costs one extra tag byte.
     */
    public static final int MAX_INPUT_VARS_FIELD_NUMBER = 16;
    private int maxInputVars_ = 0;

    /**
     * <code>int32 max_input_vars = 16;</code>
     *
     * @return The maxInputVars.
     */
    @Override
    public int getMaxInputVars() {
        return maxInputVars_;
    }

    /**
     * Field 17 is a varint: tag 136.
     */
    public static final int MAX_FILE_UPLOADS_FIELD_NUMBER = 17;
    private int maxFileUploads_ = 0;

    /**
     * <code>int32 max_file_uploads = 17;</code>
     *
     * @return The maxFileUploads.
     */
    @Override
    public int getMaxFileUploads() {
        return maxFileUploads_;
    }

    /**
     * Field 18 is length-delimited: tag 18 * 8 + 2 = 146.
     */
    public static final int ERROR_REPORTING_FIELD_NUMBER = 18;
    /**
     * Same dual storage as the other string fields.
     */
    @SuppressWarnings("serial")
    private volatile Object errorReporting_ = "";

    /**
     * <code>string error_reporting = 18;</code>
     *
     * @return The errorReporting.
     */
    @Override
    public String getErrorReporting() {
        Object ref = errorReporting_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            errorReporting_ = s;
            return s;
        }
    }

    /**
     * <code>string error_reporting = 18;</code>
     *
     * @return The bytes for errorReporting.
     */
    @Override
    public ByteString getErrorReportingBytes() {
        Object ref = errorReporting_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            errorReporting_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 19 is length-delimited: tag 154.
     */
    public static final int DEFAULT_CHARSET_FIELD_NUMBER = 19;
    /**
     * Same dual storage as the other string fields.
     */
    @SuppressWarnings("serial")
    private volatile Object defaultCharset_ = "";

    /**
     * <code>string default_charset = 19;</code>
     *
     * @return The defaultCharset.
     */
    @Override
    public String getDefaultCharset() {
        Object ref = defaultCharset_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            defaultCharset_ = s;
            return s;
        }
    }

    /**
     * <code>string default_charset = 19;</code>
     *
     * @return The bytes for defaultCharset.
     */
    @Override
    public ByteString getDefaultCharsetBytes() {
        Object ref = defaultCharset_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            defaultCharset_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 20 is a varint bool: tag 160.
     */
    public static final int PROZESSSTART_ERLAUBT_FIELD_NUMBER = 20;
    private boolean prozessstartErlaubt_ = false;

    /**
     * <code>bool prozessstart_erlaubt = 20;</code>
     *
     * @return The prozessstartErlaubt.
     */
    @Override
    public boolean getProzessstartErlaubt() {
        return prozessstartErlaubt_;
    }

    /**
     * Field 21 is a varint bool: tag 168.
     */
    public static final int SESSION_COOKIE_SECURE_FIELD_NUMBER = 21;
    private boolean sessionCookieSecure_ = false;

    /**
     * <code>bool session_cookie_secure = 21;</code>
     *
     * @return The sessionCookieSecure.
     */
    @Override
    public boolean getSessionCookieSecure() {
        return sessionCookieSecure_;
    }

    /**
     * Field 22 is a varint bool: tag 176.
     */
    public static final int SESSION_COOKIE_HTTPONLY_FIELD_NUMBER = 22;
    private boolean sessionCookieHttponly_ = false;

    /**
     * <code>bool session_cookie_httponly = 22;</code>
     *
     * @return The sessionCookieHttponly.
     */
    @Override
    public boolean getSessionCookieHttponly() {
        return sessionCookieHttponly_;
    }

    /**
     * Field 23 is length-delimited: tag 23 * 8 + 2 = 186.
     */
    public static final int SESSION_COOKIE_SAMESITE_FIELD_NUMBER = 23;
    /**
     * Same dual storage as the other string fields.
     */
    @SuppressWarnings("serial")
    private volatile Object sessionCookieSamesite_ = "";

    /**
     * <code>string session_cookie_samesite = 23;</code>
     *
     * @return The sessionCookieSamesite.
     */
    @Override
    public String getSessionCookieSamesite() {
        Object ref = sessionCookieSamesite_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            sessionCookieSamesite_ = s;
            return s;
        }
    }

    /**
     * <code>string session_cookie_samesite = 23;</code>
     *
     * @return The bytes for sessionCookieSamesite.
     */
    @Override
    public ByteString getSessionCookieSamesiteBytes() {
        Object ref = sessionCookieSamesite_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            sessionCookieSamesite_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field 24 is a varint bool: tag 192.
     */
    public static final int SESSION_USE_STRICT_MODE_FIELD_NUMBER = 24;
    private boolean sessionUseStrictMode_ = false;

    /**
     * <code>bool session_use_strict_mode = 24;</code>
     *
     * @return The sessionUseStrictMode.
     */
    @Override
    public boolean getSessionUseStrictMode() {
        return sessionUseStrictMode_;
    }

    /**
     * Field 25 is a varint bool: tag 200.
     */
    public static final int OPCACHE_VALIDATE_TIMESTAMPS_FIELD_NUMBER = 25;
    /**
     * Optional with explicit presence: the value alone cannot tell unset from false, so presence
     * is kept in bit 0x1 of bitField0_ and this field reads false while unset.
     */
    private boolean opcacheValidateTimestamps_ = false;

    /**
     * <code>optional bool opcache_validate_timestamps = 25;</code>
     *
     * @return Whether the opcacheValidateTimestamps field is set.
     */
    @Override
    public boolean hasOpcacheValidateTimestamps() {
        // True only when the builder had the value set or parsed, even if the value is false.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional bool opcache_validate_timestamps = 25;</code>
     *
     * @return The opcacheValidateTimestamps.
     */
    @Override
    public boolean getOpcacheValidateTimestamps() {
        // Returns false while unset; callers that need to tell the two cases apart must check
        // hasOpcacheValidateTimestamps first.
        return opcacheValidateTimestamps_;
    }

    /**
     * Field 26 is a varint: tag 208.
     */
    public static final int OPCACHE_REVALIDATE_FREQ_FIELD_NUMBER = 26;
    /**
     * Reads 0 while unset; presence lives in bit 0x2 of bitField0_.
     */
    private int opcacheRevalidateFreq_ = 0;

    /**
     * <code>optional int32 opcache_revalidate_freq = 26;</code>
     *
     * @return Whether the opcacheRevalidateFreq field is set.
     */
    @Override
    public boolean hasOpcacheRevalidateFreq() {
        // True for an explicit 0 as well, which is what lets an explicit 0 be written and
        // compared, unlike the implicit int fields.
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <pre>
     * opcache.revalidate_freq
     * </pre>
     *
     * <code>optional int32 opcache_revalidate_freq = 26;</code>
     *
     * @return The opcacheRevalidateFreq.
     */
    @Override
    public int getOpcacheRevalidateFreq() {
        return opcacheRevalidateFreq_;
    }

    /**
     * Field 27 is a varint: tag 216.
     */
    public static final int PM_MAX_REQUESTS_FIELD_NUMBER = 27;
    private int pmMaxRequests_ = 0;

    /**
     * <code>int32 pm_max_requests = 27;</code>
     *
     * @return The pmMaxRequests.
     */
    @Override
    public int getPmMaxRequests() {
        return pmMaxRequests_;
    }

    /**
     * Field 28 is a varint: tag 224.
     */
    public static final int PM_PROCESS_IDLE_TIMEOUT_FIELD_NUMBER = 28;
    private int pmProcessIdleTimeout_ = 0;

    /**
     * <code>int32 pm_process_idle_timeout = 28;</code>
     *
     * @return The pmProcessIdleTimeout.
     */
    @Override
    public int getPmProcessIdleTimeout() {
        return pmProcessIdleTimeout_;
    }

    /**
     * Field 29 is a varint: tag 232.
     */
    public static final int REQUEST_TERMINATE_TIMEOUT_FIELD_NUMBER = 29;
    private int requestTerminateTimeout_ = 0;

    /**
     * <code>int32 request_terminate_timeout = 29;</code>
     *
     * @return The requestTerminateTimeout.
     */
    @Override
    public int getRequestTerminateTimeout() {
        return requestTerminateTimeout_;
    }

    /**
     * Field 30 is a varint: tag 240.
     */
    public static final int REQUEST_SLOWLOG_TIMEOUT_FIELD_NUMBER = 30;
    private int requestSlowlogTimeout_ = 0;

    /**
     * <code>int32 request_slowlog_timeout = 30;</code>
     *
     * @return The requestSlowlogTimeout.
     */
    @Override
    public int getRequestSlowlogTimeout() {
        return requestSlowlogTimeout_;
    }

    /**
     * Field 31 is a length-delimited nested message: tag 31 * 8 + 2 = 250, a two-byte varint.
     */
    public static final int ZUSATZ_FIELD_NUMBER = 31;
    /**
     * Always non-null in a built message, set either by the no-arg constructor or by
     * Builder.buildPartialRepeatedFields, and unmodifiable or produced by the field builder's
     * build.
     */
    @SuppressWarnings("serial")
    private List<IniZeile> zusatz_;

    /**
     * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
     */
    @Override
    public List<IniZeile> getZusatzList() {
        // Returns the stored list directly, with no copy, relying on it already being
        // unmodifiable.
        return zusatz_;
    }

    /**
     * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
     */
    @Override
    public List<? extends IniZeileOrBuilder>
    getZusatzOrBuilderList() {
        // The same list returned with a wider element type; List<IniZeile> can be returned here
        // because IniZeile is an IniZeileOrBuilder.
        return zusatz_;
    }

    /**
     * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
     */
    @Override
    public int getZusatzCount() {
        return zusatz_.size();
    }

    /**
     * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
     */
    @Override
    public IniZeile getZusatz(int index) {
        // Out-of-range indexes throw from the underlying list.
        return zusatz_.get(index);
    }

    /**
     * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
     */
    @Override
    public IniZeileOrBuilder getZusatzOrBuilder(
            int index) {
        return zusatz_.get(index);
    }

    /**
     * Caches the result of isInitialized: -1 means not yet computed, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // No field here is required and the method never inspects the zusatz elements, so the
        // first call stores 1 and every call returns true; the 0 branch is never reached by this
        // code.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in ascending number order. Implicit fields are skipped at their
        // default, so a message with every field at its default writes only its unknown fields,
        // and the default instance writes nothing at all.
        if (!GeneratedMessage.isStringEmpty(version_)) {
            GeneratedMessage.writeString(output, 1, version_);
        }
        if (!GeneratedMessage.isStringEmpty(memoryLimit_)) {
            GeneratedMessage.writeString(output, 2, memoryLimit_);
        }
        if (maxExecutionTime_ != 0) {
            output.writeInt32(3, maxExecutionTime_);
        }
        if (!GeneratedMessage.isStringEmpty(uploadMaxFilesize_)) {
            GeneratedMessage.writeString(output, 4, uploadMaxFilesize_);
        }
        if (!GeneratedMessage.isStringEmpty(postMaxSize_)) {
            GeneratedMessage.writeString(output, 5, postMaxSize_);
        }
        if (displayErrors_ != false) {
            output.writeBool(6, displayErrors_);
        }
        if (!GeneratedMessage.isStringEmpty(timezone_)) {
            GeneratedMessage.writeString(output, 7, timezone_);
        }
        if (!GeneratedMessage.isStringEmpty(pm_)) {
            GeneratedMessage.writeString(output, 9, pm_);
        }
        if (pmMaxChildren_ != 0) {
            output.writeInt32(10, pmMaxChildren_);
        }
        if (pmStartServers_ != 0) {
            output.writeInt32(11, pmStartServers_);
        }
        if (pmMinSpareServers_ != 0) {
            output.writeInt32(12, pmMinSpareServers_);
        }
        if (pmMaxSpareServers_ != 0) {
            output.writeInt32(13, pmMaxSpareServers_);
        }
        for (int i = 0; i < openBasedirExtra_.size(); i++) {
            // getRaw hands over each element in whatever form it is stored, String or ByteString,
            // without converting or caching it.
            GeneratedMessage.writeString(output, 14, openBasedirExtra_.getRaw(i));
        }
        if (maxInputTime_ != 0) {
            output.writeInt32(15, maxInputTime_);
        }
        if (maxInputVars_ != 0) {
            output.writeInt32(16, maxInputVars_);
        }
        if (maxFileUploads_ != 0) {
            output.writeInt32(17, maxFileUploads_);
        }
        if (!GeneratedMessage.isStringEmpty(errorReporting_)) {
            GeneratedMessage.writeString(output, 18, errorReporting_);
        }
        if (!GeneratedMessage.isStringEmpty(defaultCharset_)) {
            GeneratedMessage.writeString(output, 19, defaultCharset_);
        }
        if (prozessstartErlaubt_ != false) {
            output.writeBool(20, prozessstartErlaubt_);
        }
        if (sessionCookieSecure_ != false) {
            output.writeBool(21, sessionCookieSecure_);
        }
        if (sessionCookieHttponly_ != false) {
            output.writeBool(22, sessionCookieHttponly_);
        }
        if (!GeneratedMessage.isStringEmpty(sessionCookieSamesite_)) {
            GeneratedMessage.writeString(output, 23, sessionCookieSamesite_);
        }
        if (sessionUseStrictMode_ != false) {
            output.writeBool(24, sessionUseStrictMode_);
        }
        // Optional fields are written whenever their presence bit is set, so an explicitly false
        // opcache_validate_timestamps still costs three bytes: two for tag 200 and one for the
        // value.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeBool(25, opcacheValidateTimestamps_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeInt32(26, opcacheRevalidateFreq_);
        }
        if (pmMaxRequests_ != 0) {
            output.writeInt32(27, pmMaxRequests_);
        }
        if (pmProcessIdleTimeout_ != 0) {
            output.writeInt32(28, pmProcessIdleTimeout_);
        }
        if (requestTerminateTimeout_ != 0) {
            output.writeInt32(29, requestTerminateTimeout_);
        }
        if (requestSlowlogTimeout_ != 0) {
            output.writeInt32(30, requestSlowlogTimeout_);
        }
        for (int i = 0; i < zusatz_.size(); i++) {
            // Each element is written with tag 250 and a length prefix, in list order; the order
            // survives a round trip.
            output.writeMessage(31, zusatz_.get(i));
        }
        // Unknown fields, including any field 8 or fields from newer senders, go last so a
        // parse-then-write round trip keeps them.
        getUnknownFields().writeTo(output);
    }

    /**
     * Must count exactly the fields writeTo emits, under the same conditions; a mismatch would
     * corrupt length prefixes that enclosing messages write from getSerializedSize.
     */
    private int computeSerializedSize_0() {
        int size = 0;
        if (!GeneratedMessage.isStringEmpty(version_)) {
            // Counts tag, length varint and UTF-8 bytes: for "abc" that is 1 + 1 + 3 = 5 bytes.
            size += GeneratedMessage.computeStringSize(1, version_);
        }
        if (!GeneratedMessage.isStringEmpty(memoryLimit_)) {
            size += GeneratedMessage.computeStringSize(2, memoryLimit_);
        }
        if (maxExecutionTime_ != 0) {
            // A value of 30 costs 1 tag byte + 1 value byte = 2; a value of -1 costs 1 + 10 = 11,
            // because negative int32 values are sign-extended to ten-byte varints.
            size += CodedOutputStream
                    .computeInt32Size(3, maxExecutionTime_);
        }
        if (!GeneratedMessage.isStringEmpty(uploadMaxFilesize_)) {
            size += GeneratedMessage.computeStringSize(4, uploadMaxFilesize_);
        }
        if (!GeneratedMessage.isStringEmpty(postMaxSize_)) {
            size += GeneratedMessage.computeStringSize(5, postMaxSize_);
        }
        if (displayErrors_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(6, displayErrors_);
        }
        if (!GeneratedMessage.isStringEmpty(timezone_)) {
            size += GeneratedMessage.computeStringSize(7, timezone_);
        }
        if (!GeneratedMessage.isStringEmpty(pm_)) {
            size += GeneratedMessage.computeStringSize(9, pm_);
        }
        if (pmMaxChildren_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(10, pmMaxChildren_);
        }
        if (pmStartServers_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(11, pmStartServers_);
        }
        if (pmMinSpareServers_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(12, pmMinSpareServers_);
        }
        if (pmMaxSpareServers_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(13, pmMaxSpareServers_);
        }
        {
            // The elements' lengths are summed first without tags: for ["a", "bc"] dataSize is (1
            // + 1) + (1 + 2) = 5.
            int dataSize = 0;
            for (int i = 0; i < openBasedirExtra_.size(); i++) {
                dataSize += computeStringSizeNoTag(openBasedirExtra_.getRaw(i));
            }
            size += dataSize;
            // Adds one byte per element for tag 114, which is below 128 and so is a single varint
            // byte; the example above totals 5 + 2 = 7 bytes.
            size += 1 * getOpenBasedirExtraList().size();
        }
        if (maxInputTime_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(15, maxInputTime_);
        }
        if (maxInputVars_ != 0) {
            // The tag 128 needs two bytes, so a value of 1000 (two varint bytes) costs 4 bytes in
            // total.
            size += CodedOutputStream
                    .computeInt32Size(16, maxInputVars_);
        }
        if (maxFileUploads_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(17, maxFileUploads_);
        }
        if (!GeneratedMessage.isStringEmpty(errorReporting_)) {
            size += GeneratedMessage.computeStringSize(18, errorReporting_);
        }
        if (!GeneratedMessage.isStringEmpty(defaultCharset_)) {
            size += GeneratedMessage.computeStringSize(19, defaultCharset_);
        }
        if (prozessstartErlaubt_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(20, prozessstartErlaubt_);
        }
        if (sessionCookieSecure_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(21, sessionCookieSecure_);
        }
        if (sessionCookieHttponly_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(22, sessionCookieHttponly_);
        }
        if (!GeneratedMessage.isStringEmpty(sessionCookieSamesite_)) {
            size += GeneratedMessage.computeStringSize(23, sessionCookieSamesite_);
        }
        if (sessionUseStrictMode_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(24, sessionUseStrictMode_);
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            // Tag 200 takes two bytes and a bool one, so a present flag always adds 3 bytes
            // regardless of its value.
            size += CodedOutputStream
                    .computeBoolSize(25, opcacheValidateTimestamps_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            // Present even at 0: an explicit 0 adds 2 tag bytes + 1 value byte = 3.
            size += CodedOutputStream
                    .computeInt32Size(26, opcacheRevalidateFreq_);
        }
        if (pmMaxRequests_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(27, pmMaxRequests_);
        }
        if (pmProcessIdleTimeout_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(28, pmProcessIdleTimeout_);
        }
        if (requestTerminateTimeout_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(29, requestTerminateTimeout_);
        }
        if (requestSlowlogTimeout_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(30, requestSlowlogTimeout_);
        }
        for (int i = 0; i < zusatz_.size(); i++) {
            // Each element adds tag 250 (two bytes), a varint length and the element's own
            // serialized size.
            size += CodedOutputStream
                    .computeMessageSize(31, zusatz_.get(i));
        }
        return size;
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 in the base class; caching is valid because a built message's
        // field values never change after construction.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        size += computeSerializedSize_0();
        // Unknown fields are counted here rather than in computeSerializedSize_0, matching the
        // last step of writeTo.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // The identity check spares the field-by-field walk when comparing a message with itself.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PhpSettings)) {
            // Objects that are not PhpSettings go to the base-class comparison instead of
            // returning false directly.
            return super.equals(obj);
        }
        PhpSettings other = (PhpSettings) obj;

        // Strings are compared through the getters, so one side stored as ByteString and the other
        // as String still compare as text; the getters may cache the converted form on both
        // messages.
        if (!getVersion()
                .equals(other.getVersion()))
            return false;
        if (!getMemoryLimit()
                .equals(other.getMemoryLimit()))
            return false;
        if (getMaxExecutionTime() != other.getMaxExecutionTime())
            return false;
        if (!getUploadMaxFilesize()
                .equals(other.getUploadMaxFilesize()))
            return false;
        if (!getPostMaxSize()
                .equals(other.getPostMaxSize()))
            return false;
        if (getDisplayErrors() != other.getDisplayErrors())
            return false;
        if (!getTimezone()
                .equals(other.getTimezone()))
            return false;
        if (!getPm()
                .equals(other.getPm()))
            return false;
        if (getPmMaxChildren() != other.getPmMaxChildren())
            return false;
        if (getPmStartServers() != other.getPmStartServers())
            return false;
        if (getPmMinSpareServers() != other.getPmMinSpareServers())
            return false;
        if (getPmMaxSpareServers() != other.getPmMaxSpareServers())
            return false;
        // List equality is element-wise and order-sensitive: ["a", "b"] and ["b", "a"] are
        // unequal.
        if (!getOpenBasedirExtraList()
                .equals(other.getOpenBasedirExtraList()))
            return false;
        if (getMaxInputTime() != other.getMaxInputTime())
            return false;
        if (getMaxInputVars() != other.getMaxInputVars())
            return false;
        if (getMaxFileUploads() != other.getMaxFileUploads())
            return false;
        if (!getErrorReporting()
                .equals(other.getErrorReporting()))
            return false;
        if (!getDefaultCharset()
                .equals(other.getDefaultCharset()))
            return false;
        if (getProzessstartErlaubt() != other.getProzessstartErlaubt())
            return false;
        if (getSessionCookieSecure() != other.getSessionCookieSecure())
            return false;
        if (getSessionCookieHttponly() != other.getSessionCookieHttponly())
            return false;
        if (!getSessionCookieSamesite()
                .equals(other.getSessionCookieSamesite()))
            return false;
        if (getSessionUseStrictMode() != other.getSessionUseStrictMode())
            return false;
        // Presence is compared before the value, so an unset flag and an explicit false are
        // unequal even though both getters return false.
        if (hasOpcacheValidateTimestamps() != other.hasOpcacheValidateTimestamps())
            return false;
        if (hasOpcacheValidateTimestamps()) {
            if (getOpcacheValidateTimestamps() != other.getOpcacheValidateTimestamps())
                return false;
        }
        if (hasOpcacheRevalidateFreq() != other.hasOpcacheRevalidateFreq())
            return false;
        // Values are compared only when both sides are present; two unset fields are equal
        // whatever the stored values.
        if (hasOpcacheRevalidateFreq()) {
            if (getOpcacheRevalidateFreq() != other.getOpcacheRevalidateFreq())
                return false;
        }
        if (getPmMaxRequests() != other.getPmMaxRequests())
            return false;
        if (getPmProcessIdleTimeout() != other.getPmProcessIdleTimeout())
            return false;
        if (getRequestTerminateTimeout() != other.getRequestTerminateTimeout())
            return false;
        if (getRequestSlowlogTimeout() != other.getRequestSlowlogTimeout())
            return false;
        // Element comparison uses IniZeile.equals, in list order.
        if (!getZusatzList()
                .equals(other.getZusatzList()))
            return false;
        // Unknown fields count too: two messages whose known fields match but one carries an
        // unknown field 8 are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks "not computed"; a hash that happens to be 0 is recomputed on every call but
        // still comes out the same.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field mixes in its number and then its value. Optional fields are mixed only when
        // present and repeated fields only when non-empty, which keeps hashCode consistent with
        // equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + VERSION_FIELD_NUMBER;
        hash = (53 * hash) + getVersion().hashCode();
        hash = (37 * hash) + MEMORY_LIMIT_FIELD_NUMBER;
        hash = (53 * hash) + getMemoryLimit().hashCode();
        hash = (37 * hash) + MAX_EXECUTION_TIME_FIELD_NUMBER;
        hash = (53 * hash) + getMaxExecutionTime();
        hash = (37 * hash) + UPLOAD_MAX_FILESIZE_FIELD_NUMBER;
        hash = (53 * hash) + getUploadMaxFilesize().hashCode();
        hash = (37 * hash) + POST_MAX_SIZE_FIELD_NUMBER;
        hash = (53 * hash) + getPostMaxSize().hashCode();
        hash = (37 * hash) + DISPLAY_ERRORS_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(getDisplayErrors());
        hash = (37 * hash) + TIMEZONE_FIELD_NUMBER;
        hash = (53 * hash) + getTimezone().hashCode();
        hash = (37 * hash) + PM_FIELD_NUMBER;
        hash = (53 * hash) + getPm().hashCode();
        hash = (37 * hash) + PM_MAX_CHILDREN_FIELD_NUMBER;
        hash = (53 * hash) + getPmMaxChildren();
        hash = (37 * hash) + PM_START_SERVERS_FIELD_NUMBER;
        hash = (53 * hash) + getPmStartServers();
        hash = (37 * hash) + PM_MIN_SPARE_SERVERS_FIELD_NUMBER;
        hash = (53 * hash) + getPmMinSpareServers();
        hash = (37 * hash) + PM_MAX_SPARE_SERVERS_FIELD_NUMBER;
        hash = (53 * hash) + getPmMaxSpareServers();
        // An empty list adds nothing, so the default instance and a message whose list was cleared
        // hash the same, as equals requires.
        if (getOpenBasedirExtraCount() > 0) {
            hash = (37 * hash) + OPEN_BASEDIR_EXTRA_FIELD_NUMBER;
            hash = (53 * hash) + getOpenBasedirExtraList().hashCode();
        }
        hash = (37 * hash) + MAX_INPUT_TIME_FIELD_NUMBER;
        hash = (53 * hash) + getMaxInputTime();
        hash = (37 * hash) + MAX_INPUT_VARS_FIELD_NUMBER;
        hash = (53 * hash) + getMaxInputVars();
        hash = (37 * hash) + MAX_FILE_UPLOADS_FIELD_NUMBER;
        hash = (53 * hash) + getMaxFileUploads();
        hash = (37 * hash) + ERROR_REPORTING_FIELD_NUMBER;
        hash = (53 * hash) + getErrorReporting().hashCode();
        hash = (37 * hash) + DEFAULT_CHARSET_FIELD_NUMBER;
        hash = (53 * hash) + getDefaultCharset().hashCode();
        hash = (37 * hash) + PROZESSSTART_ERLAUBT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(getProzessstartErlaubt());
        hash = (37 * hash) + SESSION_COOKIE_SECURE_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(getSessionCookieSecure());
        hash = (37 * hash) + SESSION_COOKIE_HTTPONLY_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(getSessionCookieHttponly());
        hash = (37 * hash) + SESSION_COOKIE_SAMESITE_FIELD_NUMBER;
        hash = (53 * hash) + getSessionCookieSamesite().hashCode();
        hash = (37 * hash) + SESSION_USE_STRICT_MODE_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(getSessionUseStrictMode());
        // An absent optional adds nothing, while a present false adds its field number and value,
        // matching the presence check in equals.
        if (hasOpcacheValidateTimestamps()) {
            hash = (37 * hash) + OPCACHE_VALIDATE_TIMESTAMPS_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getOpcacheValidateTimestamps());
        }
        if (hasOpcacheRevalidateFreq()) {
            hash = (37 * hash) + OPCACHE_REVALIDATE_FREQ_FIELD_NUMBER;
            hash = (53 * hash) + getOpcacheRevalidateFreq();
        }
        hash = (37 * hash) + PM_MAX_REQUESTS_FIELD_NUMBER;
        hash = (53 * hash) + getPmMaxRequests();
        hash = (37 * hash) + PM_PROCESS_IDLE_TIMEOUT_FIELD_NUMBER;
        hash = (53 * hash) + getPmProcessIdleTimeout();
        hash = (37 * hash) + REQUEST_TERMINATE_TIMEOUT_FIELD_NUMBER;
        hash = (53 * hash) + getRequestTerminateTimeout();
        hash = (37 * hash) + REQUEST_SLOWLOG_TIMEOUT_FIELD_NUMBER;
        hash = (53 * hash) + getRequestSlowlogTimeout();
        if (getZusatzCount() > 0) {
            hash = (37 * hash) + ZUSATZ_FIELD_NUMBER;
            hash = (53 * hash) + getZusatzList().hashCode();
        }
        // Unknown fields are mixed last, matching their role in equals.
        hash = (29 * hash) + getUnknownFields().hashCode();
        // Stored in the base-class cache; later calls return it without recomputing, because the
        // fields do not change.
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * All parse methods delegate to PARSER. The in-memory forms throw
     * InvalidProtocolBufferException on malformed input, and the stream forms below also surface
     * IOException.
     */
    public static PhpSettings parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PhpSettings parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PhpSettings parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PhpSettings parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PhpSettings parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PhpSettings parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Reads to the end of the stream, so the stream must hold exactly one message; use
     * parseDelimitedFrom for several messages in sequence.
     */
    public static PhpSettings parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static PhpSettings parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length first and then exactly that many bytes, so several messages can follow
     * one another in a stream written with writeDelimitedTo.
     */
    public static PhpSettings parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static PhpSettings parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads from an existing CodedInputStream without adding a length prefix, so the caller
     * controls where the message ends.
     */
    public static PhpSettings parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static PhpSettings parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Gives the base class a fresh Builder of this type for reflective and generic copying.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // For DEFAULT_INSTANCE, toBuilder returns new Builder() directly, so this yields an empty
        // builder with no merge work.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(PhpSettings prototype) {
        // Uses the merge rules, so only the prototype's non-default implicit fields, its present
        // optionals, its list elements and its unknown fields are copied.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so merging is skipped for it; any other
        // instance is merged into a new builder.
        return this == DEFAULT_INSTANCE
                ? new Builder()
                : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is notified through onChanged when this builder changes, which lets an
        // enclosing message's builder track edits to this nested one.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code kastra.v1.PhpSettings}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:kastra.v1.PhpSettings)
            PhpSettingsOrBuilder {
        /**
         * Returns the same descriptor as the message class, so reflective code sees one type for
         * both.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_PhpSettings_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            // Binds the accessor table to the same message and Builder classes as the message
            // side.
            return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_PhpSettings_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PhpSettings.class, PhpSettings.Builder.class);
        }

        // Construct using com.galrono.kastra.grpc.v1.PhpSettings.newBuilder()
        private Builder() {

        }

        /**
         * Used when this builder is nested inside another message's builder; onChanged then
         * notifies that parent.
         */
        private Builder(
                BuilderParent parent) {
            super(parent);

        }

        @Override
        public Builder clear() {
            // Returns every field and every bit to its starting state, so a cleared builder builds
            // a message equal to the default instance.
            super.clear();
            bitField0_ = 0;
            version_ = "";
            memoryLimit_ = "";
            maxExecutionTime_ = 0;
            uploadMaxFilesize_ = "";
            postMaxSize_ = "";
            displayErrors_ = false;
            timezone_ = "";
            pm_ = "";
            pmMaxChildren_ = 0;
            pmStartServers_ = 0;
            pmMinSpareServers_ = 0;
            pmMaxSpareServers_ = 0;
            openBasedirExtra_ = LazyStringArrayList.emptyList();
            maxInputTime_ = 0;
            maxInputVars_ = 0;
            maxFileUploads_ = 0;
            errorReporting_ = "";
            defaultCharset_ = "";
            prozessstartErlaubt_ = false;
            sessionCookieSecure_ = false;
            sessionCookieHttponly_ = false;
            sessionCookieSamesite_ = "";
            sessionUseStrictMode_ = false;
            opcacheValidateTimestamps_ = false;
            opcacheRevalidateFreq_ = 0;
            pmMaxRequests_ = 0;
            pmProcessIdleTimeout_ = 0;
            requestTerminateTimeout_ = 0;
            requestSlowlogTimeout_ = 0;
            // If nested element builders exist they are kept and emptied, and zusatz_ stays null
            // because the field builder owns the elements; otherwise the list returns to the
            // shared empty list.
            if (zusatzBuilder_ == null) {
                zusatz_ = java.util.Collections.emptyList();
            } else {
                zusatz_ = null;
                zusatzBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x20000000);
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_PhpSettings_descriptor;
        }

        @Override
        public PhpSettings getDefaultInstanceForType() {
            return PhpSettings.getDefaultInstance();
        }

        @Override
        public PhpSettings build() {
            // isInitialized is always true for this message, so the exception is never thrown here
            // and build returns the same result as buildPartial.
            PhpSettings result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public PhpSettings buildPartial() {
            // The order matters: the repeated field is handed over first and always, then the
            // flagged scalar fields. If no bit is set, the result keeps the defaults set by the
            // field initializers.
            PhpSettings result = new PhpSettings(this);
            buildPartialRepeatedFields(result);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            // Tells the base class a message was built from this builder.
            onBuilt();
            return result;
        }

        private void buildPartialRepeatedFields(PhpSettings result) {
            // In list mode the list is wrapped unmodifiable and its "private copy" bit 0x20000000
            // is cleared, so the next builder edit copies into a fresh ArrayList instead of
            // changing the list the message now holds.
            if (zusatzBuilder_ == null) {
                if (((bitField0_ & 0x20000000) != 0)) {
                    zusatz_ = java.util.Collections.unmodifiableList(zusatz_);
                    bitField0_ = (bitField0_ & ~0x20000000);
                }
                result.zusatz_ = zusatz_;
            } else {
                // In builder mode the field builder builds each nested builder and returns the
                // resulting list.
                result.zusatz_ = zusatzBuilder_.build();
            }
        }

        private void buildPartial0(PhpSettings result) {
            // Reads a local snapshot of the flags and copies only the flagged fields; unflagged
            // fields keep the defaults already in result.
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.version_ = version_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.memoryLimit_ = memoryLimit_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.maxExecutionTime_ = maxExecutionTime_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.uploadMaxFilesize_ = uploadMaxFilesize_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                result.postMaxSize_ = postMaxSize_;
            }
            if (((from_bitField0_ & 0x00000020) != 0)) {
                result.displayErrors_ = displayErrors_;
            }
            if (((from_bitField0_ & 0x00000040) != 0)) {
                result.timezone_ = timezone_;
            }
            if (((from_bitField0_ & 0x00000080) != 0)) {
                result.pm_ = pm_;
            }
            if (((from_bitField0_ & 0x00000100) != 0)) {
                result.pmMaxChildren_ = pmMaxChildren_;
            }
            if (((from_bitField0_ & 0x00000200) != 0)) {
                result.pmStartServers_ = pmStartServers_;
            }
            if (((from_bitField0_ & 0x00000400) != 0)) {
                result.pmMinSpareServers_ = pmMinSpareServers_;
            }
            if (((from_bitField0_ & 0x00000800) != 0)) {
                result.pmMaxSpareServers_ = pmMaxSpareServers_;
            }
            if (((from_bitField0_ & 0x00001000) != 0)) {
                // Freezes the list before sharing it; if the builder adds another value later,
                // ensureOpenBasedirExtraIsMutable first copies the list, so the built message is
                // never affected.
                openBasedirExtra_.makeImmutable();
                result.openBasedirExtra_ = openBasedirExtra_;
            }
            if (((from_bitField0_ & 0x00002000) != 0)) {
                result.maxInputTime_ = maxInputTime_;
            }
            if (((from_bitField0_ & 0x00004000) != 0)) {
                result.maxInputVars_ = maxInputVars_;
            }
            if (((from_bitField0_ & 0x00008000) != 0)) {
                result.maxFileUploads_ = maxFileUploads_;
            }
            if (((from_bitField0_ & 0x00010000) != 0)) {
                result.errorReporting_ = errorReporting_;
            }
            if (((from_bitField0_ & 0x00020000) != 0)) {
                result.defaultCharset_ = defaultCharset_;
            }
            if (((from_bitField0_ & 0x00040000) != 0)) {
                result.prozessstartErlaubt_ = prozessstartErlaubt_;
            }
            if (((from_bitField0_ & 0x00080000) != 0)) {
                result.sessionCookieSecure_ = sessionCookieSecure_;
            }
            if (((from_bitField0_ & 0x00100000) != 0)) {
                result.sessionCookieHttponly_ = sessionCookieHttponly_;
            }
            if (((from_bitField0_ & 0x00200000) != 0)) {
                result.sessionCookieSamesite_ = sessionCookieSamesite_;
            }
            if (((from_bitField0_ & 0x00400000) != 0)) {
                result.sessionUseStrictMode_ = sessionUseStrictMode_;
            }
            // Maps builder bits to message presence bits: with builder bits 0x00800000 and
            // 0x01000000 both set, to_bitField0_ ends as 0x1 | 0x2 = 0x3.
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00800000) != 0)) {
                result.opcacheValidateTimestamps_ = opcacheValidateTimestamps_;
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x01000000) != 0)) {
                result.opcacheRevalidateFreq_ = opcacheRevalidateFreq_;
                to_bitField0_ |= 0x00000002;
            }
            if (((from_bitField0_ & 0x02000000) != 0)) {
                result.pmMaxRequests_ = pmMaxRequests_;
            }
            if (((from_bitField0_ & 0x04000000) != 0)) {
                result.pmProcessIdleTimeout_ = pmProcessIdleTimeout_;
            }
            if (((from_bitField0_ & 0x08000000) != 0)) {
                result.requestTerminateTimeout_ = requestTerminateTimeout_;
            }
            if (((from_bitField0_ & 0x10000000) != 0)) {
                result.requestSlowlogTimeout_ = requestSlowlogTimeout_;
            }
            // ORs the presence bits into result.bitField0_ instead of assigning them, so any bits
            // already in result stay set.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Only another PhpSettings takes the typed path; any other Message goes to the base
            // class, which merges through descriptors.
            if (other instanceof PhpSettings) {
                return mergeFrom((PhpSettings) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(PhpSettings other) {
            // An identity check on the default instance; merging it would change nothing, so the
            // method returns at once.
            if (other == PhpSettings.getDefaultInstance())
                return this;
            // Implicit fields are copied only when non-default, so merging never resets a value to
            // "" or 0. The raw stored form is copied as it is, String or ByteString, and the
            // matching builder bit is set.
            if (!other.getVersion().isEmpty()) {
                version_ = other.version_;
                bitField0_ |= 0x00000001;
                onChanged();
            }
            if (!other.getMemoryLimit().isEmpty()) {
                memoryLimit_ = other.memoryLimit_;
                bitField0_ |= 0x00000002;
                onChanged();
            }
            // Scalar fields use the public setters, which also set the builder bit and call
            // onChanged.
            if (other.getMaxExecutionTime() != 0) {
                setMaxExecutionTime(other.getMaxExecutionTime());
            }
            if (!other.getUploadMaxFilesize().isEmpty()) {
                uploadMaxFilesize_ = other.uploadMaxFilesize_;
                bitField0_ |= 0x00000008;
                onChanged();
            }
            if (!other.getPostMaxSize().isEmpty()) {
                postMaxSize_ = other.postMaxSize_;
                bitField0_ |= 0x00000010;
                onChanged();
            }
            if (other.getDisplayErrors() != false) {
                setDisplayErrors(other.getDisplayErrors());
            }
            if (!other.getTimezone().isEmpty()) {
                timezone_ = other.timezone_;
                bitField0_ |= 0x00000040;
                onChanged();
            }
            if (!other.getPm().isEmpty()) {
                pm_ = other.pm_;
                bitField0_ |= 0x00000080;
                onChanged();
            }
            if (other.getPmMaxChildren() != 0) {
                setPmMaxChildren(other.getPmMaxChildren());
            }
            if (other.getPmStartServers() != 0) {
                setPmStartServers(other.getPmStartServers());
            }
            if (other.getPmMinSpareServers() != 0) {
                setPmMinSpareServers(other.getPmMinSpareServers());
            }
            if (other.getPmMaxSpareServers() != 0) {
                setPmMaxSpareServers(other.getPmMaxSpareServers());
            }
            // Repeated strings are appended, not replaced. When the local list is empty the
            // other's frozen list is shared and bit 0x1000 is set; otherwise the local list is
            // made private and extended: ["a"] merged with ["b", "c"] gives ["a", "b", "c"].
            if (!other.openBasedirExtra_.isEmpty()) {
                if (openBasedirExtra_.isEmpty()) {
                    openBasedirExtra_ = other.openBasedirExtra_;
                    bitField0_ |= 0x00001000;
                } else {
                    ensureOpenBasedirExtraIsMutable();
                    openBasedirExtra_.addAll(other.openBasedirExtra_);
                }
                onChanged();
            }
            if (other.getMaxInputTime() != 0) {
                setMaxInputTime(other.getMaxInputTime());
            }
            if (other.getMaxInputVars() != 0) {
                setMaxInputVars(other.getMaxInputVars());
            }
            if (other.getMaxFileUploads() != 0) {
                setMaxFileUploads(other.getMaxFileUploads());
            }
            if (!other.getErrorReporting().isEmpty()) {
                errorReporting_ = other.errorReporting_;
                bitField0_ |= 0x00010000;
                onChanged();
            }
            if (!other.getDefaultCharset().isEmpty()) {
                defaultCharset_ = other.defaultCharset_;
                bitField0_ |= 0x00020000;
                onChanged();
            }
            if (other.getProzessstartErlaubt() != false) {
                setProzessstartErlaubt(other.getProzessstartErlaubt());
            }
            if (other.getSessionCookieSecure() != false) {
                setSessionCookieSecure(other.getSessionCookieSecure());
            }
            if (other.getSessionCookieHttponly() != false) {
                setSessionCookieHttponly(other.getSessionCookieHttponly());
            }
            if (!other.getSessionCookieSamesite().isEmpty()) {
                sessionCookieSamesite_ = other.sessionCookieSamesite_;
                bitField0_ |= 0x00200000;
                onChanged();
            }
            if (other.getSessionUseStrictMode() != false) {
                setSessionUseStrictMode(other.getSessionUseStrictMode());
            }
            // Optional fields are copied whenever the other has them present, even as false, so
            // merging an explicit false over a local true sets the value to false.
            if (other.hasOpcacheValidateTimestamps()) {
                setOpcacheValidateTimestamps(other.getOpcacheValidateTimestamps());
            }
            if (other.hasOpcacheRevalidateFreq()) {
                setOpcacheRevalidateFreq(other.getOpcacheRevalidateFreq());
            }
            if (other.getPmMaxRequests() != 0) {
                setPmMaxRequests(other.getPmMaxRequests());
            }
            if (other.getPmProcessIdleTimeout() != 0) {
                setPmProcessIdleTimeout(other.getPmProcessIdleTimeout());
            }
            if (other.getRequestTerminateTimeout() != 0) {
                setRequestTerminateTimeout(other.getRequestTerminateTimeout());
            }
            if (other.getRequestSlowlogTimeout() != 0) {
                setRequestSlowlogTimeout(other.getRequestSlowlogTimeout());
            }
            // zusatz has two storage modes, a plain list and a RepeatedFieldBuilder, and each is
            // merged on its own branch.
            if (zusatzBuilder_ == null) {
                if (!other.zusatz_.isEmpty()) {
                    if (zusatz_.isEmpty()) {
                        zusatz_ = other.zusatz_;
                        // The other's unmodifiable list is shared and marked as not private, so
                        // the next local edit copies it rather than changing it.
                        bitField0_ = (bitField0_ & ~0x20000000);
                    } else {
                        ensureZusatzIsMutable();
                        zusatz_.addAll(other.zusatz_);
                    }
                    onChanged();
                }
            } else {
                if (!other.zusatz_.isEmpty()) {
                    // An empty field builder is thrown away and the other's list shared instead;
                    // it is recreated at once only when the base-class flag alwaysUseFieldBuilders
                    // is set.
                    if (zusatzBuilder_.isEmpty()) {
                        zusatzBuilder_.dispose();
                        zusatzBuilder_ = null;
                        zusatz_ = other.zusatz_;
                        bitField0_ = (bitField0_ & ~0x20000000);
                        zusatzBuilder_ = alwaysUseFieldBuilders ? internalGetZusatzFieldBuilder() : null;
                    } else {
                        // Appends copies of the other's elements after the existing ones.
                        zusatzBuilder_.addAllMessages(other.zusatz_);
                    }
                }
            }
            // Unknown fields are merged as well, so a field the other only kept as unknown
            // survives the merge.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so a builder can always be built.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A null registry is rejected up front even when the input contains no nested
            // messages.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input, which ends the loop through case 0.
                    int tag = input.readTag();
                    // Each case is field number * 8 + wire type. A field sent with an unexpected
                    // wire type does not match: field 3 sent length-delimited has tag 26, not 24,
                    // and is kept as an unknown field.
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            // readStringRequireUtf8 throws InvalidProtocolBufferException on
                            // invalid UTF-8, so a string field never holds malformed text after
                            // parsing.
                            version_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        case 18: {
                            memoryLimit_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        case 24: {
                            // If a scalar field appears several times on the wire, each read
                            // overwrites the last, so the final occurrence wins.
                            maxExecutionTime_ = input.readInt32();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 24
                        case 34: {
                            uploadMaxFilesize_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 34
                        case 42: {
                            postMaxSize_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 42
                        case 48: {
                            displayErrors_ = input.readBool();
                            bitField0_ |= 0x00000020;
                            break;
                        } // case 48
                        case 58: {
                            timezone_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000040;
                            break;
                        } // case 58
                        case 74: {
                            pm_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000080;
                            break;
                        } // case 74
                        case 80: {
                            pmMaxChildren_ = input.readInt32();
                            bitField0_ |= 0x00000100;
                            break;
                        } // case 80
                        case 88: {
                            pmStartServers_ = input.readInt32();
                            bitField0_ |= 0x00000200;
                            break;
                        } // case 88
                        case 96: {
                            pmMinSpareServers_ = input.readInt32();
                            bitField0_ |= 0x00000400;
                            break;
                        } // case 96
                        case 104: {
                            pmMaxSpareServers_ = input.readInt32();
                            bitField0_ |= 0x00000800;
                            break;
                        } // case 104
                        case 114: {
                            // The string is read before the list is made private, so a failed read
                            // leaves the list untouched; each occurrence of tag 114 appends one
                            // element.
                            String s = input.readStringRequireUtf8();
                            ensureOpenBasedirExtraIsMutable();
                            openBasedirExtra_.add(s);
                            break;
                        } // case 114
                        case 120: {
                            maxInputTime_ = input.readInt32();
                            bitField0_ |= 0x00002000;
                            break;
                        } // case 120
                        case 128: {
                            maxInputVars_ = input.readInt32();
                            bitField0_ |= 0x00004000;
                            break;
                        } // case 128
                        case 136: {
                            maxFileUploads_ = input.readInt32();
                            bitField0_ |= 0x00008000;
                            break;
                        } // case 136
                        case 146: {
                            errorReporting_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00010000;
                            break;
                        } // case 146
                        case 154: {
                            defaultCharset_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00020000;
                            break;
                        } // case 154
                        case 160: {
                            prozessstartErlaubt_ = input.readBool();
                            bitField0_ |= 0x00040000;
                            break;
                        } // case 160
                        case 168: {
                            sessionCookieSecure_ = input.readBool();
                            bitField0_ |= 0x00080000;
                            break;
                        } // case 168
                        case 176: {
                            sessionCookieHttponly_ = input.readBool();
                            bitField0_ |= 0x00100000;
                            break;
                        } // case 176
                        case 186: {
                            sessionCookieSamesite_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00200000;
                            break;
                        } // case 186
                        case 192: {
                            sessionUseStrictMode_ = input.readBool();
                            bitField0_ |= 0x00400000;
                            break;
                        } // case 192
                        case 200: {
                            // Sets builder bit 0x00800000, which buildPartial0 later maps to
                            // message presence bit 0x1.
                            opcacheValidateTimestamps_ = input.readBool();
                            bitField0_ |= 0x00800000;
                            break;
                        } // case 200
                        case 208: {
                            opcacheRevalidateFreq_ = input.readInt32();
                            bitField0_ |= 0x01000000;
                            break;
                        } // case 208
                        case 216: {
                            pmMaxRequests_ = input.readInt32();
                            bitField0_ |= 0x02000000;
                            break;
                        } // case 216
                        case 224: {
                            pmProcessIdleTimeout_ = input.readInt32();
                            bitField0_ |= 0x04000000;
                            break;
                        } // case 224
                        case 232: {
                            requestTerminateTimeout_ = input.readInt32();
                            bitField0_ |= 0x08000000;
                            break;
                        } // case 232
                        case 240: {
                            requestSlowlogTimeout_ = input.readInt32();
                            bitField0_ |= 0x10000000;
                            break;
                        } // case 240
                        case 250: {
                            // Each occurrence of tag 250 parses one nested IniZeile with the same
                            // registry and appends it, in whichever storage mode is active.
                            IniZeile m = input.readMessage(
                                    IniZeile.parser(),
                                    extensionRegistry);
                            if (zusatzBuilder_ == null) {
                                ensureZusatzIsMutable();
                                zusatz_.add(m);
                            } else {
                                zusatzBuilder_.addMessage(m);
                            }
                            break;
                        } // case 250
                        default: {
                            // Unrecognised tags are stored as unknown fields; a false return means
                            // an end-group tag was read, which also ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the parse failure wraps an IOException, the original IOException is rethrown
                // in its place.
                throw e.unwrapIOException();
            } finally {
                // Runs even on failure; fields read before the error stay in the builder, which
                // PARSER then uses to attach a partial message.
                onChanged();
            } // finally
            return this;
        }

        /**
         * One bit per field in declaration order: 0x1 version through 0x10000000
         * request_slowlog_timeout, with 0x00800000 and 0x01000000 for the two optional fields. Bit
         * 0x20000000 instead means zusatz_ is a private ArrayList, not that the field is set.
         */
        private int bitField0_;

        /**
         * Builder string fields are not volatile; a builder is meant to be used from one thread at
         * a time.
         */
        private Object version_ = "";

        /**
         * <code>string version = 1;</code>
         *
         * @return The version.
         */
        public String getVersion() {
            // The same decode-and-cache step as the message getter, with the test inverted.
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
         *
         * @return The bytes for version.
         */
        public ByteString
        getVersionBytes() {
            Object ref = version_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                version_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string version = 1;</code>
         *
         * @param value The version to set.
         * @return This builder for chaining.
         */
        public Builder setVersion(
                String value) {
            // null is rejected; an empty string is accepted and sets the bit, but writeTo still
            // skips it because it equals the default.
            if (value == null) {
                throw new NullPointerException();
            }
            version_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>string version = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearVersion() {
            // Resets to the default instance's value, the empty string, and clears bit 0x1, so
            // buildPartial0 leaves the result at its default.
            version_ = getDefaultInstance().getVersion();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }

        /**
         * <code>string version = 1;</code>
         *
         * @param value The bytes for version to set.
         * @return This builder for chaining.
         */
        public Builder setVersionBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Throws IllegalArgumentException for bytes that are not valid UTF-8, keeping the same
            // guarantee that parsing gives.
            checkByteStringIsUtf8(value);
            version_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x2; same dual storage as version_.
         */
        private Object memoryLimit_ = "";

        /**
         * <code>string memory_limit = 2;</code>
         *
         * @return The memoryLimit.
         */
        public String getMemoryLimit() {
            Object ref = memoryLimit_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                memoryLimit_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string memory_limit = 2;</code>
         *
         * @return The bytes for memoryLimit.
         */
        public ByteString
        getMemoryLimitBytes() {
            Object ref = memoryLimit_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                memoryLimit_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string memory_limit = 2;</code>
         *
         * @param value The memoryLimit to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryLimit(
                String value) {
            // Same null rule as setVersion; bit 0x2.
            if (value == null) {
                throw new NullPointerException();
            }
            memoryLimit_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>string memory_limit = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMemoryLimit() {
            memoryLimit_ = getDefaultInstance().getMemoryLimit();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

        /**
         * <code>string memory_limit = 2;</code>
         *
         * @param value The bytes for memoryLimit to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryLimitBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects invalid UTF-8 before storing, as setVersionBytes does.
            checkByteStringIsUtf8(value);
            memoryLimit_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x4. setMaxExecutionTime does no range check, so negative values are
         * accepted.
         */
        private int maxExecutionTime_;

        /**
         * <code>int32 max_execution_time = 3;</code>
         *
         * @return The maxExecutionTime.
         */
        @Override
        public int getMaxExecutionTime() {
            return maxExecutionTime_;
        }

        /**
         * <code>int32 max_execution_time = 3;</code>
         *
         * @param value The maxExecutionTime to set.
         * @return This builder for chaining.
         */
        public Builder setMaxExecutionTime(int value) {

            maxExecutionTime_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>int32 max_execution_time = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMaxExecutionTime() {
            // Clearing bit 0x4 and the value together means a later build leaves the message's own
            // default of 0.
            bitField0_ = (bitField0_ & ~0x00000004);
            maxExecutionTime_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x8.
         */
        private Object uploadMaxFilesize_ = "";

        /**
         * <code>string upload_max_filesize = 4;</code>
         *
         * @return The uploadMaxFilesize.
         */
        public String getUploadMaxFilesize() {
            Object ref = uploadMaxFilesize_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                uploadMaxFilesize_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string upload_max_filesize = 4;</code>
         *
         * @return The bytes for uploadMaxFilesize.
         */
        public ByteString
        getUploadMaxFilesizeBytes() {
            Object ref = uploadMaxFilesize_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                uploadMaxFilesize_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string upload_max_filesize = 4;</code>
         *
         * @param value The uploadMaxFilesize to set.
         * @return This builder for chaining.
         */
        public Builder setUploadMaxFilesize(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            uploadMaxFilesize_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>string upload_max_filesize = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearUploadMaxFilesize() {
            uploadMaxFilesize_ = getDefaultInstance().getUploadMaxFilesize();
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }

        /**
         * <code>string upload_max_filesize = 4;</code>
         *
         * @param value The bytes for uploadMaxFilesize to set.
         * @return This builder for chaining.
         */
        public Builder setUploadMaxFilesizeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            uploadMaxFilesize_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x10.
         */
        private Object postMaxSize_ = "";

        /**
         * <code>string post_max_size = 5;</code>
         *
         * @return The postMaxSize.
         */
        public String getPostMaxSize() {
            Object ref = postMaxSize_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                postMaxSize_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string post_max_size = 5;</code>
         *
         * @return The bytes for postMaxSize.
         */
        public ByteString
        getPostMaxSizeBytes() {
            Object ref = postMaxSize_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                postMaxSize_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string post_max_size = 5;</code>
         *
         * @param value The postMaxSize to set.
         * @return This builder for chaining.
         */
        public Builder setPostMaxSize(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            postMaxSize_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <code>string post_max_size = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPostMaxSize() {
            postMaxSize_ = getDefaultInstance().getPostMaxSize();
            bitField0_ = (bitField0_ & ~0x00000010);
            onChanged();
            return this;
        }

        /**
         * <code>string post_max_size = 5;</code>
         *
         * @param value The bytes for postMaxSize to set.
         * @return This builder for chaining.
         */
        public Builder setPostMaxSizeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            postMaxSize_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x20; setting false still sets the bit, but the built message writes nothing
         * for false.
         */
        private boolean displayErrors_;

        /**
         * <code>bool display_errors = 6;</code>
         *
         * @return The displayErrors.
         */
        @Override
        public boolean getDisplayErrors() {
            return displayErrors_;
        }

        /**
         * <code>bool display_errors = 6;</code>
         *
         * @param value The displayErrors to set.
         * @return This builder for chaining.
         */
        public Builder setDisplayErrors(boolean value) {

            displayErrors_ = value;
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }

        /**
         * <code>bool display_errors = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDisplayErrors() {
            bitField0_ = (bitField0_ & ~0x00000020);
            displayErrors_ = false;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x40.
         */
        private Object timezone_ = "";

        /**
         * <code>string timezone = 7;</code>
         *
         * @return The timezone.
         */
        public String getTimezone() {
            Object ref = timezone_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                timezone_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string timezone = 7;</code>
         *
         * @return The bytes for timezone.
         */
        public ByteString
        getTimezoneBytes() {
            Object ref = timezone_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                timezone_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string timezone = 7;</code>
         *
         * @param value The timezone to set.
         * @return This builder for chaining.
         */
        public Builder setTimezone(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            timezone_ = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
        }

        /**
         * <code>string timezone = 7;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearTimezone() {
            timezone_ = getDefaultInstance().getTimezone();
            bitField0_ = (bitField0_ & ~0x00000040);
            onChanged();
            return this;
        }

        /**
         * <code>string timezone = 7;</code>
         *
         * @param value The bytes for timezone to set.
         * @return This builder for chaining.
         */
        public Builder setTimezoneBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            timezone_ = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x80.
         */
        private Object pm_ = "";

        /**
         * <code>string pm = 9;</code>
         *
         * @return The pm.
         */
        public String getPm() {
            Object ref = pm_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                pm_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string pm = 9;</code>
         *
         * @return The bytes for pm.
         */
        public ByteString
        getPmBytes() {
            Object ref = pm_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                pm_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string pm = 9;</code>
         *
         * @param value The pm to set.
         * @return This builder for chaining.
         */
        public Builder setPm(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            pm_ = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }

        /**
         * <code>string pm = 9;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPm() {
            pm_ = getDefaultInstance().getPm();
            bitField0_ = (bitField0_ & ~0x00000080);
            onChanged();
            return this;
        }

        /**
         * <code>string pm = 9;</code>
         *
         * @param value The bytes for pm to set.
         * @return This builder for chaining.
         */
        public Builder setPmBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            pm_ = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x100; no range checks on set.
         */
        private int pmMaxChildren_;

        /**
         * <code>int32 pm_max_children = 10;</code>
         *
         * @return The pmMaxChildren.
         */
        @Override
        public int getPmMaxChildren() {
            return pmMaxChildren_;
        }

        /**
         * <code>int32 pm_max_children = 10;</code>
         *
         * @param value The pmMaxChildren to set.
         * @return This builder for chaining.
         */
        public Builder setPmMaxChildren(int value) {

            pmMaxChildren_ = value;
            bitField0_ |= 0x00000100;
            onChanged();
            return this;
        }

        /**
         * <code>int32 pm_max_children = 10;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPmMaxChildren() {
            bitField0_ = (bitField0_ & ~0x00000100);
            pmMaxChildren_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x200.
         */
        private int pmStartServers_;

        /**
         * <code>int32 pm_start_servers = 11;</code>
         *
         * @return The pmStartServers.
         */
        @Override
        public int getPmStartServers() {
            return pmStartServers_;
        }

        /**
         * <code>int32 pm_start_servers = 11;</code>
         *
         * @param value The pmStartServers to set.
         * @return This builder for chaining.
         */
        public Builder setPmStartServers(int value) {

            pmStartServers_ = value;
            bitField0_ |= 0x00000200;
            onChanged();
            return this;
        }

        /**
         * <code>int32 pm_start_servers = 11;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPmStartServers() {
            bitField0_ = (bitField0_ & ~0x00000200);
            pmStartServers_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x400.
         */
        private int pmMinSpareServers_;

        /**
         * <code>int32 pm_min_spare_servers = 12;</code>
         *
         * @return The pmMinSpareServers.
         */
        @Override
        public int getPmMinSpareServers() {
            return pmMinSpareServers_;
        }

        /**
         * <code>int32 pm_min_spare_servers = 12;</code>
         *
         * @param value The pmMinSpareServers to set.
         * @return This builder for chaining.
         */
        public Builder setPmMinSpareServers(int value) {

            pmMinSpareServers_ = value;
            bitField0_ |= 0x00000400;
            onChanged();
            return this;
        }

        /**
         * <code>int32 pm_min_spare_servers = 12;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPmMinSpareServers() {
            bitField0_ = (bitField0_ & ~0x00000400);
            pmMinSpareServers_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x800.
         */
        private int pmMaxSpareServers_;

        /**
         * <code>int32 pm_max_spare_servers = 13;</code>
         *
         * @return The pmMaxSpareServers.
         */
        @Override
        public int getPmMaxSpareServers() {
            return pmMaxSpareServers_;
        }

        /**
         * <code>int32 pm_max_spare_servers = 13;</code>
         *
         * @param value The pmMaxSpareServers to set.
         * @return This builder for chaining.
         */
        public Builder setPmMaxSpareServers(int value) {

            pmMaxSpareServers_ = value;
            bitField0_ |= 0x00000800;
            onChanged();
            return this;
        }

        /**
         * <code>int32 pm_max_spare_servers = 13;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPmMaxSpareServers() {
            bitField0_ = (bitField0_ & ~0x00000800);
            pmMaxSpareServers_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared frozen empty list; the first edit replaces it with a private copy.
         */
        private LazyStringArrayList openBasedirExtra_ = LazyStringArrayList.emptyList();

        /**
         * Copy-on-write: a frozen list, whether shared from a built message, a merge or
         * getOpenBasedirExtraList, is copied before any change; bit 0x1000 is set even when no
         * copy was needed, so buildPartial0 always hands the list over.
         */
        private void ensureOpenBasedirExtraIsMutable() {
            if (!openBasedirExtra_.isModifiable()) {
                openBasedirExtra_ = new LazyStringArrayList(openBasedirExtra_);
            }
            bitField0_ |= 0x00001000;
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @return A list containing the openBasedirExtra.
         */
        public ProtocolStringList
        getOpenBasedirExtraList() {
            // Freezes the current list and returns it, so the caller holds a snapshot: adding "x"
            // afterwards copies into a new list and the returned one keeps its old contents.
            openBasedirExtra_.makeImmutable();
            return openBasedirExtra_;
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @return The count of openBasedirExtra.
         */
        public int getOpenBasedirExtraCount() {
            return openBasedirExtra_.size();
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @param index The index of the element to return.
         * @return The openBasedirExtra at the given index.
         */
        public String getOpenBasedirExtra(int index) {
            return openBasedirExtra_.get(index);
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @param index The index of the value to return.
         * @return The bytes of the openBasedirExtra at the given index.
         */
        public ByteString
        getOpenBasedirExtraBytes(int index) {
            return openBasedirExtra_.getByteString(index);
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @param index The index to set the value at.
         * @param value The openBasedirExtra to set.
         * @return This builder for chaining.
         */
        public Builder setOpenBasedirExtra(
                int index, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureOpenBasedirExtraIsMutable();
            // An index outside the current size throws IndexOutOfBoundsException from the list.
            openBasedirExtra_.set(index, value);
            bitField0_ |= 0x00001000;
            onChanged();
            return this;
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @param value The openBasedirExtra to add.
         * @return This builder for chaining.
         */
        public Builder addOpenBasedirExtra(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureOpenBasedirExtraIsMutable();
            openBasedirExtra_.add(value);
            bitField0_ |= 0x00001000;
            onChanged();
            return this;
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @param values The openBasedirExtra to add.
         * @return This builder for chaining.
         */
        public Builder addAllOpenBasedirExtra(
                Iterable<String> values) {
            ensureOpenBasedirExtraIsMutable();
            // Copies every element of values onto the end of the private list, in iteration order.
            com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, openBasedirExtra_);
            bitField0_ |= 0x00001000;
            onChanged();
            return this;
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearOpenBasedirExtra() {
            // Replaces the list instead of emptying it, because the old list may be shared with a
            // built message or a caller's snapshot.
            openBasedirExtra_ = LazyStringArrayList.emptyList();
            bitField0_ = (bitField0_ & ~0x00001000);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string open_basedir_extra = 14;</code>
         *
         * @param value The bytes of the openBasedirExtra to add.
         * @return This builder for chaining.
         */
        public Builder addOpenBasedirExtraBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validated bytes are stored as a ByteString element and decoded only when
            // getOpenBasedirExtra reads that index.
            checkByteStringIsUtf8(value);
            ensureOpenBasedirExtraIsMutable();
            openBasedirExtra_.add(value);
            bitField0_ |= 0x00001000;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x2000.
         */
        private int maxInputTime_;

        /**
         * <code>int32 max_input_time = 15;</code>
         *
         * @return The maxInputTime.
         */
        @Override
        public int getMaxInputTime() {
            return maxInputTime_;
        }

        /**
         * <code>int32 max_input_time = 15;</code>
         *
         * @param value The maxInputTime to set.
         * @return This builder for chaining.
         */
        public Builder setMaxInputTime(int value) {

            maxInputTime_ = value;
            bitField0_ |= 0x00002000;
            onChanged();
            return this;
        }

        /**
         * <code>int32 max_input_time = 15;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMaxInputTime() {
            bitField0_ = (bitField0_ & ~0x00002000);
            maxInputTime_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x4000.
         */
        private int maxInputVars_;

        /**
         * <code>int32 max_input_vars = 16;</code>
         *
         * @return The maxInputVars.
         */
        @Override
        public int getMaxInputVars() {
            return maxInputVars_;
        }

        /**
         * <code>int32 max_input_vars = 16;</code>
         *
         * @param value The maxInputVars to set.
         * @return This builder for chaining.
         */
        public Builder setMaxInputVars(int value) {

            maxInputVars_ = value;
            bitField0_ |= 0x00004000;
            onChanged();
            return this;
        }

        /**
         * <code>int32 max_input_vars = 16;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMaxInputVars() {
            bitField0_ = (bitField0_ & ~0x00004000);
            maxInputVars_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x8000.
         */
        private int maxFileUploads_;

        /**
         * <code>int32 max_file_uploads = 17;</code>
         *
         * @return The maxFileUploads.
         */
        @Override
        public int getMaxFileUploads() {
            return maxFileUploads_;
        }

        /**
         * <code>int32 max_file_uploads = 17;</code>
         *
         * @param value The maxFileUploads to set.
         * @return This builder for chaining.
         */
        public Builder setMaxFileUploads(int value) {

            maxFileUploads_ = value;
            bitField0_ |= 0x00008000;
            onChanged();
            return this;
        }

        /**
         * <code>int32 max_file_uploads = 17;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMaxFileUploads() {
            bitField0_ = (bitField0_ & ~0x00008000);
            maxFileUploads_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x10000.
         */
        private Object errorReporting_ = "";

        /**
         * <code>string error_reporting = 18;</code>
         *
         * @return The errorReporting.
         */
        public String getErrorReporting() {
            Object ref = errorReporting_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                errorReporting_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string error_reporting = 18;</code>
         *
         * @return The bytes for errorReporting.
         */
        public ByteString
        getErrorReportingBytes() {
            Object ref = errorReporting_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                errorReporting_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string error_reporting = 18;</code>
         *
         * @param value The errorReporting to set.
         * @return This builder for chaining.
         */
        public Builder setErrorReporting(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            errorReporting_ = value;
            bitField0_ |= 0x00010000;
            onChanged();
            return this;
        }

        /**
         * <code>string error_reporting = 18;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearErrorReporting() {
            errorReporting_ = getDefaultInstance().getErrorReporting();
            bitField0_ = (bitField0_ & ~0x00010000);
            onChanged();
            return this;
        }

        /**
         * <code>string error_reporting = 18;</code>
         *
         * @param value The bytes for errorReporting to set.
         * @return This builder for chaining.
         */
        public Builder setErrorReportingBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            errorReporting_ = value;
            bitField0_ |= 0x00010000;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x20000.
         */
        private Object defaultCharset_ = "";

        /**
         * <code>string default_charset = 19;</code>
         *
         * @return The defaultCharset.
         */
        public String getDefaultCharset() {
            Object ref = defaultCharset_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                defaultCharset_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string default_charset = 19;</code>
         *
         * @return The bytes for defaultCharset.
         */
        public ByteString
        getDefaultCharsetBytes() {
            Object ref = defaultCharset_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                defaultCharset_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string default_charset = 19;</code>
         *
         * @param value The defaultCharset to set.
         * @return This builder for chaining.
         */
        public Builder setDefaultCharset(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            defaultCharset_ = value;
            bitField0_ |= 0x00020000;
            onChanged();
            return this;
        }

        /**
         * <code>string default_charset = 19;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDefaultCharset() {
            defaultCharset_ = getDefaultInstance().getDefaultCharset();
            bitField0_ = (bitField0_ & ~0x00020000);
            onChanged();
            return this;
        }

        /**
         * <code>string default_charset = 19;</code>
         *
         * @param value The bytes for defaultCharset to set.
         * @return This builder for chaining.
         */
        public Builder setDefaultCharsetBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            defaultCharset_ = value;
            bitField0_ |= 0x00020000;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x40000.
         */
        private boolean prozessstartErlaubt_;

        /**
         * <code>bool prozessstart_erlaubt = 20;</code>
         *
         * @return The prozessstartErlaubt.
         */
        @Override
        public boolean getProzessstartErlaubt() {
            return prozessstartErlaubt_;
        }

        /**
         * <code>bool prozessstart_erlaubt = 20;</code>
         *
         * @param value The prozessstartErlaubt to set.
         * @return This builder for chaining.
         */
        public Builder setProzessstartErlaubt(boolean value) {

            prozessstartErlaubt_ = value;
            bitField0_ |= 0x00040000;
            onChanged();
            return this;
        }

        /**
         * <code>bool prozessstart_erlaubt = 20;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearProzessstartErlaubt() {
            bitField0_ = (bitField0_ & ~0x00040000);
            prozessstartErlaubt_ = false;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x80000.
         */
        private boolean sessionCookieSecure_;

        /**
         * <code>bool session_cookie_secure = 21;</code>
         *
         * @return The sessionCookieSecure.
         */
        @Override
        public boolean getSessionCookieSecure() {
            return sessionCookieSecure_;
        }

        /**
         * <code>bool session_cookie_secure = 21;</code>
         *
         * @param value The sessionCookieSecure to set.
         * @return This builder for chaining.
         */
        public Builder setSessionCookieSecure(boolean value) {

            sessionCookieSecure_ = value;
            bitField0_ |= 0x00080000;
            onChanged();
            return this;
        }

        /**
         * <code>bool session_cookie_secure = 21;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSessionCookieSecure() {
            bitField0_ = (bitField0_ & ~0x00080000);
            sessionCookieSecure_ = false;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x100000.
         */
        private boolean sessionCookieHttponly_;

        /**
         * <code>bool session_cookie_httponly = 22;</code>
         *
         * @return The sessionCookieHttponly.
         */
        @Override
        public boolean getSessionCookieHttponly() {
            return sessionCookieHttponly_;
        }

        /**
         * <code>bool session_cookie_httponly = 22;</code>
         *
         * @param value The sessionCookieHttponly to set.
         * @return This builder for chaining.
         */
        public Builder setSessionCookieHttponly(boolean value) {

            sessionCookieHttponly_ = value;
            bitField0_ |= 0x00100000;
            onChanged();
            return this;
        }

        /**
         * <code>bool session_cookie_httponly = 22;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSessionCookieHttponly() {
            bitField0_ = (bitField0_ & ~0x00100000);
            sessionCookieHttponly_ = false;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x200000.
         */
        private Object sessionCookieSamesite_ = "";

        /**
         * <code>string session_cookie_samesite = 23;</code>
         *
         * @return The sessionCookieSamesite.
         */
        public String getSessionCookieSamesite() {
            Object ref = sessionCookieSamesite_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                sessionCookieSamesite_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string session_cookie_samesite = 23;</code>
         *
         * @return The bytes for sessionCookieSamesite.
         */
        public ByteString
        getSessionCookieSamesiteBytes() {
            Object ref = sessionCookieSamesite_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                sessionCookieSamesite_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string session_cookie_samesite = 23;</code>
         *
         * @param value The sessionCookieSamesite to set.
         * @return This builder for chaining.
         */
        public Builder setSessionCookieSamesite(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            sessionCookieSamesite_ = value;
            bitField0_ |= 0x00200000;
            onChanged();
            return this;
        }

        /**
         * <code>string session_cookie_samesite = 23;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSessionCookieSamesite() {
            sessionCookieSamesite_ = getDefaultInstance().getSessionCookieSamesite();
            bitField0_ = (bitField0_ & ~0x00200000);
            onChanged();
            return this;
        }

        /**
         * <code>string session_cookie_samesite = 23;</code>
         *
         * @param value The bytes for sessionCookieSamesite to set.
         * @return This builder for chaining.
         */
        public Builder setSessionCookieSamesiteBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            sessionCookieSamesite_ = value;
            bitField0_ |= 0x00200000;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x400000.
         */
        private boolean sessionUseStrictMode_;

        /**
         * <code>bool session_use_strict_mode = 24;</code>
         *
         * @return The sessionUseStrictMode.
         */
        @Override
        public boolean getSessionUseStrictMode() {
            return sessionUseStrictMode_;
        }

        /**
         * <code>bool session_use_strict_mode = 24;</code>
         *
         * @param value The sessionUseStrictMode to set.
         * @return This builder for chaining.
         */
        public Builder setSessionUseStrictMode(boolean value) {

            sessionUseStrictMode_ = value;
            bitField0_ |= 0x00400000;
            onChanged();
            return this;
        }

        /**
         * <code>bool session_use_strict_mode = 24;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSessionUseStrictMode() {
            bitField0_ = (bitField0_ & ~0x00400000);
            sessionUseStrictMode_ = false;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x00800000 doubles as the presence flag here, unlike the message, which uses
         * bit 0x1.
         */
        private boolean opcacheValidateTimestamps_;

        /**
         * <code>optional bool opcache_validate_timestamps = 25;</code>
         *
         * @return Whether the opcacheValidateTimestamps field is set.
         */
        @Override
        public boolean hasOpcacheValidateTimestamps() {
            // Reads the builder's own layout; passing the message's mask 0x1 here would test
            // version instead.
            return ((bitField0_ & 0x00800000) != 0);
        }

        /**
         * <code>optional bool opcache_validate_timestamps = 25;</code>
         *
         * @return The opcacheValidateTimestamps.
         */
        @Override
        public boolean getOpcacheValidateTimestamps() {
            return opcacheValidateTimestamps_;
        }

        /**
         * <code>optional bool opcache_validate_timestamps = 25;</code>
         *
         * @param value The opcacheValidateTimestamps to set.
         * @return This builder for chaining.
         */
        public Builder setOpcacheValidateTimestamps(boolean value) {

            // Marks the field present even for false, so the built message writes it and reports
            // hasOpcacheValidateTimestamps true.
            opcacheValidateTimestamps_ = value;
            bitField0_ |= 0x00800000;
            onChanged();
            return this;
        }

        /**
         * <code>optional bool opcache_validate_timestamps = 25;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearOpcacheValidateTimestamps() {
            // Returns the field to unset, so the built message neither writes it nor mixes it into
            // hashCode.
            bitField0_ = (bitField0_ & ~0x00800000);
            opcacheValidateTimestamps_ = false;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x01000000, mapped to message presence bit 0x2 in buildPartial0.
         */
        private int opcacheRevalidateFreq_;

        /**
         * <code>optional int32 opcache_revalidate_freq = 26;</code>
         *
         * @return Whether the opcacheRevalidateFreq field is set.
         */
        @Override
        public boolean hasOpcacheRevalidateFreq() {
            return ((bitField0_ & 0x01000000) != 0);
        }

        /**
         * <pre>
         * opcache.revalidate_freq
         * </pre>
         *
         * <code>optional int32 opcache_revalidate_freq = 26;</code>
         *
         * @return The opcacheRevalidateFreq.
         */
        @Override
        public int getOpcacheRevalidateFreq() {
            return opcacheRevalidateFreq_;
        }

        /**
         * <pre>
         * opcache.revalidate_freq
         * </pre>
         *
         * <code>optional int32 opcache_revalidate_freq = 26;</code>
         *
         * @param value The opcacheRevalidateFreq to set.
         * @return This builder for chaining.
         */
        public Builder setOpcacheRevalidateFreq(int value) {

            // An explicit 0 marks the field present, unlike the implicit int fields, where 0 is
            // indistinguishable from unset.
            opcacheRevalidateFreq_ = value;
            bitField0_ |= 0x01000000;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * opcache.revalidate_freq
         * </pre>
         *
         * <code>optional int32 opcache_revalidate_freq = 26;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearOpcacheRevalidateFreq() {
            bitField0_ = (bitField0_ & ~0x01000000);
            opcacheRevalidateFreq_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x02000000.
         */
        private int pmMaxRequests_;

        /**
         * <code>int32 pm_max_requests = 27;</code>
         *
         * @return The pmMaxRequests.
         */
        @Override
        public int getPmMaxRequests() {
            return pmMaxRequests_;
        }

        /**
         * <code>int32 pm_max_requests = 27;</code>
         *
         * @param value The pmMaxRequests to set.
         * @return This builder for chaining.
         */
        public Builder setPmMaxRequests(int value) {

            pmMaxRequests_ = value;
            bitField0_ |= 0x02000000;
            onChanged();
            return this;
        }

        /**
         * <code>int32 pm_max_requests = 27;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPmMaxRequests() {
            bitField0_ = (bitField0_ & ~0x02000000);
            pmMaxRequests_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x04000000.
         */
        private int pmProcessIdleTimeout_;

        /**
         * <code>int32 pm_process_idle_timeout = 28;</code>
         *
         * @return The pmProcessIdleTimeout.
         */
        @Override
        public int getPmProcessIdleTimeout() {
            return pmProcessIdleTimeout_;
        }

        /**
         * <code>int32 pm_process_idle_timeout = 28;</code>
         *
         * @param value The pmProcessIdleTimeout to set.
         * @return This builder for chaining.
         */
        public Builder setPmProcessIdleTimeout(int value) {

            pmProcessIdleTimeout_ = value;
            bitField0_ |= 0x04000000;
            onChanged();
            return this;
        }

        /**
         * <code>int32 pm_process_idle_timeout = 28;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPmProcessIdleTimeout() {
            bitField0_ = (bitField0_ & ~0x04000000);
            pmProcessIdleTimeout_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x08000000.
         */
        private int requestTerminateTimeout_;

        /**
         * <code>int32 request_terminate_timeout = 29;</code>
         *
         * @return The requestTerminateTimeout.
         */
        @Override
        public int getRequestTerminateTimeout() {
            return requestTerminateTimeout_;
        }

        /**
         * <code>int32 request_terminate_timeout = 29;</code>
         *
         * @param value The requestTerminateTimeout to set.
         * @return This builder for chaining.
         */
        public Builder setRequestTerminateTimeout(int value) {

            requestTerminateTimeout_ = value;
            bitField0_ |= 0x08000000;
            onChanged();
            return this;
        }

        /**
         * <code>int32 request_terminate_timeout = 29;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearRequestTerminateTimeout() {
            bitField0_ = (bitField0_ & ~0x08000000);
            requestTerminateTimeout_ = 0;
            onChanged();
            return this;
        }

        /**
         * Builder bit 0x10000000, the last per-field flag before the zusatz copy bit.
         */
        private int requestSlowlogTimeout_;

        /**
         * <code>int32 request_slowlog_timeout = 30;</code>
         *
         * @return The requestSlowlogTimeout.
         */
        @Override
        public int getRequestSlowlogTimeout() {
            return requestSlowlogTimeout_;
        }

        /**
         * <code>int32 request_slowlog_timeout = 30;</code>
         *
         * @param value The requestSlowlogTimeout to set.
         * @return This builder for chaining.
         */
        public Builder setRequestSlowlogTimeout(int value) {

            requestSlowlogTimeout_ = value;
            bitField0_ |= 0x10000000;
            onChanged();
            return this;
        }

        /**
         * <code>int32 request_slowlog_timeout = 30;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearRequestSlowlogTimeout() {
            bitField0_ = (bitField0_ & ~0x10000000);
            requestSlowlogTimeout_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared empty list with bit 0x20000000 clear; becomes null once
         * zusatzBuilder_ takes ownership of the elements.
         */
        private List<IniZeile> zusatz_ = java.util.Collections.emptyList();

        /**
         * Copies at most once per ownership period: while bit 0x20000000 is set, the list is
         * already private and is changed in place.
         */
        private void ensureZusatzIsMutable() {
            if (!((bitField0_ & 0x20000000) != 0)) {
                zusatz_ = new ArrayList<IniZeile>(zusatz_);
                bitField0_ |= 0x20000000;
            }
        }

        /**
         * Null until a nested element builder is requested; from then on it holds the elements and
         * every zusatz method takes its non-null branch.
         */
        private RepeatedFieldBuilder<IniZeile, IniZeile.Builder, IniZeileOrBuilder> zusatzBuilder_;

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public List<IniZeile> getZusatzList() {
            if (zusatzBuilder_ == null) {
                // An unmodifiable view, not a snapshot: later additions through this builder show
                // up in it while the same private ArrayList is in use.
                return java.util.Collections.unmodifiableList(zusatz_);
            } else {
                return zusatzBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public int getZusatzCount() {
            if (zusatzBuilder_ == null) {
                return zusatz_.size();
            } else {
                return zusatzBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public IniZeile getZusatz(int index) {
            if (zusatzBuilder_ == null) {
                return zusatz_.get(index);
            } else {
                return zusatzBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder setZusatz(
                int index, IniZeile value) {
            // The null check is done here only in list mode; in builder mode setMessage is relied
            // on to reject null.
            if (zusatzBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureZusatzIsMutable();
                zusatz_.set(index, value);
                onChanged();
            } else {
                zusatzBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder setZusatz(
                int index, IniZeile.Builder builderForValue) {
            // builderForValue is built at call time, so later changes to that builder do not reach
            // the stored element.
            if (zusatzBuilder_ == null) {
                ensureZusatzIsMutable();
                zusatz_.set(index, builderForValue.build());
                onChanged();
            } else {
                zusatzBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder addZusatz(IniZeile value) {
            // Appends at the end; the list is made private first so a shared list is never
            // changed.
            if (zusatzBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureZusatzIsMutable();
                zusatz_.add(value);
                onChanged();
            } else {
                zusatzBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder addZusatz(
                int index, IniZeile value) {
            // Inserts before the element at index and shifts later ones; an index above the
            // current size throws.
            if (zusatzBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureZusatzIsMutable();
                zusatz_.add(index, value);
                onChanged();
            } else {
                zusatzBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder addZusatz(
                IniZeile.Builder builderForValue) {
            if (zusatzBuilder_ == null) {
                ensureZusatzIsMutable();
                zusatz_.add(builderForValue.build());
                onChanged();
            } else {
                zusatzBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder addZusatz(
                int index, IniZeile.Builder builderForValue) {
            if (zusatzBuilder_ == null) {
                ensureZusatzIsMutable();
                zusatz_.add(index, builderForValue.build());
                onChanged();
            } else {
                zusatzBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder addAllZusatz(
                Iterable<? extends IniZeile> values) {
            // Copies every element of values onto the end of the list, in iteration order.
            if (zusatzBuilder_ == null) {
                ensureZusatzIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, zusatz_);
                onChanged();
            } else {
                zusatzBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder clearZusatz() {
            // In list mode the list returns to the shared empty one and the copy bit is cleared;
            // in builder mode the field builder empties itself and keeps ownership.
            if (zusatzBuilder_ == null) {
                zusatz_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x20000000);
                onChanged();
            } else {
                zusatzBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public Builder removeZusatz(int index) {
            // Removes the element at index and shifts later ones down; out-of-range indexes throw.
            if (zusatzBuilder_ == null) {
                ensureZusatzIsMutable();
                zusatz_.remove(index);
                onChanged();
            } else {
                zusatzBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public IniZeile.Builder getZusatzBuilder(
                int index) {
            // Switches this builder to field-builder mode for good; later reads and writes of
            // zusatz go through zusatzBuilder_.
            return internalGetZusatzFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public IniZeileOrBuilder getZusatzOrBuilder(
                int index) {
            // Returns the stored message in list mode, or the live nested builder for an element
            // already being edited in builder mode.
            if (zusatzBuilder_ == null) {
                return zusatz_.get(index);
            } else {
                return zusatzBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public List<? extends IniZeileOrBuilder>
        getZusatzOrBuilderList() {
            if (zusatzBuilder_ != null) {
                return zusatzBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(zusatz_);
            }
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public IniZeile.Builder addZusatzBuilder() {
            // Appends a new element seeded from IniZeile's default instance and returns its
            // builder; edits made to it appear when this builder builds.
            return internalGetZusatzFieldBuilder().addBuilder(
                    IniZeile.getDefaultInstance());
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public IniZeile.Builder addZusatzBuilder(
                int index) {
            // As above, but inserts at index, shifting later elements.
            return internalGetZusatzFieldBuilder().addBuilder(
                    index, IniZeile.getDefaultInstance());
        }

        /**
         * <code>repeated .kastra.v1.IniZeile zusatz = 31;</code>
         */
        public List<IniZeile.Builder>
        getZusatzBuilderList() {
            // Forces builder mode and returns one builder per element, creating them where needed.
            return internalGetZusatzFieldBuilder().getBuilderList();
        }

        /**
         * Moves the current list into a new RepeatedFieldBuilder, passing along whether it is
         * private (bit 0x20000000) so a shared list is copied before any change, and linking to
         * this builder as parent; zusatz_ is then set to null so only one owner remains.
         */
        private RepeatedFieldBuilder<IniZeile, IniZeile.Builder, IniZeileOrBuilder> internalGetZusatzFieldBuilder() {
            if (zusatzBuilder_ == null) {
                zusatzBuilder_ = new RepeatedFieldBuilder<IniZeile, IniZeile.Builder, IniZeileOrBuilder>(
                        zusatz_,
                        ((bitField0_ & 0x20000000) != 0),
                        getParentForChildren(),
                        isClean());
                zusatz_ = null;
            }
            return zusatzBuilder_;
        }

        // @@protoc_insertion_point(builder_scope:kastra.v1.PhpSettings)
    }

    // @@protoc_insertion_point(class_scope:kastra.v1.PhpSettings)
    private static final PhpSettings DEFAULT_INSTANCE;

    static {
        // Built with the no-arg constructor, so every field is at its default; newBuilder,
        // toBuilder and mergeFrom compare against this exact instance.
        DEFAULT_INSTANCE = new PhpSettings();
    }

    public static PhpSettings getDefaultInstance() {
        // Returns the single shared instance; mergeFrom uses identity against it to skip work.
        return DEFAULT_INSTANCE;
    }

    private static final Parser<PhpSettings>
            PARSER = new AbstractParser<PhpSettings>() {
        @Override
        public PhpSettings parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse starts from a fresh empty builder, so nothing carries over between calls.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Failures carry the partly filled message built from what was read before the
                // error, so callers can inspect it through the exception.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // An uninitialized-message error is turned into a parse error with the partial
                // message attached; with no required fields here, this branch is not reached by
                // the code above.
                throw e.asInvalidProtocolBufferException()
                        .setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Any other IOException is wrapped as a protocol error so parsePartialFrom throws
                // only InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial, not build, is used, so no initialization check runs here; callers that
            // use build-style parse methods get that check from the parser base class.
            return builder.buildPartial();
        }
    };

    /**
     * The shared parser for this type, the same instance as PARSER used by every static parse
     * method above.
     */
    public static Parser<PhpSettings> parser() {
        return PARSER;
    }

    @Override
    public Parser<PhpSettings> getParserForType() {
        return PARSER;
    }

    @Override
    public PhpSettings getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
