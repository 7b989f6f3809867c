/*
 * Tracks one domain move in domain_move. The vhost, the source and target subscriptions and
 * servers, and the job are kept as bare ids without JPA relations. status and phase are free
 * strings that start as RUNNING and PREFLIGHT. The remaining fields carry snapshot and repository
 * data, flags and an error text.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Ein Domain-Umzug zwischen Abos bzw. Servern; Status und Phase werden als Strings gefuehrt. */
@Getter
@Setter
@Entity
@Table(name = "domain_move")
public class DomainMove {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vhost_id")
    private Long vhostId;

    @Column(nullable = false)
    private String hostname;

    // Quelle und Ziel als Abo-IDs
    @Column(name = "source_subscription_id")
    private Long sourceSubscriptionId;
    @Column(name = "target_subscription_id")
    private Long targetSubscriptionId;

    // Quelle und Ziel als Server-IDs
    @Column(name = "source_server_id")
    private Long sourceServerId;
    @Column(name = "target_server_id")
    private Long targetServerId;

    /**
     * No check limits status or phase to known values; any string is stored as given.
     */
    @Column(nullable = false)
    private String status = "RUNNING";

    @Column(nullable = false)
    private String phase = "PREFLIGHT";

    @Column(name = "job_id")
    private Long jobId;

    @Column(name = "snapshot_id")
    private String snapshotId;

    private String repository;
    @Column(name = "repository_password")
    private String repositoryPassword;

    /**
     * The column may not be null, and a new move starts with the literal text {}.
     */
    @Column(nullable = false, columnDefinition = "text")
    private String gruppe = "{}";

    @Column(nullable = false)
    private boolean wildfly = false;

    @Column(nullable = false)
    private boolean herausloesen = false;

    @Column(name = "source_cleaned", nullable = false)
    private boolean sourceCleaned = false;

    private String error;

    /** Wer den Umzug angestossen hat. */
    @Column(name = "created_by")
    private Long createdBy;

    /**
     * Set by the database on insert and never written by JPA, while finishedAt is a normal column
     * that the code must set.
     */
    @Column(name = "started_at", insertable = false, updatable = false)
    private Instant startedAt;
    @Column(name = "finished_at")
    private Instant finishedAt;
}
