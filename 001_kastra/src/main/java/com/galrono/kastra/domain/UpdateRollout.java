/*
 * Maps one self-update rollout across the nodes: target version, who triggered it, the
 * interventions noted at its start (JSON list), its status and times and a closing message. A new
 * rollout is RUNNING and started now.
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

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Ein Rollout einer Fassung über die teilnehmenden Nodes. */
@Getter
@Setter
@Entity
@Table(name = "update_rollout")
public class UpdateRollout {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String version;

    @Column(name = "triggered_by")
    private String triggeredBy;

    /** Die beim Start genannten Eingriffe als JSON-Liste; null = keine. */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private String eingriffe;

    /** RUNNING, DONE, FAILED oder CANCELLED. */
    @Column(nullable = false)
    private String status = "RUNNING";

    @Column(name = "started_at", nullable = false)
    private Instant startedAt = Instant.now();

    @Column(name = "finished_at")
    private Instant finishedAt;

    private String message;
}
