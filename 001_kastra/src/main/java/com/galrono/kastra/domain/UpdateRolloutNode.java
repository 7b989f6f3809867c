/*
 * Maps one step of a rollout: one node at its position in the order, with status, the agent
 * versions before and after, times, a message and the offset up to which the node's update log
 * has been read. Rollout and server are plain ids. A new step is PENDING.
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

/** Schritt eines Rollouts auf einem Node. */
@Getter
@Setter
@Entity
@Table(name = "update_rollout_node")
public class UpdateRolloutNode {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "rollout_id", nullable = false)
    private Long rolloutId;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    /** 0 … n-1 in Rollout-Reihenfolge. */
    @Column(nullable = false)
    private int position;

    /** PENDING, RUNNING, DONE, FAILED oder SKIPPED. */
    @Column(nullable = false)
    private String status = "PENDING";

    @Column(name = "version_before")
    private String versionBefore;

    @Column(name = "version_after")
    private String versionAfter;

    @Column(name = "started_at")
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;

    private String message;

    /** Bis wohin das Update-Protokoll des Nodes gelesen ist. */
    @Column(name = "log_offset", nullable = false)
    private long logOffset = 0L;
}
