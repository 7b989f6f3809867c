/*
 * Carries sixteen values as an immutable protobuf message: eleven text fields, a CPU count and
 * memory total, four repeated string lists, and a repeated list of InstalledRuntime messages.
 * Values are placed on the nested Builder, which marks each touched field in bitField0_ and copies
 * only the marked fields into a new NodeFacts in buildPartial. A built message is written by
 * writeTo, sized by getSerializedSize, and read back by PARSER, which drives Builder.mergeFrom
 * over a CodedInputStream. Text fields are stored as a String or a UTF-8 ByteString and are
 * converted on first access in the other form. Repeated lists are frozen when shared between
 * builder and message, so the builder copies a list before it changes it again.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.RuntimeVersion;

/**
 * Instances are never changed after buildPartial fills them, apart from the caches: the
 * String/ByteString form of text fields, memoizedSize, memoizedHashCode and memoizedIsInitialized.
 * All values go in through Builder, because both constructors are private.
 */
public final class NodeFacts extends GeneratedMessage
    implements
        NodeFactsOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and asks the protobuf runtime on the classpath whether it accepts
    // the version numbers given here. If the runtime rejects them, class initialization fails
    // before any message can be built or parsed.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "NodeFacts");
  }
  // Use NodeFacts.newBuilder() to construct.
  private NodeFacts(GeneratedMessage.Builder<?> builder) {
    // No field values are copied here. Builder.buildPartialRepeatedFields and buildPartial0 assign
    // them into the new object after this constructor returns, and fields they skip keep their
    // declared defaults.
    super(builder);
  }
  /**
   * In the shown code this constructor is used only for DEFAULT_INSTANCE. It gives every field its
   * proto3 default: the empty string, or an empty immutable list.
   */
  private NodeFacts() {
    hostname_ = "";
    osId_ = "";
    osVersion_ = "";
    kernel_ = "";
    architecture_ = "";
    ipv4_ = LazyStringArrayList.emptyList();
    ipv6_ = LazyStringArrayList.emptyList();
    // runtimes_ has no initializer at its declaration, so this line is what keeps the default
    // instance from holding null. Builder-made instances get the list from
    // buildPartialRepeatedFields instead.
    runtimes_ = java.util.Collections.emptyList();
    installedServices_ = LazyStringArrayList.emptyList();
    agentVersion_ = "";
    wwwFilesystem_ = "";
    containerSubnets_ = LazyStringArrayList.emptyList();
    mariadbSocket_ = "";
    bestandKennung_ = "";
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is held by Agent and describes field names, numbers and types for the
    // library's reflective paths, such as text format and the superclass's equals fallback.
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_NodeFacts_descriptor;
  }

  @Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_NodeFacts_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflection accessors to this class and to Builder
    // on first use. Later calls return the same table that is already bound.
    return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_NodeFacts_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.galrono.kastra.grpc.v1.NodeFacts.class, com.galrono.kastra.grpc.v1.NodeFacts.Builder.class);
  }

  /**
   * Field numbers are part of the wire format and are mixed into hashCode. The wire tag for field
   * 1 is (1 << 3) | 2 = 10, which is the case that Builder.mergeFrom matches.
   */
  public static final int HOSTNAME_FIELD_NUMBER = 1;
  /**
   * The field holds either a String or a ByteString with UTF-8 content, never anything else. It is
   * volatile so that a form cached by one thread's getter is seen whole by other threads. If two
   * threads convert at once, both produce equal values and the work is only done twice.
   */
  @SuppressWarnings("serial")
  private volatile Object hostname_ = "";
  /**
   * <code>string hostname = 1;</code>
   * @return The hostname.
   */
  @Override
  public String getHostname() {
    // The field is read into ref once, so the type check and the cast act on the same object even
    // if another getter swaps the stored form in between.
    Object ref = hostname_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      // The bytes are decoded once and the String replaces the ByteString, so later calls take the
      // first branch. Bytes stored here came through the builder's Bytes setter, which checks
      // UTF-8, or from this class's own encoding, so decoding keeps the text intact.
      String s = bs.toStringUtf8();
      hostname_ = s;
      return s;
    }
  }
  /**
   * <code>string hostname = 1;</code>
   * @return The bytes for hostname.
   */
  @Override
  public com.google.protobuf.ByteString
      getHostnameBytes() {
    // Works the other way from getHostname: the String is encoded to UTF-8 once and the ByteString
    // is cached in its place. Alternating the two getters swaps the stored form each time, and
    // each swap costs one encode or decode.
    Object ref = hostname_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      hostname_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Field 2 with wire tag 18, using the same two-form String/ByteString caching as hostname_.
   */
  public static final int OS_ID_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object osId_ = "";
  /**
   * <code>string os_id = 2;</code>
   * @return The osId.
   */
  @Override
  public String getOsId() {
    Object ref = osId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      osId_ = s;
      return s;
    }
  }
  /**
   * <code>string os_id = 2;</code>
   * @return The bytes for osId.
   */
  @Override
  public com.google.protobuf.ByteString
      getOsIdBytes() {
    Object ref = osId_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      osId_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Field 3 with wire tag 26. Storage and getters work as for hostname_.
   */
  public static final int OS_VERSION_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object osVersion_ = "";
  /**
   * <code>string os_version = 3;</code>
   * @return The osVersion.
   */
  @Override
  public String getOsVersion() {
    Object ref = osVersion_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      osVersion_ = s;
      return s;
    }
  }
  /**
   * <code>string os_version = 3;</code>
   * @return The bytes for osVersion.
   */
  @Override
  public com.google.protobuf.ByteString
      getOsVersionBytes() {
    Object ref = osVersion_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      osVersion_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Field 4 with wire tag 34. Storage and getters work as for hostname_.
   */
  public static final int KERNEL_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object kernel_ = "";
  /**
   * <code>string kernel = 4;</code>
   * @return The kernel.
   */
  @Override
  public String getKernel() {
    Object ref = kernel_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      kernel_ = s;
      return s;
    }
  }
  /**
   * <code>string kernel = 4;</code>
   * @return The bytes for kernel.
   */
  @Override
  public com.google.protobuf.ByteString
      getKernelBytes() {
    Object ref = kernel_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      kernel_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Field 5 with wire tag 42. Storage and getters work as for hostname_.
   */
  public static final int ARCHITECTURE_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  private volatile Object architecture_ = "";
  /**
   * <code>string architecture = 5;</code>
   * @return The architecture.
   */
  @Override
  public String getArchitecture() {
    Object ref = architecture_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      architecture_ = s;
      return s;
    }
  }
  /**
   * <code>string architecture = 5;</code>
   * @return The bytes for architecture.
   */
  @Override
  public com.google.protobuf.ByteString
      getArchitectureBytes() {
    Object ref = architecture_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      architecture_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * This is a plain int whose default, 0, also means "not present". writeTo leaves out a 0, so
   * after a round trip an explicit 0 cannot be told apart from a field that was never set.
   */
  public static final int CPU_CORES_FIELD_NUMBER = 6;
  private int cpuCores_ = 0;
  /**
   * <code>int32 cpu_cores = 6;</code>
   * @return The cpuCores.
   */
  @Override
  public int getCpuCores() {
    return cpuCores_;
  }

  /**
   * An int64 written as a varint under tag 56. Like cpuCores_, a value of 0 is never written. A
   * negative value always takes ten bytes on the wire.
   */
  public static final int MEMORY_TOTAL_BYTES_FIELD_NUMBER = 7;
  private long memoryTotalBytes_ = 0L;
  /**
   * <code>int64 memory_total_bytes = 7;</code>
   * @return The memoryTotalBytes.
   */
  @Override
  public long getMemoryTotalBytes() {
    return memoryTotalBytes_;
  }

  /**
   * Elements may be Strings or ByteStrings inside the LazyStringArrayList. In a built message the
   * list is immutable, either the shared empty list or one frozen by buildPartial0, so getIpv4List
   * can return it directly.
   */
  public static final int IPV4_FIELD_NUMBER = 8;
  @SuppressWarnings("serial")
  private LazyStringArrayList ipv4_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string ipv4 = 8;</code>
   * @return A list containing the ipv4.
   */
  public com.google.protobuf.ProtocolStringList
      getIpv4List() {
    return ipv4_;
  }
  /**
   * <code>repeated string ipv4 = 8;</code>
   * @return The count of ipv4.
   */
  public int getIpv4Count() {
    return ipv4_.size();
  }
  /**
   * <code>repeated string ipv4 = 8;</code>
   * @param index The index of the element to return.
   * @return The ipv4 at the given index.
   */
  public String getIpv4(int index) {
    return ipv4_.get(index);
  }
  /**
   * <code>repeated string ipv4 = 8;</code>
   * @param index The index of the value to return.
   * @return The bytes of the ipv4 at the given index.
   */
  public com.google.protobuf.ByteString
      getIpv4Bytes(int index) {
    // Returns the element in UTF-8 byte form. The list converts the element and keeps the
    // converted form, the same way the single text fields do.
    return ipv4_.getByteString(index);
  }

  /**
   * Field 9, stored and exposed the same way as ipv4_. Each element is written under its own tag
   * 74.
   */
  public static final int IPV6_FIELD_NUMBER = 9;
  @SuppressWarnings("serial")
  private LazyStringArrayList ipv6_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string ipv6 = 9;</code>
   * @return A list containing the ipv6.
   */
  public com.google.protobuf.ProtocolStringList
      getIpv6List() {
    return ipv6_;
  }
  /**
   * <code>repeated string ipv6 = 9;</code>
   * @return The count of ipv6.
   */
  public int getIpv6Count() {
    return ipv6_.size();
  }
  /**
   * <code>repeated string ipv6 = 9;</code>
   * @param index The index of the element to return.
   * @return The ipv6 at the given index.
   */
  public String getIpv6(int index) {
    return ipv6_.get(index);
  }
  /**
   * <code>repeated string ipv6 = 9;</code>
   * @param index The index of the value to return.
   * @return The bytes of the ipv6 at the given index.
   */
  public com.google.protobuf.ByteString
      getIpv6Bytes(int index) {
    return ipv6_.getByteString(index);
  }

  /**
   * Set only by the constructor that makes DEFAULT_INSTANCE or by
   * Builder.buildPartialRepeatedFields. Either way it is an unmodifiable list, or a list built by
   * RepeatedFieldBuilder, which these getters return as is.
   */
  public static final int RUNTIMES_FIELD_NUMBER = 10;
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.InstalledRuntime> runtimes_;
  /**
   * <code>repeated InstalledRuntime runtimes = 10;</code>
   */
  @Override
  public java.util.List<com.galrono.kastra.grpc.v1.InstalledRuntime> getRuntimesList() {
    return runtimes_;
  }
  /**
   * <code>repeated InstalledRuntime runtimes = 10;</code>
   */
  @Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.InstalledRuntimeOrBuilder>
      getRuntimesOrBuilderList() {
    // The same list object as getRuntimesList, typed as the read-only view interface. No copy is
    // made.
    return runtimes_;
  }
  /**
   * <code>repeated InstalledRuntime runtimes = 10;</code>
   */
  @Override
  public int getRuntimesCount() {
    return runtimes_.size();
  }
  /**
   * <code>repeated InstalledRuntime runtimes = 10;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.InstalledRuntime getRuntimes(int index) {
    return runtimes_.get(index);
  }
  /**
   * <code>repeated InstalledRuntime runtimes = 10;</code>
   */
  @Override
  public com.galrono.kastra.grpc.v1.InstalledRuntimeOrBuilder getRuntimesOrBuilder(
      int index) {
    return runtimes_.get(index);
  }

  /**
   * Field 11, stored and exposed the same way as ipv4_, with wire tag 90.
   */
  public static final int INSTALLED_SERVICES_FIELD_NUMBER = 11;
  @SuppressWarnings("serial")
  private LazyStringArrayList installedServices_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string installed_services = 11;</code>
   * @return A list containing the installedServices.
   */
  public com.google.protobuf.ProtocolStringList
      getInstalledServicesList() {
    return installedServices_;
  }
  /**
   * <code>repeated string installed_services = 11;</code>
   * @return The count of installedServices.
   */
  public int getInstalledServicesCount() {
    return installedServices_.size();
  }
  /**
   * <code>repeated string installed_services = 11;</code>
   * @param index The index of the element to return.
   * @return The installedServices at the given index.
   */
  public String getInstalledServices(int index) {
    return installedServices_.get(index);
  }
  /**
   * <code>repeated string installed_services = 11;</code>
   * @param index The index of the value to return.
   * @return The bytes of the installedServices at the given index.
   */
  public com.google.protobuf.ByteString
      getInstalledServicesBytes(int index) {
    return installedServices_.getByteString(index);
  }

  /**
   * Field 12 with wire tag 98. Storage and getters work as for hostname_.
   */
  public static final int AGENT_VERSION_FIELD_NUMBER = 12;
  @SuppressWarnings("serial")
  private volatile Object agentVersion_ = "";
  /**
   * <code>string agent_version = 12;</code>
   * @return The agentVersion.
   */
  @Override
  public String getAgentVersion() {
    Object ref = agentVersion_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      agentVersion_ = s;
      return s;
    }
  }
  /**
   * <code>string agent_version = 12;</code>
   * @return The bytes for agentVersion.
   */
  @Override
  public com.google.protobuf.ByteString
      getAgentVersionBytes() {
    Object ref = agentVersion_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      agentVersion_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Field 13 with wire tag 106. Storage and getters work as for hostname_.
   */
  public static final int WWW_FILESYSTEM_FIELD_NUMBER = 13;
  @SuppressWarnings("serial")
  private volatile Object wwwFilesystem_ = "";
  /**
   * <code>string www_filesystem = 13;</code>
   * @return The wwwFilesystem.
   */
  @Override
  public String getWwwFilesystem() {
    Object ref = wwwFilesystem_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      wwwFilesystem_ = s;
      return s;
    }
  }
  /**
   * <code>string www_filesystem = 13;</code>
   * @return The bytes for wwwFilesystem.
   */
  @Override
  public com.google.protobuf.ByteString
      getWwwFilesystemBytes() {
    Object ref = wwwFilesystem_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      wwwFilesystem_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Field 14, stored and exposed the same way as ipv4_, with wire tag 114.
   */
  public static final int CONTAINER_SUBNETS_FIELD_NUMBER = 14;
  @SuppressWarnings("serial")
  private LazyStringArrayList containerSubnets_ =
      LazyStringArrayList.emptyList();
  /**
   * <code>repeated string container_subnets = 14;</code>
   * @return A list containing the containerSubnets.
   */
  public com.google.protobuf.ProtocolStringList
      getContainerSubnetsList() {
    return containerSubnets_;
  }
  /**
   * <code>repeated string container_subnets = 14;</code>
   * @return The count of containerSubnets.
   */
  public int getContainerSubnetsCount() {
    return containerSubnets_.size();
  }
  /**
   * <code>repeated string container_subnets = 14;</code>
   * @param index The index of the element to return.
   * @return The containerSubnets at the given index.
   */
  public String getContainerSubnets(int index) {
    return containerSubnets_.get(index);
  }
  /**
   * <code>repeated string container_subnets = 14;</code>
   * @param index The index of the value to return.
   * @return The bytes of the containerSubnets at the given index.
   */
  public com.google.protobuf.ByteString
      getContainerSubnetsBytes(int index) {
    return containerSubnets_.getByteString(index);
  }

  /**
   * Field 15 with wire tag 122. Storage and getters work as for hostname_.
   */
  public static final int MARIADB_SOCKET_FIELD_NUMBER = 15;
  @SuppressWarnings("serial")
  private volatile Object mariadbSocket_ = "";
  /**
   * <code>string mariadb_socket = 15;</code>
   * @return The mariadbSocket.
   */
  @Override
  public String getMariadbSocket() {
    Object ref = mariadbSocket_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      mariadbSocket_ = s;
      return s;
    }
  }
  /**
   * <code>string mariadb_socket = 15;</code>
   * @return The bytes for mariadbSocket.
   */
  @Override
  public com.google.protobuf.ByteString
      getMariadbSocketBytes() {
    Object ref = mariadbSocket_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      mariadbSocket_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Field 16. Its tag, (16 << 3) | 2 = 130, is above 127 and so takes two varint bytes on the
   * wire.
   */
  public static final int BESTAND_KENNUNG_FIELD_NUMBER = 16;
  @SuppressWarnings("serial")
  private volatile Object bestandKennung_ = "";
  /**
   * <code>string bestand_kennung = 16;</code>
   * @return The bestandKennung.
   */
  @Override
  public String getBestandKennung() {
    Object ref = bestandKennung_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      bestandKennung_ = s;
      return s;
    }
  }
  /**
   * <code>string bestand_kennung = 16;</code>
   * @return The bytes for bestandKennung.
   */
  @Override
  public com.google.protobuf.ByteString
      getBestandKennungBytes() {
    Object ref = bestandKennung_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      bestandKennung_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * A three-state cache: -1 means not yet checked, 1 means initialized, 0 means not initialized.
   * No field here is required, so the shown code only ever stores 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // With no required fields and no nested required checks here, the first call records true and
    // returns it.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Fields are written in ascending field-number order. Singular values equal to their proto3
    // default are skipped, and isStringEmpty checks either stored form without converting it.
    if (!GeneratedMessage.isStringEmpty(hostname_)) {
      GeneratedMessage.writeString(output, 1, hostname_);
    }
    if (!GeneratedMessage.isStringEmpty(osId_)) {
      GeneratedMessage.writeString(output, 2, osId_);
    }
    if (!GeneratedMessage.isStringEmpty(osVersion_)) {
      GeneratedMessage.writeString(output, 3, osVersion_);
    }
    if (!GeneratedMessage.isStringEmpty(kernel_)) {
      GeneratedMessage.writeString(output, 4, kernel_);
    }
    if (!GeneratedMessage.isStringEmpty(architecture_)) {
      GeneratedMessage.writeString(output, 5, architecture_);
    }
    if (cpuCores_ != 0) {
      output.writeInt32(6, cpuCores_);
    }
    if (memoryTotalBytes_ != 0L) {
      output.writeInt64(7, memoryTotalBytes_);
    }
    // Every element gets its own tag, and there is no emptiness check on elements, so an empty
    // string inside the list is still written and the list length survives a round trip. getRaw
    // writes the stored form without converting it to a String.
    for (int i = 0; i < ipv4_.size(); i++) {
      GeneratedMessage.writeString(output, 8, ipv4_.getRaw(i));
    }
    for (int i = 0; i < ipv6_.size(); i++) {
      GeneratedMessage.writeString(output, 9, ipv6_.getRaw(i));
    }
    // Each runtime is written as a length-delimited nested message under tag 82. Its length prefix
    // comes from the nested message's own size calculation.
    for (int i = 0; i < runtimes_.size(); i++) {
      output.writeMessage(10, runtimes_.get(i));
    }
    for (int i = 0; i < installedServices_.size(); i++) {
      GeneratedMessage.writeString(output, 11, installedServices_.getRaw(i));
    }
    if (!GeneratedMessage.isStringEmpty(agentVersion_)) {
      GeneratedMessage.writeString(output, 12, agentVersion_);
    }
    if (!GeneratedMessage.isStringEmpty(wwwFilesystem_)) {
      GeneratedMessage.writeString(output, 13, wwwFilesystem_);
    }
    for (int i = 0; i < containerSubnets_.size(); i++) {
      GeneratedMessage.writeString(output, 14, containerSubnets_.getRaw(i));
    }
    if (!GeneratedMessage.isStringEmpty(mariadbSocket_)) {
      GeneratedMessage.writeString(output, 15, mariadbSocket_);
    }
    if (!GeneratedMessage.isStringEmpty(bestandKennung_)) {
      GeneratedMessage.writeString(output, 16, bestandKennung_);
    }
    // Unknown fields are written last. These are fields kept by mergeFrom when their tag did not
    // match a case, so re-serializing a parsed message keeps data this class does not model.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize holds -1 until the first computation. Caching it is valid because a built
    // message's fields no longer change. writeTo callers rely on this number to size buffers and
    // length prefixes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Each condition here must match writeTo exactly. If a field were counted but not written, or
   * written but not counted, length prefixes around this message would disagree with the bytes
   * actually written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(hostname_)) {
      size += GeneratedMessage.computeStringSize(1, hostname_);
    }
    if (!GeneratedMessage.isStringEmpty(osId_)) {
      size += GeneratedMessage.computeStringSize(2, osId_);
    }
    if (!GeneratedMessage.isStringEmpty(osVersion_)) {
      size += GeneratedMessage.computeStringSize(3, osVersion_);
    }
    if (!GeneratedMessage.isStringEmpty(kernel_)) {
      size += GeneratedMessage.computeStringSize(4, kernel_);
    }
    if (!GeneratedMessage.isStringEmpty(architecture_)) {
      size += GeneratedMessage.computeStringSize(5, architecture_);
    }
    if (cpuCores_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(6, cpuCores_);
    }
    if (memoryTotalBytes_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(7, memoryTotalBytes_);
    }
    {
      // Every element costs one tag byte, because tag 66 fits in a single varint byte, plus its
      // length varint and its bytes. For example, two 8-byte addresses give a dataSize of 2 × (1 +
      // 8) = 18, plus 2 tag bytes, so 20 in total.
      int dataSize = 0;
      for (int i = 0; i < ipv4_.size(); i++) {
        dataSize += computeStringSizeNoTag(ipv4_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getIpv4List().size();
    }
    {
      // Counted the same way as ipv4_: tag 74 is also one byte per element.
      int dataSize = 0;
      for (int i = 0; i < ipv6_.size(); i++) {
        dataSize += computeStringSizeNoTag(ipv6_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getIpv6List().size();
    }
    for (int i = 0; i < runtimes_.size(); i++) {
      // computeMessageSize covers the tag, the length varint and the nested message's serialized
      // size.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(10, runtimes_.get(i));
    }
    {
      // Counted the same way as ipv4_, using one-byte tag 90.
      int dataSize = 0;
      for (int i = 0; i < installedServices_.size(); i++) {
        dataSize += computeStringSizeNoTag(installedServices_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getInstalledServicesList().size();
    }
    if (!GeneratedMessage.isStringEmpty(agentVersion_)) {
      size += GeneratedMessage.computeStringSize(12, agentVersion_);
    }
    if (!GeneratedMessage.isStringEmpty(wwwFilesystem_)) {
      size += GeneratedMessage.computeStringSize(13, wwwFilesystem_);
    }
    {
      // Counted the same way as ipv4_, using one-byte tag 114.
      int dataSize = 0;
      for (int i = 0; i < containerSubnets_.size(); i++) {
        dataSize += computeStringSizeNoTag(containerSubnets_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getContainerSubnetsList().size();
    }
    if (!GeneratedMessage.isStringEmpty(mariadbSocket_)) {
      size += GeneratedMessage.computeStringSize(15, mariadbSocket_);
    }
    if (!GeneratedMessage.isStringEmpty(bestandKennung_)) {
      // computeStringSize includes the two-byte tag for field 16. That is why this field is not
      // counted with the one-byte-per-element shortcut used for the lists.
      size += GeneratedMessage.computeStringSize(16, bestandKennung_);
    }
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // An identity check first avoids converting or comparing any field when both references are
    // the same object.
    if (obj == this) {
     return true;
    }
    // For any other type, the superclass's comparison is used, which works from descriptors rather
    // than from these fields.
    if (!(obj instanceof com.galrono.kastra.grpc.v1.NodeFacts)) {
      return super.equals(obj);
    }
    com.galrono.kastra.grpc.v1.NodeFacts other = (com.galrono.kastra.grpc.v1.NodeFacts) obj;

    // The comparison goes through getters, so a field stored as a String in one message and as a
    // ByteString in the other still compares equal. As a side effect, both sides cache the String
    // form.
    if (!getHostname()
        .equals(other.getHostname())) return false;
    if (!getOsId()
        .equals(other.getOsId())) return false;
    if (!getOsVersion()
        .equals(other.getOsVersion())) return false;
    if (!getKernel()
        .equals(other.getKernel())) return false;
    if (!getArchitecture()
        .equals(other.getArchitecture())) return false;
    if (getCpuCores()
        != other.getCpuCores()) return false;
    if (getMemoryTotalBytes()
        != other.getMemoryTotalBytes()) return false;
    // List equality is element by element and in order, so the same addresses in a different order
    // make the messages unequal.
    if (!getIpv4List()
        .equals(other.getIpv4List())) return false;
    if (!getIpv6List()
        .equals(other.getIpv6List())) return false;
    if (!getRuntimesList()
        .equals(other.getRuntimesList())) return false;
    if (!getInstalledServicesList()
        .equals(other.getInstalledServicesList())) return false;
    if (!getAgentVersion()
        .equals(other.getAgentVersion())) return false;
    if (!getWwwFilesystem()
        .equals(other.getWwwFilesystem())) return false;
    if (!getContainerSubnetsList()
        .equals(other.getContainerSubnetsList())) return false;
    if (!getMariadbSocket()
        .equals(other.getMariadbSocket())) return false;
    if (!getBestandKennung()
        .equals(other.getBestandKennung())) return false;
    // Unknown fields take part in equality, so two messages parsed from inputs that differ only in
    // unrecognised fields are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks "not computed". A message whose real hash is 0 is recomputed on every call but
    // always gives the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor separates messages of different types that hold the same values.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + HOSTNAME_FIELD_NUMBER;
    hash = (53 * hash) + getHostname().hashCode();
    hash = (37 * hash) + OS_ID_FIELD_NUMBER;
    hash = (53 * hash) + getOsId().hashCode();
    hash = (37 * hash) + OS_VERSION_FIELD_NUMBER;
    hash = (53 * hash) + getOsVersion().hashCode();
    hash = (37 * hash) + KERNEL_FIELD_NUMBER;
    hash = (53 * hash) + getKernel().hashCode();
    hash = (37 * hash) + ARCHITECTURE_FIELD_NUMBER;
    hash = (53 * hash) + getArchitecture().hashCode();
    hash = (37 * hash) + CPU_CORES_FIELD_NUMBER;
    hash = (53 * hash) + getCpuCores();
    hash = (37 * hash) + MEMORY_TOTAL_BYTES_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getMemoryTotalBytes());
    // Repeated fields are mixed in only when they are non-empty, while singular fields are always
    // mixed in. This matches equals, because two empty lists compare equal, so equal messages
    // still get equal hashes.
    if (getIpv4Count() > 0) {
      hash = (37 * hash) + IPV4_FIELD_NUMBER;
      hash = (53 * hash) + getIpv4List().hashCode();
    }
    if (getIpv6Count() > 0) {
      hash = (37 * hash) + IPV6_FIELD_NUMBER;
      hash = (53 * hash) + getIpv6List().hashCode();
    }
    if (getRuntimesCount() > 0) {
      hash = (37 * hash) + RUNTIMES_FIELD_NUMBER;
      hash = (53 * hash) + getRuntimesList().hashCode();
    }
    if (getInstalledServicesCount() > 0) {
      hash = (37 * hash) + INSTALLED_SERVICES_FIELD_NUMBER;
      hash = (53 * hash) + getInstalledServicesList().hashCode();
    }
    hash = (37 * hash) + AGENT_VERSION_FIELD_NUMBER;
    hash = (53 * hash) + getAgentVersion().hashCode();
    hash = (37 * hash) + WWW_FILESYSTEM_FIELD_NUMBER;
    hash = (53 * hash) + getWwwFilesystem().hashCode();
    if (getContainerSubnetsCount() > 0) {
      hash = (37 * hash) + CONTAINER_SUBNETS_FIELD_NUMBER;
      hash = (53 * hash) + getContainerSubnetsList().hashCode();
    }
    hash = (37 * hash) + MARIADB_SOCKET_FIELD_NUMBER;
    hash = (53 * hash) + getMariadbSocket().hashCode();
    hash = (37 * hash) + BESTAND_KENNUNG_FIELD_NUMBER;
    hash = (53 * hash) + getBestandKennung().hashCode();
    // Unknown fields are hashed last, with a different multiplier, which keeps hashCode in line
    // with equals comparing them.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Every in-memory parseFrom overload hands the bytes to PARSER. On malformed input the thrown
    // InvalidProtocolBufferException carries whatever part of the message was read.
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // parseWithIOException unwraps a wrapped stream failure, so a read error from the InputStream
    // arrives as a plain IOException and not as a protocol error.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static com.galrono.kastra.grpc.v1.NodeFacts parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read one after another from one stream. A stream that is already at its end gives null
    // instead of a message.
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static com.galrono.kastra.grpc.v1.NodeFacts parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.NodeFacts parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance takes its first branch, so a fresh builder holds only
    // defaults and copies nothing.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.galrono.kastra.grpc.v1.NodeFacts prototype) {
    // The prototype is merged, not copied, so only its non-default singular values and its list
    // elements reach the new builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would change nothing, so that case skips the merge and returns
    // an empty builder directly.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports changes upward through onChanged. The library uses this when
    // a NodeFacts is edited in place inside an enclosing builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * A mutable, single-owner builder. bitField0_ records which fields were touched since the last
   * build. Text fields keep the same String/ByteString dual form as the message. The runtimes
   * field lives either in runtimes_ or inside runtimesBuilder_, never in both.
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      com.galrono.kastra.grpc.v1.NodeFactsOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_NodeFacts_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_NodeFacts_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.galrono.kastra.grpc.v1.NodeFacts.class, com.galrono.kastra.grpc.v1.NodeFacts.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.NodeFacts.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      // The parent receives change notifications from this builder's onChanged calls.
      super(parent);
    }

    @Override
    public Builder clear() {
      // Every field returns to its default and every touch bit is cleared, so a following
      // buildPartial copies nothing and the result equals the default instance.
      super.clear();
      bitField0_ = 0;
      hostname_ = "";
      osId_ = "";
      osVersion_ = "";
      kernel_ = "";
      architecture_ = "";
      cpuCores_ = 0;
      memoryTotalBytes_ = 0L;
      ipv4_ =
          LazyStringArrayList.emptyList();
      ipv6_ =
          LazyStringArrayList.emptyList();
      // In list mode, the builder drops its list. In field-builder mode, the nested builder is
      // emptied but kept, and runtimes_ stays null because that mode keeps no list.
      if (runtimesBuilder_ == null) {
        runtimes_ = java.util.Collections.emptyList();
      } else {
        runtimes_ = null;
        runtimesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000200);
      installedServices_ =
          LazyStringArrayList.emptyList();
      agentVersion_ = "";
      wwwFilesystem_ = "";
      containerSubnets_ =
          LazyStringArrayList.emptyList();
      mariadbSocket_ = "";
      bestandKennung_ = "";
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.galrono.kastra.grpc.v1.Agent.internal_static_kastra_v1_NodeFacts_descriptor;
    }

    @Override
    public com.galrono.kastra.grpc.v1.NodeFacts getDefaultInstanceForType() {
      return com.galrono.kastra.grpc.v1.NodeFacts.getDefaultInstance();
    }

    @Override
    public com.galrono.kastra.grpc.v1.NodeFacts build() {
      // Because isInitialized always returns true here, build never throws in the shown code and
      // gives the same result as buildPartial.
      com.galrono.kastra.grpc.v1.NodeFacts result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.galrono.kastra.grpc.v1.NodeFacts buildPartial() {
      // Repeated runtimes are filled first and always, because the message's runtimes_ has no
      // default. The other fields are copied only if at least one touch bit is set.
      com.galrono.kastra.grpc.v1.NodeFacts result = new com.galrono.kastra.grpc.v1.NodeFacts(this);
      buildPartialRepeatedFields(result);
      // When bitField0_ is 0, nothing was touched, and the new message keeps the declared defaults
      // of its fields.
      if (bitField0_ != 0) { buildPartial0(result); }
      // onBuilt tells the library's change tracking that a message was produced from this
      // builder's current state.
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(com.galrono.kastra.grpc.v1.NodeFacts result) {
      if (runtimesBuilder_ == null) {
        if (((bitField0_ & 0x00000200) != 0)) {
          // The built message and this builder now share one list object. Clearing bit 0x200 makes
          // the next ensureRuntimesIsMutable copy into a fresh ArrayList, so later builder edits
          // never reach the built message.
          runtimes_ = java.util.Collections.unmodifiableList(runtimes_);
          bitField0_ = (bitField0_ & ~0x00000200);
        }
        result.runtimes_ = runtimes_;
      } else {
        // In field-builder mode, the result is a list of built nested messages taken from
        // runtimesBuilder_.
        result.runtimes_ = runtimesBuilder_.build();
      }
    }

    private void buildPartial0(com.galrono.kastra.grpc.v1.NodeFacts result) {
      // A local copy of the bits is read once for all the checks below.
      int from_bitField0_ = bitField0_;
      // Bit n-1 stands for field n. For example, 0x1 is hostname, 0x40 is memoryTotalBytes and
      // 0x8000 is bestandKennung. Bit 0x200 (runtimes) is handled in buildPartialRepeatedFields
      // instead.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.hostname_ = hostname_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.osId_ = osId_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.osVersion_ = osVersion_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.kernel_ = kernel_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.architecture_ = architecture_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.cpuCores_ = cpuCores_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.memoryTotalBytes_ = memoryTotalBytes_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        // The list is frozen before the message takes it, because both now point to the same
        // object. The builder's next edit finds it unmodifiable and copies it, so the message
        // never changes.
        ipv4_.makeImmutable();
        result.ipv4_ = ipv4_;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        ipv6_.makeImmutable();
        result.ipv6_ = ipv6_;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        installedServices_.makeImmutable();
        result.installedServices_ = installedServices_;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.agentVersion_ = agentVersion_;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        result.wwwFilesystem_ = wwwFilesystem_;
      }
      if (((from_bitField0_ & 0x00002000) != 0)) {
        containerSubnets_.makeImmutable();
        result.containerSubnets_ = containerSubnets_;
      }
      if (((from_bitField0_ & 0x00004000) != 0)) {
        result.mariadbSocket_ = mariadbSocket_;
      }
      if (((from_bitField0_ & 0x00008000) != 0)) {
        result.bestandKennung_ = bestandKennung_;
      }
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A NodeFacts takes the field-by-field merge below. Any other Message is merged through the
      // superclass's descriptor-based path.
      if (other instanceof com.galrono.kastra.grpc.v1.NodeFacts) {
        return mergeFrom((com.galrono.kastra.grpc.v1.NodeFacts)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.galrono.kastra.grpc.v1.NodeFacts other) {
      // An identity check against the default instance skips a merge that would change nothing.
      if (other == com.galrono.kastra.grpc.v1.NodeFacts.getDefaultInstance()) return this;
      // A singular text field is overwritten only when the other message's value is non-empty, so
      // merging can never clear a field. The raw stored form of the other message is copied
      // without converting it.
      if (!other.getHostname().isEmpty()) {
        hostname_ = other.hostname_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getOsId().isEmpty()) {
        osId_ = other.osId_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getOsVersion().isEmpty()) {
        osVersion_ = other.osVersion_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (!other.getKernel().isEmpty()) {
        kernel_ = other.kernel_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      if (!other.getArchitecture().isEmpty()) {
        architecture_ = other.architecture_;
        bitField0_ |= 0x00000010;
        onChanged();
      }
      if (other.getCpuCores() != 0) {
        // The setter is used here so that the touch bit and the change notification follow the
        // same path as a direct call.
        setCpuCores(other.getCpuCores());
      }
      if (other.getMemoryTotalBytes() != 0L) {
        setMemoryTotalBytes(other.getMemoryTotalBytes());
      }
      // List fields append. For example, own [a] merged with other [b, c] gives [a, b, c]. If the
      // own list is empty, the other message's immutable list is shared instead of copied, and the
      // touch bit makes buildPartial0 pass it on.
      if (!other.ipv4_.isEmpty()) {
        if (ipv4_.isEmpty()) {
          ipv4_ = other.ipv4_;
          bitField0_ |= 0x00000080;
        } else {
          // Copying is needed here because the current list may be frozen or shared with a built
          // message.
          ensureIpv4IsMutable();
          ipv4_.addAll(other.ipv4_);
        }
        onChanged();
      }
      if (!other.ipv6_.isEmpty()) {
        if (ipv6_.isEmpty()) {
          ipv6_ = other.ipv6_;
          bitField0_ |= 0x00000100;
        } else {
          ensureIpv6IsMutable();
          ipv6_.addAll(other.ipv6_);
        }
        onChanged();
      }
      // The merge works in two ways, depending on whether runtimes live in the plain list or in
      // the nested field builder.
      if (runtimesBuilder_ == null) {
        if (!other.runtimes_.isEmpty()) {
          if (runtimes_.isEmpty()) {
            runtimes_ = other.runtimes_;
            // The adopted list belongs to the other message, so the ownership bit is cleared. This
            // makes any later edit copy it first.
            bitField0_ = (bitField0_ & ~0x00000200);
          } else {
            ensureRuntimesIsMutable();
            runtimes_.addAll(other.runtimes_);
          }
          onChanged();
        }
      } else {
        if (!other.runtimes_.isEmpty()) {
          // An empty nested builder is dropped, and the other message's list is adopted directly.
          // A new field builder is created straight away only when the library-wide
          // alwaysUseFieldBuilders flag is on.
          if (runtimesBuilder_.isEmpty()) {
            runtimesBuilder_.dispose();
            runtimesBuilder_ = null;
            runtimes_ = other.runtimes_;
            bitField0_ = (bitField0_ & ~0x00000200);
            runtimesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetRuntimesFieldBuilder() : null;
          } else {
            // Otherwise, the other message's runtimes are appended after the existing ones, in
            // order.
            runtimesBuilder_.addAllMessages(other.runtimes_);
          }
        }
      }
      if (!other.installedServices_.isEmpty()) {
        if (installedServices_.isEmpty()) {
          installedServices_ = other.installedServices_;
          bitField0_ |= 0x00000400;
        } else {
          ensureInstalledServicesIsMutable();
          installedServices_.addAll(other.installedServices_);
        }
        onChanged();
      }
      if (!other.getAgentVersion().isEmpty()) {
        agentVersion_ = other.agentVersion_;
        bitField0_ |= 0x00000800;
        onChanged();
      }
      if (!other.getWwwFilesystem().isEmpty()) {
        wwwFilesystem_ = other.wwwFilesystem_;
        bitField0_ |= 0x00001000;
        onChanged();
      }
      if (!other.containerSubnets_.isEmpty()) {
        if (containerSubnets_.isEmpty()) {
          containerSubnets_ = other.containerSubnets_;
          bitField0_ |= 0x00002000;
        } else {
          ensureContainerSubnetsIsMutable();
          containerSubnets_.addAll(other.containerSubnets_);
        }
        onChanged();
      }
      if (!other.getMariadbSocket().isEmpty()) {
        mariadbSocket_ = other.mariadbSocket_;
        bitField0_ |= 0x00004000;
        onChanged();
      }
      if (!other.getBestandKennung().isEmpty()) {
        bestandKennung_ = other.bestandKennung_;
        bitField0_ |= 0x00008000;
        onChanged();
      }
      // Unknown fields from the other message are merged in as well. The final onChanged runs even
      // when no field changed.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No field here is required, so a builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      if (extensionRegistry == null) {
        // The registry is checked before any input is read, so a null registry fails without
        // consuming bytes from the stream.
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        // Each pass reads one tag, and the loop runs until the end of input or an end-group tag. A
        // field may appear any number of times and in any order.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at the end of input, which ends the loop normally.
            case 0:
              done = true;
              break;
            // Tag = (field << 3) | wire type, so 10 = (1 << 3) | 2 is field 1, length-delimited.
            // For singular fields, a later occurrence replaces an earlier one.
            // readStringRequireUtf8 throws InvalidProtocolBufferException on bytes that are not
            // valid UTF-8.
            case 10: {
              hostname_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              osId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              osVersion_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              kernel_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 42: {
              architecture_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            // 48 = (6 << 3) | 0 is field 6 as a varint.
            case 48: {
              cpuCores_ = input.readInt32();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            // 56 = (7 << 3) | 0 is field 7 as a varint.
            case 56: {
              memoryTotalBytes_ = input.readInt64();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            // 66 = (8 << 3) | 2. Each occurrence adds one element, so three ipv4 entries on the
            // wire become a three-element list.
            case 66: {
              ensureIpv4IsMutable();
              ipv4_.add(input.readStringRequireUtf8());
              break;
            } // case 66
            case 74: {
              ensureIpv6IsMutable();
              ipv6_.add(input.readStringRequireUtf8());
              break;
            } // case 74
            // 82 = (10 << 3) | 2. The nested message is read in full with its own parser before it
            // is appended, using whichever storage mode is active.
            case 82: {
              com.galrono.kastra.grpc.v1.InstalledRuntime m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.InstalledRuntime.parser(),
                      extensionRegistry);
              if (runtimesBuilder_ == null) {
                ensureRuntimesIsMutable();
                runtimes_.add(m);
              } else {
                runtimesBuilder_.addMessage(m);
              }
              break;
            } // case 82
            case 90: {
              ensureInstalledServicesIsMutable();
              installedServices_.add(input.readStringRequireUtf8());
              break;
            } // case 90
            case 98: {
              agentVersion_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000800;
              break;
            } // case 98
            case 106: {
              wwwFilesystem_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00001000;
              break;
            } // case 106
            case 114: {
              ensureContainerSubnetsIsMutable();
              containerSubnets_.add(input.readStringRequireUtf8());
              break;
            } // case 114
            case 122: {
              mariadbSocket_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00004000;
              break;
            } // case 122
            // 130 = (16 << 3) | 2 is the only two-byte tag in this message.
            case 130: {
              bestandKennung_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00008000;
              break;
            } // case 130
            // This case catches unknown field numbers and known fields sent with the wrong wire
            // type. For example, field 6 sent length-delimited arrives as tag 50, is kept as an
            // unknown field, and leaves cpuCores_ unchanged. parseUnknownField returns false only
            // for an end-group tag, which stops the loop.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // If the protocol exception wraps an IOException from the underlying stream, that
        // IOException is thrown instead.
        throw e.unwrapIOException();
      } finally {
        // The change notification runs even when parsing fails, because fields read before the
        // failure are already stored in the builder.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Each bit records that a field was set, merged or parsed since the last clear. Bit 0x200
     * instead records that runtimes_ is a private mutable ArrayList owned by this builder.
     */
    private int bitField0_;

    /**
     * Unlike the message's field this one is not volatile. The builder only switches between the
     * two forms of the same text.
     */
    private Object hostname_ = "";
    /**
     * <code>string hostname = 1;</code>
     * @return The hostname.
     */
    public String getHostname() {
      Object ref = hostname_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // The decoded String replaces the bytes, so the next read takes the fast branch.
        hostname_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string hostname = 1;</code>
     * @return The bytes for hostname.
     */
    public com.google.protobuf.ByteString
        getHostnameBytes() {
      Object ref = hostname_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        hostname_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string hostname = 1;</code>
     * @param value The hostname to set.
     * @return This builder for chaining.
     */
    public Builder setHostname(
        String value) {
      // Null is rejected before anything changes, so a failed call leaves the field and its bit as
      // they were.
      if (value == null) { throw new NullPointerException(); }
      hostname_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string hostname = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearHostname() {
      // The field returns to the default instance's empty string, and its bit is cleared so
      // buildPartial0 leaves the message's own default in place.
      hostname_ = getDefaultInstance().getHostname();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string hostname = 1;</code>
     * @param value The bytes for hostname to set.
     * @return This builder for chaining.
     */
    public Builder setHostnameBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are rejected here. This is why the String getters can
      // decode stored bytes without checking them again.
      checkByteStringIsUtf8(value);
      hostname_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * Field 2, held and set the same way as hostname_ on this builder, under bit 0x2.
     */
    private Object osId_ = "";
    /**
     * <code>string os_id = 2;</code>
     * @return The osId.
     */
    public String getOsId() {
      Object ref = osId_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        osId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string os_id = 2;</code>
     * @return The bytes for osId.
     */
    public com.google.protobuf.ByteString
        getOsIdBytes() {
      Object ref = osId_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        osId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string os_id = 2;</code>
     * @param value The osId to set.
     * @return This builder for chaining.
     */
    public Builder setOsId(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      osId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string os_id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearOsId() {
      osId_ = getDefaultInstance().getOsId();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string os_id = 2;</code>
     * @param value The bytes for osId to set.
     * @return This builder for chaining.
     */
    public Builder setOsIdBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      osId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * Field 3, held and set the same way as hostname_, under bit 0x4.
     */
    private Object osVersion_ = "";
    /**
     * <code>string os_version = 3;</code>
     * @return The osVersion.
     */
    public String getOsVersion() {
      Object ref = osVersion_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        osVersion_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string os_version = 3;</code>
     * @return The bytes for osVersion.
     */
    public com.google.protobuf.ByteString
        getOsVersionBytes() {
      Object ref = osVersion_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        osVersion_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string os_version = 3;</code>
     * @param value The osVersion to set.
     * @return This builder for chaining.
     */
    public Builder setOsVersion(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      osVersion_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string os_version = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearOsVersion() {
      osVersion_ = getDefaultInstance().getOsVersion();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string os_version = 3;</code>
     * @param value The bytes for osVersion to set.
     * @return This builder for chaining.
     */
    public Builder setOsVersionBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      osVersion_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * Field 4, held and set the same way as hostname_, under bit 0x8.
     */
    private Object kernel_ = "";
    /**
     * <code>string kernel = 4;</code>
     * @return The kernel.
     */
    public String getKernel() {
      Object ref = kernel_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        kernel_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string kernel = 4;</code>
     * @return The bytes for kernel.
     */
    public com.google.protobuf.ByteString
        getKernelBytes() {
      Object ref = kernel_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        kernel_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string kernel = 4;</code>
     * @param value The kernel to set.
     * @return This builder for chaining.
     */
    public Builder setKernel(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      kernel_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>string kernel = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearKernel() {
      kernel_ = getDefaultInstance().getKernel();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>string kernel = 4;</code>
     * @param value The bytes for kernel to set.
     * @return This builder for chaining.
     */
    public Builder setKernelBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      kernel_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * Field 5, held and set the same way as hostname_, under bit 0x10.
     */
    private Object architecture_ = "";
    /**
     * <code>string architecture = 5;</code>
     * @return The architecture.
     */
    public String getArchitecture() {
      Object ref = architecture_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        architecture_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string architecture = 5;</code>
     * @return The bytes for architecture.
     */
    public com.google.protobuf.ByteString
        getArchitectureBytes() {
      Object ref = architecture_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        architecture_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string architecture = 5;</code>
     * @param value The architecture to set.
     * @return This builder for chaining.
     */
    public Builder setArchitecture(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      architecture_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>string architecture = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearArchitecture() {
      architecture_ = getDefaultInstance().getArchitecture();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>string architecture = 5;</code>
     * @param value The bytes for architecture to set.
     * @return This builder for chaining.
     */
    public Builder setArchitectureBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      architecture_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * Any int is accepted, negative values included. A negative value is written as a ten-byte
     * varint because int32 is sign-extended on the wire.
     */
    private int cpuCores_ ;
    /**
     * <code>int32 cpu_cores = 6;</code>
     * @return The cpuCores.
     */
    @Override
    public int getCpuCores() {
      return cpuCores_;
    }
    /**
     * <code>int32 cpu_cores = 6;</code>
     * @param value The cpuCores to set.
     * @return This builder for chaining.
     */
    public Builder setCpuCores(int value) {

      // The bit is set even for 0, but writeTo skips 0 anyway, so setting 0 and clearing give the
      // same bytes.
      cpuCores_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>int32 cpu_cores = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearCpuCores() {
      // The bit is cleared before the value is reset. Both steps finish before onChanged reports
      // the change.
      bitField0_ = (bitField0_ & ~0x00000020);
      cpuCores_ = 0;
      onChanged();
      return this;
    }

    /**
     * An int64 with bit 0x40. It accepts any long, following the same rules as cpuCores_.
     */
    private long memoryTotalBytes_ ;
    /**
     * <code>int64 memory_total_bytes = 7;</code>
     * @return The memoryTotalBytes.
     */
    @Override
    public long getMemoryTotalBytes() {
      return memoryTotalBytes_;
    }
    /**
     * <code>int64 memory_total_bytes = 7;</code>
     * @param value The memoryTotalBytes to set.
     * @return This builder for chaining.
     */
    public Builder setMemoryTotalBytes(long value) {

      memoryTotalBytes_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>int64 memory_total_bytes = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearMemoryTotalBytes() {
      bitField0_ = (bitField0_ & ~0x00000040);
      memoryTotalBytes_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Starts out as the shared immutable empty list. It is replaced by a private copy on the first
     * edit, through ensureIpv4IsMutable.
     */
    private LazyStringArrayList ipv4_ =
        LazyStringArrayList.emptyList();
    /**
     * The list is copied only when it cannot be changed: it is the shared empty list, it was
     * frozen by getIpv4List or buildPartial0, or it was adopted from another message by mergeFrom.
     * The touch bit is set either way.
     */
    private void ensureIpv4IsMutable() {
      if (!ipv4_.isModifiable()) {
        ipv4_ = new LazyStringArrayList(ipv4_);
      }
      bitField0_ |= 0x00000080;
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @return A list containing the ipv4.
     */
    public com.google.protobuf.ProtocolStringList
        getIpv4List() {
      // The builder's own list is frozen and returned, so the caller holds a stable snapshot. The
      // next add then copies the whole list, so alternating reads and writes costs a copy each
      // time.
      ipv4_.makeImmutable();
      return ipv4_;
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @return The count of ipv4.
     */
    public int getIpv4Count() {
      return ipv4_.size();
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @param index The index of the element to return.
     * @return The ipv4 at the given index.
     */
    public String getIpv4(int index) {
      return ipv4_.get(index);
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @param index The index of the value to return.
     * @return The bytes of the ipv4 at the given index.
     */
    public com.google.protobuf.ByteString
        getIpv4Bytes(int index) {
      return ipv4_.getByteString(index);
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @param index The index to set the value at.
     * @param value The ipv4 to set.
     * @return This builder for chaining.
     */
    public Builder setIpv4(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureIpv4IsMutable();
      // An index outside 0..size-1 throws IndexOutOfBoundsException from the list, after the copy
      // has already been made.
      ipv4_.set(index, value);
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @param value The ipv4 to add.
     * @return This builder for chaining.
     */
    public Builder addIpv4(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureIpv4IsMutable();
      ipv4_.add(value);
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @param values The ipv4 to add.
     * @return This builder for chaining.
     */
    public Builder addAllIpv4(
        Iterable<String> values) {
      ensureIpv4IsMutable();
      // The library helper adds each value in iteration order and rejects null elements.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, ipv4_);
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearIpv4() {
      // The list is replaced, not emptied in place, because the old list may be shared with a
      // built message and must not change.
      ipv4_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000080);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv4 = 8;</code>
     * @param value The bytes of the ipv4 to add.
     * @return This builder for chaining.
     */
    public Builder addIpv4Bytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureIpv4IsMutable();
      // The ByteString is stored as given. It is converted to a String only if the element is
      // later read as one.
      ipv4_.add(value);
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }

    /**
     * Field 9, managed the same way as ipv4_ under bit 0x100.
     */
    private LazyStringArrayList ipv6_ =
        LazyStringArrayList.emptyList();
    private void ensureIpv6IsMutable() {
      if (!ipv6_.isModifiable()) {
        ipv6_ = new LazyStringArrayList(ipv6_);
      }
      bitField0_ |= 0x00000100;
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @return A list containing the ipv6.
     */
    public com.google.protobuf.ProtocolStringList
        getIpv6List() {
      ipv6_.makeImmutable();
      return ipv6_;
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @return The count of ipv6.
     */
    public int getIpv6Count() {
      return ipv6_.size();
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @param index The index of the element to return.
     * @return The ipv6 at the given index.
     */
    public String getIpv6(int index) {
      return ipv6_.get(index);
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @param index The index of the value to return.
     * @return The bytes of the ipv6 at the given index.
     */
    public com.google.protobuf.ByteString
        getIpv6Bytes(int index) {
      return ipv6_.getByteString(index);
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @param index The index to set the value at.
     * @param value The ipv6 to set.
     * @return This builder for chaining.
     */
    public Builder setIpv6(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureIpv6IsMutable();
      ipv6_.set(index, value);
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @param value The ipv6 to add.
     * @return This builder for chaining.
     */
    public Builder addIpv6(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureIpv6IsMutable();
      ipv6_.add(value);
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @param values The ipv6 to add.
     * @return This builder for chaining.
     */
    public Builder addAllIpv6(
        Iterable<String> values) {
      ensureIpv6IsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, ipv6_);
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearIpv6() {
      ipv6_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000100);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string ipv6 = 9;</code>
     * @param value The bytes of the ipv6 to add.
     * @return This builder for chaining.
     */
    public Builder addIpv6Bytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureIpv6IsMutable();
      ipv6_.add(value);
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }

    /**
     * This list is valid only while runtimesBuilder_ is null. While bit 0x200 is clear, it may be
     * shared or unmodifiable and must be copied before it is changed.
     */
    private java.util.List<com.galrono.kastra.grpc.v1.InstalledRuntime> runtimes_ =
      java.util.Collections.emptyList();
    /**
     * Ownership is tracked by the bit, not by checking the list. The first edit after a build, a
     * clear or a merge makes a private ArrayList, and later edits reuse it.
     */
    private void ensureRuntimesIsMutable() {
      if (!((bitField0_ & 0x00000200) != 0)) {
        runtimes_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.InstalledRuntime>(runtimes_);
        bitField0_ |= 0x00000200;
      }
    }

    /**
     * Stays null until a nested builder is requested. From then on, it holds every runtime, and
     * runtimes_ stays null.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.InstalledRuntime, com.galrono.kastra.grpc.v1.InstalledRuntime.Builder, com.galrono.kastra.grpc.v1.InstalledRuntimeOrBuilder> runtimesBuilder_;

    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.InstalledRuntime> getRuntimesList() {
      if (runtimesBuilder_ == null) {
        // This is a read-only view, not a copy, so whether it shows later edits depends on whether
        // those edits copy runtimes_ first.
        return java.util.Collections.unmodifiableList(runtimes_);
      } else {
        return runtimesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public int getRuntimesCount() {
      if (runtimesBuilder_ == null) {
        return runtimes_.size();
      } else {
        return runtimesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.InstalledRuntime getRuntimes(int index) {
      if (runtimesBuilder_ == null) {
        return runtimes_.get(index);
      } else {
        return runtimesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder setRuntimes(
        int index, com.galrono.kastra.grpc.v1.InstalledRuntime value) {
      if (runtimesBuilder_ == null) {
        // In list mode, null is rejected here. In field-builder mode, the value goes straight to
        // runtimesBuilder_.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRuntimesIsMutable();
        runtimes_.set(index, value);
        onChanged();
      } else {
        runtimesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder setRuntimes(
        int index, com.galrono.kastra.grpc.v1.InstalledRuntime.Builder builderForValue) {
      if (runtimesBuilder_ == null) {
        ensureRuntimesIsMutable();
        // The value is built at call time, so later changes to builderForValue do not reach this
        // list.
        runtimes_.set(index, builderForValue.build());
        onChanged();
      } else {
        runtimesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder addRuntimes(com.galrono.kastra.grpc.v1.InstalledRuntime value) {
      if (runtimesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRuntimesIsMutable();
        runtimes_.add(value);
        onChanged();
      } else {
        runtimesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder addRuntimes(
        int index, com.galrono.kastra.grpc.v1.InstalledRuntime value) {
      if (runtimesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRuntimesIsMutable();
        runtimes_.add(index, value);
        onChanged();
      } else {
        runtimesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder addRuntimes(
        com.galrono.kastra.grpc.v1.InstalledRuntime.Builder builderForValue) {
      if (runtimesBuilder_ == null) {
        ensureRuntimesIsMutable();
        // As with setRuntimes, the builder is turned into a message now, so later edits to it are
        // not seen here.
        runtimes_.add(builderForValue.build());
        onChanged();
      } else {
        runtimesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder addRuntimes(
        int index, com.galrono.kastra.grpc.v1.InstalledRuntime.Builder builderForValue) {
      if (runtimesBuilder_ == null) {
        ensureRuntimesIsMutable();
        runtimes_.add(index, builderForValue.build());
        onChanged();
      } else {
        runtimesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder addAllRuntimes(
        Iterable<? extends com.galrono.kastra.grpc.v1.InstalledRuntime> values) {
      if (runtimesBuilder_ == null) {
        ensureRuntimesIsMutable();
        // The helper appends the values in order and rejects null elements.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, runtimes_);
        onChanged();
      } else {
        runtimesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder clearRuntimes() {
      if (runtimesBuilder_ == null) {
        // The list is replaced, not emptied in place, and the ownership bit is cleared, because
        // the old list may be shared with a built message.
        runtimes_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000200);
        onChanged();
      } else {
        runtimesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public Builder removeRuntimes(int index) {
      if (runtimesBuilder_ == null) {
        ensureRuntimesIsMutable();
        // An index out of range throws IndexOutOfBoundsException, after the list has already been
        // copied into a private one.
        runtimes_.remove(index);
        onChanged();
      } else {
        runtimesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.InstalledRuntime.Builder getRuntimesBuilder(
        int index) {
      // Asking for an element builder switches this builder permanently into field-builder mode.
      // Edits to the returned builder change the runtime at that index.
      return internalGetRuntimesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.InstalledRuntimeOrBuilder getRuntimesOrBuilder(
        int index) {
      if (runtimesBuilder_ == null) {
        return runtimes_.get(index);
      } else {
        return runtimesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.InstalledRuntimeOrBuilder>
         getRuntimesOrBuilderList() {
      if (runtimesBuilder_ != null) {
        return runtimesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(runtimes_);
      }
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.InstalledRuntime.Builder addRuntimesBuilder() {
      // A default InstalledRuntime is appended and its builder returned, so the new element is
      // filled in place through that builder.
      return internalGetRuntimesFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.InstalledRuntime.getDefaultInstance());
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.InstalledRuntime.Builder addRuntimesBuilder(
        int index) {
      return internalGetRuntimesFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.InstalledRuntime.getDefaultInstance());
    }
    /**
     * <code>repeated InstalledRuntime runtimes = 10;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.InstalledRuntime.Builder>
         getRuntimesBuilderList() {
      // Returns builders for all elements. This also forces field-builder mode.
      return internalGetRuntimesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.InstalledRuntime, com.galrono.kastra.grpc.v1.InstalledRuntime.Builder, com.galrono.kastra.grpc.v1.InstalledRuntimeOrBuilder>
        internalGetRuntimesFieldBuilder() {
      // The current list is handed over with its ownership flag, so the field builder knows
      // whether it may change the list or must copy it. runtimes_ is then nulled, so nothing can
      // read a stale list.
      if (runtimesBuilder_ == null) {
        runtimesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.InstalledRuntime, com.galrono.kastra.grpc.v1.InstalledRuntime.Builder, com.galrono.kastra.grpc.v1.InstalledRuntimeOrBuilder>(
                runtimes_,
                ((bitField0_ & 0x00000200) != 0),
                getParentForChildren(),
                isClean());
        runtimes_ = null;
      }
      return runtimesBuilder_;
    }

    /**
     * Field 11, managed the same way as ipv4_ under bit 0x400.
     */
    private LazyStringArrayList installedServices_ =
        LazyStringArrayList.emptyList();
    private void ensureInstalledServicesIsMutable() {
      if (!installedServices_.isModifiable()) {
        installedServices_ = new LazyStringArrayList(installedServices_);
      }
      bitField0_ |= 0x00000400;
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @return A list containing the installedServices.
     */
    public com.google.protobuf.ProtocolStringList
        getInstalledServicesList() {
      installedServices_.makeImmutable();
      return installedServices_;
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @return The count of installedServices.
     */
    public int getInstalledServicesCount() {
      return installedServices_.size();
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @param index The index of the element to return.
     * @return The installedServices at the given index.
     */
    public String getInstalledServices(int index) {
      return installedServices_.get(index);
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @param index The index of the value to return.
     * @return The bytes of the installedServices at the given index.
     */
    public com.google.protobuf.ByteString
        getInstalledServicesBytes(int index) {
      return installedServices_.getByteString(index);
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @param index The index to set the value at.
     * @param value The installedServices to set.
     * @return This builder for chaining.
     */
    public Builder setInstalledServices(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureInstalledServicesIsMutable();
      installedServices_.set(index, value);
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @param value The installedServices to add.
     * @return This builder for chaining.
     */
    public Builder addInstalledServices(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureInstalledServicesIsMutable();
      installedServices_.add(value);
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @param values The installedServices to add.
     * @return This builder for chaining.
     */
    public Builder addAllInstalledServices(
        Iterable<String> values) {
      ensureInstalledServicesIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, installedServices_);
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearInstalledServices() {
      installedServices_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000400);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string installed_services = 11;</code>
     * @param value The bytes of the installedServices to add.
     * @return This builder for chaining.
     */
    public Builder addInstalledServicesBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureInstalledServicesIsMutable();
      installedServices_.add(value);
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    /**
     * Field 12, held and set the same way as hostname_, under bit 0x800.
     */
    private Object agentVersion_ = "";
    /**
     * <code>string agent_version = 12;</code>
     * @return The agentVersion.
     */
    public String getAgentVersion() {
      Object ref = agentVersion_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        agentVersion_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string agent_version = 12;</code>
     * @return The bytes for agentVersion.
     */
    public com.google.protobuf.ByteString
        getAgentVersionBytes() {
      Object ref = agentVersion_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        agentVersion_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string agent_version = 12;</code>
     * @param value The agentVersion to set.
     * @return This builder for chaining.
     */
    public Builder setAgentVersion(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      agentVersion_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>string agent_version = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearAgentVersion() {
      agentVersion_ = getDefaultInstance().getAgentVersion();
      bitField0_ = (bitField0_ & ~0x00000800);
      onChanged();
      return this;
    }
    /**
     * <code>string agent_version = 12;</code>
     * @param value The bytes for agentVersion to set.
     * @return This builder for chaining.
     */
    public Builder setAgentVersionBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      agentVersion_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }

    /**
     * Field 13, held and set the same way as hostname_, under bit 0x1000.
     */
    private Object wwwFilesystem_ = "";
    /**
     * <code>string www_filesystem = 13;</code>
     * @return The wwwFilesystem.
     */
    public String getWwwFilesystem() {
      Object ref = wwwFilesystem_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        wwwFilesystem_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string www_filesystem = 13;</code>
     * @return The bytes for wwwFilesystem.
     */
    public com.google.protobuf.ByteString
        getWwwFilesystemBytes() {
      Object ref = wwwFilesystem_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        wwwFilesystem_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string www_filesystem = 13;</code>
     * @param value The wwwFilesystem to set.
     * @return This builder for chaining.
     */
    public Builder setWwwFilesystem(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      wwwFilesystem_ = value;
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>string www_filesystem = 13;</code>
     * @return This builder for chaining.
     */
    public Builder clearWwwFilesystem() {
      wwwFilesystem_ = getDefaultInstance().getWwwFilesystem();
      bitField0_ = (bitField0_ & ~0x00001000);
      onChanged();
      return this;
    }
    /**
     * <code>string www_filesystem = 13;</code>
     * @param value The bytes for wwwFilesystem to set.
     * @return This builder for chaining.
     */
    public Builder setWwwFilesystemBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      wwwFilesystem_ = value;
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }

    /**
     * Field 14, managed the same way as ipv4_ under bit 0x2000.
     */
    private LazyStringArrayList containerSubnets_ =
        LazyStringArrayList.emptyList();
    private void ensureContainerSubnetsIsMutable() {
      if (!containerSubnets_.isModifiable()) {
        containerSubnets_ = new LazyStringArrayList(containerSubnets_);
      }
      bitField0_ |= 0x00002000;
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @return A list containing the containerSubnets.
     */
    public com.google.protobuf.ProtocolStringList
        getContainerSubnetsList() {
      containerSubnets_.makeImmutable();
      return containerSubnets_;
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @return The count of containerSubnets.
     */
    public int getContainerSubnetsCount() {
      return containerSubnets_.size();
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @param index The index of the element to return.
     * @return The containerSubnets at the given index.
     */
    public String getContainerSubnets(int index) {
      return containerSubnets_.get(index);
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @param index The index of the value to return.
     * @return The bytes of the containerSubnets at the given index.
     */
    public com.google.protobuf.ByteString
        getContainerSubnetsBytes(int index) {
      return containerSubnets_.getByteString(index);
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @param index The index to set the value at.
     * @param value The containerSubnets to set.
     * @return This builder for chaining.
     */
    public Builder setContainerSubnets(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureContainerSubnetsIsMutable();
      containerSubnets_.set(index, value);
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @param value The containerSubnets to add.
     * @return This builder for chaining.
     */
    public Builder addContainerSubnets(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureContainerSubnetsIsMutable();
      containerSubnets_.add(value);
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @param values The containerSubnets to add.
     * @return This builder for chaining.
     */
    public Builder addAllContainerSubnets(
        Iterable<String> values) {
      ensureContainerSubnetsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, containerSubnets_);
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @return This builder for chaining.
     */
    public Builder clearContainerSubnets() {
      containerSubnets_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00002000);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string container_subnets = 14;</code>
     * @param value The bytes of the containerSubnets to add.
     * @return This builder for chaining.
     */
    public Builder addContainerSubnetsBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      ensureContainerSubnetsIsMutable();
      containerSubnets_.add(value);
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }

    /**
     * Field 15, held and set the same way as hostname_, under bit 0x4000.
     */
    private Object mariadbSocket_ = "";
    /**
     * <code>string mariadb_socket = 15;</code>
     * @return The mariadbSocket.
     */
    public String getMariadbSocket() {
      Object ref = mariadbSocket_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        mariadbSocket_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string mariadb_socket = 15;</code>
     * @return The bytes for mariadbSocket.
     */
    public com.google.protobuf.ByteString
        getMariadbSocketBytes() {
      Object ref = mariadbSocket_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        mariadbSocket_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string mariadb_socket = 15;</code>
     * @param value The mariadbSocket to set.
     * @return This builder for chaining.
     */
    public Builder setMariadbSocket(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      mariadbSocket_ = value;
      bitField0_ |= 0x00004000;
      onChanged();
      return this;
    }
    /**
     * <code>string mariadb_socket = 15;</code>
     * @return This builder for chaining.
     */
    public Builder clearMariadbSocket() {
      mariadbSocket_ = getDefaultInstance().getMariadbSocket();
      bitField0_ = (bitField0_ & ~0x00004000);
      onChanged();
      return this;
    }
    /**
     * <code>string mariadb_socket = 15;</code>
     * @param value The bytes for mariadbSocket to set.
     * @return This builder for chaining.
     */
    public Builder setMariadbSocketBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      mariadbSocket_ = value;
      bitField0_ |= 0x00004000;
      onChanged();
      return this;
    }

    /**
     * Field 16, held and set the same way as hostname_, under bit 0x8000.
     */
    private Object bestandKennung_ = "";
    /**
     * <code>string bestand_kennung = 16;</code>
     * @return The bestandKennung.
     */
    public String getBestandKennung() {
      Object ref = bestandKennung_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        bestandKennung_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string bestand_kennung = 16;</code>
     * @return The bytes for bestandKennung.
     */
    public com.google.protobuf.ByteString
        getBestandKennungBytes() {
      Object ref = bestandKennung_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        bestandKennung_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string bestand_kennung = 16;</code>
     * @param value The bestandKennung to set.
     * @return This builder for chaining.
     */
    public Builder setBestandKennung(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      bestandKennung_ = value;
      bitField0_ |= 0x00008000;
      onChanged();
      return this;
    }
    /**
     * <code>string bestand_kennung = 16;</code>
     * @return This builder for chaining.
     */
    public Builder clearBestandKennung() {
      bestandKennung_ = getDefaultInstance().getBestandKennung();
      bitField0_ = (bitField0_ & ~0x00008000);
      onChanged();
      return this;
    }
    /**
     * <code>string bestand_kennung = 16;</code>
     * @param value The bytes for bestandKennung to set.
     * @return This builder for chaining.
     */
    public Builder setBestandKennungBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      bestandKennung_ = value;
      bitField0_ |= 0x00008000;
      onChanged();
      return this;
    }
  }

  /**
   * A single shared instance with every field at its default. newBuilder, mergeFrom and the clear
   * methods compare against it or read defaults from it.
   */
  private static final com.galrono.kastra.grpc.v1.NodeFacts DEFAULT_INSTANCE;
  static {
    // Created with the no-argument constructor, so its runtimes_ is the empty list and not null.
    DEFAULT_INSTANCE = new com.galrono.kastra.grpc.v1.NodeFacts();
  }

  public static com.galrono.kastra.grpc.v1.NodeFacts getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<NodeFacts>
      PARSER = new com.google.protobuf.AbstractParser<NodeFacts>() {
    @Override
    public NodeFacts parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parsing always starts from an empty builder, so fields missing from the input keep their
      // defaults.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The message read so far is attached to the exception, so callers can inspect partial
        // data after a failure.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // This is turned into a protocol error with the partial message attached, so callers
        // handle a single exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other read failure is wrapped the same way. The public parseFrom overloads that take
        // streams unwrap it again.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is used instead of build, so no initialization check runs on parsed data.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<NodeFacts> parser() {
    // Every parse path in this class shares this one stateless parser instance.
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<NodeFacts> getParserForType() {
    // Returns the same PARSER, for code that holds only a message instance.
    return PARSER;
  }

  @Override
  public com.galrono.kastra.grpc.v1.NodeFacts getDefaultInstanceForType() {
    // Returns the shared default instance, the same object as getDefaultInstance.
    return DEFAULT_INSTANCE;
  }

}
