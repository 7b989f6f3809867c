/*
 * JPA entity for table git_account: a connected account at a Git provider, either of one
 * subscription or installation-wide (subscription null). The access token and the refresh token
 * are stored as ciphertext that GitAccounts encrypts and decrypts through Secrets itself, so they
 * pass through here unconverted. lastCheck and lastError record the most recent token check.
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

/** Verbundenes Konto bei einem Git-Anbieter. */
@Getter
@Setter
@Entity
@Table(name = "git_account")
public class GitAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Das Abo des Kontos; null = installationsweit. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Loaded lazily; GitAnbieterVerzeichnis.anbieter unproxies it. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "anbieter_id")
    private GitAnbieter anbieter;

    /** Typ des Anbieters beim Verbinden ({@code github} | {@code forgejo}). */
    @Column(nullable = false)
    private String provider;

    /** {@code oauth} | {@code token}. */
    @Column(nullable = false)
    private String art;

    @Column(nullable = false)
    private String login;

    @Column(name = "display_name")
    private String displayName;

    /** Zugriffstoken, mit Secrets verschlüsselt. */
    @Column(name = "token_cipher", nullable = false)
    private String tokenCipher;

    /** null = läuft nicht ab. */
    @Column(name = "token_expires_at")
    private Instant tokenExpiresAt;

    /** Erneuerungstoken, mit Secrets verschlüsselt; null = nicht erneuerbar. */
    @Column(name = "refresh_token_cipher")
    private String refreshTokenCipher;

    @Column(name = "refresh_expires_at")
    private Instant refreshExpiresAt;

    @Column(name = "token_scopes")
    private String tokenScopes;

    /** Wer das Konto verbunden hat; null = System. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "connected_by")
    private AppUser connectedBy;

    /** Set when the object is built; reconnecting an existing account keeps the stored value. */
    @Column(name = "connected_at", nullable = false)
    private Instant connectedAt = Instant.now();

    @Column(name = "last_check")
    private Instant lastCheck;

    @Column(name = "last_error")
    private String lastError;
}
