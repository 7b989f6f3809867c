/*
 * Holds the file descriptor from which the SshOverview, its nested EffectiveConfigEntry, SshUser
 * and SshKey message types are resolved. It also holds a descriptor and a reflection accessor
 * table for each of them. Everything is built once in the static initializer: first the file
 * descriptor, then each message descriptor by index, then the tables. The fields are
 * package-private, so other classes in this package can read them. The Timestamp file descriptor
 * is a dependency and must be available first.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.GeneratedFile;
import com.google.protobuf.RuntimeVersion;

public final class Ssh extends GeneratedFile {
  private Ssh() {}
  static {
    // Fails class initialization if the protobuf runtime is incompatible with the version this
    // class declares.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "Ssh");
  }
  /**
   * No extensions are registered, so this leaves the registry unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The full registry is passed to the lite overload, so both overloads do nothing.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_SshOverview_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_SshOverview_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_SshOverview_EffectiveConfigEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_SshOverview_EffectiveConfigEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_SshUser_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_SshUser_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_SshKey_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_SshKey_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static final com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the file descriptor, split into string literals, which
    // internalBuildGeneratedFileFrom parses. The accessor name arrays below depend on its field
    // order, so the two must change together.
    java.lang.String[] descriptorData = {
      "\n\023kastra/v1/ssh.proto\022\tkastra.v1\032\037google/" +
      "protobuf/timestamp.proto\"\362\001\n\013SshOverview" +
      "\022!\n\005users\030\001 \003(\0132\022.kastra.v1.SshUser\022E\n\020e" +
      "ffective_config\030\002 \003(\0132+.kastra.v1.SshOve" +
      "rview.EffectiveConfigEntry\022\031\n\021log_level_" +
      "verbose\030\003 \001(\010\022\017\n\007warning\030\004 \001(\t\022\025\n\rzeitra" +
      "um_tage\030\005 \001(\005\0326\n\024EffectiveConfigEntry\022\013\n" +
      "\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"f\n\007SshUser" +
      "\022\020\n\010username\030\001 \001(\t\022\013\n\003uid\030\002 \001(\005\022\014\n\004home\030" +
      "\003 \001(\t\022\r\n\005shell\030\004 \001(\t\022\037\n\004keys\030\005 \003(\0132\021.kas" +
      "tra.v1.SshKey\"\342\001\n\006SshKey\022\020\n\010key_type\030\001 \001" +
      "(\t\022\014\n\004bits\030\002 \001(\005\022\032\n\022fingerprint_sha256\030\003" +
      " \001(\t\022\017\n\007comment\030\004 \001(\t\022\014\n\004file\030\005 \001(\t\022\021\n\te" +
      "ver_used\030\006 \001(\010\022-\n\tlast_used\030\007 \001(\0132\032.goog" +
      "le.protobuf.Timestamp\022\026\n\016last_source_ip\030" +
      "\010 \001(\t\022\022\n\nlogins_30d\030\t \001(\005\022\017\n\007options\030\n " +
      "\003(\tBQ\n\032com.galrono.kastra.grpc.v1P\001Z1m" +
      "aker.example/kastra/agent/gen/kastra/v1;" +
      "kastrav1b\006proto3"
    };
    // Cross-type references in the data are resolved against the Timestamp file descriptor passed
    // in here.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
        });
    // Message types are looked up by declaration order: 0 is SshOverview, 1 is SshUser and 2 is
    // SshKey. Reordering them without updating these indexes would bind the wrong descriptors.
    internal_static_kastra_v1_SshOverview_descriptor =
      getDescriptor().getMessageType(0);
    // The accessor table pairs each name, by position, with the descriptor field at the same
    // index. The names are the property stems used to find the getter and setter methods.
    internal_static_kastra_v1_SshOverview_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_SshOverview_descriptor,
        new java.lang.String[] { "Users", "EffectiveConfig", "LogLevelVerbose", "Warning", "ZeitraumTage", });
    // Nested type 0 is the map entry with Key and Value, which backs the effective_config map.
    internal_static_kastra_v1_SshOverview_EffectiveConfigEntry_descriptor =
      internal_static_kastra_v1_SshOverview_descriptor.getNestedType(0);
    internal_static_kastra_v1_SshOverview_EffectiveConfigEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_SshOverview_EffectiveConfigEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_kastra_v1_SshUser_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_kastra_v1_SshUser_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_SshUser_descriptor,
        new java.lang.String[] { "Username", "Uid", "Home", "Shell", "Keys", });
    internal_static_kastra_v1_SshKey_descriptor =
      getDescriptor().getMessageType(2);
    internal_static_kastra_v1_SshKey_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_SshKey_descriptor,
        new java.lang.String[] { "KeyType", "Bits", "FingerprintSha256", "Comment", "File", "EverUsed", "LastUsed", "LastSourceIp", "Logins30D", "Options", });
    // Resolves the features of all descriptors once every table exists, and freezes them.
    descriptor.resolveAllFeaturesImmutable();
    // Touches the Timestamp descriptor so its class is initialized; the returned value is
    // discarded.
    com.google.protobuf.TimestampProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
