/*
 * Builds and holds the protobuf descriptors for the kastra.v1 messages, which callers reach only
 * through static members. On first use of the class, the static initializer checks the protobuf
 * runtime and parses one encoded descriptor string into a FileDescriptor. It then looks up each
 * top-level message by its position, and each map-entry type through its parent message. Every
 * message descriptor is paired with a FieldAccessorTable that maps camel-case field names to
 * reflective accessors. The package-visible fields are assigned once in that block and only read
 * afterwards, and the JVM's class-initialization guarantee makes their values visible to every
 * thread that touches State.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;

/**
 * Never instantiated, and every member is static. If any step of the static initializer throws,
 * the first access to State fails with ExceptionInInitializerError and every later access fails
 * with NoClassDefFoundError. No caller can therefore observe a partly built set of descriptors.
 */
public final class State extends GeneratedFile {
  /**
   * Each descriptor and accessor-table field is static final with no initializer, so Java requires
   * exactly one assignment in the static block below. Declaring a new pair without assigning both
   * fields is a compile error, and so is assigning one twice. This first pair belongs to
   * PhpSettings.
   */
  static final Descriptors.Descriptor
    internal_static_kastra_v1_PhpSettings_descriptor;
  /**
   * Accessor tables let reflective calls such as getField, setField and hasField on a message find
   * that message's named getters and setters. The PhpSettings table is built from thirty names,
   * running from Version to Zusatz.
   */
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_PhpSettings_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_IniZeile_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_IniZeile_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_PhpAllgemein_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_PhpAllgemein_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_NodeSettings_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_NodeSettings_fieldAccessorTable;
  /**
   * Map fields are carried as repeated entries of a nested message that has a key field and a
   * value field. This descriptor is the entry type behind the Env name in the NodeSettings table,
   * and it gets its own accessor table like any other message.
   */
  static final Descriptors.Descriptor
    internal_static_kastra_v1_NodeSettings_EnvEntry_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_NodeSettings_EnvEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_ProxySettings_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_ProxySettings_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_DockerSettings_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_DockerSettings_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_ContainerDatabase_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_ContainerDatabase_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_VhostRoute_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_VhostRoute_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_CustomConfig_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_CustomConfig_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Certificate_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Certificate_fieldAccessorTable;
  /**
   * Entry type for the DnsCredentials map of Certificate. Like every map entry kept here, it is
   * reached through its parent descriptor rather than by a top-level index.
   */
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Certificate_DnsCredentialsEntry_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Certificate_DnsCredentialsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Alias_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Alias_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_VirtualHost_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_VirtualHost_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_ErrorPage_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_ErrorPage_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_WebserverSettings_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_WebserverSettings_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_RedisSettings_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_RedisSettings_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Cronjob_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Cronjob_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_SftpUser_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_SftpUser_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_FtpUser_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_FtpUser_fieldAccessorTable;
  /**
   * The Ftp pair is laid out on fewer lines than its neighbours, but the contract is the same:
   * static, final, package-visible and assigned once in the static block.
   */
  static final Descriptors.Descriptor internal_static_kastra_v1_Ftp_descriptor;
  static final GeneratedMessage.FieldAccessorTable
    internal_static_kastra_v1_Ftp_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_DatabaseUser_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_DatabaseUser_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Database_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Database_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Subscription_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Subscription_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Firewall_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Firewall_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_FirewallRule_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_FirewallRule_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_kastra_v1_DnsZone_descriptor;
  static final GeneratedMessage.FieldAccessorTable
    internal_static_kastra_v1_DnsZone_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_DnsRecord_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_DnsRecord_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_MailDomain_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_MailDomain_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Mailbox_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Mailbox_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_MailAlias_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_MailAlias_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_SmtpUser_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_SmtpUser_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_kastra_v1_Mail_descriptor;
  static final GeneratedMessage.FieldAccessorTable
    internal_static_kastra_v1_Mail_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Spamfilter_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Spamfilter_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Crowdsec_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Crowdsec_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_NodeState_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_NodeState_fieldAccessorTable;
  /**
   * Entry type for the Globals map named in the NodeState table. It is the third and last nested
   * map-entry descriptor held by this class, after the ones for Env and DnsCredentials.
   */
  static final Descriptors.Descriptor
    internal_static_kastra_v1_NodeState_GlobalsEntry_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_NodeState_GlobalsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Wireguard_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Wireguard_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Wildfly_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Wildfly_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Protokolle_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Protokolle_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Updates_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Updates_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_SelfUpdate_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_SelfUpdate_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_Antivirus_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Antivirus_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_kastra_v1_AppArmor_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_AppArmor_fieldAccessorTable;
  /**
   * StorageTarget is the last pair. With it, the class keeps forty-five descriptors (forty-two
   * top-level messages plus three map entries), each with its own accessor table.
   */
  static final Descriptors.Descriptor
    internal_static_kastra_v1_StorageTarget_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_StorageTarget_fieldAccessorTable;

  /**
   * Private, so this holder of static descriptors cannot be created from outside the class.
   */
  private State() {
  }

  /**
   * The body is empty because no extension is registered for this file. Calling it with any
   * registry, including null, therefore does nothing.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full ExtensionRegistry, which is a subclass of ExtensionRegistryLite. Callers
   * holding either kind of registry can use the same entry point.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the Lite overload. Without it, the call would resolve to this same method
    // and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Returns the FileDescriptor built in the static block. Class initialization completes before an
   * outside caller can reach this method, so outside callers always get the assigned value or an
   * initialization error, never null.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Built once from descriptorData. Every message descriptor taken below is looked up from this
   * one parsed file, so they all share it.
   */
  private static final Descriptors.FileDescriptor descriptor;

  static {
    // Runs first, so an incompatible protobuf runtime on the classpath is rejected with an
    // exception before any parsing starts. The given major, minor, patch and suffix are compared
    // against the runtime's own version, and the last argument names this file in the failure
    // message.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "State");
    // The encoded descriptor is written as adjacent string literals joined with + into one
    // constant. The escapes stand for raw bytes, so changing any character by hand can corrupt the
    // encoding. That can make the build below throw, or shift the message order that the index
    // lookups rely on.
    String[] descriptorData = {
      "\n\025kastra/v1/state.proto\022\tkastra.v1\"\241\007\n\013PhpSett" +
      "ings\022\017\n\007version\030\001 \001(\t\022\024\n\014memory_limit\030\002 \001" +
      "(\t\022\032\n\022max_execution_time\030\003 \001(\005\022\033\n\023upload_" +
      "max_filesize\030\004 \001(\t\022\025\n\rpost_max_size\030\005 \001(\t\022" +
      "\026\n\016display_errors\030\006 \001(\010\022\020\n\010timezone\030\007 \001(\t" +
      "\022\n\n\002pm\030\t \001(\t\022\027\n\017pm_max_children\030\n \001(\005\022\030\n\020p" +
      "m_start_servers\030\013 \001(\005\022\034\n\024pm_min_spare_ser" +
      "vers\030\014 \001(\005\022\034\n\024pm_max_spare_servers\030\r \001(\005\022\032" +
      "\n\022open_basedir_extra\030\016 \003(\t\022\026\n\016max_input_t" +
      "ime\030\017 \001(\005\022\026\n\016max_input_vars\030\020 \001(\005\022\030\n\020max_" +
      "file_uploads\030\021 \001(\005\022\027\n\017error_reporting\030\022 \001" +
      "(\t\022\027\n\017default_charset\030\023 \001(\t\022\034\n\024prozessst" +
      "art_erlaubt\030\024 \001(\010\022\035\n\025session_cookie_secur" +
      "e\030\025 \001(\010\022\037\n\027session_cookie_httponly\030\026 \001(\010\022" +
      "\037\n\027session_cookie_samesite\030\027 \001(\t\022\037\n\027sessi" +
      "on_use_strict_mode\030\030 \001(\010\022(\n\033opcache_valid" +
      "ate_timestamps\030\031 \001(\010H\000\210\001\001\022$\n\027opcache_reva" +
      "lidate_freq\030\032 \001(\005H\001\210\001\001\022\027\n\017pm_max_requests" +
      "\030\033 \001(\005\022\037\n\027pm_process_idle_timeout\030\034 \001(\005\022!" +
      "\n\031request_terminate_timeout\030\035 \001(\005\022\037\n\027requ" +
      "est_slowlog_timeout\030\036 \001(\005\022#\n\006zusatz\030\037 \003(\013" +
      "2\023.kastra.v1.IniZeileB\036\n\034_opcache_validate" +
      "_timestampsB\032\n\030_opcache_revalidate_freqJ\004" +
      "\010\010\020\tR\textra_ini\"&\n\010IniZeile\022\014\n\004name\030\001 \001(\t" +
      "\022\014\n\004wert\030\002 \001(\t\"\350\001\n\014PhpAllgemein\022\037\n\027uploa" +
      "d_progress_erlaubt\030\001 \001(\010\022\036\n\026session_gc_ma" +
      "xlifetime\030\002 \001(\005\022\"\n\032opcache_memory_consump" +
      "tion\030\003 \001(\005\022\'\n\037opcache_interned_strings_bu" +
      "ffer\030\004 \001(\005\022%\n\035opcache_max_accelerated_file" +
      "s\030\005 \001(\005\022#\n\006zusatz\030\006 \003(\0132\023.kastra.v1.IniZe" +
      "ile\"\211\002\n\014NodeSettings\022\017\n\007version\030\001 \001(\t\022\022\n" +
      "\nentrypoint\030\002 \001(\t\022\023\n\013working_dir\030\003 \001(\t\022\014\n" +
      "\004port\030\004 \001(\005\022-\n\003env\030\005 \003(\0132 .kastra.v1.NodeS" +
      "ettings.EnvEntry\022\025\n\rbuild_command\030\006 \001(\t\022\027" +
      "\n\017install_command\030\007 \001(\t\032*\n\010EnvEntry\022\013\n\003k" +
      "ey\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001J\004\010\010\020\tJ\004\010\t\020\nR" +
      "\016git_repositoryR\ngit_branch\"i\n\rProxySetti" +
      "ngs\022\020\n\010upstream\030\001 \001(\t\022\025\n\rpreserve_host\030\002 " +
      "\001(\010\022\021\n\twebsocket\030\003 \001(\010\022\034\n\024read_timeout_se" +
      "conds\030\004 \001(\005\"L\n\016DockerSettings\022\024\n\014compose_" +
      "yaml\030\001 \001(\t\022\026\n\016published_port\030\002 \001(\005J\004\010\003\020\004R" +
      "\006routes\"\234\001\n\021ContainerDatabase\022\020\n\010database" +
      "\030\001 \001(\t\022\020\n\010username\030\002 \001(\t\022\017\n\007service\030\003 \001(\t" +
      "\022\020\n\010host_var\030\004 \001(\t\022\024\n\014database_var\030\005 \001(\t\022" +
      "\024\n\014username_var\030\006 \001(\t\022\024\n\014password_var\030\007 " +
      "\001(\t\"\254\001\n\nVhostRoute\022\017\n\007context\030\001 \001(\t\022&\n\006ta" +
      "rget\030\002 \001(\0162\026.kastra.v1.RouteTarget\022\014\n\004por" +
      "t\030\003 \001(\005\022\020\n\010upstream\030\004 \001(\t\022\024\n\014strip_prefi" +
      "x\030\005 \001(\010\022\021\n\twebsocket\030\006 \001(\010\022\034\n\024read_timeo" +
      "ut_seconds\030\007 \001(\005\"\200\001\n\014CustomConfig\022\022\n\nngi" +
      "nx_http\030\001 \001(\t\022\024\n\014nginx_server\030\002 \001(\t\022\026\n\016ng" +
      "inx_location\030\003 \001(\t\022\024\n\014apache_vhost\030\004 \001(\t\022" +
      "\030\n\020apache_directory\030\005 \001(\t\"\307\002\n\013Certificat" +
      "e\022,\n\006source\030\001 \001(\0162\034.kastra.v1.Certificate" +
      "Source\022\f\n\004sans\030\002 \003(\t\022\027\n\017certificate_pem\030" +
      "\003 \001(\t\022\027\n\017private_key_pem\030\004 \001(\t\022\021\n\tchain_p" +
      "em\030\005 \001(\t\022\023\n\013use_staging\030\006 \001(\010\022\020\n\010wildcard" +
      "\030\007 \001(\010\022\024\n\014dns_provider\030\010 \001(\t\022C\n\017dns_creden" +
      "tials\030\t \003(\0132*.kastra.v1.Certificate.DnsCr" +
      "edentialsEntry\0325\n\023DnsCredentialsEntry\022\013\n\003" +
      "key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\'\n\005Alias\022\014\n" +
      "\004name\030\001 \001(\t\022\020\n\010redirect\030\002 \001(\010\"\326\007\n\013Virtual" +
      "Host\022\n\n\002id\030\001 \001(\003\022\020\n\010hostname\030\002 \001(\t\022\027\n\017par" +
      "ent_hostname\030\003 \001(\t\022!\n\007aliases\030\004 \003(\0132\020.kas" +
      "tra.v1.Alias\022\025\n\rdocument_root\030\005 \001(\t\022\'\n\007ru" +
      "ntime\030\006 \001(\0162\026.kastra.v1.RuntimeType\022\"\n\004mo" +
      "de\030\007 \001(\0162\024.kastra.v1.VhostMode\022\021\n\tdirecto" +
      "ry\030\025 \001(\t\022#\n\003php\030\010 \001(\0132\026.kastra.v1.PhpSett" +
      "ings\022%\n\004node\030\t \001(\0132\027.kastra.v1.NodeSettin" +
      "gs\022\'\n\005proxy\030\n \001(\0132\030.kastra.v1.ProxySettin" +
      "gs\022)\n\006docker\030\013 \001(\0132\031.kastra.v1.DockerSett" +
      "ings\022\'\n\006custom\030\014 \001(\0132\027.kastra.v1.CustomCo" +
      "nfig\022+\n\013certificate\030\r \001(\0132\026.kastra.v1.Cer" +
      "tificate\022\023\n\013force_https\030\016 \001(\010\022\014\n\004hsts\030\017 \001" +
      "(\010\022\037\n\003waf\030\020 \001(\0162\022.kastra.v1.WafMode\022\035\n\025waf" +
      "_excluded_rule_ids\030\021 \003(\003\022\023\n\013apache_port\030\022" +
      " \001(\005\022\023\n\013index_files\030\023 \003(\t\022\017\n\007enabled\030\024 \001" +
      "(\010\022%\n\006routes\030\026 \003(\0132\025.kastra.v1.VhostRoute" +
      "\022\'\n\005redis\030\027 \001(\0132\030.kastra.v1.RedisSettings" +
      "\0229\n\023container_databases\030\030 \003(\0132\034.kastra.v1" +
      ".ContainerDatabase\022/\n\twebserver\030\031 \001(\0132\034.k" +
      "astra.v1.WebserverSettings\022\027\n\017crowdsec_ex" +
      "empt\030\032 \001(\010\022\026\n\016wildfly_access\030\033 \001(\010\022)\n\013erro" +
      "r_pages\030\034 \003(\0132\024.kastra.v1.ErrorPage\022\023\n\013mai" +
      "ntenance\030\035 \001(\010\022\031\n\021maintenance_allow\030\036 \003(\t" +
      "\022\032\n\022healthcheck_exempt\030\037 \001(\010\"6\n\tErrorPage" +
      "\022\023\n\013status_code\030\001 \001(\005\022\024\n\014content_html\030\002 \001" +
      "(\t\"\261\002\n\021WebserverSettings\022\025\n\rmax_body_size" +
      "\030\001 \001(\t\022\027\n\017request_timeout\030\002 \001(\005\022\027\n\017backen" +
      "d_timeout\030\003 \001(\005\022\031\n\021keepalive_timeout\030\004 \001(" +
      "\005\022\014\n\004gzip\030\005 \001(\010\022\021\n\tautoindex\030\006 \001(\010\022\030\n\020sec" +
      "urity_headers\030\007 \001(\010\022\031\n\021static_cache_days\030" +
      "\010 \001(\005\022\025\n\rdotfiles_open\030\t \001(\010\022\032\n\022dotfile_e" +
      "xceptions\030\n \003(\t\022\026\n\016robots_noindex\030\013 \001(\010\022\027" +
      "\n\017robots_nofollow\030\014 \001(\010\"!\n\rRedisSettings\022" +
      "\020\n\010database\030\001 \001(\005\"\202\001\n\007Cronjob\022\n\n\002id\030\001 \001(\003" +
      "\022\020\n\010schedule\030\002 \001(\t\022\017\n\007command\030\003 \001(\t\022\017\n\007en" +
      "abled\030\004 \001(\010\022\023\n\013description\030\005 \001(\t\022\017\n\007mail_" +
      "to\030\006 \001(\t\022\021\n\tmail_mode\030\007 \001(\t\"\177\n\010SftpUser\022\n" +
      "\n\002id\030\001 \001(\003\022\020\n\010username\030\002 \001(\t\022\025\n\rpassword_" +
      "hash\030\003 \001(\t\022\027\n\017ssh_public_keys\030\004 \003(\t\022\024\n\014ho" +
      "me_subpath\030\005 \001(\t\022\017\n\007enabled\030\006 \001(\010\"}\n\007FtpU" +
      "ser\022\n\n\002id\030\001 \001(\003\022\020\n\010username\030\002 \001(\t\022\025\n\rpass" +
      "word_hash\030\003 \001(\t\022\024\n\014home_subpath\030\004 \001(\t\022\017\n\007" +
      "enabled\030\005 \001(\010\022\026\n\016vhost_hostname\030\006 \001(\t\"\255\001\n" +
      "\003Ftp\022\017\n\007enabled\030\001 \001(\010\022\025\n\rtls_cert_path\030\002 " +
      "\001(\t\022\024\n\ftls_key_path\030\003 \001(\t\022\031\n\021tls_cert_hos" +
      "tname\030\007 \001(\t\022\032\n\022passive_port_start\030\004 \001(\005\022\030" +
      "\n\020passive_port_end\030\005 \001(\005\022\027\n\017passive_addre" +
      "ss\030\006 \001(\t\"v\n\014DatabaseUser\022\020\n\010username\030\001 \001(" +
      "\t\022\025\n\rpassword_hash\030\002 \001(\t\022\026\n\016plain_passwor" +
      "d\030\003 \001(\t\022\025\n\rallowed_hosts\030\004 \003(\t\022\016\n\006grants\030" +
      "\005 \003(\t\"\341\001\n\010Database\022\n\n\002id\030\001 \001(\003\022\014\n\004name\030\002 " +
      "\001(\t\022\016\n\006engine\030\003 \001(\t\022\017\n\007charset\030\004 \001(\t\022\021\n\t" +
      "collation\030\005 \001(\t\022&\n\005users\030\006 \003(\0132\027.kastra.v" +
      "1.DatabaseUser\022,\n\013access_mode\030\007 \001(\0162\027.kas" +
      "tra.v1.DbAccessMode\022\027\n\017allowed_sources\030\010 " +
      "\003(\t\022\030\n\020container_access\030\t \001(\010\"\304\003\n\014Subscri" +
      "ption\022\n\n\002id\030\001 \001(\003\022\014\n\004name\030\002 \001(\t\022\021\n\tunix_u" +
      "ser\030\003 \001(\t\022\013\n\003uid\030\004 \001(\005\022\013\n\003gid\030\005 \001(\005\022\020\n\010ho" +
      "me_dir\030\006 \001(\t\022\030\n\020disk_quota_bytes\030\007 \001(\003\022\022\n" +
      "\nmemory_max\030\010 \001(\t\022\021\n\tcpu_quota\030\t \001(\t\022\021\n\tio" +
      "_weight\030\n \001(\005\022\021\n\ttasks_max\030\013 \001(\005\022&\n\006vhost" +
      "s\030\014 \003(\0132\026.kastra.v1.VirtualHost\022$\n\010cronjo" +
      "bs\030\r \003(\0132\022.kastra.v1.Cronjob\022\'\n\nsftp_user" +
      "s\030\016 \003(\0132\023.kastra.v1.SftpUser\022&\n\tdatabases" +
      "\030\017 \003(\0132\023.kastra.v1.Database\022\021\n\tsuspended\030" +
      "\020 \001(\010\022%\n\tftp_users\030\021 \003(\0132\022.kastra.v1.FtpU" +
      "ser\022\033\n\023redis_max_memory_mb\030\022 \001(\005\"\247\001\n\010Fire" +
      "wall\022\017\n\007enabled\030\001 \001(\010\022\025\n\radmin_sources\030\002 " +
      "\003(\t\022\027\n\017blocked_sources\030\003 \003(\t\022&\n\005rules\030\004 \003" +
      "(\0132\027.kastra.v1.FirewallRule\022\033\n\023restrict_m" +
      "anagement\030\005 \001(\010\022\025\n\rallow_sources\030\006 \003(\t\"P\n" +
      "\014FirewallRule\022\020\n\010protocol\030\001 \001(\t\022\014\n\004port\030" +
      "\002 \001(\005\022\017\n\007sources\030\003 \003(\t\022\017\n\007comment\030\004 \001(\t\"\260" +
      "\001\n\007DnsZone\022\014\n\004name\030\001 \001(\t\022\014\n\004kind\030\002 \001(\t\022%\n" +
      "\007records\030\003 \003(\0132\024.kastra.v1.DnsRecord\022\026\n\016d" +
      "nssec_enabled\030\004 \001(\010\022\017\n\007masters\030\005 \003(\t\022\023\n\013s" +
      "oa_minimum\030\006 \001(\005\022\021\n\tsoa_mname\030\007 \001(\t\022\021\n\tso" +
      "a_rname\030\010 \001(\t\"W\n\tDnsRecord\022\014\n\004name\030\001 \001(\t\022" +
      "\014\n\004type\030\002 \001(\t\022\017\n\007content\030\003 \001(\t\022\013\n\003ttl\030\004 \001" +
      "(\005\022\020\n\010disabled\030\005 \001(\010\"\333\003\n\nMailDomain\022\n\n\002id" +
      "\030\001 \001(\003\022\014\n\004name\030\002 \001(\t\022\014\n\004mode\030\003 \001(\t\022\016\n\006acti" +
      "ve\030\004 \001(\010\022%\n\tmailboxes\030\005 \003(\0132\022.kastra.v1.M" +
      "ailbox\022%\n\007aliases\030\006 \003(\0132\024.kastra.v1.MailA" +
      "lias\022\'\n\nsmtp_users\030\007 \003(\0132\023.kastra.v1.Smtp" +
      "User\022\030\n\020catch_all_target\030\010 \001(\t\022\025\n\rdkim_se" +
      "lector\030\t \001(\t\022\030\n\020dkim_private_key\030\n \001(\t\022\027\n" +
      "\017subscription_id\030\013 \001(\003\022\033\n\023rate_limit_per" +
      "_hour\030\014 \001(\005\022\033\n\023spam_im_posteingang\030\r \001(\010\022" +
      "\020\n\010spam_nie\030\016 \003(\t\022\022\n\nspam_immer\030\017 \003(\t\022\021\n\t" +
      "archiv_id\030\020 \001(\003\022\025\n\rarchiv_umfang\030\021 \001(\t\022\023\n" +
      "\013archiv_spam\030\022 \001(\010\022\033\n\023nachricht_max_bytes" +
      "\030\023 \001(\003\"\344\001\n\007Mailbox\022\n\n\002id\030\001 \001(\003\022\022\n\nlocal_pa" +
      "rt\030\002 \001(\t\022\025\n\rpassword_hash\030\003 \001(\t\022\023\n\013quota_" +
      "bytes\030\004 \001(\003\022\016\n\006active\030\005 \001(\010\022\035\n\025autorespond" +
      "er_subject\030\006 \001(\t\022\032\n\022autoresponder_body\030\007 " +
      "\001(\t\022\034\n\024autoresponder_active\030\010 \001(\010\022\024\n\014sieve" +
      "_script\030\t \001(\t\022\016\n\006archiv\030\n \001(\010\"L\n\tMailAlia" +
      "s\022\n\n\002id\030\001 \001(\003\022\016\n\006source\030\002 \001(\t\022\023\n\013destinat" +
      "ion\030\003 \001(\t\022\016\n\006active\030\004 \001(\010\"h\n\010SmtpUser\022\n\n\002" +
      "id\030\001 \001(\003\022\020\n\010username\030\002 \001(\t\022\025\n\rpassword_has" +
      "h\030\003 \001(\t\022\016\n\006active\030\004 \001(\010\022\027\n\017allowed_sender" +
      "s\030\005 \003(\t\"\200\002\n\004Mail\022\017\n\007enabled\030\001 \001(\010\022\022\n\nmyho" +
      "stname\030\002 \001(\t\022&\n\007domains\030\003 \003(\0132\025.kastra.v1." +
      "MailDomain\022\025\n\rtls_cert_path\030\004 \001(\t\022\024\n\ftls_" +
      "key_path\030\005 \001(\t\022\031\n\021tls_cert_hostname\030\006 \001(\t" +
      "\022\033\n\023webmail_php_version\030\007 \001(\t\022)\n\nspamfilt" +
      "er\030\010 \001(\0132\025.kastra.v1.Spamfilter\022\033\n\023nachri" +
      "cht_max_bytes\030\t \001(\003\"<\n\nSpamfilter\022\020\n\010gre" +
      "ylist\030\001 \001(\001\022\014\n\004junk\030\002 \001(\001\022\016\n\006reject\030\003 \001(\001" +
      "\".\n\010Crowdsec\022\017\n\007enabled\030\001 \001(\010\022\021\n\twhitelist" +
      "\030\002 \003(\t\"\230\007\n\tNodeState\022\021\n\tserver_id\030\001 \001(\003\022\020" +
      "\n\010hostname\030\002 \001(\t\022\r\n\005roles\030\003 \003(\t\022.\n\rsubscr" +
      "iptions\030\004 \003(\0132\027.kastra.v1.Subscription\022\022\n" +
      "\ngeneration\030\005 \001(\003\0222\n\007globals\030\006 \003(\0132!.kast" +
      "ra.v1.NodeState.GlobalsEntry\022%\n\010firewall\030" +
      "\007 \001(\0132\023.kastra.v1.Firewall\022%\n\010crowdsec\030\010 " +
      "\001(\0132\023.kastra.v1.Crowdsec\022%\n\tdns_zones\030\t \003" +
      "(\0132\022.kastra.v1.DnsZone\022\035\n\004mail\030\n \001(\0132\017.ka" +
      "stra.v1.Mail\022#\n\007updates\030\014 \001(\0132\022.kastra.v1" +
      ".Updates\022*\n\013self_update\030\r \001(\0132\025.kastra.v1" +
      ".SelfUpdate\022\'\n\tantivirus\030\016 \001(\0132\024.kastra.v" +
      "1.Antivirus\022%\n\010apparmor\030\017 \001(\0132\023.kastra.v1" +
      ".AppArmor\022)\n\007storage\030\013 \001(\0132\030.kastra.v1.Sto" +
      "rageTarget\022\033\n\003ftp\030\020 \001(\0132\016.kastra.v1.Ftp\022\026" +
      "\n\016apache_modules\030\021 \003(\t\022\022\n\ndns_listen\030\022 \003(" +
      "\t\022)\n\nprotokolle\030\023 \001(\0132\025.kastra.v1.Protokolle" +
      "\022\027\n\017dns_secondaries\030\024 \003(\t\0221\n\023default_erro" +
      "r_pages\030\025 \003(\0132\024.kastra.v1.ErrorPage\022.\n\rph" +
      "p_allgemein\030\026 \001(\0132\027.kastra.v1.PhpAllgemein" +
      "\022#\n\007wildfly\030\027 \001(\0132\022.kastra.v1.Wildfly" +
      "\022\'\n\twireguard\030\030 \001(\0132\024.kastra.v1.Wiregu" +
      "ard\022\021\n\thttp2_aus\030\031 \001(\010\032.\n\014Globals" +
      "Entry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\033\n" +
      "\tWireguard\022\016\n\006config\030\001 \001(\t\"G\n\007Wildfly\022\024\n\f" +
      "eingerichtet\030\001 \001(\010\022\023\n\013laufen_soll\030\002 \001(\010\022\021" +
      "\n\thttp_port\030\003 \001(\005\"\210\001\n\nProtokolle\022\017\n\007enabl" +
      "ed\030\001 \001(\010\022\021\n\tkeep_days\030\002 \001(\005\022\020\n\010compress\030" +
      "\003 \001(\010\022\016\n\006max_mb\030\004 \001(\005\022\031\n\021journal_keep_day" +
      "s\030\005 \001(\005\022\031\n\021wildfly_keep_days\030\006 \001(\005\"]\n\007Upd" +
      "ates\022\017\n\007enabled\030\001 \001(\010\022\023\n\013auto_reboot\030\002 \001(" +
      "\010\022\014\n\004days\030\003 \003(\t\022\r\n\005start\030\004 \001(\t\022\017\n\007minutes" +
      "\030\005 \001(\005\"U\n\nSelfUpdate\022\017\n\007enabled\030\001 \001(\010\022\020\n\b" +
      "repo_url\030\002 \001(\t\022\017\n\007channel\030\003 \001(\t\022\023\n\013signin" +
      "g_key\030\004 \001(\t\"I\n\tAntivirus\022\017\n\007enabled\030\001 \001(\010" +
      "\022\030\n\020extra_signatures\030\002 \001(\010\022\021\n\tmail_scan\030" +
      "\003 \001(\010\")\n\010AppArmor\022\017\n\007enabled\030\001 \001(\010\022\014\n\004mod" +
      "e\030\002 \001(\t\"\235\002\n\rStorageTarget\022\014\n\004type\030\001 \001(\t\022\014" +
      "\n\004host\030\002 \001(\t\022\022\n\nshare_path\030\003 \001(\t\022\020\n\busern" +
      "ame\030\004 \001(\t\022\020\n\010password\030\005 \001(\t\022\025\n\rextra_opti" +
      "ons\030\006 \001(\t\022\030\n\020wireguard_config\030\007 \001(\t\022\022\n\nre" +
      "pository\030\010 \001(\t\022\025\n\rs3_access_key\030\t \001(\t\022\025\n\r" +
      "s3_secret_key\030\n \001(\t\022\027\n\017ssh_private_key\030\013 " +
      "\001(\t\022\026\n\016ssh_known_host\030\014 \001(\t\022\024\n\014ueber_tunn" +
      "el\030\r \001(\010*\204\001\n\013RuntimeType\022\027\n\023RUNTIME_UNSPE" +
      "CIFIED\020\000\022\022\n\016RUNTIME_STATIC\020\001\022\017\n\013RUNTIME_P" +
      "HP\020\002\022\020\n\014RUNTIME_NODE\020\003\022\022\n\016RUNTIME_DOCKER" +
      "\020\004\022\021\n\rRUNTIME_PROXY\020\005*y\n\tVhostMode\022\025\n\021VHO" +
      "ST_UNSPECIFIED\020\000\022\024\n\020VHOST_NGINX_ONLY\020\001\022\026" +
      "\n\022VHOST_NGINX_APACHE\020\002\022\025\n\021VHOST_NGINX_PRO" +
      "XY\020\003\022\020\n\014VHOST_STATIC\020\004*t\n\021CertificateSour" +
      "ce\022\024\n\020CERT_UNSPECIFIED\020\000\022\024\n\020CERT_LETSENCR" +
      "YPT\020\001\022\017\n\013CERT_UPLOAD\020\002\022\023\n\017CERT_SELFSIGNED" +
      "\020\003\022\r\n\tCERT_NONE\020\004*J\n\007WafMode\022\023\n\017WAF_UNSP" +
      "ECIFIED\020\000\022\013\n\007WAF_OFF\020\001\022\016\n\nWAF_DETECT\020\002\022\r\n" +
      "\tWAF_BLOCK\020\003*y\n\013RouteTarget\022\034\n\030ROUTE_TARG" +
      "ET_UNSPECIFIED\020\000\022\032\n\026ROUTE_TARGET_CONTAIN" +
      "ER\020\001\022\025\n\021ROUTE_TARGET_NODE\020\002\022\031\n\025ROUTE_TARG" +
      "ET_UPSTREAM\020\003*s\n\014DbAccessMode\022\031\n\025DB_ACCES" +
      "S_UNSPECIFIED\020\000\022\027\n\023DB_ACCESS_LOCALHOST\020\001\022" +
      "\027\n\023DB_ACCESS_ADDRESSES\020\002\022\026\n\022DB_ACCESS_ANY" +
      "WHERE\020\003BQ\n\032com.galrono.kastra.grpc.v1P\001" +
      "Z1maker.example/kastra/agent/gen/kastra/v" +
      "1;kastrav1b\006proto3"
    };
    // Parses the strings, treating each character as one byte, into a descriptor proto and builds
    // the FileDescriptor from it. The empty array means no other proto file is supplied as a
    // dependency. Every type the schema refers to must therefore be defined in this same file, or
    // building throws.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
      });
    // Must come after descriptor is assigned, because getDescriptor returns that field and a null
    // here would throw. getMessageType counts only top-level messages in declared order, so index
    // 0 is PhpSettings. Inserting a message earlier in the schema shifts every later index and
    // would bind the wrong descriptor to a field.
    internal_static_kastra_v1_PhpSettings_descriptor =
      getDescriptor().getMessageType(0);
    // A table is constructed from a descriptor plus camel-case field names matched to that
    // descriptor's fields by position. The thirty names must therefore keep the schema's field
    // order. The accessor methods themselves are resolved later, when the table is bound to a
    // message class and its builder.
    internal_static_kastra_v1_PhpSettings_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_PhpSettings_descriptor,
        new String[] { "Version", "MemoryLimit", "MaxExecutionTime", "UploadMaxFilesize", "PostMaxSize", "DisplayErrors", "Timezone", "Pm", "PmMaxChildren", "PmStartServers", "PmMinSpareServers", "PmMaxSpareServers", "OpenBasedirExtra", "MaxInputTime", "MaxInputVars", "MaxFileUploads", "ErrorReporting", "DefaultCharset", "ProzessstartErlaubt", "SessionCookieSecure", "SessionCookieHttponly", "SessionCookieSamesite", "SessionUseStrictMode", "OpcacheValidateTimestamps", "OpcacheRevalidateFreq", "PmMaxRequests", "PmProcessIdleTimeout", "RequestTerminateTimeout", "RequestSlowlogTimeout", "Zusatz", });
    // Index 1 is IniZeile, whose table holds only Name and Wert.
    internal_static_kastra_v1_IniZeile_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_kastra_v1_IniZeile_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_IniZeile_descriptor,
        new String[] { "Name", "Wert", });
    // Index 2 is PhpAllgemein. Its list also ends with Zusatz, as the PhpSettings list does. Names
    // only need to be unique within one table, because each table is bound to its own message
    // class.
    internal_static_kastra_v1_PhpAllgemein_descriptor =
      getDescriptor().getMessageType(2);
    internal_static_kastra_v1_PhpAllgemein_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_PhpAllgemein_descriptor,
        new String[] { "UploadProgressErlaubt", "SessionGcMaxlifetime", "OpcacheMemoryConsumption", "OpcacheInternedStringsBuffer", "OpcacheMaxAcceleratedFiles", "Zusatz", });
    // Index 3 is NodeSettings. The Env name in its table is the map whose entry type is fetched
    // next.
    internal_static_kastra_v1_NodeSettings_descriptor =
      getDescriptor().getMessageType(3);
    internal_static_kastra_v1_NodeSettings_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_NodeSettings_descriptor,
        new String[] { "Version", "Entrypoint", "WorkingDir", "Port", "Env", "BuildCommand", "InstallCommand", });
    // getNestedType(0) takes the first type nested inside NodeSettings. Nested types are not
    // counted by getMessageType, which is why the next top-level lookup uses 4, not 5.
    internal_static_kastra_v1_NodeSettings_EnvEntry_descriptor =
      internal_static_kastra_v1_NodeSettings_descriptor.getNestedType(0);
    // Every map-entry table lists exactly Key and Value, the two fields of an entry. The same
    // holds for the Certificate and NodeState entries below.
    internal_static_kastra_v1_NodeSettings_EnvEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_NodeSettings_EnvEntry_descriptor,
        new String[] { "Key", "Value", });
    // Index 4 is ProxySettings, with four names: Upstream, PreserveHost, Websocket and
    // ReadTimeoutSeconds.
    internal_static_kastra_v1_ProxySettings_descriptor =
      getDescriptor().getMessageType(4);
    internal_static_kastra_v1_ProxySettings_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_ProxySettings_descriptor,
        new String[] { "Upstream", "PreserveHost", "Websocket", "ReadTimeoutSeconds", });
    // Index 5 is DockerSettings, whose table has two names, ComposeYaml and PublishedPort.
    internal_static_kastra_v1_DockerSettings_descriptor =
      getDescriptor().getMessageType(5);
    internal_static_kastra_v1_DockerSettings_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_DockerSettings_descriptor,
        new String[] { "ComposeYaml", "PublishedPort", });
    // Index 6 is ContainerDatabase. Its seven names must stay in the same order as its seven
    // fields in the schema.
    internal_static_kastra_v1_ContainerDatabase_descriptor =
      getDescriptor().getMessageType(6);
    internal_static_kastra_v1_ContainerDatabase_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_ContainerDatabase_descriptor,
        new String[] { "Database", "Username", "Service", "HostVar", "DatabaseVar", "UsernameVar", "PasswordVar", });
    // Index 7 is VhostRoute. Upstream, Websocket and ReadTimeoutSeconds repeat names from the
    // ProxySettings table, which causes no clash because each table resolves names against its own
    // message.
    internal_static_kastra_v1_VhostRoute_descriptor =
      getDescriptor().getMessageType(7);
    internal_static_kastra_v1_VhostRoute_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_VhostRoute_descriptor,
        new String[] { "Context", "Target", "Port", "Upstream", "StripPrefix", "Websocket", "ReadTimeoutSeconds", });
    // Index 8 is CustomConfig, with five names.
    internal_static_kastra_v1_CustomConfig_descriptor =
      getDescriptor().getMessageType(8);
    internal_static_kastra_v1_CustomConfig_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_CustomConfig_descriptor,
        new String[] { "NginxHttp", "NginxServer", "NginxLocation", "ApacheVhost", "ApacheDirectory", });
    // Index 9 is Certificate. Its ninth and last name, DnsCredentials, is the map whose entry type
    // is taken next.
    internal_static_kastra_v1_Certificate_descriptor =
      getDescriptor().getMessageType(9);
    internal_static_kastra_v1_Certificate_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Certificate_descriptor,
        new String[] { "Source", "Sans", "CertificatePem", "PrivateKeyPem", "ChainPem", "UseStaging", "Wildcard", "DnsProvider", "DnsCredentials", });
    // First nested type of Certificate. As with NodeSettings, this lookup leaves the top-level
    // count unchanged, so Alias follows at 10.
    internal_static_kastra_v1_Certificate_DnsCredentialsEntry_descriptor =
      internal_static_kastra_v1_Certificate_descriptor.getNestedType(0);
    internal_static_kastra_v1_Certificate_DnsCredentialsEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Certificate_DnsCredentialsEntry_descriptor,
        new String[] { "Key", "Value", });
    // Index 10 is Alias, with Name and Redirect.
    internal_static_kastra_v1_Alias_descriptor =
      getDescriptor().getMessageType(10);
    internal_static_kastra_v1_Alias_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Alias_descriptor,
        new String[] { "Name", "Redirect", });
    // Index 11 is VirtualHost, the widest table here with thirty-one names. Several of them, such
    // as Php, Node, Proxy, Docker and Certificate, share a word with other message names, but a
    // table holds only field names, not types.
    internal_static_kastra_v1_VirtualHost_descriptor =
      getDescriptor().getMessageType(11);
    internal_static_kastra_v1_VirtualHost_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_VirtualHost_descriptor,
        new String[] { "Id", "Hostname", "ParentHostname", "Aliases", "DocumentRoot", "Runtime", "Mode", "Directory", "Php", "Node", "Proxy", "Docker", "Custom", "Certificate", "ForceHttps", "Hsts", "Waf", "WafExcludedRuleIds", "ApachePort", "IndexFiles", "Enabled", "Routes", "Redis", "ContainerDatabases", "Webserver", "CrowdsecExempt", "WildflyAccess", "ErrorPages", "Maintenance", "MaintenanceAllow", "HealthcheckExempt", });
    // Index 12 is ErrorPage, with StatusCode and ContentHtml.
    internal_static_kastra_v1_ErrorPage_descriptor =
      getDescriptor().getMessageType(12);
    internal_static_kastra_v1_ErrorPage_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_ErrorPage_descriptor,
        new String[] { "StatusCode", "ContentHtml", });
    // Index 13 is WebserverSettings, with twelve names from MaxBodySize to RobotsNofollow.
    internal_static_kastra_v1_WebserverSettings_descriptor =
      getDescriptor().getMessageType(13);
    internal_static_kastra_v1_WebserverSettings_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_WebserverSettings_descriptor,
        new String[] { "MaxBodySize", "RequestTimeout", "BackendTimeout", "KeepaliveTimeout", "Gzip", "Autoindex", "SecurityHeaders", "StaticCacheDays", "DotfilesOpen", "DotfileExceptions", "RobotsNoindex", "RobotsNofollow", });
    // Index 14 is RedisSettings, whose table has the single name Database. The same name appears
    // in ContainerDatabase's table without conflict.
    internal_static_kastra_v1_RedisSettings_descriptor =
      getDescriptor().getMessageType(14);
    internal_static_kastra_v1_RedisSettings_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_RedisSettings_descriptor,
        new String[] { "Database", });
    // Index 15 is Cronjob, with seven names starting with Id.
    internal_static_kastra_v1_Cronjob_descriptor =
      getDescriptor().getMessageType(15);
    internal_static_kastra_v1_Cronjob_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Cronjob_descriptor,
        new String[] { "Id", "Schedule", "Command", "Enabled", "Description", "MailTo", "MailMode", });
    // Index 16 is SftpUser, with six names.
    internal_static_kastra_v1_SftpUser_descriptor =
      getDescriptor().getMessageType(16);
    internal_static_kastra_v1_SftpUser_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_SftpUser_descriptor,
        new String[] { "Id", "Username", "PasswordHash", "SshPublicKeys", "HomeSubpath", "Enabled", });
    // Index 17 is FtpUser. It also has six names, but VhostHostname takes the place of
    // SshPublicKeys and the order differs, so the SftpUser and FtpUser lists are not
    // interchangeable.
    internal_static_kastra_v1_FtpUser_descriptor =
      getDescriptor().getMessageType(17);
    internal_static_kastra_v1_FtpUser_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_FtpUser_descriptor,
        new String[] { "Id", "Username", "PasswordHash", "HomeSubpath", "Enabled", "VhostHostname", });
    // Index 18 is Ftp, with seven names. TlsCertHostname comes fourth here, so the positions must
    // follow the schema's field order rather than any grouping by name.
    internal_static_kastra_v1_Ftp_descriptor =
      getDescriptor().getMessageType(18);
    internal_static_kastra_v1_Ftp_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Ftp_descriptor,
        new String[] { "Enabled", "TlsCertPath", "TlsKeyPath", "TlsCertHostname", "PassivePortStart", "PassivePortEnd", "PassiveAddress", });
    // Index 19 is DatabaseUser, with five names.
    internal_static_kastra_v1_DatabaseUser_descriptor =
      getDescriptor().getMessageType(19);
    internal_static_kastra_v1_DatabaseUser_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_DatabaseUser_descriptor,
        new String[] { "Username", "PasswordHash", "PlainPassword", "AllowedHosts", "Grants", });
    // Index 20 is Database, with nine names. Users names a repeated field, which a table handles
    // the same way as a single field.
    internal_static_kastra_v1_Database_descriptor =
      getDescriptor().getMessageType(20);
    internal_static_kastra_v1_Database_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Database_descriptor,
        new String[] { "Id", "Name", "Engine", "Charset", "Collation", "Users", "AccessMode", "AllowedSources", "ContainerAccess", });
    // Index 21 is Subscription, with eighteen names.
    internal_static_kastra_v1_Subscription_descriptor =
      getDescriptor().getMessageType(21);
    internal_static_kastra_v1_Subscription_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Subscription_descriptor,
        new String[] { "Id", "Name", "UnixUser", "Uid", "Gid", "HomeDir", "DiskQuotaBytes", "MemoryMax", "CpuQuota", "IoWeight", "TasksMax", "Vhosts", "Cronjobs", "SftpUsers", "Databases", "Suspended", "FtpUsers", "RedisMaxMemoryMb", });
    // Index 22 is Firewall, with six names.
    internal_static_kastra_v1_Firewall_descriptor =
      getDescriptor().getMessageType(22);
    internal_static_kastra_v1_Firewall_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Firewall_descriptor,
        new String[] { "Enabled", "AdminSources", "BlockedSources", "Rules", "RestrictManagement", "AllowSources", });
    // Index 23 is FirewallRule, with Protocol, Port, Sources and Comment.
    internal_static_kastra_v1_FirewallRule_descriptor =
      getDescriptor().getMessageType(23);
    internal_static_kastra_v1_FirewallRule_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_FirewallRule_descriptor,
        new String[] { "Protocol", "Port", "Sources", "Comment", });
    // Index 24 is DnsZone, with eight names.
    internal_static_kastra_v1_DnsZone_descriptor =
      getDescriptor().getMessageType(24);
    internal_static_kastra_v1_DnsZone_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_DnsZone_descriptor,
        new String[] { "Name", "Kind", "Records", "DnssecEnabled", "Masters", "SoaMinimum", "SoaMname", "SoaRname", });
    // Index 25 is DnsRecord, with five names.
    internal_static_kastra_v1_DnsRecord_descriptor =
      getDescriptor().getMessageType(25);
    internal_static_kastra_v1_DnsRecord_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_DnsRecord_descriptor,
        new String[] { "Name", "Type", "Content", "Ttl", "Disabled", });
    // Index 26 is MailDomain, with nineteen names, the widest list after VirtualHost and
    // PhpSettings.
    internal_static_kastra_v1_MailDomain_descriptor =
      getDescriptor().getMessageType(26);
    internal_static_kastra_v1_MailDomain_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_MailDomain_descriptor,
        new String[] { "Id", "Name", "Mode", "Active", "Mailboxes", "Aliases", "SmtpUsers", "CatchAllTarget", "DkimSelector", "DkimPrivateKey", "SubscriptionId", "RateLimitPerHour", "SpamImPosteingang", "SpamNie", "SpamImmer", "ArchivId", "ArchivUmfang", "ArchivSpam", "NachrichtMaxBytes", });
    // Index 27 is Mailbox, with ten names.
    internal_static_kastra_v1_Mailbox_descriptor =
      getDescriptor().getMessageType(27);
    internal_static_kastra_v1_Mailbox_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Mailbox_descriptor,
        new String[] { "Id", "LocalPart", "PasswordHash", "QuotaBytes", "Active", "AutoresponderSubject", "AutoresponderBody", "AutoresponderActive", "SieveScript", "Archiv", });
    // Index 28 is MailAlias, with four names.
    internal_static_kastra_v1_MailAlias_descriptor =
      getDescriptor().getMessageType(28);
    internal_static_kastra_v1_MailAlias_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_MailAlias_descriptor,
        new String[] { "Id", "Source", "Destination", "Active", });
    // Index 29 is SmtpUser, with five names.
    internal_static_kastra_v1_SmtpUser_descriptor =
      getDescriptor().getMessageType(29);
    internal_static_kastra_v1_SmtpUser_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_SmtpUser_descriptor,
        new String[] { "Id", "Username", "PasswordHash", "Active", "AllowedSenders", });
    // Index 30 is Mail, with nine names. NachrichtMaxBytes also appears in the MailDomain table.
    internal_static_kastra_v1_Mail_descriptor =
      getDescriptor().getMessageType(30);
    internal_static_kastra_v1_Mail_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Mail_descriptor,
        new String[] { "Enabled", "Myhostname", "Domains", "TlsCertPath", "TlsKeyPath", "TlsCertHostname", "WebmailPhpVersion", "Spamfilter", "NachrichtMaxBytes", });
    // Index 31 is Spamfilter, with Greylist, Junk and Reject.
    internal_static_kastra_v1_Spamfilter_descriptor =
      getDescriptor().getMessageType(31);
    internal_static_kastra_v1_Spamfilter_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Spamfilter_descriptor,
        new String[] { "Greylist", "Junk", "Reject", });
    // Index 32 is Crowdsec, with Enabled and Whitelist.
    internal_static_kastra_v1_Crowdsec_descriptor =
      getDescriptor().getMessageType(32);
    internal_static_kastra_v1_Crowdsec_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Crowdsec_descriptor,
        new String[] { "Enabled", "Whitelist", });
    // Index 33 is NodeState. Its nested Globals entry is taken next, and Wireguard, which follows
    // it, is still top-level index 34.
    internal_static_kastra_v1_NodeState_descriptor =
      getDescriptor().getMessageType(33);
    // The twenty-five names are camel-cased field names, not type names. That is why this list
    // says Apparmor and Storage, while the matching descriptors in this class are named AppArmor
    // and StorageTarget.
    internal_static_kastra_v1_NodeState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_NodeState_descriptor,
        new String[] { "ServerId", "Hostname", "Roles", "Subscriptions", "Generation", "Globals", "Firewall", "Crowdsec", "DnsZones", "Mail", "Updates", "SelfUpdate", "Antivirus", "Apparmor", "Storage", "Ftp", "ApacheModules", "DnsListen", "Protokolle", "DnsSecondaries", "DefaultErrorPages", "PhpAllgemein", "Wildfly", "Wireguard", "Http2Aus", });
    // First nested type of NodeState, which is the entry for its Globals map.
    internal_static_kastra_v1_NodeState_GlobalsEntry_descriptor =
      internal_static_kastra_v1_NodeState_descriptor.getNestedType(0);
    internal_static_kastra_v1_NodeState_GlobalsEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_NodeState_GlobalsEntry_descriptor,
        new String[] { "Key", "Value", });
    // Index 34 is Wireguard, whose table has the single name Config.
    internal_static_kastra_v1_Wireguard_descriptor =
      getDescriptor().getMessageType(34);
    internal_static_kastra_v1_Wireguard_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Wireguard_descriptor,
        new String[] { "Config", });
    // Index 35 is Wildfly, with three names.
    internal_static_kastra_v1_Wildfly_descriptor =
      getDescriptor().getMessageType(35);
    internal_static_kastra_v1_Wildfly_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Wildfly_descriptor,
        new String[] { "Eingerichtet", "LaufenSoll", "HttpPort", });
    // Index 36 is Protokolle, with six names.
    internal_static_kastra_v1_Protokolle_descriptor =
      getDescriptor().getMessageType(36);
    internal_static_kastra_v1_Protokolle_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Protokolle_descriptor,
        new String[] { "Enabled", "KeepDays", "Compress", "MaxMb", "JournalKeepDays", "WildflyKeepDays", });
    // Index 37 is Updates, with five names.
    internal_static_kastra_v1_Updates_descriptor =
      getDescriptor().getMessageType(37);
    internal_static_kastra_v1_Updates_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Updates_descriptor,
        new String[] { "Enabled", "AutoReboot", "Days", "Start", "Minutes", });
    // Index 38 is SelfUpdate, with four names.
    internal_static_kastra_v1_SelfUpdate_descriptor =
      getDescriptor().getMessageType(38);
    internal_static_kastra_v1_SelfUpdate_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_SelfUpdate_descriptor,
        new String[] { "Enabled", "RepoUrl", "Channel", "SigningKey", });
    // Index 39 is Antivirus, with three names.
    internal_static_kastra_v1_Antivirus_descriptor =
      getDescriptor().getMessageType(39);
    internal_static_kastra_v1_Antivirus_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Antivirus_descriptor,
        new String[] { "Enabled", "ExtraSignatures", "MailScan", });
    // Index 40 is AppArmor, with Enabled and Mode.
    internal_static_kastra_v1_AppArmor_descriptor =
      getDescriptor().getMessageType(40);
    internal_static_kastra_v1_AppArmor_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_AppArmor_descriptor,
        new String[] { "Enabled", "Mode", });
    // Index 41 is StorageTarget, the last top-level message, so the schema must contain exactly
    // forty-two top-level messages for every lookup above to match.
    internal_static_kastra_v1_StorageTarget_descriptor =
      getDescriptor().getMessageType(41);
    internal_static_kastra_v1_StorageTarget_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_StorageTarget_descriptor,
        new String[] { "Type", "Host", "SharePath", "Username", "Password", "ExtraOptions", "WireguardConfig", "Repository", "S3AccessKey", "S3SecretKey", "SshPrivateKey", "SshKnownHost", "UeberTunnel", });
    // Runs once after every descriptor and table has been taken. It resolves the feature settings
    // of all descriptors in the file and makes them unchangeable before any other class can read
    // them.
    descriptor.resolveAllFeaturesImmutable();
  }
}
