/*
 * JPA entity for table firewall_ban_log: one ban of a source address on a node, kept so that
 * repeated bans of the same address can be counted. The node is held as a plain id rather than a
 * relation, as the repository's JPQL compares serverId directly; the log cleanup deletes rows by
 * server_id and banned_at.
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

/** Eintrag im Sperr-Protokoll eines Nodes. */
@Getter
@Setter
@Entity
@Table(name = "firewall_ban_log")
public class FirewallBanLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    /** Gesperrte Quelladresse. */
    @Column(nullable = false)
    private String address;

    @Column(name = "banned_at", nullable = false)
    private Instant bannedAt = Instant.now();

    private String source;

    private String reason;

    /** Die Logzeile, die zur Sperre führte. */
    private String line;
}
