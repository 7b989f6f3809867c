/*
 * Maps one backup run of a policy: the policy and, where known, the node it ran on as plain ids,
 * the agent command id that maps results and progress back to the run, its start time, and its
 * outcome: status, the snapshot with its file and byte counts, or the error. Older runs may have
 * no server id; their node is then the one of the policy's subscription. Only changed columns are
 * written, so a progress update does not overwrite the outcome.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.DynamicUpdate;

/** Ein Lauf einer Sicherungsregel. */
@Getter
@Setter
@Entity
@DynamicUpdate
@Table(name = "backup_run")
public class BackupRun {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "policy_id", nullable = false)
    private Long policyId;

    /** Node des Laufs; null bei älteren Läufen. */
    @Column(name = "server_id")
    private Long serverId;

    @Column(name = "command_id", unique = true)
    private UUID commandId;

    @Column(name = "started_at", nullable = false)
    private Instant startedAt = Instant.now();

    @Column(name = "finished_at")
    private Instant finishedAt;

    /** RUNNING, dann SUCCEEDED oder FAILED. */
    @Column(nullable = false)
    private String status = "RUNNING";

    /** Anteil in Prozent, wie der Agent ihn meldet. */
    @Column(nullable = false)
    private int progress;

    @Column(name = "snapshot_id")
    private String snapshotId;

    /** Dateien und Bytes im Snapshot, wie der Agent sie meldet. */
    @Column(nullable = false)
    private long files;

    @Column(nullable = false)
    private long bytes;

    private String error;
}
