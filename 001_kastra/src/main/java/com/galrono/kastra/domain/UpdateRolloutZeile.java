/*
 * Maps one line of a rollout's protocol: the rollout, the node it came from (null for the panel
 * itself), its source, severity, text and time. Ids rise with insertion and order the lines.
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

/** Protokollzeile eines Rollouts. */
@Getter
@Setter
@Entity
@Table(name = "update_rollout_zeile")
public class UpdateRolloutZeile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "rollout_id", nullable = false)
    private Long rolloutId;

    /** Null, wenn die Zeile nicht von einem Node stammt. */
    @Column(name = "server_id")
    private Long serverId;

    private String quelle;

    @Column(nullable = false)
    private String schwere;

    @Column(nullable = false)
    private String text;

    @Column(nullable = false)
    private Instant zeit;
}
