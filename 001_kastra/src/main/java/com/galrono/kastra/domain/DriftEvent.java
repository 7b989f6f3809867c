/*
 * Maps one drift finding of a node: a managed file that was missing, unmanaged or changed, with
 * its diff and whether the rollout already restored it. Rows are normally written in bulk through
 * JDBC; detected_at comes from the database default.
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

/** Abweichung einer verwalteten Datei vom Soll-Zustand. */
@Getter
@Setter
@Entity
@Table(name = "drift_event")
public class DriftEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    @Column(nullable = false)
    private String path;

    /** Die Datei fehlt auf dem Node. */
    @Column(nullable = false)
    private boolean missing;

    /** Die Datei liegt dort, wird aber nicht verwaltet. */
    @Column(nullable = false)
    private boolean unmanaged;

    private String diff;

    /** Der Rollout hat die Datei bereits zurückgeholt. */
    @Column(nullable = false)
    private boolean corrected;

    /** Filled by the database default on insert; never written by JPA. */
    @Column(name = "detected_at", insertable = false, updatable = false)
    private Instant detectedAt;
}
