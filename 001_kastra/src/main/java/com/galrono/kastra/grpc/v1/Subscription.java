/*
 * Holds one subscription record as an immutable protocol buffer message: an id, account and
 * home-directory strings, uid and gid, resource limits stored as numbers or free text, a suspended
 * flag, a Redis memory size, and five repeated lists of nested messages. Values come in through
 * the nested Builder, whose setters set one bit per field in bitField0_, or through PARSER, which
 * runs Builder.mergeFrom over a CodedInputStream and then buildPartial. buildPartial hands the
 * builder's lists to the message as unmodifiable views and copies only the flagged scalars.
 * writeTo, getSerializedSize, equals and hashCode then work over the fixed field set, skipping
 * defaults when writing.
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
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code kastra.v1.Subscription}
 */
@SuppressWarnings("serial")
public final class Subscription extends GeneratedMessage implements SubscriptionOrBuilder {
    private static final long serialVersionUID = 0L;
    static {
        // When the class loads, the protobuf runtime compares the major, minor and patch numbers
        // passed here with its own and throws if it cannot serve this class. A library mismatch
        // therefore fails class initialization at once instead of causing odd behaviour later. The
        // final string only names the class in the error message.
        RuntimeVersion.validateProtobufGencodeVersion(
            RuntimeVersion.RuntimeDomain.PUBLIC,
            /* major= */ 4,
            /* minor= */ 36,
            /* patch= */ 2,
            /* suffix= */ "",
            "Subscription");
    }
    // Use Subscription.newBuilder() to construct.
    private Subscription(GeneratedMessage.Builder<?> builder) {
        // Only Builder.buildPartial calls this. The fields start at their declared initializers,
        // and the five list fields have no initializer, so they stay null until
        // buildPartialRepeatedFields assigns them. That is why the lists must be assigned on every
        // build, not just when set.
        super(builder);
    }
    /**
     * Constructor used once, for DEFAULT_INSTANCE. Every string starts empty and every list is the
     * shared immutable empty list, which is exactly the state writeTo skips entirely, so the
     * default instance serializes to zero bytes.
     */
    private Subscription() {
        name_ = "";
        unixUser_ = "";
        homeDir_ = "";
        memoryMax_ = "";
        cpuQuota_ = "";
        vhosts_ = java.util.Collections.emptyList();
        cronjobs_ = java.util.Collections.emptyList();
        sftpUsers_ = java.util.Collections.emptyList();
        databases_ = java.util.Collections.emptyList();
        ftpUsers_ = java.util.Collections.emptyList();
    }

    /**
     * Both this static method and getDescriptorForType read the same descriptor held by State. The
     * message and its Builder therefore always report one schema to reflection, JSON printers and
     * the accessor table.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
        return State.internal_static_kastra_v1_Subscription_descriptor;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
        return State.internal_static_kastra_v1_Subscription_descriptor;
    }

    /**
     * Binds the reflective field accessors to the Subscription and Builder classes on first use.
     * Later calls return the table that is already initialized, so reflection-based code such as
     * mergeFrom(Message) pays the setup cost only once.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
        return State.internal_static_kastra_v1_Subscription_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Subscription.class, Builder.class);
    }

    /**
     * Field numbers make up the high bits of each wire tag, with tag = number * 8 + wire type. For
     * example, id (number 1, varint type 0) is recognised as tag 8 in Builder.mergeFrom.
     */
    public static final int ID_FIELD_NUMBER = 1;
    private long id_ = 0L;
    /**
     * <pre>
     * sub registry PK
     * </pre>
     *
     * <code>int64 id = 1;</code>
     * @return The id.
     */
    @Override
    public long getId() {
        return id_;
    }

    public static final int NAME_FIELD_NUMBER = 2;
    /**
     * Holds either a String or the UTF-8 ByteString read off the wire. Each getter converts on
     * demand and stores the converted form back, so repeated calls to the same getter do no
     * further work. The field is volatile so a cached conversion written by one thread is seen by
     * others, and because both forms carry the same text, a race only repeats a conversion.
     */
    @SuppressWarnings("serial")
    private volatile Object name_ = "";
    /**
     * <pre>
     * Kastra slug (Sub.Name)
     * </pre>
     *
     * <code>string name = 2;</code>
     * @return The name.
     */
    @Override
    public String getName() {
        // If the field still holds bytes, this decodes them as UTF-8 and replaces the field with
        // the resulting String. A later getNameBytes call re-encodes and switches the field back,
        // so alternating between the two getters converts on every call.
        Object ref = name_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            name_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * Kastra slug (Sub.Name)
     * </pre>
     *
     * <code>string name = 2;</code>
     * @return The bytes for name.
     */
    @Override
    public ByteString
        getNameBytes() {
        // Mirror of getName: a stored String is encoded to UTF-8 once and the ByteString is cached
        // in its place. Callers receive the same immutable ByteString object on later calls until
        // getName switches the form again.
        Object ref = name_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            name_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Uses the same String-or-ByteString caching as name_. Nothing in this class checks what the
     * text contains; any UTF-8 text, including the empty string, is accepted, and empty is treated
     * as unset on the wire.
     */
    public static final int UNIX_USER_FIELD_NUMBER = 3;
    @SuppressWarnings("serial")
    private volatile Object unixUser_ = "";
    /**
     * <code>string unix_user = 3;</code>
     * @return The unixUser.
     */
    @Override
    public String getUnixUser() {
        // Decodes and caches like getName. For a parsed message, the bytes were already checked by
        // readStringRequireUtf8 in Builder.mergeFrom, so bytes reaching this point from the wire
        // are valid UTF-8.
        Object ref = unixUser_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            unixUser_ = s;
            return s;
        }
    }
    /**
     * <code>string unix_user = 3;</code>
     * @return The bytes for unixUser.
     */
    @Override
    public ByteString
        getUnixUserBytes() {
        Object ref = unixUser_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            unixUser_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Plain int32 with proto3 rules: 0 is both the default and the value for unset. writeTo omits
     * uid 0, and a receiver reads it back as 0 either way, so 0 cannot be told apart from a
     * missing uid.
     */
    public static final int UID_FIELD_NUMBER = 4;
    private int uid_ = 0;
    /**
     * <code>int32 uid = 4;</code>
     * @return The uid.
     */
    @Override
    public int getUid() {
        return uid_;
    }

    /**
     * Same rules as uid. A gid of 0 is never written, and a value of 0 in another message never
     * overwrites this one during Builder.mergeFrom.
     */
    public static final int GID_FIELD_NUMBER = 5;
    private int gid_ = 0;
    /**
     * <code>int32 gid = 5;</code>
     * @return The gid.
     */
    @Override
    public int getGid() {
        return gid_;
    }

    /**
     * Stored as free text with the same caching as name_. No path normalisation or validation
     * happens here; the exact string set by the sender is what other code reads.
     */
    public static final int HOME_DIR_FIELD_NUMBER = 6;
    @SuppressWarnings("serial")
    private volatile Object homeDir_ = "";
    /**
     * <code>string home_dir = 6;</code>
     * @return The homeDir.
     */
    @Override
    public String getHomeDir() {
        Object ref = homeDir_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            homeDir_ = s;
            return s;
        }
    }
    /**
     * <code>string home_dir = 6;</code>
     * @return The bytes for homeDir.
     */
    @Override
    public ByteString
        getHomeDirBytes() {
        Object ref = homeDir_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            homeDir_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Encoded as an int64 varint. A value such as 1073741824 takes 5 bytes after the tag. A
     * negative value still serializes but takes ten bytes, because int64 varints are sign-extended
     * to 64 bits.
     */
    public static final int DISK_QUOTA_BYTES_FIELD_NUMBER = 7;
    private long diskQuotaBytes_ = 0L;
    /**
     * <pre>
     * limits (zachované)
     * </pre>
     *
     * <code>int64 disk_quota_bytes = 7;</code>
     * @return The diskQuotaBytes.
     */
    @Override
    public long getDiskQuotaBytes() {
        return diskQuotaBytes_;
    }

    /**
     * Kept as plain text. Nothing in this class parses or validates the size suffix, so whatever
     * string the sender set passes through unchanged, and an empty string is omitted from the
     * output.
     */
    public static final int MEMORY_MAX_FIELD_NUMBER = 8;
    @SuppressWarnings("serial")
    private volatile Object memoryMax_ = "";
    /**
     * <pre>
     * MemoryMax e.g. "1G"
     * </pre>
     *
     * <code>string memory_max = 8;</code>
     * @return The memoryMax.
     */
    @Override
    public String getMemoryMax() {
        Object ref = memoryMax_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            memoryMax_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * MemoryMax e.g. "1G"
     * </pre>
     *
     * <code>string memory_max = 8;</code>
     * @return The bytes for memoryMax.
     */
    @Override
    public ByteString
        getMemoryMaxBytes() {
        Object ref = memoryMax_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            memoryMax_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Free text like memoryMax_. It is compared with String.equals in equals, so "200%" and "200
     * %" are different values to this message.
     */
    public static final int CPU_QUOTA_FIELD_NUMBER = 9;
    @SuppressWarnings("serial")
    private volatile Object cpuQuota_ = "";
    /**
     * <pre>
     * CPUQuota e.g. "200%"
     * </pre>
     *
     * <code>string cpu_quota = 9;</code>
     * @return The cpuQuota.
     */
    @Override
    public String getCpuQuota() {
        Object ref = cpuQuota_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            cpuQuota_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * CPUQuota e.g. "200%"
     * </pre>
     *
     * <code>string cpu_quota = 9;</code>
     * @return The bytes for cpuQuota.
     */
    @Override
    public ByteString
        getCpuQuotaBytes() {
        Object ref = cpuQuota_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            cpuQuota_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Nothing in this class checks the range given in the schema comment. Any int32 is stored and
     * written, and 0, the default, is omitted, so a reader cannot tell 0 from no value.
     */
    public static final int IO_WEIGHT_FIELD_NUMBER = 10;
    private int ioWeight_ = 0;
    /**
     * <pre>
     * IO weight 1-10000
     * </pre>
     *
     * <code>int32 io_weight = 10;</code>
     * @return The ioWeight.
     */
    @Override
    public int getIoWeight() {
        return ioWeight_;
    }

    /**
     * int32 on the wire. A positive value like 512 costs 2 bytes of varint after the one-byte tag
     * 88. A negative value costs ten bytes, because int32 varints are sign-extended to 64 bits.
     */
    public static final int TASKS_MAX_FIELD_NUMBER = 11;
    private int tasksMax_ = 0;
    /**
     * <pre>
     * cgroup task limit
     * </pre>
     *
     * <code>int32 tasks_max = 11;</code>
     * @return The tasksMax.
     */
    @Override
    public int getTasksMax() {
        return tasksMax_;
    }

    /**
     * On a built message, this list is either the shared empty list from the default constructor
     * or the list handed over by Builder.buildPartialRepeatedFields. In the plain-list case, that
     * hand-off wraps it unmodifiable, so getVhostsList callers cannot change the message through
     * it.
     */
    public static final int VHOSTS_FIELD_NUMBER = 12;
    @SuppressWarnings("serial")
    private List<VirtualHost> vhosts_;
    /**
     * <pre>
     * ── podsúborové špecifikácie ─────────────────────────
     * </pre>
     *
     * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
     */
    @Override
    public List<VirtualHost> getVhostsList() {
        return vhosts_;
    }
    /**
     * <pre>
     * ── podsúborové špecifikácie ─────────────────────────
     * </pre>
     *
     * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
     */
    @Override
    public List<? extends VirtualHostOrBuilder>
        getVhostsOrBuilderList() {
        // Returns the same list object as getVhostsList, typed through the read-only interface. On
        // a built message, every element is already a finished VirtualHost.
        return vhosts_;
    }
    /**
     * <pre>
     * ── podsúborové špecifikácie ─────────────────────────
     * </pre>
     *
     * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
     */
    @Override
    public int getVhostsCount() {
        return vhosts_.size();
    }
    /**
     * <pre>
     * ── podsúborové špecifikácie ─────────────────────────
     * </pre>
     *
     * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
     */
    @Override
    public VirtualHost getVhosts(int index) {
        // Delegates to List.get, so an index outside 0 to getVhostsCount() - 1 throws
        // IndexOutOfBoundsException. On an empty list, every index throws.
        return vhosts_.get(index);
    }
    /**
     * <pre>
     * ── podsúborové špecifikácie ─────────────────────────
     * </pre>
     *
     * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
     */
    @Override
    public VirtualHostOrBuilder
        getVhostsOrBuilder(int index) {
        return vhosts_.get(index);
    }

    /**
     * Elements keep wire order: writeTo emits cronjobs in list order, and parsing appends them in
     * arrival order. Positions therefore survive a serialize and parse round trip.
     */
    public static final int CRONJOBS_FIELD_NUMBER = 13;
    @SuppressWarnings("serial")
    private List<Cronjob> cronjobs_;
    /**
     * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
     */
    @Override
    public List<Cronjob> getCronjobsList() {
        return cronjobs_;
    }
    /**
     * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
     */
    @Override
    public List<? extends CronjobOrBuilder>
        getCronjobsOrBuilderList() {
        return cronjobs_;
    }
    /**
     * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
     */
    @Override
    public int getCronjobsCount() {
        return cronjobs_.size();
    }
    /**
     * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
     */
    @Override
    public Cronjob getCronjobs(int index) {
        // Plain indexed read with List.get bounds checking. There is no lookup by any key inside
        // Cronjob, so callers that need a specific job must search the list themselves.
        return cronjobs_.get(index);
    }
    /**
     * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
     */
    @Override
    public CronjobOrBuilder
        getCronjobsOrBuilder(int index) {
        return cronjobs_.get(index);
    }

    /**
     * Each element is written as its own tag 114 (14 * 8 + 2) followed by a length and the nested
     * bytes. An SftpUser with every field at default still produces a tag and a zero length, so
     * empty elements are kept through a round trip.
     */
    public static final int SFTP_USERS_FIELD_NUMBER = 14;
    @SuppressWarnings("serial")
    private List<SftpUser> sftpUsers_;
    /**
     * <pre>
     * SFTP účty
     * </pre>
     *
     * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
     */
    @Override
    public List<SftpUser> getSftpUsersList() {
        return sftpUsers_;
    }
    /**
     * <pre>
     * SFTP účty
     * </pre>
     *
     * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
     */
    @Override
    public List<? extends SftpUserOrBuilder>
        getSftpUsersOrBuilderList() {
        return sftpUsers_;
    }
    /**
     * <pre>
     * SFTP účty
     * </pre>
     *
     * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
     */
    @Override
    public int getSftpUsersCount() {
        return sftpUsers_.size();
    }
    /**
     * <pre>
     * SFTP účty
     * </pre>
     *
     * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
     */
    @Override
    public SftpUser getSftpUsers(int index) {
        // Plain indexed read. The returned SftpUser is immutable, so changing an entry means going
        // through a Builder of this message, not through the element.
        return sftpUsers_.get(index);
    }
    /**
     * <pre>
     * SFTP účty
     * </pre>
     *
     * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
     */
    @Override
    public SftpUserOrBuilder
        getSftpUsersOrBuilder(int index) {
        return sftpUsers_.get(index);
    }

    /**
     * equals compares this whole list with List.equals, element by element in order. Two
     * subscriptions holding the same databases in a different order are therefore unequal and
     * usually hash differently.
     */
    public static final int DATABASES_FIELD_NUMBER = 15;
    @SuppressWarnings("serial")
    private List<Database> databases_;
    /**
     * <code>repeated .kastra.v1.Database databases = 15;</code>
     */
    @Override
    public List<Database> getDatabasesList() {
        return databases_;
    }
    /**
     * <code>repeated .kastra.v1.Database databases = 15;</code>
     */
    @Override
    public List<? extends DatabaseOrBuilder>
        getDatabasesOrBuilderList() {
        return databases_;
    }
    /**
     * <code>repeated .kastra.v1.Database databases = 15;</code>
     */
    @Override
    public int getDatabasesCount() {
        return databases_.size();
    }
    /**
     * <code>repeated .kastra.v1.Database databases = 15;</code>
     */
    @Override
    public Database getDatabases(int index) {
        return databases_.get(index);
    }
    /**
     * <code>repeated .kastra.v1.Database databases = 15;</code>
     */
    @Override
    public DatabaseOrBuilder
        getDatabasesOrBuilder(int index) {
        return databases_.get(index);
    }

    /**
     * Written only when true, as tag 128 (16 * 8 + 0) followed by one byte. Tag 128 itself needs a
     * two-byte varint, so a suspended subscription costs three bytes and an active one costs none.
     */
    public static final int SUSPENDED_FIELD_NUMBER = 16;
    private boolean suspended_ = false;
    /**
     * <pre>
     * ── doplnkové stavy ───────────────────────────────────────────────────
     * </pre>
     *
     * <code>bool suspended = 16;</code>
     * @return The suspended.
     */
    @Override
    public boolean getSuspended() {
        return suspended_;
    }

    /**
     * Field 17 is read and written as tag 138 (17 * 8 + 2, length-delimited). The field sits after
     * suspended in writeTo because output follows field-number order, not declaration grouping.
     */
    public static final int FTP_USERS_FIELD_NUMBER = 17;
    @SuppressWarnings("serial")
    private List<FtpUser> ftpUsers_;
    /**
     * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
     */
    @Override
    public List<FtpUser> getFtpUsersList() {
        return ftpUsers_;
    }
    /**
     * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
     */
    @Override
    public List<? extends FtpUserOrBuilder>
        getFtpUsersOrBuilderList() {
        return ftpUsers_;
    }
    /**
     * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
     */
    @Override
    public int getFtpUsersCount() {
        return ftpUsers_.size();
    }
    /**
     * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
     */
    @Override
    public FtpUser getFtpUsers(int index) {
        return ftpUsers_.get(index);
    }
    /**
     * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
     */
    @Override
    public FtpUserOrBuilder
        getFtpUsersOrBuilder(int index) {
        return ftpUsers_.get(index);
    }

    /**
     * Omitted on the wire when 0, like the other scalars. The schema comment gives 0 its own
     * meaning, and the encoding keeps that meaning because a missing field reads back as 0.
     */
    public static final int REDIS_MAX_MEMORY_MB_FIELD_NUMBER = 18;
    private int redisMaxMemoryMb_ = 0;
    /**
     * <pre>
     * 0 = akk nemá Redis, &gt;0 má per-site server
     * </pre>
     *
     * <code>int32 redis_max_memory_mb = 18;</code>
     * @return The redisMaxMemoryMb.
     */
    @Override
    public int getRedisMaxMemoryMb() {
        // Returns the stored value as is. Nothing here rejects negative sizes, so callers that
        // rely on the "greater than zero" case from the schema comment should test for > 0 rather
        // than != 0.
        return redisMaxMemoryMb_;
    }

    /**
     * Tri-state cache: -1 means not yet checked, 0 means false, 1 means true. This message has no
     * required fields, so the first call always stores 1, and every later call returns at the
     * first test.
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

    /**
     * Emits fields in ascending field-number order, each only when it differs from its default,
     * then any unknown fields kept from parsing. The bytes written must match getSerializedSize
     * exactly, because output helpers such as toByteArray size their buffer from it before calling
     * this method.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
        if (id_ != 0L) {
            output.writeInt64(1, id_);
        }
        // isStringEmpty works on both the String and ByteString forms, so testing for emptiness
        // never forces a UTF-8 conversion of the stored value.
        if (!GeneratedMessage.isStringEmpty(name_)) {
            GeneratedMessage.writeString(output, 2, name_);
        }
        if (!GeneratedMessage.isStringEmpty(unixUser_)) {
            GeneratedMessage.writeString(output, 3, unixUser_);
        }
        if (uid_ != 0) {
            output.writeInt32(4, uid_);
        }
        if (gid_ != 0) {
            output.writeInt32(5, gid_);
        }
        if (!GeneratedMessage.isStringEmpty(homeDir_)) {
            GeneratedMessage.writeString(output, 6, homeDir_);
        }
        if (diskQuotaBytes_ != 0L) {
            output.writeInt64(7, diskQuotaBytes_);
        }
        if (!GeneratedMessage.isStringEmpty(memoryMax_)) {
            GeneratedMessage.writeString(output, 8, memoryMax_);
        }
        if (!GeneratedMessage.isStringEmpty(cpuQuota_)) {
            GeneratedMessage.writeString(output, 9, cpuQuota_);
        }
        if (ioWeight_ != 0) {
            output.writeInt32(10, ioWeight_);
        }
        if (tasksMax_ != 0) {
            output.writeInt32(11, tasksMax_);
        }
        // A list is written as one tagged entry per element rather than as a single block, so an
        // empty list writes nothing. A reader that concatenates two encodings gets the lists
        // appended.
        for (int i = 0; i < vhosts_.size(); i++) {
            output.writeMessage(12, vhosts_.get(i));
        }
        for (int i = 0; i < cronjobs_.size(); i++) {
            output.writeMessage(13, cronjobs_.get(i));
        }
        for (int i = 0; i < sftpUsers_.size(); i++) {
            output.writeMessage(14, sftpUsers_.get(i));
        }
        for (int i = 0; i < databases_.size(); i++) {
            output.writeMessage(15, databases_.get(i));
        }
        if (suspended_ != false) {
            output.writeBool(16, suspended_);
        }
        for (int i = 0; i < ftpUsers_.size(); i++) {
            output.writeMessage(17, ftpUsers_.get(i));
        }
        if (redisMaxMemoryMb_ != 0) {
            output.writeInt32(18, redisMaxMemoryMb_);
        }
        // Unknown fields go last. Fields this schema does not know, such as a field 19 from a
        // newer sender, are passed on byte for byte when this message is relayed.
        getUnknownFields().writeTo(output);
    }

    /**
     * Mirrors writeTo field by field with the same default tests. For example, id 300 costs 1 byte
     * of tag plus 2 bytes of varint, so 3 bytes; id 0 costs nothing; and name "web1" costs 1 + 1 +
     * 4 = 6 bytes.
     */
    private int computeSerializedSize_0() {
        int size = 0;
        if (id_ != 0L) {
            size += CodedOutputStream
                        .computeInt64Size(1, id_);
        }
        if (!GeneratedMessage.isStringEmpty(name_)) {
            size += GeneratedMessage.computeStringSize(2, name_);
        }
        if (!GeneratedMessage.isStringEmpty(unixUser_)) {
            size += GeneratedMessage.computeStringSize(3, unixUser_);
        }
        if (uid_ != 0) {
            size += CodedOutputStream
                        .computeInt32Size(4, uid_);
        }
        if (gid_ != 0) {
            size += CodedOutputStream
                        .computeInt32Size(5, gid_);
        }
        if (!GeneratedMessage.isStringEmpty(homeDir_)) {
            size += GeneratedMessage.computeStringSize(6, homeDir_);
        }
        if (diskQuotaBytes_ != 0L) {
            size += CodedOutputStream
                        .computeInt64Size(7, diskQuotaBytes_);
        }
        if (!GeneratedMessage.isStringEmpty(memoryMax_)) {
            size += GeneratedMessage.computeStringSize(8, memoryMax_);
        }
        if (!GeneratedMessage.isStringEmpty(cpuQuota_)) {
            size += GeneratedMessage.computeStringSize(9, cpuQuota_);
        }
        if (ioWeight_ != 0) {
            size += CodedOutputStream
                        .computeInt32Size(10, ioWeight_);
        }
        if (tasksMax_ != 0) {
            size += CodedOutputStream
                        .computeInt32Size(11, tasksMax_);
        }
        // computeMessageSize counts the tag, the length prefix and the nested size. A VirtualHost
        // that serializes to 200 bytes costs 1 + 2 + 200 = 203 bytes, since 200 needs a two-byte
        // length varint.
        for (int i = 0; i < vhosts_.size(); i++) {
            size += CodedOutputStream
                        .computeMessageSize(12, vhosts_.get(i));
        }
        for (int i = 0; i < cronjobs_.size(); i++) {
            size += CodedOutputStream
                        .computeMessageSize(13, cronjobs_.get(i));
        }
        for (int i = 0; i < sftpUsers_.size(); i++) {
            size += CodedOutputStream
                        .computeMessageSize(14, sftpUsers_.get(i));
        }
        for (int i = 0; i < databases_.size(); i++) {
            size += CodedOutputStream
                        .computeMessageSize(15, databases_.get(i));
        }
        if (suspended_ != false) {
            size += CodedOutputStream
                        .computeBoolSize(16, suspended_);
        }
        for (int i = 0; i < ftpUsers_.size(); i++) {
            size += CodedOutputStream
                        .computeMessageSize(17, ftpUsers_.get(i));
        }
        if (redisMaxMemoryMb_ != 0) {
            size += CodedOutputStream
                        .computeInt32Size(18, redisMaxMemoryMb_);
        }
        return size;
    }

    @Override
    public int getSerializedSize() {
        // Caches the total after the first call, with -1 meaning not yet computed. A built message
        // never changes, so the cached value stays valid. Unknown fields are added separately
        // because computeSerializedSize_0 covers only the known fields.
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
        // An object of another class goes to the superclass comparison rather than straight to
        // false. String fields are compared through their getters, which may convert and cache the
        // stored form as a side effect of comparing.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Subscription)) {
            return super.equals(obj);
        }
        Subscription other = (Subscription) obj;

        // Scalars are compared with no presence check, since proto3 fields have none. A message
        // that never set id equals one that set id to 0.
        if (getId()
            != other.getId()) return false;
        if (!getName()
                .equals(other.getName())) return false;
        if (!getUnixUser()
                .equals(other.getUnixUser())) return false;
        if (getUid()
            != other.getUid()) return false;
        if (getGid()
            != other.getGid()) return false;
        if (!getHomeDir()
                .equals(other.getHomeDir())) return false;
        if (getDiskQuotaBytes()
            != other.getDiskQuotaBytes()) return false;
        if (!getMemoryMax()
                .equals(other.getMemoryMax())) return false;
        if (!getCpuQuota()
                .equals(other.getCpuQuota())) return false;
        if (getIoWeight()
            != other.getIoWeight()) return false;
        if (getTasksMax()
            != other.getTasksMax()) return false;
        if (!getVhostsList()
                .equals(other.getVhostsList())) return false;
        if (!getCronjobsList()
                .equals(other.getCronjobsList())) return false;
        if (!getSftpUsersList()
                .equals(other.getSftpUsersList())) return false;
        if (!getDatabasesList()
                .equals(other.getDatabasesList())) return false;
        if (getSuspended()
            != other.getSuspended()) return false;
        if (!getFtpUsersList()
                .equals(other.getFtpUsersList())) return false;
        if (getRedisMaxMemoryMb()
            != other.getRedisMaxMemoryMb()) return false;
        // Unknown fields must match too, so two messages with identical known fields but different
        // unread extra fields are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero stands for not computed. A hash that happens to come out as exactly 0 is recomputed
        // on every call, though the result stays the same each time.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts at 41 and mixes in the descriptor with 19. For each field it multiplies by 37 and
        // adds the field number, then multiplies by 53 and adds the value's hash. Scalars are
        // always mixed in, even at default, while lists are mixed only when non-empty. Equal
        // messages take the same branches, so this stays consistent with equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + ID_FIELD_NUMBER;
        // Internal.hashLong folds the high 32 bits into the low ones with XOR. An id of 1 and an
        // id of 4294967296 + 0 both fold toward small values, so large ids do not hash only by
        // their low word.
        hash = (53 * hash) + Internal.hashLong(
                                getId());
        hash = (37 * hash) + NAME_FIELD_NUMBER;
        hash = (53 * hash) + getName().hashCode();
        hash = (37 * hash) + UNIX_USER_FIELD_NUMBER;
        hash = (53 * hash) + getUnixUser().hashCode();
        hash = (37 * hash) + UID_FIELD_NUMBER;
        hash = (53 * hash) + getUid();
        hash = (37 * hash) + GID_FIELD_NUMBER;
        hash = (53 * hash) + getGid();
        hash = (37 * hash) + HOME_DIR_FIELD_NUMBER;
        hash = (53 * hash) + getHomeDir().hashCode();
        hash = (37 * hash) + DISK_QUOTA_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                                getDiskQuotaBytes());
        hash = (37 * hash) + MEMORY_MAX_FIELD_NUMBER;
        hash = (53 * hash) + getMemoryMax().hashCode();
        hash = (37 * hash) + CPU_QUOTA_FIELD_NUMBER;
        hash = (53 * hash) + getCpuQuota().hashCode();
        hash = (37 * hash) + IO_WEIGHT_FIELD_NUMBER;
        hash = (53 * hash) + getIoWeight();
        hash = (37 * hash) + TASKS_MAX_FIELD_NUMBER;
        hash = (53 * hash) + getTasksMax();
        if (getVhostsCount() > 0) {
            hash = (37 * hash) + VHOSTS_FIELD_NUMBER;
            hash = (53 * hash) + getVhostsList().hashCode();
        }
        if (getCronjobsCount() > 0) {
            hash = (37 * hash) + CRONJOBS_FIELD_NUMBER;
            hash = (53 * hash) + getCronjobsList().hashCode();
        }
        if (getSftpUsersCount() > 0) {
            hash = (37 * hash) + SFTP_USERS_FIELD_NUMBER;
            hash = (53 * hash) + getSftpUsersList().hashCode();
        }
        if (getDatabasesCount() > 0) {
            hash = (37 * hash) + DATABASES_FIELD_NUMBER;
            hash = (53 * hash) + getDatabasesList().hashCode();
        }
        hash = (37 * hash) + SUSPENDED_FIELD_NUMBER;
        // Internal.hashBoolean maps true and false to the fixed values 1231 and 1237, the same
        // values Boolean.hashCode uses, so the flag always shifts the hash.
        hash = (53 * hash) + Internal.hashBoolean(
                                getSuspended());
        if (getFtpUsersCount() > 0) {
            hash = (37 * hash) + FTP_USERS_FIELD_NUMBER;
            hash = (53 * hash) + getFtpUsersList().hashCode();
        }
        hash = (37 * hash) + REDIS_MAX_MEMORY_MB_FIELD_NUMBER;
        hash = (53 * hash) + getRedisMaxMemoryMb();
        // Unknown fields enter last with multiplier 29, matching their last place in equals. Two
        // messages that differ only in unknown data therefore usually hash differently.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The byte-array, ByteString and ByteBuffer overloads go straight to PARSER. Malformed input,
     * including invalid UTF-8 in a string field, throws InvalidProtocolBufferException rather than
     * returning a partial message.
     */
    public static Subscription parseFrom(ByteBuffer data)
                                                                         throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    /**
     * The registry variant only passes extensionRegistry down to the nested reads.
     * Builder.mergeFrom throws NullPointerException if a null registry is given.
     */
    public static Subscription parseFrom(ByteBuffer data,
                                         ExtensionRegistryLite extensionRegistry)
                                                                         throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Subscription parseFrom(ByteString data)
                                                                         throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Subscription parseFrom(ByteString data,
                                         ExtensionRegistryLite extensionRegistry)
                                                                         throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Subscription parseFrom(byte[] data)
                                                                         throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Subscription parseFrom(byte[] data,
                                         ExtensionRegistryLite extensionRegistry)
                                                                         throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Reads the stream to its end as one message. parseWithIOException rethrows a stream failure
     * as the original IOException rather than a wrapped parse error, so I/O faults and bad bytes
     * stay distinguishable.
     */
    public static Subscription parseFrom(InputStream input)
                                                                         throws java.io.IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static Subscription parseFrom(
                                                                         InputStream input,
                                                                         ExtensionRegistryLite extensionRegistry)
                                                                         throws java.io.IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes. This lets several
     * Subscription records share one stream. At a clean end of stream, the delimited parse returns
     * null instead of throwing.
     */
    public static Subscription parseDelimitedFrom(InputStream input)
                                                                         throws java.io.IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static Subscription parseDelimitedFrom(
                                                                         InputStream input,
                                                                         ExtensionRegistryLite extensionRegistry)
                                                                         throws java.io.IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Parses from the stream's current position until the input ends or an end-group tag appears.
     * The caller keeps ownership of the CodedInputStream and any size or recursion limits set on
     * it.
     */
    public static Subscription parseFrom(
                                                                         CodedInputStream input)
                                                                         throws java.io.IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static Subscription parseFrom(
                                                                         CodedInputStream input,
                                                                         ExtensionRegistryLite extensionRegistry)
                                                                         throws java.io.IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }
    /**
     * DEFAULT_INSTANCE.toBuilder() takes the identity branch in toBuilder, so this returns a fresh
     * empty Builder without any merge work.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * mergeFrom copies only values that differ from the defaults. An empty builder already holds
     * those defaults, so the result is equivalent to prototype, including its unknown fields.
     */
    public static Builder newBuilder(Subscription prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Compared by identity with DEFAULT_INSTANCE. Any other message, even one equal to the
        // default, goes through mergeFrom, which skips its default-valued fields anyway.
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message is edited as a nested field of another builder. The parent reference
     * lets onChanged in the new Builder tell the enclosing builder that its cached child value is
     * stale.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
        Builder
            builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code kastra.v1.Subscription}
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> implements SubscriptionOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
            return State.internal_static_kastra_v1_Subscription_descriptor;
        }

        @Override
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
            return State.internal_static_kastra_v1_Subscription_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    Subscription.class, Builder.class);
        }

        // Construct using com.galrono.kastra.grpc.v1.Subscription.newBuilder()
        private Builder() {

        }

        /**
         * A Builder with a parent. Every setter ends in onChanged, which reaches this parent, so
         * nested edits invalidate the enclosing builder's built form.
         */
        private Builder(
            BuilderParent parent) {
            super(parent);

        }
        /**
         * Resets every field to its default and clears all presence and ownership bits. For a list
         * that already lives in a RepeatedFieldBuilder, that builder is kept and emptied while the
         * plain list stays null, so exactly one of the two storages remains in use.
         */
        @Override
        public Builder clear() {
            super.clear();
            bitField0_ = 0;
            id_ = 0L;
            name_ = "";
            unixUser_ = "";
            uid_ = 0;
            gid_ = 0;
            homeDir_ = "";
            diskQuotaBytes_ = 0L;
            memoryMax_ = "";
            cpuQuota_ = "";
            ioWeight_ = 0;
            tasksMax_ = 0;
            if (vhostsBuilder_ == null) {
                vhosts_ = java.util.Collections.emptyList();
            } else {
                vhosts_ = null;
                vhostsBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000800);
            if (cronjobsBuilder_ == null) {
                cronjobs_ = java.util.Collections.emptyList();
            } else {
                cronjobs_ = null;
                cronjobsBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00001000);
            if (sftpUsersBuilder_ == null) {
                sftpUsers_ = java.util.Collections.emptyList();
            } else {
                sftpUsers_ = null;
                sftpUsersBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00002000);
            if (databasesBuilder_ == null) {
                databases_ = java.util.Collections.emptyList();
            } else {
                databases_ = null;
                databasesBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00004000);
            suspended_ = false;
            if (ftpUsersBuilder_ == null) {
                ftpUsers_ = java.util.Collections.emptyList();
            } else {
                ftpUsers_ = null;
                ftpUsersBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00010000);
            redisMaxMemoryMb_ = 0;
            return this;
        }

        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
            return State.internal_static_kastra_v1_Subscription_descriptor;
        }

        @Override
        public Subscription getDefaultInstanceForType() {
            return Subscription.getDefaultInstance();
        }

        /**
         * Runs buildPartial, then checks initialization. This message has no required fields and
         * isInitialized always returns true, so UninitializedMessageException is never thrown
         * here.
         */
        @Override
        public Subscription build() {
            Subscription result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Order matters. buildPartialRepeatedFields runs first and clears the list ownership bits,
         * so the later bitField0_ != 0 test sees only scalar presence bits, and buildPartial0 is
         * skipped when no scalar was set. The lists are assigned unconditionally because the new
         * message's list fields are null until then.
         */
        @Override
        public Subscription buildPartial() {
            Subscription result = new Subscription(this);
            buildPartialRepeatedFields(result);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        /**
         * Copy-on-write hand-off: when the builder owns a mutable list (its bit is set), the list
         * is wrapped unmodifiable and the bit is cleared, so the message and the builder share
         * storage. Any later builder edit goes through ensureVhostsIsMutable, which sees the
         * cleared bit and copies first. For example, add two vhosts, build, then add a third: the
         * built message still has two.
         */
        private void buildPartialRepeatedFields(Subscription result) {
            if (vhostsBuilder_ == null) {
                if (((bitField0_ & 0x00000800) != 0)) {
                    vhosts_ = java.util.Collections.unmodifiableList(vhosts_);
                    bitField0_ = (bitField0_ & ~0x00000800);
                }
                result.vhosts_ = vhosts_;
            } else {
                // Once elements live in the field builder, its build method supplies the list,
                // including finished versions of any nested builders handed out by
                // getVhostsBuilder or addVhostsBuilder.
                result.vhosts_ = vhostsBuilder_.build();
            }
            if (cronjobsBuilder_ == null) {
                if (((bitField0_ & 0x00001000) != 0)) {
                    cronjobs_ = java.util.Collections.unmodifiableList(cronjobs_);
                    bitField0_ = (bitField0_ & ~0x00001000);
                }
                result.cronjobs_ = cronjobs_;
            } else {
                result.cronjobs_ = cronjobsBuilder_.build();
            }
            if (sftpUsersBuilder_ == null) {
                if (((bitField0_ & 0x00002000) != 0)) {
                    sftpUsers_ = java.util.Collections.unmodifiableList(sftpUsers_);
                    bitField0_ = (bitField0_ & ~0x00002000);
                }
                result.sftpUsers_ = sftpUsers_;
            } else {
                result.sftpUsers_ = sftpUsersBuilder_.build();
            }
            if (databasesBuilder_ == null) {
                if (((bitField0_ & 0x00004000) != 0)) {
                    databases_ = java.util.Collections.unmodifiableList(databases_);
                    bitField0_ = (bitField0_ & ~0x00004000);
                }
                result.databases_ = databases_;
            } else {
                result.databases_ = databasesBuilder_.build();
            }
            if (ftpUsersBuilder_ == null) {
                if (((bitField0_ & 0x00010000) != 0)) {
                    ftpUsers_ = java.util.Collections.unmodifiableList(ftpUsers_);
                    bitField0_ = (bitField0_ & ~0x00010000);
                }
                result.ftpUsers_ = ftpUsers_;
            } else {
                result.ftpUsers_ = ftpUsersBuilder_.build();
            }
        }

        /**
         * Copies only fields whose bit is set: 0x1 through 0x400 for id up to tasksMax, 0x8000 for
         * suspended and 0x20000 for redisMaxMemoryMb. Unflagged fields keep the message's
         * initializer defaults, which equal the builder's defaults, so skipping them changes
         * nothing. Strings are copied in whatever form, String or ByteString, the builder holds.
         */
        private void buildPartial0(Subscription result) {
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.id_ = id_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.name_ = name_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.unixUser_ = unixUser_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.uid_ = uid_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                result.gid_ = gid_;
            }
            if (((from_bitField0_ & 0x00000020) != 0)) {
                result.homeDir_ = homeDir_;
            }
            if (((from_bitField0_ & 0x00000040) != 0)) {
                result.diskQuotaBytes_ = diskQuotaBytes_;
            }
            if (((from_bitField0_ & 0x00000080) != 0)) {
                result.memoryMax_ = memoryMax_;
            }
            if (((from_bitField0_ & 0x00000100) != 0)) {
                result.cpuQuota_ = cpuQuota_;
            }
            if (((from_bitField0_ & 0x00000200) != 0)) {
                result.ioWeight_ = ioWeight_;
            }
            if (((from_bitField0_ & 0x00000400) != 0)) {
                result.tasksMax_ = tasksMax_;
            }
            if (((from_bitField0_ & 0x00008000) != 0)) {
                result.suspended_ = suspended_;
            }
            if (((from_bitField0_ & 0x00020000) != 0)) {
                result.redisMaxMemoryMb_ = redisMaxMemoryMb_;
            }
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Any other message type falls back to the superclass reflective merge, which walks
            // the descriptor's fields and rejects a message of a different type.
            if (other instanceof Subscription) {
                return mergeFrom((Subscription) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merge follows proto3 rules: each scalar or string in other that is not at its default
         * overwrites this builder's value, and lists are appended. A zero or empty value in other
         * can never clear a field here. Merging the default instance returns at once without
         * calling onChanged.
         */
        public Builder mergeFrom(Subscription other) {
            if (other == Subscription.getDefaultInstance()) return this;
            if (other.getId() != 0L) {
                setId(other.getId());
            }
            if (!other.getName().isEmpty()) {
                // Takes other's stored object directly, whether String or ByteString. No UTF-8
                // conversion happens, and both sides share the same immutable value.
                name_ = other.name_;
                bitField0_ |= 0x00000002;
                onChanged();
            }
            if (!other.getUnixUser().isEmpty()) {
                unixUser_ = other.unixUser_;
                bitField0_ |= 0x00000004;
                onChanged();
            }
            if (other.getUid() != 0) {
                setUid(other.getUid());
            }
            if (other.getGid() != 0) {
                setGid(other.getGid());
            }
            if (!other.getHomeDir().isEmpty()) {
                homeDir_ = other.homeDir_;
                bitField0_ |= 0x00000020;
                onChanged();
            }
            if (other.getDiskQuotaBytes() != 0L) {
                setDiskQuotaBytes(other.getDiskQuotaBytes());
            }
            if (!other.getMemoryMax().isEmpty()) {
                memoryMax_ = other.memoryMax_;
                bitField0_ |= 0x00000080;
                onChanged();
            }
            if (!other.getCpuQuota().isEmpty()) {
                cpuQuota_ = other.cpuQuota_;
                bitField0_ |= 0x00000100;
                onChanged();
            }
            if (other.getIoWeight() != 0) {
                setIoWeight(other.getIoWeight());
            }
            if (other.getTasksMax() != 0) {
                setTasksMax(other.getTasksMax());
            }
            // When this builder's list is empty, it adopts other's immutable list without copying
            // and clears the ownership bit, so the first later edit copies. Otherwise it takes
            // ownership and appends. For example, [a] merged with [b, c] gives [a, b, c].
            if (vhostsBuilder_ == null) {
                if (!other.vhosts_.isEmpty()) {
                    if (vhosts_.isEmpty()) {
                        vhosts_ = other.vhosts_;
                        bitField0_ = (bitField0_ & ~0x00000800);
                    } else {
                        ensureVhostsIsMutable();
                        vhosts_.addAll(other.vhosts_);
                    }
                    onChanged();
                }
            } else {
                // If a RepeatedFieldBuilder exists but holds nothing, it is disposed and replaced
                // by other's shared list, returning to plain-list mode unless
                // alwaysUseFieldBuilders asks for a field builder again. A non-empty field builder
                // simply receives the extra messages.
                if (!other.vhosts_.isEmpty()) {
                    if (vhostsBuilder_.isEmpty()) {
                        vhostsBuilder_.dispose();
                        vhostsBuilder_ = null;
                        vhosts_ = other.vhosts_;
                        bitField0_ = (bitField0_ & ~0x00000800);
                        vhostsBuilder_ =
                            Subscription.alwaysUseFieldBuilders ? internalGetVhostsFieldBuilder() : null;
                    } else {
                        vhostsBuilder_.addAllMessages(other.vhosts_);
                    }
                }
            }
            if (cronjobsBuilder_ == null) {
                if (!other.cronjobs_.isEmpty()) {
                    if (cronjobs_.isEmpty()) {
                        cronjobs_ = other.cronjobs_;
                        bitField0_ = (bitField0_ & ~0x00001000);
                    } else {
                        ensureCronjobsIsMutable();
                        cronjobs_.addAll(other.cronjobs_);
                    }
                    onChanged();
                }
            } else {
                if (!other.cronjobs_.isEmpty()) {
                    // Same empty-builder shortcut as for vhosts, keyed on bit 0x1000. After
                    // dispose the old cronjobsBuilder_ must not be used again, which is why the
                    // field is nulled before anything else is assigned.
                    if (cronjobsBuilder_.isEmpty()) {
                        cronjobsBuilder_.dispose();
                        cronjobsBuilder_ = null;
                        cronjobs_ = other.cronjobs_;
                        bitField0_ = (bitField0_ & ~0x00001000);
                        cronjobsBuilder_ =
                            Subscription.alwaysUseFieldBuilders ? internalGetCronjobsFieldBuilder() : null;
                    } else {
                        cronjobsBuilder_.addAllMessages(other.cronjobs_);
                    }
                }
            }
            if (sftpUsersBuilder_ == null) {
                if (!other.sftpUsers_.isEmpty()) {
                    if (sftpUsers_.isEmpty()) {
                        sftpUsers_ = other.sftpUsers_;
                        bitField0_ = (bitField0_ & ~0x00002000);
                    } else {
                        ensureSftpUsersIsMutable();
                        sftpUsers_.addAll(other.sftpUsers_);
                    }
                    onChanged();
                }
            } else {
                if (!other.sftpUsers_.isEmpty()) {
                    if (sftpUsersBuilder_.isEmpty()) {
                        sftpUsersBuilder_.dispose();
                        sftpUsersBuilder_ = null;
                        sftpUsers_ = other.sftpUsers_;
                        bitField0_ = (bitField0_ & ~0x00002000);
                        sftpUsersBuilder_ =
                            Subscription.alwaysUseFieldBuilders ? internalGetSftpUsersFieldBuilder() : null;
                    } else {
                        sftpUsersBuilder_.addAllMessages(other.sftpUsers_);
                    }
                }
            }
            if (databasesBuilder_ == null) {
                if (!other.databases_.isEmpty()) {
                    // Adopting other's list by reference is possible because a built message's
                    // list is never modified afterward. The cleared bit 0x4000 records that this
                    // builder does not own it.
                    if (databases_.isEmpty()) {
                        databases_ = other.databases_;
                        bitField0_ = (bitField0_ & ~0x00004000);
                    } else {
                        ensureDatabasesIsMutable();
                        databases_.addAll(other.databases_);
                    }
                    onChanged();
                }
            } else {
                if (!other.databases_.isEmpty()) {
                    if (databasesBuilder_.isEmpty()) {
                        databasesBuilder_.dispose();
                        databasesBuilder_ = null;
                        databases_ = other.databases_;
                        bitField0_ = (bitField0_ & ~0x00004000);
                        databasesBuilder_ =
                            Subscription.alwaysUseFieldBuilders ? internalGetDatabasesFieldBuilder() : null;
                    } else {
                        databasesBuilder_.addAllMessages(other.databases_);
                    }
                }
            }
            // Only true is merged, so merging a message whose flag is false never clears a
            // suspension already set in this builder.
            if (other.getSuspended() != false) {
                setSuspended(other.getSuspended());
            }
            if (ftpUsersBuilder_ == null) {
                if (!other.ftpUsers_.isEmpty()) {
                    if (ftpUsers_.isEmpty()) {
                        ftpUsers_ = other.ftpUsers_;
                        bitField0_ = (bitField0_ & ~0x00010000);
                    } else {
                        ensureFtpUsersIsMutable();
                        ftpUsers_.addAll(other.ftpUsers_);
                    }
                    onChanged();
                }
            } else {
                if (!other.ftpUsers_.isEmpty()) {
                    if (ftpUsersBuilder_.isEmpty()) {
                        ftpUsersBuilder_.dispose();
                        ftpUsersBuilder_ = null;
                        ftpUsers_ = other.ftpUsers_;
                        bitField0_ = (bitField0_ & ~0x00010000);
                        ftpUsersBuilder_ =
                            Subscription.alwaysUseFieldBuilders ? internalGetFtpUsersFieldBuilder() : null;
                    } else {
                        ftpUsersBuilder_.addAllMessages(other.ftpUsers_);
                    }
                }
            }
            // A 0 in other means "no value" under proto3 merging, so a merge alone cannot reset a
            // nonzero Redis size here; clearRedisMaxMemoryMb or setRedisMaxMemoryMb(0) must be
            // used for that.
            if (other.getRedisMaxMemoryMb() != 0) {
                setRedisMaxMemoryMb(other.getRedisMaxMemoryMb());
            }
            // Unknown fields from other are merged into this builder's set, so data this schema
            // cannot read survives merges as well as parse and serialize.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Reads tags until readTag returns 0 at end of input or an end-group tag is met. A scalar
         * that appears twice keeps its last value, and a list entry that appears twice is appended
         * twice. A known field number arriving with the wrong wire type, such as name as tag 16 (2
         * * 8 + 0), matches no case and is stored as an unknown field.
         */
        @Override
        public Builder mergeFrom(
                                                 CodedInputStream input,
                                                 ExtensionRegistryLite extensionRegistry)
                                                 throws java.io.IOException {
            // A null registry is rejected before any byte is read, so no partial state is left in
            // the builder by this check.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 8 is 1 * 8 + 0 (id, varint). The presence bit is set even when the
                        // value read is 0, which only means buildPartial copies a 0 over a 0.
                        case 8: {
                            id_ = input.readInt64();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        // Tag 18 is 2 * 8 + 2. readStringRequireUtf8 throws
                        // InvalidProtocolBufferException on invalid UTF-8, which ends the parse.
                        // Fields read earlier remain in the builder.
                        case 18: {
                            name_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        case 26: {
                            unixUser_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 26
                        case 32: {
                            uid_ = input.readInt32();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 32
                        case 40: {
                            gid_ = input.readInt32();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 40
                        case 50: {
                            homeDir_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000020;
                            break;
                        } // case 50
                        case 56: {
                            diskQuotaBytes_ = input.readInt64();
                            bitField0_ |= 0x00000040;
                            break;
                        } // case 56
                        case 66: {
                            memoryMax_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000080;
                            break;
                        } // case 66
                        case 74: {
                            cpuQuota_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000100;
                            break;
                        } // case 74
                        case 80: {
                            ioWeight_ = input.readInt32();
                            bitField0_ |= 0x00000200;
                            break;
                        } // case 80
                        case 88: {
                            tasksMax_ = input.readInt32();
                            bitField0_ |= 0x00000400;
                            break;
                        } // case 88
                        // Tag 98 is 12 * 8 + 2. The nested VirtualHost is parsed from its
                        // length-prefixed bytes with its own parser, then appended either to the
                        // plain list after ensuring ownership or to the field builder, whichever
                        // currently holds the elements.
                        case 98: {
                            VirtualHost m =
                            input.readMessage(
                                VirtualHost.parser(),
                                extensionRegistry);
                            if (vhostsBuilder_ == null) {
                                ensureVhostsIsMutable();
                                vhosts_.add(m);
                            } else {
                                vhostsBuilder_.addMessage(m);
                            }
                            break;
                        } // case 98
                        case 106: {
                            Cronjob m =
                            input.readMessage(
                                Cronjob.parser(),
                                extensionRegistry);
                            if (cronjobsBuilder_ == null) {
                                ensureCronjobsIsMutable();
                                cronjobs_.add(m);
                            } else {
                                cronjobsBuilder_.addMessage(m);
                            }
                            break;
                        } // case 106
                        case 114: {
                            SftpUser m =
                            input.readMessage(
                                SftpUser.parser(),
                                extensionRegistry);
                            if (sftpUsersBuilder_ == null) {
                                ensureSftpUsersIsMutable();
                                sftpUsers_.add(m);
                            } else {
                                sftpUsersBuilder_.addMessage(m);
                            }
                            break;
                        } // case 114
                        case 122: {
                            Database m =
                            input.readMessage(
                                Database.parser(),
                                extensionRegistry);
                            if (databasesBuilder_ == null) {
                                ensureDatabasesIsMutable();
                                databases_.add(m);
                            } else {
                                databasesBuilder_.addMessage(m);
                            }
                            break;
                        } // case 122
                        // Tag 128 is 16 * 8 + 0. It needs two varint bytes, so it is the first tag
                        // in this message above the single-byte range of 127.
                        case 128: {
                            suspended_ = input.readBool();
                            bitField0_ |= 0x00008000;
                            break;
                        } // case 128
                        // Tag 138 is 17 * 8 + 2. Each FtpUser record arrives as a separate tagged
                        // entry and is appended in arrival order.
                        case 138: {
                            FtpUser m =
                            input.readMessage(
                                FtpUser.parser(),
                                extensionRegistry);
                            if (ftpUsersBuilder_ == null) {
                                ensureFtpUsersIsMutable();
                                ftpUsers_.add(m);
                            } else {
                                ftpUsersBuilder_.addMessage(m);
                            }
                            break;
                        } // case 138
                        // Tag 144 is 18 * 8 + 0, the Redis size as a plain varint.
                        case 144: {
                            redisMaxMemoryMb_ = input.readInt32();
                            bitField0_ |= 0x00020000;
                            break;
                        } // case 144
                        // An unrecognized tag is stored in the unknown-field set so writeTo can
                        // re-emit it. parseUnknownField returns false only for an end-group tag,
                        // which ends the loop the same way tag 0 does.
                        default: {
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the parse error wraps an I/O failure from the underlying stream, the original
                // IOException is rethrown, so callers can tell a broken stream from bad bytes.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails. Fields read before the error stay in the builder,
                // which PARSER uses to attach a partial message to the thrown exception.
                onChanged();
            } // finally
            return this;
        }
        /**
         * One bit per field. For scalars and strings (0x1 id through 0x400 tasksMax, 0x8000
         * suspended, 0x20000 redisMaxMemoryMb), a set bit means the value is copied into the next
         * built message. For lists (0x800 vhosts, 0x1000 cronjobs, 0x2000 sftpUsers, 0x4000
         * databases, 0x10000 ftpUsers), a set bit means the builder owns a private ArrayList it
         * may mutate, and a clear bit means the list may be shared and must be copied before any
         * edit.
         */
        private int bitField0_;

        private long id_;
        /**
         * <pre>
         * sub registry PK
         * </pre>
         *
         * <code>int64 id = 1;</code>
         * @return The id.
         */
        @Override
        public long getId() {
            return id_;
        }
        /**
         * <pre>
         * sub registry PK
         * </pre>
         *
         * <code>int64 id = 1;</code>
         * @param value The id to set.
         * @return This builder for chaining.
         */
        public Builder setId(long value) {

            // Sets the presence bit even for 0, then onChanged notifies any parent builder. No
            // range check is made on the value.
            id_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * sub registry PK
         * </pre>
         *
         * <code>int64 id = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearId() {
            // Clearing the bit and zeroing the value together mean buildPartial0 skips id, and the
            // built message keeps its default 0.
            bitField0_ = (bitField0_ & ~0x00000001);
            id_ = 0L;
            onChanged();
            return this;
        }

        /**
         * Uses the same String-or-ByteString caching as the message field, without volatile. A
         * setter stores whichever form it was given, and the getters convert lazily.
         */
        private Object name_ = "";
        /**
         * <pre>
         * Kastra slug (Sub.Name)
         * </pre>
         *
         * <code>string name = 2;</code>
         * @return The name.
         */
        public String getName() {
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * Kastra slug (Sub.Name)
         * </pre>
         *
         * <code>string name = 2;</code>
         * @return The bytes for name.
         */
        public ByteString
            getNameBytes() {
            Object ref = name_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                name_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * Kastra slug (Sub.Name)
         * </pre>
         *
         * <code>string name = 2;</code>
         * @param value The name to set.
         * @return This builder for chaining.
         */
        public Builder setName(
            String value) {
            // null throws NullPointerException before anything changes. An empty string is
            // accepted and sets the bit, but it is still not written by writeTo.
            if (value == null) {
                throw new NullPointerException();
            }
            name_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * Kastra slug (Sub.Name)
         * </pre>
         *
         * <code>string name = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearName() {
            // Restores the value from the default instance, which is the empty string, and drops
            // the presence bit, so the next build leaves name empty.
            name_ = getDefaultInstance().getName();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * Kastra slug (Sub.Name)
         * </pre>
         *
         * <code>string name = 2;</code>
         * @param value The bytes for name to set.
         * @return This builder for chaining.
         */
        public Builder setNameBytes(
            ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // checkByteStringIsUtf8 throws IllegalArgumentException on invalid UTF-8, the same
            // rule parsing enforces with readStringRequireUtf8. The bytes are then stored as they
            // are, without decoding.
            checkByteStringIsUtf8(value);
            name_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        private Object unixUser_ = "";
        /**
         * <code>string unix_user = 3;</code>
         * @return The unixUser.
         */
        public String getUnixUser() {
            Object ref = unixUser_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                unixUser_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string unix_user = 3;</code>
         * @return The bytes for unixUser.
         */
        public ByteString
            getUnixUserBytes() {
            Object ref = unixUser_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                unixUser_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string unix_user = 3;</code>
         * @param value The unixUser to set.
         * @return This builder for chaining.
         */
        public Builder setUnixUser(
            String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Stores the text unchanged. Whitespace, case and length are not checked anywhere in
            // this class, so callers that need a valid account name must check it before calling.
            unixUser_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>string unix_user = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearUnixUser() {
            unixUser_ = getDefaultInstance().getUnixUser();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }
        /**
         * <code>string unix_user = 3;</code>
         * @param value The bytes for unixUser to set.
         * @return This builder for chaining.
         */
        public Builder setUnixUserBytes(
            ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Same UTF-8 check and raw storage as setNameBytes. The decoded String is produced
            // only if getUnixUser is later called on this builder or the built message.
            checkByteStringIsUtf8(value);
            unixUser_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        private int uid_;
        /**
         * <code>int32 uid = 4;</code>
         * @return The uid.
         */
        @Override
        public int getUid() {
            return uid_;
        }
        /**
         * <code>int32 uid = 4;</code>
         * @param value The uid to set.
         * @return This builder for chaining.
         */
        public Builder setUid(int value) {

            // Negative ids are accepted and serialize in ten bytes, because int32 varints are
            // sign-extended to 64 bits; -1 becomes ten bytes on the wire, while 1000 needs only
            // two.
            uid_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }
        /**
         * <code>int32 uid = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearUid() {
            bitField0_ = (bitField0_ & ~0x00000008);
            uid_ = 0;
            onChanged();
            return this;
        }

        private int gid_;
        /**
         * <code>int32 gid = 5;</code>
         * @return The gid.
         */
        @Override
        public int getGid() {
            return gid_;
        }
        /**
         * <code>int32 gid = 5;</code>
         * @param value The gid to set.
         * @return This builder for chaining.
         */
        public Builder setGid(int value) {

            // Same behaviour as setUid: any int32 is stored, the bit is set, and 0 is dropped on
            // output.
            gid_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }
        /**
         * <code>int32 gid = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearGid() {
            bitField0_ = (bitField0_ & ~0x00000010);
            gid_ = 0;
            onChanged();
            return this;
        }

        private Object homeDir_ = "";
        /**
         * <code>string home_dir = 6;</code>
         * @return The homeDir.
         */
        public String getHomeDir() {
            Object ref = homeDir_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                homeDir_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string home_dir = 6;</code>
         * @return The bytes for homeDir.
         */
        public ByteString
            getHomeDirBytes() {
            Object ref = homeDir_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                homeDir_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string home_dir = 6;</code>
         * @param value The homeDir to set.
         * @return This builder for chaining.
         */
        public Builder setHomeDir(
            String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // The path string is stored as given. Relative paths, trailing slashes and empty
            // strings all pass through; empty is simply omitted from the output.
            homeDir_ = value;
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }
        /**
         * <code>string home_dir = 6;</code>
         * @return This builder for chaining.
         */
        public Builder clearHomeDir() {
            homeDir_ = getDefaultInstance().getHomeDir();
            bitField0_ = (bitField0_ & ~0x00000020);
            onChanged();
            return this;
        }
        /**
         * <code>string home_dir = 6;</code>
         * @param value The bytes for homeDir to set.
         * @return This builder for chaining.
         */
        public Builder setHomeDirBytes(
            ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            homeDir_ = value;
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }

        private long diskQuotaBytes_;
        /**
         * <pre>
         * limits (zachované)
         * </pre>
         *
         * <code>int64 disk_quota_bytes = 7;</code>
         * @return The diskQuotaBytes.
         */
        @Override
        public long getDiskQuotaBytes() {
            return diskQuotaBytes_;
        }
        /**
         * <pre>
         * limits (zachované)
         * </pre>
         *
         * <code>int64 disk_quota_bytes = 7;</code>
         * @param value The diskQuotaBytes to set.
         * @return This builder for chaining.
         */
        public Builder setDiskQuotaBytes(long value) {

            // The bit is set for any value, including 0 and negatives. buildPartial0 copies the
            // value, and writeTo later decides whether it is written at all.
            diskQuotaBytes_ = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * limits (zachované)
         * </pre>
         *
         * <code>int64 disk_quota_bytes = 7;</code>
         * @return This builder for chaining.
         */
        public Builder clearDiskQuotaBytes() {
            bitField0_ = (bitField0_ & ~0x00000040);
            diskQuotaBytes_ = 0L;
            onChanged();
            return this;
        }

        private Object memoryMax_ = "";
        /**
         * <pre>
         * MemoryMax e.g. "1G"
         * </pre>
         *
         * <code>string memory_max = 8;</code>
         * @return The memoryMax.
         */
        public String getMemoryMax() {
            Object ref = memoryMax_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                memoryMax_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * MemoryMax e.g. "1G"
         * </pre>
         *
         * <code>string memory_max = 8;</code>
         * @return The bytes for memoryMax.
         */
        public ByteString
            getMemoryMaxBytes() {
            Object ref = memoryMax_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                memoryMax_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * MemoryMax e.g. "1G"
         * </pre>
         *
         * <code>string memory_max = 8;</code>
         * @param value The memoryMax to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryMax(
            String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Accepts any text, such as "1G". Interpreting the suffix is left entirely to the code
            // that reads the message.
            memoryMax_ = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * MemoryMax e.g. "1G"
         * </pre>
         *
         * <code>string memory_max = 8;</code>
         * @return This builder for chaining.
         */
        public Builder clearMemoryMax() {
            memoryMax_ = getDefaultInstance().getMemoryMax();
            bitField0_ = (bitField0_ & ~0x00000080);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * MemoryMax e.g. "1G"
         * </pre>
         *
         * <code>string memory_max = 8;</code>
         * @param value The bytes for memoryMax to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryMaxBytes(
            ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            memoryMax_ = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }

        private Object cpuQuota_ = "";
        /**
         * <pre>
         * CPUQuota e.g. "200%"
         * </pre>
         *
         * <code>string cpu_quota = 9;</code>
         * @return The cpuQuota.
         */
        public String getCpuQuota() {
            Object ref = cpuQuota_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                cpuQuota_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * CPUQuota e.g. "200%"
         * </pre>
         *
         * <code>string cpu_quota = 9;</code>
         * @return The bytes for cpuQuota.
         */
        public ByteString
            getCpuQuotaBytes() {
            Object ref = cpuQuota_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                cpuQuota_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * CPUQuota e.g. "200%"
         * </pre>
         *
         * <code>string cpu_quota = 9;</code>
         * @param value The cpuQuota to set.
         * @return This builder for chaining.
         */
        public Builder setCpuQuota(
            String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Free text like memoryMax. The bit 0x100 marks it for copying into the next built
            // message.
            cpuQuota_ = value;
            bitField0_ |= 0x00000100;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * CPUQuota e.g. "200%"
         * </pre>
         *
         * <code>string cpu_quota = 9;</code>
         * @return This builder for chaining.
         */
        public Builder clearCpuQuota() {
            cpuQuota_ = getDefaultInstance().getCpuQuota();
            bitField0_ = (bitField0_ & ~0x00000100);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * CPUQuota e.g. "200%"
         * </pre>
         *
         * <code>string cpu_quota = 9;</code>
         * @param value The bytes for cpuQuota to set.
         * @return This builder for chaining.
         */
        public Builder setCpuQuotaBytes(
            ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            cpuQuota_ = value;
            bitField0_ |= 0x00000100;
            onChanged();
            return this;
        }

        private int ioWeight_;
        /**
         * <pre>
         * IO weight 1-10000
         * </pre>
         *
         * <code>int32 io_weight = 10;</code>
         * @return The ioWeight.
         */
        @Override
        public int getIoWeight() {
            return ioWeight_;
        }
        /**
         * <pre>
         * IO weight 1-10000
         * </pre>
         *
         * <code>int32 io_weight = 10;</code>
         * @param value The ioWeight to set.
         * @return This builder for chaining.
         */
        public Builder setIoWeight(int value) {

            // No range check here. A value outside the range in the schema comment, including 0 or
            // a negative, is stored and sent as is.
            ioWeight_ = value;
            bitField0_ |= 0x00000200;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * IO weight 1-10000
         * </pre>
         *
         * <code>int32 io_weight = 10;</code>
         * @return This builder for chaining.
         */
        public Builder clearIoWeight() {
            bitField0_ = (bitField0_ & ~0x00000200);
            ioWeight_ = 0;
            onChanged();
            return this;
        }

        private int tasksMax_;
        /**
         * <pre>
         * cgroup task limit
         * </pre>
         *
         * <code>int32 tasks_max = 11;</code>
         * @return The tasksMax.
         */
        @Override
        public int getTasksMax() {
            return tasksMax_;
        }
        /**
         * <pre>
         * cgroup task limit
         * </pre>
         *
         * <code>int32 tasks_max = 11;</code>
         * @param value The tasksMax to set.
         * @return This builder for chaining.
         */
        public Builder setTasksMax(int value) {

            // Stored without validation. A negative limit would serialize as a ten-byte varint.
            tasksMax_ = value;
            bitField0_ |= 0x00000400;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * cgroup task limit
         * </pre>
         *
         * <code>int32 tasks_max = 11;</code>
         * @return This builder for chaining.
         */
        public Builder clearTasksMax() {
            bitField0_ = (bitField0_ & ~0x00000400);
            tasksMax_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable empty list with bit 0x800 clear. ensureVhostsIsMutable
         * replaces it with a private ArrayList on the first edit. It becomes null once
         * internalGetVhostsFieldBuilder moves the elements into vhostsBuilder_.
         */
        private List<VirtualHost> vhosts_ =
            java.util.Collections.emptyList();
        /**
         * Copy-on-write guard called before every in-place change. When the bit is clear, the list
         * may be the empty singleton, another message's list adopted in mergeFrom, or a list
         * already handed to a built message, so it is copied into a new ArrayList and the bit is
         * set. When the bit is set, nothing is copied.
         */
        private void ensureVhostsIsMutable() {
            if (!((bitField0_ & 0x00000800) != 0)) {
                vhosts_ = new java.util.ArrayList<VirtualHost>(vhosts_);
                bitField0_ |= 0x00000800;
            }
        }

        /**
         * Null until a nested builder is requested. From then on it holds all vhost elements, and
         * vhosts_ stays null, so every accessor below tests this field first to pick the storage.
         */
        private RepeatedFieldBuilder<
            VirtualHost, VirtualHost.Builder, VirtualHostOrBuilder> vhostsBuilder_;

        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        @Override
        public List<VirtualHost> getVhostsList() {
            // A read-only view over the current list. It reflects later edits while the same list
            // object stays in place, but after a copy-on-write the view keeps pointing at the old
            // list.
            if (vhostsBuilder_ == null) {
                return java.util.Collections.unmodifiableList(vhosts_);
            } else {
                return vhostsBuilder_.getMessageList();
            }
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        @Override
        public int getVhostsCount() {
            if (vhostsBuilder_ == null) {
                return vhosts_.size();
            } else {
                return vhostsBuilder_.getCount();
            }
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        @Override
        public VirtualHost getVhosts(int index) {
            if (vhostsBuilder_ == null) {
                return vhosts_.get(index);
            } else {
                return vhostsBuilder_.getMessage(index);
            }
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder setVhosts(
            int index, VirtualHost value) {
            // In plain-list mode, a null value throws here. In field-builder mode, the check is
            // left to RepeatedFieldBuilder.setMessage. Either way, an index outside 0 to count - 1
            // throws IndexOutOfBoundsException.
            if (vhostsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVhostsIsMutable();
                vhosts_.set(index, value);
                onChanged();
            } else {
                vhostsBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder setVhosts(
            int index, VirtualHost.Builder builderForValue) {
            // Calls build on builderForValue at once, so later changes to that builder are not
            // reflected in this list.
            if (vhostsBuilder_ == null) {
                ensureVhostsIsMutable();
                vhosts_.set(index, builderForValue.build());
                onChanged();
            } else {
                vhostsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder addVhosts(VirtualHost value) {
            if (vhostsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVhostsIsMutable();
                vhosts_.add(value);
                onChanged();
            } else {
                vhostsBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder addVhosts(
            int index, VirtualHost value) {
            // Inserts and shifts later elements up. An index equal to the current count appends,
            // and anything larger throws IndexOutOfBoundsException.
            if (vhostsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVhostsIsMutable();
                vhosts_.add(index, value);
                onChanged();
            } else {
                vhostsBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder addVhosts(
            VirtualHost.Builder builderForValue) {
            if (vhostsBuilder_ == null) {
                ensureVhostsIsMutable();
                vhosts_.add(builderForValue.build());
                onChanged();
            } else {
                vhostsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder addVhosts(
            int index, VirtualHost.Builder builderForValue) {
            if (vhostsBuilder_ == null) {
                ensureVhostsIsMutable();
                vhosts_.add(index, builderForValue.build());
                onChanged();
            } else {
                vhostsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder addAllVhosts(
            Iterable<? extends VirtualHost> values) {
            // AbstractMessageLite.Builder.addAll rejects null elements with NullPointerException.
            // Ownership is taken first, so a shared list is never modified.
            if (vhostsBuilder_ == null) {
                ensureVhostsIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, vhosts_);
                onChanged();
            } else {
                vhostsBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder clearVhosts() {
            // Drops back to the shared empty list and clears the ownership bit without copying
            // anything. A built message that shares the old list keeps its elements.
            if (vhostsBuilder_ == null) {
                vhosts_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000800);
                onChanged();
            } else {
                vhostsBuilder_.clear();
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public Builder removeVhosts(int index) {
            // Removes the element and shifts later ones down by one. An index outside the list
            // throws, and ownership is taken first so a built message's list is untouched.
            if (vhostsBuilder_ == null) {
                ensureVhostsIsMutable();
                vhosts_.remove(index);
                onChanged();
            } else {
                vhostsBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public VirtualHost.Builder getVhostsBuilder(
            int index) {
            // Forces storage into the field builder for good. The returned VirtualHost.Builder
            // edits the element in place, and the change shows up in the next build of this
            // Subscription.
            return internalGetVhostsFieldBuilder().getBuilder(index);
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        @Override
        public VirtualHostOrBuilder
            getVhostsOrBuilder(int index) {
            if (vhostsBuilder_ == null) {
                return vhosts_.get(index);
            } else {
                return vhostsBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        @Override
        public List<? extends VirtualHostOrBuilder>
            getVhostsOrBuilderList() {
            // In field-builder mode, the elements may be live nested builders rather than finished
            // messages, which is why this returns the OrBuilder view rather than a list of
            // VirtualHost.
            if (vhostsBuilder_ != null) {
                return vhostsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(vhosts_);
            }
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public VirtualHost.Builder addVhostsBuilder() {
            // Appends a new element started from the default VirtualHost and returns its builder
            // for in-place editing. The element exists in the list even if the returned builder is
            // never touched.
            return internalGetVhostsFieldBuilder().addBuilder(
                VirtualHost.getDefaultInstance());
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public VirtualHost.Builder addVhostsBuilder(
            int index) {
            return internalGetVhostsFieldBuilder().addBuilder(
                index, VirtualHost.getDefaultInstance());
        }
        /**
         * <pre>
         * ── podsúborové špecifikácie ─────────────────────────
         * </pre>
         *
         * <code>repeated .kastra.v1.VirtualHost vhosts = 12;</code>
         */
        public List<VirtualHost.Builder>
            getVhostsBuilderList() {
            return internalGetVhostsFieldBuilder().getBuilderList();
        }
        /**
         * One-way switch. The plain list and its ownership bit are handed to a new
         * RepeatedFieldBuilder, which must copy a list it does not own before changing it. vhosts_
         * is then nulled so no path can use the stale list. getParentForChildren and isClean route
         * nested change notices back to this builder.
         */
        private RepeatedFieldBuilder<
            VirtualHost, VirtualHost.Builder, VirtualHostOrBuilder>
            internalGetVhostsFieldBuilder() {
            if (vhostsBuilder_ == null) {
                vhostsBuilder_ = new RepeatedFieldBuilder<
                    VirtualHost, VirtualHost.Builder, VirtualHostOrBuilder>(
                        vhosts_,
                        ((bitField0_ & 0x00000800) != 0),
                        getParentForChildren(), isClean());
                vhosts_ = null;
            }
            return vhostsBuilder_;
        }

        private List<Cronjob> cronjobs_ =
            java.util.Collections.emptyList();
        /**
         * Same copy-on-write guard as for vhosts, keyed on bit 0x1000. It must run before any add,
         * set or remove on the plain cronjobs list.
         */
        private void ensureCronjobsIsMutable() {
            if (!((bitField0_ & 0x00001000) != 0)) {
                cronjobs_ = new java.util.ArrayList<Cronjob>(cronjobs_);
                bitField0_ |= 0x00001000;
            }
        }

        /**
         * Null until getCronjobsBuilder, addCronjobsBuilder or getCronjobsBuilderList is called.
         * After that, the plain cronjobs_ list is null and all reads and writes go through this
         * field builder.
         */
        private RepeatedFieldBuilder<
            Cronjob, Cronjob.Builder, CronjobOrBuilder> cronjobsBuilder_;

        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        @Override
        public List<Cronjob> getCronjobsList() {
            if (cronjobsBuilder_ == null) {
                return java.util.Collections.unmodifiableList(cronjobs_);
            } else {
                return cronjobsBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        @Override
        public int getCronjobsCount() {
            if (cronjobsBuilder_ == null) {
                return cronjobs_.size();
            } else {
                return cronjobsBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        @Override
        public Cronjob getCronjobs(int index) {
            if (cronjobsBuilder_ == null) {
                return cronjobs_.get(index);
            } else {
                return cronjobsBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder setCronjobs(
            int index, Cronjob value) {
            if (cronjobsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCronjobsIsMutable();
                cronjobs_.set(index, value);
                onChanged();
            } else {
                cronjobsBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder setCronjobs(
            int index, Cronjob.Builder builderForValue) {
            if (cronjobsBuilder_ == null) {
                ensureCronjobsIsMutable();
                // The given builder is built immediately. Reusing the same Cronjob.Builder for
                // several set or add calls therefore stores independent snapshots.
                cronjobs_.set(index, builderForValue.build());
                onChanged();
            } else {
                cronjobsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder addCronjobs(Cronjob value) {
            if (cronjobsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCronjobsIsMutable();
                cronjobs_.add(value);
                onChanged();
            } else {
                cronjobsBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder addCronjobs(
            int index, Cronjob value) {
            if (cronjobsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCronjobsIsMutable();
                cronjobs_.add(index, value);
                onChanged();
            } else {
                cronjobsBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder addCronjobs(
            Cronjob.Builder builderForValue) {
            if (cronjobsBuilder_ == null) {
                ensureCronjobsIsMutable();
                cronjobs_.add(builderForValue.build());
                onChanged();
            } else {
                cronjobsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder addCronjobs(
            int index, Cronjob.Builder builderForValue) {
            if (cronjobsBuilder_ == null) {
                ensureCronjobsIsMutable();
                cronjobs_.add(index, builderForValue.build());
                onChanged();
            } else {
                cronjobsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder addAllCronjobs(
            Iterable<? extends Cronjob> values) {
            if (cronjobsBuilder_ == null) {
                ensureCronjobsIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, cronjobs_);
                onChanged();
            } else {
                cronjobsBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder clearCronjobs() {
            // In field-builder mode the builder is emptied but kept, so the storage choice made
            // earlier stays in effect.
            if (cronjobsBuilder_ == null) {
                cronjobs_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00001000);
                onChanged();
            } else {
                cronjobsBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Builder removeCronjobs(int index) {
            if (cronjobsBuilder_ == null) {
                ensureCronjobsIsMutable();
                cronjobs_.remove(index);
                onChanged();
            } else {
                cronjobsBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Cronjob.Builder getCronjobsBuilder(
            int index) {
            return internalGetCronjobsFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        @Override
        public CronjobOrBuilder
            getCronjobsOrBuilder(int index) {
            if (cronjobsBuilder_ == null) {
                return cronjobs_.get(index);
            } else {
                return cronjobsBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        @Override
        public List<? extends CronjobOrBuilder>
            getCronjobsOrBuilderList() {
            if (cronjobsBuilder_ != null) {
                return cronjobsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(cronjobs_);
            }
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Cronjob.Builder addCronjobsBuilder() {
            return internalGetCronjobsFieldBuilder().addBuilder(
                Cronjob.getDefaultInstance());
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public Cronjob.Builder addCronjobsBuilder(
            int index) {
            return internalGetCronjobsFieldBuilder().addBuilder(
                index, Cronjob.getDefaultInstance());
        }
        /**
         * <code>repeated .kastra.v1.Cronjob cronjobs = 13;</code>
         */
        public List<Cronjob.Builder>
            getCronjobsBuilderList() {
            return internalGetCronjobsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilder<
            Cronjob, Cronjob.Builder, CronjobOrBuilder>
            internalGetCronjobsFieldBuilder() {
            // Moves the cronjob elements into a RepeatedFieldBuilder the same way
            // internalGetVhostsFieldBuilder does. Passing the 0x1000 bit tells it whether the list
            // can be changed in place or must be copied first.
            if (cronjobsBuilder_ == null) {
                cronjobsBuilder_ = new RepeatedFieldBuilder<
                    Cronjob, Cronjob.Builder, CronjobOrBuilder>(
                        cronjobs_,
                        ((bitField0_ & 0x00001000) != 0),
                        getParentForChildren(), isClean());
                cronjobs_ = null;
            }
            return cronjobsBuilder_;
        }

        private List<SftpUser> sftpUsers_ =
            java.util.Collections.emptyList();
        /**
         * Copy-on-write guard for SFTP users on bit 0x2000. Without it, adding to a list adopted
         * from another message in mergeFrom would change that message too.
         */
        private void ensureSftpUsersIsMutable() {
            if (!((bitField0_ & 0x00002000) != 0)) {
                sftpUsers_ = new java.util.ArrayList<SftpUser>(sftpUsers_);
                bitField0_ |= 0x00002000;
            }
        }

        private RepeatedFieldBuilder<
            SftpUser, SftpUser.Builder, SftpUserOrBuilder> sftpUsersBuilder_;

        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        @Override
        public List<SftpUser> getSftpUsersList() {
            if (sftpUsersBuilder_ == null) {
                return java.util.Collections.unmodifiableList(sftpUsers_);
            } else {
                return sftpUsersBuilder_.getMessageList();
            }
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        @Override
        public int getSftpUsersCount() {
            if (sftpUsersBuilder_ == null) {
                return sftpUsers_.size();
            } else {
                return sftpUsersBuilder_.getCount();
            }
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        @Override
        public SftpUser getSftpUsers(int index) {
            if (sftpUsersBuilder_ == null) {
                return sftpUsers_.get(index);
            } else {
                return sftpUsersBuilder_.getMessage(index);
            }
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder setSftpUsers(
            int index, SftpUser value) {
            if (sftpUsersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSftpUsersIsMutable();
                sftpUsers_.set(index, value);
                onChanged();
            } else {
                sftpUsersBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder setSftpUsers(
            int index, SftpUser.Builder builderForValue) {
            if (sftpUsersBuilder_ == null) {
                ensureSftpUsersIsMutable();
                sftpUsers_.set(index, builderForValue.build());
                onChanged();
            } else {
                sftpUsersBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder addSftpUsers(SftpUser value) {
            if (sftpUsersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSftpUsersIsMutable();
                sftpUsers_.add(value);
                onChanged();
            } else {
                sftpUsersBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder addSftpUsers(
            int index, SftpUser value) {
            if (sftpUsersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSftpUsersIsMutable();
                sftpUsers_.add(index, value);
                onChanged();
            } else {
                sftpUsersBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder addSftpUsers(
            SftpUser.Builder builderForValue) {
            if (sftpUsersBuilder_ == null) {
                ensureSftpUsersIsMutable();
                sftpUsers_.add(builderForValue.build());
                onChanged();
            } else {
                sftpUsersBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder addSftpUsers(
            int index, SftpUser.Builder builderForValue) {
            if (sftpUsersBuilder_ == null) {
                ensureSftpUsersIsMutable();
                sftpUsers_.add(index, builderForValue.build());
                onChanged();
            } else {
                sftpUsersBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder addAllSftpUsers(
            Iterable<? extends SftpUser> values) {
            if (sftpUsersBuilder_ == null) {
                ensureSftpUsersIsMutable();
                // Null elements in values cause NullPointerException from addAll. Other elements
                // are appended in iteration order.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, sftpUsers_);
                onChanged();
            } else {
                sftpUsersBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder clearSftpUsers() {
            if (sftpUsersBuilder_ == null) {
                sftpUsers_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00002000);
                onChanged();
            } else {
                sftpUsersBuilder_.clear();
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public Builder removeSftpUsers(int index) {
            if (sftpUsersBuilder_ == null) {
                ensureSftpUsersIsMutable();
                sftpUsers_.remove(index);
                onChanged();
            } else {
                sftpUsersBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public SftpUser.Builder getSftpUsersBuilder(
            int index) {
            return internalGetSftpUsersFieldBuilder().getBuilder(index);
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        @Override
        public SftpUserOrBuilder
            getSftpUsersOrBuilder(int index) {
            if (sftpUsersBuilder_ == null) {
                return sftpUsers_.get(index);
            } else {
                return sftpUsersBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        @Override
        public List<? extends SftpUserOrBuilder>
            getSftpUsersOrBuilderList() {
            if (sftpUsersBuilder_ != null) {
                return sftpUsersBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(sftpUsers_);
            }
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public SftpUser.Builder addSftpUsersBuilder() {
            return internalGetSftpUsersFieldBuilder().addBuilder(
                SftpUser.getDefaultInstance());
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public SftpUser.Builder addSftpUsersBuilder(
            int index) {
            return internalGetSftpUsersFieldBuilder().addBuilder(
                index, SftpUser.getDefaultInstance());
        }
        /**
         * <pre>
         * SFTP účty
         * </pre>
         *
         * <code>repeated .kastra.v1.SftpUser sftp_users = 14;</code>
         */
        public List<SftpUser.Builder>
            getSftpUsersBuilderList() {
            return internalGetSftpUsersFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilder<
            SftpUser, SftpUser.Builder, SftpUserOrBuilder>
            internalGetSftpUsersFieldBuilder() {
            // Switches SFTP user storage into a field builder, the same one-way move as for
            // vhosts. sftpUsers_ is left null from here on.
            if (sftpUsersBuilder_ == null) {
                sftpUsersBuilder_ = new RepeatedFieldBuilder<
                    SftpUser, SftpUser.Builder, SftpUserOrBuilder>(
                        sftpUsers_,
                        ((bitField0_ & 0x00002000) != 0),
                        getParentForChildren(), isClean());
                sftpUsers_ = null;
            }
            return sftpUsersBuilder_;
        }

        private List<Database> databases_ =
            java.util.Collections.emptyList();
        /**
         * Copy-on-write guard for databases on bit 0x4000, run before each in-place change to the
         * plain list.
         */
        private void ensureDatabasesIsMutable() {
            if (!((bitField0_ & 0x00004000) != 0)) {
                databases_ = new java.util.ArrayList<Database>(databases_);
                bitField0_ |= 0x00004000;
            }
        }

        private RepeatedFieldBuilder<
            Database, Database.Builder, DatabaseOrBuilder> databasesBuilder_;

        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        @Override
        public List<Database> getDatabasesList() {
            if (databasesBuilder_ == null) {
                return java.util.Collections.unmodifiableList(databases_);
            } else {
                return databasesBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        @Override
        public int getDatabasesCount() {
            if (databasesBuilder_ == null) {
                return databases_.size();
            } else {
                return databasesBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        @Override
        public Database getDatabases(int index) {
            if (databasesBuilder_ == null) {
                return databases_.get(index);
            } else {
                return databasesBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder setDatabases(
            int index, Database value) {
            if (databasesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDatabasesIsMutable();
                databases_.set(index, value);
                onChanged();
            } else {
                databasesBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder setDatabases(
            int index, Database.Builder builderForValue) {
            if (databasesBuilder_ == null) {
                ensureDatabasesIsMutable();
                databases_.set(index, builderForValue.build());
                onChanged();
            } else {
                databasesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder addDatabases(Database value) {
            if (databasesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDatabasesIsMutable();
                databases_.add(value);
                onChanged();
            } else {
                databasesBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder addDatabases(
            int index, Database value) {
            if (databasesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDatabasesIsMutable();
                databases_.add(index, value);
                onChanged();
            } else {
                databasesBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder addDatabases(
            Database.Builder builderForValue) {
            if (databasesBuilder_ == null) {
                ensureDatabasesIsMutable();
                databases_.add(builderForValue.build());
                onChanged();
            } else {
                databasesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder addDatabases(
            int index, Database.Builder builderForValue) {
            if (databasesBuilder_ == null) {
                ensureDatabasesIsMutable();
                databases_.add(index, builderForValue.build());
                onChanged();
            } else {
                databasesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder addAllDatabases(
            Iterable<? extends Database> values) {
            if (databasesBuilder_ == null) {
                ensureDatabasesIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, databases_);
                onChanged();
            } else {
                databasesBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder clearDatabases() {
            if (databasesBuilder_ == null) {
                databases_ = java.util.Collections.emptyList();
                // Restoring the shared empty list also makes the builder non-owning again, so the
                // next edit allocates a fresh ArrayList.
                bitField0_ = (bitField0_ & ~0x00004000);
                onChanged();
            } else {
                databasesBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Builder removeDatabases(int index) {
            if (databasesBuilder_ == null) {
                ensureDatabasesIsMutable();
                databases_.remove(index);
                onChanged();
            } else {
                databasesBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Database.Builder getDatabasesBuilder(
            int index) {
            return internalGetDatabasesFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        @Override
        public DatabaseOrBuilder
            getDatabasesOrBuilder(int index) {
            if (databasesBuilder_ == null) {
                return databases_.get(index);
            } else {
                return databasesBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        @Override
        public List<? extends DatabaseOrBuilder>
            getDatabasesOrBuilderList() {
            if (databasesBuilder_ != null) {
                return databasesBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(databases_);
            }
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Database.Builder addDatabasesBuilder() {
            return internalGetDatabasesFieldBuilder().addBuilder(
                Database.getDefaultInstance());
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public Database.Builder addDatabasesBuilder(
            int index) {
            return internalGetDatabasesFieldBuilder().addBuilder(
                index, Database.getDefaultInstance());
        }
        /**
         * <code>repeated .kastra.v1.Database databases = 15;</code>
         */
        public List<Database.Builder>
            getDatabasesBuilderList() {
            return internalGetDatabasesFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilder<
            Database, Database.Builder, DatabaseOrBuilder>
            internalGetDatabasesFieldBuilder() {
            // Switches database storage into a field builder. After this, getDatabasesList returns
            // the field builder's message list instead of an unmodifiable view of databases_.
            if (databasesBuilder_ == null) {
                databasesBuilder_ = new RepeatedFieldBuilder<
                    Database, Database.Builder, DatabaseOrBuilder>(
                        databases_,
                        ((bitField0_ & 0x00004000) != 0),
                        getParentForChildren(), isClean());
                databases_ = null;
            }
            return databasesBuilder_;
        }

        private boolean suspended_;
        /**
         * <pre>
         * ── doplnkové stavy ───────────────────────────────────────────────────
         * </pre>
         *
         * <code>bool suspended = 16;</code>
         * @return The suspended.
         */
        @Override
        public boolean getSuspended() {
            return suspended_;
        }
        /**
         * <pre>
         * ── doplnkové stavy ───────────────────────────────────────────────────
         * </pre>
         *
         * <code>bool suspended = 16;</code>
         * @param value The suspended to set.
         * @return This builder for chaining.
         */
        public Builder setSuspended(boolean value) {

            // The bit 0x8000 makes buildPartial0 copy the flag. Setting false still sets the bit,
            // but writeTo omits false, so it reads back the same as never set.
            suspended_ = value;
            bitField0_ |= 0x00008000;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * ── doplnkové stavy ───────────────────────────────────────────────────
         * </pre>
         *
         * <code>bool suspended = 16;</code>
         * @return This builder for chaining.
         */
        public Builder clearSuspended() {
            bitField0_ = (bitField0_ & ~0x00008000);
            suspended_ = false;
            onChanged();
            return this;
        }

        private List<FtpUser> ftpUsers_ =
            java.util.Collections.emptyList();
        /**
         * Copy-on-write guard for FTP users. Its bit is 0x10000 rather than the next value after
         * 0x4000 because 0x8000 already belongs to suspended.
         */
        private void ensureFtpUsersIsMutable() {
            if (!((bitField0_ & 0x00010000) != 0)) {
                ftpUsers_ = new java.util.ArrayList<FtpUser>(ftpUsers_);
                bitField0_ |= 0x00010000;
            }
        }

        private RepeatedFieldBuilder<
            FtpUser, FtpUser.Builder, FtpUserOrBuilder> ftpUsersBuilder_;

        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        @Override
        public List<FtpUser> getFtpUsersList() {
            if (ftpUsersBuilder_ == null) {
                return java.util.Collections.unmodifiableList(ftpUsers_);
            } else {
                return ftpUsersBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        @Override
        public int getFtpUsersCount() {
            if (ftpUsersBuilder_ == null) {
                return ftpUsers_.size();
            } else {
                return ftpUsersBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        @Override
        public FtpUser getFtpUsers(int index) {
            if (ftpUsersBuilder_ == null) {
                return ftpUsers_.get(index);
            } else {
                return ftpUsersBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder setFtpUsers(
            int index, FtpUser value) {
            if (ftpUsersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFtpUsersIsMutable();
                ftpUsers_.set(index, value);
                onChanged();
            } else {
                ftpUsersBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder setFtpUsers(
            int index, FtpUser.Builder builderForValue) {
            if (ftpUsersBuilder_ == null) {
                ensureFtpUsersIsMutable();
                ftpUsers_.set(index, builderForValue.build());
                onChanged();
            } else {
                ftpUsersBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder addFtpUsers(FtpUser value) {
            if (ftpUsersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFtpUsersIsMutable();
                ftpUsers_.add(value);
                onChanged();
            } else {
                ftpUsersBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder addFtpUsers(
            int index, FtpUser value) {
            if (ftpUsersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFtpUsersIsMutable();
                ftpUsers_.add(index, value);
                onChanged();
            } else {
                ftpUsersBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder addFtpUsers(
            FtpUser.Builder builderForValue) {
            if (ftpUsersBuilder_ == null) {
                ensureFtpUsersIsMutable();
                ftpUsers_.add(builderForValue.build());
                onChanged();
            } else {
                ftpUsersBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder addFtpUsers(
            int index, FtpUser.Builder builderForValue) {
            if (ftpUsersBuilder_ == null) {
                ensureFtpUsersIsMutable();
                ftpUsers_.add(index, builderForValue.build());
                onChanged();
            } else {
                ftpUsersBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder addAllFtpUsers(
            Iterable<? extends FtpUser> values) {
            if (ftpUsersBuilder_ == null) {
                ensureFtpUsersIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, ftpUsers_);
                onChanged();
            } else {
                ftpUsersBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder clearFtpUsers() {
            // Resets FTP users to the shared empty list. A list previously handed to a built
            // message keeps its contents, because the builder never wrote to it after the
            // hand-off.
            if (ftpUsersBuilder_ == null) {
                ftpUsers_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00010000);
                onChanged();
            } else {
                ftpUsersBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public Builder removeFtpUsers(int index) {
            if (ftpUsersBuilder_ == null) {
                ensureFtpUsersIsMutable();
                ftpUsers_.remove(index);
                onChanged();
            } else {
                ftpUsersBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public FtpUser.Builder getFtpUsersBuilder(
            int index) {
            return internalGetFtpUsersFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        @Override
        public FtpUserOrBuilder
            getFtpUsersOrBuilder(int index) {
            if (ftpUsersBuilder_ == null) {
                return ftpUsers_.get(index);
            } else {
                return ftpUsersBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        @Override
        public List<? extends FtpUserOrBuilder>
            getFtpUsersOrBuilderList() {
            if (ftpUsersBuilder_ != null) {
                return ftpUsersBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(ftpUsers_);
            }
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public FtpUser.Builder addFtpUsersBuilder() {
            return internalGetFtpUsersFieldBuilder().addBuilder(
                FtpUser.getDefaultInstance());
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public FtpUser.Builder addFtpUsersBuilder(
            int index) {
            return internalGetFtpUsersFieldBuilder().addBuilder(
                index, FtpUser.getDefaultInstance());
        }
        /**
         * <code>repeated .kastra.v1.FtpUser ftp_users = 17;</code>
         */
        public List<FtpUser.Builder>
            getFtpUsersBuilderList() {
            return internalGetFtpUsersFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilder<
            FtpUser, FtpUser.Builder, FtpUserOrBuilder>
            internalGetFtpUsersFieldBuilder() {
            // Moves FTP user elements into a field builder using bit 0x10000 as the ownership
            // flag, then nulls ftpUsers_ so only the field builder is used.
            if (ftpUsersBuilder_ == null) {
                ftpUsersBuilder_ = new RepeatedFieldBuilder<
                    FtpUser, FtpUser.Builder, FtpUserOrBuilder>(
                        ftpUsers_,
                        ((bitField0_ & 0x00010000) != 0),
                        getParentForChildren(), isClean());
                ftpUsers_ = null;
            }
            return ftpUsersBuilder_;
        }

        private int redisMaxMemoryMb_;
        /**
         * <pre>
         * 0 = akk nemá Redis, &gt;0 má per-site server
         * </pre>
         *
         * <code>int32 redis_max_memory_mb = 18;</code>
         * @return The redisMaxMemoryMb.
         */
        @Override
        public int getRedisMaxMemoryMb() {
            return redisMaxMemoryMb_;
        }
        /**
         * <pre>
         * 0 = akk nemá Redis, &gt;0 má per-site server
         * </pre>
         *
         * <code>int32 redis_max_memory_mb = 18;</code>
         * @param value The redisMaxMemoryMb to set.
         * @return This builder for chaining.
         */
        public Builder setRedisMaxMemoryMb(int value) {

            // Any int32 is accepted. The value's meaning depends only on whether it is 0, so a
            // negative size is stored and sent like any other nonzero value.
            redisMaxMemoryMb_ = value;
            bitField0_ |= 0x00020000;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 0 = akk nemá Redis, &gt;0 má per-site server
         * </pre>
         *
         * <code>int32 redis_max_memory_mb = 18;</code>
         * @return This builder for chaining.
         */
        public Builder clearRedisMaxMemoryMb() {
            // Clears the presence bit and zeroes the value, so the next build leaves the message
            // at its default 0.
            bitField0_ = (bitField0_ & ~0x00020000);
            redisMaxMemoryMb_ = 0;
            onChanged();
            return this;
        }

        // @@protoc_insertion_point(builder_scope:kastra.v1.Subscription)
    }

    // @@protoc_insertion_point(class_scope:kastra.v1.Subscription)
    private static final Subscription DEFAULT_INSTANCE;
    static {
        // Created once at class load by the no-argument constructor. It serves as
        // getDefaultInstance, the source of newBuilder, and the identity sentinel that mergeFrom
        // and toBuilder compare against.
        DEFAULT_INSTANCE = new Subscription();
    }

    public static Subscription getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every parse entry point ends here: a fresh builder merges the input and buildPartial is
     * returned. On any failure, the partly read message is attached to the thrown
     * InvalidProtocolBufferException, and plain IOExceptions are wrapped, so callers always get
     * one exception type carrying whatever was read before the error.
     */
    private static final Parser<Subscription>
        PARSER = new AbstractParser<Subscription>() {
        @Override
        public Subscription parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
                                               throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial is used rather than build, so no initialization check happens inside
            // the parse step itself. Given this message's isInitialized, a later check would pass
            // anyway.
            return builder.buildPartial();
        }
    };

    /**
     * A single shared parser. It keeps no state between calls, because each parse creates its own
     * Builder, so concurrent parses do not interfere through it.
     */
    public static Parser<Subscription> parser() {
        return PARSER;
    }

    @Override
    public Parser<Subscription> getParserForType() {
        return PARSER;
    }

    @Override
    public Subscription getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
