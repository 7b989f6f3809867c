/*
 * Logs one applied wanderung for a server, given by plain id rather than an association, with
 * optional version and output.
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
@Table(name = "node_wanderung")
public class NodeWanderung {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    /**
     * Required, while version and output may stay null.
     */
    @Column(nullable = false)
    private String wanderung;

    @Column
    private String version;

    /**
     * Set when the object is created, not when the row is written.
     */
    @Column(name = "applied_at", nullable = false)
    private Instant appliedAt = Instant.now();

    @Column
    private String output;
}
