/*
 * Maps a single-row table of global PHP and PHP-FPM settings whose column names follow php.ini and
 * FPM pool directive names. Every column is non-null. Field initializers give the values a newly
 * built object carries, and JPA replaces them with stored values on load. If id is left untouched,
 * an instance always addresses row 1.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "php_allgemein")
@Getter @Setter
public class PhpAllgemein {

  /**
   * Key of the only row. A fresh instance starts with it instead of a generated key, since no
   * generator is declared on id.
   */
  public static final short ID = 1;

  @Id private Short id = ID;

  /**
   * Sizes stay strings so suffixed values such as 256M or 64M are stored exactly as written
   * instead of being converted to a number.
   */
  @Column(name = "memory_limit", nullable = false) private String memoryLimit = "256M";
  /**
   * Counters and time limits are primitives, so a loaded row can never hold null, matching
   * nullable = false.
   */
  @Column(name = "max_execution_time", nullable = false) private int maxExecutionTime = 60;
  @Column(name = "max_input_time", nullable = false) private int maxInputTime = 60;
  @Column(name = "max_input_vars", nullable = false) private int maxInputVars = 1000;
  @Column(name = "upload_max_filesize", nullable = false) private String uploadMaxFilesize = "64M";
  @Column(name = "post_max_size", nullable = false) private String postMaxSize = "64M";
  @Column(name = "max_file_uploads", nullable = false) private int maxFileUploads = 20;
  @Column(name = "display_errors", nullable = false) private boolean displayErrors = false;
  @Column(name = "error_reporting", nullable = false) private String errorReporting = "produktion";
  @Column(nullable = false) private String timezone = "Europe/Berlin";
  @Column(name = "default_charset", nullable = false) private String defaultCharset = "UTF-8";
  @Column(name = "upload_progress_erlaubt", nullable = false) private boolean uploadProgressErlaubt = false;

  @Column(name = "session_gc_maxlifetime", nullable = false) private int sessionGcMaxlifetime = 1440;
  @Column(name = "session_cookie_secure", nullable = false) private boolean sessionCookieSecure = false;
  @Column(name = "session_cookie_httponly", nullable = false) private boolean sessionCookieHttponly = false;
  /**
   * An empty string rather than null keeps the non-null column satisfied when no value is chosen.
   */
  @Column(name = "session_cookie_samesite", nullable = false) private String sessionCookieSamesite = "";
  @Column(name = "session_use_strict_mode", nullable = false) private boolean sessionUseStrictMode = false;

  @Column(name = "opcache_memory_consumption", nullable = false) private int opcacheMemoryConsumption = 128;
  @Column(name = "opcache_interned_strings_buffer", nullable = false) private int opcacheInternedStringsBuffer = 8;
  @Column(name = "opcache_max_accelerated_files", nullable = false) private int opcacheMaxAcceleratedFiles = 10000;
  @Column(name = "opcache_validate_timestamps", nullable = false) private boolean opcacheValidateTimestamps = true;
  @Column(name = "opcache_revalidate_freq", nullable = false) private int opcacheRevalidateFreq = 2;

  @Column(nullable = false) private String pm = "ondemand";
  @Column(name = "pm_max_children", nullable = false) private int pmMaxChildren = 10;
  @Column(name = "pm_start_servers", nullable = false) private int pmStartServers = 2;
  @Column(name = "pm_min_spare", nullable = false) private int pmMinSpare = 1;
  @Column(name = "pm_max_spare", nullable = false) private int pmMaxSpare = 3;
  @Column(name = "pm_process_idle_timeout", nullable = false) private int pmProcessIdleTimeout = 30;
  @Column(name = "pm_max_requests", nullable = false) private int pmMaxRequests = 500;
  @Column(name = "request_terminate_timeout", nullable = false) private int requestTerminateTimeout = 0;
  @Column(name = "request_slowlog_timeout", nullable = false) private int requestSlowlogTimeout = 0;

  /**
   * Free-form extra text, empty by default for the same reason.
   */
  @Column(name = "extra_ini", nullable = false) private String extraIni = "";

  /**
   * Stamped when the Java object is built. Loaded rows keep their stored time, and no code here
   * refreshes it when a setter changes a value.
   */
  @Column(name = "updated_at", nullable = false) private Instant updatedAt = Instant.now();
}
