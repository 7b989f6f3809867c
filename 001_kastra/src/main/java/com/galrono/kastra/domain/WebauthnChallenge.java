/*
 * JPA entity for table webauthn_challenge storing one challenge under a unique handle, with its
 * raw bytes, a purpose string and an expiry. user is optional, so a row can exist without an
 * AppUser.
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

/** Serverseitig gespeicherte WebAuthn-Challenge. */
@Entity
@Table(name = "webauthn_challenge")
@Getter
@Setter
public class WebauthnChallenge {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so inserting a second challenge with the same handle fails in the database.
     */
    @Column(nullable = false, unique = true)
    private String handle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private AppUser user;

    /**
     * Raw bytes, required on insert.
     */
    @Column(nullable = false)
    private byte[] challenge;

    @Column(nullable = false)
    private String purpose;

    /**
     * Never written by JPA; its value is only visible after the row is read back.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /**
     * Not nullable and without a default, so it must be set before persisting.
     */
    @Column(name = "expires_at", nullable = false)
    private Instant expiresAt;
}
