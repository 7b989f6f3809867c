/*
 * Records one deployment run for a vhost, referenced by plain id rather than an association, with
 * start and finish times, status text and captured output or error.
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

@Getter
@Setter
@Entity
@Table(name = "node_deploy")
public class NodeDeploy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vhost_id", nullable = false)
    private Long vhostId;

    @Column(name = "started_at", nullable = false)
    private Instant startedAt = Instant.now();

    @Column(name = "finished_at")
    private Instant finishedAt;

    /**
     * New runs start as RUNNING, and finishedAt stays null until something sets it.
     */
    @Column(nullable = false)
    private String status = "RUNNING";

    private String output;
    private String error;

    @Column(name = "created_by")
    private Long createdBy;
}
