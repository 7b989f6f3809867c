/*
 * Maps one move of a subscription from its source node to a target node: status (RUNNING,
 * SUCCEEDED, FAILED) and phase, the job that carries it, the backup snapshot and the databases it
 * took along, whether the source copy has been cleaned up, an error text, who started it and when
 * it started and finished. A new move starts now.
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

/** Umzug einer Subscription auf einen anderen Node. */
@Getter
@Setter
@Entity
@Table(name = "subscription_move")
public class SubscriptionMove {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Quell-Node; null, wenn es ihn nicht mehr gibt. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "source_server_id")
    private Server sourceServer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "target_server_id")
    private Server targetServer;

    /** RUNNING, SUCCEEDED oder FAILED. */
    @Column(nullable = false)
    private String status = "RUNNING";

    private String phase;

    @Column(name = "job_id")
    private Long jobId;

    @Column(name = "snapshot_id")
    private String snapshotId;

    /** Namen der mitgenommenen Datenbanken. */
    @Column(columnDefinition = "text[]")
    private String[] databases = new String[0];

    /** Die Daten auf dem Quell-Node sind entfernt. */
    @Column(name = "source_cleaned", nullable = false)
    private boolean sourceCleaned = false;

    private String error;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "started_at", nullable = false)
    private Instant startedAt = Instant.now();

    @Column(name = "finished_at")
    private Instant finishedAt;
}
