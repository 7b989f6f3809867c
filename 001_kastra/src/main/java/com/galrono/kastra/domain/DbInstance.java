/*
 * Maps one database instance to the db_instance table. Every row must point at a Subscription and
 * may point at a Server. It owns its DbUser logins through cascading, while its links to Vhost
 * rows live in the vhost_database join table. Engine, charset, collation and access fields start
 * with fixed values, so a new instance is complete before anything is set.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Eine Datenbank-Instanz; gehoert einem Abo und liegt optional auf einem Server. */
@Getter @Setter
@Entity
@Table(name = "db_instance")
public class DbInstance {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(nullable = false, unique = true)
    private String name;

    @Column(nullable = false)
    private String engine = "mariadb";

    @Column(nullable = false)
    private String charset = "utf8mb4";

    @Column(name = "db_collation", nullable = false)
    private String collation = "utf8mb4_unicode_ci";

    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes = 0;

    @Column(name = "access_mode", nullable = false)
    private String accessMode = "localhost";

    @Column(name = "allowed_sources", columnDefinition = "text[]", nullable = false)
    private String[] allowedSources = new String[0];

    @Column(name = "container_access", nullable = false)
    private boolean containerAccess = false;

    /**
     * DbUser.dbInstance owns this link, so a login added here must also have that field set.
     * Removing a login from the list deletes its row, and saving or deleting the instance does the
     * same to all its logins.
     */
    @OneToMany(mappedBy = "dbInstance", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DbUser> users = new ArrayList<>();

    /**
     * This side owns vhost_database, so adding or removing a Vhost here writes or deletes the join
     * row.
     */
    @ManyToMany
    @JoinTable(name = "vhost_database", joinColumns = @JoinColumn(name = "db_instance_id"), inverseJoinColumns = @JoinColumn(name = "vhost_id"))
    private List<Vhost> vhosts = new ArrayList<>();

    /**
     * Filled by the database and never written by JPA, so it stays null on a new object until the
     * row is read again.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
