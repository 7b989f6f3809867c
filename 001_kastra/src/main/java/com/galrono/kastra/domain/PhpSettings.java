/*
 * Holds per-vhost PHP settings in a table that shares its primary key with the vhost. Apart from
 * version and prozessstartErlaubt, every setting uses a boxed, nullable type. A row can therefore
 * leave any directive unset, where PhpAllgemein always holds a concrete value under the same name.
 * Reading the vhost field triggers a lazy load of the Vhost.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "php_settings")
@Getter @Setter
public class PhpSettings {

  @Id @Column(name = "vhost_id") private Long vhostId;

  /**
   * Required, lazily fetched one-to-one. The join column is the primary key column itself, so each
   * vhost has at most one settings row.
   */
  @MapsId
  @OneToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "vhost_id")
  private Vhost vhost;

  /**
   * Always present, defaulting to 8.3 for new rows.
   */
  @Column(nullable = false) private String version = "8.3";

  @Column(name = "memory_limit") private String memoryLimit;
  @Column(name = "max_execution_time") private Integer maxExecutionTime;
  @Column(name = "upload_max_filesize") private String uploadMaxFilesize;
  @Column(name = "post_max_size") private String postMaxSize;
  @Column(name = "max_input_time") private Integer maxInputTime;
  @Column(name = "max_input_vars") private Integer maxInputVars;
  @Column(name = "max_file_uploads") private Integer maxFileUploads;
  @Column(name = "display_errors") private Boolean displayErrors;
  @Column(name = "error_reporting") private String errorReporting;
  @Column(name = "default_charset") private String defaultCharset;
  @Column private String timezone;
  @Column(name = "extra_ini") private String extraIni;
  @Column(name = "open_basedir_extra") private String openBasedirExtra;
  /**
   * Primitive and non-null, so unlike the fields around it this flag is always true or false, and
   * false unless set.
   */
  @Column(name = "prozessstart_erlaubt", nullable = false) private boolean prozessstartErlaubt = false;

  // Session
  @Column(name = "session_cookie_secure") private Boolean sessionCookieSecure;
  @Column(name = "session_cookie_httponly") private Boolean sessionCookieHttponly;
  @Column(name = "session_cookie_samesite") private String sessionCookieSamesite;
  @Column(name = "session_use_strict_mode") private Boolean sessionUseStrictMode;

  // OPcache
  @Column(name = "opcache_validate_timestamps") private Boolean opcacheValidateTimestamps;
  @Column(name = "opcache_revalidate_freq") private Integer opcacheRevalidateFreq;

  // FPM Pool-Overrides
  @Column private String pm;
  @Column(name = "pm_max_children") private Integer pmMaxChildren;
  @Column(name = "pm_start_servers") private Integer pmStartServers;
  @Column(name = "pm_min_spare") private Integer pmMinSpare;
  @Column(name = "pm_max_spare") private Integer pmMaxSpare;
  @Column(name = "pm_process_idle_timeout") private Integer pmProcessIdleTimeout;
  @Column(name = "pm_max_requests") private Integer pmMaxRequests;
  @Column(name = "request_terminate_timeout") private Integer requestTerminateTimeout;
  @Column(name = "request_slowlog_timeout") private Integer requestSlowlogTimeout;
}
