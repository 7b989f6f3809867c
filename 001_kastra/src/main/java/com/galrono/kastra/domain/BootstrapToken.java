/*
 * Maps one node enrollment token. Only its SHA-256 hex is stored. A non-blank hostname binds the
 * token to that node name; the roles are handed to the server it enrolls. usedAt and serverId are
 * filled once the token has been consumed.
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

/** Enrollment-Token für einen neuen Node. */
@Getter
@Setter
@Entity
@Table(name = "bootstrap_token")
public class BootstrapToken {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "token_hash", nullable = false, unique = true)
    private String tokenHash;

    /** Gebundener Rechnername; leer oder null = an keinen Namen gebunden. */
    private String hostname;

    /** Rollen, die der angemeldete Node erhält. */
    @Column(columnDefinition = "text[]", nullable = false)
    private String[] roles = new String[0];

    @Column(name = "expires_at", nullable = false)
    private Instant expiresAt;

    @Column(name = "used_at")
    private Instant usedAt;

    /** Der Node, der das Token verbraucht hat. */
    @Column(name = "server_id")
    private Long serverId;
}
