/*
 * Holds raw nginx and Apache configuration snippets for one vhost, using the vhost's id as its own
 * primary key. updatedAt starts at construction time and changes only through its setter.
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
 * Eigene Webserver-Konfiguration (nginx/Apache) pro Vhost.
 */
@Entity
@Table(name = "custom_config")
public class CustomConfig {

    /** FK = PK (eine Zeile pro Vhost). */
    @Id
    @Column(name = "vhost_id")
    @Getter @Setter private Long vhostId;

    @MapsId
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    @Getter @Setter private Vhost vhost;

    /**
     * Each snippet column is nullable text stored verbatim, with no syntax check here.
     */
    @Column(name = "nginx_http")
    @Getter @Setter private String nginxHttp;

    @Column(name = "nginx_server")
    @Getter @Setter private String nginxServer;

    @Column(name = "nginx_location")
    @Getter @Setter private String nginxLocation;

    @Column(name = "apache_vhost")
    @Getter @Setter private String apacheVhost;

    @Column(name = "apache_directory")
    @Getter @Setter private String apacheDirectory;

    /**
     * Starts at construction time; no hook updates it when snippets change.
     */
    @Getter
    @Column(name = "updated_at")
    private Instant updatedAt = Instant.now();

    /**
     * Plain assignment, null allowed.
     */
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }

}
