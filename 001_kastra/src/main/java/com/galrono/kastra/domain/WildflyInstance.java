/*
 * Maps a row of wildfly_instance: one WildFly installation of a server with its ports, heap, admin
 * user, desired run state and last reported status. Its server_id column is declared unique, so
 * despite the many-to-one mapping each server has at most one row.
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

import java.time.Instant;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * WildFly-Instanz eines Servers; je Server gibt es höchstens eine.
 */
@Entity
@Table(name = "wildfly_instance")
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class WildflyInstance {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id", nullable = false, unique = true)
    Server server;

    @Column(nullable = false)
    String version;

    /**
     * The ports are primitive ints, so an instance saved without setting a port stores 0, not
     * null.
     */
    @Column(name = "http_port", nullable = false)
    int httpPort;

    @Column(name = "https_port", nullable = false)
    int httpsPort;

    @Column(name = "management_port", nullable = false)
    int managementPort;

    String heap;

    @Column(name = "admin_user")
    String adminUser;

    /** Soll diese Instanz laufen? Standardmäßig ja. */
    @Column(name = "laufen_soll", nullable = false)
    boolean laufenSoll = true;

    /** Zuletzt gemeldeter Zustand als Text. */
    @Column(name = "last_status", columnDefinition = "text")
    String lastStatus;

    @Column(name = "last_status_at")
    Instant lastStatusAt;

    /**
     * JPA never writes this column, so the value must come from the database and appears on the
     * entity only once the row is read back.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    Instant createdAt;
}
