/*
 * Records one reserved port on a server. Each record names what claimed the port and, if the
 * reservation belongs to a single vhost, which one.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A TCP port reserved by the panel on a given Server, optionally tied to a Vhost.
 */
@Getter @Setter
@Entity
@Table(name = "port_allocation")
public class PortAllocation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required; every reservation belongs to exactly one server.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id")
    private Server server;

    /**
     * A primitive int, so it is 0 if never set; this class checks neither its range nor its
     * uniqueness per server.
     */
    @Column(nullable = false)
    private int port;

    /** Optional; set for vhost-scoped reservations. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Label identifying who claimed the port. */
    @Column(nullable = false)
    private String purpose;
}
