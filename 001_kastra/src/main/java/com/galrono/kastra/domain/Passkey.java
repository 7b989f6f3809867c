/*
 * Maps one stored WebAuthn credential with its id, COSE public key, signature counter, transports,
 * backup and user-verification flags, and usage and revocation times, owned by a required, lazily
 * loaded user.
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

/** Ein registrierter WebAuthn-Passkey; mehrere pro User möglich. */
@Getter
@Setter
@Entity
@Table(name = "passkey")
public class Passkey {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id")
    private AppUser user;

    /**
     * Declared unique, so one credential id belongs to at most one row and one user.
     */
    @Column(name = "credential_id", nullable = false, unique = true)
    private byte[] credentialId;

    @Column(name = "public_key_cose", nullable = false)
    private byte[] publicKeyCose;

    /**
     * Starts at zero for a new credential.
     */
    @Column(name = "sign_count", nullable = false)
    private long signCount = 0;

    private String aaguid;

    @Column(nullable = false)
    private String name;

    /**
     * Defaults to an empty array rather than null, stored in a text array column.
     */
    @Column(columnDefinition = "text[]")
    private String[] transports = new String[0];

    @Column(name = "backup_eligible", nullable = false)
    private boolean backupEligible = false;

    @Column(name = "backup_state", nullable = false)
    private boolean backupState = false;

    @Column(name = "uv_initialized", nullable = false)
    private boolean uvInitialized = true;

    @Column(name = "attestation_format")
    private String attestationFormat;

    /**
     * Hibernate never writes this column, so the value comes from the database and stays null on a
     * new object until it is reloaded.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "last_used")
    private Instant lastUsed;

    @Column(name = "revoked_at")
    private Instant revokedAt;
}
