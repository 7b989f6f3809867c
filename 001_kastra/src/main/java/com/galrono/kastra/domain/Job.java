/*
 * Maps one asynchronous job: its type and status (QUEUED, RUNNING, SUCCEEDED, FAILED), the
 * optional server, subscription and vhost it concerns, the agent command id, the correlation id of
 * the request that started it, JSON arguments and result, progress, warning count, the error
 * fields of a failure, and its creation, start and finish times.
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
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Auftrag, etwa ein Rollout auf einen Node. */
@Getter
@Setter
@Entity
@Table(name = "job")
public class Job {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String type;

    @Column(nullable = false)
    private String status = "QUEUED";

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Kennung des Agent-Befehls, unter der Rückmeldungen eintreffen. */
    @Column(name = "command_id")
    private String commandId;

    @Column(name = "correlation_id")
    private UUID correlationId;

    /** Held as a JSON string and written as jsonb, so any value must be valid JSON. */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private String args;

    /** Likewise JSON, e.g. {@code {"diff": "…"}}. */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private String result;

    @Column(nullable = false)
    private int progress = 0;

    @Column(nullable = false)
    private int warnungen = 0;

    private String message;

    @Column(name = "error_code")
    private String errorCode;

    @Column(name = "error_message")
    private String errorMessage;

    @Column(name = "error_hint")
    private String errorHint;

    @Column(name = "error_detail")
    private String errorDetail;

    /** Set when the object is built and never changed afterwards. */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();

    @Column(name = "started_at")
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;
}
