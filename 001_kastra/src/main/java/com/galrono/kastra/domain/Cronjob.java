/*
 * Stores a scheduled command that always belongs to a subscription and is optionally narrowed to
 * one vhost. schedule and command are required free text, and new jobs start enabled with mail
 * mode "aus". lastRun and lastExitCode record the most recent execution.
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
 * Cronjob; {@code subscription_id} = Subscription-Scope, {@code vhost_id} = Site-Scope
 * (optional).
 */
@Entity
@Table(name = "cronjob")
public class Cronjob {

    /**
     * Database identity, null until flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter @Setter private Long id;

    /** Scope. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    @Getter @Setter private Subscription subscription;

    /** Nullable (Subscription-Scope). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    @Getter @Setter private Vhost vhost;

    /**
     * Stored verbatim; the entity neither parses nor validates the expression.
     */
    @Column(nullable = false)
    @Getter @Setter private String schedule;

    /**
     * Required command text, also stored without checks.
     */
    @Column(nullable = false)
    @Getter @Setter private String command;

    /**
     * Optional free text.
     */
    @Getter @Setter private String description;

    /**
     * True on new instances, so a job is active unless it is switched off.
     */
    @Column(nullable = false)
    @Getter @Setter private boolean enabled = true;

    /** Empfänger für Job-Ausgaben. */
    @Column(name = "mail_to")
    @Getter @Setter private String mailTo;

    /** Mail-Modus; Standard "aus". */
    @Column(name = "mail_mode", nullable = false)
    @Getter @Setter private String mailMode = "aus";

    /**
     * Null until a run is recorded.
     */
    @Column(name = "last_run")
    @Getter @Setter private Instant lastRun;

    /**
     * Boxed Integer so the column can hold NULL, for example before any run; an int would force 0.
     */
    @Column(name = "last_exit_code")
    @Getter @Setter private Integer lastExitCode;

    /**
     * Written by the database default, never by JPA.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    @Getter @Setter private Instant createdAt;
}
