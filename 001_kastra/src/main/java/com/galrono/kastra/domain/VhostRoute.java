/*
 * JPA entity for table vhost_route holding one path route. It refers to its Vhost only by the raw
 * vhostId column rather than a relationship, so it is outside Vhost's cascades and has to be saved
 * and deleted on its own.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Eine Pfad-Route eines Vhosts: leitet einen URL-Prefix auf einen Container, Node oder einen
 * Upstream weiter.
 */
@Entity
@Table(name = "vhost_route")
@Getter
@Setter
public class VhostRoute {

    /**
     * The intended values of targetKind; the column is a plain string, so nothing here rejects any
     * other value.
     */
    public static final String ZIEL_CONTAINER = "container";
    public static final String ZIEL_UPSTREAM = "upstream";
    public static final String ZIEL_NODE = "node";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vhost_id", nullable = false)
    private Long vhostId;

    /** URL-Prefix; Standard {@code /}. */
    @Column(name = "context", nullable = false)
    private String context = "/";

    /**
     * New routes default to ZIEL_CONTAINER.
     */
    @Column(name = "target_kind", nullable = false)
    private String targetKind = ZIEL_CONTAINER;

    /**
     * port and upstream are both nullable, and nothing in this entity ties either one to the
     * chosen targetKind.
     */
    @Column(name = "port")
    private Integer port;

    @Column(name = "upstream")
    private String upstream;

    /** Prefix vor der Weitergabe entfernen. */
    @Column(name = "strip_prefix", nullable = false)
    private boolean stripPrefix = false;

    /** WebSocket-Verbindungen weiterreichen. */
    @Column(name = "websocket", nullable = false)
    private boolean websocket = false;

    /**
     * Primitive and non-nullable, with 60 for new routes.
     */
    @Column(name = "read_timeout_seconds", nullable = false)
    private int readTimeoutSeconds = 60;
}
