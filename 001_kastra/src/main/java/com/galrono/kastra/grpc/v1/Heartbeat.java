/*
 * Holds one read-only record made of a sent_at Timestamp, five load and CPU doubles, six int64
 * byte counts, a string-to-string service_status map, an optional oom_kills count, the oom_letzte
 * string and an optional nested WildflyWache, and converts it to and from the protobuf wire
 * format. Values are collected in the nested Builder. Its buildPartial0 copies them into a new
 * message and folds the Builder's seventeen per-field bits into the message's three presence bits.
 * Every parse entry point runs through PARSER, which fills a fresh Builder with its tag loop and
 * then builds the result. writeTo, the size computation, equals and hashCode all apply the same
 * rule: implicit fields count only when non-zero, and sent_at, oom_kills and wildfly_wache count
 * only when their bit is set. Because a built message never changes, its size and hash are cached
 * after first use.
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
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.MapFieldReflectionAccessor;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;

/**
 * A built message is never changed through its public methods: fields are assigned only by the
 * private constructors and by Builder.buildPartial0. That is what lets getSerializedSize, hashCode
 * and isInitialized cache their results in fields. The only later writes are to oomLetzte_, which
 * switches between two equal representations, and to the memo fields themselves.
 */
@SuppressWarnings("all")
public final class Heartbeat extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:kastra.v1.Heartbeat)
        HeartbeatOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Tracks presence only for the three fields that have it: 0x1 is sent_at, 0x2 is oom_kills and
     * 0x4 is wildfly_wache. The Builder numbers its bits per field instead, so buildPartial0
     * translates them. For example, builder bit 0x4000 for oom_kills becomes 0x2 here, and builder
     * bit 0x10000 for wildfly_wache becomes 0x4.
     */
    private int bitField0_;

    static {
        // Runs once at class load and checks that the protobuf runtime on the classpath accepts
        // the major, minor and patch numbers declared here. If the check fails, it throws and the
        // class never finishes initializing, so no Heartbeat can be created or parsed.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 36,
                /* patch= */ 2,
                /* suffix= */ "",
                "Heartbeat");
    }

    // Use Heartbeat.newBuilder() to construct.
    private Heartbeat(GeneratedMessage.Builder<?> builder) {
        // The superclass takes only builder-level state such as unknown fields. Field values are
        // assigned right afterwards by Builder.buildPartial0, and any field whose builder bit is
        // clear keeps its declared default of zero, null or the empty string.
        super(builder);
    }

    /**
     * Used only to create DEFAULT_INSTANCE. All numbers stay zero, the nested message references
     * stay null, serviceStatus_ stays null and bitField0_ stays 0, so every has method on that
     * instance reports false.
     */
    private Heartbeat() {
        oomLetzte_ = "";
    }

    /**
     * The descriptor object is held in a static field of Agent. This class and its Builder return
     * the same instance, so reflection on either one sees the same schema.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return Agent.internal_static_kastra_v1_Heartbeat_descriptor;
    }

    @Override
    public Descriptors.Descriptor
    getDescriptorForType() {
        return Agent.internal_static_kastra_v1_Heartbeat_descriptor;
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    protected MapFieldReflectionAccessor internalGetMapFieldReflection(
            int number) {
        // Field 7 is the only map field in this message. A reflective request for any other number
        // is treated as a programming error and fails at once with a RuntimeException instead of
        // returning null.
        switch (number) {
            case 7:
                return internalGetServiceStatus();
            default:
                throw new RuntimeException(
                        "Invalid map field number: " + number);
        }
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective accessors to both Heartbeat and
        // Builder on its first call. Later calls return the same table without doing that work
        // again.
        return Agent.internal_static_kastra_v1_Heartbeat_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Heartbeat.class, Heartbeat.Builder.class);
    }

    // optional .google.protobuf.Timestamp sent_at = 1;
    public static final int SENT_AT_FIELD_NUMBER = 1;
    /**
     * Stays null whenever sent_at was never set. The getters then return Timestamp's default
     * instance, so callers must use hasSentAt to tell an unset field from a set but zero
     * timestamp.
     */
    private com.google.protobuf.Timestamp sentAt_;

    @Override
    public boolean hasSentAt() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public com.google.protobuf.Timestamp getSentAt() {
        return sentAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : sentAt_;
    }

    @Override
    public com.google.protobuf.TimestampOrBuilder getSentAtOrBuilder() {
        // A built message holds no nested builder, so the stored Timestamp itself serves as the
        // read-only view, with the default instance used when it is null.
        return sentAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : sentAt_;
    }

    // double load1 = 2;
    public static final int LOAD1_FIELD_NUMBER = 2;
    /**
     * Has implicit presence: no bit tracks it. A stored 0.0 is therefore indistinguishable from an
     * unset field, and neither one is written to the wire.
     */
    private double load1_ = 0D;
    /**
     * <code>double load1 = 2;</code>
     *
     * @return The load1.
     */
    @Override
    public double getLoad1() {
        return load1_;
    }

    // int64 memory_total_bytes = 3;
    public static final int MEMORY_TOTAL_BYTES_FIELD_NUMBER = 3;
    /**
     * Like the other plain int64 fields, zero means unset. Any other long, negative values
     * included, is stored and round-trips unchanged.
     */
    private long memoryTotalBytes_ = 0L;

    @Override
    public long getMemoryTotalBytes() {
        return memoryTotalBytes_;
    }

    // int64 memory_available_bytes = 4;
    public static final int MEMORY_AVAILABLE_BYTES_FIELD_NUMBER = 4;
    private long memoryAvailableBytes_ = 0L;

    @Override
    public long getMemoryAvailableBytes() {
        return memoryAvailableBytes_;
    }

    // int64 disk_total_bytes = 5;
    public static final int DISK_TOTAL_BYTES_FIELD_NUMBER = 5;
    private long diskTotalBytes_ = 0L;

    @Override
    public long getDiskTotalBytes() {
        return diskTotalBytes_;
    }

    // int64 disk_free_bytes = 6;
    public static final int DISK_FREE_BYTES_FIELD_NUMBER = 6;
    private long diskFreeBytes_ = 0L;

    @Override
    public long getDiskFreeBytes() {
        return diskFreeBytes_;
    }

    // map<string, string> service_status = 7;
    public static final int SERVICE_STATUS_FIELD_NUMBER = 7;

    /**
     * Because this is a nested holder class, the Java language creates defaultEntry only when the
     * map is first used. The entry fixes both key and value as STRING with empty-string defaults.
     * It is the template that writeTo, the size computation and the parse loop all use to encode
     * or decode a single map record.
     */
    private static final class ServiceStatusDefaultEntryHolder {
        static final MapEntry<
                String, String> defaultEntry =
                MapEntry.newDefaultInstance(
                        Agent.internal_static_kastra_v1_Heartbeat_ServiceStatusEntry_descriptor,
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.STRING,
                        "");
    }

    /**
     * Stays null when the message was built without touching the map. In that case
     * internalGetServiceStatus hands out a shared empty MapField, so every read path works without
     * allocating anything.
     */
    @SuppressWarnings("serial")
    private MapField<String, String> serviceStatus_;

    private MapField<String, String>
    internalGetServiceStatus() {
        if (serviceStatus_ == null) {
            return MapField.emptyMapField(
                    ServiceStatusDefaultEntryHolder.defaultEntry);
        }
        return serviceStatus_;
    }

    @Override
    public int getServiceStatusCount() {
        // Counts the distinct keys. Duplicate keys in parsed input have already collapsed into a
        // single entry by this point.
        return internalGetServiceStatus().getMap().size();
    }

    /**
     * <code>map&lt;string, string&gt; service_status = 7;</code>
     */
    @Override
    public boolean containsServiceStatus(
            String key) {
        // A null key is rejected with a NullPointerException before any lookup, because map keys
        // are never null here.
        Objects.requireNonNull(key, "map key");
        return internalGetServiceStatus().getMap().containsKey(key);
    }

    /**
     * Use {@link #getServiceStatusMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, String> getServiceStatus() {
        return getServiceStatusMap();
    }

    /**
     * <code>map&lt;string, string&gt; service_status = 7;</code>
     */
    @Override
    public Map<String, String> getServiceStatusMap() {
        // Returns the MapField's map view. On a built message that MapField was frozen by
        // buildPartial0, so any changes must go through a Builder.
        return internalGetServiceStatus().getMap();
    }

    /**
     * <code>map&lt;string, string&gt; service_status = 7;</code>
     */
    @Override
    public String getServiceStatusOrDefault(
            String key,
            String defaultValue) {
        Objects.requireNonNull(key, "map key");
        Map<
                String, String> map = internalGetServiceStatus().getMap();
        // containsKey is checked first so that a stored value always wins over defaultValue. For
        // example, with {"a":"up"}, asking for "a" with default "x" gives "up", and asking for "b"
        // gives "x".
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * <code>map&lt;string, string&gt; service_status = 7;</code>
     */
    @Override
    public String getServiceStatusOrThrow(
            String key) {
        Objects.requireNonNull(key, "map key");
        Map<
                String, String> map = internalGetServiceStatus().getMap();
        if (!map.containsKey(key)) {
            // A missing key raises an IllegalArgumentException with no message, instead of
            // returning null.
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    // double load5 = 8;
    public static final int LOAD5_FIELD_NUMBER = 8;
    private double load5_ = 0D;

    @Override
    public double getLoad5() {
        return load5_;
    }

    // double load15 = 9;
    public static final int LOAD15_FIELD_NUMBER = 9;
    private double load15_ = 0D;

    @Override
    public double getLoad15() {
        return load15_;
    }

    // double cpu_busy_ratio = 10;
    public static final int CPU_BUSY_RATIO_FIELD_NUMBER = 10;
    /**
     * Stored exactly as received. Nothing in this class limits it to a range such as 0 to 1.
     */
    private double cpuBusyRatio_ = 0D;
    /**
     * <code>double cpu_busy_ratio = 10;</code>
     *
     * @return The cpuBusyRatio.
     */
    @Override
    public double getCpuBusyRatio() {
        return cpuBusyRatio_;
    }

    // double cpu_iowait_ratio = 11;
    public static final int CPU_IOWAIT_RATIO_FIELD_NUMBER = 11;
    private double cpuIowaitRatio_ = 0D;
    /**
     * <code>double cpu_iowait_ratio = 11;</code>
     *
     * @return The cpuIowaitRatio.
     */
    @Override
    public double getCpuIowaitRatio() {
        return cpuIowaitRatio_;
    }

    // double cpu_steal_ratio = 12;
    public static final int CPU_STEAL_RATIO_FIELD_NUMBER = 12;
    private double cpuStealRatio_ = 0D;
    /**
     * <code>double cpu_steal_ratio = 12;</code>
     *
     * @return The cpuStealRatio.
     */
    @Override
    public double getCpuStealRatio() {
        return cpuStealRatio_;
    }

    // int64 swap_total_bytes = 13;
    public static final int SWAP_TOTAL_BYTES_FIELD_NUMBER = 13;
    private long swapTotalBytes_ = 0L;
    /**
     * <code>int64 swap_total_bytes = 13;</code>
     * @return The swapTotalBytes.
     */
    @Override
    public long getSwapTotalBytes() {
        return swapTotalBytes_;
    }

    // int64 swap_free_bytes = 14;
    public static final int SWAP_FREE_BYTES_FIELD_NUMBER = 14;
    private long swapFreeBytes_ = 0L;
    /**
     * <code>int64 swap_free_bytes = 14;</code>
     * @return The swapFreeBytes.
     */
    @Override
    public long getSwapFreeBytes() {
        return swapFreeBytes_;
    }

    // optional int64 oom_kills = 15;
    public static final int OOM_KILLS_FIELD_NUMBER = 15;
    /**
     * Unlike the other int64 fields, oom_kills has explicit presence through bit 0x2. An
     * explicitly set 0 is therefore distinguishable from unset, and it is still written to the
     * wire.
     */
    private long oomKills_ = 0L;
    /**
     * <code>optional int64 oom_kills = 15;</code>
     * @return Whether the oomKills field is set.
     */
    @Override
    public boolean hasOomKills() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional int64 oom_kills = 15;</code>
     * @return The oomKills.
     */
    @Override
    public long getOomKills() {
        // Returns 0 when the field is unset, so callers need hasOomKills to tell the two cases
        // apart.
        return oomKills_;
    }

    // string oom_letzte = 16;
    public static final int OOM_LETZTE_FIELD_NUMBER = 16;
    @SuppressWarnings("serial")
    private volatile Object oomLetzte_ = "";
    /**
     * <code>string oom_letzte = 16;</code>
     * @return The oomLetzte.
     */
    @Override
    public String getOomLetzte() {
        Object ref = oomLetzte_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            // After parsing, the value may be held as a ByteString. It is decoded once here and
            // the String is stored back, so later calls return it without decoding again.
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            oomLetzte_ = s;
            return s;
        }
    }
    /**
     * <code>string oom_letzte = 16;</code>
     * @return The bytes for oomLetzte.
     */
    @Override
    public ByteString
    getOomLetzteBytes() {
        Object ref = oomLetzte_;
        if (ref instanceof String) {
            // Encodes the String once and keeps the bytes, so that serializing the same message
            // repeatedly does not re-encode it. getOomLetzte can decode the bytes back whenever
            // the String is needed.
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            oomLetzte_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    // optional .kastra.v1.WildflyWache wildfly_wache = 17;
    public static final int WILDFLY_WACHE_FIELD_NUMBER = 17;
    /**
     * Stays null when wildfly_wache is unset, and its presence is tracked by bit 0x4. The getters
     * then return WildflyWache's default instance, never null.
     */
    private WildflyWache wildflyWache_;
    /**
     * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
     * @return Whether the wildflyWache field is set.
     */
    @Override
    public boolean hasWildflyWache() {
        return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
     * @return The wildflyWache.
     */
    @Override
    public WildflyWache getWildflyWache() {
        return wildflyWache_ == null ? WildflyWache.getDefaultInstance() : wildflyWache_;
    }
    /**
     * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
     */
    @Override
    public WildflyWacheOrBuilder getWildflyWacheOrBuilder() {
        return wildflyWache_ == null ? WildflyWache.getDefaultInstance() : wildflyWache_;
    }

    /**
     * -1 means not yet checked, 1 means initialized and 0 means not initialized. No field in this
     * message is required, so the check below always ends by caching 1.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // Nothing needs to be validated, so the first call stores 1 and later calls return at the
        // first test.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes the fields in ascending field-number order. An implicit field is written only when it
     * is non-zero. An explicit field is written whenever its bit is set, even if its value is
     * zero. Unknown fields kept from parsing are appended last so they survive a round trip.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getSentAt());
        }
        // Comparing raw bits instead of the double value means -0.0 is still written, because only
        // its sign bit is set. +0.0, whose bits are all zero, is skipped. Every NaN also has
        // non-zero bits and is written.
        if (Double.doubleToRawLongBits(load1_) != 0) {
            output.writeDouble(2, load1_);
        }
        if (memoryTotalBytes_ != 0L) {
            output.writeInt64(3, memoryTotalBytes_);
        }
        if (memoryAvailableBytes_ != 0L) {
            output.writeInt64(4, memoryAvailableBytes_);
        }
        if (diskTotalBytes_ != 0L) {
            output.writeInt64(5, diskTotalBytes_);
        }
        if (diskFreeBytes_ != 0L) {
            output.writeInt64(6, diskFreeBytes_);
        }
        // Writes each map entry as a separate length-delimited record under field 7, built from
        // the default entry template. An empty map writes nothing at all.
        GeneratedMessage
                .serializeStringMapTo(
                        output,
                        internalGetServiceStatus(),
                        ServiceStatusDefaultEntryHolder.defaultEntry,
                        7);
        if (Double.doubleToRawLongBits(load5_) != 0) {
            output.writeDouble(8, load5_);
        }
        if (Double.doubleToRawLongBits(load15_) != 0) {
            output.writeDouble(9, load15_);
        }
        if (Double.doubleToRawLongBits(cpuBusyRatio_) != 0) {
            output.writeDouble(10, cpuBusyRatio_);
        }
        if (Double.doubleToRawLongBits(cpuIowaitRatio_) != 0) {
            output.writeDouble(11, cpuIowaitRatio_);
        }
        if (Double.doubleToRawLongBits(cpuStealRatio_) != 0) {
            output.writeDouble(12, cpuStealRatio_);
        }
        if (swapTotalBytes_ != 0L) {
            output.writeInt64(13, swapTotalBytes_);
        }
        if (swapFreeBytes_ != 0L) {
            output.writeInt64(14, swapFreeBytes_);
        }
        // Tests the presence bit, not the value, so an oom_kills that was set to 0 still produces
        // a record with value 0.
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeInt64(15, oomKills_);
        }
        // An empty string is skipped like any other zero value. isStringEmpty accepts either the
        // String or the ByteString form that oomLetzte_ may hold.
        if (!GeneratedMessage.isStringEmpty(oomLetzte_)) {
            GeneratedMessage.writeString(output, 16, oomLetzte_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeMessage(17, getWildflyWache());
        }
        // Unknown fields go last, after every known field, whatever their numbers are.
        getUnknownFields().writeTo(output);
    }

    /**
     * Must match writeTo condition for condition. The count computed here sizes the output and any
     * length prefix, so a field counted here but not written, or written but not counted, would
     * make the encoded length wrong.
     */
    private int computeSerializedSize_0() {
        int size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeMessageSize(1, getSentAt());
        }
        if (Double.doubleToRawLongBits(load1_) != 0) {
            size += CodedOutputStream
                    .computeDoubleSize(2, load1_);
        }
        if (memoryTotalBytes_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(3, memoryTotalBytes_);
        }
        if (memoryAvailableBytes_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(4, memoryAvailableBytes_);
        }
        if (diskTotalBytes_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(5, diskTotalBytes_);
        }
        if (diskFreeBytes_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(6, diskFreeBytes_);
        }
        // Each entry is sized as its own embedded message, so a temporary MapEntry is built for
        // every pair. For {"a":"b"}, the cost is the field-7 tag, plus a length prefix, plus the
        // entry's encoded key and value.
        for (Map.Entry<String, String> entry
                : internalGetServiceStatus().getMap().entrySet()) {
            MapEntry<String, String>
                    serviceStatus__ = ServiceStatusDefaultEntryHolder.defaultEntry.newBuilderForType()
                    .setKey(entry.getKey())
                    .setValue(entry.getValue())
                    .buildPartial();
            size += CodedOutputStream
                    .computeMessageSize(7, serviceStatus__);
        }
        if (Double.doubleToRawLongBits(load5_) != 0) {
            size += CodedOutputStream
                    .computeDoubleSize(8, load5_);
        }
        if (Double.doubleToRawLongBits(load15_) != 0) {
            size += CodedOutputStream
                    .computeDoubleSize(9, load15_);
        }
        if (Double.doubleToRawLongBits(cpuBusyRatio_) != 0) {
            size += CodedOutputStream
                    .computeDoubleSize(10, cpuBusyRatio_);
        }
        if (Double.doubleToRawLongBits(cpuIowaitRatio_) != 0) {
            size += CodedOutputStream
                    .computeDoubleSize(11, cpuIowaitRatio_);
        }
        if (Double.doubleToRawLongBits(cpuStealRatio_) != 0) {
            size += CodedOutputStream
                    .computeDoubleSize(12, cpuStealRatio_);
        }
        if (swapTotalBytes_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(13, swapTotalBytes_);
        }
        if (swapFreeBytes_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(14, swapFreeBytes_);
        }
        // Like writeTo, this uses the presence bit, so a set zero is counted. A 0 costs one tag
        // byte and one varint byte.
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream
                    .computeInt64Size(15, oomKills_);
        }
        if (!GeneratedMessage.isStringEmpty(oomLetzte_)) {
            size += GeneratedMessage.computeStringSize(16, oomLetzte_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += CodedOutputStream
                    .computeMessageSize(17, getWildflyWache());
        }
        return size;
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the size is first computed. The result is then cached, which is
        // valid only because a built message never changes.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        size += computeSerializedSize_0();
        // Unknown fields are added separately because computeSerializedSize_0 covers known fields
        // only, and writeTo emits both.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Starts with an identity check, so comparing a message with itself skips the
        // field-by-field walk.
        if (obj == this) {
            return true;
        }
        // Objects that are not Heartbeats are passed to the superclass comparison rather than
        // being rejected here.
        if (!(obj instanceof Heartbeat)) {
            return super.equals(obj);
        }
        Heartbeat other = (Heartbeat) obj;

        // For sent_at, presence is compared before value. An unset field and a field set to the
        // default Timestamp are therefore not equal.
        if (hasSentAt() != other.hasSentAt()) {
            return false;
        }
        if (hasSentAt()) {
            if (!getSentAt()
                    .equals(other.getSentAt())) {
                return false;
            }
        }
        // doubleToLongBits folds every NaN into a single bit pattern and keeps 0.0 apart from
        // -0.0. As a result, two messages whose load1 is NaN compare equal, while 0.0 and -0.0 do
        // not.
        if (Double.doubleToLongBits(getLoad1())
                != Double.doubleToLongBits(
                other.getLoad1())) {
            return false;
        }
        if (getMemoryTotalBytes()
                != other.getMemoryTotalBytes()) {
            return false;
        }
        if (getMemoryAvailableBytes()
                != other.getMemoryAvailableBytes()) {
            return false;
        }
        if (getDiskTotalBytes()
                != other.getDiskTotalBytes()) {
            return false;
        }
        if (getDiskFreeBytes()
                != other.getDiskFreeBytes()) {
            return false;
        }
        // The MapField comparison looks at the entries, so an absent map and an empty one compare
        // equal.
        if (!internalGetServiceStatus().equals(
                other.internalGetServiceStatus())) {
            return false;
        }
        if (Double.doubleToLongBits(getLoad5())
                != Double.doubleToLongBits(
                other.getLoad5())) {
            return false;
        }
        if (Double.doubleToLongBits(getLoad15())
                != Double.doubleToLongBits(
                other.getLoad15())) {
            return false;
        }
        if (Double.doubleToLongBits(getCpuBusyRatio())
                != Double.doubleToLongBits(
                other.getCpuBusyRatio())) {
            return false;
        }
        if (Double.doubleToLongBits(getCpuIowaitRatio())
                != Double.doubleToLongBits(
                other.getCpuIowaitRatio())) {
            return false;
        }
        if (Double.doubleToLongBits(getCpuStealRatio())
                != Double.doubleToLongBits(
                other.getCpuStealRatio())) {
            return false;
        }
        if (getSwapTotalBytes()
                != other.getSwapTotalBytes()) {
            return false;
        }
        if (getSwapFreeBytes()
                != other.getSwapFreeBytes()) {
            return false;
        }
        // As with sent_at, presence is compared first. oom_kills set to 0 differs from oom_kills
        // unset, even though getOomKills returns 0 for both.
        if (hasOomKills() != other.hasOomKills()) {
            return false;
        }
        if (hasOomKills()) {
            if (getOomKills()
                    != other.getOomKills()) {
                return false;
            }
        }
        // oom_letzte has no presence bit, so the decoded strings are compared directly. An empty
        // string equals an unset field.
        if (!getOomLetzte()
                .equals(other.getOomLetzte())) {
            return false;
        }
        if (hasWildflyWache() != other.hasWildflyWache()) {
            return false;
        }
        if (hasWildflyWache()) {
            if (!getWildflyWache()
                    .equals(other.getWildflyWache())) {
                return false;
            }
        }
        // Unknown fields take part in the comparison too. Two messages parsed from bytes carrying
        // different unrecognized fields are unequal even when every known field matches.
        if (!getUnknownFields().equals(other.getUnknownFields())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 also serves as the not-computed marker. A message whose hash happens to be 0 therefore
        // recomputes it on every call, which is correct but slower.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor's hash lowers the chance that a different message type with the
        // same field values gets the same hash.
        hash = (19 * hash) + getDescriptor().hashCode();
        // An explicit field is mixed in only when present, with its field number first and then
        // its value. This matches equals, which ignores the value when both sides lack the field.
        if (hasSentAt()) {
            hash = (37 * hash) + SENT_AT_FIELD_NUMBER;
            hash = (53 * hash) + getSentAt().hashCode();
        }
        // Implicit fields are mixed in unconditionally, even when zero. This stays consistent with
        // equals, which also compares them unconditionally.
        hash = (37 * hash) + LOAD1_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                Double.doubleToLongBits(getLoad1()));
        hash = (37 * hash) + MEMORY_TOTAL_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getMemoryTotalBytes());
        hash = (37 * hash) + MEMORY_AVAILABLE_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getMemoryAvailableBytes());
        hash = (37 * hash) + DISK_TOTAL_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getDiskTotalBytes());
        hash = (37 * hash) + DISK_FREE_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getDiskFreeBytes());
        // An empty map adds nothing, so a message with no entries hashes the same as one whose map
        // was never created. This agrees with equals.
        if (!internalGetServiceStatus().getMap().isEmpty()) {
            hash = (37 * hash) + SERVICE_STATUS_FIELD_NUMBER;
            hash = (53 * hash) + internalGetServiceStatus().hashCode();
        }
        hash = (37 * hash) + LOAD5_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                Double.doubleToLongBits(getLoad5()));
        hash = (37 * hash) + LOAD15_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                Double.doubleToLongBits(getLoad15()));
        hash = (37 * hash) + CPU_BUSY_RATIO_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                Double.doubleToLongBits(getCpuBusyRatio()));
        hash = (37 * hash) + CPU_IOWAIT_RATIO_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                Double.doubleToLongBits(getCpuIowaitRatio()));
        hash = (37 * hash) + CPU_STEAL_RATIO_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                Double.doubleToLongBits(getCpuStealRatio()));
        hash = (37 * hash) + SWAP_TOTAL_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getSwapTotalBytes());
        hash = (37 * hash) + SWAP_FREE_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getSwapFreeBytes());
        if (hasOomKills()) {
            hash = (37 * hash) + OOM_KILLS_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getOomKills());
        }
        hash = (37 * hash) + OOM_LETZTE_FIELD_NUMBER;
        hash = (53 * hash) + getOomLetzte().hashCode();
        if (hasWildflyWache()) {
            hash = (37 * hash) + WILDFLY_WACHE_FIELD_NUMBER;
            hash = (53 * hash) + getWildflyWache().hashCode();
        }
        // Unknown fields are mixed in last, matching their part in equals.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every byte-source overload delegates to PARSER. They throw InvalidProtocolBufferException on
     * malformed input, and the partially read message is attached to that exception.
     */
    public static Heartbeat parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Heartbeat parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Heartbeat parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Heartbeat parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Heartbeat parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Heartbeat parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream overloads may also fail on reading. parseWithIOException reports such read
     * failures as IOException rather than as a protobuf parse error.
     */
    public static Heartbeat parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static Heartbeat parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes. This lets several messages be
     * read one after another from a single stream.
     */
    public static Heartbeat parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static Heartbeat parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static Heartbeat parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static Heartbeat parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The builder starts out equal to the default instance, with every field unset.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(Heartbeat prototype) {
        // Equivalent to prototype.toBuilder(): it starts empty and merges every set field of
        // prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // When called on the shared default there is nothing to copy, so a bare Builder is
        // returned and mergeFrom is skipped.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent receives change notifications when this builder is edited as part of an
        // enclosing message's builder.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code kastra.v1.Heartbeat}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:kastra.v1.Heartbeat)
            HeartbeatOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return Agent.internal_static_kastra_v1_Heartbeat_descriptor;
        }

        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapFieldReflectionAccessor internalGetMapFieldReflection(
                int number) {
            // Read-only reflective access to the map. Unlike the mutable variant below, it does
            // not allocate and does not mark the builder changed.
            switch (number) {
                case 7:
                    return internalGetServiceStatus();
                default:
                    throw new RuntimeException(
                            "Invalid map field number: " + number);
            }
        }

        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
                int number) {
            // Goes through internalGetMutableServiceStatus, which copies a frozen map first and
            // marks field 7 as present and changed.
            switch (number) {
                case 7:
                    return internalGetMutableServiceStatus();
                default:
                    throw new RuntimeException(
                            "Invalid map field number: " + number);
            }
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Uses the same shared accessor table as the message, bound to both classes on first
            // use.
            return Agent.internal_static_kastra_v1_Heartbeat_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Heartbeat.class, Builder.class);
        }

        // Construct using Heartbeat.newBuilder()
        private Builder() {
            // Nested field builders are normally created only when first needed. The call below
            // may create them at once.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // alwaysUseFieldBuilders is a static flag inherited from the library base class. When
            // it is on, the nested builders for sent_at and wildfly_wache are created immediately
            // instead of on first use.
            if (Heartbeat.alwaysUseFieldBuilders) {
                internalGetSentAtFieldBuilder();
                internalGetWildflyWacheFieldBuilder();
            }
        }

        /**
         * Returns the builder to the default state. Nested field builders are disposed and
         * dropped, so nothing built later shares them with messages built earlier.
         */
        @Override
        public Builder clear() {
            super.clear();
            bitField0_ = 0;
            sentAt_ = null;
            if (sentAtBuilder_ != null) {
                sentAtBuilder_.dispose();
                sentAtBuilder_ = null;
            }
            load1_ = 0D;
            memoryTotalBytes_ = 0L;
            memoryAvailableBytes_ = 0L;
            diskTotalBytes_ = 0L;
            diskFreeBytes_ = 0L;
            // The map is cleared through the mutable accessor, which first copies it if an earlier
            // build froze it. Messages already built therefore keep their entries.
            internalGetMutableServiceStatus().clear();
            load5_ = 0D;
            load15_ = 0D;
            cpuBusyRatio_ = 0D;
            cpuIowaitRatio_ = 0D;
            cpuStealRatio_ = 0D;
            swapTotalBytes_ = 0L;
            swapFreeBytes_ = 0L;
            oomKills_ = 0L;
            oomLetzte_ = "";
            wildflyWache_ = null;
            if (wildflyWacheBuilder_ != null) {
                wildflyWacheBuilder_.dispose();
                wildflyWacheBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return Agent.internal_static_kastra_v1_Heartbeat_descriptor;
        }

        @Override
        public Heartbeat getDefaultInstanceForType() {
            return Heartbeat.getDefaultInstance();
        }

        @Override
        public Heartbeat build() {
            // isInitialized always reports true for this message, so build never throws here and
            // returns exactly what buildPartial returns.
            Heartbeat result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public Heartbeat buildPartial() {
            // The new message starts with all defaults. If no builder bit is set, buildPartial0 is
            // skipped and the result equals the default instance in content, though it is a
            // separate object.
            Heartbeat result = new Heartbeat(this);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            // onBuilt tells the library that a message was produced, which resets its change
            // tracking for parent builders.
            onBuilt();
            return result;
        }

        /**
         * Copies only the fields whose builder bit is set and translates presence into the
         * message's bits. For example, a builder bitField0_ of 0x4080 (load5 and oom_kills) copies
         * load5_ and oomKills_ and gives the message bitField0_ 0x2.
         */
        private void buildPartial0(Heartbeat result) {
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // When a nested builder exists it owns the value, and its build() provides it.
                // Otherwise the plain reference is used, which was set or parsed directly.
                result.sentAt_ = sentAtBuilder_ == null
                        ? sentAt_ : sentAtBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.load1_ = load1_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.memoryTotalBytes_ = memoryTotalBytes_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.memoryAvailableBytes_ = memoryAvailableBytes_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                result.diskTotalBytes_ = diskTotalBytes_;
            }
            if (((from_bitField0_ & 0x00000020) != 0)) {
                result.diskFreeBytes_ = diskFreeBytes_;
            }
            if (((from_bitField0_ & 0x00000040) != 0)) {
                // The builder's MapField is handed to the message and frozen. The builder keeps
                // the same reference, but its next mutation copies it first, so the built message
                // never sees later edits.
                result.serviceStatus_ = internalGetServiceStatus();
                result.serviceStatus_.makeImmutable();
            }
            if (((from_bitField0_ & 0x00000080) != 0)) {
                result.load5_ = load5_;
            }
            if (((from_bitField0_ & 0x00000100) != 0)) {
                result.load15_ = load15_;
            }
            if (((from_bitField0_ & 0x00000200) != 0)) {
                result.cpuBusyRatio_ = cpuBusyRatio_;
            }
            if (((from_bitField0_ & 0x00000400) != 0)) {
                result.cpuIowaitRatio_ = cpuIowaitRatio_;
            }
            if (((from_bitField0_ & 0x00000800) != 0)) {
                result.cpuStealRatio_ = cpuStealRatio_;
            }
            if (((from_bitField0_ & 0x00001000) != 0)) {
                result.swapTotalBytes_ = swapTotalBytes_;
            }
            if (((from_bitField0_ & 0x00002000) != 0)) {
                result.swapFreeBytes_ = swapFreeBytes_;
            }
            if (((from_bitField0_ & 0x00004000) != 0)) {
                result.oomKills_ = oomKills_;
                // The bit is set only for oom_kills and the two nested messages, because these are
                // the fields whose presence the message reports.
                to_bitField0_ |= 0x00000002;
            }
            if (((from_bitField0_ & 0x00008000) != 0)) {
                result.oomLetzte_ = oomLetzte_;
            }
            if (((from_bitField0_ & 0x00010000) != 0)) {
                result.wildflyWache_ = wildflyWacheBuilder_ == null
                        ? wildflyWache_ : wildflyWacheBuilder_.build();
                to_bitField0_ |= 0x00000004;
            }
            // The result's bits started at 0 in the constructor, so after this OR they hold
            // exactly the translated bits.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
            // A message of another type is merged reflectively by the superclass, field by field
            // through the descriptor.
            if (other instanceof Heartbeat) {
                return mergeFrom((Heartbeat) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(Heartbeat other) {
            // Uses an identity check against the shared default: merging it changes nothing, so
            // the whole walk is skipped.
            if (other == Heartbeat.getDefaultInstance()) {
                return this;
            }
            if (other.hasSentAt()) {
                // A present sent_at is merged into any existing value rather than replacing it,
                // following the mergeSentAt rules.
                mergeSentAt(other.getSentAt());
            }
            // Implicit fields are copied only when non-zero, so a merge cannot reset a value. With
            // this builder's load1 at 2.5 and the other's at 0.0, load1 stays 2.5. A -0.0 has
            // non-zero raw bits and does overwrite.
            if (Double.doubleToRawLongBits(other.getLoad1()) != 0) {
                setLoad1(other.getLoad1());
            }
            if (other.getMemoryTotalBytes() != 0L) {
                setMemoryTotalBytes(other.getMemoryTotalBytes());
            }
            if (other.getMemoryAvailableBytes() != 0L) {
                setMemoryAvailableBytes(other.getMemoryAvailableBytes());
            }
            if (other.getDiskTotalBytes() != 0L) {
                setDiskTotalBytes(other.getDiskTotalBytes());
            }
            if (other.getDiskFreeBytes() != 0L) {
                setDiskFreeBytes(other.getDiskFreeBytes());
            }
            // Entries from other replace entries with the same key here, and keys present only in
            // this builder are kept. The field 7 bit ends up set even if other's map was empty.
            internalGetMutableServiceStatus().mergeFrom(
                    other.internalGetServiceStatus());
            bitField0_ |= 0x00000040;
            if (Double.doubleToRawLongBits(other.getLoad5()) != 0) {
                setLoad5(other.getLoad5());
            }
            if (Double.doubleToRawLongBits(other.getLoad15()) != 0) {
                setLoad15(other.getLoad15());
            }
            if (Double.doubleToRawLongBits(other.getCpuBusyRatio()) != 0) {
                setCpuBusyRatio(other.getCpuBusyRatio());
            }
            if (Double.doubleToRawLongBits(other.getCpuIowaitRatio()) != 0) {
                setCpuIowaitRatio(other.getCpuIowaitRatio());
            }
            if (Double.doubleToRawLongBits(other.getCpuStealRatio()) != 0) {
                setCpuStealRatio(other.getCpuStealRatio());
            }
            if (other.getSwapTotalBytes() != 0L) {
                setSwapTotalBytes(other.getSwapTotalBytes());
            }
            if (other.getSwapFreeBytes() != 0L) {
                setSwapFreeBytes(other.getSwapFreeBytes());
            }
            // oom_kills has explicit presence, so it is copied whenever set, zero included. An
            // unset oom_kills in other leaves this builder's value alone.
            if (other.hasOomKills()) {
                setOomKills(other.getOomKills());
            }
            // getOomLetzte decodes other's value if needed and stores the String back. The stored
            // reference is then shared directly, which avoids a second conversion.
            if (!other.getOomLetzte().isEmpty()) {
                oomLetzte_ = other.oomLetzte_;
                bitField0_ |= 0x00008000;
                onChanged();
            }
            if (other.hasWildflyWache()) {
                mergeWildflyWache(other.getWildflyWache());
            }
            // Unknown fields from other are merged in, so they survive a merge followed by
            // serialization.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so a builder in any state can be built.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A null registry is refused at once, before any bytes are read and even if the input
            // holds no nested messages.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input, which ends the loop. Each tag is the
                    // field number times 8 plus the wire type. For example, 17 is field 2 (16)
                    // with type 1, a 64-bit double. 24 is field 3 with type 0, a varint. 130 is
                    // field 16 (128) with type 2, length-delimited.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            // If sent_at appears more than once, the later record is merged into
                            // the same nested builder instead of replacing it, which is the
                            // protobuf rule for embedded messages.
                            input.readMessage(
                                    internalGetSentAtFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        case 17: {
                            // For scalar fields, a later occurrence simply overwrites an earlier
                            // one. The bit is set even for a zero value, so buildPartial0 copies
                            // it.
                            load1_ = input.readDouble();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 17
                        case 24: {
                            memoryTotalBytes_ = input.readInt64();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 24
                        case 32: {
                            memoryAvailableBytes_ = input.readInt64();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 32
                        case 40: {
                            diskTotalBytes_ = input.readInt64();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 40
                        case 48: {
                            diskFreeBytes_ = input.readInt64();
                            bitField0_ |= 0x00000020;
                            break;
                        } // case 48
                        case 58: {
                            // Each field-7 record is parsed as a standalone key/value entry and
                            // put into the mutable map. A key that appears twice keeps the last
                            // value.
                            MapEntry<String, String>
                                    serviceStatus__ = input.readMessage(
                                    ServiceStatusDefaultEntryHolder.defaultEntry.getParserForType(),
                                    extensionRegistry);
                            internalGetMutableServiceStatus().getMutableMap().put(
                                    serviceStatus__.getKey(), serviceStatus__.getValue());
                            bitField0_ |= 0x00000040;
                            break;
                        } // case 58
                        case 65: {
                            load5_ = input.readDouble();
                            bitField0_ |= 0x00000080;
                            break;
                        } // case 65
                        case 73: {
                            load15_ = input.readDouble();
                            bitField0_ |= 0x00000100;
                            break;
                        } // case 73
                        case 81: {
                            cpuBusyRatio_ = input.readDouble();
                            bitField0_ |= 0x00000200;
                            break;
                        } // case 81
                        case 89: {
                            cpuIowaitRatio_ = input.readDouble();
                            bitField0_ |= 0x00000400;
                            break;
                        } // case 89
                        case 97: {
                            cpuStealRatio_ = input.readDouble();
                            bitField0_ |= 0x00000800;
                            break;
                        } // case 97
                        case 104: {
                            swapTotalBytes_ = input.readInt64();
                            bitField0_ |= 0x00001000;
                            break;
                        } // case 104
                        case 112: {
                            swapFreeBytes_ = input.readInt64();
                            bitField0_ |= 0x00002000;
                            break;
                        } // case 112
                        case 120: {
                            // Setting bit 0x4000 makes oom_kills count as present once it appears
                            // in the input, even with value 0.
                            oomKills_ = input.readInt64();
                            bitField0_ |= 0x00004000;
                            break;
                        } // case 120
                        case 130: {
                            // readStringRequireUtf8 rejects bytes that are not valid UTF-8 with an
                            // InvalidProtocolBufferException, so this field never holds
                            // undecodable text.
                            oomLetzte_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00008000;
                            break;
                        } // case 130
                        case 138: {
                            // A repeated wildfly_wache record is also merged into the same nested
                            // builder instead of replacing it.
                            input.readMessage(
                                    internalGetWildflyWacheFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00010000;
                            break;
                        } // case 138
                        default: {
                            // Unrecognized fields are kept so they can be written back later.
                            // parseUnknownField returns false only for an end-group tag, which
                            // also ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // An IOException that came from the stream and was wrapped during parsing is
                // rethrown as itself, so callers see the original read failure.
                throw e.unwrapIOException();
            } finally {
                // onChanged runs even when parsing fails, so a parent builder is told about
                // whatever fields were read before the error.
                onChanged();
            } // finally
            return this;
        }

        /**
         * Holds one bit per field in declaration order, from 0x1 for sent_at to 0x10000 for
         * wildfly_wache. For implicit fields a bit only means the field was assigned in this
         * builder, which lets buildPartial0 skip untouched fields.
         */
        private int bitField0_;

        /**
         * The value lives in sentAt_ or in sentAtBuilder_, never both. Once the field builder is
         * created, sentAt_ is set to null and every accessor reads through the builder.
         */
        private com.google.protobuf.Timestamp sentAt_;
        private SingleFieldBuilder<
                com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> sentAtBuilder_;

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         *
         * @return Whether the sentAt field is set.
         */
        public boolean hasSentAt() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         *
         * @return The sentAt.
         */
        public com.google.protobuf.Timestamp getSentAt() {
            if (sentAtBuilder_ == null) {
                return sentAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : sentAt_;
            } else {
                // Reads through the nested builder, which produces a message from its current
                // state.
                return sentAtBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         */
        public Builder setSentAt(com.google.protobuf.Timestamp value) {
            if (sentAtBuilder_ == null) {
                // A null value is rejected here. Once a nested builder exists, the value goes to
                // it instead and this field stays null.
                Objects.requireNonNull(value);
                sentAt_ = value;
            } else {
                sentAtBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         */
        public Builder setSentAt(
                com.google.protobuf.Timestamp.Builder builderForValue) {
            if (sentAtBuilder_ == null) {
                // builderForValue is built immediately, so later edits to that builder do not
                // reach this one.
                sentAt_ = builderForValue.build();
            } else {
                sentAtBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         */
        public Builder mergeSentAt(com.google.protobuf.Timestamp value) {
            if (sentAtBuilder_ == null) {
                // Merges field by field only when a non-default value is already present.
                // Otherwise value simply replaces it, which gives the same result without creating
                // a nested builder.
                if (((bitField0_ & 0x00000001) != 0) &&
                        sentAt_ != null &&
                        sentAt_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
                    getSentAtBuilder().mergeFrom(value);
                } else {
                    sentAt_ = value;
                }
            } else {
                sentAtBuilder_.mergeFrom(value);
            }
            if (sentAt_ != null) {
                bitField0_ |= 0x00000001;
                onChanged();
            }
            return this;
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         */
        public Builder clearSentAt() {
            // Clears the presence bit and drops both the plain value and any nested builder, so
            // hasSentAt turns false and the next build leaves sent_at null.
            bitField0_ = (bitField0_ & ~0x00000001);
            sentAt_ = null;
            if (sentAtBuilder_ != null) {
                sentAtBuilder_.dispose();
                sentAtBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         */
        public com.google.protobuf.Timestamp.Builder getSentAtBuilder() {
            // Asking for the nested builder marks sent_at as present at once, even if nothing is
            // later changed on it.
            bitField0_ |= 0x00000001;
            onChanged();
            return internalGetSentAtFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         */
        public com.google.protobuf.TimestampOrBuilder getSentAtOrBuilder() {
            // When a nested builder exists, its live view is returned without building a message.
            if (sentAtBuilder_ != null) {
                return sentAtBuilder_.getMessageOrBuilder();
            } else {
                return sentAt_ == null ?
                        com.google.protobuf.Timestamp.getDefaultInstance() : sentAt_;
            }
        }

        /**
         * <code>optional .google.protobuf.Timestamp sent_at = 1;</code>
         */
        private SingleFieldBuilder<
                com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> internalGetSentAtFieldBuilder() {
            // Creates the nested builder lazily. It is seeded with the current value and parented
            // so that its edits call back this builder's onChanged. Nulling sentAt_ afterwards
            // leaves the new builder as the only holder of the value.
            if (sentAtBuilder_ == null) {
                sentAtBuilder_ = new SingleFieldBuilder<
                        com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder>(
                        getSentAt(),
                        getParentForChildren(),
                        isClean());
                sentAt_ = null;
            }
            return sentAtBuilder_;
        }

        private double load1_;

        /**
         * <code>double load1 = 2;</code>
         *
         * @return The load1.
         */
        @Override
        public double getLoad1() {
            return load1_;
        }

        /**
         * <code>double load1 = 2;</code>
         *
         * @param value The load1 to set.
         * @return This builder for chaining.
         */
        public Builder setLoad1(double value) {

            // Setting 0.0 still sets the bit, so buildPartial0 copies it. The built message still
            // cannot tell that value from unset.
            load1_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>double load1 = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearLoad1() {
            // Clears the bit and restores 0.0, so the next build leaves the message's load1 at its
            // default.
            bitField0_ = (bitField0_ & ~0x00000002);
            load1_ = 0D;
            onChanged();
            return this;
        }

        private long memoryTotalBytes_;

        /**
         * <code>int64 memory_total_bytes = 3;</code>
         *
         * @return The memoryTotalBytes.
         */
        @Override
        public long getMemoryTotalBytes() {
            return memoryTotalBytes_;
        }

        /**
         * <code>int64 memory_total_bytes = 3;</code>
         *
         * @param value The memoryTotalBytes to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryTotalBytes(long value) {

            // Any long is accepted. A negative value is stored as given and later encoded by
            // writeInt64 as a ten-byte varint.
            memoryTotalBytes_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>int64 memory_total_bytes = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMemoryTotalBytes() {
            bitField0_ = (bitField0_ & ~0x00000004);
            memoryTotalBytes_ = 0L;
            onChanged();
            return this;
        }

        private long memoryAvailableBytes_;

        /**
         * <code>int64 memory_available_bytes = 4;</code>
         *
         * @return The memoryAvailableBytes.
         */
        @Override
        public long getMemoryAvailableBytes() {
            return memoryAvailableBytes_;
        }

        /**
         * <code>int64 memory_available_bytes = 4;</code>
         *
         * @param value The memoryAvailableBytes to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryAvailableBytes(long value) {

            memoryAvailableBytes_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>int64 memory_available_bytes = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMemoryAvailableBytes() {
            bitField0_ = (bitField0_ & ~0x00000008);
            memoryAvailableBytes_ = 0L;
            onChanged();
            return this;
        }

        private long diskTotalBytes_;

        /**
         * <code>int64 disk_total_bytes = 5;</code>
         *
         * @return The diskTotalBytes.
         */
        @Override
        public long getDiskTotalBytes() {
            return diskTotalBytes_;
        }

        /**
         * <code>int64 disk_total_bytes = 5;</code>
         *
         * @param value The diskTotalBytes to set.
         * @return This builder for chaining.
         */
        public Builder setDiskTotalBytes(long value) {

            diskTotalBytes_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <code>int64 disk_total_bytes = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDiskTotalBytes() {
            bitField0_ = (bitField0_ & ~0x00000010);
            diskTotalBytes_ = 0L;
            onChanged();
            return this;
        }

        private long diskFreeBytes_;

        /**
         * <code>int64 disk_free_bytes = 6;</code>
         *
         * @return The diskFreeBytes.
         */
        @Override
        public long getDiskFreeBytes() {
            return diskFreeBytes_;
        }

        /**
         * <code>int64 disk_free_bytes = 6;</code>
         *
         * @param value The diskFreeBytes to set.
         * @return This builder for chaining.
         */
        public Builder setDiskFreeBytes(long value) {

            diskFreeBytes_ = value;
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }

        /**
         * <code>int64 disk_free_bytes = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDiskFreeBytes() {
            bitField0_ = (bitField0_ & ~0x00000020);
            diskFreeBytes_ = 0L;
            onChanged();
            return this;
        }

        private MapField<
                String, String> serviceStatus_;

        /**
         * The read-only accessor never allocates or marks the builder changed. When the field is
         * null it returns the shared empty MapField.
         */
        private MapField<String, String>
        internalGetServiceStatus() {
            if (serviceStatus_ == null) {
                return MapField.emptyMapField(
                        ServiceStatusDefaultEntryHolder.defaultEntry);
            }
            return serviceStatus_;
        }

        private MapField<String, String>
        internalGetMutableServiceStatus() {
            // The MapField is created on first write and copied whenever it is frozen, which
            // happens after buildPartial0 has handed it to a message. This copy-on-write keeps
            // built messages unaffected by edits made later.
            if (serviceStatus_ == null) {
                serviceStatus_ = MapField.newMapField(
                        ServiceStatusDefaultEntryHolder.defaultEntry);
            }
            if (!serviceStatus_.isMutable()) {
                serviceStatus_ = serviceStatus_.copy();
            }
            // Every call marks field 7 present and notifies the parent, even if the caller then
            // only reads the map.
            bitField0_ |= 0x00000040;
            onChanged();
            return serviceStatus_;
        }

        public int getServiceStatusCount() {
            return internalGetServiceStatus().getMap().size();
        }

        /**
         * <code>map&lt;string, string&gt; service_status = 7;</code>
         */
        @Override
        public boolean containsServiceStatus(
                String key) {
            Objects.requireNonNull(key, "map key");
            return internalGetServiceStatus().getMap().containsKey(key);
        }

        /**
         * Use {@link #getServiceStatusMap()} instead.
         */
        @Override
        @Deprecated
        public Map<String, String> getServiceStatus() {
            return getServiceStatusMap();
        }

        /**
         * <code>map&lt;string, string&gt; service_status = 7;</code>
         */
        @Override
        public Map<String, String> getServiceStatusMap() {
            return internalGetServiceStatus().getMap();
        }

        /**
         * <code>map&lt;string, string&gt; service_status = 7;</code>
         */
        @Override
        public String getServiceStatusOrDefault(
                String key,
                String defaultValue) {
            Objects.requireNonNull(key, "map key");
            Map<
                    String, String> map = internalGetServiceStatus().getMap();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }

        /**
         * <code>map&lt;string, string&gt; service_status = 7;</code>
         */
        @Override
        public String getServiceStatusOrThrow(
                String key) {
            Objects.requireNonNull(key, "map key");
            Map<
                    String, String> map = internalGetServiceStatus().getMap();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        /**
         * The mutable accessor called next sets bit 0x40 again. Afterwards the bit is on, and the
         * empty map is what buildPartial0 passes on.
         */
        public Builder clearServiceStatus() {
            bitField0_ = (bitField0_ & ~0x00000040);
            internalGetMutableServiceStatus().getMutableMap()
                    .clear();
            return this;
        }

        /**
         * <code>map&lt;string, string&gt; service_status = 7;</code>
         */
        public Builder removeServiceStatus(String key) {
            // A null key is rejected. Removing a key that is not present leaves the map unchanged.
            Objects.requireNonNull(key, "map key");
            internalGetMutableServiceStatus().getMutableMap()
                    .remove(key);
            return this;
        }

        /**
         * Use alternate mutation accessors instead.
         */
        @Deprecated
        public Map<String, String> getMutableServiceStatus() {
            // The returned map is the builder's live mutable map, so any write to it changes this
            // builder directly.
            bitField0_ |= 0x00000040;
            return internalGetMutableServiceStatus().getMutableMap();
        }

        /**
         * <code>map&lt;string, string&gt; service_status = 7;</code>
         */
        public Builder putServiceStatus(
                String key,
                String value) {
            // Both key and value must be non-null. A key that already exists has its value
            // replaced.
            Objects.requireNonNull(key, "map key");
            Objects.requireNonNull(value, "map value");

            internalGetMutableServiceStatus().getMutableMap()
                    .put(key, value);
            bitField0_ |= 0x00000040;
            return this;
        }

        /**
         * <code>map&lt;string, string&gt; service_status = 7;</code>
         */
        public Builder putAllServiceStatus(
                Map<String, String> values) {
            // Entries from values are added one by one and overwrite existing keys. Changes to
            // values made after the call do not affect this builder.
            internalGetMutableServiceStatus().getMutableMap()
                    .putAll(values);
            bitField0_ |= 0x00000040;
            return this;
        }

        private double load5_ ;

        @Override
        public double getLoad5() {
            return load5_;
        }

        public Builder setLoad5(double value) {

            load5_ = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }

        public Builder clearLoad5() {
            bitField0_ = (bitField0_ & ~0x00000080);
            load5_ = 0D;
            onChanged();
            return this;
        }

        private double load15_ ;

        @Override
        public double getLoad15() {
            return load15_;
        }

        public Builder setLoad15(double value) {

            load15_ = value;
            bitField0_ |= 0x00000100;
            onChanged();
            return this;
        }

        public Builder clearLoad15() {
            bitField0_ = (bitField0_ & ~0x00000100);
            load15_ = 0D;
            onChanged();
            return this;
        }

        private double cpuBusyRatio_ ;
        /**
         * <code>double cpu_busy_ratio = 10;</code>
         *
         * @return The cpuBusyRatio.
         */
        public double getCpuBusyRatio() {
            return cpuBusyRatio_;
        }
        /**
         * <code>double cpu_busy_ratio = 10;</code>
         *
         * @param value The cpuBusyRatio to set.
         * @return This builder for chaining.
         */
        public Builder setCpuBusyRatio(double value) {

            // No range check is made. Any double, including NaN or a value above 1, is stored
            // exactly as given.
            cpuBusyRatio_ = value;
            bitField0_ |= 0x00000200;
            onChanged();
            return this;
        }
        /**
         * <code>double cpu_busy_ratio = 10;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCpuBusyRatio() {
            bitField0_ = (bitField0_ & ~0x00000200);
            cpuBusyRatio_ = 0D;
            onChanged();
            return this;
        }

        private double cpuIowaitRatio_ ;
        /**
         * <code>double cpu_iowait_ratio = 11;</code>
         *
         * @return The cpuIowaitRatio.
         */
        public double getCpuIowaitRatio() {
            return cpuIowaitRatio_;
        }
        /**
         * <code>double cpu_iowait_ratio = 11;</code>
         *
         * @param value The cpuIowaitRatio to set.
         * @return This builder for chaining.
         */
        public Builder setCpuIowaitRatio(double value) {

            cpuIowaitRatio_ = value;
            bitField0_ |= 0x00000400;
            onChanged();
            return this;
        }
        /**
         * <code>double cpu_iowait_ratio = 11;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCpuIowaitRatio() {
            bitField0_ = (bitField0_ & ~0x00000400);
            cpuIowaitRatio_ = 0D;
            onChanged();
            return this;
        }

        private double cpuStealRatio_ ;
        /**
         * <code>double cpu_steal_ratio = 12;</code>
         *
         * @return The cpuStealRatio.
         */
        public double getCpuStealRatio() {
            return cpuStealRatio_;
        }
        /**
         * <code>double cpu_steal_ratio = 12;</code>
         *
         * @param value The cpuStealRatio to set.
         * @return This builder for chaining.
         */
        public Builder setCpuStealRatio(double value) {

            cpuStealRatio_ = value;
            bitField0_ |= 0x00000800;
            onChanged();
            return this;
        }
        /**
         * <code>double cpu_steal_ratio = 12;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCpuStealRatio() {
            bitField0_ = (bitField0_ & ~0x00000800);
            cpuStealRatio_ = 0D;
            onChanged();
            return this;
        }

        private long swapTotalBytes_ ;
        /**
         * <code>int64 swap_total_bytes = 13;</code>
         * @return The swapTotalBytes.
         */
        public long getSwapTotalBytes() {
            return swapTotalBytes_;
        }
        /**
         * <code>int64 swap_total_bytes = 13;</code>
         * @param value The swapTotalBytes to set.
         * @return This builder for chaining.
         */
        public Builder setSwapTotalBytes(long value) {

            swapTotalBytes_ = value;
            bitField0_ |= 0x00001000;
            onChanged();
            return this;
        }
        /**
         * <code>int64 swap_total_bytes = 13;</code>
         * @return This builder for chaining.
         */
        public Builder clearSwapTotalBytes() {
            bitField0_ = (bitField0_ & ~0x00001000);
            swapTotalBytes_ = 0L;
            onChanged();
            return this;
        }

        private long swapFreeBytes_ ;
        /**
         * <code>int64 swap_free_bytes = 14;</code>
         * @return The swapFreeBytes.
         */
        public long getSwapFreeBytes() {
            return swapFreeBytes_;
        }
        /**
         * <code>int64 swap_free_bytes = 14;</code>
         * @param value The swapFreeBytes to set.
         * @return This builder for chaining.
         */
        public Builder setSwapFreeBytes(long value) {

            swapFreeBytes_ = value;
            bitField0_ |= 0x00002000;
            onChanged();
            return this;
        }
        /**
         * <code>int64 swap_free_bytes = 14;</code>
         * @return This builder for chaining.
         */
        public Builder clearSwapFreeBytes() {
            bitField0_ = (bitField0_ & ~0x00002000);
            swapFreeBytes_ = 0L;
            onChanged();
            return this;
        }

        private long oomKills_ ;
        /**
         * <code>optional int64 oom_kills = 15;</code>
         * @return Whether the oomKills field is set.
         */
        @Override
        public boolean hasOomKills() {
            return ((bitField0_ & 0x00004000) != 0);
        }
        /**
         * <code>optional int64 oom_kills = 15;</code>
         * @return The oomKills.
         */
        @Override
        public long getOomKills() {
            return oomKills_;
        }
        /**
         * <code>optional int64 oom_kills = 15;</code>
         * @param value The oomKills to set.
         * @return This builder for chaining.
         */
        public Builder setOomKills(long value) {

            // oom_kills has explicit presence, so setting 0 still marks it present. buildPartial0
            // carries that to message bit 0x2, and the value is then serialized as 0.
            oomKills_ = value;
            bitField0_ |= 0x00004000;
            onChanged();
            return this;
        }
        /**
         * <code>optional int64 oom_kills = 15;</code>
         * @return This builder for chaining.
         */
        public Builder clearOomKills() {
            // Clearing the bit, and not only zeroing the value, is what makes hasOomKills return
            // false on the next build.
            bitField0_ = (bitField0_ & ~0x00004000);
            oomKills_ = 0L;
            onChanged();
            return this;
        }

        /**
         * Uses the same dual String or ByteString storage as the message field, converted on
         * demand by the two getters below.
         */
        private Object oomLetzte_ = "";
        /**
         * <code>string oom_letzte = 16;</code>
         * @return The oomLetzte.
         */
        public String getOomLetzte() {
            Object ref = oomLetzte_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                oomLetzte_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string oom_letzte = 16;</code>
         * @return The bytes for oomLetzte.
         */
        @Override
        public ByteString
        getOomLetzteBytes() {
            Object ref = oomLetzte_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                oomLetzte_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string oom_letzte = 16;</code>
         * @param value The oomLetzte to set.
         * @return This builder for chaining.
         */
        public Builder setOomLetzte(
                String value) {
            // A null value is rejected. An empty string is accepted, but it is never written to
            // the wire.
            Objects.requireNonNull(value);
            oomLetzte_ = value;
            bitField0_ |= 0x00008000;
            onChanged();
            return this;
        }
        /**
         * <code>string oom_letzte = 16;</code>
         * @return This builder for chaining.
         */
        public Builder clearOomLetzte() {
            // Resets to the default instance's value and clears the bit, so buildPartial0 leaves
            // the message's own default in place.
            oomLetzte_ = getDefaultInstance().getOomLetzte();
            bitField0_ = (bitField0_ & ~0x00008000);
            onChanged();
            return this;
        }
        /**
         * <code>string oom_letzte = 16;</code>
         * @param value The bytes for oomLetzte to set.
         * @return This builder for chaining.
         */
        public Builder setOomLetzteBytes(
                ByteString value) {
            Objects.requireNonNull(value);
            // checkByteStringIsUtf8 throws for invalid UTF-8, so bytes accepted here always decode
            // back to the same text in getOomLetzte.
            checkByteStringIsUtf8(value);
            oomLetzte_ = value;
            bitField0_ |= 0x00008000;
            onChanged();
            return this;
        }

        /**
         * Follows the same single-owner rule as sent_at: either wildflyWache_ or
         * wildflyWacheBuilder_ holds the value, never both.
         */
        private WildflyWache wildflyWache_;
        private SingleFieldBuilder<
                WildflyWache, WildflyWache.Builder, WildflyWacheOrBuilder> wildflyWacheBuilder_;
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         * @return Whether the wildflyWache field is set.
         */
        public boolean hasWildflyWache() {
            return ((bitField0_ & 0x00010000) != 0);
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         * @return The wildflyWache.
         */
        public WildflyWache getWildflyWache() {
            if (wildflyWacheBuilder_ == null) {
                return wildflyWache_ == null ? WildflyWache.getDefaultInstance() : wildflyWache_;
            } else {
                return wildflyWacheBuilder_.getMessage();
            }
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         */
        public Builder setWildflyWache(WildflyWache value) {
            if (wildflyWacheBuilder_ == null) {
                // A null value is rejected. When a nested builder exists, the value is passed to
                // it instead.
                Objects.requireNonNull(value);
                wildflyWache_ = value;
            } else {
                wildflyWacheBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00010000;
            onChanged();
            return this;
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         */
        public Builder setWildflyWache(
                WildflyWache.Builder builderForValue) {
            if (wildflyWacheBuilder_ == null) {
                wildflyWache_ = builderForValue.build();
            } else {
                wildflyWacheBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00010000;
            onChanged();
            return this;
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         */
        public Builder mergeWildflyWache(WildflyWache value) {
            if (wildflyWacheBuilder_ == null) {
                // Merges into the existing value only when a non-default one is present. Otherwise
                // value replaces it, which avoids creating a nested builder.
                if (((bitField0_ & 0x00010000) != 0) &&
                        wildflyWache_ != null &&
                        wildflyWache_ != WildflyWache.getDefaultInstance()) {
                    getWildflyWacheBuilder().mergeFrom(value);
                } else {
                    wildflyWache_ = value;
                }
            } else {
                wildflyWacheBuilder_.mergeFrom(value);
            }
            if (wildflyWache_ != null) {
                bitField0_ |= 0x00010000;
                onChanged();
            }
            return this;
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         */
        public Builder clearWildflyWache() {
            // Drops both the plain value and any nested builder and clears bit 0x10000, so
            // hasWildflyWache turns false.
            bitField0_ = (bitField0_ & ~0x00010000);
            wildflyWache_ = null;
            if (wildflyWacheBuilder_ != null) {
                wildflyWacheBuilder_.dispose();
                wildflyWacheBuilder_ = null;
            }
            onChanged();
            return this;
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         */
        public WildflyWache.Builder getWildflyWacheBuilder() {
            // Marks wildfly_wache present as soon as its builder is requested, even if the caller
            // never edits it.
            bitField0_ |= 0x00010000;
            onChanged();
            return internalGetWildflyWacheFieldBuilder().getBuilder();
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         */
        public WildflyWacheOrBuilder getWildflyWacheOrBuilder() {
            if (wildflyWacheBuilder_ != null) {
                return wildflyWacheBuilder_.getMessageOrBuilder();
            } else {
                return wildflyWache_ == null ?
                        WildflyWache.getDefaultInstance() : wildflyWache_;
            }
        }
        /**
         * <code>optional .kastra.v1.WildflyWache wildfly_wache = 17;</code>
         */
        private SingleFieldBuilder<
                WildflyWache, WildflyWache.Builder, WildflyWacheOrBuilder> internalGetWildflyWacheFieldBuilder() {
            // Creates the nested builder lazily, seeded with the current value and parented for
            // change notifications. Nulling wildflyWache_ afterwards leaves the builder as the
            // sole holder.
            if (wildflyWacheBuilder_ == null) {
                wildflyWacheBuilder_ = new SingleFieldBuilder<
                        WildflyWache, WildflyWache.Builder, WildflyWacheOrBuilder>(
                        getWildflyWache(),
                        getParentForChildren(),
                        isClean());
                wildflyWache_ = null;
            }
            return wildflyWacheBuilder_;
        }

        // @@protoc_insertion_point(builder_scope:kastra.v1.Heartbeat)
    }

    // @@protoc_insertion_point(class_scope:kastra.v1.Heartbeat)
    private static final Heartbeat DEFAULT_INSTANCE;
    static {
        // A single shared instance stands for the all-unset message. The identity checks in
        // toBuilder and mergeFrom depend on it being this exact object.
        DEFAULT_INSTANCE = new Heartbeat();
    }

    public static Heartbeat getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Keeps no state of its own, because each call creates a fresh Builder. One instance therefore
     * serves every parse entry point.
     */
    private static final Parser<Heartbeat>
            PARSER = new AbstractParser<Heartbeat>() {
        @Override
        public Heartbeat parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parsing starts from an empty builder, so fields missing from the input keep their
            // defaults.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On failure, the partially filled message is attached to the exception so callers
                // can see what was read before the error.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // An UninitializedMessageException is turned into an
                // InvalidProtocolBufferException, so callers of the parser deal with a single
                // exception type.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(
                        builder.buildPartial());
            } catch (IOException e) {
                // Any other IOException is wrapped the same way and also carries the partial
                // message.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial is used because parsePartialFrom skips the initialization check that
            // build would make.
            return builder.buildPartial();
        }
    };

    /**
     * Returns the same shared PARSER that every static parseFrom method uses.
     */
    public static Parser<Heartbeat> parser() {
        return PARSER;
    }

    @Override
    public Parser<Heartbeat> getParserForType() {
        return PARSER;
    }

    @Override
    public Heartbeat getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
