/*
 * Holds the reverse-proxy options for one vhost in a row that shares the vhost's primary key. An
 * upstream must be set; host preservation defaults to on, websocket support to off and the read
 * timeout to 60 seconds.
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

/**
 * Proxy settings for a vhost. 1:1 with Vhost via shared primary key.
 */
@Getter @Setter
@Entity
@Table(name = "proxy_settings")
public class ProxySettings {

    @Id
    @Column(name = "vhost_id")
    private Long vhostId;

    /**
     * Must refer to a vhost that already has an id, because that id becomes this row's key.
     */
    @MapsId
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Upstream the vhost proxies to. */
    @Column(nullable = false)
    private String upstream;

    @Column(name = "preserve_host", nullable = false)
    private boolean preserveHost = true;

    @Column(nullable = false)
    private boolean websocket = false;

    /**
     * Given in seconds; 60 is the starting value.
     */
    @Column(name = "read_timeout_s", nullable = false)
    private int readTimeoutSeconds = 60;
}
