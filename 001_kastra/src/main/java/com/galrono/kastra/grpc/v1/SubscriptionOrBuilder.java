/*
 * Declares the read-only accessors shared by a subscription message and its builder. The scalar
 * fields are an id, a name, a Unix user with uid, gid and home directory, resource limits (disk
 * quota, memory max, CPU quota, I/O weight, tasks max, Redis memory) and a suspended flag. It also
 * holds lists of virtual hosts, cronjobs, SFTP users, databases and FTP users. Scalars are
 * returned directly, and each list field follows the same five-method pattern: whole list, indexed
 * element, count, OrBuilder list and indexed OrBuilder.
 */
package com.galrono.kastra.grpc.v1;

/**
 * memoryMax and cpuQuota come back as text, unlike the numeric limits beside them, so any reader
 * that needs a number must parse them itself.
 */
public interface SubscriptionOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The id.
   */
  long getId();

  /**
   * @return The name.
   */
  java.lang.String getName();
  /**
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();

  /**
   * @return The unixUser.
   */
  java.lang.String getUnixUser();
  /**
   * @return The bytes for unixUser.
   */
  com.google.protobuf.ByteString
      getUnixUserBytes();

  /**
   * @return The uid.
   */
  int getUid();

  /**
   * @return The gid.
   */
  int getGid();

  /**
   * @return The homeDir.
   */
  java.lang.String getHomeDir();
  /**
   * @return The bytes for homeDir.
   */
  com.google.protobuf.ByteString
      getHomeDirBytes();

  /**
   * @return The diskQuotaBytes.
   */
  long getDiskQuotaBytes();

  /**
   * @return The memoryMax.
   */
  java.lang.String getMemoryMax();
  /**
   * @return The bytes for memoryMax.
   */
  com.google.protobuf.ByteString
      getMemoryMaxBytes();

  /**
   * @return The cpuQuota.
   */
  java.lang.String getCpuQuota();
  /**
   * @return The bytes for cpuQuota.
   */
  com.google.protobuf.ByteString
      getCpuQuotaBytes();

  /**
   * @return The ioWeight.
   */
  int getIoWeight();

  /**
   * @return The tasksMax.
   */
  int getTasksMax();

  /**
   * The indexed accessors accept 0 up to getVhostsCount() minus 1; for example, with three hosts
   * the valid indexes are 0, 1 and 2.
   */
  java.util.List<com.galrono.kastra.grpc.v1.VirtualHost> 
      getVhostsList();
  com.galrono.kastra.grpc.v1.VirtualHost getVhosts(int index);
  int getVhostsCount();
  /**
   * The OrBuilder forms type each element as VirtualHostOrBuilder, so read-only code can accept
   * entries without needing fully built VirtualHost objects.
   */
  java.util.List<? extends com.galrono.kastra.grpc.v1.VirtualHostOrBuilder> 
      getVhostsOrBuilderList();
  com.galrono.kastra.grpc.v1.VirtualHostOrBuilder getVhostsOrBuilder(
      int index);

  /**
   * Same five-method pattern as the virtual host list, here for Cronjob entries.
   */
  java.util.List<com.galrono.kastra.grpc.v1.Cronjob> 
      getCronjobsList();
  com.galrono.kastra.grpc.v1.Cronjob getCronjobs(int index);
  int getCronjobsCount();
  java.util.List<? extends com.galrono.kastra.grpc.v1.CronjobOrBuilder> 
      getCronjobsOrBuilderList();
  com.galrono.kastra.grpc.v1.CronjobOrBuilder getCronjobsOrBuilder(
      int index);

  /**
   * Same pattern again, for SftpUser entries.
   */
  java.util.List<com.galrono.kastra.grpc.v1.SftpUser> 
      getSftpUsersList();
  com.galrono.kastra.grpc.v1.SftpUser getSftpUsers(int index);
  int getSftpUsersCount();
  java.util.List<? extends com.galrono.kastra.grpc.v1.SftpUserOrBuilder> 
      getSftpUsersOrBuilderList();
  com.galrono.kastra.grpc.v1.SftpUserOrBuilder getSftpUsersOrBuilder(
      int index);

  /**
   * Same pattern, for Database entries.
   */
  java.util.List<com.galrono.kastra.grpc.v1.Database> 
      getDatabasesList();
  com.galrono.kastra.grpc.v1.Database getDatabases(int index);
  int getDatabasesCount();
  java.util.List<? extends com.galrono.kastra.grpc.v1.DatabaseOrBuilder> 
      getDatabasesOrBuilderList();
  com.galrono.kastra.grpc.v1.DatabaseOrBuilder getDatabasesOrBuilder(
      int index);

  /**
   * @return The suspended.
   */
  boolean getSuspended();

  /**
   * FtpUser entries use the same five-method pattern, even though this list is declared after the
   * suspended flag rather than with the other lists.
   */
  java.util.List<com.galrono.kastra.grpc.v1.FtpUser> 
      getFtpUsersList();
  com.galrono.kastra.grpc.v1.FtpUser getFtpUsers(int index);
  int getFtpUsersCount();
  java.util.List<? extends com.galrono.kastra.grpc.v1.FtpUserOrBuilder> 
      getFtpUsersOrBuilderList();
  com.galrono.kastra.grpc.v1.FtpUserOrBuilder getFtpUsersOrBuilder(
      int index);

  /**
   * @return The redisMaxMemoryMb.
   */
  int getRedisMaxMemoryMb();
}
