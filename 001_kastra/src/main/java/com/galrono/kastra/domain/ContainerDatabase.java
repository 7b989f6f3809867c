/*
 * Joins one vhost to one DbInstance and one DbUser; all three are mandatory lazy many-to-one
 * links, so several rows may share the same database or user. service and envPrefix default to
 * empty strings so the non-null columns are satisfied when unset. vorlage takes one of the
 * constants below and defaults to standard.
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

import lombok.Getter;
import lombok.Setter;

/**
 * Verknüpfung einer Site mit einer Datenbank und einem DB-Nutzer.
 */
@Entity
@Table(name = "container_database")
public class ContainerDatabase {
    /**
     * Plain string values for vorlage; the column itself is not restricted to them by this class.
     */
    public static final String VORLAGE_STANDARD = "standard";
    public static final String VORLAGE_REDMINE = "redmine";
    public static final String VORLAGE_WORDPRESS = "wordpress";

    /**
     * Database identity, null until the insert is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter @Setter private Long id;

    /**
     * optional=false: a vhost must be set before persisting, or the insert fails.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    @Getter @Setter private Vhost vhost;

    /**
     * Required; the field is named database but maps to db_instance_id.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "db_instance_id")
    @Getter @Setter private DbInstance database;

    /**
     * Required DB user for this link.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "db_user_id")
    @Getter @Setter private DbUser dbUser;

    /**
     * Empty string rather than null keeps the non-null column valid when no service is given.
     */
    @Column(nullable = false)
    @Getter @Setter private String service = "";

    /** Env-Variablen-Prefix (z.B. "DB"). */
    @Column(name = "env_prefix", nullable = false)
    @Getter @Setter private String envPrefix = "";

    /**
     * Defaults to VORLAGE_STANDARD on new instances.
     */
    @Column(nullable = false)
    @Getter @Setter private String vorlage = VORLAGE_STANDARD;

    /**
     * Filled by the database default; JPA never inserts or updates it.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    @Getter @Setter private Instant createdAt;
}
