/*
 * Holds one immutable snapshot of a node's settings as a protobuf message and converts it to and
 * from the protobuf wire format. It has 25 fields: scalars, string lists, message lists, one
 * string-to-string map and thirteen optional sub-messages. Instances come only from the nested
 * Builder or from PARSER. The Builder records which fields were touched in its own 25-bit
 * bitField0_, and buildPartial copies those fields into a new message whose separate bitField0_
 * records presence for the sub-messages alone. Serialized size and hash code are cached on the
 * message after first use, which depends on a built message never changing afterwards.
 */
package com.galrono.kastra.grpc.v1;

/**
 * Protobuf type {@code kastra.v1.NodeState}
 */
@SuppressWarnings("serial")
public final class NodeState extends
        com.google.protobuf.GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:kastra.v1.NodeState)
        NodeStateOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class loads, before DEFAULT_INSTANCE is created, and asks the protobuf
    // runtime whether it accepts the major, minor and patch numbers listed. If the runtime refuses
    // them, the check throws, class initialisation fails, and every later use of NodeState in the
    // same class loader fails with it.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "NodeState");
  }
  // Use NodeState.newBuilder() to construct.
  private NodeState(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // Used only by Builder.buildPartial, and no field value is taken from the builder here.
    // buildPartialRepeatedFields always assigns the three message lists, which have no initializer
    // and would otherwise stay null. buildPartial0 assigns the other fields only when their
    // builder bit is set, so a skipped field keeps its declared initial value.
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE. It sets every list, including the three message lists that
   * have no initializer, so that getters on the default instance return empty lists and never
   * null.
   */
  private NodeState() {
    hostname_ = "";
    roles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    subscriptions_ = java.util.Collections.emptyList();
    dnsZones_ = java.util.Collections.emptyList();
    apacheModules_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    dnsListen_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    dnsSecondaries_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    defaultErrorPages_ = java.util.Collections.emptyList();
  }

  /**
   * The static and instance forms return the same schema descriptor held by State. equals and
   * hashCode use it through getDescriptor, and reflective library code reads field names and
   * numbers from it.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_NodeState_descriptor;
  }

  @java.lang.Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_NodeState_descriptor;
  }

  @SuppressWarnings({"rawtypes"})
  @Override
  protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
      int number) {
    // Reflection asks for map fields by number. globals (field 6) is the only map in this message,
    // so any other number means a caller passed a non-map field, and it fails with an unchecked
    // RuntimeException that names the number.
    switch (number) {
      case 6:
        return internalGetGlobals();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  @Override
  protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // On first use, ensureFieldAccessorsInitialized fills the shared accessor table with the
    // reflective getters of NodeState and its Builder. Later calls find it already filled and
    // return it, so the cost is paid once per class.
    return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_NodeState_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.galrono.kastra.grpc.v1.NodeState.class, com.galrono.kastra.grpc.v1.NodeState.Builder.class);
  }

  public static final int SERVER_ID_FIELD_NUMBER = 1;
  /**
   * This is an int64 with implicit presence. The value 0 is both the default and the "not set"
   * state: writeTo skips it, equals cannot tell an explicit 0 from an absent value, and a merge
   * with 0 leaves the target unchanged.
   */
  private long serverId_ = 0L;
  /**
   * <code>int64 server_id = 1;</code>
   * @return The serverId.
   */
  @java.lang.Override
  public long getServerId() {
    return serverId_;
  }

  public static final int HOSTNAME_FIELD_NUMBER = 2;
  /**
   * Holds either a java.lang.String or a ByteString with the same UTF-8 text, and the two getters
   * below swap one form for the other. It is volatile so that a form cached by one thread becomes
   * visible to others. A thread that still sees the older form just converts again and gets the
   * same text.
   */
  @SuppressWarnings("serial")
  private volatile java.lang.Object hostname_ = "";
  /**
   * <code>string hostname = 2;</code>
   * @return The hostname.
   */
  @java.lang.Override
  public java.lang.String getHostname() {
    // When the field holds bytes, they are decoded once and the String is stored back, so repeated
    // calls return the cached object. Parsed messages already hold a String, because the parser
    // uses readStringRequireUtf8. Bytes reach this field from Builder.setHostnameBytes or from an
    // earlier getHostnameBytes call.
    java.lang.Object ref = hostname_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      hostname_ = s;
      return s;
    }
  }
  /**
   * <code>string hostname = 2;</code>
   * @return The bytes for hostname.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getHostnameBytes() {
    // The reverse cache: the String is encoded to UTF-8 once and the bytes replace it. The next
    // getHostname then decodes again, so alternating calls to the two getters convert the same
    // value back and forth.
    java.lang.Object ref = hostname_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      hostname_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int ROLES_FIELD_NUMBER = 3;
  /**
   * In a built message this list has been frozen by makeImmutable in buildPartial0, or it is the
   * empty list from the initializer. getRolesList can therefore return the stored list directly,
   * without a copy or a wrapper.
   */
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList roles_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <code>repeated string roles = 3;</code>
   * @return A list containing the roles.
   */
  public com.google.protobuf.ProtocolStringList
      getRolesList() {
    return roles_;
  }
  /**
   * <code>repeated string roles = 3;</code>
   * @return The count of roles.
   */
  public int getRolesCount() {
    return roles_.size();
  }
  /**
   * <code>repeated string roles = 3;</code>
   * @param index The index of the element to return.
   * @return The roles at the given index.
   */
  public java.lang.String getRoles(int index) {
    return roles_.get(index);
  }
  /**
   * <code>repeated string roles = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the roles at the given index.
   */
  public com.google.protobuf.ByteString
      getRolesBytes(int index) {
    // LazyStringArrayList can keep each element as either a String or UTF-8 bytes and converts on
    // request. This call returns the bytes form without decoding, and getRoles returns the String
    // form.
    return roles_.getByteString(index);
  }

  public static final int SUBSCRIPTIONS_FIELD_NUMBER = 4;
  /**
   * Like dnsZones_ and defaultErrorPages_, this list has no initializer. Both constructors assign
   * it, the default one directly and the builder one through buildPartialRepeatedFields, so the
   * getters below never see null.
   */
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.Subscription> subscriptions_;
  /**
   * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
   */
  @java.lang.Override
  public java.util.List<com.galrono.kastra.grpc.v1.Subscription> getSubscriptionsList() {
    // Returns the stored list without copying. buildPartialRepeatedFields wraps a plain builder
    // list with Collections.unmodifiableList before storing it, so a caller cannot change the
    // message through the list it gets here.
    return subscriptions_;
  }
  /**
   * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.SubscriptionOrBuilder> 
      getSubscriptionsOrBuilderList() {
    // The same list doubles as the OrBuilder view. getSubscriptionsOrBuilder returns an element of
    // it as SubscriptionOrBuilder, so each Subscription is itself a SubscriptionOrBuilder and no
    // conversion is needed.
    return subscriptions_;
  }
  /**
   * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
   */
  @java.lang.Override
  public int getSubscriptionsCount() {
    return subscriptions_.size();
  }
  /**
   * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Subscription getSubscriptions(int index) {
    // Delegates straight to List.get, so an index outside 0 to getSubscriptionsCount()-1 throws
    // IndexOutOfBoundsException. There is no default element for a missing index.
    return subscriptions_.get(index);
  }
  /**
   * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.SubscriptionOrBuilder getSubscriptionsOrBuilder(
      int index) {
    return subscriptions_.get(index);
  }

  public static final int GENERATION_FIELD_NUMBER = 5;
  /**
   * An implicit-presence int64 like serverId_. A generation of 0 is not written and is
   * indistinguishable from an absent one after a round trip.
   */
  private long generation_ = 0L;
  /**
   * <code>int64 generation = 5;</code>
   * @return The generation.
   */
  @java.lang.Override
  public long getGeneration() {
    return generation_;
  }

  public static final int GLOBALS_FIELD_NUMBER = 6;
  /**
   * A nested holder, so the template entry is built the first time globals code runs and not when
   * NodeState loads. The template types key and value as strings, each defaulting to the empty
   * string. writeTo, computeSerializedSize_0 and the parser all use it to shape each map entry.
   */
  private static final class GlobalsDefaultEntryHolder {
    static final com.google.protobuf.MapEntry<
        java.lang.String, java.lang.String> defaultEntry =
            com.google.protobuf.MapEntry
            .newDefaultInstance(
                com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_NodeState_GlobalsEntry_descriptor, 
                com.google.protobuf.WireFormat.FieldType.STRING,
                "",
                com.google.protobuf.WireFormat.FieldType.STRING,
                "");
  }
  /**
   * Stays null in a message whose builder never touched globals. internalGetGlobals then returns a
   * shared empty map field instead of allocating one for each message.
   */
  @SuppressWarnings("serial")
  private com.google.protobuf.MapField<
      java.lang.String, java.lang.String> globals_;
  private com.google.protobuf.MapField<java.lang.String, java.lang.String>
  internalGetGlobals() {
    if (globals_ == null) {
      return com.google.protobuf.MapField.emptyMapField(
          GlobalsDefaultEntryHolder.defaultEntry);
    }
    return globals_;
  }
  public int getGlobalsCount() {
    return internalGetGlobals().getMap().size();
  }
  /**
   * <code>map&lt;string, string&gt; globals = 6;</code>
   */
  @java.lang.Override
  public boolean containsGlobals(
      java.lang.String key) {
    // A null key is refused with a NullPointerException whose message names the map key, before
    // any lookup takes place. The same check guards every keyed accessor of globals.
    if (key == null) { throw new NullPointerException("map key"); }
    return internalGetGlobals().getMap().containsKey(key);
  }
  /**
   * Use {@link #getGlobalsMap()} instead.
   */
  @java.lang.Override
  @java.lang.Deprecated
  public java.util.Map<java.lang.String, java.lang.String> getGlobals() {
    // Kept only for older callers and simply forwards to getGlobalsMap, so both return the same
    // read-only view.
    return getGlobalsMap();
  }
  /**
   * <code>map&lt;string, string&gt; globals = 6;</code>
   */
  @java.lang.Override
  public java.util.Map<java.lang.String, java.lang.String> getGlobalsMap() {
    return internalGetGlobals().getMap();
  }
  /**
   * <code>map&lt;string, string&gt; globals = 6;</code>
   */
  @java.lang.Override
  public java.lang.String getGlobalsOrDefault(
      java.lang.String key,
      java.lang.String defaultValue) {
    if (key == null) { throw new NullPointerException("map key"); }
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetGlobals().getMap();
    // containsKey decides between the stored value and the caller's fallback, so a key that is
    // present keeps its value even when that value is empty. Example: with globals {a: ""}, key
    // "a" returns "" and key "b" returns the given default.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, string&gt; globals = 6;</code>
   */
  @java.lang.Override
  public java.lang.String getGlobalsOrThrow(
      java.lang.String key) {
    if (key == null) { throw new NullPointerException("map key"); }
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetGlobals().getMap();
    if (!map.containsKey(key)) {
      // A missing key throws IllegalArgumentException with no message. Callers that need a
      // fallback instead of an exception should use getGlobalsOrDefault.
      throw new java.lang.IllegalArgumentException();
    }
    return map.get(key);
  }

  /**
   * Presence bits for the thirteen singular message fields only, numbered in declaration order:
   * 0x1 firewall, 0x2 crowdsec, 0x4 mail, 0x8 updates, 0x10 selfUpdate, 0x20 antivirus, 0x40
   * apparmor, 0x80 storage, 0x100 ftp, 0x200 protokolle, 0x400 phpAllgemein, 0x800 wildfly, 0x1000
   * wireguard. The Builder uses different bit positions, which buildPartial0 translates.
   */
  private int bitField0_;
  public static final int FIREWALL_FIELD_NUMBER = 7;
  private com.galrono.kastra.grpc.v1.Firewall firewall_;
  /**
   * <code>.kastra.v1.Firewall firewall = 7;</code>
   * @return Whether the firewall field is set.
   */
  @java.lang.Override
  public boolean hasFirewall() {
    // Presence comes from the bit and not from firewall_ != null. buildPartial0 assigns the value
    // and sets the bit together, so in a built message the two always agree.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.kastra.v1.Firewall firewall = 7;</code>
   * @return The firewall.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Firewall getFirewall() {
    // Never returns null: an absent field yields Firewall's default instance. Callers must ask
    // hasFirewall to tell "absent" from "present but empty", since both can return an empty
    // Firewall.
    return firewall_ == null ? com.galrono.kastra.grpc.v1.Firewall.getDefaultInstance() : firewall_;
  }
  /**
   * <code>.kastra.v1.Firewall firewall = 7;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.FirewallOrBuilder getFirewallOrBuilder() {
    return firewall_ == null ? com.galrono.kastra.grpc.v1.Firewall.getDefaultInstance() : firewall_;
  }

  public static final int CROWDSEC_FIELD_NUMBER = 8;
  private com.galrono.kastra.grpc.v1.Crowdsec crowdsec_;
  /**
   * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
   * @return Whether the crowdsec field is set.
   */
  @java.lang.Override
  public boolean hasCrowdsec() {
    // Message bit 0x2. buildPartial0 sets it when builder bit 0x80 was set, which happens through
    // setCrowdsec, mergeCrowdsec, getCrowdsecBuilder or parsing tag 66.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
   * @return The crowdsec.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Crowdsec getCrowdsec() {
    // As with firewall, the default instance stands in for an absent value, so reading sub-fields
    // through this getter never needs a null check.
    return crowdsec_ == null ? com.galrono.kastra.grpc.v1.Crowdsec.getDefaultInstance() : crowdsec_;
  }
  /**
   * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.CrowdsecOrBuilder getCrowdsecOrBuilder() {
    return crowdsec_ == null ? com.galrono.kastra.grpc.v1.Crowdsec.getDefaultInstance() : crowdsec_;
  }

  public static final int DNS_ZONES_FIELD_NUMBER = 9;
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.DnsZone> dnsZones_;
  /**
   * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
   */
  @java.lang.Override
  public java.util.List<com.galrono.kastra.grpc.v1.DnsZone> getDnsZonesList() {
    // Same sharing rules as subscriptions_: the stored list is either the initial empty list or
    // the one buildPartialRepeatedFields prepared, and it is returned without copying.
    return dnsZones_;
  }
  /**
   * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.DnsZoneOrBuilder> 
      getDnsZonesOrBuilderList() {
    return dnsZones_;
  }
  /**
   * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
   */
  @java.lang.Override
  public int getDnsZonesCount() {
    return dnsZones_.size();
  }
  /**
   * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.DnsZone getDnsZones(int index) {
    return dnsZones_.get(index);
  }
  /**
   * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.DnsZoneOrBuilder getDnsZonesOrBuilder(
      int index) {
    return dnsZones_.get(index);
  }

  public static final int MAIL_FIELD_NUMBER = 10;
  private com.galrono.kastra.grpc.v1.Mail mail_;
  /**
   * <code>.kastra.v1.Mail mail = 10;</code>
   * @return Whether the mail field is set.
   */
  @java.lang.Override
  public boolean hasMail() {
    // Message bit 0x4, set from builder bit 0x200. Field number 10 is written with tag 82, one
    // byte, like every field numbered below 16.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>.kastra.v1.Mail mail = 10;</code>
   * @return The mail.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Mail getMail() {
    return mail_ == null ? com.galrono.kastra.grpc.v1.Mail.getDefaultInstance() : mail_;
  }
  /**
   * <code>.kastra.v1.Mail mail = 10;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.MailOrBuilder getMailOrBuilder() {
    return mail_ == null ? com.galrono.kastra.grpc.v1.Mail.getDefaultInstance() : mail_;
  }

  /**
   * Holds field number 12. Number 11 belongs to storage, which is declared further down, so
   * declaration order and field-number order differ from here on.
   */
  public static final int UPDATES_FIELD_NUMBER = 12;
  private com.galrono.kastra.grpc.v1.Updates updates_;
  /**
   * <code>.kastra.v1.Updates updates = 12;</code>
   * @return Whether the updates field is set.
   */
  @java.lang.Override
  public boolean hasUpdates() {
    // Message bit 0x8, set from builder bit 0x400. hashCode and equals consult it before looking
    // at the value, so a present but empty Updates differs from an absent one.
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>.kastra.v1.Updates updates = 12;</code>
   * @return The updates.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Updates getUpdates() {
    return updates_ == null ? com.galrono.kastra.grpc.v1.Updates.getDefaultInstance() : updates_;
  }
  /**
   * <code>.kastra.v1.Updates updates = 12;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.UpdatesOrBuilder getUpdatesOrBuilder() {
    return updates_ == null ? com.galrono.kastra.grpc.v1.Updates.getDefaultInstance() : updates_;
  }

  public static final int SELF_UPDATE_FIELD_NUMBER = 13;
  private com.galrono.kastra.grpc.v1.SelfUpdate selfUpdate_;
  /**
   * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
   * @return Whether the selfUpdate field is set.
   */
  @java.lang.Override
  public boolean hasSelfUpdate() {
    // Message bit 0x10, set from builder bit 0x800. The value is written under field 13, right
    // after updates, in writeTo.
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
   * @return The selfUpdate.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.SelfUpdate getSelfUpdate() {
    return selfUpdate_ == null ? com.galrono.kastra.grpc.v1.SelfUpdate.getDefaultInstance() : selfUpdate_;
  }
  /**
   * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.SelfUpdateOrBuilder getSelfUpdateOrBuilder() {
    return selfUpdate_ == null ? com.galrono.kastra.grpc.v1.SelfUpdate.getDefaultInstance() : selfUpdate_;
  }

  public static final int ANTIVIRUS_FIELD_NUMBER = 14;
  private com.galrono.kastra.grpc.v1.Antivirus antivirus_;
  /**
   * <code>.kastra.v1.Antivirus antivirus = 14;</code>
   * @return Whether the antivirus field is set.
   */
  @java.lang.Override
  public boolean hasAntivirus() {
    // Message bit 0x20, set from builder bit 0x1000. An absent value reads as Antivirus's default
    // instance.
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>.kastra.v1.Antivirus antivirus = 14;</code>
   * @return The antivirus.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Antivirus getAntivirus() {
    return antivirus_ == null ? com.galrono.kastra.grpc.v1.Antivirus.getDefaultInstance() : antivirus_;
  }
  /**
   * <code>.kastra.v1.Antivirus antivirus = 14;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.AntivirusOrBuilder getAntivirusOrBuilder() {
    return antivirus_ == null ? com.galrono.kastra.grpc.v1.Antivirus.getDefaultInstance() : antivirus_;
  }

  public static final int APPARMOR_FIELD_NUMBER = 15;
  private com.galrono.kastra.grpc.v1.AppArmor apparmor_;
  /**
   * <code>.kastra.v1.AppArmor apparmor = 15;</code>
   * @return Whether the apparmor field is set.
   */
  @java.lang.Override
  public boolean hasApparmor() {
    // Message bit 0x40, set from builder bit 0x2000. It is written as field 15, the last number
    // whose tag still fits in one byte.
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>.kastra.v1.AppArmor apparmor = 15;</code>
   * @return The apparmor.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.AppArmor getApparmor() {
    return apparmor_ == null ? com.galrono.kastra.grpc.v1.AppArmor.getDefaultInstance() : apparmor_;
  }
  /**
   * <code>.kastra.v1.AppArmor apparmor = 15;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.AppArmorOrBuilder getApparmorOrBuilder() {
    return apparmor_ == null ? com.galrono.kastra.grpc.v1.AppArmor.getDefaultInstance() : apparmor_;
  }

  /**
   * Declared after apparmor but carrying field number 11. writeTo emits it between mail (10) and
   * updates (12) to keep ascending field order, while its presence bit 0x80 follows declaration
   * order.
   */
  public static final int STORAGE_FIELD_NUMBER = 11;
  private com.galrono.kastra.grpc.v1.StorageTarget storage_;
  /**
   * <code>.kastra.v1.StorageTarget storage = 11;</code>
   * @return Whether the storage field is set.
   */
  @java.lang.Override
  public boolean hasStorage() {
    // Message bit 0x80, set from builder bit 0x4000. The parser sets that builder bit for tag 90,
    // which is (11 << 3) | 2.
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>.kastra.v1.StorageTarget storage = 11;</code>
   * @return The storage.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.StorageTarget getStorage() {
    return storage_ == null ? com.galrono.kastra.grpc.v1.StorageTarget.getDefaultInstance() : storage_;
  }
  /**
   * <code>.kastra.v1.StorageTarget storage = 11;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.StorageTargetOrBuilder getStorageOrBuilder() {
    return storage_ == null ? com.galrono.kastra.grpc.v1.StorageTarget.getDefaultInstance() : storage_;
  }

  public static final int FTP_FIELD_NUMBER = 16;
  private com.galrono.kastra.grpc.v1.Ftp ftp_;
  /**
   * <code>.kastra.v1.Ftp ftp = 16;</code>
   * @return Whether the ftp field is set.
   */
  @java.lang.Override
  public boolean hasFtp() {
    // Message bit 0x100, set from builder bit 0x8000. Field 16 is the first field whose tag needs
    // two bytes on the wire.
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>.kastra.v1.Ftp ftp = 16;</code>
   * @return The ftp.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Ftp getFtp() {
    return ftp_ == null ? com.galrono.kastra.grpc.v1.Ftp.getDefaultInstance() : ftp_;
  }
  /**
   * <code>.kastra.v1.Ftp ftp = 16;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.FtpOrBuilder getFtpOrBuilder() {
    return ftp_ == null ? com.galrono.kastra.grpc.v1.Ftp.getDefaultInstance() : ftp_;
  }

  /**
   * Field numbers 16 and above need a two-byte tag. That is why computeSerializedSize_0 adds 2 per
   * element for this list, where it adds 1 per element for roles.
   */
  public static final int APACHE_MODULES_FIELD_NUMBER = 17;
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList apacheModules_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <code>repeated string apache_modules = 17;</code>
   * @return A list containing the apacheModules.
   */
  public com.google.protobuf.ProtocolStringList
      getApacheModulesList() {
    return apacheModules_;
  }
  /**
   * <code>repeated string apache_modules = 17;</code>
   * @return The count of apacheModules.
   */
  public int getApacheModulesCount() {
    return apacheModules_.size();
  }
  /**
   * <code>repeated string apache_modules = 17;</code>
   * @param index The index of the element to return.
   * @return The apacheModules at the given index.
   */
  public java.lang.String getApacheModules(int index) {
    return apacheModules_.get(index);
  }
  /**
   * <code>repeated string apache_modules = 17;</code>
   * @param index The index of the value to return.
   * @return The bytes of the apacheModules at the given index.
   */
  public com.google.protobuf.ByteString
      getApacheModulesBytes(int index) {
    // Returns the element as bytes without decoding it. The parser stored a validated String, so
    // this converts on demand.
    return apacheModules_.getByteString(index);
  }

  /**
   * Same storage and freezing rules as roles_. Each element is written under its own tag 18,
   * because strings are never packed.
   */
  public static final int DNS_LISTEN_FIELD_NUMBER = 18;
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList dnsListen_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <code>repeated string dns_listen = 18;</code>
   * @return A list containing the dnsListen.
   */
  public com.google.protobuf.ProtocolStringList
      getDnsListenList() {
    return dnsListen_;
  }
  /**
   * <code>repeated string dns_listen = 18;</code>
   * @return The count of dnsListen.
   */
  public int getDnsListenCount() {
    return dnsListen_.size();
  }
  /**
   * <code>repeated string dns_listen = 18;</code>
   * @param index The index of the element to return.
   * @return The dnsListen at the given index.
   */
  public java.lang.String getDnsListen(int index) {
    return dnsListen_.get(index);
  }
  /**
   * <code>repeated string dns_listen = 18;</code>
   * @param index The index of the value to return.
   * @return The bytes of the dnsListen at the given index.
   */
  public com.google.protobuf.ByteString
      getDnsListenBytes(int index) {
    return dnsListen_.getByteString(index);
  }

  public static final int PROTOKOLLE_FIELD_NUMBER = 19;
  private com.galrono.kastra.grpc.v1.Protokolle protokolle_;
  /**
   * <code>.kastra.v1.Protokolle protokolle = 19;</code>
   * @return Whether the protokolle field is set.
   */
  @java.lang.Override
  public boolean hasProtokolle() {
    // Message bit 0x200, set from builder bit 0x40000. Field 19 is written after dnsListen and
    // before dnsSecondaries.
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * <code>.kastra.v1.Protokolle protokolle = 19;</code>
   * @return The protokolle.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Protokolle getProtokolle() {
    return protokolle_ == null ? com.galrono.kastra.grpc.v1.Protokolle.getDefaultInstance() : protokolle_;
  }
  /**
   * <code>.kastra.v1.Protokolle protokolle = 19;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ProtokolleOrBuilder getProtokolleOrBuilder() {
    return protokolle_ == null ? com.galrono.kastra.grpc.v1.Protokolle.getDefaultInstance() : protokolle_;
  }

  /**
   * Another frozen LazyStringArrayList, shared with the builder by buildPartial0 under builder bit
   * 0x80000. Its elements use two-byte tags for field 20.
   */
  public static final int DNS_SECONDARIES_FIELD_NUMBER = 20;
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList dnsSecondaries_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <code>repeated string dns_secondaries = 20;</code>
   * @return A list containing the dnsSecondaries.
   */
  public com.google.protobuf.ProtocolStringList
      getDnsSecondariesList() {
    return dnsSecondaries_;
  }
  /**
   * <code>repeated string dns_secondaries = 20;</code>
   * @return The count of dnsSecondaries.
   */
  public int getDnsSecondariesCount() {
    return dnsSecondaries_.size();
  }
  /**
   * <code>repeated string dns_secondaries = 20;</code>
   * @param index The index of the element to return.
   * @return The dnsSecondaries at the given index.
   */
  public java.lang.String getDnsSecondaries(int index) {
    return dnsSecondaries_.get(index);
  }
  /**
   * <code>repeated string dns_secondaries = 20;</code>
   * @param index The index of the value to return.
   * @return The bytes of the dnsSecondaries at the given index.
   */
  public com.google.protobuf.ByteString
      getDnsSecondariesBytes(int index) {
    return dnsSecondaries_.getByteString(index);
  }

  /**
   * The third message list without an initializer. buildPartialRepeatedFields always assigns it,
   * from the builder's list or from its field builder.
   */
  public static final int DEFAULT_ERROR_PAGES_FIELD_NUMBER = 21;
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> defaultErrorPages_;
  /**
   * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
   */
  @java.lang.Override
  public java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> getDefaultErrorPagesList() {
    return defaultErrorPages_;
  }
  /**
   * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> 
      getDefaultErrorPagesOrBuilderList() {
    return defaultErrorPages_;
  }
  /**
   * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
   */
  @java.lang.Override
  public int getDefaultErrorPagesCount() {
    return defaultErrorPages_.size();
  }
  /**
   * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ErrorPage getDefaultErrorPages(int index) {
    return defaultErrorPages_.get(index);
  }
  /**
   * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ErrorPageOrBuilder getDefaultErrorPagesOrBuilder(
      int index) {
    return defaultErrorPages_.get(index);
  }

  public static final int PHP_ALLGEMEIN_FIELD_NUMBER = 22;
  private com.galrono.kastra.grpc.v1.PhpAllgemein phpAllgemein_;
  /**
   * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
   * @return Whether the phpAllgemein field is set.
   */
  @java.lang.Override
  public boolean hasPhpAllgemein() {
    // Message bit 0x400, set from builder bit 0x200000. Like every sub-message, the value is
    // written whenever the bit is set, even if it is empty.
    return ((bitField0_ & 0x00000400) != 0);
  }
  /**
   * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
   * @return The phpAllgemein.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.PhpAllgemein getPhpAllgemein() {
    return phpAllgemein_ == null ? com.galrono.kastra.grpc.v1.PhpAllgemein.getDefaultInstance() : phpAllgemein_;
  }
  /**
   * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.PhpAllgemeinOrBuilder getPhpAllgemeinOrBuilder() {
    return phpAllgemein_ == null ? com.galrono.kastra.grpc.v1.PhpAllgemein.getDefaultInstance() : phpAllgemein_;
  }

  public static final int WILDFLY_FIELD_NUMBER = 23;
  private com.galrono.kastra.grpc.v1.Wildfly wildfly_;
  /**
   * <code>.kastra.v1.Wildfly wildfly = 23;</code>
   * @return Whether the wildfly field is set.
   */
  @java.lang.Override
  public boolean hasWildfly() {
    // Message bit 0x800, set from builder bit 0x400000. equals compares presence first and only
    // then the values.
    return ((bitField0_ & 0x00000800) != 0);
  }
  /**
   * <code>.kastra.v1.Wildfly wildfly = 23;</code>
   * @return The wildfly.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Wildfly getWildfly() {
    return wildfly_ == null ? com.galrono.kastra.grpc.v1.Wildfly.getDefaultInstance() : wildfly_;
  }
  /**
   * <code>.kastra.v1.Wildfly wildfly = 23;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.WildflyOrBuilder getWildflyOrBuilder() {
    return wildfly_ == null ? com.galrono.kastra.grpc.v1.Wildfly.getDefaultInstance() : wildfly_;
  }

  public static final int WIREGUARD_FIELD_NUMBER = 24;
  private com.galrono.kastra.grpc.v1.Wireguard wireguard_;
  /**
   * <code>.kastra.v1.Wireguard wireguard = 24;</code>
   * @return Whether the wireguard field is set.
   */
  @java.lang.Override
  public boolean hasWireguard() {
    // Message bit 0x1000, the highest presence bit this message uses, set from builder bit
    // 0x800000.
    return ((bitField0_ & 0x00001000) != 0);
  }
  /**
   * <code>.kastra.v1.Wireguard wireguard = 24;</code>
   * @return The wireguard.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Wireguard getWireguard() {
    return wireguard_ == null ? com.galrono.kastra.grpc.v1.Wireguard.getDefaultInstance() : wireguard_;
  }
  /**
   * <code>.kastra.v1.Wireguard wireguard = 24;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.WireguardOrBuilder getWireguardOrBuilder() {
    return wireguard_ == null ? com.galrono.kastra.grpc.v1.Wireguard.getDefaultInstance() : wireguard_;
  }

  public static final int HTTP2_AUS_FIELD_NUMBER = 25;
  /**
   * A bool with implicit presence: false is never written, so a parser cannot tell false from
   * absent, and merging a message whose value is false never clears a true.
   */
  private boolean http2Aus_ = false;
  /**
   * <code>bool http2_aus = 25;</code>
   * @return The http2Aus.
   */
  @java.lang.Override
  public boolean getHttp2Aus() {
    return http2Aus_;
  }

  /**
   * Holds -1 until the first check, then 1 for initialised or 0 for not. This message has no
   * required fields and does not check sub-messages, so the first call stores 1 and every call
   * returns true.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Writes fields in ascending field-number order rather than declaration order, then the
    // unknown fields kept from parsing. The bytes written must add up to getSerializedSize, so a
    // change here needs the matching change in computeSerializedSize_0.
    if (serverId_ != 0L) {
      output.writeInt64(1, serverId_);
    }
    // isStringEmpty and writeString accept hostname_ in either form, String or ByteString, so
    // writing does not force a conversion or disturb the cached form.
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(hostname_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 2, hostname_);
    }
    for (int i = 0; i < roles_.size(); i++) {
      // getRaw returns each element in whatever form it is stored, so writeString avoids decoding.
      // Each element gets its own tag 3, and an empty list writes nothing.
      com.google.protobuf.GeneratedMessage.writeString(output, 3, roles_.getRaw(i));
    }
    for (int i = 0; i < subscriptions_.size(); i++) {
      // Each element is written with its tag, a length prefix and its own bytes; a nested
      // message's length comes from its own cached size.
      output.writeMessage(4, subscriptions_.get(i));
    }
    if (generation_ != 0L) {
      output.writeInt64(5, generation_);
    }
    // Writes one length-delimited entry message per map pair under field 6, shaped by the default
    // entry template. An empty or never-set map writes nothing.
    com.google.protobuf.GeneratedMessage
      .serializeStringMapTo(output,
        internalGetGlobals(),
        GlobalsDefaultEntryHolder.defaultEntry,
        6);
    // A sub-message is written whenever its presence bit is set, even if the sub-message itself is
    // empty. An explicitly set empty Firewall therefore survives a round trip as present, encoded
    // as the tag followed by a zero length.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(7, getFirewall());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(8, getCrowdsec());
    }
    for (int i = 0; i < dnsZones_.size(); i++) {
      output.writeMessage(9, dnsZones_.get(i));
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(10, getMail());
    }
    // storage (field 11) uses presence bit 0x80 yet is written here, between fields 10 and 12, to
    // keep the output in field-number order.
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeMessage(11, getStorage());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeMessage(12, getUpdates());
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeMessage(13, getSelfUpdate());
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeMessage(14, getAntivirus());
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeMessage(15, getApparmor());
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      output.writeMessage(16, getFtp());
    }
    for (int i = 0; i < apacheModules_.size(); i++) {
      // Field 17's two-byte tag is produced inside writeString, so nothing here differs from the
      // one-byte case apart from the number.
      com.google.protobuf.GeneratedMessage.writeString(output, 17, apacheModules_.getRaw(i));
    }
    for (int i = 0; i < dnsListen_.size(); i++) {
      com.google.protobuf.GeneratedMessage.writeString(output, 18, dnsListen_.getRaw(i));
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      output.writeMessage(19, getProtokolle());
    }
    for (int i = 0; i < dnsSecondaries_.size(); i++) {
      com.google.protobuf.GeneratedMessage.writeString(output, 20, dnsSecondaries_.getRaw(i));
    }
    for (int i = 0; i < defaultErrorPages_.size(); i++) {
      output.writeMessage(21, defaultErrorPages_.get(i));
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      output.writeMessage(22, getPhpAllgemein());
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      output.writeMessage(23, getWildfly());
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      output.writeMessage(24, getWireguard());
    }
    if (http2Aus_ != false) {
      // Written only when true, as field 25: a two-byte tag followed by one byte holding 1.
      output.writeBool(25, http2Aus_);
    }
    // Fields that this schema does not know, kept by the parser, are appended last, so relaying a
    // parsed message does not drop them.
    getUnknownFields().writeTo(output);
  }

  /**
   * Mirrors writeTo field by field. For repeated fields it sums the payloads without tags, then
   * adds the tag bytes per element: 1 byte for numbers 1 to 15, 2 for 16 and above, because a tag
   * is the varint of (number << 3) | wire type.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (serverId_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(1, serverId_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(hostname_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(2, hostname_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < roles_.size(); i++) {
        // computeStringSizeNoTag counts the length prefix plus the UTF-8 bytes. Example: roles
        // "web" and "dns" give (1+3)+(1+3) = 8 data bytes, plus 2 tag bytes from the line below,
        // 10 in total.
        dataSize += computeStringSizeNoTag(roles_.getRaw(i));
      }
      size += dataSize;
      // The factor 1 is the tag size of field 3: (3 << 3) | 2 = 26 fits in one varint byte.
      size += 1 * getRolesList().size();
    }
    for (int i = 0; i < subscriptions_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSizeNoTag(subscriptions_.get(i));
    }
    // computeMessageSizeNoTag already includes each element's length prefix, so only field 4's
    // one-byte tag is added per element here.
    size += 1 * subscriptions_.size();
    if (generation_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(5, generation_);
    }
    // Each map pair is sized by building a throwaway MapEntry and measuring it as a field-6
    // message, tag and length included. This allocates one entry per pair, but only on the first
    // size computation, since getSerializedSize caches the total.
    for (java.util.Map.Entry<java.lang.String, java.lang.String> entry
         : internalGetGlobals().getMap().entrySet()) {
      com.google.protobuf.MapEntry<java.lang.String, java.lang.String>
      globals__ = GlobalsDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .buildPartial();
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(6, globals__);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize includes tag, length prefix and body; as in writeTo, only the presence
      // bit decides whether firewall counts.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(7, getFirewall());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(8, getCrowdsec());
    }
    for (int i = 0; i < dnsZones_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSizeNoTag(dnsZones_.get(i));
    }
    // Field 9 still fits a one-byte tag, so 1 byte is added per DnsZone.
    size += 1 * dnsZones_.size();
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(10, getMail());
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(11, getStorage());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(12, getUpdates());
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(13, getSelfUpdate());
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(14, getAntivirus());
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(15, getApparmor());
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(16, getFtp());
    }
    {
      int dataSize = 0;
      for (int i = 0; i < apacheModules_.size(); i++) {
        dataSize += computeStringSizeNoTag(apacheModules_.getRaw(i));
      }
      size += dataSize;
      // 2 bytes per element: field 17 gives the tag (17 << 3) | 2 = 138, which is above 127 and so
      // needs two varint bytes.
      size += 2 * getApacheModulesList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < dnsListen_.size(); i++) {
        dataSize += computeStringSizeNoTag(dnsListen_.getRaw(i));
      }
      size += dataSize;
      // Field 18's tag is (18 << 3) | 2 = 146, again two bytes per element.
      size += 2 * getDnsListenList().size();
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(19, getProtokolle());
    }
    {
      int dataSize = 0;
      for (int i = 0; i < dnsSecondaries_.size(); i++) {
        dataSize += computeStringSizeNoTag(dnsSecondaries_.getRaw(i));
      }
      size += dataSize;
      // Field 20's tag is 162, so each secondary costs its length prefix, its bytes and 2 tag
      // bytes.
      size += 2 * getDnsSecondariesList().size();
    }
    for (int i = 0; i < defaultErrorPages_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSizeNoTag(defaultErrorPages_.get(i));
    }
    // Field 21 also needs a two-byte tag, so 2 bytes are added per ErrorPage on top of each
    // element's prefixed size.
    size += 2 * defaultErrorPages_.size();
    if (((bitField0_ & 0x00000400) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(22, getPhpAllgemein());
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(23, getWildfly());
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(24, getWireguard());
    }
    if (http2Aus_ != false) {
      // This adds 3 bytes when true: the tag (25 << 3) | 0 = 200 takes two varint bytes, and the
      // bool value takes one.
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(25, http2Aus_);
    }
    return size;
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize holds -1 until the first call; afterwards the cached total is returned. This is
    // only correct because a built message never changes. Unknown fields are added separately, so
    // computeSerializedSize_0 covers known fields only.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    // Compares field by field in declaration order and stops at the first difference. For
    // sub-messages the presence flags are compared first, so an absent field and a present but
    // empty one are unequal even though both getters return the default instance.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.galrono.kastra.grpc.v1.NodeState)) {
      // An object of another class is handed to the parent implementation rather than rejected
      // here.
      return super.equals(obj);
    }
    com.galrono.kastra.grpc.v1.NodeState other = (com.galrono.kastra.grpc.v1.NodeState) obj;

    if (getServerId()
        != other.getServerId()) return false;
    // Compares text through getHostname, so two messages holding the same hostname in different
    // forms, String and ByteString, still compare equal.
    if (!getHostname()
        .equals(other.getHostname())) return false;
    if (!getRolesList()
        .equals(other.getRolesList())) return false;
    if (!getSubscriptionsList()
        .equals(other.getSubscriptionsList())) return false;
    if (getGeneration()
        != other.getGeneration()) return false;
    // Both sides go through internalGetGlobals, so a never-set map is compared as the shared empty
    // map field and not as null.
    if (!internalGetGlobals().equals(
        other.internalGetGlobals())) return false;
    if (hasFirewall() != other.hasFirewall()) return false;
    if (hasFirewall()) {
      if (!getFirewall()
          .equals(other.getFirewall())) return false;
    }
    if (hasCrowdsec() != other.hasCrowdsec()) return false;
    if (hasCrowdsec()) {
      if (!getCrowdsec()
          .equals(other.getCrowdsec())) return false;
    }
    if (!getDnsZonesList()
        .equals(other.getDnsZonesList())) return false;
    if (hasMail() != other.hasMail()) return false;
    if (hasMail()) {
      if (!getMail()
          .equals(other.getMail())) return false;
    }
    if (hasUpdates() != other.hasUpdates()) return false;
    if (hasUpdates()) {
      if (!getUpdates()
          .equals(other.getUpdates())) return false;
    }
    if (hasSelfUpdate() != other.hasSelfUpdate()) return false;
    if (hasSelfUpdate()) {
      if (!getSelfUpdate()
          .equals(other.getSelfUpdate())) return false;
    }
    if (hasAntivirus() != other.hasAntivirus()) return false;
    if (hasAntivirus()) {
      if (!getAntivirus()
          .equals(other.getAntivirus())) return false;
    }
    if (hasApparmor() != other.hasApparmor()) return false;
    if (hasApparmor()) {
      if (!getApparmor()
          .equals(other.getApparmor())) return false;
    }
    if (hasStorage() != other.hasStorage()) return false;
    if (hasStorage()) {
      if (!getStorage()
          .equals(other.getStorage())) return false;
    }
    if (hasFtp() != other.hasFtp()) return false;
    if (hasFtp()) {
      if (!getFtp()
          .equals(other.getFtp())) return false;
    }
    if (!getApacheModulesList()
        .equals(other.getApacheModulesList())) return false;
    if (!getDnsListenList()
        .equals(other.getDnsListenList())) return false;
    if (hasProtokolle() != other.hasProtokolle()) return false;
    if (hasProtokolle()) {
      if (!getProtokolle()
          .equals(other.getProtokolle())) return false;
    }
    if (!getDnsSecondariesList()
        .equals(other.getDnsSecondariesList())) return false;
    if (!getDefaultErrorPagesList()
        .equals(other.getDefaultErrorPagesList())) return false;
    if (hasPhpAllgemein() != other.hasPhpAllgemein()) return false;
    if (hasPhpAllgemein()) {
      if (!getPhpAllgemein()
          .equals(other.getPhpAllgemein())) return false;
    }
    if (hasWildfly() != other.hasWildfly()) return false;
    if (hasWildfly()) {
      if (!getWildfly()
          .equals(other.getWildfly())) return false;
    }
    if (hasWireguard() != other.hasWireguard()) return false;
    if (hasWireguard()) {
      if (!getWireguard()
          .equals(other.getWireguard())) return false;
    }
    if (getHttp2Aus()
        != other.getHttp2Aus()) return false;
    // Unknown fields take part in equality: two messages with identical known fields but different
    // retained unknown data are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // The hash is cached in memoizedHashCode. 0 means not yet computed, and the value is written
    // once, since the message never changes.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from the descriptor's hash, then for each contributing field mixes in its number and
    // its value's hash with fixed multipliers. serverId, hostname, generation and http2Aus always
    // contribute, even at their defaults. Lists, the map and sub-messages contribute only when
    // non-empty or present, in step with equals, so equal messages hash alike.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + SERVER_ID_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getServerId());
    hash = (37 * hash) + HOSTNAME_FIELD_NUMBER;
    hash = (53 * hash) + getHostname().hashCode();
    if (getRolesCount() > 0) {
      hash = (37 * hash) + ROLES_FIELD_NUMBER;
      hash = (53 * hash) + getRolesList().hashCode();
    }
    if (getSubscriptionsCount() > 0) {
      hash = (37 * hash) + SUBSCRIPTIONS_FIELD_NUMBER;
      hash = (53 * hash) + getSubscriptionsList().hashCode();
    }
    hash = (37 * hash) + GENERATION_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getGeneration());
    // An empty map adds nothing, matching the other collections. A message with an empty globals
    // map therefore hashes like one that never had the field set.
    if (!internalGetGlobals().getMap().isEmpty()) {
      hash = (37 * hash) + GLOBALS_FIELD_NUMBER;
      hash = (53 * hash) + internalGetGlobals().hashCode();
    }
    if (hasFirewall()) {
      hash = (37 * hash) + FIREWALL_FIELD_NUMBER;
      hash = (53 * hash) + getFirewall().hashCode();
    }
    if (hasCrowdsec()) {
      hash = (37 * hash) + CROWDSEC_FIELD_NUMBER;
      hash = (53 * hash) + getCrowdsec().hashCode();
    }
    if (getDnsZonesCount() > 0) {
      hash = (37 * hash) + DNS_ZONES_FIELD_NUMBER;
      hash = (53 * hash) + getDnsZonesList().hashCode();
    }
    if (hasMail()) {
      hash = (37 * hash) + MAIL_FIELD_NUMBER;
      hash = (53 * hash) + getMail().hashCode();
    }
    if (hasUpdates()) {
      hash = (37 * hash) + UPDATES_FIELD_NUMBER;
      hash = (53 * hash) + getUpdates().hashCode();
    }
    if (hasSelfUpdate()) {
      hash = (37 * hash) + SELF_UPDATE_FIELD_NUMBER;
      hash = (53 * hash) + getSelfUpdate().hashCode();
    }
    if (hasAntivirus()) {
      hash = (37 * hash) + ANTIVIRUS_FIELD_NUMBER;
      hash = (53 * hash) + getAntivirus().hashCode();
    }
    if (hasApparmor()) {
      hash = (37 * hash) + APPARMOR_FIELD_NUMBER;
      hash = (53 * hash) + getApparmor().hashCode();
    }
    if (hasStorage()) {
      hash = (37 * hash) + STORAGE_FIELD_NUMBER;
      hash = (53 * hash) + getStorage().hashCode();
    }
    if (hasFtp()) {
      hash = (37 * hash) + FTP_FIELD_NUMBER;
      hash = (53 * hash) + getFtp().hashCode();
    }
    if (getApacheModulesCount() > 0) {
      hash = (37 * hash) + APACHE_MODULES_FIELD_NUMBER;
      hash = (53 * hash) + getApacheModulesList().hashCode();
    }
    if (getDnsListenCount() > 0) {
      hash = (37 * hash) + DNS_LISTEN_FIELD_NUMBER;
      hash = (53 * hash) + getDnsListenList().hashCode();
    }
    if (hasProtokolle()) {
      hash = (37 * hash) + PROTOKOLLE_FIELD_NUMBER;
      hash = (53 * hash) + getProtokolle().hashCode();
    }
    if (getDnsSecondariesCount() > 0) {
      hash = (37 * hash) + DNS_SECONDARIES_FIELD_NUMBER;
      hash = (53 * hash) + getDnsSecondariesList().hashCode();
    }
    if (getDefaultErrorPagesCount() > 0) {
      hash = (37 * hash) + DEFAULT_ERROR_PAGES_FIELD_NUMBER;
      hash = (53 * hash) + getDefaultErrorPagesList().hashCode();
    }
    if (hasPhpAllgemein()) {
      hash = (37 * hash) + PHP_ALLGEMEIN_FIELD_NUMBER;
      hash = (53 * hash) + getPhpAllgemein().hashCode();
    }
    if (hasWildfly()) {
      hash = (37 * hash) + WILDFLY_FIELD_NUMBER;
      hash = (53 * hash) + getWildfly().hashCode();
    }
    if (hasWireguard()) {
      hash = (37 * hash) + WIREGUARD_FIELD_NUMBER;
      hash = (53 * hash) + getWireguard().hashCode();
    }
    hash = (37 * hash) + HTTP2_AUS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getHttp2Aus());
    // Unknown fields are mixed in last with their own multiplier, matching their role in equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // The byte-source overloads delegate to PARSER and throw InvalidProtocolBufferException for
    // malformed input or invalid UTF-8 in a string field. The registry variants let extension
    // fields be recognised, and the others assume none.
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads go through parseWithIOException, so a failure of the underlying stream
    // reaches the caller as an IOException rather than being folded into a format error.
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static com.galrono.kastra.grpc.v1.NodeState parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length first, then exactly that many bytes as one NodeState, so several
    // messages written with a length prefix can be read one after another from the same stream.
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static com.galrono.kastra.grpc.v1.NodeState parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.NodeState parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Goes through DEFAULT_INSTANCE.toBuilder(), which for the default instance skips merging and
    // returns a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.galrono.kastra.grpc.v1.NodeState prototype) {
    // Copies the prototype's non-default scalars, non-empty lists, map entries and present
    // sub-messages through mergeFrom. Prototype fields at their defaults leave the new builder's
    // defaults untouched.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Any message other than the default instance is copied into a new builder by mergeFrom, so
    // edits on the builder never reach this immutable message.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.google.protobuf.AbstractMessage.BuilderParent parent) {
    // Used when this message sits inside another message's builder. The parent passed in is
    // notified through onChanged whenever this builder changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code kastra.v1.NodeState}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.NodeState)
      com.galrono.kastra.grpc.v1.NodeStateOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_NodeState_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
      switch (number) {
        case 6:
          // Read access for reflection. This returns the possibly shared, possibly frozen map
          // field without copying it.
          return internalGetGlobals();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @SuppressWarnings({"rawtypes"})
    protected com.google.protobuf.MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
        int number) {
      switch (number) {
        case 6:
          // Reflective writers get the mutable map field instead. It copies a frozen map first and
          // sets the globals bit, exactly as the typed put and remove methods do.
          return internalGetMutableGlobals();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @java.lang.Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_NodeState_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.galrono.kastra.grpc.v1.NodeState.class, com.galrono.kastra.grpc.v1.NodeState.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.NodeState.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        com.google.protobuf.AbstractMessage.BuilderParent parent) {
      super(parent);
      // The parent must be stored by the super call before any nested field builder is created,
      // because those builders take it as their parent.
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // alwaysUseFieldBuilders is a library-wide switch. When it is on, every nested field builder
      // is created at construction, and all accessors then take their field-builder branches
      // instead of the plain-field ones.
      if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetSubscriptionsFieldBuilder();
        internalGetFirewallFieldBuilder();
        internalGetCrowdsecFieldBuilder();
        internalGetDnsZonesFieldBuilder();
        internalGetMailFieldBuilder();
        internalGetUpdatesFieldBuilder();
        internalGetSelfUpdateFieldBuilder();
        internalGetAntivirusFieldBuilder();
        internalGetApparmorFieldBuilder();
        internalGetStorageFieldBuilder();
        internalGetFtpFieldBuilder();
        internalGetProtokolleFieldBuilder();
        internalGetDefaultErrorPagesFieldBuilder();
        internalGetPhpAllgemeinFieldBuilder();
        internalGetWildflyFieldBuilder();
        internalGetWireguardFieldBuilder();
      }
    }
    @java.lang.Override
    public Builder clear() {
      // Returns the builder to the empty state. All touched bits are dropped at once, scalars and
      // string lists are reset, message lists are emptied directly or through their list builder,
      // and each single-field builder is disposed so the next access starts from a plain null
      // field.
      super.clear();
      bitField0_ = 0;
      serverId_ = 0L;
      hostname_ = "";
      roles_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      if (subscriptionsBuilder_ == null) {
        subscriptions_ = java.util.Collections.emptyList();
      } else {
        subscriptions_ = null;
        // An existing list builder is kept and emptied rather than discarded, so subscriptions_
        // stays null and all accessors keep using subscriptionsBuilder_.
        subscriptionsBuilder_.clear();
      }
      // Keeps the list-ownership bit off. bitField0_ was already reset above, so this only matters
      // if the steps of this method are reordered.
      bitField0_ = (bitField0_ & ~0x00000008);
      generation_ = 0L;
      // Empties the map in place through the mutable accessor. That accessor sets the globals bit
      // again, so a build right after clear hands an empty map to the message.
      internalGetMutableGlobals().clear();
      firewall_ = null;
      if (firewallBuilder_ != null) {
        // dispose detaches the nested builder from this parent, so a builder a caller still holds
        // no longer notifies this one. Setting the reference to null makes getFirewall fall back
        // to the plain field.
        firewallBuilder_.dispose();
        firewallBuilder_ = null;
      }
      crowdsec_ = null;
      if (crowdsecBuilder_ != null) {
        crowdsecBuilder_.dispose();
        crowdsecBuilder_ = null;
      }
      if (dnsZonesBuilder_ == null) {
        dnsZones_ = java.util.Collections.emptyList();
      } else {
        dnsZones_ = null;
        dnsZonesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000100);
      mail_ = null;
      if (mailBuilder_ != null) {
        mailBuilder_.dispose();
        mailBuilder_ = null;
      }
      updates_ = null;
      if (updatesBuilder_ != null) {
        updatesBuilder_.dispose();
        updatesBuilder_ = null;
      }
      selfUpdate_ = null;
      if (selfUpdateBuilder_ != null) {
        selfUpdateBuilder_.dispose();
        selfUpdateBuilder_ = null;
      }
      antivirus_ = null;
      if (antivirusBuilder_ != null) {
        antivirusBuilder_.dispose();
        antivirusBuilder_ = null;
      }
      apparmor_ = null;
      if (apparmorBuilder_ != null) {
        apparmorBuilder_.dispose();
        apparmorBuilder_ = null;
      }
      storage_ = null;
      if (storageBuilder_ != null) {
        storageBuilder_.dispose();
        storageBuilder_ = null;
      }
      ftp_ = null;
      if (ftpBuilder_ != null) {
        ftpBuilder_.dispose();
        ftpBuilder_ = null;
      }
      // A string list is replaced by the shared empty list, not cleared in place, because the
      // current list may be frozen or shared with a built message.
      apacheModules_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      dnsListen_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      protokolle_ = null;
      if (protokolleBuilder_ != null) {
        protokolleBuilder_.dispose();
        protokolleBuilder_ = null;
      }
      dnsSecondaries_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      if (defaultErrorPagesBuilder_ == null) {
        defaultErrorPages_ = java.util.Collections.emptyList();
      } else {
        defaultErrorPages_ = null;
        defaultErrorPagesBuilder_.clear();
      }
      // Drops the ownership bit of the defaultErrorPages list, 0x100000. It is needed when the
      // list was just replaced by the shared empty list, so a later edit copies first.
      bitField0_ = (bitField0_ & ~0x00100000);
      phpAllgemein_ = null;
      if (phpAllgemeinBuilder_ != null) {
        phpAllgemeinBuilder_.dispose();
        phpAllgemeinBuilder_ = null;
      }
      wildfly_ = null;
      if (wildflyBuilder_ != null) {
        wildflyBuilder_.dispose();
        wildflyBuilder_ = null;
      }
      wireguard_ = null;
      if (wireguardBuilder_ != null) {
        wireguardBuilder_.dispose();
        wireguardBuilder_ = null;
      }
      http2Aus_ = false;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_NodeState_descriptor;
    }

    @java.lang.Override
    public com.galrono.kastra.grpc.v1.NodeState getDefaultInstanceForType() {
      return com.galrono.kastra.grpc.v1.NodeState.getDefaultInstance();
    }

    @java.lang.Override
    public com.galrono.kastra.grpc.v1.NodeState build() {
      // The initialisation check cannot fail, because isInitialized always returns true. build and
      // buildPartial therefore produce the same message.
      com.galrono.kastra.grpc.v1.NodeState result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.galrono.kastra.grpc.v1.NodeState buildPartial() {
      // Order matters here. buildPartialRepeatedFields runs first and may clear list-ownership
      // bits. buildPartial0 then runs only if any bit is still set, since with no bits set every
      // other field of the new message already holds its initial value.
      com.galrono.kastra.grpc.v1.NodeState result = new com.galrono.kastra.grpc.v1.NodeState(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(com.galrono.kastra.grpc.v1.NodeState result) {
      if (subscriptionsBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          // The builder's list is not copied: it is wrapped as unmodifiable and its ownership bit
          // 0x8 is cleared. The next edit on this builder then creates a fresh ArrayList instead
          // of changing the list now inside the built message.
          subscriptions_ = java.util.Collections.unmodifiableList(subscriptions_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.subscriptions_ = subscriptions_;
      } else {
        // With a list builder present, each element builder is built and the result list goes to
        // the message, while the list builder stays in this builder for further edits.
        result.subscriptions_ = subscriptionsBuilder_.build();
      }
      if (dnsZonesBuilder_ == null) {
        if (((bitField0_ & 0x00000100) != 0)) {
          dnsZones_ = java.util.Collections.unmodifiableList(dnsZones_);
          bitField0_ = (bitField0_ & ~0x00000100);
        }
        result.dnsZones_ = dnsZones_;
      } else {
        result.dnsZones_ = dnsZonesBuilder_.build();
      }
      if (defaultErrorPagesBuilder_ == null) {
        if (((bitField0_ & 0x00100000) != 0)) {
          defaultErrorPages_ = java.util.Collections.unmodifiableList(defaultErrorPages_);
          bitField0_ = (bitField0_ & ~0x00100000);
        }
        result.defaultErrorPages_ = defaultErrorPages_;
      } else {
        result.defaultErrorPages_ = defaultErrorPagesBuilder_.build();
      }
    }

    private void buildPartial0(com.galrono.kastra.grpc.v1.NodeState result) {
      // Copies a field only when its builder bit is set. A skipped scalar keeps the message's
      // initial value, which equals the default. Builder bits for the sub-messages (0x40 through
      // 0x800000) are renumbered into the dense message bits 0x1 through 0x1000 collected in
      // to_bitField0_.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.serverId_ = serverId_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.hostname_ = hostname_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // makeImmutable freezes the list in place before the message takes it. A later edit on the
        // builder goes through ensureRolesIsMutable, which copies because the list is no longer
        // modifiable.
        roles_.makeImmutable();
        result.roles_ = roles_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.generation_ = generation_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        // The map field is shared with the message and frozen the same way.
        // internalGetMutableGlobals later copies it, because isMutable returns false.
        result.globals_ = internalGetGlobals();
        result.globals_.makeImmutable();
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000040) != 0)) {
        // Takes the plain value, or builds the nested builder when one exists. Builder bit 0x40
        // then becomes message bit 0x1 below.
        result.firewall_ = firewallBuilder_ == null
            ? firewall_ : firewallBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.crowdsec_ = crowdsecBuilder_ == null
            ? crowdsec_ : crowdsecBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.mail_ = mailBuilder_ == null
            ? mail_ : mailBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.updates_ = updatesBuilder_ == null
            ? updates_ : updatesBuilder_.build();
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.selfUpdate_ = selfUpdateBuilder_ == null
            ? selfUpdate_ : selfUpdateBuilder_.build();
        to_bitField0_ |= 0x00000010;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        result.antivirus_ = antivirusBuilder_ == null
            ? antivirus_ : antivirusBuilder_.build();
        to_bitField0_ |= 0x00000020;
      }
      if (((from_bitField0_ & 0x00002000) != 0)) {
        result.apparmor_ = apparmorBuilder_ == null
            ? apparmor_ : apparmorBuilder_.build();
        to_bitField0_ |= 0x00000040;
      }
      if (((from_bitField0_ & 0x00004000) != 0)) {
        result.storage_ = storageBuilder_ == null
            ? storage_ : storageBuilder_.build();
        // Builder bit 0x4000 (storage) maps to message bit 0x80. Both follow declaration order,
        // which is why storage comes after apparmor even though its field number is 11.
        to_bitField0_ |= 0x00000080;
      }
      if (((from_bitField0_ & 0x00008000) != 0)) {
        result.ftp_ = ftpBuilder_ == null
            ? ftp_ : ftpBuilder_.build();
        to_bitField0_ |= 0x00000100;
      }
      if (((from_bitField0_ & 0x00010000) != 0)) {
        apacheModules_.makeImmutable();
        result.apacheModules_ = apacheModules_;
      }
      if (((from_bitField0_ & 0x00020000) != 0)) {
        dnsListen_.makeImmutable();
        result.dnsListen_ = dnsListen_;
      }
      if (((from_bitField0_ & 0x00040000) != 0)) {
        result.protokolle_ = protokolleBuilder_ == null
            ? protokolle_ : protokolleBuilder_.build();
        to_bitField0_ |= 0x00000200;
      }
      if (((from_bitField0_ & 0x00080000) != 0)) {
        dnsSecondaries_.makeImmutable();
        result.dnsSecondaries_ = dnsSecondaries_;
      }
      if (((from_bitField0_ & 0x00200000) != 0)) {
        result.phpAllgemein_ = phpAllgemeinBuilder_ == null
            ? phpAllgemein_ : phpAllgemeinBuilder_.build();
        to_bitField0_ |= 0x00000400;
      }
      if (((from_bitField0_ & 0x00400000) != 0)) {
        result.wildfly_ = wildflyBuilder_ == null
            ? wildfly_ : wildflyBuilder_.build();
        to_bitField0_ |= 0x00000800;
      }
      if (((from_bitField0_ & 0x00800000) != 0)) {
        result.wireguard_ = wireguardBuilder_ == null
            ? wireguard_ : wireguardBuilder_.build();
        to_bitField0_ |= 0x00001000;
      }
      if (((from_bitField0_ & 0x01000000) != 0)) {
        // The bool is copied only when bit 0x01000000 is set. Otherwise the message keeps false,
        // the same value it would have received.
        result.http2Aus_ = http2Aus_;
      }
      // OR-ed rather than assigned. The result is brand new, so its bits start at 0 and this sets
      // exactly the presence bits gathered above.
      result.bitField0_ |= to_bitField0_;
    }

    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A NodeState takes the typed field-by-field merge below, and any other message goes to the
      // parent's general merge.
      if (other instanceof com.galrono.kastra.grpc.v1.NodeState) {
        return mergeFrom((com.galrono.kastra.grpc.v1.NodeState)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.galrono.kastra.grpc.v1.NodeState other) {
      // Merging the default instance would change nothing, so the method returns at once, without
      // even notifying a parent.
      if (other == com.galrono.kastra.grpc.v1.NodeState.getDefaultInstance()) return this;
      // Scalars are merged only when the other message holds a non-default value, so its 0, empty
      // hostname or false never overwrite this builder. Example: with serverId 5 here, merging
      // other's 0 keeps 5, and merging 7 gives 7.
      if (other.getServerId() != 0L) {
        setServerId(other.getServerId());
      }
      if (!other.getHostname().isEmpty()) {
        // Copies the raw field, String or ByteString, so no conversion happens during the merge.
        hostname_ = other.hostname_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      // Lists are appended, not replaced. If this list is empty, the other message's frozen list
      // is shared outright; otherwise this list is made mutable and the other's elements are
      // added. Example: roles [a] merged with [b, c] gives [a, b, c].
      if (!other.roles_.isEmpty()) {
        if (roles_.isEmpty()) {
          roles_ = other.roles_;
          bitField0_ |= 0x00000004;
        } else {
          ensureRolesIsMutable();
          roles_.addAll(other.roles_);
        }
        onChanged();
      }
      if (subscriptionsBuilder_ == null) {
        if (!other.subscriptions_.isEmpty()) {
          if (subscriptions_.isEmpty()) {
            // Sharing the other message's list while clearing bit 0x8 marks it as not owned, so
            // the first later edit copies it instead of writing into that message's list.
            subscriptions_ = other.subscriptions_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureSubscriptionsIsMutable();
            subscriptions_.addAll(other.subscriptions_);
          }
          onChanged();
        }
      } else {
        if (!other.subscriptions_.isEmpty()) {
          // An empty list builder is thrown away and replaced by the other message's list. It is
          // recreated only when the library flag demands field builders; otherwise the plain-list
          // path takes over.
          if (subscriptionsBuilder_.isEmpty()) {
            subscriptionsBuilder_.dispose();
            subscriptionsBuilder_ = null;
            subscriptions_ = other.subscriptions_;
            bitField0_ = (bitField0_ & ~0x00000008);
            subscriptionsBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetSubscriptionsFieldBuilder() : null;
          } else {
            // A non-empty list builder receives the other message's elements as new entries after
            // its own.
            subscriptionsBuilder_.addAllMessages(other.subscriptions_);
          }
        }
      }
      if (other.getGeneration() != 0L) {
        setGeneration(other.getGeneration());
      }
      // Copies every entry of the other map into this one, replacing the values of keys already
      // present. It runs even when the other map is empty, and the globals bit ends up set either
      // way.
      internalGetMutableGlobals().mergeFrom(
          other.internalGetGlobals());
      bitField0_ |= 0x00000020;
      // Sub-messages merge recursively through mergeFirewall and its siblings. If this builder
      // already holds a real value, the two are merged field by field; otherwise the other's value
      // is taken as it is.
      if (other.hasFirewall()) {
        mergeFirewall(other.getFirewall());
      }
      if (other.hasCrowdsec()) {
        mergeCrowdsec(other.getCrowdsec());
      }
      if (dnsZonesBuilder_ == null) {
        if (!other.dnsZones_.isEmpty()) {
          if (dnsZones_.isEmpty()) {
            dnsZones_ = other.dnsZones_;
            bitField0_ = (bitField0_ & ~0x00000100);
          } else {
            ensureDnsZonesIsMutable();
            dnsZones_.addAll(other.dnsZones_);
          }
          onChanged();
        }
      } else {
        if (!other.dnsZones_.isEmpty()) {
          if (dnsZonesBuilder_.isEmpty()) {
            dnsZonesBuilder_.dispose();
            dnsZonesBuilder_ = null;
            dnsZones_ = other.dnsZones_;
            bitField0_ = (bitField0_ & ~0x00000100);
            dnsZonesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetDnsZonesFieldBuilder() : null;
          } else {
            dnsZonesBuilder_.addAllMessages(other.dnsZones_);
          }
        }
      }
      if (other.hasMail()) {
        mergeMail(other.getMail());
      }
      if (other.hasUpdates()) {
        mergeUpdates(other.getUpdates());
      }
      if (other.hasSelfUpdate()) {
        mergeSelfUpdate(other.getSelfUpdate());
      }
      if (other.hasAntivirus()) {
        mergeAntivirus(other.getAntivirus());
      }
      if (other.hasApparmor()) {
        mergeApparmor(other.getApparmor());
      }
      if (other.hasStorage()) {
        mergeStorage(other.getStorage());
      }
      if (other.hasFtp()) {
        mergeFtp(other.getFtp());
      }
      // The same share-or-append rule as roles, using ownership bit 0x10000.
      if (!other.apacheModules_.isEmpty()) {
        if (apacheModules_.isEmpty()) {
          apacheModules_ = other.apacheModules_;
          bitField0_ |= 0x00010000;
        } else {
          ensureApacheModulesIsMutable();
          apacheModules_.addAll(other.apacheModules_);
        }
        onChanged();
      }
      if (!other.dnsListen_.isEmpty()) {
        if (dnsListen_.isEmpty()) {
          dnsListen_ = other.dnsListen_;
          bitField0_ |= 0x00020000;
        } else {
          ensureDnsListenIsMutable();
          dnsListen_.addAll(other.dnsListen_);
        }
        onChanged();
      }
      if (other.hasProtokolle()) {
        mergeProtokolle(other.getProtokolle());
      }
      if (!other.dnsSecondaries_.isEmpty()) {
        if (dnsSecondaries_.isEmpty()) {
          dnsSecondaries_ = other.dnsSecondaries_;
          bitField0_ |= 0x00080000;
        } else {
          ensureDnsSecondariesIsMutable();
          dnsSecondaries_.addAll(other.dnsSecondaries_);
        }
        onChanged();
      }
      if (defaultErrorPagesBuilder_ == null) {
        // The same scheme as subscriptions, using bit 0x100000 for ownership of the plain list.
        if (!other.defaultErrorPages_.isEmpty()) {
          if (defaultErrorPages_.isEmpty()) {
            defaultErrorPages_ = other.defaultErrorPages_;
            bitField0_ = (bitField0_ & ~0x00100000);
          } else {
            ensureDefaultErrorPagesIsMutable();
            defaultErrorPages_.addAll(other.defaultErrorPages_);
          }
          onChanged();
        }
      } else {
        if (!other.defaultErrorPages_.isEmpty()) {
          if (defaultErrorPagesBuilder_.isEmpty()) {
            defaultErrorPagesBuilder_.dispose();
            defaultErrorPagesBuilder_ = null;
            defaultErrorPages_ = other.defaultErrorPages_;
            bitField0_ = (bitField0_ & ~0x00100000);
            defaultErrorPagesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetDefaultErrorPagesFieldBuilder() : null;
          } else {
            defaultErrorPagesBuilder_.addAllMessages(other.defaultErrorPages_);
          }
        }
      }
      if (other.hasPhpAllgemein()) {
        mergePhpAllgemein(other.getPhpAllgemein());
      }
      if (other.hasWildfly()) {
        mergeWildfly(other.getWildfly());
      }
      if (other.hasWireguard()) {
        mergeWireguard(other.getWireguard());
      }
      // A true value overwrites; a false one is skipped like any other default scalar.
      if (other.getHttp2Aus() != false) {
        setHttp2Aus(other.getHttp2Aus());
      }
      // Unknown fields of the other message are merged last, and one change notice then covers the
      // whole merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // Always true, because NodeState has no required fields and checks no sub-messages. build
      // can therefore never reject what this builder holds.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is refused before any byte is read. Callers without extensions pass an
      // empty registry.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is (field number << 3) | wire type, so case 8 is field 1 as a varint and case
          // 18 is field 2 as length-delimited. readTag returns 0 at the end of input, which ends
          // the loop. A field seen twice keeps the last scalar, appends to lists and merges
          // sub-messages.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              serverId_ = input.readInt64();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 18: {
              // readStringRequireUtf8 rejects invalid UTF-8 with InvalidProtocolBufferException,
              // so every string the parser stores is a valid String.
              hostname_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              java.lang.String s = input.readStringRequireUtf8();
              ensureRolesIsMutable();
              // ensureRolesIsMutable runs for every element because the first call may have to
              // replace the shared empty list; later calls find the list modifiable and only set
              // the bit again.
              roles_.add(s);
              break;
            } // case 26
            case 34: {
              com.galrono.kastra.grpc.v1.Subscription m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.Subscription.parser(),
                      extensionRegistry);
              if (subscriptionsBuilder_ == null) {
                ensureSubscriptionsIsMutable();
                // Each Subscription is parsed as a finished message and appended.
                // ensureSubscriptionsIsMutable replaces the initial shared empty list on the first
                // element.
                subscriptions_.add(m);
              } else {
                subscriptionsBuilder_.addMessage(m);
              }
              break;
            } // case 34
            case 40: {
              generation_ = input.readInt64();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 50: {
              // A map pair arrives as a small message with key and value fields. Parsing it with
              // the template's parser fills a missing key or value with the template default, and
              // put lets a later pair with the same key replace an earlier one.
              com.google.protobuf.MapEntry<java.lang.String, java.lang.String>
              globals__ = input.readMessage(
                  GlobalsDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
              internalGetMutableGlobals().getMutableMap().put(
                  globals__.getKey(), globals__.getValue());
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 58: {
              // Reads straight into the nested field builder, creating it if needed, so a second
              // occurrence of field 7 merges into the first instead of replacing it.
              input.readMessage(
                  internalGetFirewallFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            case 66: {
              input.readMessage(
                  internalGetCrowdsecFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000080;
              break;
            } // case 66
            case 74: {
              com.galrono.kastra.grpc.v1.DnsZone m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.DnsZone.parser(),
                      extensionRegistry);
              if (dnsZonesBuilder_ == null) {
                ensureDnsZonesIsMutable();
                dnsZones_.add(m);
              } else {
                dnsZonesBuilder_.addMessage(m);
              }
              break;
            } // case 74
            case 82: {
              input.readMessage(
                  internalGetMailFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000200;
              break;
            } // case 82
            case 90: {
              // Tag 90 is field 11, and it sets builder bit 0x4000, the storage bit, which sits
              // after apparmor's because bits follow declaration order rather than field numbers.
              input.readMessage(
                  internalGetStorageFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00004000;
              break;
            } // case 90
            case 98: {
              input.readMessage(
                  internalGetUpdatesFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000400;
              break;
            } // case 98
            case 106: {
              input.readMessage(
                  internalGetSelfUpdateFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000800;
              break;
            } // case 106
            case 114: {
              input.readMessage(
                  internalGetAntivirusFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00001000;
              break;
            } // case 114
            case 122: {
              input.readMessage(
                  internalGetApparmorFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00002000;
              break;
            } // case 122
            case 130: {
              // Tag 130 is field 16. From here on the tags exceed 127 and occupy two bytes on the
              // wire, which readTag decodes like any varint.
              input.readMessage(
                  internalGetFtpFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00008000;
              break;
            } // case 130
            case 138: {
              java.lang.String s = input.readStringRequireUtf8();
              ensureApacheModulesIsMutable();
              apacheModules_.add(s);
              break;
            } // case 138
            case 146: {
              java.lang.String s = input.readStringRequireUtf8();
              ensureDnsListenIsMutable();
              dnsListen_.add(s);
              break;
            } // case 146
            case 154: {
              input.readMessage(
                  internalGetProtokolleFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00040000;
              break;
            } // case 154
            case 162: {
              java.lang.String s = input.readStringRequireUtf8();
              ensureDnsSecondariesIsMutable();
              dnsSecondaries_.add(s);
              break;
            } // case 162
            case 170: {
              com.galrono.kastra.grpc.v1.ErrorPage m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.ErrorPage.parser(),
                      extensionRegistry);
              if (defaultErrorPagesBuilder_ == null) {
                ensureDefaultErrorPagesIsMutable();
                defaultErrorPages_.add(m);
              } else {
                defaultErrorPagesBuilder_.addMessage(m);
              }
              break;
            } // case 170
            case 178: {
              input.readMessage(
                  internalGetPhpAllgemeinFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00200000;
              break;
            } // case 178
            case 186: {
              input.readMessage(
                  internalGetWildflyFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00400000;
              break;
            } // case 186
            case 194: {
              input.readMessage(
                  internalGetWireguardFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00800000;
              break;
            } // case 194
            case 200: {
              // Tag 200 is (25 << 3) | 0, a varint. Any non-zero value reads as true.
              http2Aus_ = input.readBool();
              bitField0_ |= 0x01000000;
              break;
            } // case 200
            default: {
              // parseUnknownField stores unrecognised fields in this builder's unknown-field set.
              // It returns false only for an end-group tag, which ends this message's loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException turns a wrapped stream failure back into the IOException it came from,
        // while format errors stay InvalidProtocolBufferException. Fields parsed before the
        // failure remain in the builder.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike, so a parent builder also learns about fields that
        // were read before an error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * One bit per field, 25 in all, in declaration order. For scalars, strings, string lists, the
     * map and sub-messages a bit means "touched, copy on build". For the three message lists (0x8,
     * 0x100, 0x100000) it means "the list is a private ArrayList this builder may change".
     */
    private int bitField0_;

    private long serverId_ ;
    /**
     * <code>int64 server_id = 1;</code>
     * @return The serverId.
     */
    @java.lang.Override
    public long getServerId() {
      return serverId_;
    }
    /**
     * <code>int64 server_id = 1;</code>
     * @param value The serverId to set.
     * @return This builder for chaining.
     */
    public Builder setServerId(long value) {

      // Setting 0 still sets bit 0x1, so buildPartial0 copies the 0 explicitly. The result equals
      // the default either way.
      serverId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>int64 server_id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearServerId() {
      // Drops the bit and restores 0, so buildPartial0 skips the field and the message keeps its
      // initial 0.
      bitField0_ = (bitField0_ & ~0x00000001);
      serverId_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Holds a String or a ByteString like the message field, and buildPartial0 hands over
     * whichever form it holds. This field is not volatile.
     */
    private java.lang.Object hostname_ = "";
    /**
     * <code>string hostname = 2;</code>
     * @return The hostname.
     */
    public java.lang.String getHostname() {
      // Decodes stored bytes once and keeps the String, so repeated reads in the builder do not
      // decode again.
      java.lang.Object ref = hostname_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        hostname_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string hostname = 2;</code>
     * @return The bytes for hostname.
     */
    public com.google.protobuf.ByteString
        getHostnameBytes() {
      java.lang.Object ref = hostname_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        hostname_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string hostname = 2;</code>
     * @param value The hostname to set.
     * @return This builder for chaining.
     */
    public Builder setHostname(
        java.lang.String value) {
      // A null hostname is refused at once, so the field always holds a non-null String or
      // ByteString.
      if (value == null) { throw new NullPointerException(); }
      hostname_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string hostname = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearHostname() {
      // Takes the value from the default instance and drops the bit, so the next build leaves the
      // message's initial value in place.
      hostname_ = getDefaultInstance().getHostname();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string hostname = 2;</code>
     * @param value The bytes for hostname to set.
     * @return This builder for chaining.
     */
    public Builder setHostnameBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are rejected before they are stored, which keeps the same
      // rule the parser applies to this field.
      checkByteStringIsUtf8(value);
      hostname_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringArrayList roles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    /**
     * Copy-on-write. A list frozen by getRolesList or buildPartial0, or shared from another
     * message by mergeFrom, is copied into a new LazyStringArrayList before the first edit. Bit
     * 0x4 is set as well, because any edit means the list must be handed over on build.
     */
    private void ensureRolesIsMutable() {
      if (!roles_.isModifiable()) {
        roles_ = new com.google.protobuf.LazyStringArrayList(roles_);
      }
      bitField0_ |= 0x00000004;
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @return A list containing the roles.
     */
    public com.google.protobuf.ProtocolStringList
        getRolesList() {
      // Freezes the builder's own list before returning it, so the caller gets a stable snapshot:
      // the next edit copies first and leaves the returned list unchanged.
      roles_.makeImmutable();
      return roles_;
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @return The count of roles.
     */
    public int getRolesCount() {
      return roles_.size();
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @param index The index of the element to return.
     * @return The roles at the given index.
     */
    public java.lang.String getRoles(int index) {
      return roles_.get(index);
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the roles at the given index.
     */
    public com.google.protobuf.ByteString
        getRolesBytes(int index) {
      return roles_.getByteString(index);
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @param index The index to set the value at.
     * @param value The roles to set.
     * @return This builder for chaining.
     */
    public Builder setRoles(
        int index, java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureRolesIsMutable();
      // set replaces an existing element and throws IndexOutOfBoundsException for an index outside
      // the current size, after the list may already have been copied.
      roles_.set(index, value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @param value The roles to add.
     * @return This builder for chaining.
     */
    public Builder addRoles(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureRolesIsMutable();
      roles_.add(value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @param values The roles to add.
     * @return This builder for chaining.
     */
    public Builder addAllRoles(
        java.lang.Iterable<java.lang.String> values) {
      ensureRolesIsMutable();
      // Appends the given values in iteration order to the now-modifiable list, and bit 0x4 is set
      // again afterwards.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(values, roles_);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearRoles() {
      // The list is replaced rather than cleared in place, because the current one may be frozen
      // and shared with a message already built.
      roles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string roles = 3;</code>
     * @param value The bytes of the roles to add.
     * @return This builder for chaining.
     */
    public Builder addRolesBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureRolesIsMutable();
      // The validated bytes are stored as they are, and LazyStringArrayList decodes them only when
      // an element is read as a String.
      roles_.add(value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private java.util.List<com.galrono.kastra.grpc.v1.Subscription> subscriptions_ =
      java.util.Collections.emptyList();
    /**
     * Bit 0x8 means this builder owns a private ArrayList. Without it the list may be the shared
     * empty list, another message's list, or one already handed to a built message, so it is
     * copied before any change.
     */
    private void ensureSubscriptionsIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        subscriptions_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.Subscription>(subscriptions_);
        bitField0_ |= 0x00000008;
       }
    }

    /**
     * Created on demand by internalGetSubscriptionsFieldBuilder. Once it exists it holds the
     * elements and subscriptions_ is null, so every accessor first checks which of the two stores
     * is live.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.Subscription, com.galrono.kastra.grpc.v1.Subscription.Builder, com.galrono.kastra.grpc.v1.SubscriptionOrBuilder> subscriptionsBuilder_;

    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.Subscription> getSubscriptionsList() {
      if (subscriptionsBuilder_ == null) {
        // Returns a read-only wrapper around the current list, not a copy. Whether later edits
        // show through depends on whether they write into that same list or into a fresh copy.
        return java.util.Collections.unmodifiableList(subscriptions_);
      } else {
        return subscriptionsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public int getSubscriptionsCount() {
      if (subscriptionsBuilder_ == null) {
        return subscriptions_.size();
      } else {
        return subscriptionsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Subscription getSubscriptions(int index) {
      if (subscriptionsBuilder_ == null) {
        return subscriptions_.get(index);
      } else {
        return subscriptionsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder setSubscriptions(
        int index, com.galrono.kastra.grpc.v1.Subscription value) {
      if (subscriptionsBuilder_ == null) {
        // The null check is made here only on the plain-list path. With a list builder, the value
        // goes straight to setMessage.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSubscriptionsIsMutable();
        subscriptions_.set(index, value);
        onChanged();
      } else {
        subscriptionsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder setSubscriptions(
        int index, com.galrono.kastra.grpc.v1.Subscription.Builder builderForValue) {
      if (subscriptionsBuilder_ == null) {
        ensureSubscriptionsIsMutable();
        // The given builder is built at this moment, so later changes to that builder do not reach
        // this list.
        subscriptions_.set(index, builderForValue.build());
        onChanged();
      } else {
        subscriptionsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder addSubscriptions(com.galrono.kastra.grpc.v1.Subscription value) {
      if (subscriptionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSubscriptionsIsMutable();
        subscriptions_.add(value);
        onChanged();
      } else {
        subscriptionsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder addSubscriptions(
        int index, com.galrono.kastra.grpc.v1.Subscription value) {
      if (subscriptionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSubscriptionsIsMutable();
        subscriptions_.add(index, value);
        onChanged();
      } else {
        subscriptionsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder addSubscriptions(
        com.galrono.kastra.grpc.v1.Subscription.Builder builderForValue) {
      if (subscriptionsBuilder_ == null) {
        ensureSubscriptionsIsMutable();
        subscriptions_.add(builderForValue.build());
        onChanged();
      } else {
        subscriptionsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder addSubscriptions(
        int index, com.galrono.kastra.grpc.v1.Subscription.Builder builderForValue) {
      if (subscriptionsBuilder_ == null) {
        ensureSubscriptionsIsMutable();
        subscriptions_.add(index, builderForValue.build());
        onChanged();
      } else {
        subscriptionsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder addAllSubscriptions(
        java.lang.Iterable<? extends com.galrono.kastra.grpc.v1.Subscription> values) {
      if (subscriptionsBuilder_ == null) {
        ensureSubscriptionsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, subscriptions_);
        onChanged();
      } else {
        subscriptionsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder clearSubscriptions() {
      if (subscriptionsBuilder_ == null) {
        // Replaces the list with the shared empty list and drops ownership, so the next add copies
        // instead of changing a shared list. In builder mode the list builder is emptied instead.
        subscriptions_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        subscriptionsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public Builder removeSubscriptions(int index) {
      if (subscriptionsBuilder_ == null) {
        ensureSubscriptionsIsMutable();
        subscriptions_.remove(index);
        onChanged();
      } else {
        subscriptionsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Subscription.Builder getSubscriptionsBuilder(
        int index) {
      // Moves the field into list-builder mode, where it stays until clear or a merge replaces it,
      // and returns an element builder whose edits flow back into this builder.
      return internalGetSubscriptionsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.SubscriptionOrBuilder getSubscriptionsOrBuilder(
        int index) {
      if (subscriptionsBuilder_ == null) {
        return subscriptions_.get(index);
      } else {
        return subscriptionsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.SubscriptionOrBuilder> 
         getSubscriptionsOrBuilderList() {
      if (subscriptionsBuilder_ != null) {
        return subscriptionsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(subscriptions_);
      }
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Subscription.Builder addSubscriptionsBuilder() {
      // Appends a default Subscription and returns its builder, so the caller fills in the new
      // element in place.
      return internalGetSubscriptionsFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.Subscription.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Subscription.Builder addSubscriptionsBuilder(
        int index) {
      return internalGetSubscriptionsFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.Subscription.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.Subscription subscriptions = 4;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.Subscription.Builder> 
         getSubscriptionsBuilderList() {
      return internalGetSubscriptionsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.Subscription, com.galrono.kastra.grpc.v1.Subscription.Builder, com.galrono.kastra.grpc.v1.SubscriptionOrBuilder> 
        internalGetSubscriptionsFieldBuilder() {
      // Hands the current list and its ownership flag to a new RepeatedFieldBuilder, which takes
      // over the elements, and then nulls subscriptions_ so the two stores can never disagree.
      if (subscriptionsBuilder_ == null) {
        subscriptionsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.Subscription, com.galrono.kastra.grpc.v1.Subscription.Builder, com.galrono.kastra.grpc.v1.SubscriptionOrBuilder>(
                subscriptions_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        subscriptions_ = null;
      }
      return subscriptionsBuilder_;
    }

    private long generation_ ;
    /**
     * <code>int64 generation = 5;</code>
     * @return The generation.
     */
    @java.lang.Override
    public long getGeneration() {
      return generation_;
    }
    /**
     * <code>int64 generation = 5;</code>
     * @param value The generation to set.
     * @return This builder for chaining.
     */
    public Builder setGeneration(long value) {

      // Like setServerId, this sets the bit even for 0, and buildPartial0 then copies the value.
      generation_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>int64 generation = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearGeneration() {
      bitField0_ = (bitField0_ & ~0x00000010);
      generation_ = 0L;
      onChanged();
      return this;
    }

    private com.google.protobuf.MapField<
        java.lang.String, java.lang.String> globals_;
    private com.google.protobuf.MapField<java.lang.String, java.lang.String>
        internalGetGlobals() {
      // Read-only access: a never-touched map returns the shared empty map field and allocates
      // nothing.
      if (globals_ == null) {
        return com.google.protobuf.MapField.emptyMapField(
            GlobalsDefaultEntryHolder.defaultEntry);
      }
      return globals_;
    }
    private com.google.protobuf.MapField<java.lang.String, java.lang.String>
        internalGetMutableGlobals() {
      // Creates the map field on the first write and copies it when it is frozen, which happens
      // after buildPartial0 has shared it with a message. Every call sets the globals bit and
      // notifies the parent, even when the caller only goes on to read.
      if (globals_ == null) {
        globals_ = com.google.protobuf.MapField.newMapField(
            GlobalsDefaultEntryHolder.defaultEntry);
      }
      if (!globals_.isMutable()) {
        globals_ = globals_.copy();
      }
      bitField0_ |= 0x00000020;
      onChanged();
      return globals_;
    }
    public int getGlobalsCount() {
      // Counts through the read-only accessor, so asking for the size does not set the globals
      // bit.
      return internalGetGlobals().getMap().size();
    }
    /**
     * <code>map&lt;string, string&gt; globals = 6;</code>
     */
    @java.lang.Override
    public boolean containsGlobals(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetGlobals().getMap().containsKey(key);
    }
    /**
     * Use {@link #getGlobalsMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, java.lang.String> getGlobals() {
      return getGlobalsMap();
    }
    /**
     * <code>map&lt;string, string&gt; globals = 6;</code>
     */
    @java.lang.Override
    public java.util.Map<java.lang.String, java.lang.String> getGlobalsMap() {
      return internalGetGlobals().getMap();
    }
    /**
     * <code>map&lt;string, string&gt; globals = 6;</code>
     */
    @java.lang.Override
    public java.lang.String getGlobalsOrDefault(
        java.lang.String key,
        java.lang.String defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, java.lang.String> map =
          internalGetGlobals().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; globals = 6;</code>
     */
    @java.lang.Override
    public java.lang.String getGlobalsOrThrow(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, java.lang.String> map =
          internalGetGlobals().getMap();
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }
    public Builder clearGlobals() {
      // The bit is dropped first, but internalGetMutableGlobals sets it again while fetching the
      // map, so after this call the bit is set and a build hands an empty map to the message.
      bitField0_ = (bitField0_ & ~0x00000020);
      internalGetMutableGlobals().getMutableMap()
          .clear();
      return this;
    }
    /**
     * <code>map&lt;string, string&gt; globals = 6;</code>
     */
    public Builder removeGlobals(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Removing a key that is absent changes no entries but still sets the globals bit through
      // the mutable accessor.
      internalGetMutableGlobals().getMutableMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, java.lang.String>
        getMutableGlobals() {
      // The bit is set before the live map is handed out, because the caller may then change it
      // without going through this builder again.
      bitField0_ |= 0x00000020;
      return internalGetMutableGlobals().getMutableMap();
    }
    /**
     * <code>map&lt;string, string&gt; globals = 6;</code>
     */
    public Builder putGlobals(
        java.lang.String key,
        java.lang.String value) {
      // Null keys and values are refused because a map entry here cannot carry null. An existing
      // key has its value replaced.
      if (key == null) { throw new NullPointerException("map key"); }
      if (value == null) { throw new NullPointerException("map value"); }
      internalGetMutableGlobals().getMutableMap()
          .put(key, value);
      bitField0_ |= 0x00000020;
      return this;
    }
    /**
     * <code>map&lt;string, string&gt; globals = 6;</code>
     */
    public Builder putAllGlobals(
        java.util.Map<java.lang.String, java.lang.String> values) {
      // Copies every entry of the given map into this one, replacing values for keys already
      // present, and sets the globals bit even for an empty argument.
      internalGetMutableGlobals().getMutableMap()
          .putAll(values);
      bitField0_ |= 0x00000020;
      return this;
    }

    /**
     * Plain storage for field 7, used until internalGetFirewallFieldBuilder moves the value into
     * firewallBuilder_ and sets this to null.
     */
    private com.galrono.kastra.grpc.v1.Firewall firewall_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Firewall, com.galrono.kastra.grpc.v1.Firewall.Builder, com.galrono.kastra.grpc.v1.FirewallOrBuilder> firewallBuilder_;
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     * @return Whether the firewall field is set.
     */
    public boolean hasFirewall() {
      // Builder bit 0x40 means touched: setFirewall, mergeFirewall, getFirewallBuilder or parsing
      // tag 58. buildPartial0 turns it into message bit 0x1.
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     * @return The firewall.
     */
    public com.galrono.kastra.grpc.v1.Firewall getFirewall() {
      // When a field builder exists, it owns the value and firewall_ is null, so the value has to
      // be read from the builder.
      if (firewallBuilder_ == null) {
        return firewall_ == null ? com.galrono.kastra.grpc.v1.Firewall.getDefaultInstance() : firewall_;
      } else {
        return firewallBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     */
    public Builder setFirewall(com.galrono.kastra.grpc.v1.Firewall value) {
      // In builder mode the field builder takes the value; otherwise a null is refused here.
      // Either way the field counts as present afterwards.
      if (firewallBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        firewall_ = value;
      } else {
        firewallBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     */
    public Builder setFirewall(
        com.galrono.kastra.grpc.v1.Firewall.Builder builderForValue) {
      if (firewallBuilder_ == null) {
        firewall_ = builderForValue.build();
      } else {
        firewallBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     */
    public Builder mergeFirewall(com.galrono.kastra.grpc.v1.Firewall value) {
      // Three cases. A field builder exists, so the value is merged into it. A real, non-default
      // value is present, so getFirewallBuilder moves it into a field builder and the merge
      // happens there. Otherwise the incoming value simply replaces firewall_. Example: with
      // nothing set, merging X stores X itself, without a copy.
      if (firewallBuilder_ == null) {
        if (((bitField0_ & 0x00000040) != 0) &&
          firewall_ != null &&
          firewall_ != com.galrono.kastra.grpc.v1.Firewall.getDefaultInstance()) {
          getFirewallBuilder().mergeFrom(value);
        } else {
          firewall_ = value;
        }
      } else {
        firewallBuilder_.mergeFrom(value);
      }
      // After the field-builder paths firewall_ is null, so this bit update and change notice
      // cover the plain-value path; getFirewallBuilder has already set the bit when it was used.
      if (firewall_ != null) {
        bitField0_ |= 0x00000040;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     */
    public Builder clearFirewall() {
      // The bit is dropped and any field builder is detached, so a builder obtained earlier from
      // getFirewallBuilder no longer affects this one.
      bitField0_ = (bitField0_ & ~0x00000040);
      firewall_ = null;
      if (firewallBuilder_ != null) {
        firewallBuilder_.dispose();
        firewallBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     */
    public com.galrono.kastra.grpc.v1.Firewall.Builder getFirewallBuilder() {
      // Marks the field present before returning, because edits made through the returned builder
      // no longer pass through a setter.
      bitField0_ |= 0x00000040;
      onChanged();
      return internalGetFirewallFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     */
    public com.galrono.kastra.grpc.v1.FirewallOrBuilder getFirewallOrBuilder() {
      if (firewallBuilder_ != null) {
        return firewallBuilder_.getMessageOrBuilder();
      } else {
        return firewall_ == null ?
            com.galrono.kastra.grpc.v1.Firewall.getDefaultInstance() : firewall_;
      }
    }
    /**
     * <code>.kastra.v1.Firewall firewall = 7;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Firewall, com.galrono.kastra.grpc.v1.Firewall.Builder, com.galrono.kastra.grpc.v1.FirewallOrBuilder> 
        internalGetFirewallFieldBuilder() {
      if (firewallBuilder_ == null) {
        // Seeds the new single-field builder with the current value, or the default instance, and
        // then nulls firewall_ so that the builder is the only store from now on.
        firewallBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Firewall, com.galrono.kastra.grpc.v1.Firewall.Builder, com.galrono.kastra.grpc.v1.FirewallOrBuilder>(
                getFirewall(),
                getParentForChildren(),
                isClean());
        firewall_ = null;
      }
      return firewallBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Crowdsec crowdsec_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Crowdsec, com.galrono.kastra.grpc.v1.Crowdsec.Builder, com.galrono.kastra.grpc.v1.CrowdsecOrBuilder> crowdsecBuilder_;
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     * @return Whether the crowdsec field is set.
     */
    public boolean hasCrowdsec() {
      // Builder bit 0x80. The parser sets it for tag 66, and buildPartial0 maps it to message bit
      // 0x2.
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     * @return The crowdsec.
     */
    public com.galrono.kastra.grpc.v1.Crowdsec getCrowdsec() {
      if (crowdsecBuilder_ == null) {
        return crowdsec_ == null ? com.galrono.kastra.grpc.v1.Crowdsec.getDefaultInstance() : crowdsec_;
      } else {
        return crowdsecBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     */
    public Builder setCrowdsec(com.galrono.kastra.grpc.v1.Crowdsec value) {
      if (crowdsecBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        crowdsec_ = value;
      } else {
        crowdsecBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     */
    public Builder setCrowdsec(
        com.galrono.kastra.grpc.v1.Crowdsec.Builder builderForValue) {
      if (crowdsecBuilder_ == null) {
        crowdsec_ = builderForValue.build();
      } else {
        crowdsecBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     */
    public Builder mergeCrowdsec(com.galrono.kastra.grpc.v1.Crowdsec value) {
      // The same three-way merge as mergeFirewall, guarded by bit 0x80: an existing non-default
      // value is merged into, anything else is replaced.
      if (crowdsecBuilder_ == null) {
        if (((bitField0_ & 0x00000080) != 0) &&
          crowdsec_ != null &&
          crowdsec_ != com.galrono.kastra.grpc.v1.Crowdsec.getDefaultInstance()) {
          getCrowdsecBuilder().mergeFrom(value);
        } else {
          crowdsec_ = value;
        }
      } else {
        crowdsecBuilder_.mergeFrom(value);
      }
      if (crowdsec_ != null) {
        bitField0_ |= 0x00000080;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     */
    public Builder clearCrowdsec() {
      // Clearing drops bit 0x80 and disposes the field builder, so getCrowdsec falls back to the
      // default instance.
      bitField0_ = (bitField0_ & ~0x00000080);
      crowdsec_ = null;
      if (crowdsecBuilder_ != null) {
        crowdsecBuilder_.dispose();
        crowdsecBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     */
    public com.galrono.kastra.grpc.v1.Crowdsec.Builder getCrowdsecBuilder() {
      bitField0_ |= 0x00000080;
      onChanged();
      return internalGetCrowdsecFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     */
    public com.galrono.kastra.grpc.v1.CrowdsecOrBuilder getCrowdsecOrBuilder() {
      if (crowdsecBuilder_ != null) {
        return crowdsecBuilder_.getMessageOrBuilder();
      } else {
        return crowdsec_ == null ?
            com.galrono.kastra.grpc.v1.Crowdsec.getDefaultInstance() : crowdsec_;
      }
    }
    /**
     * <code>.kastra.v1.Crowdsec crowdsec = 8;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Crowdsec, com.galrono.kastra.grpc.v1.Crowdsec.Builder, com.galrono.kastra.grpc.v1.CrowdsecOrBuilder> 
        internalGetCrowdsecFieldBuilder() {
      if (crowdsecBuilder_ == null) {
        crowdsecBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Crowdsec, com.galrono.kastra.grpc.v1.Crowdsec.Builder, com.galrono.kastra.grpc.v1.CrowdsecOrBuilder>(
                getCrowdsec(),
                getParentForChildren(),
                isClean());
        crowdsec_ = null;
      }
      return crowdsecBuilder_;
    }

    private java.util.List<com.galrono.kastra.grpc.v1.DnsZone> dnsZones_ =
      java.util.Collections.emptyList();
    private void ensureDnsZonesIsMutable() {
      // Bit 0x100 marks dnsZones_ as a private ArrayList. Without it the list is copied first,
      // since it may be shared with a built message or with the message mergeFrom took it from.
      if (!((bitField0_ & 0x00000100) != 0)) {
        dnsZones_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.DnsZone>(dnsZones_);
        bitField0_ |= 0x00000100;
       }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.DnsZone, com.galrono.kastra.grpc.v1.DnsZone.Builder, com.galrono.kastra.grpc.v1.DnsZoneOrBuilder> dnsZonesBuilder_;

    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.DnsZone> getDnsZonesList() {
      if (dnsZonesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(dnsZones_);
      } else {
        return dnsZonesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public int getDnsZonesCount() {
      if (dnsZonesBuilder_ == null) {
        return dnsZones_.size();
      } else {
        return dnsZonesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public com.galrono.kastra.grpc.v1.DnsZone getDnsZones(int index) {
      if (dnsZonesBuilder_ == null) {
        return dnsZones_.get(index);
      } else {
        return dnsZonesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder setDnsZones(
        int index, com.galrono.kastra.grpc.v1.DnsZone value) {
      if (dnsZonesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDnsZonesIsMutable();
        // Replaces the element at index in the copied list, and an index outside the list throws
        // IndexOutOfBoundsException.
        dnsZones_.set(index, value);
        onChanged();
      } else {
        dnsZonesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder setDnsZones(
        int index, com.galrono.kastra.grpc.v1.DnsZone.Builder builderForValue) {
      if (dnsZonesBuilder_ == null) {
        ensureDnsZonesIsMutable();
        dnsZones_.set(index, builderForValue.build());
        onChanged();
      } else {
        dnsZonesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder addDnsZones(com.galrono.kastra.grpc.v1.DnsZone value) {
      if (dnsZonesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDnsZonesIsMutable();
        dnsZones_.add(value);
        onChanged();
      } else {
        dnsZonesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder addDnsZones(
        int index, com.galrono.kastra.grpc.v1.DnsZone value) {
      if (dnsZonesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDnsZonesIsMutable();
        dnsZones_.add(index, value);
        onChanged();
      } else {
        dnsZonesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder addDnsZones(
        com.galrono.kastra.grpc.v1.DnsZone.Builder builderForValue) {
      if (dnsZonesBuilder_ == null) {
        ensureDnsZonesIsMutable();
        dnsZones_.add(builderForValue.build());
        onChanged();
      } else {
        dnsZonesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder addDnsZones(
        int index, com.galrono.kastra.grpc.v1.DnsZone.Builder builderForValue) {
      if (dnsZonesBuilder_ == null) {
        ensureDnsZonesIsMutable();
        dnsZones_.add(index, builderForValue.build());
        onChanged();
      } else {
        dnsZonesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder addAllDnsZones(
        java.lang.Iterable<? extends com.galrono.kastra.grpc.v1.DnsZone> values) {
      if (dnsZonesBuilder_ == null) {
        ensureDnsZonesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, dnsZones_);
        onChanged();
      } else {
        dnsZonesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder clearDnsZones() {
      if (dnsZonesBuilder_ == null) {
        // Drops ownership together with the contents, so the next add creates a fresh ArrayList
        // instead of touching the shared empty list.
        dnsZones_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
      } else {
        dnsZonesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public Builder removeDnsZones(int index) {
      if (dnsZonesBuilder_ == null) {
        ensureDnsZonesIsMutable();
        dnsZones_.remove(index);
        onChanged();
      } else {
        dnsZonesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public com.galrono.kastra.grpc.v1.DnsZone.Builder getDnsZonesBuilder(
        int index) {
      return internalGetDnsZonesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public com.galrono.kastra.grpc.v1.DnsZoneOrBuilder getDnsZonesOrBuilder(
        int index) {
      if (dnsZonesBuilder_ == null) {
        return dnsZones_.get(index);  } else {
        return dnsZonesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.DnsZoneOrBuilder> 
         getDnsZonesOrBuilderList() {
      if (dnsZonesBuilder_ != null) {
        return dnsZonesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(dnsZones_);
      }
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public com.galrono.kastra.grpc.v1.DnsZone.Builder addDnsZonesBuilder() {
      return internalGetDnsZonesFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.DnsZone.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public com.galrono.kastra.grpc.v1.DnsZone.Builder addDnsZonesBuilder(
        int index) {
      return internalGetDnsZonesFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.DnsZone.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.DnsZone dns_zones = 9;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.DnsZone.Builder> 
         getDnsZonesBuilderList() {
      return internalGetDnsZonesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.DnsZone, com.galrono.kastra.grpc.v1.DnsZone.Builder, com.galrono.kastra.grpc.v1.DnsZoneOrBuilder> 
        internalGetDnsZonesFieldBuilder() {
      if (dnsZonesBuilder_ == null) {
        // Moves the elements and the ownership flag into a new list builder and nulls dnsZones_.
        // From then on every DnsZone accessor takes the builder branch.
        dnsZonesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.DnsZone, com.galrono.kastra.grpc.v1.DnsZone.Builder, com.galrono.kastra.grpc.v1.DnsZoneOrBuilder>(
                dnsZones_,
                ((bitField0_ & 0x00000100) != 0),
                getParentForChildren(),
                isClean());
        dnsZones_ = null;
      }
      return dnsZonesBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Mail mail_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Mail, com.galrono.kastra.grpc.v1.Mail.Builder, com.galrono.kastra.grpc.v1.MailOrBuilder> mailBuilder_;
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     * @return Whether the mail field is set.
     */
    public boolean hasMail() {
      // Builder bit 0x200, set for tag 82 (field 10), and translated to message bit 0x4.
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     * @return The mail.
     */
    public com.galrono.kastra.grpc.v1.Mail getMail() {
      if (mailBuilder_ == null) {
        return mail_ == null ? com.galrono.kastra.grpc.v1.Mail.getDefaultInstance() : mail_;
      } else {
        return mailBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     */
    public Builder setMail(com.galrono.kastra.grpc.v1.Mail value) {
      if (mailBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        mail_ = value;
      } else {
        mailBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     */
    public Builder setMail(
        com.galrono.kastra.grpc.v1.Mail.Builder builderForValue) {
      if (mailBuilder_ == null) {
        mail_ = builderForValue.build();
      } else {
        mailBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     */
    public Builder mergeMail(com.galrono.kastra.grpc.v1.Mail value) {
      if (mailBuilder_ == null) {
        // Merges into an existing non-default Mail; otherwise the incoming value replaces mail_,
        // exactly as for firewall.
        if (((bitField0_ & 0x00000200) != 0) &&
          mail_ != null &&
          mail_ != com.galrono.kastra.grpc.v1.Mail.getDefaultInstance()) {
          getMailBuilder().mergeFrom(value);
        } else {
          mail_ = value;
        }
      } else {
        mailBuilder_.mergeFrom(value);
      }
      if (mail_ != null) {
        bitField0_ |= 0x00000200;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     */
    public Builder clearMail() {
      bitField0_ = (bitField0_ & ~0x00000200);
      mail_ = null;
      if (mailBuilder_ != null) {
        mailBuilder_.dispose();
        mailBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.Mail.Builder getMailBuilder() {
      // Marks the field present first, because the caller edits it through the returned builder
      // without calling a setter.
      bitField0_ |= 0x00000200;
      onChanged();
      return internalGetMailFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.MailOrBuilder getMailOrBuilder() {
      if (mailBuilder_ != null) {
        return mailBuilder_.getMessageOrBuilder();
      } else {
        return mail_ == null ?
            com.galrono.kastra.grpc.v1.Mail.getDefaultInstance() : mail_;
      }
    }
    /**
     * <code>.kastra.v1.Mail mail = 10;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Mail, com.galrono.kastra.grpc.v1.Mail.Builder, com.galrono.kastra.grpc.v1.MailOrBuilder> 
        internalGetMailFieldBuilder() {
      if (mailBuilder_ == null) {
        mailBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Mail, com.galrono.kastra.grpc.v1.Mail.Builder, com.galrono.kastra.grpc.v1.MailOrBuilder>(
                getMail(),
                getParentForChildren(),
                isClean());
        mail_ = null;
      }
      return mailBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Updates updates_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Updates, com.galrono.kastra.grpc.v1.Updates.Builder, com.galrono.kastra.grpc.v1.UpdatesOrBuilder> updatesBuilder_;
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     * @return Whether the updates field is set.
     */
    public boolean hasUpdates() {
      // Builder bit 0x400, set for tag 98 (field 12), and translated to message bit 0x8.
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     * @return The updates.
     */
    public com.galrono.kastra.grpc.v1.Updates getUpdates() {
      if (updatesBuilder_ == null) {
        return updates_ == null ? com.galrono.kastra.grpc.v1.Updates.getDefaultInstance() : updates_;
      } else {
        return updatesBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     */
    public Builder setUpdates(com.galrono.kastra.grpc.v1.Updates value) {
      if (updatesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        updates_ = value;
      } else {
        updatesBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     */
    public Builder setUpdates(
        com.galrono.kastra.grpc.v1.Updates.Builder builderForValue) {
      if (updatesBuilder_ == null) {
        updates_ = builderForValue.build();
      } else {
        updatesBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     */
    public Builder mergeUpdates(com.galrono.kastra.grpc.v1.Updates value) {
      if (updatesBuilder_ == null) {
        // The same merge rule on bit 0x400: field-by-field into an existing value, otherwise plain
        // replacement.
        if (((bitField0_ & 0x00000400) != 0) &&
          updates_ != null &&
          updates_ != com.galrono.kastra.grpc.v1.Updates.getDefaultInstance()) {
          getUpdatesBuilder().mergeFrom(value);
        } else {
          updates_ = value;
        }
      } else {
        updatesBuilder_.mergeFrom(value);
      }
      if (updates_ != null) {
        bitField0_ |= 0x00000400;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     */
    public Builder clearUpdates() {
      bitField0_ = (bitField0_ & ~0x00000400);
      updates_ = null;
      if (updatesBuilder_ != null) {
        updatesBuilder_.dispose();
        updatesBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     */
    public com.galrono.kastra.grpc.v1.Updates.Builder getUpdatesBuilder() {
      bitField0_ |= 0x00000400;
      onChanged();
      return internalGetUpdatesFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     */
    public com.galrono.kastra.grpc.v1.UpdatesOrBuilder getUpdatesOrBuilder() {
      if (updatesBuilder_ != null) {
        return updatesBuilder_.getMessageOrBuilder();
      } else {
        return updates_ == null ?
            com.galrono.kastra.grpc.v1.Updates.getDefaultInstance() : updates_;
      }
    }
    /**
     * <code>.kastra.v1.Updates updates = 12;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Updates, com.galrono.kastra.grpc.v1.Updates.Builder, com.galrono.kastra.grpc.v1.UpdatesOrBuilder> 
        internalGetUpdatesFieldBuilder() {
      if (updatesBuilder_ == null) {
        updatesBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Updates, com.galrono.kastra.grpc.v1.Updates.Builder, com.galrono.kastra.grpc.v1.UpdatesOrBuilder>(
                getUpdates(),
                getParentForChildren(),
                isClean());
        updates_ = null;
      }
      return updatesBuilder_;
    }

    private com.galrono.kastra.grpc.v1.SelfUpdate selfUpdate_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.SelfUpdate, com.galrono.kastra.grpc.v1.SelfUpdate.Builder, com.galrono.kastra.grpc.v1.SelfUpdateOrBuilder> selfUpdateBuilder_;
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     * @return Whether the selfUpdate field is set.
     */
    public boolean hasSelfUpdate() {
      // Builder bit 0x800, set for tag 106 (field 13), and translated to message bit 0x10.
      return ((bitField0_ & 0x00000800) != 0);
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     * @return The selfUpdate.
     */
    public com.galrono.kastra.grpc.v1.SelfUpdate getSelfUpdate() {
      if (selfUpdateBuilder_ == null) {
        return selfUpdate_ == null ? com.galrono.kastra.grpc.v1.SelfUpdate.getDefaultInstance() : selfUpdate_;
      } else {
        return selfUpdateBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     */
    public Builder setSelfUpdate(com.galrono.kastra.grpc.v1.SelfUpdate value) {
      if (selfUpdateBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        selfUpdate_ = value;
      } else {
        selfUpdateBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     */
    public Builder setSelfUpdate(
        com.galrono.kastra.grpc.v1.SelfUpdate.Builder builderForValue) {
      if (selfUpdateBuilder_ == null) {
        selfUpdate_ = builderForValue.build();
      } else {
        selfUpdateBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     */
    public Builder mergeSelfUpdate(com.galrono.kastra.grpc.v1.SelfUpdate value) {
      if (selfUpdateBuilder_ == null) {
        // The same merge rule on bit 0x800. A default-instance value counts as empty and is simply
        // replaced.
        if (((bitField0_ & 0x00000800) != 0) &&
          selfUpdate_ != null &&
          selfUpdate_ != com.galrono.kastra.grpc.v1.SelfUpdate.getDefaultInstance()) {
          getSelfUpdateBuilder().mergeFrom(value);
        } else {
          selfUpdate_ = value;
        }
      } else {
        selfUpdateBuilder_.mergeFrom(value);
      }
      if (selfUpdate_ != null) {
        bitField0_ |= 0x00000800;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     */
    public Builder clearSelfUpdate() {
      bitField0_ = (bitField0_ & ~0x00000800);
      selfUpdate_ = null;
      if (selfUpdateBuilder_ != null) {
        selfUpdateBuilder_.dispose();
        selfUpdateBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     */
    public com.galrono.kastra.grpc.v1.SelfUpdate.Builder getSelfUpdateBuilder() {
      bitField0_ |= 0x00000800;
      onChanged();
      return internalGetSelfUpdateFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     */
    public com.galrono.kastra.grpc.v1.SelfUpdateOrBuilder getSelfUpdateOrBuilder() {
      if (selfUpdateBuilder_ != null) {
        return selfUpdateBuilder_.getMessageOrBuilder();
      } else {
        return selfUpdate_ == null ?
            com.galrono.kastra.grpc.v1.SelfUpdate.getDefaultInstance() : selfUpdate_;
      }
    }
    /**
     * <code>.kastra.v1.SelfUpdate self_update = 13;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.SelfUpdate, com.galrono.kastra.grpc.v1.SelfUpdate.Builder, com.galrono.kastra.grpc.v1.SelfUpdateOrBuilder> 
        internalGetSelfUpdateFieldBuilder() {
      if (selfUpdateBuilder_ == null) {
        selfUpdateBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.SelfUpdate, com.galrono.kastra.grpc.v1.SelfUpdate.Builder, com.galrono.kastra.grpc.v1.SelfUpdateOrBuilder>(
                getSelfUpdate(),
                getParentForChildren(),
                isClean());
        selfUpdate_ = null;
      }
      return selfUpdateBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Antivirus antivirus_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Antivirus, com.galrono.kastra.grpc.v1.Antivirus.Builder, com.galrono.kastra.grpc.v1.AntivirusOrBuilder> antivirusBuilder_;
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     * @return Whether the antivirus field is set.
     */
    public boolean hasAntivirus() {
      // Builder bit 0x1000, set for tag 114 (field 14), and translated to message bit 0x20.
      return ((bitField0_ & 0x00001000) != 0);
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     * @return The antivirus.
     */
    public com.galrono.kastra.grpc.v1.Antivirus getAntivirus() {
      if (antivirusBuilder_ == null) {
        return antivirus_ == null ? com.galrono.kastra.grpc.v1.Antivirus.getDefaultInstance() : antivirus_;
      } else {
        return antivirusBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     */
    public Builder setAntivirus(com.galrono.kastra.grpc.v1.Antivirus value) {
      if (antivirusBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        antivirus_ = value;
      } else {
        antivirusBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     */
    public Builder setAntivirus(
        com.galrono.kastra.grpc.v1.Antivirus.Builder builderForValue) {
      if (antivirusBuilder_ == null) {
        antivirus_ = builderForValue.build();
      } else {
        antivirusBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     */
    public Builder mergeAntivirus(com.galrono.kastra.grpc.v1.Antivirus value) {
      if (antivirusBuilder_ == null) {
        // The same merge rule on bit 0x1000 as the other sub-messages.
        if (((bitField0_ & 0x00001000) != 0) &&
          antivirus_ != null &&
          antivirus_ != com.galrono.kastra.grpc.v1.Antivirus.getDefaultInstance()) {
          getAntivirusBuilder().mergeFrom(value);
        } else {
          antivirus_ = value;
        }
      } else {
        antivirusBuilder_.mergeFrom(value);
      }
      if (antivirus_ != null) {
        bitField0_ |= 0x00001000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     */
    public Builder clearAntivirus() {
      bitField0_ = (bitField0_ & ~0x00001000);
      antivirus_ = null;
      if (antivirusBuilder_ != null) {
        antivirusBuilder_.dispose();
        antivirusBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     */
    public com.galrono.kastra.grpc.v1.Antivirus.Builder getAntivirusBuilder() {
      bitField0_ |= 0x00001000;
      onChanged();
      return internalGetAntivirusFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     */
    public com.galrono.kastra.grpc.v1.AntivirusOrBuilder getAntivirusOrBuilder() {
      if (antivirusBuilder_ != null) {
        return antivirusBuilder_.getMessageOrBuilder();
      } else {
        return antivirus_ == null ?
            com.galrono.kastra.grpc.v1.Antivirus.getDefaultInstance() : antivirus_;
      }
    }
    /**
     * <code>.kastra.v1.Antivirus antivirus = 14;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Antivirus, com.galrono.kastra.grpc.v1.Antivirus.Builder, com.galrono.kastra.grpc.v1.AntivirusOrBuilder> 
        internalGetAntivirusFieldBuilder() {
      if (antivirusBuilder_ == null) {
        antivirusBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Antivirus, com.galrono.kastra.grpc.v1.Antivirus.Builder, com.galrono.kastra.grpc.v1.AntivirusOrBuilder>(
                getAntivirus(),
                getParentForChildren(),
                isClean());
        antivirus_ = null;
      }
      return antivirusBuilder_;
    }

    private com.galrono.kastra.grpc.v1.AppArmor apparmor_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.AppArmor, com.galrono.kastra.grpc.v1.AppArmor.Builder, com.galrono.kastra.grpc.v1.AppArmorOrBuilder> apparmorBuilder_;
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     * @return Whether the apparmor field is set.
     */
    public boolean hasApparmor() {
      // Builder bit 0x2000, set for tag 122 (field 15), and translated to message bit 0x40.
      return ((bitField0_ & 0x00002000) != 0);
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     * @return The apparmor.
     */
    public com.galrono.kastra.grpc.v1.AppArmor getApparmor() {
      if (apparmorBuilder_ == null) {
        return apparmor_ == null ? com.galrono.kastra.grpc.v1.AppArmor.getDefaultInstance() : apparmor_;
      } else {
        return apparmorBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     */
    public Builder setApparmor(com.galrono.kastra.grpc.v1.AppArmor value) {
      if (apparmorBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        apparmor_ = value;
      } else {
        apparmorBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     */
    public Builder setApparmor(
        com.galrono.kastra.grpc.v1.AppArmor.Builder builderForValue) {
      if (apparmorBuilder_ == null) {
        apparmor_ = builderForValue.build();
      } else {
        apparmorBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     */
    public Builder mergeApparmor(com.galrono.kastra.grpc.v1.AppArmor value) {
      if (apparmorBuilder_ == null) {
        // The same merge rule on bit 0x2000.
        if (((bitField0_ & 0x00002000) != 0) &&
          apparmor_ != null &&
          apparmor_ != com.galrono.kastra.grpc.v1.AppArmor.getDefaultInstance()) {
          getApparmorBuilder().mergeFrom(value);
        } else {
          apparmor_ = value;
        }
      } else {
        apparmorBuilder_.mergeFrom(value);
      }
      if (apparmor_ != null) {
        bitField0_ |= 0x00002000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     */
    public Builder clearApparmor() {
      bitField0_ = (bitField0_ & ~0x00002000);
      apparmor_ = null;
      if (apparmorBuilder_ != null) {
        apparmorBuilder_.dispose();
        apparmorBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     */
    public com.galrono.kastra.grpc.v1.AppArmor.Builder getApparmorBuilder() {
      bitField0_ |= 0x00002000;
      onChanged();
      return internalGetApparmorFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     */
    public com.galrono.kastra.grpc.v1.AppArmorOrBuilder getApparmorOrBuilder() {
      if (apparmorBuilder_ != null) {
        return apparmorBuilder_.getMessageOrBuilder();
      } else {
        return apparmor_ == null ?
            com.galrono.kastra.grpc.v1.AppArmor.getDefaultInstance() : apparmor_;
      }
    }
    /**
     * <code>.kastra.v1.AppArmor apparmor = 15;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.AppArmor, com.galrono.kastra.grpc.v1.AppArmor.Builder, com.galrono.kastra.grpc.v1.AppArmorOrBuilder> 
        internalGetApparmorFieldBuilder() {
      if (apparmorBuilder_ == null) {
        apparmorBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.AppArmor, com.galrono.kastra.grpc.v1.AppArmor.Builder, com.galrono.kastra.grpc.v1.AppArmorOrBuilder>(
                getApparmor(),
                getParentForChildren(),
                isClean());
        apparmor_ = null;
      }
      return apparmorBuilder_;
    }

    private com.galrono.kastra.grpc.v1.StorageTarget storage_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.StorageTarget, com.galrono.kastra.grpc.v1.StorageTarget.Builder, com.galrono.kastra.grpc.v1.StorageTargetOrBuilder> storageBuilder_;
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     * @return Whether the storage field is set.
     */
    public boolean hasStorage() {
      // Builder bit 0x4000, set for tag 90 (field 11), and translated to message bit 0x80. Its
      // position follows declaration order, not the field number.
      return ((bitField0_ & 0x00004000) != 0);
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     * @return The storage.
     */
    public com.galrono.kastra.grpc.v1.StorageTarget getStorage() {
      if (storageBuilder_ == null) {
        return storage_ == null ? com.galrono.kastra.grpc.v1.StorageTarget.getDefaultInstance() : storage_;
      } else {
        return storageBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     */
    public Builder setStorage(com.galrono.kastra.grpc.v1.StorageTarget value) {
      if (storageBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        storage_ = value;
      } else {
        storageBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00004000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     */
    public Builder setStorage(
        com.galrono.kastra.grpc.v1.StorageTarget.Builder builderForValue) {
      if (storageBuilder_ == null) {
        storage_ = builderForValue.build();
      } else {
        storageBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00004000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     */
    public Builder mergeStorage(com.galrono.kastra.grpc.v1.StorageTarget value) {
      if (storageBuilder_ == null) {
        // The same merge rule on bit 0x4000.
        if (((bitField0_ & 0x00004000) != 0) &&
          storage_ != null &&
          storage_ != com.galrono.kastra.grpc.v1.StorageTarget.getDefaultInstance()) {
          getStorageBuilder().mergeFrom(value);
        } else {
          storage_ = value;
        }
      } else {
        storageBuilder_.mergeFrom(value);
      }
      if (storage_ != null) {
        bitField0_ |= 0x00004000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     */
    public Builder clearStorage() {
      bitField0_ = (bitField0_ & ~0x00004000);
      storage_ = null;
      if (storageBuilder_ != null) {
        storageBuilder_.dispose();
        storageBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     */
    public com.galrono.kastra.grpc.v1.StorageTarget.Builder getStorageBuilder() {
      bitField0_ |= 0x00004000;
      onChanged();
      return internalGetStorageFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     */
    public com.galrono.kastra.grpc.v1.StorageTargetOrBuilder getStorageOrBuilder() {
      if (storageBuilder_ != null) {
        return storageBuilder_.getMessageOrBuilder();
      } else {
        return storage_ == null ?
            com.galrono.kastra.grpc.v1.StorageTarget.getDefaultInstance() : storage_;
      }
    }
    /**
     * <code>.kastra.v1.StorageTarget storage = 11;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.StorageTarget, com.galrono.kastra.grpc.v1.StorageTarget.Builder, com.galrono.kastra.grpc.v1.StorageTargetOrBuilder> 
        internalGetStorageFieldBuilder() {
      if (storageBuilder_ == null) {
        storageBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.StorageTarget, com.galrono.kastra.grpc.v1.StorageTarget.Builder, com.galrono.kastra.grpc.v1.StorageTargetOrBuilder>(
                getStorage(),
                getParentForChildren(),
                isClean());
        storage_ = null;
      }
      return storageBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Ftp ftp_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Ftp, com.galrono.kastra.grpc.v1.Ftp.Builder, com.galrono.kastra.grpc.v1.FtpOrBuilder> ftpBuilder_;
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     * @return Whether the ftp field is set.
     */
    public boolean hasFtp() {
      // Builder bit 0x8000, set for tag 130 (field 16, a two-byte tag), and translated to message
      // bit 0x100.
      return ((bitField0_ & 0x00008000) != 0);
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     * @return The ftp.
     */
    public com.galrono.kastra.grpc.v1.Ftp getFtp() {
      if (ftpBuilder_ == null) {
        return ftp_ == null ? com.galrono.kastra.grpc.v1.Ftp.getDefaultInstance() : ftp_;
      } else {
        return ftpBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     */
    public Builder setFtp(com.galrono.kastra.grpc.v1.Ftp value) {
      if (ftpBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ftp_ = value;
      } else {
        ftpBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00008000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     */
    public Builder setFtp(
        com.galrono.kastra.grpc.v1.Ftp.Builder builderForValue) {
      if (ftpBuilder_ == null) {
        ftp_ = builderForValue.build();
      } else {
        ftpBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00008000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     */
    public Builder mergeFtp(com.galrono.kastra.grpc.v1.Ftp value) {
      if (ftpBuilder_ == null) {
        // The same merge rule on bit 0x8000.
        if (((bitField0_ & 0x00008000) != 0) &&
          ftp_ != null &&
          ftp_ != com.galrono.kastra.grpc.v1.Ftp.getDefaultInstance()) {
          getFtpBuilder().mergeFrom(value);
        } else {
          ftp_ = value;
        }
      } else {
        ftpBuilder_.mergeFrom(value);
      }
      if (ftp_ != null) {
        bitField0_ |= 0x00008000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     */
    public Builder clearFtp() {
      bitField0_ = (bitField0_ & ~0x00008000);
      ftp_ = null;
      if (ftpBuilder_ != null) {
        ftpBuilder_.dispose();
        ftpBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     */
    public com.galrono.kastra.grpc.v1.Ftp.Builder getFtpBuilder() {
      bitField0_ |= 0x00008000;
      onChanged();
      return internalGetFtpFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     */
    public com.galrono.kastra.grpc.v1.FtpOrBuilder getFtpOrBuilder() {
      if (ftpBuilder_ != null) {
        return ftpBuilder_.getMessageOrBuilder();
      } else {
        return ftp_ == null ?
            com.galrono.kastra.grpc.v1.Ftp.getDefaultInstance() : ftp_;
      }
    }
    /**
     * <code>.kastra.v1.Ftp ftp = 16;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Ftp, com.galrono.kastra.grpc.v1.Ftp.Builder, com.galrono.kastra.grpc.v1.FtpOrBuilder> 
        internalGetFtpFieldBuilder() {
      if (ftpBuilder_ == null) {
        ftpBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Ftp, com.galrono.kastra.grpc.v1.Ftp.Builder, com.galrono.kastra.grpc.v1.FtpOrBuilder>(
                getFtp(),
                getParentForChildren(),
                isClean());
        ftp_ = null;
      }
      return ftpBuilder_;
    }

    private com.google.protobuf.LazyStringArrayList apacheModules_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    private void ensureApacheModulesIsMutable() {
      // The same copy-on-write as roles: a frozen or shared list is copied before the first edit,
      // and bit 0x10000 is set so buildPartial0 hands the list over.
      if (!apacheModules_.isModifiable()) {
        apacheModules_ = new com.google.protobuf.LazyStringArrayList(apacheModules_);
      }
      bitField0_ |= 0x00010000;
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @return A list containing the apacheModules.
     */
    public com.google.protobuf.ProtocolStringList
        getApacheModulesList() {
      // Freezes the list before returning it, so the returned list stays unchanged when the
      // builder is edited later.
      apacheModules_.makeImmutable();
      return apacheModules_;
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @return The count of apacheModules.
     */
    public int getApacheModulesCount() {
      return apacheModules_.size();
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @param index The index of the element to return.
     * @return The apacheModules at the given index.
     */
    public java.lang.String getApacheModules(int index) {
      return apacheModules_.get(index);
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @param index The index of the value to return.
     * @return The bytes of the apacheModules at the given index.
     */
    public com.google.protobuf.ByteString
        getApacheModulesBytes(int index) {
      return apacheModules_.getByteString(index);
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @param index The index to set the value at.
     * @param value The apacheModules to set.
     * @return This builder for chaining.
     */
    public Builder setApacheModules(
        int index, java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureApacheModulesIsMutable();
      apacheModules_.set(index, value);
      bitField0_ |= 0x00010000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @param value The apacheModules to add.
     * @return This builder for chaining.
     */
    public Builder addApacheModules(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureApacheModulesIsMutable();
      apacheModules_.add(value);
      bitField0_ |= 0x00010000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @param values The apacheModules to add.
     * @return This builder for chaining.
     */
    public Builder addAllApacheModules(
        java.lang.Iterable<java.lang.String> values) {
      ensureApacheModulesIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(values, apacheModules_);
      bitField0_ |= 0x00010000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @return This builder for chaining.
     */
    public Builder clearApacheModules() {
      // Replaced rather than cleared in place, because a built message may share the current list.
      apacheModules_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00010000);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string apache_modules = 17;</code>
     * @param value The bytes of the apacheModules to add.
     * @return This builder for chaining.
     */
    public Builder addApacheModulesBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureApacheModulesIsMutable();
      apacheModules_.add(value);
      bitField0_ |= 0x00010000;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringArrayList dnsListen_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    private void ensureDnsListenIsMutable() {
      // Copy-on-write for dnsListen_, using bit 0x20000.
      if (!dnsListen_.isModifiable()) {
        dnsListen_ = new com.google.protobuf.LazyStringArrayList(dnsListen_);
      }
      bitField0_ |= 0x00020000;
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @return A list containing the dnsListen.
     */
    public com.google.protobuf.ProtocolStringList
        getDnsListenList() {
      // Returns a frozen snapshot, like getRolesList; the next edit copies first.
      dnsListen_.makeImmutable();
      return dnsListen_;
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @return The count of dnsListen.
     */
    public int getDnsListenCount() {
      return dnsListen_.size();
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @param index The index of the element to return.
     * @return The dnsListen at the given index.
     */
    public java.lang.String getDnsListen(int index) {
      return dnsListen_.get(index);
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @param index The index of the value to return.
     * @return The bytes of the dnsListen at the given index.
     */
    public com.google.protobuf.ByteString
        getDnsListenBytes(int index) {
      return dnsListen_.getByteString(index);
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @param index The index to set the value at.
     * @param value The dnsListen to set.
     * @return This builder for chaining.
     */
    public Builder setDnsListen(
        int index, java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureDnsListenIsMutable();
      dnsListen_.set(index, value);
      bitField0_ |= 0x00020000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @param value The dnsListen to add.
     * @return This builder for chaining.
     */
    public Builder addDnsListen(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureDnsListenIsMutable();
      dnsListen_.add(value);
      bitField0_ |= 0x00020000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @param values The dnsListen to add.
     * @return This builder for chaining.
     */
    public Builder addAllDnsListen(
        java.lang.Iterable<java.lang.String> values) {
      ensureDnsListenIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(values, dnsListen_);
      bitField0_ |= 0x00020000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @return This builder for chaining.
     */
    public Builder clearDnsListen() {
      dnsListen_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00020000);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_listen = 18;</code>
     * @param value The bytes of the dnsListen to add.
     * @return This builder for chaining.
     */
    public Builder addDnsListenBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureDnsListenIsMutable();
      dnsListen_.add(value);
      bitField0_ |= 0x00020000;
      onChanged();
      return this;
    }

    private com.galrono.kastra.grpc.v1.Protokolle protokolle_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Protokolle, com.galrono.kastra.grpc.v1.Protokolle.Builder, com.galrono.kastra.grpc.v1.ProtokolleOrBuilder> protokolleBuilder_;
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     * @return Whether the protokolle field is set.
     */
    public boolean hasProtokolle() {
      // Builder bit 0x40000, set for tag 154 (field 19), and translated to message bit 0x200.
      return ((bitField0_ & 0x00040000) != 0);
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     * @return The protokolle.
     */
    public com.galrono.kastra.grpc.v1.Protokolle getProtokolle() {
      if (protokolleBuilder_ == null) {
        return protokolle_ == null ? com.galrono.kastra.grpc.v1.Protokolle.getDefaultInstance() : protokolle_;
      } else {
        return protokolleBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     */
    public Builder setProtokolle(com.galrono.kastra.grpc.v1.Protokolle value) {
      if (protokolleBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        protokolle_ = value;
      } else {
        protokolleBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00040000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     */
    public Builder setProtokolle(
        com.galrono.kastra.grpc.v1.Protokolle.Builder builderForValue) {
      if (protokolleBuilder_ == null) {
        protokolle_ = builderForValue.build();
      } else {
        protokolleBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00040000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     */
    public Builder mergeProtokolle(com.galrono.kastra.grpc.v1.Protokolle value) {
      if (protokolleBuilder_ == null) {
        // The same merge rule on bit 0x40000.
        if (((bitField0_ & 0x00040000) != 0) &&
          protokolle_ != null &&
          protokolle_ != com.galrono.kastra.grpc.v1.Protokolle.getDefaultInstance()) {
          getProtokolleBuilder().mergeFrom(value);
        } else {
          protokolle_ = value;
        }
      } else {
        protokolleBuilder_.mergeFrom(value);
      }
      if (protokolle_ != null) {
        bitField0_ |= 0x00040000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     */
    public Builder clearProtokolle() {
      bitField0_ = (bitField0_ & ~0x00040000);
      protokolle_ = null;
      if (protokolleBuilder_ != null) {
        protokolleBuilder_.dispose();
        protokolleBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     */
    public com.galrono.kastra.grpc.v1.Protokolle.Builder getProtokolleBuilder() {
      bitField0_ |= 0x00040000;
      onChanged();
      return internalGetProtokolleFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     */
    public com.galrono.kastra.grpc.v1.ProtokolleOrBuilder getProtokolleOrBuilder() {
      if (protokolleBuilder_ != null) {
        return protokolleBuilder_.getMessageOrBuilder();
      } else {
        return protokolle_ == null ?
            com.galrono.kastra.grpc.v1.Protokolle.getDefaultInstance() : protokolle_;
      }
    }
    /**
     * <code>.kastra.v1.Protokolle protokolle = 19;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Protokolle, com.galrono.kastra.grpc.v1.Protokolle.Builder, com.galrono.kastra.grpc.v1.ProtokolleOrBuilder> 
        internalGetProtokolleFieldBuilder() {
      if (protokolleBuilder_ == null) {
        protokolleBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Protokolle, com.galrono.kastra.grpc.v1.Protokolle.Builder, com.galrono.kastra.grpc.v1.ProtokolleOrBuilder>(
                getProtokolle(),
                getParentForChildren(),
                isClean());
        protokolle_ = null;
      }
      return protokolleBuilder_;
    }

    private com.google.protobuf.LazyStringArrayList dnsSecondaries_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    private void ensureDnsSecondariesIsMutable() {
      // Copy-on-write for dnsSecondaries_, using bit 0x80000.
      if (!dnsSecondaries_.isModifiable()) {
        dnsSecondaries_ = new com.google.protobuf.LazyStringArrayList(dnsSecondaries_);
      }
      bitField0_ |= 0x00080000;
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @return A list containing the dnsSecondaries.
     */
    public com.google.protobuf.ProtocolStringList
        getDnsSecondariesList() {
      // Freezes the list before returning it, so the builder's next edit works on a copy.
      dnsSecondaries_.makeImmutable();
      return dnsSecondaries_;
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @return The count of dnsSecondaries.
     */
    public int getDnsSecondariesCount() {
      return dnsSecondaries_.size();
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @param index The index of the element to return.
     * @return The dnsSecondaries at the given index.
     */
    public java.lang.String getDnsSecondaries(int index) {
      return dnsSecondaries_.get(index);
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @param index The index of the value to return.
     * @return The bytes of the dnsSecondaries at the given index.
     */
    public com.google.protobuf.ByteString
        getDnsSecondariesBytes(int index) {
      return dnsSecondaries_.getByteString(index);
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @param index The index to set the value at.
     * @param value The dnsSecondaries to set.
     * @return This builder for chaining.
     */
    public Builder setDnsSecondaries(
        int index, java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureDnsSecondariesIsMutable();
      dnsSecondaries_.set(index, value);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @param value The dnsSecondaries to add.
     * @return This builder for chaining.
     */
    public Builder addDnsSecondaries(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureDnsSecondariesIsMutable();
      dnsSecondaries_.add(value);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @param values The dnsSecondaries to add.
     * @return This builder for chaining.
     */
    public Builder addAllDnsSecondaries(
        java.lang.Iterable<java.lang.String> values) {
      ensureDnsSecondariesIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(values, dnsSecondaries_);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @return This builder for chaining.
     */
    public Builder clearDnsSecondaries() {
      dnsSecondaries_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00080000);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string dns_secondaries = 20;</code>
     * @param value The bytes of the dnsSecondaries to add.
     * @return This builder for chaining.
     */
    public Builder addDnsSecondariesBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureDnsSecondariesIsMutable();
      dnsSecondaries_.add(value);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }

    private java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> defaultErrorPages_ =
      java.util.Collections.emptyList();
    private void ensureDefaultErrorPagesIsMutable() {
      // Bit 0x100000 marks defaultErrorPages_ as a private ArrayList; without it the list is
      // copied before any edit.
      if (!((bitField0_ & 0x00100000) != 0)) {
        defaultErrorPages_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.ErrorPage>(defaultErrorPages_);
        bitField0_ |= 0x00100000;
       }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.ErrorPage, com.galrono.kastra.grpc.v1.ErrorPage.Builder, com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> defaultErrorPagesBuilder_;

    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> getDefaultErrorPagesList() {
      if (defaultErrorPagesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(defaultErrorPages_);
      } else {
        return defaultErrorPagesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public int getDefaultErrorPagesCount() {
      if (defaultErrorPagesBuilder_ == null) {
        return defaultErrorPages_.size();
      } else {
        return defaultErrorPagesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage getDefaultErrorPages(int index) {
      if (defaultErrorPagesBuilder_ == null) {
        return defaultErrorPages_.get(index);
      } else {
        return defaultErrorPagesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder setDefaultErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage value) {
      if (defaultErrorPagesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDefaultErrorPagesIsMutable();
        defaultErrorPages_.set(index, value);
        onChanged();
      } else {
        defaultErrorPagesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder setDefaultErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage.Builder builderForValue) {
      if (defaultErrorPagesBuilder_ == null) {
        ensureDefaultErrorPagesIsMutable();
        defaultErrorPages_.set(index, builderForValue.build());
        onChanged();
      } else {
        defaultErrorPagesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder addDefaultErrorPages(com.galrono.kastra.grpc.v1.ErrorPage value) {
      if (defaultErrorPagesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDefaultErrorPagesIsMutable();
        defaultErrorPages_.add(value);
        onChanged();
      } else {
        defaultErrorPagesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder addDefaultErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage value) {
      if (defaultErrorPagesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDefaultErrorPagesIsMutable();
        defaultErrorPages_.add(index, value);
        onChanged();
      } else {
        defaultErrorPagesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder addDefaultErrorPages(
        com.galrono.kastra.grpc.v1.ErrorPage.Builder builderForValue) {
      if (defaultErrorPagesBuilder_ == null) {
        ensureDefaultErrorPagesIsMutable();
        defaultErrorPages_.add(builderForValue.build());
        onChanged();
      } else {
        defaultErrorPagesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder addDefaultErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage.Builder builderForValue) {
      if (defaultErrorPagesBuilder_ == null) {
        ensureDefaultErrorPagesIsMutable();
        defaultErrorPages_.add(index, builderForValue.build());
        onChanged();
      } else {
        defaultErrorPagesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder addAllDefaultErrorPages(
        java.lang.Iterable<? extends com.galrono.kastra.grpc.v1.ErrorPage> values) {
      if (defaultErrorPagesBuilder_ == null) {
        ensureDefaultErrorPagesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, defaultErrorPages_);
        onChanged();
      } else {
        defaultErrorPagesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder clearDefaultErrorPages() {
      if (defaultErrorPagesBuilder_ == null) {
        // Drops ownership along with the contents, so a later add starts from a fresh list.
        defaultErrorPages_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00100000);
        onChanged();
      } else {
        defaultErrorPagesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public Builder removeDefaultErrorPages(int index) {
      if (defaultErrorPagesBuilder_ == null) {
        ensureDefaultErrorPagesIsMutable();
        defaultErrorPages_.remove(index);
        onChanged();
      } else {
        defaultErrorPagesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage.Builder getDefaultErrorPagesBuilder(
        int index) {
      return internalGetDefaultErrorPagesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPageOrBuilder getDefaultErrorPagesOrBuilder(
        int index) {
      if (defaultErrorPagesBuilder_ == null) {
        return defaultErrorPages_.get(index);  } else {
        return defaultErrorPagesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> 
         getDefaultErrorPagesOrBuilderList() {
      if (defaultErrorPagesBuilder_ != null) {
        return defaultErrorPagesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(defaultErrorPages_);
      }
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage.Builder addDefaultErrorPagesBuilder() {
      return internalGetDefaultErrorPagesFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.ErrorPage.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage.Builder addDefaultErrorPagesBuilder(
        int index) {
      return internalGetDefaultErrorPagesFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.ErrorPage.getDefaultInstance());
    }
    /**
     * <code>repeated .kastra.v1.ErrorPage default_error_pages = 21;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.ErrorPage.Builder> 
         getDefaultErrorPagesBuilderList() {
      return internalGetDefaultErrorPagesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.ErrorPage, com.galrono.kastra.grpc.v1.ErrorPage.Builder, com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> 
        internalGetDefaultErrorPagesFieldBuilder() {
      if (defaultErrorPagesBuilder_ == null) {
        // Moves the elements and the ownership flag into a new list builder and nulls the plain
        // list.
        defaultErrorPagesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.ErrorPage, com.galrono.kastra.grpc.v1.ErrorPage.Builder, com.galrono.kastra.grpc.v1.ErrorPageOrBuilder>(
                defaultErrorPages_,
                ((bitField0_ & 0x00100000) != 0),
                getParentForChildren(),
                isClean());
        defaultErrorPages_ = null;
      }
      return defaultErrorPagesBuilder_;
    }

    private com.galrono.kastra.grpc.v1.PhpAllgemein phpAllgemein_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.PhpAllgemein, com.galrono.kastra.grpc.v1.PhpAllgemein.Builder, com.galrono.kastra.grpc.v1.PhpAllgemeinOrBuilder> phpAllgemeinBuilder_;
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     * @return Whether the phpAllgemein field is set.
     */
    public boolean hasPhpAllgemein() {
      // Builder bit 0x200000, set for tag 178 (field 22), and translated to message bit 0x400.
      return ((bitField0_ & 0x00200000) != 0);
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     * @return The phpAllgemein.
     */
    public com.galrono.kastra.grpc.v1.PhpAllgemein getPhpAllgemein() {
      if (phpAllgemeinBuilder_ == null) {
        return phpAllgemein_ == null ? com.galrono.kastra.grpc.v1.PhpAllgemein.getDefaultInstance() : phpAllgemein_;
      } else {
        return phpAllgemeinBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     */
    public Builder setPhpAllgemein(com.galrono.kastra.grpc.v1.PhpAllgemein value) {
      if (phpAllgemeinBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        phpAllgemein_ = value;
      } else {
        phpAllgemeinBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00200000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     */
    public Builder setPhpAllgemein(
        com.galrono.kastra.grpc.v1.PhpAllgemein.Builder builderForValue) {
      if (phpAllgemeinBuilder_ == null) {
        phpAllgemein_ = builderForValue.build();
      } else {
        phpAllgemeinBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00200000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     */
    public Builder mergePhpAllgemein(com.galrono.kastra.grpc.v1.PhpAllgemein value) {
      if (phpAllgemeinBuilder_ == null) {
        // The same merge rule on bit 0x200000.
        if (((bitField0_ & 0x00200000) != 0) &&
          phpAllgemein_ != null &&
          phpAllgemein_ != com.galrono.kastra.grpc.v1.PhpAllgemein.getDefaultInstance()) {
          getPhpAllgemeinBuilder().mergeFrom(value);
        } else {
          phpAllgemein_ = value;
        }
      } else {
        phpAllgemeinBuilder_.mergeFrom(value);
      }
      if (phpAllgemein_ != null) {
        bitField0_ |= 0x00200000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     */
    public Builder clearPhpAllgemein() {
      bitField0_ = (bitField0_ & ~0x00200000);
      phpAllgemein_ = null;
      if (phpAllgemeinBuilder_ != null) {
        phpAllgemeinBuilder_.dispose();
        phpAllgemeinBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     */
    public com.galrono.kastra.grpc.v1.PhpAllgemein.Builder getPhpAllgemeinBuilder() {
      bitField0_ |= 0x00200000;
      onChanged();
      return internalGetPhpAllgemeinFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     */
    public com.galrono.kastra.grpc.v1.PhpAllgemeinOrBuilder getPhpAllgemeinOrBuilder() {
      if (phpAllgemeinBuilder_ != null) {
        return phpAllgemeinBuilder_.getMessageOrBuilder();
      } else {
        return phpAllgemein_ == null ?
            com.galrono.kastra.grpc.v1.PhpAllgemein.getDefaultInstance() : phpAllgemein_;
      }
    }
    /**
     * <code>.kastra.v1.PhpAllgemein php_allgemein = 22;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.PhpAllgemein, com.galrono.kastra.grpc.v1.PhpAllgemein.Builder, com.galrono.kastra.grpc.v1.PhpAllgemeinOrBuilder> 
        internalGetPhpAllgemeinFieldBuilder() {
      if (phpAllgemeinBuilder_ == null) {
        phpAllgemeinBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.PhpAllgemein, com.galrono.kastra.grpc.v1.PhpAllgemein.Builder, com.galrono.kastra.grpc.v1.PhpAllgemeinOrBuilder>(
                getPhpAllgemein(),
                getParentForChildren(),
                isClean());
        phpAllgemein_ = null;
      }
      return phpAllgemeinBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Wildfly wildfly_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Wildfly, com.galrono.kastra.grpc.v1.Wildfly.Builder, com.galrono.kastra.grpc.v1.WildflyOrBuilder> wildflyBuilder_;
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     * @return Whether the wildfly field is set.
     */
    public boolean hasWildfly() {
      // Builder bit 0x400000, set for tag 186 (field 23), and translated to message bit 0x800.
      return ((bitField0_ & 0x00400000) != 0);
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     * @return The wildfly.
     */
    public com.galrono.kastra.grpc.v1.Wildfly getWildfly() {
      if (wildflyBuilder_ == null) {
        return wildfly_ == null ? com.galrono.kastra.grpc.v1.Wildfly.getDefaultInstance() : wildfly_;
      } else {
        return wildflyBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     */
    public Builder setWildfly(com.galrono.kastra.grpc.v1.Wildfly value) {
      if (wildflyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        wildfly_ = value;
      } else {
        wildflyBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00400000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     */
    public Builder setWildfly(
        com.galrono.kastra.grpc.v1.Wildfly.Builder builderForValue) {
      if (wildflyBuilder_ == null) {
        wildfly_ = builderForValue.build();
      } else {
        wildflyBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00400000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     */
    public Builder mergeWildfly(com.galrono.kastra.grpc.v1.Wildfly value) {
      if (wildflyBuilder_ == null) {
        // The same merge rule on bit 0x400000.
        if (((bitField0_ & 0x00400000) != 0) &&
          wildfly_ != null &&
          wildfly_ != com.galrono.kastra.grpc.v1.Wildfly.getDefaultInstance()) {
          getWildflyBuilder().mergeFrom(value);
        } else {
          wildfly_ = value;
        }
      } else {
        wildflyBuilder_.mergeFrom(value);
      }
      if (wildfly_ != null) {
        bitField0_ |= 0x00400000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     */
    public Builder clearWildfly() {
      bitField0_ = (bitField0_ & ~0x00400000);
      wildfly_ = null;
      if (wildflyBuilder_ != null) {
        wildflyBuilder_.dispose();
        wildflyBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     */
    public com.galrono.kastra.grpc.v1.Wildfly.Builder getWildflyBuilder() {
      bitField0_ |= 0x00400000;
      onChanged();
      return internalGetWildflyFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     */
    public com.galrono.kastra.grpc.v1.WildflyOrBuilder getWildflyOrBuilder() {
      if (wildflyBuilder_ != null) {
        return wildflyBuilder_.getMessageOrBuilder();
      } else {
        return wildfly_ == null ?
            com.galrono.kastra.grpc.v1.Wildfly.getDefaultInstance() : wildfly_;
      }
    }
    /**
     * <code>.kastra.v1.Wildfly wildfly = 23;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Wildfly, com.galrono.kastra.grpc.v1.Wildfly.Builder, com.galrono.kastra.grpc.v1.WildflyOrBuilder> 
        internalGetWildflyFieldBuilder() {
      if (wildflyBuilder_ == null) {
        wildflyBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Wildfly, com.galrono.kastra.grpc.v1.Wildfly.Builder, com.galrono.kastra.grpc.v1.WildflyOrBuilder>(
                getWildfly(),
                getParentForChildren(),
                isClean());
        wildfly_ = null;
      }
      return wildflyBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Wireguard wireguard_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Wireguard, com.galrono.kastra.grpc.v1.Wireguard.Builder, com.galrono.kastra.grpc.v1.WireguardOrBuilder> wireguardBuilder_;
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     * @return Whether the wireguard field is set.
     */
    public boolean hasWireguard() {
      // Builder bit 0x800000, set for tag 194 (field 24), and translated to message bit 0x1000,
      // the last sub-message bit.
      return ((bitField0_ & 0x00800000) != 0);
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     * @return The wireguard.
     */
    public com.galrono.kastra.grpc.v1.Wireguard getWireguard() {
      if (wireguardBuilder_ == null) {
        return wireguard_ == null ? com.galrono.kastra.grpc.v1.Wireguard.getDefaultInstance() : wireguard_;
      } else {
        return wireguardBuilder_.getMessage();
      }
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     */
    public Builder setWireguard(com.galrono.kastra.grpc.v1.Wireguard value) {
      if (wireguardBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        wireguard_ = value;
      } else {
        wireguardBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00800000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     */
    public Builder setWireguard(
        com.galrono.kastra.grpc.v1.Wireguard.Builder builderForValue) {
      if (wireguardBuilder_ == null) {
        wireguard_ = builderForValue.build();
      } else {
        wireguardBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00800000;
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     */
    public Builder mergeWireguard(com.galrono.kastra.grpc.v1.Wireguard value) {
      if (wireguardBuilder_ == null) {
        // The same merge rule on bit 0x800000.
        if (((bitField0_ & 0x00800000) != 0) &&
          wireguard_ != null &&
          wireguard_ != com.galrono.kastra.grpc.v1.Wireguard.getDefaultInstance()) {
          getWireguardBuilder().mergeFrom(value);
        } else {
          wireguard_ = value;
        }
      } else {
        wireguardBuilder_.mergeFrom(value);
      }
      if (wireguard_ != null) {
        bitField0_ |= 0x00800000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     */
    public Builder clearWireguard() {
      bitField0_ = (bitField0_ & ~0x00800000);
      wireguard_ = null;
      if (wireguardBuilder_ != null) {
        wireguardBuilder_.dispose();
        wireguardBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     */
    public com.galrono.kastra.grpc.v1.Wireguard.Builder getWireguardBuilder() {
      bitField0_ |= 0x00800000;
      onChanged();
      return internalGetWireguardFieldBuilder().getBuilder();
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     */
    public com.galrono.kastra.grpc.v1.WireguardOrBuilder getWireguardOrBuilder() {
      if (wireguardBuilder_ != null) {
        return wireguardBuilder_.getMessageOrBuilder();
      } else {
        return wireguard_ == null ?
            com.galrono.kastra.grpc.v1.Wireguard.getDefaultInstance() : wireguard_;
      }
    }
    /**
     * <code>.kastra.v1.Wireguard wireguard = 24;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Wireguard, com.galrono.kastra.grpc.v1.Wireguard.Builder, com.galrono.kastra.grpc.v1.WireguardOrBuilder> 
        internalGetWireguardFieldBuilder() {
      if (wireguardBuilder_ == null) {
        wireguardBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Wireguard, com.galrono.kastra.grpc.v1.Wireguard.Builder, com.galrono.kastra.grpc.v1.WireguardOrBuilder>(
                getWireguard(),
                getParentForChildren(),
                isClean());
        wireguard_ = null;
      }
      return wireguardBuilder_;
    }

    private boolean http2Aus_ ;
    /**
     * <code>bool http2_aus = 25;</code>
     * @return The http2Aus.
     */
    @java.lang.Override
    public boolean getHttp2Aus() {
      return http2Aus_;
    }
    /**
     * <code>bool http2_aus = 25;</code>
     * @param value The http2Aus to set.
     * @return This builder for chaining.
     */
    public Builder setHttp2Aus(boolean value) {

      // Setting false still sets bit 0x01000000, and buildPartial0 then copies the false, which
      // equals the default.
      http2Aus_ = value;
      bitField0_ |= 0x01000000;
      onChanged();
      return this;
    }
    /**
     * <code>bool http2_aus = 25;</code>
     * @return This builder for chaining.
     */
    public Builder clearHttp2Aus() {
      // Drops the bit and restores false, so the message built next keeps its initial false.
      bitField0_ = (bitField0_ & ~0x01000000);
      http2Aus_ = false;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.NodeState)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.NodeState)
  private static final com.galrono.kastra.grpc.v1.NodeState DEFAULT_INSTANCE;
  static {
    // Created by the private no-argument constructor with empty lists and default scalars. It also
    // serves as the prototype behind newBuilder and as the early-return case in mergeFrom.
    DEFAULT_INSTANCE = new com.galrono.kastra.grpc.v1.NodeState();
  }

  public static com.galrono.kastra.grpc.v1.NodeState getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<NodeState>
      PARSER = new com.google.protobuf.AbstractParser<NodeState>() {
    @java.lang.Override
    public NodeState parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On a format error, the message parsed so far is attached to the exception, so a caller
        // can inspect the partial result.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // Turned into InvalidProtocolBufferException so that parse callers deal with a single
        // exception type, still carrying the partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other I/O failure is wrapped the same way and keeps the message parsed up to that
        // point.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial rather than build, so no initialisation check runs; none is needed, since the
      // message has no required fields.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<NodeState> parser() {
    // Static access to the same parser instance used by parseFrom and getParserForType.
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<NodeState> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.galrono.kastra.grpc.v1.NodeState getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
