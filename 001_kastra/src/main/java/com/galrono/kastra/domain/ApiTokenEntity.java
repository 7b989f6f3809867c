/*
 * Maps one personal API token in table api_token. Only the SHA-256 hex of the full token is
 * stored, plus a short prefix for lists; expiry, last use and revocation are timestamps, and the
 * owning user is required and loaded lazily.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Persönliches API-Zugangstoken eines Benutzers. */
@Getter
@Setter
@Entity
@Table(name = "api_token")
public class ApiTokenEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id")
    private AppUser user;

    @Column(nullable = false)
    private String name;

    /** Die ersten Zeichen des Tokens, zum Wiedererkennen in Listen. */
    @Column(nullable = false)
    private String prefix;

    /** SHA-256 hex of the whole token; unique, so a lookup finds at most one row. */
    @Column(name = "token_hash", nullable = false, unique = true)
    private String tokenHash;

    @Column(name = "expires_at")
    private Instant expiresAt;

    @Column(name = "last_used")
    private Instant lastUsed;

    @Column(name = "revoked_at")
    private Instant revokedAt;

    /** Set when the object is built and never changed afterwards. */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();
}
