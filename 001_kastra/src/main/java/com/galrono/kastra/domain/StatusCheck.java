/*
 * Holds the latest result of one status probe, keyed by "KIND:serverId": whether it passed, its
 * latency and message, when it last ran and since when its current state (ok or failing) holds.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Letzter Stand einer Statusprüfung. */
@Getter
@Setter
@Entity
@Table(name = "status_check")
public class StatusCheck {

    /** Not generated; the caller builds it from kind and server id. */
    @Id
    @Column(name = "check_key")
    private String checkKey;

    @Column(nullable = false)
    private String kind;

    @Column(name = "server_id")
    private Long serverId;

    private String target;

    @Column(nullable = false)
    private boolean ok;

    /** Null, wenn keine Laufzeit gemessen wurde. */
    @Column(name = "latency_ms")
    private Integer latencyMs;

    private String message;

    @Column(name = "checked_at")
    private Instant checkedAt;

    /** Seit wann der aktuelle Zustand gilt. */
    private Instant since;
}
