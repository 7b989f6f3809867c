/*
 * Tracks a single restore test from start to finish. The status starts as "RUNNING", and the start
 * time is taken when the object is built. The counts restored so far can then be compared with the
 * expected file and byte totals. Subscription, server and snapshot are optional.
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
 * Result of one restore test run, with restored and expected file and byte counts.
 */
@Getter @Setter
@Entity
@Table(name = "restore_test")
public class RestoreTest {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Optional, as is server below; either can be null when a test is not tied to one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(name = "snapshot_id")
    private String snapshotId;

    /**
     * Set when the Java object is constructed, not when it is persisted.
     */
    @Column(name = "started_at", nullable = false)
    private Instant startedAt = Instant.now();

    @Column(name = "finished_at")
    private Instant finishedAt;

    /**
     * Stored as free text; no other status value appears here.
     */
    @Column(nullable = false)
    private String status = "RUNNING";

    /**
     * This and bytes below count what was restored; compare them with expectedFiles and
     * expectedBytes.
     */
    @Column(nullable = false)
    private long files;

    @Column(nullable = false)
    private long bytes;

    /** Expected number of files. */
    @Column(name = "expected_files", nullable = false)
    private long expectedFiles;

    @Column(name = "expected_bytes", nullable = false)
    private long expectedBytes;

    /**
     * A double, so fractions of a second are kept.
     */
    @Column(name = "duration_seconds", nullable = false)
    private double durationSeconds;

    @Column(name = "triggered_by", nullable = false)
    private String triggeredBy = "system";

    /**
     * Has no annotation, so it maps to a nullable column with the default name.
     */
    private String error;
}
