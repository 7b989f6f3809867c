/*
 * Builds, serializes, parses, compares and hashes a firewall setup message: two booleans, three
 * repeated UTF-8 string lists of sources, and a repeated list of FirewallRule messages. Data comes
 * in through the nested Builder's setters, or through PARSER, which feeds a CodedInputStream into
 * Builder.mergeFrom and then calls buildPartial to hand the builder's lists to a new message. On
 * the way out, writeTo and getSerializedSize walk the same fields in field-number order. The
 * builder records in bitField0_ which fields it holds and which lists it owns. It shares its lists
 * with built messages after freezing them, and copies them only on its next write.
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
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The class has no setters, and Builder.buildPartial fills each instance once. That is why
 * getSerializedSize and hashCode can cache their results in memoizedSize and memoizedHashCode.
 */
public final class Firewall extends GeneratedMessage implements FirewallOrBuilder {
  private static final long serialVersionUID = 0L;

  /**
   * Leaves every field at its initializer, and Builder.buildPartial assigns the fields right after
   * this call. It must always assign rules_, because that field has no initializer.
   */
  private Firewall(GeneratedMessage.Builder<?> builder) {
    super(builder);

  }

  /**
   * Used only for DEFAULT_INSTANCE. It fills every list, rules_ included, with a shared empty
   * list, so the default message can be read without null checks.
   */
  private Firewall() {
    adminSources_ = LazyStringArrayList.emptyList();
    blockedSources_ = LazyStringArrayList.emptyList();
    rules_ = Collections.emptyList();
    allowSources_ = LazyStringArrayList.emptyList();
  }

  /**
   * Returns the descriptor kept in State. The static form and the instance form return the same
   * object, so reflection on the class and on an instance agree.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return State.internal_static_kastra_v1_Firewall_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return State.internal_static_kastra_v1_Firewall_descriptor;
  }

  @Override
  @SuppressWarnings({"rawtypes"})
  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to Firewall and its Builder
    // on first use; later calls return the table already bound.
    return State.internal_static_kastra_v1_Firewall_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Firewall.class, Builder.class);
  }

  public static final int ENABLED_FIELD_NUMBER = 1;
  /**
   * Stays false unless buildPartial0 copies a value from a builder whose bit 0x00000001 is set.
   */
  private boolean enabled_ = false;
  /**
   * <code>bool enabled = 1;</code>
   *
   */
  @java.lang.Override public boolean getEnabled() {
    return enabled_;
  }

  public static final int ADMIN_SOURCES_FIELD_NUMBER = 2;
  /**
   * The builder freezes this list before it reaches this field, so the getters below hand it out
   * directly.
   */
  @SuppressWarnings("serial")
  private LazyStringArrayList adminSources_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string admin_sources = 2;</code>
   * @return A list containing the adminSources.
   */
  public ProtocolStringList
      getAdminSourcesList() {
    // Returns the stored list itself, not a copy. The builder froze it before sharing, so it
    // rejects changes.
    return adminSources_;
  }
  /**
   * <code>repeated string admin_sources = 2;</code>
   * @return The count of adminSources.
   */
  public int getAdminSourcesCount() {
    return adminSources_.size();
  }
  /**
   * <code>repeated string admin_sources = 2;</code>
   * @param index The index of the element to return.
   * @return The adminSources at the given index.
   */
  public String getAdminSources(int index) {
    // Throws IndexOutOfBoundsException for an index outside zero to count minus one.
    return adminSources_.get(index);
  }
  /**
   * <code>repeated string admin_sources = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the adminSources at the given index.
   */
  public ByteString
      getAdminSourcesBytes(int index) {
    // Gives the element's UTF-8 bytes, converting from String when the element is stored in that
    // form.
    return adminSources_.getByteString(index);
  }

  public static final int BLOCKED_SOURCES_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private LazyStringArrayList blockedSources_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string blocked_sources = 3;</code>
   * @return A list containing the blockedSources.
   */
  public ProtocolStringList
      getBlockedSourcesList() {
    return blockedSources_;
  }
  /**
   * <code>repeated string blocked_sources = 3;</code>
   * @return The count of blockedSources.
   */
  public int getBlockedSourcesCount() {
    return blockedSources_.size();
  }
  /**
   * <code>repeated string blocked_sources = 3;</code>
   * @param index The index of the element to return.
   * @return The blockedSources at the given index.
   */
  public String getBlockedSources(int index) {
    return blockedSources_.get(index);
  }
  /**
   * <code>repeated string blocked_sources = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the blockedSources at the given index.
   */
  public ByteString
      getBlockedSourcesBytes(int index) {
    return blockedSources_.getByteString(index);
  }

  public static final int RULES_FIELD_NUMBER = 4;
  /**
   * Has no initializer, unlike the other lists, so every message made through the builder relies
   * on buildPartialRepeatedFields to set it. The no-argument constructor covers the default
   * instance.
   */
  @SuppressWarnings("serial")
  private List<FirewallRule> rules_;
  /**
   * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
   */
  @java.lang.Override
  public List<FirewallRule> getRulesList() {
    // Returns the list handed over at build time. That is either an unmodifiable wrapper of the
    // builder's list, a list borrowed from another message during a merge, or the output of
    // rulesBuilder_.
    return rules_;
  }
  /**
   * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
   */
  @java.lang.Override
  public List<? extends FirewallRuleOrBuilder>
      getRulesOrBuilderList() {
    // Returns the same list as getRulesList, typed for callers that accept either messages or
    // builders.
    return rules_;
  }
  /**
   * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
   */
  @java.lang.Override
  public int getRulesCount() {
    return rules_.size();
  }
  /**
   * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
   */
  @java.lang.Override
  public FirewallRule getRules(int index) {
    return rules_.get(index);
  }
  /**
   * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
   */
  @java.lang.Override
  public FirewallRuleOrBuilder getRulesOrBuilder(
      int index) {
    return rules_.get(index);
  }

  public static final int RESTRICT_MANAGEMENT_FIELD_NUMBER = 5;
  /**
   * Like enabled_, stays false unless the builder's bit 0x00000010 is set when buildPartial0 runs.
   */
  private boolean restrictManagement_ = false;
  /**
   * <code>bool restrict_management = 5;</code>
   */
  @java.lang.Override public boolean getRestrictManagement() {
    return restrictManagement_;
  }

  public static final int ALLOW_SOURCES_FIELD_NUMBER = 6;
  /**
   * Field 6, with the same freezing and sharing rules as adminSources_ and blockedSources_.
   */
  @SuppressWarnings("serial")
  private LazyStringArrayList allowSources_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string allow_sources = 6;</code>
   * @return A list containing the allowSources.
   */
  public ProtocolStringList
      getAllowSourcesList() {
    return allowSources_;
  }
  /**
   * <code>repeated string allow_sources = 6;</code>
   * @return The count of allowSources.
   */
  public int getAllowSourcesCount() {
    return allowSources_.size();
  }
  /**
   * <code>repeated string allow_sources = 6;</code>
   * @param index The index of the element to return.
   * @return The allowSources at the given index.
   */
  public String getAllowSources(int index) {
    return allowSources_.get(index);
  }
  /**
   * <code>repeated string allow_sources = 6;</code>
   * @param index The index of the value to return.
   * @return The bytes of the allowSources at the given index.
   */
  public ByteString
      getAllowSourcesBytes(int index) {
    return allowSources_.getByteString(index);
  }

  /**
   * Caches the result of isInitialized: -1 means not yet checked, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field of this message is required, so the check always passes and the cache only ever
    // records 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // A false bool is the field's default and is left off the wire, so a decoder reads the same
    // value either way.
    if (enabled_ != false) {
      output.writeBool(1, enabled_);
    }
    for (int i = 0; i < adminSources_.size(); i++) {
      // getRaw passes the element in whatever form it is stored, String or ByteString, so nothing
      // is converted just to write it.
      GeneratedMessage.writeString(output, 2, adminSources_.getRaw(i));
    }
    for (int i = 0; i < blockedSources_.size(); i++) {
      GeneratedMessage.writeString(output, 3, blockedSources_.getRaw(i));
    }
    for (int i = 0; i < rules_.size(); i++) {
      // Each rule goes out as the tag for field 4, then its length, then its bytes, one entry per
      // rule in list order.
      output.writeMessage(4, rules_.get(i));
    }
    if (restrictManagement_ != false) {
      output.writeBool(5, restrictManagement_);
    }
    for (int i = 0; i < allowSources_.size(); i++) {
      GeneratedMessage.writeString(output, 6, allowSources_.getRaw(i));
    }
    // Fields that parsing did not recognise are written back after the known ones, so a
    // parse-then-write round trip keeps them.
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    if (enabled_ != false) {
      size += CodedOutputStream.computeBoolSize(1, enabled_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < adminSources_.size(); i++) {
        dataSize += computeStringSizeNoTag(adminSources_.getRaw(i));
      }
      size += dataSize;
      // Field numbers 2, 3 and 6 each encode to a one-byte tag, so one byte is added per element
      // on top of the length-prefixed data.
      size += 1 * getAdminSourcesList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < blockedSources_.size(); i++) {
        dataSize += computeStringSizeNoTag(blockedSources_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getBlockedSourcesList().size();
    }
    for (int i = 0; i < rules_.size(); i++) {
      // computeMessageSizeNoTag counts each rule's length prefix and body; the tag byte is added
      // separately below.
      size += CodedOutputStream.computeMessageSizeNoTag(rules_.get(i));
    }
    // one tag byte per rule
    size += 1 * rules_.size();
    if (restrictManagement_ != false) {
      size += CodedOutputStream.computeBoolSize(5, restrictManagement_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < allowSources_.size(); i++) {
        dataSize += computeStringSizeNoTag(allowSources_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getAllowSourcesList().size();
    }
    return size;
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. The cached value stays valid because a built
    // message does not change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields count toward the size as well, since writeTo writes them.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of other kinds go to the superclass comparison rather than being refused here.
    if (!(obj instanceof Firewall)) {
      return super.equals(obj);
    }
    Firewall other = (Firewall) obj;

    // Compares field by field. Lists compare element by element and in order, so the same sources
    // in a different order make two messages unequal.
    if (getEnabled()
        != other.getEnabled()) return false;
    if (!getAdminSourcesList()
        .equals(other.getAdminSourcesList())) return false;
    if (!getBlockedSourcesList()
        .equals(other.getBlockedSourcesList())) return false;
    if (!getRulesList()
        .equals(other.getRulesList())) return false;
    if (getRestrictManagement()
        != other.getRestrictManagement()) return false;
    if (!getAllowSourcesList()
        .equals(other.getAllowSourcesList())) return false;
    // Unknown fields must also match, so two messages with equal known fields can still differ.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A stored 0 means the hash has not been computed yet. A hash that really comes out as 0 is
    // therefore recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor keeps messages of other types with the same field values from
    // sharing a hash.
    hash = (19 * hash) + getDescriptor().hashCode();
    // Both bools are always mixed in, even when false, but each list only when it is non-empty.
    // Equal messages still hash alike, because equals compares the same fields.
    hash = (37 * hash) + ENABLED_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getEnabled());
    if (getAdminSourcesCount() > 0) {
      hash = (37 * hash) + ADMIN_SOURCES_FIELD_NUMBER;
      hash = (53 * hash) + getAdminSourcesList().hashCode();
    }
    if (getBlockedSourcesCount() > 0) {
      hash = (37 * hash) + BLOCKED_SOURCES_FIELD_NUMBER;
      hash = (53 * hash) + getBlockedSourcesList().hashCode();
    }
    if (getRulesCount() > 0) {
      hash = (37 * hash) + RULES_FIELD_NUMBER;
      hash = (53 * hash) + getRulesList().hashCode();
    }
    hash = (37 * hash) + RESTRICT_MANAGEMENT_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getRestrictManagement());
    if (getAllowSourcesCount() > 0) {
      hash = (37 * hash) + ALLOW_SOURCES_FIELD_NUMBER;
      hash = (53 * hash) + getAllowSourcesList().hashCode();
    }
    // Unknown fields are included, matching equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom form hands its input to PARSER. The buffer and array forms report bad or
   * truncated data as InvalidProtocolBufferException.
   */
  public static Firewall parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Firewall parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Firewall parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Firewall parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Firewall parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Firewall parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Firewall parseFrom(InputStream input)
      throws IOException {
    // The stream forms go through parseWithIOException, so a read failure on the stream reaches
    // the caller as a plain IOException rather than wrapped as a parse error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Firewall parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then parses only that many bytes, so several messages
   * can follow one another on one stream.
   */
  public static Firewall parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static Firewall parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Firewall parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Firewall parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The receiver is DEFAULT_INSTANCE, so toBuilder takes its first branch and returns a fresh
    // empty Builder with no merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Firewall prototype) {
    // Starts empty and then appends the prototype's content through mergeFrom(Firewall).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Merging the default instance would add nothing, so that case skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // The builder reports its changes to the given parent through onChanged, so a containing
    // message's builder learns of them.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.Firewall}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.Firewall)
      FirewallOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return State.internal_static_kastra_v1_Firewall_descriptor;
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return State.internal_static_kastra_v1_Firewall_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Firewall.class, Builder.class);
    }

    /**
     * Builders come from newBuilder, toBuilder or newBuilderForType. Each holds its own field
     * values plus bitField0_, and build or buildPartial turns the current state into a Firewall.
     */
    private Builder() {

    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      // Resets every field to its default and drops all bits, including list ownership, so the
      // builder acts as a fresh one.
      super.clear();
      bitField0_ = 0;
      enabled_ = false;
      adminSources_ = LazyStringArrayList.emptyList();
      blockedSources_ = LazyStringArrayList.emptyList();
      // In builder mode, the nested RepeatedFieldBuilder is kept and emptied, and rules_ stays
      // null, because only one of the two stores holds rules at a time.
      if (rulesBuilder_ == null) {
        rules_ = Collections.emptyList();
      } else {
        rules_ = null;
        rulesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      restrictManagement_ = false;
      allowSources_ = LazyStringArrayList.emptyList();
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return State.internal_static_kastra_v1_Firewall_descriptor;
    }

    @java.lang.Override
    public Firewall getDefaultInstanceForType() {
      return Firewall.getDefaultInstance();
    }

    @java.lang.Override
    public Firewall build() {
      // buildPartial itself never checks required fields. This check would throw
      // UninitializedMessageException, but with no required fields it always passes.
      Firewall result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public Firewall buildPartial() {
      // Rules are handed over first and on every call, because the message's rules_ has no
      // initializer. The other fields are copied only when a bit shows the builder holds them.
      Firewall result = new Firewall(this);
      buildPartialRepeatedFields(result);
      // With bitField0_ at 0 nothing was set, and the message keeps its initial defaults for the
      // bools and string lists.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(Firewall result) {
      // In list mode, the builder's list is shared with the message rather than copied.
      if (rulesBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          // Wrapping the list and clearing bit 0x00000008 marks it as no longer owned. The next
          // rule edit then copies it into a new ArrayList and cannot change the message just
          // built.
          rules_ = Collections.unmodifiableList(rules_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.rules_ = rules_;
      } else {
        // In builder mode, the RepeatedFieldBuilder builds any nested rule builders and returns
        // the finished list.
        result.rules_ = rulesBuilder_.build();
      }
    }

    private void buildPartial0(Firewall result) {
      // Reads the bits once into a local. Each set bit marks a field whose builder value replaces
      // the message default.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.enabled_ = enabled_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Freezing before sharing lets the message and the builder hold the same list.
        // ensureAdminSourcesIsMutable later sees it as unmodifiable and copies it before any
        // write. Example: build, then call addAdminSources("x"); the list is copied first, and the
        // built message still lacks "x".
        adminSources_.makeImmutable();
        result.adminSources_ = adminSources_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        blockedSources_.makeImmutable();
        result.blockedSources_ = blockedSources_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.restrictManagement_ = restrictManagement_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        allowSources_.makeImmutable();
        result.allowSources_ = allowSources_;
      }
    }

    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // Messages of another type fall back to the reflective merge of the superclass.
      if (other instanceof Firewall) {
        return mergeFrom((Firewall)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Firewall other) {
      // Merging the default instance changes nothing, so the method returns early without calling
      // onChanged.
      if (other == Firewall.getDefaultInstance()) return this;
      // Bools are copied only when true, so a merge can switch a flag on but never back off.
      if (other.getEnabled() != false) {
        setEnabled(other.getEnabled());
      }
      if (!other.adminSources_.isEmpty()) {
        // When this list is empty, the other message's frozen list is taken by reference. The bit
        // is set so buildPartial0 passes the list on, and any later write copies it first.
        if (adminSources_.isEmpty()) {
          adminSources_ = other.adminSources_;
          bitField0_ |= 0x00000002;
        } else {
          // Otherwise the other list's elements are appended after ours, with no de-duplication,
          // so merging the same message twice doubles every entry.
          ensureAdminSourcesIsMutable();
          adminSources_.addAll(other.adminSources_);
        }
        onChanged();
      }
      if (!other.blockedSources_.isEmpty()) {
        if (blockedSources_.isEmpty()) {
          blockedSources_ = other.blockedSources_;
          bitField0_ |= 0x00000004;
        } else {
          ensureBlockedSourcesIsMutable();
          blockedSources_.addAll(other.blockedSources_);
        }
        onChanged();
      }
      // List-mode rules follow the same scheme. The ownership bit is cleared because a borrowed
      // list belongs to the other message and must be copied before any edit.
      if (rulesBuilder_ == null) {
        if (!other.rules_.isEmpty()) {
          if (rules_.isEmpty()) {
            rules_ = other.rules_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureRulesIsMutable();
            rules_.addAll(other.rules_);
          }
          onChanged();
        }
      } else {
        if (!other.rules_.isEmpty()) {
          // In builder mode with no rules yet, the empty field builder is discarded and replaced
          // by the other message's list. It is recreated at once only when alwaysUseFieldBuilders
          // is set; otherwise the builder drops back to list mode.
          if (rulesBuilder_.isEmpty()) {
            rulesBuilder_.dispose();
            rulesBuilder_ = null;
            rules_ = other.rules_;
            bitField0_ = (bitField0_ & ~0x00000008);
            rulesBuilder_ = 
              GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetRulesFieldBuilder() : null;
          } else {
            rulesBuilder_.addAllMessages(other.rules_);
          }
        }
      }
      if (other.getRestrictManagement() != false) {
        setRestrictManagement(other.getRestrictManagement());
      }
      if (!other.allowSources_.isEmpty()) {
        if (allowSources_.isEmpty()) {
          allowSources_ = other.allowSources_;
          bitField0_ |= 0x00000020;
        } else {
          ensureAllowSourcesIsMutable();
          allowSources_.addAll(other.allowSources_);
        }
        onChanged();
      }
      // Unknown fields from the other message are merged in too, and onChanged runs at the end of
      // every non-default merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field is required, so the builder is always ready to build.
      return true;
    }

    @java.lang.Override
    @SuppressWarnings("unchecked")
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry fails here, before any input is read.
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          // Each tag packs the field number and wire type as number times 8 plus type. readTag
          // returns 0 at the end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // 8 is field 1 with wire type 0 (varint): 1 times 8 plus 0. A repeated occurrence
            // overwrites the earlier one, so the last value read wins.
            case 8: {
              enabled_ = input.readBool();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            // 18 is field 2 with wire type 2 (length-delimited): 2 times 8 plus 2. Each occurrence
            // adds one element, and bytes that are not valid UTF-8 make readStringRequireUtf8
            // throw.
            case 18: {
              ensureAdminSourcesIsMutable();
              adminSources_.add(input.readStringRequireUtf8());
              break;
            } // case 18
            // 26 is field 3, length-delimited: 3 times 8 plus 2.
            case 26: {
              ensureBlockedSourcesIsMutable();
              blockedSources_.add(input.readStringRequireUtf8());
              break;
            } // case 26
            // 34 is field 4, length-delimited: 4 times 8 plus 2. The rule is parsed in full with
            // FirewallRule's parser, then appended to whichever rule store is active.
            case 34: {
              FirewallRule m =
                  input.readMessage(
                      FirewallRule.parser(),
                      extensionRegistry);
              if (rulesBuilder_ == null) {
                ensureRulesIsMutable();
                rules_.add(m);
              } else {
                rulesBuilder_.addMessage(m);
              }
              break;
            } // case 34
            // 40 is field 5 with wire type 0: 5 times 8 plus 0. As for field 1, the last
            // occurrence wins.
            case 40: {
              restrictManagement_ = input.readBool();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            // 50 is field 6, length-delimited: 6 times 8 plus 2.
            case 50: {
              ensureAllowSourcesIsMutable();
              allowSources_.add(input.readStringRequireUtf8());
              break;
            } // case 50
            default: {
              // Unknown tags are stored so writeTo can emit them again. parseUnknownField returns
              // false for an end-group tag, which stops this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // unwrapIOException turns a parse error that only wraps a stream failure back into that
        // IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails. Fields read before the failure stay in the builder, and a
        // parent is still told of the change.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bits 0x01, 0x02, 0x04, 0x10 and 0x20 mark fields 1, 2, 3, 5 and 6 as set in this builder.
     * Bit 0x08 instead means rules_ is a private mutable ArrayList rather than a borrowed or empty
     * list.
     */
    private int bitField0_;

    /**
     * Defaults to false. setEnabled and parsing set both the value and bit 0x00000001.
     */
    private boolean enabled_ ;
    /**
     * <code>bool enabled = 1;</code>
     *
     */
    @java.lang.Override public boolean getEnabled() {
      return enabled_;
    }
    /**
     * <code>bool enabled = 1;</code>
     *
     */
    public Builder setEnabled(boolean value) {

      // Setting false still sets the bit, so buildPartial0 copies the value; the result matches
      // the default either way.
      enabled_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>bool enabled = 1;</code>
     *
     */
    public Builder clearEnabled() {
      // With the bit cleared, buildPartial0 leaves the message at its default of false.
      bitField0_ = (bitField0_ & ~0x00000001);
      enabled_ = false;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list, which is not modifiable, so the first add copies it.
     */
    private LazyStringArrayList adminSources_ = LazyStringArrayList.emptyList();
    private void ensureAdminSourcesIsMutable() {
      // Copies only a list that is frozen or shared, such as one left after a build, a getter
      // call, or a merge that borrowed another message's list. A list already owned is written in
      // place.
      if (!adminSources_.isModifiable()) {
        adminSources_ = new LazyStringArrayList(adminSources_);
      }
      // Sets the bit even when nothing is copied, so buildPartial0 will hand the list to the
      // message.
      bitField0_ |= 0x00000002;
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @return A list containing the adminSources.
     */
    public ProtocolStringList
        getAdminSourcesList() {
      // Freezes the list before returning it, so callers cannot change the builder through it. The
      // next write then makes a copy, so calling this between writes costs one copy each time.
      adminSources_.makeImmutable();
      return adminSources_;
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @return The count of adminSources.
     */
    public int getAdminSourcesCount() {
      return adminSources_.size();
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @param index The index of the element to return.
     * @return The adminSources at the given index.
     */
    public String getAdminSources(int index) {
      return adminSources_.get(index);
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @param index The index of the value to return.
     * @return The bytes of the adminSources at the given index.
     */
    public ByteString
        getAdminSourcesBytes(int index) {
      return adminSources_.getByteString(index);
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @param index The index to set the value at.
     * @param value The adminSources to set.
     * @return This builder for chaining.
     */
    public Builder setAdminSources(
        int index, String value) {
      // Null is rejected before the list is touched, so a failed call leaves the builder
      // unchanged.
      if (value == null) { throw new NullPointerException(); }
      ensureAdminSourcesIsMutable();
      adminSources_.set(index, value);
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @param value The adminSources to add.
     * @return This builder for chaining.
     */
    public Builder addAdminSources(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureAdminSourcesIsMutable();
      adminSources_.add(value);
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @param values The adminSources to add.
     * @return This builder for chaining.
     */
    public Builder addAllAdminSources(
        Iterable<String> values) {
      // AbstractMessageLite.Builder.addAll rejects null elements with a NullPointerException.
      ensureAdminSourcesIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, adminSources_);
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearAdminSources() {
      // Replaces the list rather than emptying it, because it may be shared with a built message
      // that must keep its elements.
      adminSources_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000002);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string admin_sources = 2;</code>
     * @param value The bytes of the adminSources to add.
     * @return This builder for chaining.
     */
    public Builder addAdminSourcesBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The field holds strings, so the bytes must be valid UTF-8; invalid input is rejected
      // before the list changes.
      checkByteStringIsUtf8(value);
      ensureAdminSourcesIsMutable();
      adminSources_.add(value);
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * Field 3, tracked by bit 0x00000004 and handled exactly like adminSources_.
     */
    private LazyStringArrayList blockedSources_ = LazyStringArrayList.emptyList();
    private void ensureBlockedSourcesIsMutable() {
      if (!blockedSources_.isModifiable()) {
        blockedSources_ = new LazyStringArrayList(blockedSources_);
      }
      bitField0_ |= 0x00000004;
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @return A list containing the blockedSources.
     */
    public ProtocolStringList
        getBlockedSourcesList() {
      // Frozen on return for the same reason as in getAdminSourcesList.
      blockedSources_.makeImmutable();
      return blockedSources_;
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @return The count of blockedSources.
     */
    public int getBlockedSourcesCount() {
      return blockedSources_.size();
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @param index The index of the element to return.
     * @return The blockedSources at the given index.
     */
    public String getBlockedSources(int index) {
      return blockedSources_.get(index);
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the blockedSources at the given index.
     */
    public ByteString
        getBlockedSourcesBytes(int index) {
      return blockedSources_.getByteString(index);
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @param index The index to set the value at.
     * @param value The blockedSources to set.
     * @return This builder for chaining.
     */
    public Builder setBlockedSources(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureBlockedSourcesIsMutable();
      blockedSources_.set(index, value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @param value The blockedSources to add.
     * @return This builder for chaining.
     */
    public Builder addBlockedSources(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureBlockedSourcesIsMutable();
      blockedSources_.add(value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @param values The blockedSources to add.
     * @return This builder for chaining.
     */
    public Builder addAllBlockedSources(
        Iterable<String> values) {
      ensureBlockedSourcesIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, blockedSources_);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearBlockedSources() {
      blockedSources_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string blocked_sources = 3;</code>
     * @param value The bytes of the blockedSources to add.
     * @return This builder for chaining.
     */
    public Builder addBlockedSourcesBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureBlockedSourcesIsMutable();
      blockedSources_.add(value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * Holds the rules while rulesBuilder_ is null, and is set to null once builder mode starts.
     */
    private List<FirewallRule> rules_ =
      Collections.emptyList();
    private void ensureRulesIsMutable() {
      // A clear bit 0x00000008 means the current list may be the shared empty list, a frozen list
      // given to a built message, or another message's list. It is therefore copied into a new
      // ArrayList before the first change.
      if (!((bitField0_ & 0x00000008) != 0)) {
        rules_ = new ArrayList<FirewallRule>(rules_);
        bitField0_ |= 0x00000008;
       }
    }

    /**
     * Null until a nested-builder method asks for it. From then on, every rule operation goes
     * through it and rules_ stays null.
     */
    private RepeatedFieldBuilder<
        FirewallRule, FirewallRule.Builder, FirewallRuleOrBuilder> rulesBuilder_;

    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public List<FirewallRule> getRulesList() {
      // Wrapped so callers cannot change the list without going through ensureRulesIsMutable.
      if (rulesBuilder_ == null) {
        return Collections.unmodifiableList(rules_);
      } else {
        return rulesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public int getRulesCount() {
      if (rulesBuilder_ == null) {
        return rules_.size();
      } else {
        return rulesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public FirewallRule getRules(int index) {
      if (rulesBuilder_ == null) {
        return rules_.get(index);
      } else {
        return rulesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder setRules(
        int index, FirewallRule value) {
      // The null check happens here only in list mode; in builder mode, the RepeatedFieldBuilder
      // takes the value.
      if (rulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRulesIsMutable();
        rules_.set(index, value);
        onChanged();
      } else {
        rulesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder setRules(
        int index, FirewallRule.Builder builderForValue) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        rules_.set(index, builderForValue.build());
        onChanged();
      } else {
        rulesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder addRules(FirewallRule value) {
      if (rulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRulesIsMutable();
        rules_.add(value);
        onChanged();
      } else {
        rulesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder addRules(
        int index, FirewallRule value) {
      if (rulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRulesIsMutable();
        // Inserts at the index and shifts later rules along; an index beyond the current count
        // throws IndexOutOfBoundsException.
        rules_.add(index, value);
        onChanged();
      } else {
        rulesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder addRules(
        FirewallRule.Builder builderForValue) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        rules_.add(builderForValue.build());
        onChanged();
      } else {
        rulesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder addRules(
        int index, FirewallRule.Builder builderForValue) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        rules_.add(index, builderForValue.build());
        onChanged();
      } else {
        rulesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder addAllRules(
        Iterable<? extends FirewallRule> values) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        // Adds through AbstractMessageLite.Builder.addAll, which rejects null elements.
        AbstractMessageLite.Builder.addAll(
            values, rules_);
        onChanged();
      } else {
        rulesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder clearRules() {
      if (rulesBuilder_ == null) {
        // Swapping in the empty list and clearing bit 0x00000008 leaves any list shared with a
        // built message untouched.
        rules_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        rulesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public Builder removeRules(int index) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        rules_.remove(index);
        onChanged();
      } else {
        rulesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public FirewallRule.Builder getRulesBuilder(
        int index) {
      // Switches this builder to builder mode for good and returns a live nested builder. Edits
      // made through it show up in this builder's rules without another call.
      return internalGetRulesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public FirewallRuleOrBuilder getRulesOrBuilder(
        int index) {
      if (rulesBuilder_ == null) {
        return rules_.get(index);
      } else {
        return rulesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public List<? extends FirewallRuleOrBuilder>
        getRulesOrBuilderList() {
      if (rulesBuilder_ != null) {
        // Once in builder mode, the view may mix built rules and nested builders still being
        // edited.
        return rulesBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(rules_);
      }
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public FirewallRule.Builder addRulesBuilder() {
      // Appends a new rule that starts from FirewallRule's default instance, and returns its
      // builder for filling in.
      return internalGetRulesFieldBuilder().addBuilder(
          FirewallRule.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public FirewallRule.Builder addRulesBuilder(
        int index) {
      return internalGetRulesFieldBuilder().addBuilder(
          index, FirewallRule.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.FirewallRule rules = 4;</code>
     */
    public List<FirewallRule.Builder>
        getRulesBuilderList() {
      // Like getRulesBuilder, this moves the builder into builder mode for good.
      return internalGetRulesFieldBuilder().getBuilderList();
    }
    /**
     * Moves the rules from rules_ into a new RepeatedFieldBuilder the first time one is needed;
     * later calls return that same one.
     */
    private RepeatedFieldBuilder<
        FirewallRule, FirewallRule.Builder, FirewallRuleOrBuilder>
        internalGetRulesFieldBuilder() {
      if (rulesBuilder_ == null) {
        // Passes whether rules_ is owned (bit 0x00000008), so the field builder knows whether it
        // may change that list or must copy it. It also passes the parent to notify and the
        // current clean state.
        rulesBuilder_ = new RepeatedFieldBuilder<
            FirewallRule, FirewallRule.Builder, FirewallRuleOrBuilder>(
                rules_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        // Set to null so that all later reads and writes go through rulesBuilder_ and the two
        // stores never disagree.
        rules_ = null;
      }
      return rulesBuilder_;
    }

    /**
     * Field 5, tracked by bit 0x00000010 under the same rules as enabled_.
     */
    private boolean restrictManagement_ ;
    /**
     * <code>bool restrict_management = 5;</code>
     */
    @java.lang.Override public boolean getRestrictManagement() {
      return restrictManagement_;
    }
    /**
     * <code>bool restrict_management = 5;</code>
     */
    public Builder setRestrictManagement(boolean value) {

      restrictManagement_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>bool restrict_management = 5;</code>
     */
    public Builder clearRestrictManagement() {
      bitField0_ = (bitField0_ & ~0x00000010);
      restrictManagement_ = false;
      onChanged();
      return this;
    }

    /**
     * Field 6, tracked by bit 0x00000020 and handled like adminSources_.
     */
    private LazyStringArrayList allowSources_ = LazyStringArrayList.emptyList();
    private void ensureAllowSourcesIsMutable() {
      if (!allowSources_.isModifiable()) {
        allowSources_ = new LazyStringArrayList(allowSources_);
      }
      bitField0_ |= 0x00000020;
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @return A list containing the allowSources.
     */
    public ProtocolStringList
        getAllowSourcesList() {
      // Frozen on return, as for the other string lists; the next write makes a copy.
      allowSources_.makeImmutable();
      return allowSources_;
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @return The count of allowSources.
     */
    public int getAllowSourcesCount() {
      return allowSources_.size();
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @param index The index of the element to return.
     * @return The allowSources at the given index.
     */
    public String getAllowSources(int index) {
      return allowSources_.get(index);
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @param index The index of the value to return.
     * @return The bytes of the allowSources at the given index.
     */
    public ByteString
        getAllowSourcesBytes(int index) {
      return allowSources_.getByteString(index);
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @param index The index to set the value at.
     * @param value The allowSources to set.
     * @return This builder for chaining.
     */
    public Builder setAllowSources(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureAllowSourcesIsMutable();
      allowSources_.set(index, value);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @param value The allowSources to add.
     * @return This builder for chaining.
     */
    public Builder addAllowSources(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureAllowSourcesIsMutable();
      allowSources_.add(value);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @param values The allowSources to add.
     * @return This builder for chaining.
     */
    public Builder addAllAllowSources(
        Iterable<String> values) {
      ensureAllowSourcesIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, allowSources_);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearAllowSources() {
      allowSources_ =
        LazyStringArrayList.emptyList();
      // Replaced rather than emptied, since a built message may share the old list.
      bitField0_ = (bitField0_ & ~0x00000020);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string allow_sources = 6;</code>
     * @param value The bytes of the allowSources to add.
     * @return This builder for chaining.
     */
    public Builder addAllowSourcesBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureAllowSourcesIsMutable();
      allowSources_.add(value);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

  }

  // @@protoc_insertion_point(class_scope:kastra.v1.Firewall)
  private static final Firewall DEFAULT_INSTANCE;
  static {
    // Checks at class load that the protobuf runtime in use is compatible with this class. If it
    // is not, the call throws, class initialization fails, and DEFAULT_INSTANCE is never created.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        36,
        2,
        "",
        "Firewall");
    // Created after the check with the no-argument constructor, so every list is empty and both
    // bools are false.
    DEFAULT_INSTANCE = new Firewall();
  }

  public static Firewall getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Firewall>
      PARSER = new AbstractParser<Firewall>() {
    @java.lang.Override
    public Firewall parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse starts from a fresh empty builder, so parses share no state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the exception carries what was read so far, built with buildPartial,
        // so callers can inspect the partial message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // An UninitializedMessageException becomes the same parse-error type and carries the
        // partial message in the same way.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped, so every failure leaves this method as
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is enough here because the public parse methods of AbstractParser check
      // initialization after parsePartialFrom returns.
      return builder.buildPartial();
    }
  };

  /**
   * Returns the single shared PARSER; each parse through it makes its own builder.
   */
  public static Parser<Firewall> parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser<Firewall> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public Firewall getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
