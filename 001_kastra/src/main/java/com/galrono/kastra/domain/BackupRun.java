/*
 * Maps one backup run of a policy: the policy and, where known, the node it ran on as plain ids,
 * the agent command id that maps results back to the run, and its start time. Older runs may have
 * no server id; their node is then the one of the policy's subscription.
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

/** Ein Lauf einer Sicherungsregel. */
@Getter
@Setter
@Entity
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
}
