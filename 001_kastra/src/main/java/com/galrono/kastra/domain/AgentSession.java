/*
 * Records which control-plane instance currently holds the agent stream of a node, keyed by the
 * server id, with that instance's base URL for forwarding, the time it took the node over and the
 * time the entry was last refreshed.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Belegung eines Nodes durch eine Control-Plane-Instanz. */
@Getter
@Setter
@Entity
@Table(name = "agent_session")
public class AgentSession {

    /** Not generated: the server id itself is the key, so each node has at most one row. */
    @Id
    @Column(name = "server_id")
    private Long serverId;

    @Column(name = "instance_id", nullable = false)
    private String instanceId;

    /** Adresse der haltenden Instanz; leer, wenn sie keine hat. */
    @Column(name = "base_url")
    private String baseUrl;

    /** Seit wann diese Instanz den Node hält. */
    private Instant since;

    @Column(name = "last_seen_at", nullable = false)
    private Instant lastSeenAt;
}
