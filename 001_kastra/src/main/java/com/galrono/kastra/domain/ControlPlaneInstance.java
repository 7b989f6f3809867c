/*
 * Records one row per control-plane instance, under a caller-assigned string id, with start time,
 * latest heartbeat time and a leader flag.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * Peer-Registry der Control-Plane-Instanzen; {@code leader} markiert den
 * aktuellen Leader.
 */
@Entity
@Table(name = "control_plane_instance")
public class ControlPlaneInstance {

    /**
     * Not generated; the caller assigns it before persisting.
     */
    @Id
    @Getter @Setter private String id;

    @Column(nullable = false)
    @Getter @Setter private String hostname;

    @Getter @Setter private String version;

    /**
     * Defaults to construction time; a loaded row gets the stored value.
     */
    @Column(name = "started_at", nullable = false)
    @Getter @Setter private Instant startedAt = Instant.now();

    /**
     * Also set at construction; nothing in this class refreshes it.
     */
    @Column(name = "last_seen_at", nullable = false)
    @Getter @Setter private Instant lastSeenAt = Instant.now();

    /**
     * Primitive, so false by default.
     */
    @Column(nullable = false)
    @Getter @Setter private boolean leader;

    /**
     * Nullable; its consistency with leader is not enforced here.
     */
    @Column(name = "leader_since")
    @Getter @Setter private Instant leaderSince;
}
