/*
 * JPA entity for table webserver_settings, one row per Vhost that shares the Vhost's primary key.
 * @MapsId copies the Vhost's id into vhostId, so the row is keyed by its vhost and is normally
 * created through the cascade on Vhost.webserver. Field initialisers supply the defaults for a new
 * row: 30, 300 and 65 for the timeouts, gzip and security headers on, and everything else off or
 * empty.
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

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * Webserver-Optionen je Vhost (1:1): Limits, Timeouts, Keep-Alive, Kompression, Security-Header,
 * Caching, Dotfile- und Robots-Einstellungen.
 */
@Entity
@Table(name = "webserver_settings")
@Getter
@Setter
public class WebserverSettings {

    @Id
    @Column(name = "vhost_id")
    private Long vhostId;

    /**
     * Not optional and the owner of the shared key; without a vhost the entity cannot get an id.
     */
    @MapsId
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /**
     * Free text and nullable, unlike the numeric limits below.
     */
    @Column(name = "max_body_size")
    private String maxBodySize;

    @Column(name = "request_timeout", nullable = false)
    private int requestTimeout = 30;

    @Column(name = "backend_timeout", nullable = false)
    private int backendTimeout = 300;

    @Column(name = "keepalive_timeout", nullable = false)
    private int keepaliveTimeout = 65;

    @Column(nullable = false)
    private boolean gzip = true;

    @Column(nullable = false)
    private boolean autoindex = false;

    @Column(name = "security_headers", nullable = false)
    private boolean securityHeaders = true;

    /**
     * Starts at 0 for new rows.
     */
    @Column(name = "static_cache_days", nullable = false)
    private int staticCacheDays = 0;

    @Column(name = "dotfiles_open", nullable = false)
    private boolean dotfilesOpen = false;

    /**
     * Nullable text[] column; new rows start with an empty array, but stored rows may hold NULL.
     */
    @Column(name = "dotfile_exceptions", columnDefinition = "text[]")
    private String[] dotfileExceptions = new String[0];

    @Column(name = "robots_noindex", nullable = false)
    private boolean robotsNoindex = false;

    @Column(name = "robots_nofollow", nullable = false)
    private boolean robotsNofollow = false;

    /**
     * Set only at construction; nothing here refreshes it on change.
     */
    @Column(name = "updated_at")
    private Instant updatedAt = Instant.now();
}
