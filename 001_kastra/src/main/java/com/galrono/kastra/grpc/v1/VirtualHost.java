/*
 * Holds one virtual host's settings as an immutable protobuf message, plus a mutable Builder that
 * produces it. Data enters in one of three ways: through the Builder's setters, through mergeFrom
 * of another VirtualHost, or through PARSER, which feeds wire bytes into a fresh Builder and then
 * calls buildPartial. buildPartial copies every field that the builder's bit mask marks as set
 * into a new message. For output, getSerializedSize must run before writeTo, because writeTo reads
 * a packed-list length that getSerializedSize caches. The Builder tracks fields with a 31-bit
 * mask, and buildPartial0 maps it onto the message's eight presence bits.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * Message representing a VirtualHost
 * </pre>
 *
 * Protobuf type {@code kastra.v1.VirtualHost}
 */
@SuppressWarnings("serial")
public final class VirtualHost extends GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:kastra.v1.VirtualHost)
    VirtualHostOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once, when the class is loaded and before any instance exists. It hands RuntimeVersion
    // the version numbers and the message name shown here, so the protobuf runtime on the
    // classpath is checked against them at that point and not later, in the middle of a parse or a
    // write.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "VirtualHost");
  }
  // Use VirtualHost.newBuilder() to construct.
  private VirtualHost(GeneratedMessage.Builder<?> builder) {
    // Only Builder.buildPartial calls this constructor. Nothing but the builder reference is
    // passed up. Every field value is copied in afterwards by buildPartialRepeatedFields and
    // buildPartial0. The four message lists (aliases_, routes_, containerDatabases_, errorPages_)
    // have no field initializer, so they stay null until buildPartialRepeatedFields assigns them.
    // buildPartial always calls that method immediately after this constructor.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE. The string and scalar fields already have initializers,
   * but the four message lists do not. Without the explicit empty lists here, getAliasesCount,
   * writeTo, equals and hashCode on the default instance would hit a null list. Every empty or
   * absent-field read in this class depends on that instance being fully initialized.
   */
  private VirtualHost() {
    hostname_ = "";
    parentHostname_ = "";
    aliases_ = java.util.Collections.emptyList();
    documentRoot_ = "";
    runtime_ = 0;
    mode_ = 0;
    directory_ = "";
    waf_ = 0;
    wafExcludedRuleIds_ = emptyLongList();
    indexFiles_ = com.google.protobuf.LazyStringArrayList.emptyList();
    routes_ = java.util.Collections.emptyList();
    containerDatabases_ = java.util.Collections.emptyList();
    errorPages_ = java.util.Collections.emptyList();
    maintenanceAllow_ = com.google.protobuf.LazyStringArrayList.emptyList();
  }

  /**
   * The static and instance descriptor accessors return the same descriptor object held by State.
   * Reflection-based code therefore sees one schema for messages and builders alike, and hashCode
   * mixes this object's hash into every message hash.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_VirtualHost_descriptor;
  }

  @java.lang.Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_VirtualHost_descriptor;
  }

  /**
   * Field reflection goes through this table. ensureFieldAccessorsInitialized binds it to
   * VirtualHost and VirtualHost.Builder the first time it is needed, and later calls get back the
   * already-bound table. The Builder's own copy of this method binds the same pair of classes.
   */
  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_VirtualHost_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.galrono.kastra.grpc.v1.VirtualHost.class, com.galrono.kastra.grpc.v1.VirtualHost.Builder.class);
  }

  /**
   * Message presence bits, which are separate from the Builder's wider mask. Only the eight
   * singular sub-message fields have a bit here: 0x01 php, 0x02 node, 0x04 proxy, 0x08 docker,
   * 0x10 custom, 0x20 certificate, 0x40 redis, 0x80 webserver. Scalars, strings, enums and lists
   * carry no presence. For them a zero, empty or false value stands for unset, and that value is
   * never written to the wire.
   */
  private int bitField0_;
  public static final int ID_FIELD_NUMBER = 1;
  /**
   * A plain long with no presence. Zero cannot be told apart from never set, so writeTo skips it,
   * and mergeFrom never lets a zero id from another message overwrite a nonzero one here.
   */
  private long id_ = 0L;
  /**
   * <pre>
   * Identifiant du VirtualHost
   * </pre>
   *
   * <code>int64 id = 1;</code>
   * @return The id.
   */
  @java.lang.Override
  public long getId() {
    return id_;
  }

  public static final int HOSTNAME_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString holding the same UTF-8 text. Parsing stores a String.
   * getHostnameBytes replaces a String with its encoded bytes, and getHostname turns bytes back
   * into a String; each caches the form it produced. The field is volatile so that a form cached
   * by one thread becomes visible to others.
   */
  @SuppressWarnings("serial")
  private volatile java.lang.Object hostname_ = "";
  /**
   * <pre>
   * Nom de l'hôte du VirtualHost
   * </pre>
   *
   * <code>string hostname = 2;</code>
   * @return The hostname.
   */
  @java.lang.Override
  public java.lang.String getHostname() {
    // Returns a cached String at once. Otherwise it decodes the ByteString as UTF-8 and stores the
    // resulting String, so later calls skip the decoding. For example, after getHostnameBytes has
    // turned "example.org" into 11 bytes, this call decodes them and puts the String back in the
    // field.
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
   * <pre>
   * Nom de l'hôte du VirtualHost
   * </pre>
   *
   * <code>string hostname = 2;</code>
   * @return The bytes for hostname.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getHostnameBytes() {
    // The mirror of getHostname. A String is encoded as UTF-8 once, the ByteString is cached in
    // hostname_, and that cached ByteString is returned. A name containing a non-ASCII letter
    // takes more bytes than characters: "café" becomes 5 bytes, because é needs two bytes in
    // UTF-8.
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

  public static final int PARENT_HOSTNAME_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile java.lang.Object parentHostname_ = "";
  /**
   * <pre>
   * Nom de l'hôte du VirtualHost parent
   * </pre>
   *
   * <code>string parent_hostname = 3;</code>
   * @return The parentHostname.
   */
  @java.lang.Override
  public java.lang.String getParentHostname() {
    // Uses the same lazy String-or-ByteString switch as getHostname, applied to parentHostname_.
    // The empty string is the default, and writeTo omits it.
    java.lang.Object ref = parentHostname_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      parentHostname_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * Nom de l'hôte du VirtualHost parent
   * </pre>
   *
   * <code>string parent_hostname = 3;</code>
   * @return The bytes for parentHostname.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getParentHostnameBytes() {
    // Encodes and caches the parent hostname's bytes. writeTo passes the raw field to writeString,
    // so whichever form is cached at that moment is the one serialized; both forms produce the
    // same bytes on the wire.
    java.lang.Object ref = parentHostname_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      parentHostname_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int ALIASES_FIELD_NUMBER = 4;
  /**
   * Assigned once, in buildPartialRepeatedFields, and never reassigned. It is the shared empty
   * list, an unmodifiable wrapper around the builder's former list, or the list produced by the
   * builder's RepeatedFieldBuilder. Element order is the order in which aliases were added or
   * parsed.
   */
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.Alias> aliases_;
  /**
   * <pre>
   * Alias du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.Alias aliases = 4;</code>
   */
  @java.lang.Override
  public java.util.List<com.galrono.kastra.grpc.v1.Alias> getAliasesList() {
    return aliases_;
  }
  /**
   * <pre>
   * Alias du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.Alias aliases = 4;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.AliasOrBuilder> 
      getAliasesOrBuilderList() {
    // Returns the same backing list as getAliasesList; the OrBuilder form only widens the declared
    // element type for callers that accept both messages and builders.
    return aliases_;
  }
  /**
   * <pre>
   * Alias du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.Alias aliases = 4;</code>
   */
  @java.lang.Override
  public int getAliasesCount() {
    return aliases_.size();
  }
  /**
   * <pre>
   * Alias du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.Alias aliases = 4;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Alias getAliases(int index) {
    // Indexed reads follow java.util.List rules: an index outside 0 to count minus 1 throws
    // instead of returning null or a default Alias.
    return aliases_.get(index);
  }
  /**
   * <pre>
   * Alias du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.Alias aliases = 4;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.AliasOrBuilder getAliasesOrBuilder(
      int index) {
    return aliases_.get(index);
  }

  public static final int DOCUMENT_ROOT_FIELD_NUMBER = 5;
  /**
   * Stored in the same two forms as hostname_. This class never checks the text as a path, so any
   * valid UTF-8 string is accepted; an empty one counts as unset and is not written.
   */
  @SuppressWarnings("serial")
  private volatile java.lang.Object documentRoot_ = "";
  /**
   * <pre>
   * Répertoire racine des documents du VirtualHost
   * </pre>
   *
   * <code>string document_root = 5;</code>
   * @return The documentRoot.
   */
  @java.lang.Override
  public java.lang.String getDocumentRoot() {
    java.lang.Object ref = documentRoot_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      documentRoot_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * Répertoire racine des documents du VirtualHost
   * </pre>
   *
   * <code>string document_root = 5;</code>
   * @return The bytes for documentRoot.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getDocumentRootBytes() {
    java.lang.Object ref = documentRoot_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      documentRoot_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int RUNTIME_FIELD_NUMBER = 6;
  /**
   * Holds the raw wire number, not a RuntimeType constant. A number this code has no constant for
   * therefore survives parsing and re-serializing unchanged, instead of being lost or replaced.
   */
  private int runtime_ = 0;
  /**
   * <pre>
   * Type de runtime
   * </pre>
   *
   * <code>.kastra.v1.RuntimeType runtime = 6;</code>
   * @return The enum numeric value on the wire for runtime.
   */
  @java.lang.Override public int getRuntimeValue() {
    return runtime_;
  }
  /**
   * <pre>
   * Type de runtime
   * </pre>
   *
   * <code>.kastra.v1.RuntimeType runtime = 6;</code>
   * @return The runtime.
   */
  @java.lang.Override public com.galrono.kastra.grpc.v1.RuntimeType getRuntime() {
    // forNumber returns null for a number with no matching constant, and that case is mapped to
    // UNRECOGNIZED. getRuntimeValue still returns the original number, so code that must keep or
    // forward unknown values should read the Value accessor.
    com.galrono.kastra.grpc.v1.RuntimeType result = com.galrono.kastra.grpc.v1.RuntimeType.forNumber(runtime_);
    return result == null ? com.galrono.kastra.grpc.v1.RuntimeType.UNRECOGNIZED : result;
  }

  public static final int MODE_FIELD_NUMBER = 7;
  /**
   * A raw VhostMode number, handled exactly like runtime_. equals and hashCode use this int, not
   * the enum, so two different unrecognised numbers still make two messages unequal.
   */
  private int mode_ = 0;
  /**
   * <pre>
   * Mode de traitement
   * </pre>
   *
   * <code>.kastra.v1.VhostMode mode = 7;</code>
   * @return The enum numeric value on the wire for mode.
   */
  @java.lang.Override public int getModeValue() {
    return mode_;
  }
  /**
   * <pre>
   * Mode de traitement
   * </pre>
   *
   * <code>.kastra.v1.VhostMode mode = 7;</code>
   * @return The mode.
   */
  @java.lang.Override public com.galrono.kastra.grpc.v1.VhostMode getMode() {
    com.galrono.kastra.grpc.v1.VhostMode result = com.galrono.kastra.grpc.v1.VhostMode.forNumber(mode_);
    return result == null ? com.galrono.kastra.grpc.v1.VhostMode.UNRECOGNIZED : result;
  }

  /**
   * This field's number is 21, although it is declared next to mode (7). writeTo and
   * getSerializedSize emit fields in field-number order, so directory is written after enabled
   * (20) rather than after mode. Builder bit positions follow declaration order instead, which is
   * why its builder bit is 0x80.
   */
  public static final int DIRECTORY_FIELD_NUMBER = 21;
  @SuppressWarnings("serial")
  private volatile java.lang.Object directory_ = "";
  /**
   * <pre>
   * Répertoire d'installation du VHost
   * </pre>
   *
   * <code>string directory = 21;</code>
   * @return The directory.
   */
  @java.lang.Override
  public java.lang.String getDirectory() {
    // Decodes and caches the same way as getHostname. The empty default is what writeTo and
    // getSerializedSize treat as absent.
    java.lang.Object ref = directory_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      directory_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * Répertoire d'installation du VHost
   * </pre>
   *
   * <code>string directory = 21;</code>
   * @return The bytes for directory.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getDirectoryBytes() {
    java.lang.Object ref = directory_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      directory_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int PHP_FIELD_NUMBER = 8;
  /**
   * Null until buildPartial0 copies a value in. Whether php is present is decided by bit 0x01 of
   * bitField0_ and never by testing this field for null, so every reader must go through hasPhp.
   */
  private com.galrono.kastra.grpc.v1.PhpSettings php_;
  /**
   * <pre>
   * Paramètres PHP
   * </pre>
   *
   * <code>.kastra.v1.PhpSettings php = 8;</code>
   * @return Whether the php field is set.
   */
  @java.lang.Override
  public boolean hasPhp() {
    // True only when the builder had php marked (builder bit 0x100). That holds even if the
    // assigned value is an all-default PhpSettings, which is how an explicitly empty php block is
    // kept apart from a missing one on the wire and in equals.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Paramètres PHP
   * </pre>
   *
   * <code>.kastra.v1.PhpSettings php = 8;</code>
   * @return The php.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.PhpSettings getPhp() {
    // Never returns null. An absent php yields PhpSettings.getDefaultInstance(), which looks the
    // same as an empty one, so callers who need to know whether php was given must ask hasPhp.
    return php_ == null ? com.galrono.kastra.grpc.v1.PhpSettings.getDefaultInstance() : php_;
  }
  /**
   * <pre>
   * Paramètres PHP
   * </pre>
   *
   * <code>.kastra.v1.PhpSettings php = 8;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.PhpSettingsOrBuilder getPhpOrBuilder() {
    // On a built message there is no nested builder, so this returns exactly what getPhp returns,
    // including the default instance when php is absent.
    return php_ == null ? com.galrono.kastra.grpc.v1.PhpSettings.getDefaultInstance() : php_;
  }

  public static final int NODE_FIELD_NUMBER = 9;
  /**
   * Presence bit 0x02, fed from builder bit 0x200. Like php_, this field is null when absent, and
   * getNode substitutes the shared default instance.
   */
  private com.galrono.kastra.grpc.v1.NodeSettings node_;
  /**
   * <pre>
   * Paramètres Node
   * </pre>
   *
   * <code>.kastra.v1.NodeSettings node = 9;</code>
   * @return Whether the node field is set.
   */
  @java.lang.Override
  public boolean hasNode() {
    // Tests bit 0x02. writeTo, getSerializedSize, equals and hashCode all consult this bit rather
    // than node_ itself, so the four stay consistent with one another.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * Paramètres Node
   * </pre>
   *
   * <code>.kastra.v1.NodeSettings node = 9;</code>
   * @return The node.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.NodeSettings getNode() {
    return node_ == null ? com.galrono.kastra.grpc.v1.NodeSettings.getDefaultInstance() : node_;
  }
  /**
   * <pre>
   * Paramètres Node
   * </pre>
   *
   * <code>.kastra.v1.NodeSettings node = 9;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.NodeSettingsOrBuilder getNodeOrBuilder() {
    return node_ == null ? com.galrono.kastra.grpc.v1.NodeSettings.getDefaultInstance() : node_;
  }

  public static final int PROXY_FIELD_NUMBER = 10;
  /**
   * Presence bit 0x04, set by buildPartial0 when the builder had bit 0x400.
   */
  private com.galrono.kastra.grpc.v1.ProxySettings proxy_;
  /**
   * <pre>
   * Paramètres du proxy
   * </pre>
   *
   * <code>.kastra.v1.ProxySettings proxy = 10;</code>
   * @return Whether the proxy field is set.
   */
  @java.lang.Override
  public boolean hasProxy() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * Paramètres du proxy
   * </pre>
   *
   * <code>.kastra.v1.ProxySettings proxy = 10;</code>
   * @return The proxy.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ProxySettings getProxy() {
    // Substitutes the default ProxySettings when proxy is absent. That default is shared by all
    // callers and cannot be changed, so nobody can alter the absent state through the returned
    // object.
    return proxy_ == null ? com.galrono.kastra.grpc.v1.ProxySettings.getDefaultInstance() : proxy_;
  }
  /**
   * <pre>
   * Paramètres du proxy
   * </pre>
   *
   * <code>.kastra.v1.ProxySettings proxy = 10;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ProxySettingsOrBuilder getProxyOrBuilder() {
    return proxy_ == null ? com.galrono.kastra.grpc.v1.ProxySettings.getDefaultInstance() : proxy_;
  }

  public static final int DOCKER_FIELD_NUMBER = 11;
  /**
   * Presence bit 0x08, fed from builder bit 0x800. Because presence is tracked apart from content,
   * a docker block with all-default content is still serialized as a key followed by a zero
   * length.
   */
  private com.galrono.kastra.grpc.v1.DockerSettings docker_;
  /**
   * <pre>
   * Paramètres Docker
   * </pre>
   *
   * <code>.kastra.v1.DockerSettings docker = 11;</code>
   * @return Whether the docker field is set.
   */
  @java.lang.Override
  public boolean hasDocker() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <pre>
   * Paramètres Docker
   * </pre>
   *
   * <code>.kastra.v1.DockerSettings docker = 11;</code>
   * @return The docker.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.DockerSettings getDocker() {
    return docker_ == null ? com.galrono.kastra.grpc.v1.DockerSettings.getDefaultInstance() : docker_;
  }
  /**
   * <pre>
   * Paramètres Docker
   * </pre>
   *
   * <code>.kastra.v1.DockerSettings docker = 11;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.DockerSettingsOrBuilder getDockerOrBuilder() {
    return docker_ == null ? com.galrono.kastra.grpc.v1.DockerSettings.getDefaultInstance() : docker_;
  }

  public static final int CUSTOM_FIELD_NUMBER = 12;
  /**
   * Presence bit 0x10, fed from builder bit 0x1000. Like the other sub-messages, it is compared
   * and hashed only when present.
   */
  private com.galrono.kastra.grpc.v1.CustomConfig custom_;
  /**
   * <pre>
   * Configuration personnalisée
   * </pre>
   *
   * <code>.kastra.v1.CustomConfig custom = 12;</code>
   * @return Whether the custom field is set.
   */
  @java.lang.Override
  public boolean hasCustom() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <pre>
   * Configuration personnalisée
   * </pre>
   *
   * <code>.kastra.v1.CustomConfig custom = 12;</code>
   * @return The custom.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.CustomConfig getCustom() {
    return custom_ == null ? com.galrono.kastra.grpc.v1.CustomConfig.getDefaultInstance() : custom_;
  }
  /**
   * <pre>
   * Configuration personnalisée
   * </pre>
   *
   * <code>.kastra.v1.CustomConfig custom = 12;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.CustomConfigOrBuilder getCustomOrBuilder() {
    return custom_ == null ? com.galrono.kastra.grpc.v1.CustomConfig.getDefaultInstance() : custom_;
  }

  public static final int CERTIFICATE_FIELD_NUMBER = 13;
  /**
   * Presence bit 0x20, fed from builder bit 0x2000. Through getCertificate, an absent certificate
   * and an empty one both read back as Certificate.getDefaultInstance(); only hasCertificate tells
   * them apart.
   */
  private com.galrono.kastra.grpc.v1.Certificate certificate_;
  /**
   * <pre>
   * Certificat TLS pour le VirtualHost
   * </pre>
   *
   * <code>.kastra.v1.Certificate certificate = 13;</code>
   * @return Whether the certificate field is set.
   */
  @java.lang.Override
  public boolean hasCertificate() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <pre>
   * Certificat TLS pour le VirtualHost
   * </pre>
   *
   * <code>.kastra.v1.Certificate certificate = 13;</code>
   * @return The certificate.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.Certificate getCertificate() {
    return certificate_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance() : certificate_;
  }
  /**
   * <pre>
   * Certificat TLS pour le VirtualHost
   * </pre>
   *
   * <code>.kastra.v1.Certificate certificate = 13;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.CertificateOrBuilder getCertificateOrBuilder() {
    return certificate_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance() : certificate_;
  }

  public static final int FORCE_HTTPS_FIELD_NUMBER = 14;
  /**
   * A plain boolean without presence. False is both the default and the unset state, so only true
   * is ever written. mergeFrom can turn it on from another message, but it can never turn it back
   * off.
   */
  private boolean forceHttps_ = false;
  /**
   * <pre>
   * Activer la redirection HTTPS
   * </pre>
   *
   * <code>bool force_https = 14;</code>
   * @return The forceHttps.
   */
  @java.lang.Override
  public boolean getForceHttps() {
    return forceHttps_;
  }

  public static final int HSTS_FIELD_NUMBER = 15;
  /**
   * Independent of forceHttps_ in this class: nothing here requires or clears one when the other
   * changes, so any combination of the two flags can be built and serialized.
   */
  private boolean hsts_ = false;
  /**
   * <pre>
   * Activer le header Strict-Transport-Security (HSTS)
   * </pre>
   *
   * <code>bool hsts = 15;</code>
   * @return The hsts.
   */
  @java.lang.Override
  public boolean getHsts() {
    return hsts_;
  }

  public static final int WAF_FIELD_NUMBER = 16;
  /**
   * A raw WafMode number, treated like runtime_. Unknown numbers are kept, serialized as they are,
   * and surface as UNRECOGNIZED from getWaf.
   */
  private int waf_ = 0;
  /**
   * <pre>
   * Mode WAF
   * </pre>
   *
   * <code>.kastra.v1.WafMode waf = 16;</code>
   * @return The enum numeric value on the wire for waf.
   */
  @java.lang.Override public int getWafValue() {
    return waf_;
  }
  /**
   * <pre>
   * Mode WAF
   * </pre>
   *
   * <code>.kastra.v1.WafMode waf = 16;</code>
   * @return The waf.
   */
  @java.lang.Override public com.galrono.kastra.grpc.v1.WafMode getWaf() {
    com.galrono.kastra.grpc.v1.WafMode result = com.galrono.kastra.grpc.v1.WafMode.forNumber(waf_);
    return result == null ? com.galrono.kastra.grpc.v1.WafMode.UNRECOGNIZED : result;
  }

  public static final int WAF_EXCLUDED_RULE_IDS_FIELD_NUMBER = 17;
  /**
   * A packed list of longs. After buildPartial it is the builder's list frozen by makeImmutable,
   * so the message and its builder may share one array. The builder's next edit then makes its own
   * copy, and the message never changes.
   */
  @SuppressWarnings("serial")
  private com.google.protobuf.Internal.LongList wafExcludedRuleIds_ =
      emptyLongList();
  /**
   * <pre>
   * IDs de règles WAF exclues
   * </pre>
   *
   * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
   * @return A list containing the wafExcludedRuleIds.
   */
  @java.lang.Override
  public java.util.List<java.lang.Long>
      getWafExcludedRuleIdsList() {
    return wafExcludedRuleIds_;
  }
  /**
   * <pre>
   * IDs de règles WAF exclues
   * </pre>
   *
   * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
   * @return The count of wafExcludedRuleIds.
   */
  @java.lang.Override
  public int getWafExcludedRuleIdsCount() {
    // Count of stored ids, including duplicates, since nothing in this class removes repeated
    // values.
    return wafExcludedRuleIds_.size();
  }
  /**
   * <pre>
   * IDs de règles WAF exclues
   * </pre>
   *
   * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
   * @param index The index of the element to return.
   * @return The wafExcludedRuleIds at the given index.
   */
  @java.lang.Override
  public long getWafExcludedRuleIds(int index) {
    // Reads a primitive long directly, without boxing. getWafExcludedRuleIdsList exposes the same
    // storage as a List of Long.
    return wafExcludedRuleIds_.getLong(index);
  }
  /**
   * The byte length of the packed payload, excluding its key and length prefix. getSerializedSize
   * writes it and writeTo reads it. It stays -1 only until the first size computation, which is
   * why writeTo calls getSerializedSize before writing anything.
   */
  private int wafExcludedRuleIdsMemoizedSerializedSize = -1;

  public static final int APACHE_PORT_FIELD_NUMBER = 18;
  /**
   * An int32 with no range check anywhere in this class. Zero means unset and is not written. A
   * negative value would be encoded as a ten-byte varint, as protobuf does for negative int32
   * values.
   */
  private int apachePort_ = 0;
  /**
   * <pre>
   * Port Apache
   * </pre>
   *
   * <code>int32 apache_port = 18;</code>
   * @return The apachePort.
   */
  @java.lang.Override
  public int getApachePort() {
    return apachePort_;
  }

  public static final int INDEX_FILES_FIELD_NUMBER = 19;
  /**
   * Entries may be held as String or as ByteString. getRaw gives writeTo and getSerializedSize
   * whichever form is stored, so no conversion is forced, while get and getByteString convert an
   * entry on demand.
   */
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList indexFiles_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <pre>
   * Liste ordonnée des index files
   * </pre>
   *
   * <code>repeated string index_files = 19;</code>
   * @return A list containing the indexFiles.
   */
  public com.google.protobuf.ProtocolStringList
      getIndexFilesList() {
    return indexFiles_;
  }
  /**
   * <pre>
   * Liste ordonnée des index files
   * </pre>
   *
   * <code>repeated string index_files = 19;</code>
   * @return The count of indexFiles.
   */
  public int getIndexFilesCount() {
    return indexFiles_.size();
  }
  /**
   * <pre>
   * Liste ordonnée des index files
   * </pre>
   *
   * <code>repeated string index_files = 19;</code>
   * @param index The index of the element to return.
   * @return The indexFiles at the given index.
   */
  public java.lang.String getIndexFiles(int index) {
    // Returns one entry as a String. Entries keep exactly the order in which they were added or
    // parsed; this class never sorts them or removes duplicates.
    return indexFiles_.get(index);
  }
  /**
   * <pre>
   * Liste ordonnée des index files
   * </pre>
   *
   * <code>repeated string index_files = 19;</code>
   * @param index The index of the value to return.
   * @return The bytes of the indexFiles at the given index.
   */
  public com.google.protobuf.ByteString
      getIndexFilesBytes(int index) {
    // Returns one entry's UTF-8 bytes, encoding a String entry when necessary.
    return indexFiles_.getByteString(index);
  }

  public static final int ENABLED_FIELD_NUMBER = 20;
  /**
   * A boolean without presence, like forceHttps_: false is the default and is omitted from the
   * wire.
   */
  private boolean enabled_ = false;
  /**
   * <pre>
   * Site activé
   * </pre>
   *
   * <code>bool enabled = 20;</code>
   * @return The enabled.
   */
  @java.lang.Override
  public boolean getEnabled() {
    return enabled_;
  }

  public static final int ROUTES_FIELD_NUMBER = 22;
  /**
   * A message list like aliases_, assigned once by buildPartialRepeatedFields. Its elements keep
   * the order in which they were added or parsed, and writeTo emits them in that order.
   */
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.VhostRoute> routes_;
  /**
   * <pre>
   * Routes du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
   */
  @java.lang.Override
  public java.util.List<com.galrono.kastra.grpc.v1.VhostRoute> getRoutesList() {
    return routes_;
  }
  /**
   * <pre>
   * Routes du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.VhostRouteOrBuilder> 
      getRoutesOrBuilderList() {
    return routes_;
  }
  /**
   * <pre>
   * Routes du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
   */
  @java.lang.Override
  public int getRoutesCount() {
    return routes_.size();
  }
  /**
   * <pre>
   * Routes du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.VhostRoute getRoutes(int index) {
    return routes_.get(index);
  }
  /**
   * <pre>
   * Routes du VirtualHost
   * </pre>
   *
   * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.VhostRouteOrBuilder getRoutesOrBuilder(
      int index) {
    return routes_.get(index);
  }

  public static final int REDIS_FIELD_NUMBER = 23;
  /**
   * Presence bit 0x40, fed from builder bit 0x400000. It is written between routes (field 22) and
   * containerDatabases (field 24) because its own field number is 23.
   */
  private com.galrono.kastra.grpc.v1.RedisSettings redis_;
  /**
   * <pre>
   * Réglages Redis
   * </pre>
   *
   * <code>.kastra.v1.RedisSettings redis = 23;</code>
   * @return Whether the redis field is set.
   */
  @java.lang.Override
  public boolean hasRedis() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <pre>
   * Réglages Redis
   * </pre>
   *
   * <code>.kastra.v1.RedisSettings redis = 23;</code>
   * @return The redis.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.RedisSettings getRedis() {
    return redis_ == null ? com.galrono.kastra.grpc.v1.RedisSettings.getDefaultInstance() : redis_;
  }
  /**
   * <pre>
   * Réglages Redis
   * </pre>
   *
   * <code>.kastra.v1.RedisSettings redis = 23;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.RedisSettingsOrBuilder getRedisOrBuilder() {
    return redis_ == null ? com.galrono.kastra.grpc.v1.RedisSettings.getDefaultInstance() : redis_;
  }

  public static final int CONTAINER_DATABASES_FIELD_NUMBER = 24;
  /**
   * Another message list, assigned for every built message. Neither constructor path leaves it
   * null once construction is complete.
   */
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.ContainerDatabase> containerDatabases_;
  /**
   * <pre>
   * Bases de données des conteneurs
   * </pre>
   *
   * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
   */
  @java.lang.Override
  public java.util.List<com.galrono.kastra.grpc.v1.ContainerDatabase> getContainerDatabasesList() {
    return containerDatabases_;
  }
  /**
   * <pre>
   * Bases de données des conteneurs
   * </pre>
   *
   * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.ContainerDatabaseOrBuilder> 
      getContainerDatabasesOrBuilderList() {
    return containerDatabases_;
  }
  /**
   * <pre>
   * Bases de données des conteneurs
   * </pre>
   *
   * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
   */
  @java.lang.Override
  public int getContainerDatabasesCount() {
    return containerDatabases_.size();
  }
  /**
   * <pre>
   * Bases de données des conteneurs
   * </pre>
   *
   * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ContainerDatabase getContainerDatabases(int index) {
    return containerDatabases_.get(index);
  }
  /**
   * <pre>
   * Bases de données des conteneurs
   * </pre>
   *
   * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ContainerDatabaseOrBuilder getContainerDatabasesOrBuilder(
      int index) {
    return containerDatabases_.get(index);
  }

  public static final int WEBSERVER_FIELD_NUMBER = 25;
  /**
   * Presence bit 0x80, the highest bit the message mask uses. It comes from builder bit 0x1000000.
   */
  private com.galrono.kastra.grpc.v1.WebserverSettings webserver_;
  /**
   * <pre>
   * Réglages du serveur web
   * </pre>
   *
   * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
   * @return Whether the webserver field is set.
   */
  @java.lang.Override
  public boolean hasWebserver() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <pre>
   * Réglages du serveur web
   * </pre>
   *
   * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
   * @return The webserver.
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.WebserverSettings getWebserver() {
    return webserver_ == null ? com.galrono.kastra.grpc.v1.WebserverSettings.getDefaultInstance() : webserver_;
  }
  /**
   * <pre>
   * Réglages du serveur web
   * </pre>
   *
   * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.WebserverSettingsOrBuilder getWebserverOrBuilder() {
    return webserver_ == null ? com.galrono.kastra.grpc.v1.WebserverSettings.getDefaultInstance() : webserver_;
  }

  public static final int CROWDSEC_EXEMPT_FIELD_NUMBER = 26;
  /**
   * A boolean for field 26. True is written under key 208; false is omitted.
   */
  private boolean crowdsecExempt_ = false;
  /**
   * <pre>
   * Protections CrowdSec désactivées sur le vhost
   * </pre>
   *
   * <code>bool crowdsec_exempt = 26;</code>
   * @return The crowdsecExempt.
   */
  @java.lang.Override
  public boolean getCrowdsecExempt() {
    return crowdsecExempt_;
  }

  public static final int WILDFLY_ACCESS_FIELD_NUMBER = 27;
  /**
   * A boolean that follows the same rules as the others: false is omitted, and mergeFrom can only
   * turn it on.
   */
  private boolean wildflyAccess_ = false;
  /**
   * <pre>
   * Accès WildFly autorisé
   * </pre>
   *
   * <code>bool wildfly_access = 27;</code>
   * @return The wildflyAccess.
   */
  @java.lang.Override
  public boolean getWildflyAccess() {
    return wildflyAccess_;
  }

  public static final int ERROR_PAGES_FIELD_NUMBER = 28;
  /**
   * A message list for field 28, with the same assignment and ordering rules as aliases_.
   */
  @SuppressWarnings("serial")
  private java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> errorPages_;
  /**
   * <pre>
   * Pages d&apos;erreur personnalisées
   * </pre>
   *
   * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
   */
  @java.lang.Override
  public java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> getErrorPagesList() {
    return errorPages_;
  }
  /**
   * <pre>
   * Pages d&apos;erreur personnalisées
   * </pre>
   *
   * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
   */
  @java.lang.Override
  public java.util.List<? extends com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> 
      getErrorPagesOrBuilderList() {
    return errorPages_;
  }
  /**
   * <pre>
   * Pages d&apos;erreur personnalisées
   * </pre>
   *
   * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
   */
  @java.lang.Override
  public int getErrorPagesCount() {
    return errorPages_.size();
  }
  /**
   * <pre>
   * Pages d&apos;erreur personnalisées
   * </pre>
   *
   * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ErrorPage getErrorPages(int index) {
    return errorPages_.get(index);
  }
  /**
   * <pre>
   * Pages d&apos;erreur personnalisées
   * </pre>
   *
   * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
   */
  @java.lang.Override
  public com.galrono.kastra.grpc.v1.ErrorPageOrBuilder getErrorPagesOrBuilder(
      int index) {
    return errorPages_.get(index);
  }

  public static final int MAINTENANCE_FIELD_NUMBER = 29;
  /**
   * A boolean. Nothing in this class links it to maintenanceAllow_: the allow list is kept,
   * compared and written even while maintenance is false.
   */
  private boolean maintenance_ = false;
  /**
   * <pre>
   * Site en mode maintenance
   * </pre>
   *
   * <code>bool maintenance = 29;</code>
   * @return The maintenance.
   */
  @java.lang.Override
  public boolean getMaintenance() {
    return maintenance_;
  }

  public static final int MAINTENANCE_ALLOW_FIELD_NUMBER = 30;
  /**
   * A lazy string list for field 30, handled like indexFiles_. Each entry is written as its own
   * tagged string, because repeated strings cannot use packed encoding.
   */
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList maintenanceAllow_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <pre>
   * Adresses autorisées en maintenance
   * </pre>
   *
   * <code>repeated string maintenance_allow = 30;</code>
   * @return A list containing the maintenanceAllow.
   */
  public com.google.protobuf.ProtocolStringList
      getMaintenanceAllowList() {
    return maintenanceAllow_;
  }
  /**
   * <pre>
   * Adresses autorisées en maintenance
   * </pre>
   *
   * <code>repeated string maintenance_allow = 30;</code>
   * @return The count of maintenanceAllow.
   */
  public int getMaintenanceAllowCount() {
    return maintenanceAllow_.size();
  }
  /**
   * <pre>
   * Adresses autorisées en maintenance
   * </pre>
   *
   * <code>repeated string maintenance_allow = 30;</code>
   * @param index The index of the element to return.
   * @return The maintenanceAllow at the given index.
   */
  public java.lang.String getMaintenanceAllow(int index) {
    return maintenanceAllow_.get(index);
  }
  /**
   * <pre>
   * Adresses autorisées en maintenance
   * </pre>
   *
   * <code>repeated string maintenance_allow = 30;</code>
   * @param index The index of the value to return.
   * @return The bytes of the maintenanceAllow at the given index.
   */
  public com.google.protobuf.ByteString
      getMaintenanceAllowBytes(int index) {
    return maintenanceAllow_.getByteString(index);
  }

  public static final int HEALTHCHECK_EXEMPT_FIELD_NUMBER = 31;
  /**
   * A boolean for field 31, the highest field number in the message. Its key, 248, is still at
   * least 128, so it takes two varint bytes.
   */
  private boolean healthcheckExempt_ = false;
  /**
   * <pre>
   * Healthcheck exempté
   * </pre>
   *
   * <code>bool healthcheck_exempt = 31;</code>
   * @return The healthcheckExempt.
   */
  @java.lang.Override
  public boolean getHealthcheckExempt() {
    return healthcheckExempt_;
  }

  /**
   * Caches the result of isInitialized: -1 means not yet checked, 1 initialized, 0 not
   * initialized. The message has no required fields, so the first call always stores 1 and later
   * calls return true straight from the cache.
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
    // Must run before anything is written, because it fills
    // wafExcludedRuleIdsMemoizedSerializedSize, which the packed field below writes as its length
    // prefix. Fields then follow in field-number order. Each one is skipped exactly when
    // getSerializedSize skips it, so the counted size and the written bytes agree.
    getSerializedSize();
    // Default-valued scalars are omitted entirely; a reader gets the same 0 whether the value was
    // written or not.
    if (id_ != 0L) {
      output.writeInt64(1, id_);
    }
    // isStringEmpty accepts either stored form, so an empty String and an empty ByteString are
    // both skipped without first being decoded or encoded.
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(hostname_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 2, hostname_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(parentHostname_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 3, parentHostname_);
    }
    // Each alias is written as its own length-delimited record under field 4. An empty list writes
    // nothing at all, not even a key.
    for (int i = 0; i < aliases_.size(); i++) {
      output.writeMessage(4, aliases_.get(i));
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(documentRoot_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 5, documentRoot_);
    }
    // Enums are compared with the UNSPECIFIED constant's number. Any other number, including one
    // without a constant, is written exactly as stored.
    if (runtime_ != com.galrono.kastra.grpc.v1.RuntimeType.RUNTIME_UNSPECIFIED.getNumber()) {
      output.writeEnum(6, runtime_);
    }
    if (mode_ != com.galrono.kastra.grpc.v1.VhostMode.VHOST_UNSPECIFIED.getNumber()) {
      output.writeEnum(7, mode_);
    }
    // Sub-messages are written whenever their presence bit is set, even when all their fields are
    // defaults. That case yields a key followed by a zero length.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(8, getPhp());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(9, getNode());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(10, getProxy());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeMessage(11, getDocker());
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeMessage(12, getCustom());
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeMessage(13, getCertificate());
    }
    if (forceHttps_) {
      output.writeBool(14, forceHttps_);
    }
    if (hsts_) {
      output.writeBool(15, hsts_);
    }
    if (waf_ != com.galrono.kastra.grpc.v1.WafMode.WAF_UNSPECIFIED.getNumber()) {
      output.writeEnum(16, waf_);
    }
    // Packed encoding. 138 is the key for field 17 with wire type 2, (17 << 3) | 2, and as a
    // varint it takes two bytes. For ids [5, 300] the output is the key, the length 3, then 0x05,
    // then 0xAC 0x02 for 300. For an empty list the header is skipped and the loop below writes
    // nothing.
    if (getWafExcludedRuleIdsList().size() > 0) {
      output.writeUInt32NoTag(138);
      output.writeUInt32NoTag(wafExcludedRuleIdsMemoizedSerializedSize);
    }
    // Writes only the payload values. Their total size has to match the length written just above,
    // and both are derived from the same getLong values.
    for (int i = 0; i < wafExcludedRuleIds_.size(); i++) {
      output.writeInt64NoTag(wafExcludedRuleIds_.getLong(i));
    }
    if (apachePort_ != 0) {
      output.writeInt32(18, apachePort_);
    }
    // Repeated strings are never packed, so every entry gets its own field-19 key. getRaw avoids
    // turning a ByteString entry back into a String just to write it.
    for (int i = 0; i < indexFiles_.size(); i++) {
      com.google.protobuf.GeneratedMessage.writeString(output, 19, indexFiles_.getRaw(i));
    }
    if (enabled_) {
      output.writeBool(20, enabled_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(directory_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 21, directory_);
    }
    // Routes, container databases and error pages are each written as one record per element, in
    // list order, interleaved with the other fields by field number.
    for (int i = 0; i < routes_.size(); i++) {
      output.writeMessage(22, routes_.get(i));
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeMessage(23, getRedis());
    }
    for (int i = 0; i < containerDatabases_.size(); i++) {
      output.writeMessage(24, containerDatabases_.get(i));
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeMessage(25, getWebserver());
    }
    if (crowdsecExempt_) {
      output.writeBool(26, crowdsecExempt_);
    }
    if (wildflyAccess_) {
      output.writeBool(27, wildflyAccess_);
    }
    for (int i = 0; i < errorPages_.size(); i++) {
      output.writeMessage(28, errorPages_.get(i));
    }
    if (maintenance_) {
      output.writeBool(29, maintenance_);
    }
    for (int i = 0; i < maintenanceAllow_.size(); i++) {
      com.google.protobuf.GeneratedMessage.writeString(output, 30, maintenanceAllow_.getRaw(i));
    }
    if (healthcheckExempt_) {
      output.writeBool(31, healthcheckExempt_);
    }
    // Fields not recognised during parsing are written last. A message parsed from a newer schema
    // therefore keeps that data when it is written again, although the unknown fields may end up
    // in a different position.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize stays -1 until the first call; after that the cached total is returned
    // directly. Caching is sound because a built message never changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (id_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(1, id_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(hostname_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(2, hostname_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(parentHostname_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(3, parentHostname_);
    }
    {
      // computeMessageSizeNoTag counts each alias's length prefix plus its body. The separate line
      // adds one key byte per element, because field 4's key, 34, is below 128. Two aliases with
      // 10-byte bodies give dataSize 22 and add 24 to size.
      int dataSize = 0;
      for (int i = 0; i < aliases_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(aliases_.get(i));
      }
      size += dataSize;
      size += 1 * aliases_.size();
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(documentRoot_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(5, documentRoot_);
    }
    if (runtime_ != com.galrono.kastra.grpc.v1.RuntimeType.RUNTIME_UNSPECIFIED.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(6, runtime_);
    }
    if (mode_ != com.galrono.kastra.grpc.v1.VhostMode.VHOST_UNSPECIFIED.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(7, mode_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(8, getPhp());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(9, getNode());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(10, getProxy());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(11, getDocker());
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(12, getCustom());
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(13, getCertificate());
    }
    if (forceHttps_) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(14, forceHttps_);
    }
    if (hsts_) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(15, hsts_);
    }
    if (waf_ != com.galrono.kastra.grpc.v1.WafMode.WAF_UNSPECIFIED.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(16, waf_);
    }
    {
      // Sums the varint size of each id, then adds the two-byte key 138 and the length prefix, but
      // only when the list is non-empty. For [5, 300]: dataSize is 1 + 2 = 3; adding 2 for the key
      // and 1 for the length gives 6 bytes. The memo is stored even when dataSize is 0.
      int dataSize = 0;
      for (int i = 0; i < wafExcludedRuleIds_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeInt64SizeNoTag(wafExcludedRuleIds_.getLong(i));
      }
      size += dataSize;
      if (!getWafExcludedRuleIdsList().isEmpty()) {
        size += 2;
        size += com.google.protobuf.CodedOutputStream
          .computeInt32SizeNoTag(dataSize);
      }
      wafExcludedRuleIdsMemoizedSerializedSize = dataSize;
    }
    if (apachePort_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(18, apachePort_);
    }
    {
      // Field 19's key is 154, which needs two varint bytes, hence 2 per entry. For ["index.php",
      // "index.html"], each entry costs one length byte plus its text: 10 and 11 bytes. That makes
      // dataSize 21, and the block adds 25.
      int dataSize = 0;
      for (int i = 0; i < indexFiles_.size(); i++) {
        dataSize += computeStringSizeNoTag(indexFiles_.getRaw(i));
      }
      size += dataSize;
      size += 2 * getIndexFilesList().size();
    }
    if (enabled_) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(20, enabled_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(directory_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(21, directory_);
    }
    // Unlike the aliases block, computeMessageSize here already includes the key, so no separate
    // per-element term is needed. Field 22's key, 178, takes two bytes.
    for (int i = 0; i < routes_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(22, routes_.get(i));
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(23, getRedis());
    }
    for (int i = 0; i < containerDatabases_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(24, containerDatabases_.get(i));
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(25, getWebserver());
    }
    if (crowdsecExempt_) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(26, crowdsecExempt_);
    }
    if (wildflyAccess_) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(27, wildflyAccess_);
    }
    for (int i = 0; i < errorPages_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(28, errorPages_.get(i));
    }
    if (maintenance_) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(29, maintenance_);
    }
    {
      // The same per-entry arithmetic as indexFiles_. Field 30's key, 242, costs two bytes for
      // each allowed address.
      int dataSize = 0;
      for (int i = 0; i < maintenanceAllow_.size(); i++) {
        dataSize += computeStringSizeNoTag(maintenanceAllow_.getRaw(i));
      }
      size += dataSize;
      size += 2 * getMaintenanceAllowList().size();
    }
    if (healthcheckExempt_) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(31, healthcheckExempt_);
    }
    // Unknown fields count toward the cached total because writeTo emits them too. Leaving them
    // out would make the size disagree with the bytes written.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares field by field in declaration order and returns at the first difference. Strings
   * compare as decoded text, so a String and a ByteString with the same characters are equal.
   * Enums compare raw numbers. Sub-messages must agree on presence before their contents are
   * compared, so an explicitly empty php differs from an absent one.
   */
  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.galrono.kastra.grpc.v1.VirtualHost)) {
      // Objects of any other class are handed to the superclass comparison instead of being
      // rejected here.
      return super.equals(obj);
    }
    com.galrono.kastra.grpc.v1.VirtualHost other = (com.galrono.kastra.grpc.v1.VirtualHost) obj;

    if (getId()
        != other.getId()) return false;
    if (!getHostname()
        .equals(other.getHostname())) return false;
    if (!getParentHostname()
        .equals(other.getParentHostname())) return false;
    if (!getAliasesList()
        .equals(other.getAliasesList())) return false;
    if (!getDocumentRoot()
        .equals(other.getDocumentRoot())) return false;
    // Compares raw numbers rather than getRuntime(). Two different unrecognised numbers would both
    // read as UNRECOGNIZED, but they still make the messages unequal.
    if (runtime_ != other.runtime_) return false;
    if (mode_ != other.mode_) return false;
    if (!getDirectory()
        .equals(other.getDirectory())) return false;
    if (hasPhp() != other.hasPhp()) return false;
    if (hasPhp()) {
      if (!getPhp()
          .equals(other.getPhp())) return false;
    }
    if (hasNode() != other.hasNode()) return false;
    if (hasNode()) {
      if (!getNode()
          .equals(other.getNode())) return false;
    }
    if (hasProxy() != other.hasProxy()) return false;
    if (hasProxy()) {
      if (!getProxy()
          .equals(other.getProxy())) return false;
    }
    if (hasDocker() != other.hasDocker()) return false;
    if (hasDocker()) {
      if (!getDocker()
          .equals(other.getDocker())) return false;
    }
    if (hasCustom() != other.hasCustom()) return false;
    if (hasCustom()) {
      if (!getCustom()
          .equals(other.getCustom())) return false;
    }
    if (hasCertificate() != other.hasCertificate()) return false;
    if (hasCertificate()) {
      if (!getCertificate()
          .equals(other.getCertificate())) return false;
    }
    if (getForceHttps()
        != other.getForceHttps()) return false;
    if (getHsts()
        != other.getHsts()) return false;
    if (waf_ != other.waf_) return false;
    // List equality is positional, so [1, 2] and [2, 1] are different exclusion lists, and so are
    // [1] and [1, 1].
    if (!getWafExcludedRuleIdsList()
        .equals(other.getWafExcludedRuleIdsList())) return false;
    if (getApachePort()
        != other.getApachePort()) return false;
    if (!getIndexFilesList()
        .equals(other.getIndexFilesList())) return false;
    if (getEnabled()
        != other.getEnabled()) return false;
    if (!getRoutesList()
        .equals(other.getRoutesList())) return false;
    if (hasRedis() != other.hasRedis()) return false;
    if (hasRedis()) {
      if (!getRedis()
          .equals(other.getRedis())) return false;
    }
    if (!getContainerDatabasesList()
        .equals(other.getContainerDatabasesList())) return false;
    if (hasWebserver() != other.hasWebserver()) return false;
    if (hasWebserver()) {
      if (!getWebserver()
          .equals(other.getWebserver())) return false;
    }
    if (getCrowdsecExempt()
        != other.getCrowdsecExempt()) return false;
    if (getWildflyAccess()
        != other.getWildflyAccess()) return false;
    if (!getErrorPagesList()
        .equals(other.getErrorPagesList())) return false;
    if (getMaintenance()
        != other.getMaintenance()) return false;
    if (!getMaintenanceAllowList()
        .equals(other.getMaintenanceAllowList())) return false;
    if (getHealthcheckExempt()
        != other.getHealthcheckExempt()) return false;
    // Unknown fields take part in equality. Two messages parsed from bytes that differ only in
    // unrecognised fields are therefore unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // memoizedHashCode caches the result; 0 is treated as not yet computed. The cache is safe
    // because a built message never changes.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts at 41, mixes in the descriptor's hash, then for each field mixes in its number with
    // multiplier 37 and its value with 53. Lists and sub-messages are included only when non-empty
    // or present, matching equals, so equal messages hash alike. For example, id 7 contributes
    // hashLong(7), which is 7.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + ID_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getId());
    hash = (37 * hash) + HOSTNAME_FIELD_NUMBER;
    hash = (53 * hash) + getHostname().hashCode();
    hash = (37 * hash) + PARENT_HOSTNAME_FIELD_NUMBER;
    hash = (53 * hash) + getParentHostname().hashCode();
    if (getAliasesCount() > 0) {
      hash = (37 * hash) + ALIASES_FIELD_NUMBER;
      hash = (53 * hash) + getAliasesList().hashCode();
    }
    hash = (37 * hash) + DOCUMENT_ROOT_FIELD_NUMBER;
    hash = (53 * hash) + getDocumentRoot().hashCode();
    hash = (37 * hash) + RUNTIME_FIELD_NUMBER;
    // Hashes the raw enum number, consistent with equals comparing raw numbers, so an unrecognised
    // value still affects the hash.
    hash = (53 * hash) + runtime_;
    hash = (37 * hash) + MODE_FIELD_NUMBER;
    hash = (53 * hash) + mode_;
    hash = (37 * hash) + DIRECTORY_FIELD_NUMBER;
    hash = (53 * hash) + getDirectory().hashCode();
    if (hasPhp()) {
      hash = (37 * hash) + PHP_FIELD_NUMBER;
      hash = (53 * hash) + getPhp().hashCode();
    }
    if (hasNode()) {
      hash = (37 * hash) + NODE_FIELD_NUMBER;
      hash = (53 * hash) + getNode().hashCode();
    }
    if (hasProxy()) {
      hash = (37 * hash) + PROXY_FIELD_NUMBER;
      hash = (53 * hash) + getProxy().hashCode();
    }
    if (hasDocker()) {
      hash = (37 * hash) + DOCKER_FIELD_NUMBER;
      hash = (53 * hash) + getDocker().hashCode();
    }
    if (hasCustom()) {
      hash = (37 * hash) + CUSTOM_FIELD_NUMBER;
      hash = (53 * hash) + getCustom().hashCode();
    }
    if (hasCertificate()) {
      hash = (37 * hash) + CERTIFICATE_FIELD_NUMBER;
      hash = (53 * hash) + getCertificate().hashCode();
    }
    hash = (37 * hash) + FORCE_HTTPS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getForceHttps());
    hash = (37 * hash) + HSTS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getHsts());
    hash = (37 * hash) + WAF_FIELD_NUMBER;
    hash = (53 * hash) + waf_;
    if (getWafExcludedRuleIdsCount() > 0) {
      hash = (37 * hash) + WAF_EXCLUDED_RULE_IDS_FIELD_NUMBER;
      hash = (53 * hash) + getWafExcludedRuleIdsList().hashCode();
    }
    hash = (37 * hash) + APACHE_PORT_FIELD_NUMBER;
    hash = (53 * hash) + getApachePort();
    if (getIndexFilesCount() > 0) {
      hash = (37 * hash) + INDEX_FILES_FIELD_NUMBER;
      hash = (53 * hash) + getIndexFilesList().hashCode();
    }
    hash = (37 * hash) + ENABLED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getEnabled());
    if (getRoutesCount() > 0) {
      hash = (37 * hash) + ROUTES_FIELD_NUMBER;
      hash = (53 * hash) + getRoutesList().hashCode();
    }
    if (hasRedis()) {
      hash = (37 * hash) + REDIS_FIELD_NUMBER;
      hash = (53 * hash) + getRedis().hashCode();
    }
    if (getContainerDatabasesCount() > 0) {
      hash = (37 * hash) + CONTAINER_DATABASES_FIELD_NUMBER;
      hash = (53 * hash) + getContainerDatabasesList().hashCode();
    }
    if (hasWebserver()) {
      hash = (37 * hash) + WEBSERVER_FIELD_NUMBER;
      hash = (53 * hash) + getWebserver().hashCode();
    }
    hash = (37 * hash) + CROWDSEC_EXEMPT_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getCrowdsecExempt());
    hash = (37 * hash) + WILDFLY_ACCESS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getWildflyAccess());
    if (getErrorPagesCount() > 0) {
      hash = (37 * hash) + ERROR_PAGES_FIELD_NUMBER;
      hash = (53 * hash) + getErrorPagesList().hashCode();
    }
    hash = (37 * hash) + MAINTENANCE_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getMaintenance());
    if (getMaintenanceAllowCount() > 0) {
      hash = (37 * hash) + MAINTENANCE_ALLOW_FIELD_NUMBER;
      hash = (53 * hash) + getMaintenanceAllowList().hashCode();
    }
    hash = (37 * hash) + HEALTHCHECK_EXEMPT_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getHealthcheckExempt());
    // Unknown fields are mixed in last, with multiplier 29, mirroring their part in equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER, which parses into a fresh Builder and returns
   * the result of buildPartial. In-memory sources report malformed data as
   * InvalidProtocolBufferException.
   */
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, so failures of the stream itself reach
   * the caller as IOException instead of being reported only as a protocol error.
   */
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix, then exactly that many bytes as one VirtualHost. Several
   * messages can therefore be read back to back from a single stream.
   */
  public static com.galrono.kastra.grpc.v1.VirtualHost parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static com.galrono.kastra.grpc.v1.VirtualHost parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.galrono.kastra.grpc.v1.VirtualHost parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance. toBuilder recognises it and returns an empty Builder without
   * any merge.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies prototype into a new builder through mergeFrom, which copies only non-default scalars,
   * non-empty lists and present sub-messages. The result still equals prototype, because the
   * skipped values are defaults anyway.
   */
  public static Builder newBuilder(com.galrono.kastra.grpc.v1.VirtualHost prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Any instance other than the default one is merged into a fresh Builder. Its message lists
    // are adopted rather than copied, and the builder copies them only when it first changes them.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Links the new builder to parent, so that the onChanged calls made by every setter reach the
    // enclosing builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Message representing a VirtualHost
   * </pre>
   *
   * Protobuf type {@code kastra.v1.VirtualHost}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:kastra.v1.VirtualHost)
      com.galrono.kastra.grpc.v1.VirtualHostOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_VirtualHost_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_VirtualHost_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.galrono.kastra.grpc.v1.VirtualHost.class, com.galrono.kastra.grpc.v1.VirtualHost.Builder.class);
    }

    // Construct using com.galrono.kastra.grpc.v1.VirtualHost.newBuilder()
    private Builder() {
      // Plain builders create their field builders lazily. This call does work only when
      // GeneratedMessage.alwaysUseFieldBuilders is on.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When alwaysUseFieldBuilders is on, creates every nested field builder up front. Each message
     * list and sub-message then starts in builder mode, and its plain field, such as aliases_, is
     * null from the beginning.
     */
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetAliasesFieldBuilder();
        internalGetPhpFieldBuilder();
        internalGetNodeFieldBuilder();
        internalGetProxyFieldBuilder();
        internalGetDockerFieldBuilder();
        internalGetCustomFieldBuilder();
        internalGetCertificateFieldBuilder();
        internalGetRoutesFieldBuilder();
        internalGetRedisFieldBuilder();
        internalGetContainerDatabasesFieldBuilder();
        internalGetWebserverFieldBuilder();
        internalGetErrorPagesFieldBuilder();
      }
    }
    @java.lang.Override
    public Builder clear() {
      // Returns the builder to its default state. Single-field builders are disposed and dropped,
      // while repeated-field builders are kept and emptied, so a message list that was in builder
      // mode stays in builder mode after clear.
      super.clear();
      // Zeroing the whole mask marks every field unset and drops ownership of every list, so the
      // lines below only need to restore default values.
      bitField0_ = 0;
      id_ = 0L;
      hostname_ = "";
      parentHostname_ = "";
      if (aliasesBuilder_ == null) {
        aliases_ = java.util.Collections.emptyList();
      } else {
        aliases_ = null;
        aliasesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      documentRoot_ = "";
      runtime_ = 0;
      mode_ = 0;
      directory_ = "";
      php_ = null;
      if (phpBuilder_ != null) {
        phpBuilder_.dispose();
        phpBuilder_ = null;
      }
      node_ = null;
      if (nodeBuilder_ != null) {
        nodeBuilder_.dispose();
        nodeBuilder_ = null;
      }
      proxy_ = null;
      if (proxyBuilder_ != null) {
        proxyBuilder_.dispose();
        proxyBuilder_ = null;
      }
      docker_ = null;
      if (dockerBuilder_ != null) {
        dockerBuilder_.dispose();
        dockerBuilder_ = null;
      }
      custom_ = null;
      if (customBuilder_ != null) {
        customBuilder_.dispose();
        customBuilder_ = null;
      }
      certificate_ = null;
      if (certificateBuilder_ != null) {
        certificateBuilder_.dispose();
        certificateBuilder_ = null;
      }
      forceHttps_ = false;
      hsts_ = false;
      waf_ = 0;
      // A fresh shared empty list replaces a list that may still be shared with a message built
      // earlier, so that message is left untouched.
      wafExcludedRuleIds_ = emptyLongList();
      apachePort_ = 0;
      indexFiles_ = com.google.protobuf.LazyStringArrayList.emptyList();
      enabled_ = false;
      if (routesBuilder_ == null) {
        routes_ = java.util.Collections.emptyList();
      } else {
        routes_ = null;
        routesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00200000);
      redis_ = null;
      if (redisBuilder_ != null) {
        redisBuilder_.dispose();
        redisBuilder_ = null;
      }
      if (containerDatabasesBuilder_ == null) {
        containerDatabases_ = java.util.Collections.emptyList();
      } else {
        containerDatabases_ = null;
        containerDatabasesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00800000);
      webserver_ = null;
      if (webserverBuilder_ != null) {
        webserverBuilder_.dispose();
        webserverBuilder_ = null;
      }
      crowdsecExempt_ = false;
      wildflyAccess_ = false;
      if (errorPagesBuilder_ == null) {
        errorPages_ = java.util.Collections.emptyList();
      } else {
        errorPages_ = null;
        errorPagesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x08000000);
      maintenance_ = false;
      maintenanceAllow_ = com.google.protobuf.LazyStringArrayList.emptyList();
      healthcheckExempt_ = false;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_VirtualHost_descriptor;
    }

    @java.lang.Override
    public com.galrono.kastra.grpc.v1.VirtualHost getDefaultInstanceForType() {
      return com.galrono.kastra.grpc.v1.VirtualHost.getDefaultInstance();
    }

    @java.lang.Override
    public com.galrono.kastra.grpc.v1.VirtualHost build() {
      // build adds an initialization check on top of buildPartial. With no required fields that
      // check never fails here, so build and buildPartial return equal messages.
      com.galrono.kastra.grpc.v1.VirtualHost result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.galrono.kastra.grpc.v1.VirtualHost buildPartial() {
      // The order matters. The constructor creates the result, buildPartialRepeatedFields hands
      // over the four message lists, and buildPartial0 copies set scalars and sub-messages. When
      // no bit is set at all, buildPartial0 is skipped and the result keeps its own defaults.
      // onBuilt runs last.
      com.galrono.kastra.grpc.v1.VirtualHost result = new com.galrono.kastra.grpc.v1.VirtualHost(this);
      buildPartialRepeatedFields(result);
      // Skipping on a zero mask is sound because every setter raises its bit and every clear
      // method resets both bit and value. An unset bit therefore always goes with a default value.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * For each message list in plain mode: if the builder owns a private ArrayList (its bit is
     * set), the list is wrapped as unmodifiable and the bit is dropped. The result then never sees
     * later edits, and the builder's next change copies the list first. In builder mode the
     * RepeatedFieldBuilder produces the list.
     */
    private void buildPartialRepeatedFields(com.galrono.kastra.grpc.v1.VirtualHost result) {
      if (aliasesBuilder_ == null) {
        // Bit 0x08 is the ownership bit for aliases_. It is cleared here so the builder cannot
        // keep editing the list it has just handed to the result.
        if (((bitField0_ & 0x00000008) != 0)) {
          aliases_ = java.util.Collections.unmodifiableList(aliases_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.aliases_ = aliases_;
      } else {
        result.aliases_ = aliasesBuilder_.build();
      }
      if (routesBuilder_ == null) {
        // The routes list is handed over in the same way, using ownership bit 0x200000.
        if (((bitField0_ & 0x00200000) != 0)) {
          routes_ = java.util.Collections.unmodifiableList(routes_);
          bitField0_ = (bitField0_ & ~0x00200000);
        }
        result.routes_ = routes_;
      } else {
        result.routes_ = routesBuilder_.build();
      }
      if (containerDatabasesBuilder_ == null) {
        // The container database list is handed over in the same way, using ownership bit
        // 0x800000.
        if (((bitField0_ & 0x00800000) != 0)) {
          containerDatabases_ = java.util.Collections.unmodifiableList(containerDatabases_);
          bitField0_ = (bitField0_ & ~0x00800000);
        }
        result.containerDatabases_ = containerDatabases_;
      } else {
        result.containerDatabases_ = containerDatabasesBuilder_.build();
      }
      if (errorPagesBuilder_ == null) {
        // The error page list is handed over in the same way, using ownership bit 0x08000000.
        if (((bitField0_ & 0x08000000) != 0)) {
          errorPages_ = java.util.Collections.unmodifiableList(errorPages_);
          bitField0_ = (bitField0_ & ~0x08000000);
        }
        result.errorPages_ = errorPages_;
      } else {
        result.errorPages_ = errorPagesBuilder_.build();
      }
    }

    /**
     * Translates builder bits into the result. Scalars and strings are copied only if their bit is
     * set. Sub-messages are taken from the plain field or from the field builder, and each raises
     * one message presence bit. Builder bits 0x100 through 0x2000, 0x400000 and 0x1000000 become
     * message bits 0x01 through 0x80. With php and redis set, the mask holds 0x100 and 0x400000,
     * and to_bitField0_ ends as 0x41.
     */
    private void buildPartial0(com.galrono.kastra.grpc.v1.VirtualHost result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.id_ = id_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.hostname_ = hostname_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.parentHostname_ = parentHostname_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.documentRoot_ = documentRoot_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.runtime_ = runtime_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.mode_ = mode_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.directory_ = directory_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.php_ = phpBuilder_ == null
            ? php_
            : phpBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.node_ = nodeBuilder_ == null
            ? node_
            : nodeBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.proxy_ = proxyBuilder_ == null
            ? proxy_
            : proxyBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.docker_ = dockerBuilder_ == null
            ? docker_
            : dockerBuilder_.build();
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        result.custom_ = customBuilder_ == null
            ? custom_
            : customBuilder_.build();
        to_bitField0_ |= 0x00000010;
      }
      if (((from_bitField0_ & 0x00002000) != 0)) {
        result.certificate_ = certificateBuilder_ == null
            ? certificate_
            : certificateBuilder_.build();
        to_bitField0_ |= 0x00000020;
      }
      if (((from_bitField0_ & 0x00004000) != 0)) {
        result.forceHttps_ = forceHttps_;
      }
      if (((from_bitField0_ & 0x00008000) != 0)) {
        result.hsts_ = hsts_;
      }
      if (((from_bitField0_ & 0x00010000) != 0)) {
        result.waf_ = waf_;
      }
      if (((from_bitField0_ & 0x00020000) != 0)) {
        // Freezes the builder's list and gives that same object to the result. Any later builder
        // change passes through ensureWafExcludedRuleIdsIsMutable, which finds the list frozen and
        // copies it, so the built message is never altered.
        wafExcludedRuleIds_.makeImmutable();
        result.wafExcludedRuleIds_ = wafExcludedRuleIds_;
      }
      if (((from_bitField0_ & 0x00040000) != 0)) {
        result.apachePort_ = apachePort_;
      }
      if (((from_bitField0_ & 0x00080000) != 0)) {
        // The same freeze-and-share step as for the waf ids, applied to the index file strings.
        indexFiles_.makeImmutable();
        result.indexFiles_ = indexFiles_;
      }
      if (((from_bitField0_ & 0x00100000) != 0)) {
        result.enabled_ = enabled_;
      }
      if (((from_bitField0_ & 0x00400000) != 0)) {
        result.redis_ = redisBuilder_ == null
            ? redis_
            : redisBuilder_.build();
        to_bitField0_ |= 0x00000040;
      }
      if (((from_bitField0_ & 0x01000000) != 0)) {
        result.webserver_ = webserverBuilder_ == null
            ? webserver_
            : webserverBuilder_.build();
        to_bitField0_ |= 0x00000080;
      }
      if (((from_bitField0_ & 0x02000000) != 0)) {
        result.crowdsecExempt_ = crowdsecExempt_;
      }
      if (((from_bitField0_ & 0x04000000) != 0)) {
        result.wildflyAccess_ = wildflyAccess_;
      }
      if (((from_bitField0_ & 0x10000000) != 0)) {
        result.maintenance_ = maintenance_;
      }
      if (((from_bitField0_ & 0x20000000) != 0)) {
        // The same freeze-and-share step for the maintenance allow list, so the message and the
        // builder may share storage until the builder edits it.
        maintenanceAllow_.makeImmutable();
        result.maintenanceAllow_ = maintenanceAllow_;
      }
      if (((from_bitField0_ & 0x40000000) != 0)) {
        result.healthcheckExempt_ = healthcheckExempt_;
      }
      // OR instead of plain assignment keeps any presence bits the result already holds; a freshly
      // constructed result starts with none.
      result.bitField0_ |= to_bitField0_;
    }

    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A VirtualHost argument takes the field-aware merge below. Any other message type is handed
      // to the superclass.
      if (other instanceof com.galrono.kastra.grpc.v1.VirtualHost) {
        return mergeFrom((com.galrono.kastra.grpc.v1.VirtualHost)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.galrono.kastra.grpc.v1.VirtualHost other) {
      // Merging the default instance would change nothing, so the method returns at once; the
      // check is by identity.
      if (other == com.galrono.kastra.grpc.v1.VirtualHost.getDefaultInstance()) return this;
      // Merge rule for scalars: a nonzero, non-empty or true value in other overwrites this
      // builder's value, while a default value in other leaves the current one alone. For example,
      // merging an id of 0 into a builder holding 12 keeps 12, and merge can never reset a field
      // to its default.
      if (other.getId() != 0L) {
        setId(other.getId());
      }
      if (!other.getHostname().isEmpty()) {
        // Copies the raw String or ByteString without converting it; getHostname on other was
        // called only to test for emptiness.
        hostname_ = other.hostname_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getParentHostname().isEmpty()) {
        parentHostname_ = other.parentHostname_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      // In plain mode, an empty local list simply adopts other's list, which cannot be modified,
      // and the ownership bit is cleared so that any later add copies it first. Otherwise other's
      // elements are appended after the existing ones. For example, local [a] merged with [b, c]
      // gives [a, b, c].
      if (aliasesBuilder_ == null) {
        if (!other.aliases_.isEmpty()) {
          if (aliases_.isEmpty()) {
            aliases_ = other.aliases_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureAliasesIsMutable();
            aliases_.addAll(other.aliases_);
          }
          onChanged();
        }
      } else {
        // In builder mode, an empty field builder is disposed and other's list is adopted; a new
        // field builder is created again only when alwaysUseFieldBuilders is set. A non-empty
        // builder appends other's elements instead.
        if (!other.aliases_.isEmpty()) {
          if (aliasesBuilder_.isEmpty()) {
            aliasesBuilder_.dispose();
            aliasesBuilder_ = null;
            aliases_ = other.aliases_;
            bitField0_ = (bitField0_ & ~0x00000008);
            aliasesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetAliasesFieldBuilder() : null;
          } else {
            aliasesBuilder_.addAllMessages(other.aliases_);
          }
        }
      }
      if (!other.getDocumentRoot().isEmpty()) {
        documentRoot_ = other.documentRoot_;
        bitField0_ |= 0x00000010;
        onChanged();
      }
      // Raw numbers are merged, so an unrecognised runtime from other is carried over as it is.
      if (other.runtime_ != 0) {
        setRuntimeValue(other.getRuntimeValue());
      }
      if (other.mode_ != 0) {
        setModeValue(other.getModeValue());
      }
      if (!other.getDirectory().isEmpty()) {
        directory_ = other.directory_;
        bitField0_ |= 0x00000080;
        onChanged();
      }
      // A present sub-message in other is merged into the current one by mergePhp, field by field,
      // rather than replacing it outright.
      if (other.hasPhp()) {
        mergePhp(other.getPhp());
      }
      if (other.hasNode()) {
        mergeNode(other.getNode());
      }
      if (other.hasProxy()) {
        mergeProxy(other.getProxy());
      }
      if (other.hasDocker()) {
        mergeDocker(other.getDocker());
      }
      if (other.hasCustom()) {
        mergeCustom(other.getCustom());
      }
      if (other.hasCertificate()) {
        mergeCertificate(other.getCertificate());
      }
      if (other.getForceHttps() != false) {
        setForceHttps(other.getForceHttps());
      }
      if (other.getHsts() != false) {
        setHsts(other.getHsts());
      }
      if (other.waf_ != 0) {
        setWafValue(other.getWafValue());
      }
      // For primitive lists the bit means the field is set, not that the list is owned; whether
      // the list can be edited is tracked by the list itself. Freezing the adopted list guarantees
      // a copy before any local edit. Local [1] merged with [2, 3] gives [1, 2, 3].
      if (!other.wafExcludedRuleIds_.isEmpty()) {
        if (wafExcludedRuleIds_.isEmpty()) {
          wafExcludedRuleIds_ = other.wafExcludedRuleIds_;
          wafExcludedRuleIds_.makeImmutable();
          bitField0_ |= 0x00020000;
        } else {
          ensureWafExcludedRuleIdsIsMutable();
          wafExcludedRuleIds_.addAll(other.wafExcludedRuleIds_);
        }
        onChanged();
      }
      if (other.getApachePort() != 0) {
        setApachePort(other.getApachePort());
      }
      // Index files merge the same way. Appended entries follow the existing ones, so in the
      // merged builder the local index files come first.
      if (!other.indexFiles_.isEmpty()) {
        if (indexFiles_.isEmpty()) {
          indexFiles_ = other.indexFiles_;
          bitField0_ |= 0x00080000;
        } else {
          ensureIndexFilesIsMutable();
          indexFiles_.addAll(other.indexFiles_);
        }
        onChanged();
      }
      if (other.getEnabled() != false) {
        setEnabled(other.getEnabled());
      }
      // Routes use the same list-or-builder merge as aliases, with ownership bit 0x200000.
      if (routesBuilder_ == null) {
        if (!other.routes_.isEmpty()) {
          if (routes_.isEmpty()) {
            routes_ = other.routes_;
            bitField0_ = (bitField0_ & ~0x00200000);
          } else {
            ensureRoutesIsMutable();
            routes_.addAll(other.routes_);
          }
          onChanged();
        }
      } else {
        if (!other.routes_.isEmpty()) {
          if (routesBuilder_.isEmpty()) {
            routesBuilder_.dispose();
            routesBuilder_ = null;
            routes_ = other.routes_;
            bitField0_ = (bitField0_ & ~0x00200000);
            routesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetRoutesFieldBuilder() : null;
          } else {
            routesBuilder_.addAllMessages(other.routes_);
          }
        }
      }
      if (other.hasRedis()) {
        mergeRedis(other.getRedis());
      }
      // Container databases use the same merge, with ownership bit 0x800000.
      if (containerDatabasesBuilder_ == null) {
        if (!other.containerDatabases_.isEmpty()) {
          if (containerDatabases_.isEmpty()) {
            containerDatabases_ = other.containerDatabases_;
            bitField0_ = (bitField0_ & ~0x00800000);
          } else {
            ensureContainerDatabasesIsMutable();
            containerDatabases_.addAll(other.containerDatabases_);
          }
          onChanged();
        }
      } else {
        if (!other.containerDatabases_.isEmpty()) {
          if (containerDatabasesBuilder_.isEmpty()) {
            containerDatabasesBuilder_.dispose();
            containerDatabasesBuilder_ = null;
            containerDatabases_ = other.containerDatabases_;
            bitField0_ = (bitField0_ & ~0x00800000);
            containerDatabasesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetContainerDatabasesFieldBuilder() : null;
          } else {
            containerDatabasesBuilder_.addAllMessages(other.containerDatabases_);
          }
        }
      }
      if (other.hasWebserver()) {
        mergeWebserver(other.getWebserver());
      }
      if (other.getCrowdsecExempt() != false) {
        setCrowdsecExempt(other.getCrowdsecExempt());
      }
      if (other.getWildflyAccess() != false) {
        setWildflyAccess(other.getWildflyAccess());
      }
      // Error pages use the same merge, with ownership bit 0x08000000.
      if (errorPagesBuilder_ == null) {
        if (!other.errorPages_.isEmpty()) {
          if (errorPages_.isEmpty()) {
            errorPages_ = other.errorPages_;
            bitField0_ = (bitField0_ & ~0x08000000);
          } else {
            ensureErrorPagesIsMutable();
            errorPages_.addAll(other.errorPages_);
          }
          onChanged();
        }
      } else {
        if (!other.errorPages_.isEmpty()) {
          if (errorPagesBuilder_.isEmpty()) {
            errorPagesBuilder_.dispose();
            errorPagesBuilder_ = null;
            errorPages_ = other.errorPages_;
            bitField0_ = (bitField0_ & ~0x08000000);
            errorPagesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetErrorPagesFieldBuilder() : null;
          } else {
            errorPagesBuilder_.addAllMessages(other.errorPages_);
          }
        }
      }
      if (other.getMaintenance() != false) {
        setMaintenance(other.getMaintenance());
      }
      // Allowed addresses are concatenated, not deduplicated: merging [x] into [x] yields [x, x].
      if (!other.maintenanceAllow_.isEmpty()) {
        if (maintenanceAllow_.isEmpty()) {
          maintenanceAllow_ = other.maintenanceAllow_;
          bitField0_ |= 0x20000000;
        } else {
          ensureMaintenanceAllowIsMutable();
          maintenanceAllow_.addAll(other.maintenanceAllow_);
        }
        onChanged();
      }
      if (other.getHealthcheckExempt() != false) {
        setHealthcheckExempt(other.getHealthcheckExempt());
      }
      // Unknown fields from other are merged in as well, and onChanged then notifies any parent
      // builder once more.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // Always true, because no field of this message is required.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before any byte is read.
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      try {
        boolean done = false;
        // Reads one key at a time until the end of input (key 0) or an end-group key. Each key is
        // (field number << 3) | wire type, so 8 is field 1 as a varint and 18 is field 2 as
        // length-delimited data. When a field appears twice, a scalar keeps its last value, a list
        // accumulates entries and a sub-message is merged.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              // Each scalar case raises its builder bit, so buildPartial0 copies the value even
              // when the parsed value is 0.
              id_ = input.readInt64();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 18: {
              // readStringRequireUtf8 rejects invalid UTF-8 with an exception instead of storing a
              // damaged string.
              hostname_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              parentHostname_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              // Each alias arrives as its own field-4 record, is parsed with Alias.parser, and is
              // appended in either list or builder mode. Ownership bit 0x08 is handled inside
              // ensureAliasesIsMutable.
              com.galrono.kastra.grpc.v1.Alias m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.Alias.parser(),
                      extensionRegistry);
              if (aliasesBuilder_ == null) {
                ensureAliasesIsMutable();
                aliases_.add(m);
              } else {
                aliasesBuilder_.addMessage(m);
              }
              break;
            } // case 34
            case 42: {
              documentRoot_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            case 48: {
              // readEnum returns the raw number, whether or not it has a constant. It is stored
              // without a check and later surfaces as UNRECOGNIZED if it has none.
              runtime_ = input.readEnum();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            case 56: {
              mode_ = input.readEnum();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            case 66: {
              // Parses directly into the php field builder's nested builder, which is created on
              // demand. A second php record therefore merges into the first instead of replacing
              // it.
              input.readMessage(
                  internalGetPhpFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000100;
              break;
            } // case 66
            case 74: {
              input.readMessage(
                  internalGetNodeFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000200;
              break;
            } // case 74
            case 82: {
              input.readMessage(
                  internalGetProxyFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000400;
              break;
            } // case 82
            case 90: {
              input.readMessage(
                  internalGetDockerFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000800;
              break;
            } // case 90
            case 98: {
              input.readMessage(
                  internalGetCustomFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00001000;
              break;
            } // case 98
            case 106: {
              input.readMessage(
                  internalGetCertificateFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00002000;
              break;
            } // case 106
            case 112: {
              forceHttps_ = input.readBool();
              bitField0_ |= 0x00004000;
              break;
            } // case 112
            case 120: {
              hsts_ = input.readBool();
              bitField0_ |= 0x00008000;
              break;
            } // case 120
            case 128: {
              waf_ = input.readEnum();
              bitField0_ |= 0x00010000;
              break;
            } // case 128
            case 136: {
              // Key 136 is field 17 sent as single varints, the unpacked form, and each value is
              // appended. Key 138 below is the packed form. Both forms are accepted and may be
              // mixed in one stream.
              long v = input.readInt64();
              ensureWafExcludedRuleIdsIsMutable();
              wafExcludedRuleIds_.addLong(v);
              break;
            } // case 136
            case 138: {
              // Reads the payload length, confines reading to that many bytes with pushLimit, and
              // decodes varints until the limit is reached; popLimit then restores the outer
              // limit. For a length of 3 with bytes 05 AC 02, two ids are appended: 5 and 300.
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              ensureWafExcludedRuleIdsIsMutable();
              while (input.getBytesUntilLimit() > 0) {
                wafExcludedRuleIds_.addLong(input.readInt64());
              }
              input.popLimit(limit);
              break;
            } // case 138
            case 144: {
              apachePort_ = input.readInt32();
              bitField0_ |= 0x00040000;
              break;
            } // case 144
            case 154: {
              // Each index file arrives as its own key-154 string and is appended in arrival
              // order; ensureIndexFilesIsMutable also raises bit 0x80000.
              java.lang.String s = input.readStringRequireUtf8();
              ensureIndexFilesIsMutable();
              indexFiles_.add(s);
              break;
            } // case 154
            case 160: {
              enabled_ = input.readBool();
              bitField0_ |= 0x00100000;
              break;
            } // case 160
            case 170: {
              // Key 170 is field 21, so directory is recognised here, among the high field
              // numbers, even though it is declared beside the early fields.
              directory_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000080;
              break;
            } // case 170
            case 178: {
              // Routes are appended one record at a time, in arrival order, exactly like aliases.
              com.galrono.kastra.grpc.v1.VhostRoute m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.VhostRoute.parser(),
                      extensionRegistry);
              if (routesBuilder_ == null) {
                ensureRoutesIsMutable();
                routes_.add(m);
              } else {
                routesBuilder_.addMessage(m);
              }
              break;
            } // case 178
            case 186: {
              // Merges into the redis field builder and marks it present with bit 0x400000, so
              // repeated redis records combine.
              input.readMessage(
                  internalGetRedisFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00400000;
              break;
            } // case 186
            case 194: {
              com.galrono.kastra.grpc.v1.ContainerDatabase m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.ContainerDatabase.parser(),
                      extensionRegistry);
              if (containerDatabasesBuilder_ == null) {
                ensureContainerDatabasesIsMutable();
                containerDatabases_.add(m);
              } else {
                containerDatabasesBuilder_.addMessage(m);
              }
              break;
            } // case 194
            case 202: {
              input.readMessage(
                  internalGetWebserverFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x01000000;
              break;
            } // case 202
            case 208: {
              crowdsecExempt_ = input.readBool();
              bitField0_ |= 0x02000000;
              break;
            } // case 208
            case 216: {
              wildflyAccess_ = input.readBool();
              bitField0_ |= 0x04000000;
              break;
            } // case 216
            case 226: {
              com.galrono.kastra.grpc.v1.ErrorPage m =
                  input.readMessage(
                      com.galrono.kastra.grpc.v1.ErrorPage.parser(),
                      extensionRegistry);
              if (errorPagesBuilder_ == null) {
                ensureErrorPagesIsMutable();
                errorPages_.add(m);
              } else {
                errorPagesBuilder_.addMessage(m);
              }
              break;
            } // case 226
            case 232: {
              maintenance_ = input.readBool();
              bitField0_ |= 0x10000000;
              break;
            } // case 232
            case 242: {
              // Maintenance allow entries arrive as one string per key 242 and are appended
              // without deduplication.
              java.lang.String s = input.readStringRequireUtf8();
              ensureMaintenanceAllowIsMutable();
              maintenanceAllow_.add(s);
              break;
            } // case 242
            case 248: {
              healthcheckExempt_ = input.readBool();
              bitField0_ |= 0x40000000;
              break;
            } // case 248
            default: {
              // Keys not listed above are stored as unknown fields. parseUnknownField returns
              // false only for an end-group key, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException gives back a stream failure carried inside the protocol exception as
        // the IOException itself.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike. Fields parsed before an error stay in the builder,
        // which PARSER relies on when it attaches a partial message to the exception.
        onChanged();
      } // finally
      return this;
    }
    /**
     * The Builder's mask has one bit per field, in declaration order, from 0x01 for id to
     * 0x40000000 for healthcheckExempt. For scalars, strings and primitive lists a bit means set.
     * For the four message lists (0x08, 0x200000, 0x800000, 0x08000000) it means this builder owns
     * a private mutable ArrayList. Only bit 0x80000000 is still free.
     */
    private int bitField0_;

    private long id_ ;
    /**
     * <pre>
     * Identifiant du VirtualHost
     * </pre>
     *
     * <code>int64 id = 1;</code>
     * @return The id.
     */
    @java.lang.Override
    public long getId() {
      return id_;
    }
    /**
     * <pre>
     * Identifiant du VirtualHost
     * </pre>
     *
     * <code>int64 id = 1;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(long value) {

      // The bit is raised even for 0, so buildPartial0 copies the value; that is harmless, since 0
      // is the default anyway.
      id_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Identifiant du VirtualHost
     * </pre>
     *
     * <code>int64 id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {
      // Clearing drops the bit as well as the value, so buildPartial0 leaves the result's default
      // in place.
      bitField0_ = (bitField0_ & ~0x00000001);
      id_ = 0L;
      onChanged();
      return this;
    }

    /**
     * The same String-or-ByteString storage as in the message. In the builder this field is not
     * volatile.
     */
    private java.lang.Object hostname_ = "";
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost
     * </pre>
     *
     * <code>string hostname = 2;</code>
     * @return The hostname.
     */
    public java.lang.String getHostname() {
      java.lang.Object ref = hostname_;
      // Decodes a ByteString left by parsing or by setHostnameBytes, and caches the resulting
      // String for later reads.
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
     * <pre>
     * Nom de l'hôte du VirtualHost
     * </pre>
     *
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
     * <pre>
     * Nom de l'hôte du VirtualHost
     * </pre>
     *
     * <code>string hostname = 2;</code>
     * @param value The hostname to set.
     * @return This builder for chaining.
     */
    public Builder setHostname(
        java.lang.String value) {
      // Null is refused. The empty string is accepted, and on the wire it has the same effect as
      // clearing the field, because empty strings are not written.
      if (value == null) { throw new NullPointerException(); }
      hostname_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost
     * </pre>
     *
     * <code>string hostname = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearHostname() {
      // Resets to the default instance's hostname, the empty string set by the private
      // constructor.
      hostname_ = getDefaultInstance().getHostname();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost
     * </pre>
     *
     * <code>string hostname = 2;</code>
     * @param value The bytes for hostname to set.
     * @return This builder for chaining.
     */
    public Builder setHostnameBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Invalid UTF-8 is rejected here, so every ByteString this builder stores decodes cleanly in
      // getHostname.
      checkByteStringIsUtf8(value);
      hostname_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private java.lang.Object parentHostname_ = "";
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost parent
     * </pre>
     *
     * <code>string parent_hostname = 3;</code>
     * @return The parentHostname.
     */
    public java.lang.String getParentHostname() {
      java.lang.Object ref = parentHostname_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        parentHostname_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost parent
     * </pre>
     *
     * <code>string parent_hostname = 3;</code>
     * @return The bytes for parentHostname.
     */
    public com.google.protobuf.ByteString
        getParentHostnameBytes() {
      java.lang.Object ref = parentHostname_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        parentHostname_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost parent
     * </pre>
     *
     * <code>string parent_hostname = 3;</code>
     * @param value The parentHostname to set.
     * @return This builder for chaining.
     */
    public Builder setParentHostname(
        java.lang.String value) {
      // The same null rule as setHostname. Nothing here checks that the parent name differs from
      // hostname_ or refers to another host.
      if (value == null) { throw new NullPointerException(); }
      parentHostname_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost parent
     * </pre>
     *
     * <code>string parent_hostname = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearParentHostname() {
      parentHostname_ = getDefaultInstance().getParentHostname();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Nom de l'hôte du VirtualHost parent
     * </pre>
     *
     * <code>string parent_hostname = 3;</code>
     * @param value The bytes for parentHostname to set.
     * @return This builder for chaining.
     */
    public Builder setParentHostnameBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      parentHostname_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list; ensureAliasesIsMutable replaces it with a private
     * ArrayList before the first edit.
     */
    private java.util.List<com.galrono.kastra.grpc.v1.Alias> aliases_ =
      java.util.Collections.emptyList();
    private void ensureAliasesIsMutable() {
      // Copies only when bit 0x08 is clear, so a run of edits reuses one private list. Lists
      // adopted in mergeFrom, or handed to a built message, always have the bit clear, which
      // forces a copy before any change.
      if (!((bitField0_ & 0x00000008) != 0)) {
        aliases_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.Alias>(aliases_);
        bitField0_ |= 0x00000008;
       }
    }

    /**
     * Once created, this field builder takes over the aliases completely: aliases_ becomes null,
     * and every accessor checks which of the two stores is active.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.Alias, com.galrono.kastra.grpc.v1.Alias.Builder, com.galrono.kastra.grpc.v1.AliasOrBuilder> aliasesBuilder_;

    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.Alias> getAliasesList() {
      if (aliasesBuilder_ == null) {
        // A read-only view of the current list, so callers cannot bypass the ownership bit by
        // editing it.
        return java.util.Collections.unmodifiableList(aliases_);
      } else {
        return aliasesBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public int getAliasesCount() {
      if (aliasesBuilder_ == null) {
        return aliases_.size();
      } else {
        return aliasesBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Alias getAliases(int index) {
      if (aliasesBuilder_ == null) {
        return aliases_.get(index);
      } else {
        return aliasesBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder setAliases(
        int index, com.galrono.kastra.grpc.v1.Alias value) {
      // The explicit null check exists only in plain mode; in builder mode the value goes straight
      // to setMessage.
      if (aliasesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureAliasesIsMutable();
        aliases_.set(index, value);
        onChanged();
      } else {
        aliasesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder setAliases(
        int index, com.galrono.kastra.grpc.v1.Alias.Builder builderForValue) {
      if (aliasesBuilder_ == null) {
        ensureAliasesIsMutable();
        // builderForValue is built at call time, so changes made to it afterwards do not reach
        // this list.
        aliases_.set(index, builderForValue.build());
        onChanged();
      } else {
        aliasesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder addAliases(com.galrono.kastra.grpc.v1.Alias value) {
      if (aliasesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureAliasesIsMutable();
        aliases_.add(value);
        onChanged();
      } else {
        aliasesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder addAliases(
        int index, com.galrono.kastra.grpc.v1.Alias value) {
      if (aliasesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureAliasesIsMutable();
        aliases_.add(index, value);
        onChanged();
      } else {
        aliasesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder addAliases(
        com.galrono.kastra.grpc.v1.Alias.Builder builderForValue) {
      if (aliasesBuilder_ == null) {
        ensureAliasesIsMutable();
        aliases_.add(builderForValue.build());
        onChanged();
      } else {
        aliasesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder addAliases(
        int index, com.galrono.kastra.grpc.v1.Alias.Builder builderForValue) {
      if (aliasesBuilder_ == null) {
        ensureAliasesIsMutable();
        aliases_.add(index, builderForValue.build());
        onChanged();
      } else {
        aliasesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder addAllAliases(
        java.lang.Iterable<? extends com.galrono.kastra.grpc.v1.Alias> values) {
      if (aliasesBuilder_ == null) {
        ensureAliasesIsMutable();
        // AbstractMessageLite.Builder.addAll appends the elements of values, in iteration order,
        // to the owned list.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, aliases_);
        onChanged();
      } else {
        aliasesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder clearAliases() {
      if (aliasesBuilder_ == null) {
        // Resets to the shared empty list and drops ownership. In builder mode the field builder
        // is emptied but kept.
        aliases_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        aliasesBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public Builder removeAliases(int index) {
      if (aliasesBuilder_ == null) {
        ensureAliasesIsMutable();
        // remove shifts the later elements down by one; an index outside the list throws.
        aliases_.remove(index);
        onChanged();
      } else {
        aliasesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Alias.Builder getAliasesBuilder(
        int index) {
      // Switches the aliases to builder mode permanently, since internalGetAliasesFieldBuilder
      // nulls aliases_.
      return internalGetAliasesFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.AliasOrBuilder getAliasesOrBuilder(
        int index) {
      if (aliasesBuilder_ == null) {
        return aliases_.get(index);  } else {
        return aliasesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.AliasOrBuilder> 
         getAliasesOrBuilderList() {
      if (aliasesBuilder_ != null) {
        return aliasesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(aliases_);
      }
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Alias.Builder addAliasesBuilder() {
      // Appends a builder seeded from the default Alias. Whatever is set on it becomes part of the
      // list when the message is built.
      return internalGetAliasesFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.Alias.getDefaultInstance());
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public com.galrono.kastra.grpc.v1.Alias.Builder addAliasesBuilder(
        int index) {
      return internalGetAliasesFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.Alias.getDefaultInstance());
    }
    /**
     * <pre>
     * Alias du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.Alias aliases = 4;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.Alias.Builder> 
         getAliasesBuilderList() {
      return internalGetAliasesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.Alias, com.galrono.kastra.grpc.v1.Alias.Builder, com.galrono.kastra.grpc.v1.AliasOrBuilder> 
        internalGetAliasesFieldBuilder() {
      // Creates the RepeatedFieldBuilder from the current list and its ownership flag, and links
      // it to this builder through getParentForChildren so that edits to nested elements notify
      // it. aliases_ is then nulled, leaving only one live store.
      if (aliasesBuilder_ == null) {
        aliasesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.Alias, com.galrono.kastra.grpc.v1.Alias.Builder, com.galrono.kastra.grpc.v1.AliasOrBuilder>(
                aliases_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        aliases_ = null;
      }
      return aliasesBuilder_;
    }

    private java.lang.Object documentRoot_ = "";
    /**
     * <pre>
     * Répertoire racine des documents du VirtualHost
     * </pre>
     *
     * <code>string document_root = 5;</code>
     * @return The documentRoot.
     */
    public java.lang.String getDocumentRoot() {
      java.lang.Object ref = documentRoot_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        documentRoot_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <pre>
     * Répertoire racine des documents du VirtualHost
     * </pre>
     *
     * <code>string document_root = 5;</code>
     * @return The bytes for documentRoot.
     */
    public com.google.protobuf.ByteString
        getDocumentRootBytes() {
      java.lang.Object ref = documentRoot_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        documentRoot_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <pre>
     * Répertoire racine des documents du VirtualHost
     * </pre>
     *
     * <code>string document_root = 5;</code>
     * @param value The documentRoot to set.
     * @return This builder for chaining.
     */
    public Builder setDocumentRoot(
        java.lang.String value) {
      // Sets bit 0x10. Nothing here checks that the path exists, is absolute, or is non-empty.
      if (value == null) { throw new NullPointerException(); }
      documentRoot_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Répertoire racine des documents du VirtualHost
     * </pre>
     *
     * <code>string document_root = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearDocumentRoot() {
      documentRoot_ = getDefaultInstance().getDocumentRoot();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Répertoire racine des documents du VirtualHost
     * </pre>
     *
     * <code>string document_root = 5;</code>
     * @param value The bytes for documentRoot to set.
     * @return This builder for chaining.
     */
    public Builder setDocumentRootBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      documentRoot_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    private int runtime_ = 0;
    /**
     * <pre>
     * Type de runtime
     * </pre>
     *
     * <code>.kastra.v1.RuntimeType runtime = 6;</code>
     * @return The enum numeric value on the wire for runtime.
     */
    @java.lang.Override public int getRuntimeValue() {
      return runtime_;
    }
    /**
     * <pre>
     * Type de runtime
     * </pre>
     *
     * <code>.kastra.v1.RuntimeType runtime = 6;</code>
     * @param value The enum numeric value on the wire for runtime to set.
     * @return This builder for chaining.
     */
    public Builder setRuntimeValue(int value) {
      // Accepts any int, including numbers without a RuntimeType constant. Such a value reads back
      // as UNRECOGNIZED from getRuntime, while getRuntimeValue returns it unchanged.
      runtime_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Type de runtime
     * </pre>
     *
     * <code>.kastra.v1.RuntimeType runtime = 6;</code>
     * @return The runtime.
     */
    @java.lang.Override
    public com.galrono.kastra.grpc.v1.RuntimeType getRuntime() {
      com.galrono.kastra.grpc.v1.RuntimeType result = com.galrono.kastra.grpc.v1.RuntimeType.forNumber(runtime_);
      return result == null ? com.galrono.kastra.grpc.v1.RuntimeType.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Type de runtime
     * </pre>
     *
     * <code>.kastra.v1.RuntimeType runtime = 6;</code>
     * @param value The runtime to set.
     * @return This builder for chaining.
     */
    public Builder setRuntime(com.galrono.kastra.grpc.v1.RuntimeType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // The bit is raised before the number is stored, and onChanged follows both.
      bitField0_ |= 0x00000020;
      runtime_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Type de runtime
     * </pre>
     *
     * <code>.kastra.v1.RuntimeType runtime = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearRuntime() {
      bitField0_ = (bitField0_ & ~0x00000020);
      runtime_ = 0;
      onChanged();
      return this;
    }

    private int mode_ = 0;
    /**
     * <pre>
     * Mode de traitement
     * </pre>
     *
     * <code>.kastra.v1.VhostMode mode = 7;</code>
     * @return The enum numeric value on the wire for mode.
     */
    @java.lang.Override public int getModeValue() {
      return mode_;
    }
    /**
     * <pre>
     * Mode de traitement
     * </pre>
     *
     * <code>.kastra.v1.VhostMode mode = 7;</code>
     * @param value The enum numeric value on the wire for mode to set.
     * @return This builder for chaining.
     */
    public Builder setModeValue(int value) {
      // The same open acceptance as setRuntimeValue, applied to mode_ under bit 0x40.
      mode_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Mode de traitement
     * </pre>
     *
     * <code>.kastra.v1.VhostMode mode = 7;</code>
     * @return The mode.
     */
    @java.lang.Override
    public com.galrono.kastra.grpc.v1.VhostMode getMode() {
      com.galrono.kastra.grpc.v1.VhostMode result = com.galrono.kastra.grpc.v1.VhostMode.forNumber(mode_);
      return result == null ? com.galrono.kastra.grpc.v1.VhostMode.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Mode de traitement
     * </pre>
     *
     * <code>.kastra.v1.VhostMode mode = 7;</code>
     * @param value The mode to set.
     * @return This builder for chaining.
     */
    public Builder setMode(com.galrono.kastra.grpc.v1.VhostMode value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      mode_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Mode de traitement
     * </pre>
     *
     * <code>.kastra.v1.VhostMode mode = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearMode() {
      bitField0_ = (bitField0_ & ~0x00000040);
      mode_ = 0;
      onChanged();
      return this;
    }

    private java.lang.Object directory_ = "";
    /**
     * <pre>
     * Répertoire d'installation du VHost
     * </pre>
     *
     * <code>string directory = 21;</code>
     * @return The directory.
     */
    public java.lang.String getDirectory() {
      java.lang.Object ref = directory_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        directory_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <pre>
     * Répertoire d'installation du VHost
     * </pre>
     *
     * <code>string directory = 21;</code>
     * @return The bytes for directory.
     */
    public com.google.protobuf.ByteString
        getDirectoryBytes() {
      java.lang.Object ref = directory_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        directory_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <pre>
     * Répertoire d'installation du VHost
     * </pre>
     *
     * <code>string directory = 21;</code>
     * @param value The directory to set.
     * @return This builder for chaining.
     */
    public Builder setDirectory(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      // Bit 0x80 although the field number is 21, because builder bits follow declaration order,
      // not field numbers.
      directory_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Répertoire d'installation du VHost
     * </pre>
     *
     * <code>string directory = 21;</code>
     * @return This builder for chaining.
     */
    public Builder clearDirectory() {
      directory_ = getDefaultInstance().getDirectory();
      bitField0_ = (bitField0_ & ~0x00000080);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Répertoire d'installation du VHost
     * </pre>
     *
     * <code>string directory = 21;</code>
     * @param value The bytes for directory to set.
     * @return This builder for chaining.
     */
    public Builder setDirectoryBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      directory_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }

    /**
     * php_ and phpBuilder_ are never both in use. php_ holds the value until a field builder is
     * created; from then on php_ is null and phpBuilder_ owns the value.
     */
    private com.galrono.kastra.grpc.v1.PhpSettings php_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.PhpSettings, com.galrono.kastra.grpc.v1.PhpSettings.Builder, com.galrono.kastra.grpc.v1.PhpSettingsOrBuilder> phpBuilder_;
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     * @return Whether the php field is set.
     */
    public boolean hasPhp() {
      // Bit 0x100 in the builder mask, which buildPartial0 maps to message bit 0x01.
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     * @return The php.
     */
    public com.galrono.kastra.grpc.v1.PhpSettings getPhp() {
      // Reads from whichever store is live, substituting the default instance when nothing is set.
      if (phpBuilder_ == null) {
        return php_ == null ? com.galrono.kastra.grpc.v1.PhpSettings.getDefaultInstance() : php_;
      } else {
        return phpBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     */
    public Builder setPhp(com.galrono.kastra.grpc.v1.PhpSettings value) {
      // Replaces the whole value and marks php present. The null check applies only in plain mode.
      if (phpBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        php_ = value;
      } else {
        phpBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     */
    public Builder setPhp(
        com.galrono.kastra.grpc.v1.PhpSettings.Builder builderForValue) {
      if (phpBuilder_ == null) {
        // builderForValue is built immediately, so the stored value is a snapshot of it.
        php_ = builderForValue.build();
      } else {
        phpBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     */
    public Builder mergePhp(com.galrono.kastra.grpc.v1.PhpSettings value) {
      // If a non-default php is already present, value is merged into it through getPhpBuilder,
      // which also moves the field into builder mode; otherwise value simply replaces php_.
      // Merging {a} into an empty field yields {a}; merging {b} into a present {a} combines both.
      if (phpBuilder_ == null) {
        if (((bitField0_ & 0x00000100) != 0) &&
          php_ != null &&
          php_ != com.galrono.kastra.grpc.v1.PhpSettings.getDefaultInstance()) {
          getPhpBuilder().mergeFrom(value);
        } else {
          php_ = value;
        }
      } else {
        phpBuilder_.mergeFrom(value);
      }
      // This raises the bit only when php_ holds a value, which is the plain replace case; on the
      // getPhpBuilder path that call has already raised it.
      if (php_ != null) {
        bitField0_ |= 0x00000100;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     */
    public Builder clearPhp() {
      // Drops the value and disposes any field builder, so a later getPhpBuilder starts again from
      // the default.
      bitField0_ = (bitField0_ & ~0x00000100);
      php_ = null;
      if (phpBuilder_ != null) {
        phpBuilder_.dispose();
        phpBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     */
    public com.galrono.kastra.grpc.v1.PhpSettings.Builder getPhpBuilder() {
      // Marks php present before returning the nested builder. Calling this alone therefore makes
      // hasPhp true and causes an empty php record to be written.
      bitField0_ |= 0x00000100;
      onChanged();
      return internalGetPhpFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     */
    public com.galrono.kastra.grpc.v1.PhpSettingsOrBuilder getPhpOrBuilder() {
      // Prefers the live field builder's view, so callers see edits made through getPhpBuilder.
      if (phpBuilder_ != null) {
        return phpBuilder_.getMessageOrBuilder();
      } else {
        return php_ == null ?
            com.galrono.kastra.grpc.v1.PhpSettings.getDefaultInstance() : php_;
      }
    }
    /**
     * <pre>
     * Paramètres PHP
     * </pre>
     *
     * <code>.kastra.v1.PhpSettings php = 8;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.PhpSettings, com.galrono.kastra.grpc.v1.PhpSettings.Builder, com.galrono.kastra.grpc.v1.PhpSettingsOrBuilder> 
        internalGetPhpFieldBuilder() {
      // Seeds the SingleFieldBuilder with getPhp(), which is the default instance when php_ is
      // null, then nulls php_.
      if (phpBuilder_ == null) {
        phpBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.PhpSettings, com.galrono.kastra.grpc.v1.PhpSettings.Builder, com.galrono.kastra.grpc.v1.PhpSettingsOrBuilder>(
                getPhp(),
                getParentForChildren(),
                isClean());
        php_ = null;
      }
      return phpBuilder_;
    }

    private com.galrono.kastra.grpc.v1.NodeSettings node_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.NodeSettings, com.galrono.kastra.grpc.v1.NodeSettings.Builder, com.galrono.kastra.grpc.v1.NodeSettingsOrBuilder> nodeBuilder_;
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     * @return Whether the node field is set.
     */
    public boolean hasNode() {
      // Bit 0x200, which buildPartial0 maps to message bit 0x02.
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     * @return The node.
     */
    public com.galrono.kastra.grpc.v1.NodeSettings getNode() {
      if (nodeBuilder_ == null) {
        return node_ == null ? com.galrono.kastra.grpc.v1.NodeSettings.getDefaultInstance() : node_;
      } else {
        return nodeBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     */
    public Builder setNode(com.galrono.kastra.grpc.v1.NodeSettings value) {
      if (nodeBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        node_ = value;
      } else {
        nodeBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     */
    public Builder setNode(
        com.galrono.kastra.grpc.v1.NodeSettings.Builder builderForValue) {
      if (nodeBuilder_ == null) {
        node_ = builderForValue.build();
      } else {
        nodeBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     */
    public Builder mergeNode(com.galrono.kastra.grpc.v1.NodeSettings value) {
      // The same merge-or-replace rule as mergePhp, using bit 0x200. A node that was only ever set
      // to the default instance is replaced, not merged.
      if (nodeBuilder_ == null) {
        if (((bitField0_ & 0x00000200) != 0) &&
          node_ != null &&
          node_ != com.galrono.kastra.grpc.v1.NodeSettings.getDefaultInstance()) {
          getNodeBuilder().mergeFrom(value);
        } else {
          node_ = value;
        }
      } else {
        nodeBuilder_.mergeFrom(value);
      }
      if (node_ != null) {
        bitField0_ |= 0x00000200;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     */
    public Builder clearNode() {
      bitField0_ = (bitField0_ & ~0x00000200);
      node_ = null;
      if (nodeBuilder_ != null) {
        nodeBuilder_.dispose();
        nodeBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     */
    public com.galrono.kastra.grpc.v1.NodeSettings.Builder getNodeBuilder() {
      // Marks node present before exposing the nested builder, even if nothing is changed through
      // it afterwards.
      bitField0_ |= 0x00000200;
      onChanged();
      return internalGetNodeFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     */
    public com.galrono.kastra.grpc.v1.NodeSettingsOrBuilder getNodeOrBuilder() {
      if (nodeBuilder_ != null) {
        return nodeBuilder_.getMessageOrBuilder();
      } else {
        return node_ == null ?
            com.galrono.kastra.grpc.v1.NodeSettings.getDefaultInstance() : node_;
      }
    }
    /**
     * <pre>
     * Paramètres Node
     * </pre>
     *
     * <code>.kastra.v1.NodeSettings node = 9;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.NodeSettings, com.galrono.kastra.grpc.v1.NodeSettings.Builder, com.galrono.kastra.grpc.v1.NodeSettingsOrBuilder> 
        internalGetNodeFieldBuilder() {
      // Moves the current node value into a SingleFieldBuilder and nulls node_, so all later reads
      // go through nodeBuilder_.
      if (nodeBuilder_ == null) {
        nodeBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.NodeSettings, com.galrono.kastra.grpc.v1.NodeSettings.Builder, com.galrono.kastra.grpc.v1.NodeSettingsOrBuilder>(
                getNode(),
                getParentForChildren(),
                isClean());
        node_ = null;
      }
      return nodeBuilder_;
    }

    private com.galrono.kastra.grpc.v1.ProxySettings proxy_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.ProxySettings, com.galrono.kastra.grpc.v1.ProxySettings.Builder, com.galrono.kastra.grpc.v1.ProxySettingsOrBuilder> proxyBuilder_;
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     * @return Whether the proxy field is set.
     */
    public boolean hasProxy() {
      // Bit 0x400, which buildPartial0 maps to message bit 0x04.
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     * @return The proxy.
     */
    public com.galrono.kastra.grpc.v1.ProxySettings getProxy() {
      if (proxyBuilder_ == null) {
        return proxy_ == null ? com.galrono.kastra.grpc.v1.ProxySettings.getDefaultInstance() : proxy_;
      } else {
        return proxyBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     */
    public Builder setProxy(com.galrono.kastra.grpc.v1.ProxySettings value) {
      if (proxyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        proxy_ = value;
      } else {
        proxyBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     */
    public Builder setProxy(
        com.galrono.kastra.grpc.v1.ProxySettings.Builder builderForValue) {
      if (proxyBuilder_ == null) {
        proxy_ = builderForValue.build();
      } else {
        proxyBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     */
    public Builder mergeProxy(com.galrono.kastra.grpc.v1.ProxySettings value) {
      // Merges into an existing non-default proxy field by field; otherwise value replaces it.
      if (proxyBuilder_ == null) {
        if (((bitField0_ & 0x00000400) != 0) &&
          proxy_ != null &&
          proxy_ != com.galrono.kastra.grpc.v1.ProxySettings.getDefaultInstance()) {
          getProxyBuilder().mergeFrom(value);
        } else {
          proxy_ = value;
        }
      } else {
        proxyBuilder_.mergeFrom(value);
      }
      if (proxy_ != null) {
        bitField0_ |= 0x00000400;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     */
    public Builder clearProxy() {
      bitField0_ = (bitField0_ & ~0x00000400);
      proxy_ = null;
      if (proxyBuilder_ != null) {
        proxyBuilder_.dispose();
        proxyBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.ProxySettings.Builder getProxyBuilder() {
      // Marks proxy present and returns the nested builder, creating the field builder if needed.
      bitField0_ |= 0x00000400;
      onChanged();
      return internalGetProxyFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     */
    public com.galrono.kastra.grpc.v1.ProxySettingsOrBuilder getProxyOrBuilder() {
      if (proxyBuilder_ != null) {
        return proxyBuilder_.getMessageOrBuilder();
      } else {
        return proxy_ == null ?
            com.galrono.kastra.grpc.v1.ProxySettings.getDefaultInstance() : proxy_;
      }
    }
    /**
     * <pre>
     * Paramètres du proxy
     * </pre>
     *
     * <code>.kastra.v1.ProxySettings proxy = 10;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.ProxySettings, com.galrono.kastra.grpc.v1.ProxySettings.Builder, com.galrono.kastra.grpc.v1.ProxySettingsOrBuilder> 
        internalGetProxyFieldBuilder() {
      // Seeds the proxy field builder from getProxy() and nulls proxy_, so only one store is live.
      if (proxyBuilder_ == null) {
        proxyBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.ProxySettings, com.galrono.kastra.grpc.v1.ProxySettings.Builder, com.galrono.kastra.grpc.v1.ProxySettingsOrBuilder>(
                getProxy(),
                getParentForChildren(),
                isClean());
        proxy_ = null;
      }
      return proxyBuilder_;
    }

    private com.galrono.kastra.grpc.v1.DockerSettings docker_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.DockerSettings, com.galrono.kastra.grpc.v1.DockerSettings.Builder, com.galrono.kastra.grpc.v1.DockerSettingsOrBuilder> dockerBuilder_;
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     * @return Whether the docker field is set.
     */
    public boolean hasDocker() {
      // Bit 0x800, which buildPartial0 maps to message bit 0x08.
      return ((bitField0_ & 0x00000800) != 0);
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     * @return The docker.
     */
    public com.galrono.kastra.grpc.v1.DockerSettings getDocker() {
      if (dockerBuilder_ == null) {
        return docker_ == null ? com.galrono.kastra.grpc.v1.DockerSettings.getDefaultInstance() : docker_;
      } else {
        return dockerBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     */
    public Builder setDocker(com.galrono.kastra.grpc.v1.DockerSettings value) {
      if (dockerBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        docker_ = value;
      } else {
        dockerBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     */
    public Builder setDocker(
        com.galrono.kastra.grpc.v1.DockerSettings.Builder builderForValue) {
      if (dockerBuilder_ == null) {
        docker_ = builderForValue.build();
      } else {
        dockerBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     */
    public Builder mergeDocker(com.galrono.kastra.grpc.v1.DockerSettings value) {
      // Same merge rule for docker: a present, non-default value is merged into; anything else is
      // replaced.
      if (dockerBuilder_ == null) {
        if (((bitField0_ & 0x00000800) != 0) &&
          docker_ != null &&
          docker_ != com.galrono.kastra.grpc.v1.DockerSettings.getDefaultInstance()) {
          getDockerBuilder().mergeFrom(value);
        } else {
          docker_ = value;
        }
      } else {
        dockerBuilder_.mergeFrom(value);
      }
      if (docker_ != null) {
        bitField0_ |= 0x00000800;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     */
    public Builder clearDocker() {
      bitField0_ = (bitField0_ & ~0x00000800);
      docker_ = null;
      if (dockerBuilder_ != null) {
        dockerBuilder_.dispose();
        dockerBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     */
    public com.galrono.kastra.grpc.v1.DockerSettings.Builder getDockerBuilder() {
      // Raises bit 0x800 before handing out the builder, so the docker block is written even if it
      // stays empty.
      bitField0_ |= 0x00000800;
      onChanged();
      return internalGetDockerFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     */
    public com.galrono.kastra.grpc.v1.DockerSettingsOrBuilder getDockerOrBuilder() {
      if (dockerBuilder_ != null) {
        return dockerBuilder_.getMessageOrBuilder();
      } else {
        return docker_ == null ?
            com.galrono.kastra.grpc.v1.DockerSettings.getDefaultInstance() : docker_;
      }
    }
    /**
     * <pre>
     * Paramètres Docker
     * </pre>
     *
     * <code>.kastra.v1.DockerSettings docker = 11;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.DockerSettings, com.galrono.kastra.grpc.v1.DockerSettings.Builder, com.galrono.kastra.grpc.v1.DockerSettingsOrBuilder> 
        internalGetDockerFieldBuilder() {
      // Seeds the docker field builder from getDocker() and drops docker_.
      if (dockerBuilder_ == null) {
        dockerBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.DockerSettings, com.galrono.kastra.grpc.v1.DockerSettings.Builder, com.galrono.kastra.grpc.v1.DockerSettingsOrBuilder>(
                getDocker(),
                getParentForChildren(),
                isClean());
        docker_ = null;
      }
      return dockerBuilder_;
    }

    private com.galrono.kastra.grpc.v1.CustomConfig custom_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.CustomConfig, com.galrono.kastra.grpc.v1.CustomConfig.Builder, com.galrono.kastra.grpc.v1.CustomConfigOrBuilder> customBuilder_;
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     * @return Whether the custom field is set.
     */
    public boolean hasCustom() {
      // Bit 0x1000, which buildPartial0 maps to message bit 0x10.
      return ((bitField0_ & 0x00001000) != 0);
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     * @return The custom.
     */
    public com.galrono.kastra.grpc.v1.CustomConfig getCustom() {
      if (customBuilder_ == null) {
        return custom_ == null ? com.galrono.kastra.grpc.v1.CustomConfig.getDefaultInstance() : custom_;
      } else {
        return customBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     */
    public Builder setCustom(com.galrono.kastra.grpc.v1.CustomConfig value) {
      if (customBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        custom_ = value;
      } else {
        customBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     */
    public Builder setCustom(
        com.galrono.kastra.grpc.v1.CustomConfig.Builder builderForValue) {
      if (customBuilder_ == null) {
        custom_ = builderForValue.build();
      } else {
        customBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     */
    public Builder mergeCustom(com.galrono.kastra.grpc.v1.CustomConfig value) {
      // Same merge rule for custom, keyed on bit 0x1000.
      if (customBuilder_ == null) {
        if (((bitField0_ & 0x00001000) != 0) &&
          custom_ != null &&
          custom_ != com.galrono.kastra.grpc.v1.CustomConfig.getDefaultInstance()) {
          getCustomBuilder().mergeFrom(value);
        } else {
          custom_ = value;
        }
      } else {
        customBuilder_.mergeFrom(value);
      }
      if (custom_ != null) {
        bitField0_ |= 0x00001000;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     */
    public Builder clearCustom() {
      bitField0_ = (bitField0_ & ~0x00001000);
      custom_ = null;
      if (customBuilder_ != null) {
        customBuilder_.dispose();
        customBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     */
    public com.galrono.kastra.grpc.v1.CustomConfig.Builder getCustomBuilder() {
      // Marks custom present and exposes its nested builder.
      bitField0_ |= 0x00001000;
      onChanged();
      return internalGetCustomFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     */
    public com.galrono.kastra.grpc.v1.CustomConfigOrBuilder getCustomOrBuilder() {
      if (customBuilder_ != null) {
        return customBuilder_.getMessageOrBuilder();
      } else {
        return custom_ == null ?
            com.galrono.kastra.grpc.v1.CustomConfig.getDefaultInstance() : custom_;
      }
    }
    /**
     * <pre>
     * Configuration personnalisée
     * </pre>
     *
     * <code>.kastra.v1.CustomConfig custom = 12;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.CustomConfig, com.galrono.kastra.grpc.v1.CustomConfig.Builder, com.galrono.kastra.grpc.v1.CustomConfigOrBuilder> 
        internalGetCustomFieldBuilder() {
      // Seeds the custom field builder and nulls custom_.
      if (customBuilder_ == null) {
        customBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.CustomConfig, com.galrono.kastra.grpc.v1.CustomConfig.Builder, com.galrono.kastra.grpc.v1.CustomConfigOrBuilder>(
                getCustom(),
                getParentForChildren(),
                isClean());
        custom_ = null;
      }
      return customBuilder_;
    }

    private com.galrono.kastra.grpc.v1.Certificate certificate_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder> certificateBuilder_;
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     * @return Whether the certificate field is set.
     */
    public boolean hasCertificate() {
      // Bit 0x2000, which buildPartial0 maps to message bit 0x20.
      return ((bitField0_ & 0x00002000) != 0);
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     * @return The certificate.
     */
    public com.galrono.kastra.grpc.v1.Certificate getCertificate() {
      if (certificateBuilder_ == null) {
        return certificate_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance() : certificate_;
      } else {
        return certificateBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     */
    public Builder setCertificate(com.galrono.kastra.grpc.v1.Certificate value) {
      if (certificateBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        certificate_ = value;
      } else {
        certificateBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     */
    public Builder setCertificate(
        com.galrono.kastra.grpc.v1.Certificate.Builder builderForValue) {
      if (certificateBuilder_ == null) {
        certificate_ = builderForValue.build();
      } else {
        certificateBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     */
    public Builder mergeCertificate(com.galrono.kastra.grpc.v1.Certificate value) {
      // Same merge rule for certificate: fields set in value overwrite or extend an existing
      // non-default certificate; otherwise value replaces it.
      if (certificateBuilder_ == null) {
        if (((bitField0_ & 0x00002000) != 0) &&
          certificate_ != null &&
          certificate_ != com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()) {
          getCertificateBuilder().mergeFrom(value);
        } else {
          certificate_ = value;
        }
      } else {
        certificateBuilder_.mergeFrom(value);
      }
      if (certificate_ != null) {
        bitField0_ |= 0x00002000;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     */
    public Builder clearCertificate() {
      bitField0_ = (bitField0_ & ~0x00002000);
      certificate_ = null;
      if (certificateBuilder_ != null) {
        certificateBuilder_.dispose();
        certificateBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     */
    public com.galrono.kastra.grpc.v1.Certificate.Builder getCertificateBuilder() {
      // Marks certificate present, so an untouched builder still yields an empty certificate
      // record.
      bitField0_ |= 0x00002000;
      onChanged();
      return internalGetCertificateFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     */
    public com.galrono.kastra.grpc.v1.CertificateOrBuilder getCertificateOrBuilder() {
      if (certificateBuilder_ != null) {
        return certificateBuilder_.getMessageOrBuilder();
      } else {
        return certificate_ == null ?
            com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance() : certificate_;
      }
    }
    /**
     * <pre>
     * Certificat TLS pour le VirtualHost
     * </pre>
     *
     * <code>.kastra.v1.Certificate certificate = 13;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder> 
        internalGetCertificateFieldBuilder() {
      // Seeds the certificate field builder from getCertificate() and nulls certificate_.
      if (certificateBuilder_ == null) {
        certificateBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder>(
                getCertificate(),
                getParentForChildren(),
                isClean());
        certificate_ = null;
      }
      return certificateBuilder_;
    }

    private boolean forceHttps_ ;
    /**
     * <pre>
     * Activer la redirection HTTPS
     * </pre>
     *
     * <code>bool force_https = 14;</code>
     * @return The forceHttps.
     */
    @java.lang.Override
    public boolean getForceHttps() {
      return forceHttps_;
    }
    /**
     * <code>bool force_https = 14;</code>
     * @param value The forceHttps to set.
     * @return This builder for chaining.
     */
    public Builder setForceHttps(boolean value) {

      // Raises bit 0x4000 even for false; buildPartial0 then copies false, which is the default
      // anyway.
      forceHttps_ = value;
      bitField0_ |= 0x00004000;
      onChanged();
      return this;
    }
    /**
     * <code>bool force_https = 14;</code>
     * @return This builder for chaining.
     */
    public Builder clearForceHttps() {
      bitField0_ = (bitField0_ & ~0x00004000);
      forceHttps_ = false;
      onChanged();
      return this;
    }

    private boolean hsts_ ;
    /**
     * <pre>
     * Activer le header Strict-Transport-Security (HSTS)
     * </pre>
     *
     * <code>bool hsts = 15;</code>
     * @return The hsts.
     */
    @java.lang.Override
    public boolean getHsts() {
      return hsts_;
    }
    /**
     * <code>bool hsts = 15;</code>
     * @param value The hsts to set.
     * @return This builder for chaining.
     */
    public Builder setHsts(boolean value) {

      // Bit 0x8000, set whatever the value, like setForceHttps.
      hsts_ = value;
      bitField0_ |= 0x00008000;
      onChanged();
      return this;
    }
    /**
     * <code>bool hsts = 15;</code>
     * @return This builder for chaining.
     */
    public Builder clearHsts() {
      bitField0_ = (bitField0_ & ~0x00008000);
      hsts_ = false;
      onChanged();
      return this;
    }

    private int waf_ = 0;
    /**
     * <pre>
     * Mode WAF
     * </pre>
     *
     * <code>.kastra.v1.WafMode waf = 16;</code>
     * @return The enum numeric value on the wire for waf.
     */
    @java.lang.Override public int getWafValue() {
      return waf_;
    }
    /**
     * <pre>
     * Mode WAF
     * </pre>
     *
     * <code>.kastra.v1.WafMode waf = 16;</code>
     * @param value The enum numeric value on the wire for waf to set.
     * @return This builder for chaining.
     */
    public Builder setWafValue(int value) {
      // Bit 0x10000. Any int is accepted; one without a WafMode constant reads back as
      // UNRECOGNIZED.
      waf_ = value;
      bitField0_ |= 0x00010000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Mode WAF
     * </pre>
     *
     * <code>.kastra.v1.WafMode waf = 16;</code>
     * @return The waf.
     */
    @java.lang.Override
    public com.galrono.kastra.grpc.v1.WafMode getWaf() {
      com.galrono.kastra.grpc.v1.WafMode result = com.galrono.kastra.grpc.v1.WafMode.forNumber(waf_);
      return result == null ? com.galrono.kastra.grpc.v1.WafMode.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Mode WAF
     * </pre>
     *
     * <code>.kastra.v1.WafMode waf = 16;</code>
     * @param value The waf to set.
     * @return This builder for chaining.
     */
    public Builder setWaf(com.galrono.kastra.grpc.v1.WafMode value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00010000;
      waf_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Mode WAF
     * </pre>
     *
     * <code>.kastra.v1.WafMode waf = 16;</code>
     * @return This builder for chaining.
     */
    public Builder clearWaf() {
      bitField0_ = (bitField0_ & ~0x00010000);
      waf_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty LongList. Whether it may be edited is read from the list itself,
     * not from the mask.
     */
    private com.google.protobuf.Internal.LongList wafExcludedRuleIds_ = emptyLongList();
    private void ensureWafExcludedRuleIdsIsMutable() {
      // Copies only when the current list cannot be modified, such as the shared empty list or one
      // frozen for a built message, and then marks the field set.
      if (!wafExcludedRuleIds_.isModifiable()) {
        wafExcludedRuleIds_ = makeMutableCopy(wafExcludedRuleIds_);
      }
      bitField0_ |= 0x00020000;
    }
    /**
     * <pre>
     * IDs de règles WAF exclues
     * </pre>
     *
     * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
     * @return A list containing the wafExcludedRuleIds.
     */
    public java.util.List<java.lang.Long>
        getWafExcludedRuleIdsList() {
      // Freezes the list before returning it, so callers cannot change builder state through it;
      // the next edit copies the list.
      wafExcludedRuleIds_.makeImmutable();
      return wafExcludedRuleIds_;
    }
    /**
     * <pre>
     * IDs de règles WAF exclues
     * </pre>
     *
     * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
     * @return The count of wafExcludedRuleIds.
     */
    public int getWafExcludedRuleIdsCount() {
      return wafExcludedRuleIds_.size();
    }
    /**
     * <pre>
     * IDs de règles WAF exclues
     * </pre>
     *
     * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
     * @param index The index of the element to return.
     * @return The wafExcludedRuleIds at the given index.
     */
    public long getWafExcludedRuleIds(int index) {
      return wafExcludedRuleIds_.getLong(index);
    }
    /**
     * <pre>
     * IDs de règles WAF exclues
     * </pre>
     *
     * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
     * @param index The index to set the value at.
     * @param value The wafExcludedRuleIds to set.
     * @return This builder for chaining.
     */
    public Builder setWafExcludedRuleIds(
        int index, long value) {

      ensureWafExcludedRuleIdsIsMutable();
      // The index must name an existing element. The list is made private first, so a built
      // message sharing the old list is unaffected.
      wafExcludedRuleIds_.setLong(index, value);
      bitField0_ |= 0x00020000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * IDs de règles WAF exclues
     * </pre>
     *
     * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
     * @param value The wafExcludedRuleIds to add.
     * @return This builder for chaining.
     */
    public Builder addWafExcludedRuleIds(long value) {

      ensureWafExcludedRuleIdsIsMutable();
      // Appends at the end. Duplicates are kept, so adding 942 twice stores it twice and
      // serializes it twice.
      wafExcludedRuleIds_.addLong(value);
      bitField0_ |= 0x00020000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * IDs de règles WAF exclues
     * </pre>
     *
     * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
     * @param values The wafExcludedRuleIds to add.
     * @return This builder for chaining.
     */
    public Builder addAllWafExcludedRuleIds(
        java.lang.Iterable<? extends java.lang.Long> values) {
      ensureWafExcludedRuleIdsIsMutable();
      // Appends all values after the existing ones, in iteration order.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, wafExcludedRuleIds_);
      bitField0_ |= 0x00020000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * IDs de règles WAF exclues
     * </pre>
     *
     * <code>repeated int64 waf_excluded_rule_ids = 17;</code>
     * @return This builder for chaining.
     */
    public Builder clearWafExcludedRuleIds() {
      // Replaces the list with the shared empty one and clears bit 0x20000.
      wafExcludedRuleIds_ = emptyLongList();
      bitField0_ = (bitField0_ & ~0x00020000);
      onChanged();
      return this;
    }

    private int apachePort_ ;
    /**
     * <pre>
     * Port Apache
     * </pre>
     *
     * <code>int32 apache_port = 18;</code>
     * @return The apachePort.
     */
    @java.lang.Override
    public int getApachePort() {
      return apachePort_;
    }
    /**
     * <pre>
     * Port Apache
     * </pre>
     *
     * <code>int32 apache_port = 18;</code>
     * @param value The apachePort to set.
     * @return This builder for chaining.
     */
    public Builder setApachePort(int value) {

      // No range check: any int, including negative numbers or values above 65535, is stored and
      // serialized.
      apachePort_ = value;
      bitField0_ |= 0x00040000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Port Apache
     * </pre>
     *
     * <code>int32 apache_port = 18;</code>
     * @return This builder for chaining.
     */
    public Builder clearApachePort() {
      bitField0_ = (bitField0_ & ~0x00040000);
      apachePort_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringArrayList indexFiles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    /**
     * Copies into a new LazyStringArrayList when the current one is frozen or is the shared empty
     * list, then raises bit 0x80000.
     */
    private void ensureIndexFilesIsMutable() {
      if (!indexFiles_.isModifiable()) {
        indexFiles_ = new com.google.protobuf.LazyStringArrayList(indexFiles_);
      }
      bitField0_ |= 0x00080000;
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @return A list containing the indexFiles.
     */
    public com.google.protobuf.ProtocolStringList
        getIndexFilesList() {
      // Freezes the list before exposing it, like getWafExcludedRuleIdsList; a later add copies
      // it.
      indexFiles_.makeImmutable();
      return indexFiles_;
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @return The count of indexFiles.
     */
    public int getIndexFilesCount() {
      return indexFiles_.size();
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @param index The index of the element to return.
     * @return The indexFiles at the given index.
     */
    public java.lang.String getIndexFiles(int index) {
      return indexFiles_.get(index);
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @param index The index of the value to return.
     * @return The bytes of the indexFiles at the given index.
     */
    public com.google.protobuf.ByteString
        getIndexFilesBytes(int index) {
      // Returns one entry's UTF-8 bytes, encoding a String entry on demand.
      return indexFiles_.getByteString(index);
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @param index The index to set the value at.
     * @param value The indexFiles to set.
     * @return This builder for chaining.
     */
    public Builder setIndexFiles(
        int index, java.lang.String value) {
      // Null is refused before the list is touched; otherwise the entry at index is replaced in
      // place, keeping its position.
      if (value == null) { throw new NullPointerException(); }
      ensureIndexFilesIsMutable();
      indexFiles_.set(index, value);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @param value The indexFiles to add.
     * @return This builder for chaining.
     */
    public Builder addIndexFiles(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureIndexFilesIsMutable();
      indexFiles_.add(value);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @param values The indexFiles to add.
     * @return This builder for chaining.
     */
    public Builder addAllIndexFiles(
        java.lang.Iterable<java.lang.String> values) {
      ensureIndexFilesIsMutable();
      // Appends values in iteration order after the existing entries.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, indexFiles_);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @return This builder for chaining.
     */
    public Builder clearIndexFiles() {
      indexFiles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00080000);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Liste ordonnée des index files
     * </pre>
     *
     * <code>repeated string index_files = 19;</code>
     * @param value The bytes of the indexFiles to add.
     * @return This builder for chaining.
     */
    public Builder addIndexFilesBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Validates the bytes as UTF-8 before storing them raw, so a later get can decode them.
      checkByteStringIsUtf8(value);
      ensureIndexFilesIsMutable();
      indexFiles_.add(value);
      bitField0_ |= 0x00080000;
      onChanged();
      return this;
    }

    private boolean enabled_ ;
    /**
     * <pre>
     * Site activé
     * </pre>
     *
     * <code>bool enabled = 20;</code>
     * @return The enabled.
     */
    @java.lang.Override
    public boolean getEnabled() {
      return enabled_;
    }
    /**
     * <pre>
     * Site activé
     * </pre>
     *
     * <code>bool enabled = 20;</code>
     * @param value The enabled to set.
     * @return This builder for chaining.
     */
    public Builder setEnabled(boolean value) {

      // Bit 0x100000, raised whatever the value.
      enabled_ = value;
      bitField0_ |= 0x00100000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Site activé
     * </pre>
     *
     * <code>bool enabled = 20;</code>
     * @return This builder for chaining.
     */
    public Builder clearEnabled() {
      bitField0_ = (bitField0_ & ~0x00100000);
      enabled_ = false;
      onChanged();
      return this;
    }

    /**
     * The plain-mode store for routes. Ownership of a private copy is tracked by bit 0x200000.
     */
    private java.util.List<com.galrono.kastra.grpc.v1.VhostRoute> routes_ =
      java.util.Collections.emptyList();
    private void ensureRoutesIsMutable() {
      // Copies into a private ArrayList unless bit 0x200000 shows that this builder already owns
      // one.
      if (!((bitField0_ & 0x00200000) != 0)) {
        routes_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.VhostRoute>(routes_);
        bitField0_ |= 0x00200000;
       }
    }

    /**
     * Once created, takes over the routes entirely, and routes_ is null from then on.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.VhostRoute, com.galrono.kastra.grpc.v1.VhostRoute.Builder, com.galrono.kastra.grpc.v1.VhostRouteOrBuilder> routesBuilder_;

    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.VhostRoute> getRoutesList() {
      if (routesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(routes_);
      } else {
        return routesBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public int getRoutesCount() {
      if (routesBuilder_ == null) {
        return routes_.size();
      } else {
        return routesBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public com.galrono.kastra.grpc.v1.VhostRoute getRoutes(int index) {
      if (routesBuilder_ == null) {
        return routes_.get(index);
      } else {
        return routesBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder setRoutes(
        int index, com.galrono.kastra.grpc.v1.VhostRoute value) {
      // The null check applies only in plain mode. The index must refer to an existing route.
      if (routesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRoutesIsMutable();
        routes_.set(index, value);
        onChanged();
      } else {
        routesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder setRoutes(
        int index, com.galrono.kastra.grpc.v1.VhostRoute.Builder builderForValue) {
      if (routesBuilder_ == null) {
        ensureRoutesIsMutable();
        routes_.set(index, builderForValue.build());
        onChanged();
      } else {
        routesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder addRoutes(com.galrono.kastra.grpc.v1.VhostRoute value) {
      if (routesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRoutesIsMutable();
        routes_.add(value);
        onChanged();
      } else {
        routesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder addRoutes(
        int index, com.galrono.kastra.grpc.v1.VhostRoute value) {
      if (routesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRoutesIsMutable();
        routes_.add(index, value);
        onChanged();
      } else {
        routesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder addRoutes(
        com.galrono.kastra.grpc.v1.VhostRoute.Builder builderForValue) {
      if (routesBuilder_ == null) {
        ensureRoutesIsMutable();
        routes_.add(builderForValue.build());
        onChanged();
      } else {
        routesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder addRoutes(
        int index, com.galrono.kastra.grpc.v1.VhostRoute.Builder builderForValue) {
      if (routesBuilder_ == null) {
        ensureRoutesIsMutable();
        routes_.add(index, builderForValue.build());
        onChanged();
      } else {
        routesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder addAllRoutes(
        java.lang.Iterable<? extends com.galrono.kastra.grpc.v1.VhostRoute> values) {
      if (routesBuilder_ == null) {
        ensureRoutesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, routes_);
        onChanged();
      } else {
        routesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder clearRoutes() {
      if (routesBuilder_ == null) {
        // Resets to the shared empty list and clears ownership; in builder mode the routes builder
        // is only emptied.
        routes_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00200000);
        onChanged();
      } else {
        routesBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public Builder removeRoutes(int index) {
      if (routesBuilder_ == null) {
        ensureRoutesIsMutable();
        routes_.remove(index);
        onChanged();
      } else {
        routesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public com.galrono.kastra.grpc.v1.VhostRoute.Builder getRoutesBuilder(
        int index) {
      // Switches routes to builder mode for good and returns the builder for one element.
      return internalGetRoutesFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public com.galrono.kastra.grpc.v1.VhostRouteOrBuilder getRoutesOrBuilder(
        int index) {
      if (routesBuilder_ == null) {
        return routes_.get(index);  } else {
        return routesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.VhostRouteOrBuilder> 
         getRoutesOrBuilderList() {
      if (routesBuilder_ != null) {
        return routesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(routes_);
      }
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public com.galrono.kastra.grpc.v1.VhostRoute.Builder addRoutesBuilder() {
      return internalGetRoutesFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.VhostRoute.getDefaultInstance());
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public com.galrono.kastra.grpc.v1.VhostRoute.Builder addRoutesBuilder(
        int index) {
      return internalGetRoutesFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.VhostRoute.getDefaultInstance());
    }
    /**
     * <pre>
     * Routes du VirtualHost
     * </pre>
     *
     * <code>repeated .kastra.v1.VhostRoute routes = 22;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.VhostRoute.Builder> 
         getRoutesBuilderList() {
      return internalGetRoutesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.VhostRoute, com.galrono.kastra.grpc.v1.VhostRoute.Builder, com.galrono.kastra.grpc.v1.VhostRouteOrBuilder> 
        internalGetRoutesFieldBuilder() {
      // Hands the current routes and their ownership flag to a RepeatedFieldBuilder, then nulls
      // routes_.
      if (routesBuilder_ == null) {
        routesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.VhostRoute, com.galrono.kastra.grpc.v1.VhostRoute.Builder, com.galrono.kastra.grpc.v1.VhostRouteOrBuilder>(
                routes_,
                ((bitField0_ & 0x00200000) != 0),
                getParentForChildren(),
                isClean());
        routes_ = null;
      }
      return routesBuilder_;
    }

    private com.galrono.kastra.grpc.v1.RedisSettings redis_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.RedisSettings, com.galrono.kastra.grpc.v1.RedisSettings.Builder, com.galrono.kastra.grpc.v1.RedisSettingsOrBuilder> redisBuilder_;
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     * @return Whether the redis field is set.
     */
    public boolean hasRedis() {
      // Bit 0x400000, which buildPartial0 maps to message bit 0x40.
      return ((bitField0_ & 0x00400000) != 0);
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     * @return The redis.
     */
    public com.galrono.kastra.grpc.v1.RedisSettings getRedis() {
      if (redisBuilder_ == null) {
        return redis_ == null ? com.galrono.kastra.grpc.v1.RedisSettings.getDefaultInstance() : redis_;
      } else {
        return redisBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     */
    public Builder setRedis(com.galrono.kastra.grpc.v1.RedisSettings value) {
      if (redisBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        redis_ = value;
      } else {
        redisBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00400000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     */
    public Builder setRedis(
        com.galrono.kastra.grpc.v1.RedisSettings.Builder builderForValue) {
      if (redisBuilder_ == null) {
        redis_ = builderForValue.build();
      } else {
        redisBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00400000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     */
    public Builder mergeRedis(com.galrono.kastra.grpc.v1.RedisSettings value) {
      // Same merge rule for redis: merged into an existing non-default value, replaced otherwise.
      if (redisBuilder_ == null) {
        if (((bitField0_ & 0x00400000) != 0) &&
          redis_ != null &&
          redis_ != com.galrono.kastra.grpc.v1.RedisSettings.getDefaultInstance()) {
          getRedisBuilder().mergeFrom(value);
        } else {
          redis_ = value;
        }
      } else {
        redisBuilder_.mergeFrom(value);
      }
      if (redis_ != null) {
        bitField0_ |= 0x00400000;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     */
    public Builder clearRedis() {
      bitField0_ = (bitField0_ & ~0x00400000);
      redis_ = null;
      if (redisBuilder_ != null) {
        redisBuilder_.dispose();
        redisBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     */
    public com.galrono.kastra.grpc.v1.RedisSettings.Builder getRedisBuilder() {
      // Marks redis present before exposing its nested builder.
      bitField0_ |= 0x00400000;
      onChanged();
      return internalGetRedisFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     */
    public com.galrono.kastra.grpc.v1.RedisSettingsOrBuilder getRedisOrBuilder() {
      if (redisBuilder_ != null) {
        return redisBuilder_.getMessageOrBuilder();
      } else {
        return redis_ == null ?
            com.galrono.kastra.grpc.v1.RedisSettings.getDefaultInstance() : redis_;
      }
    }
    /**
     * <pre>
     * Réglages Redis
     * </pre>
     *
     * <code>.kastra.v1.RedisSettings redis = 23;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.RedisSettings, com.galrono.kastra.grpc.v1.RedisSettings.Builder, com.galrono.kastra.grpc.v1.RedisSettingsOrBuilder> 
        internalGetRedisFieldBuilder() {
      // Seeds the redis field builder from getRedis() and nulls redis_.
      if (redisBuilder_ == null) {
        redisBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.RedisSettings, com.galrono.kastra.grpc.v1.RedisSettings.Builder, com.galrono.kastra.grpc.v1.RedisSettingsOrBuilder>(
                getRedis(),
                getParentForChildren(),
                isClean());
        redis_ = null;
      }
      return redisBuilder_;
    }

    /**
     * The plain-mode store for container databases. Ownership is tracked by bit 0x800000.
     */
    private java.util.List<com.galrono.kastra.grpc.v1.ContainerDatabase> containerDatabases_ =
      java.util.Collections.emptyList();
    private void ensureContainerDatabasesIsMutable() {
      // Copies only when this builder does not yet own a private list.
      if (!((bitField0_ & 0x00800000) != 0)) {
        containerDatabases_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.ContainerDatabase>(containerDatabases_);
        bitField0_ |= 0x00800000;
       }
    }

    /**
     * Once created, replaces containerDatabases_, which then stays null.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.ContainerDatabase, com.galrono.kastra.grpc.v1.ContainerDatabase.Builder, com.galrono.kastra.grpc.v1.ContainerDatabaseOrBuilder> containerDatabasesBuilder_;

    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.ContainerDatabase> getContainerDatabasesList() {
      if (containerDatabasesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(containerDatabases_);
      } else {
        return containerDatabasesBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public int getContainerDatabasesCount() {
      if (containerDatabasesBuilder_ == null) {
        return containerDatabases_.size();
      } else {
        return containerDatabasesBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public com.galrono.kastra.grpc.v1.ContainerDatabase getContainerDatabases(int index) {
      if (containerDatabasesBuilder_ == null) {
        return containerDatabases_.get(index);
      } else {
        return containerDatabasesBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder setContainerDatabases(
        int index, com.galrono.kastra.grpc.v1.ContainerDatabase value) {
      if (containerDatabasesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureContainerDatabasesIsMutable();
        containerDatabases_.set(index, value);
        onChanged();
      } else {
        containerDatabasesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder setContainerDatabases(
        int index, com.galrono.kastra.grpc.v1.ContainerDatabase.Builder builderForValue) {
      if (containerDatabasesBuilder_ == null) {
        ensureContainerDatabasesIsMutable();
        containerDatabases_.set(index, builderForValue.build());
        onChanged();
      } else {
        containerDatabasesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder addContainerDatabases(com.galrono.kastra.grpc.v1.ContainerDatabase value) {
      if (containerDatabasesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureContainerDatabasesIsMutable();
        containerDatabases_.add(value);
        onChanged();
      } else {
        containerDatabasesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder addContainerDatabases(
        int index, com.galrono.kastra.grpc.v1.ContainerDatabase value) {
      if (containerDatabasesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureContainerDatabasesIsMutable();
        containerDatabases_.add(index, value);
        onChanged();
      } else {
        containerDatabasesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder addContainerDatabases(
        com.galrono.kastra.grpc.v1.ContainerDatabase.Builder builderForValue) {
      if (containerDatabasesBuilder_ == null) {
        ensureContainerDatabasesIsMutable();
        containerDatabases_.add(builderForValue.build());
        onChanged();
      } else {
        containerDatabasesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder addContainerDatabases(
        int index, com.galrono.kastra.grpc.v1.ContainerDatabase.Builder builderForValue) {
      if (containerDatabasesBuilder_ == null) {
        ensureContainerDatabasesIsMutable();
        containerDatabases_.add(index, builderForValue.build());
        onChanged();
      } else {
        containerDatabasesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder addAllContainerDatabases(
        java.lang.Iterable<? extends com.galrono.kastra.grpc.v1.ContainerDatabase> values) {
      if (containerDatabasesBuilder_ == null) {
        ensureContainerDatabasesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, containerDatabases_);
        onChanged();
      } else {
        containerDatabasesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder clearContainerDatabases() {
      if (containerDatabasesBuilder_ == null) {
        // Resets to the shared empty list and clears ownership; a builder-mode list is emptied
        // instead.
        containerDatabases_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00800000);
        onChanged();
      } else {
        containerDatabasesBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public Builder removeContainerDatabases(int index) {
      if (containerDatabasesBuilder_ == null) {
        ensureContainerDatabasesIsMutable();
        containerDatabases_.remove(index);
        onChanged();
      } else {
        containerDatabasesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public com.galrono.kastra.grpc.v1.ContainerDatabase.Builder getContainerDatabasesBuilder(
        int index) {
      // Switches container databases to builder mode and returns the builder for one element.
      return internalGetContainerDatabasesFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public com.galrono.kastra.grpc.v1.ContainerDatabaseOrBuilder getContainerDatabasesOrBuilder(
        int index) {
      if (containerDatabasesBuilder_ == null) {
        return containerDatabases_.get(index);  } else {
        return containerDatabasesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.ContainerDatabaseOrBuilder> 
         getContainerDatabasesOrBuilderList() {
      if (containerDatabasesBuilder_ != null) {
        return containerDatabasesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(containerDatabases_);
      }
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public com.galrono.kastra.grpc.v1.ContainerDatabase.Builder addContainerDatabasesBuilder() {
      return internalGetContainerDatabasesFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.ContainerDatabase.getDefaultInstance());
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public com.galrono.kastra.grpc.v1.ContainerDatabase.Builder addContainerDatabasesBuilder(
        int index) {
      return internalGetContainerDatabasesFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.ContainerDatabase.getDefaultInstance());
    }
    /**
     * <pre>
     * Bases de données des conteneurs
     * </pre>
     *
     * <code>repeated .kastra.v1.ContainerDatabase container_databases = 24;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.ContainerDatabase.Builder> 
         getContainerDatabasesBuilderList() {
      return internalGetContainerDatabasesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.ContainerDatabase, com.galrono.kastra.grpc.v1.ContainerDatabase.Builder, com.galrono.kastra.grpc.v1.ContainerDatabaseOrBuilder> 
        internalGetContainerDatabasesFieldBuilder() {
      // Hands the list and its ownership flag to a RepeatedFieldBuilder, then nulls
      // containerDatabases_.
      if (containerDatabasesBuilder_ == null) {
        containerDatabasesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.ContainerDatabase, com.galrono.kastra.grpc.v1.ContainerDatabase.Builder, com.galrono.kastra.grpc.v1.ContainerDatabaseOrBuilder>(
                containerDatabases_,
                ((bitField0_ & 0x00800000) != 0),
                getParentForChildren(),
                isClean());
        containerDatabases_ = null;
      }
      return containerDatabasesBuilder_;
    }

    private com.galrono.kastra.grpc.v1.WebserverSettings webserver_;
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.WebserverSettings, com.galrono.kastra.grpc.v1.WebserverSettings.Builder, com.galrono.kastra.grpc.v1.WebserverSettingsOrBuilder> webserverBuilder_;
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     * @return Whether the webserver field is set.
     */
    public boolean hasWebserver() {
      // Bit 0x1000000, which buildPartial0 maps to message bit 0x80.
      return ((bitField0_ & 0x01000000) != 0);
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     * @return The webserver.
     */
    public com.galrono.kastra.grpc.v1.WebserverSettings getWebserver() {
      if (webserverBuilder_ == null) {
        return webserver_ == null ? com.galrono.kastra.grpc.v1.WebserverSettings.getDefaultInstance() : webserver_;
      } else {
        return webserverBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     */
    public Builder setWebserver(com.galrono.kastra.grpc.v1.WebserverSettings value) {
      if (webserverBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        webserver_ = value;
      } else {
        webserverBuilder_.setMessage(value);
      }
      bitField0_ |= 0x01000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     */
    public Builder setWebserver(
        com.galrono.kastra.grpc.v1.WebserverSettings.Builder builderForValue) {
      if (webserverBuilder_ == null) {
        webserver_ = builderForValue.build();
      } else {
        webserverBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x01000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     */
    public Builder mergeWebserver(com.galrono.kastra.grpc.v1.WebserverSettings value) {
      // Same merge rule for webserver, keyed on bit 0x1000000.
      if (webserverBuilder_ == null) {
        if (((bitField0_ & 0x01000000) != 0) &&
          webserver_ != null &&
          webserver_ != com.galrono.kastra.grpc.v1.WebserverSettings.getDefaultInstance()) {
          getWebserverBuilder().mergeFrom(value);
        } else {
          webserver_ = value;
        }
      } else {
        webserverBuilder_.mergeFrom(value);
      }
      if (webserver_ != null) {
        bitField0_ |= 0x01000000;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     */
    public Builder clearWebserver() {
      bitField0_ = (bitField0_ & ~0x01000000);
      webserver_ = null;
      if (webserverBuilder_ != null) {
        webserverBuilder_.dispose();
        webserverBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     */
    public com.galrono.kastra.grpc.v1.WebserverSettings.Builder getWebserverBuilder() {
      // Marks webserver present before exposing its nested builder.
      bitField0_ |= 0x01000000;
      onChanged();
      return internalGetWebserverFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     */
    public com.galrono.kastra.grpc.v1.WebserverSettingsOrBuilder getWebserverOrBuilder() {
      if (webserverBuilder_ != null) {
        return webserverBuilder_.getMessageOrBuilder();
      } else {
        return webserver_ == null ?
            com.galrono.kastra.grpc.v1.WebserverSettings.getDefaultInstance() : webserver_;
      }
    }
    /**
     * <pre>
     * Réglages du serveur web
     * </pre>
     *
     * <code>.kastra.v1.WebserverSettings webserver = 25;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        com.galrono.kastra.grpc.v1.WebserverSettings, com.galrono.kastra.grpc.v1.WebserverSettings.Builder, com.galrono.kastra.grpc.v1.WebserverSettingsOrBuilder> 
        internalGetWebserverFieldBuilder() {
      // Seeds the webserver field builder from getWebserver() and nulls webserver_.
      if (webserverBuilder_ == null) {
        webserverBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            com.galrono.kastra.grpc.v1.WebserverSettings, com.galrono.kastra.grpc.v1.WebserverSettings.Builder, com.galrono.kastra.grpc.v1.WebserverSettingsOrBuilder>(
                getWebserver(),
                getParentForChildren(),
                isClean());
        webserver_ = null;
      }
      return webserverBuilder_;
    }

    private boolean crowdsecExempt_ ;
    /**
     * <pre>
     * Protections CrowdSec désactivées sur le vhost
     * </pre>
     *
     * <code>bool crowdsec_exempt = 26;</code>
     * @return The crowdsecExempt.
     */
    @java.lang.Override
    public boolean getCrowdsecExempt() {
      return crowdsecExempt_;
    }
    /**
     * <pre>
     * Protections CrowdSec désactivées sur le vhost
     * </pre>
     *
     * <code>bool crowdsec_exempt = 26;</code>
     * @param value The crowdsecExempt to set.
     * @return This builder for chaining.
     */
    public Builder setCrowdsecExempt(boolean value) {

      // Bit 0x2000000, raised whatever the value.
      crowdsecExempt_ = value;
      bitField0_ |= 0x02000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Protections CrowdSec désactivées sur le vhost
     * </pre>
     *
     * <code>bool crowdsec_exempt = 26;</code>
     * @return This builder for chaining.
     */
    public Builder clearCrowdsecExempt() {
      bitField0_ = (bitField0_ & ~0x02000000);
      crowdsecExempt_ = false;
      onChanged();
      return this;
    }

    private boolean wildflyAccess_ ;
    /**
     * <pre>
     * Accès WildFly autorisé
     * </pre>
     *
     * <code>bool wildfly_access = 27;</code>
     * @return The wildflyAccess.
     */
    @java.lang.Override
    public boolean getWildflyAccess() {
      return wildflyAccess_;
    }
    /**
     * <pre>
     * Accès WildFly autorisé
     * </pre>
     *
     * <code>bool wildfly_access = 27;</code>
     * @param value The wildflyAccess to set.
     * @return This builder for chaining.
     */
    public Builder setWildflyAccess(boolean value) {

      // Bit 0x4000000, raised whatever the value.
      wildflyAccess_ = value;
      bitField0_ |= 0x04000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Accès WildFly autorisé
     * </pre>
     *
     * <code>bool wildfly_access = 27;</code>
     * @return This builder for chaining.
     */
    public Builder clearWildflyAccess() {
      bitField0_ = (bitField0_ & ~0x04000000);
      wildflyAccess_ = false;
      onChanged();
      return this;
    }

    /**
     * The plain-mode store for error pages. Ownership is tracked by bit 0x08000000.
     */
    private java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> errorPages_ =
      java.util.Collections.emptyList();
    private void ensureErrorPagesIsMutable() {
      // Copies only when bit 0x08000000 shows the list is not yet owned.
      if (!((bitField0_ & 0x08000000) != 0)) {
        errorPages_ = new java.util.ArrayList<com.galrono.kastra.grpc.v1.ErrorPage>(errorPages_);
        bitField0_ |= 0x08000000;
       }
    }

    /**
     * Once created, takes over the error pages, and errorPages_ becomes null.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.ErrorPage, com.galrono.kastra.grpc.v1.ErrorPage.Builder, com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> errorPagesBuilder_;

    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.ErrorPage> getErrorPagesList() {
      if (errorPagesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(errorPages_);
      } else {
        return errorPagesBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public int getErrorPagesCount() {
      if (errorPagesBuilder_ == null) {
        return errorPages_.size();
      } else {
        return errorPagesBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage getErrorPages(int index) {
      if (errorPagesBuilder_ == null) {
        return errorPages_.get(index);
      } else {
        return errorPagesBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder setErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage value) {
      if (errorPagesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureErrorPagesIsMutable();
        errorPages_.set(index, value);
        onChanged();
      } else {
        errorPagesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder setErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage.Builder builderForValue) {
      if (errorPagesBuilder_ == null) {
        ensureErrorPagesIsMutable();
        errorPages_.set(index, builderForValue.build());
        onChanged();
      } else {
        errorPagesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder addErrorPages(com.galrono.kastra.grpc.v1.ErrorPage value) {
      if (errorPagesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureErrorPagesIsMutable();
        errorPages_.add(value);
        onChanged();
      } else {
        errorPagesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder addErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage value) {
      if (errorPagesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureErrorPagesIsMutable();
        errorPages_.add(index, value);
        onChanged();
      } else {
        errorPagesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder addErrorPages(
        com.galrono.kastra.grpc.v1.ErrorPage.Builder builderForValue) {
      if (errorPagesBuilder_ == null) {
        ensureErrorPagesIsMutable();
        errorPages_.add(builderForValue.build());
        onChanged();
      } else {
        errorPagesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder addErrorPages(
        int index, com.galrono.kastra.grpc.v1.ErrorPage.Builder builderForValue) {
      if (errorPagesBuilder_ == null) {
        ensureErrorPagesIsMutable();
        errorPages_.add(index, builderForValue.build());
        onChanged();
      } else {
        errorPagesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder addAllErrorPages(
        java.lang.Iterable<? extends com.galrono.kastra.grpc.v1.ErrorPage> values) {
      if (errorPagesBuilder_ == null) {
        ensureErrorPagesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, errorPages_);
        onChanged();
      } else {
        errorPagesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder clearErrorPages() {
      if (errorPagesBuilder_ == null) {
        // Resets to the shared empty list and clears ownership; in builder mode the error page
        // builder is emptied.
        errorPages_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x08000000);
        onChanged();
      } else {
        errorPagesBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public Builder removeErrorPages(int index) {
      if (errorPagesBuilder_ == null) {
        ensureErrorPagesIsMutable();
        errorPages_.remove(index);
        onChanged();
      } else {
        errorPagesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage.Builder getErrorPagesBuilder(
        int index) {
      // Switches error pages to builder mode and returns the builder for one element.
      return internalGetErrorPagesFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPageOrBuilder getErrorPagesOrBuilder(
        int index) {
      if (errorPagesBuilder_ == null) {
        return errorPages_.get(index);  } else {
        return errorPagesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public java.util.List<? extends com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> 
         getErrorPagesOrBuilderList() {
      if (errorPagesBuilder_ != null) {
        return errorPagesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(errorPages_);
      }
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage.Builder addErrorPagesBuilder() {
      return internalGetErrorPagesFieldBuilder().addBuilder(
          com.galrono.kastra.grpc.v1.ErrorPage.getDefaultInstance());
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public com.galrono.kastra.grpc.v1.ErrorPage.Builder addErrorPagesBuilder(
        int index) {
      return internalGetErrorPagesFieldBuilder().addBuilder(
          index, com.galrono.kastra.grpc.v1.ErrorPage.getDefaultInstance());
    }
    /**
     * <pre>
     * Pages d&apos;erreur personnalisées
     * </pre>
     *
     * <code>repeated .kastra.v1.ErrorPage error_pages = 28;</code>
     */
    public java.util.List<com.galrono.kastra.grpc.v1.ErrorPage.Builder> 
         getErrorPagesBuilderList() {
      return internalGetErrorPagesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        com.galrono.kastra.grpc.v1.ErrorPage, com.galrono.kastra.grpc.v1.ErrorPage.Builder, com.galrono.kastra.grpc.v1.ErrorPageOrBuilder> 
        internalGetErrorPagesFieldBuilder() {
      // Hands the list and its ownership flag to a RepeatedFieldBuilder, then nulls errorPages_.
      if (errorPagesBuilder_ == null) {
        errorPagesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            com.galrono.kastra.grpc.v1.ErrorPage, com.galrono.kastra.grpc.v1.ErrorPage.Builder, com.galrono.kastra.grpc.v1.ErrorPageOrBuilder>(
                errorPages_,
                ((bitField0_ & 0x08000000) != 0),
                getParentForChildren(),
                isClean());
        errorPages_ = null;
      }
      return errorPagesBuilder_;
    }

    private boolean maintenance_ ;
    /**
     * <pre>
     * Site en mode maintenance
     * </pre>
     *
     * <code>bool maintenance = 29;</code>
     * @return The maintenance.
     */
    @java.lang.Override
    public boolean getMaintenance() {
      return maintenance_;
    }
    /**
     * <pre>
     * Site en mode maintenance
     * </pre>
     *
     * <code>bool maintenance = 29;</code>
     * @param value The maintenance to set.
     * @return This builder for chaining.
     */
    public Builder setMaintenance(boolean value) {

      // Bit 0x10000000. Setting it does not touch maintenanceAllow_.
      maintenance_ = value;
      bitField0_ |= 0x10000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Site en mode maintenance
     * </pre>
     *
     * <code>bool maintenance = 29;</code>
     * @return This builder for chaining.
     */
    public Builder clearMaintenance() {
      bitField0_ = (bitField0_ & ~0x10000000);
      maintenance_ = false;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty lazy list and is copied before the first edit.
     */
    private com.google.protobuf.LazyStringArrayList maintenanceAllow_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    private void ensureMaintenanceAllowIsMutable() {
      // Copies when the list cannot be modified, then raises bit 0x20000000.
      if (!maintenanceAllow_.isModifiable()) {
        maintenanceAllow_ = new com.google.protobuf.LazyStringArrayList(maintenanceAllow_);
      }
      bitField0_ |= 0x20000000;
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @return A list containing the maintenanceAllow.
     */
    public com.google.protobuf.ProtocolStringList
        getMaintenanceAllowList() {
      // Freezes the list before exposing it, so the next edit copies it.
      maintenanceAllow_.makeImmutable();
      return maintenanceAllow_;
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @return The count of maintenanceAllow.
     */
    public int getMaintenanceAllowCount() {
      return maintenanceAllow_.size();
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @param index The index of the element to return.
     * @return The maintenanceAllow at the given index.
     */
    public java.lang.String getMaintenanceAllow(int index) {
      return maintenanceAllow_.get(index);
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @param index The index of the value to return.
     * @return The bytes of the maintenanceAllow at the given index.
     */
    public com.google.protobuf.ByteString
        getMaintenanceAllowBytes(int index) {
      return maintenanceAllow_.getByteString(index);
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @param index The index to set the value at.
     * @param value The maintenanceAllow to set.
     * @return This builder for chaining.
     */
    public Builder setMaintenanceAllow(
        int index, java.lang.String value) {
      // Null is refused. The index must name an existing address, which is replaced in place.
      if (value == null) { throw new NullPointerException(); }
      ensureMaintenanceAllowIsMutable();
      maintenanceAllow_.set(index, value);
      bitField0_ |= 0x20000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @param value The maintenanceAllow to add.
     * @return This builder for chaining.
     */
    public Builder addMaintenanceAllow(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureMaintenanceAllowIsMutable();
      // Appends without checking the text for duplicates or format.
      maintenanceAllow_.add(value);
      bitField0_ |= 0x20000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @param values The maintenanceAllow to add.
     * @return This builder for chaining.
     */
    public Builder addAllMaintenanceAllow(
        java.lang.Iterable<java.lang.String> values) {
      ensureMaintenanceAllowIsMutable();
      // Appends values in iteration order after the existing entries.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, maintenanceAllow_);
      bitField0_ |= 0x20000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @return This builder for chaining.
     */
    public Builder clearMaintenanceAllow() {
      // Replaces the list with the shared empty one and clears bit 0x20000000.
      maintenanceAllow_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x20000000);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Adresses autorisées en maintenance
     * </pre>
     *
     * <code>repeated string maintenance_allow = 30;</code>
     * @param value The bytes of the maintenanceAllow to add.
     * @return This builder for chaining.
     */
    public Builder addMaintenanceAllowBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Validates UTF-8 before storing the raw bytes.
      checkByteStringIsUtf8(value);
      ensureMaintenanceAllowIsMutable();
      maintenanceAllow_.add(value);
      bitField0_ |= 0x20000000;
      onChanged();
      return this;
    }

    private boolean healthcheckExempt_ ;
    /**
     * <pre>
     * Healthcheck exempté
     * </pre>
     *
     * <code>bool healthcheck_exempt = 31;</code>
     * @return The healthcheckExempt.
     */
    @java.lang.Override
    public boolean getHealthcheckExempt() {
      return healthcheckExempt_;
    }
    /**
     * <pre>
     * Healthcheck exempté
     * </pre>
     *
     * <code>bool healthcheck_exempt = 31;</code>
     * @param value The healthcheckExempt to set.
     * @return This builder for chaining.
     */
    public Builder setHealthcheckExempt(boolean value) {

      // Bit 0x40000000, the highest one used in the builder mask.
      healthcheckExempt_ = value;
      bitField0_ |= 0x40000000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Healthcheck exempté
     * </pre>
     *
     * <code>bool healthcheck_exempt = 31;</code>
     * @return This builder for chaining.
     */
    public Builder clearHealthcheckExempt() {
      bitField0_ = (bitField0_ & ~0x40000000);
      healthcheckExempt_ = false;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:kastra.v1.VirtualHost)
  }

  // @@protoc_insertion_point(class_scope:kastra.v1.VirtualHost)
  private static final com.galrono.kastra.grpc.v1.VirtualHost DEFAULT_INSTANCE;
  static {
    // Created by the private no-argument constructor when the class loads. newBuilder, toBuilder
    // and getDefaultInstance all rely on this single object.
    DEFAULT_INSTANCE = new com.galrono.kastra.grpc.v1.VirtualHost();
  }

  /**
   * Returns the shared empty message. mergeFrom compares against it by identity to skip work.
   */
  public static com.galrono.kastra.grpc.v1.VirtualHost getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses by building: a fresh Builder reads the input, and buildPartial produces the message.
   */
  private static final com.google.protobuf.Parser<VirtualHost>
      PARSER = new com.google.protobuf.AbstractParser<VirtualHost>() {
    @java.lang.Override
    public VirtualHost parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        // If reading fails, buildPartial is still run on what was read so far, and the result is
        // attached to the thrown exception for callers to inspect.
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // An uninitialized-message error is converted into the same exception type, with the
        // partial message attached.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other I/O failure is wrapped too, again with the partial message attached.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Uses buildPartial rather than build, so no initialization check runs; none could fail here
      // anyway.
      return builder.buildPartial();
    }
  };

  /**
   * Exposes the shared PARSER. It holds no state between calls, since each parse creates its own
   * Builder.
   */
  public static com.google.protobuf.Parser<VirtualHost> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<VirtualHost> getParserForType() {
    // Returns the same PARSER through the instance method.
    return PARSER;
  }

  @java.lang.Override
  public com.galrono.kastra.grpc.v1.VirtualHost getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
