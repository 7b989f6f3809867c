/*
 * Maps one panel account in table app_user: login name, optional password hash and TOTP secret,
 * the WebAuthn user handle, status and lockout counters, reseller limits, and the roles as a set
 * of strings in the side table app_user_role. The roles are fetched eagerly because filters and
 * the terminal read them outside any open persistence context. Organization and customer load
 * lazily.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/** Benutzerkonto des Panels mit Rollen (ADMIN, RESELLER, …) und Anmeldedaten. */
@Getter
@Setter
@Entity
@Table(name = "app_user")
public class AppUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "organization_id")
    private Organization organization;

    /** Eigener Kunde; null bei Administratoren und Resellern. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Column(nullable = false, unique = true)
    private String username;

    @Column(name = "display_name")
    private String displayName;

    private String email;

    /** Null, solange kein Passwort gesetzt ist. */
    @Column(name = "password_hash")
    private String passwordHash;

    @Column(name = "password_login_enabled", nullable = false)
    private boolean passwordLoginEnabled = true;

    @Column(name = "totp_secret")
    private String totpSecret;

    @Column(name = "totp_confirmed", nullable = false)
    private boolean totpConfirmed = false;

    /** Zuletzt verbrauchter TOTP-Zeitschritt; null, solange keiner verbraucht ist. */
    @Column(name = "totp_last_step")
    private Long totpLastStep;

    /** WebAuthn user handle, random bytes fixed at creation. */
    @Column(name = "user_handle", unique = true)
    private byte[] userHandle;

    /**
     * Eager and pre-initialised with a mutable set, so callers can add to it on a new account and
     * read it on a detached one.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "app_user_role", joinColumns = @JoinColumn(name = "user_id"))
    @Column(name = "role", nullable = false)
    private Set<String> roles = new HashSet<>();

    /** {@code ACTIVE} oder {@code DISABLED}. */
    @Column(nullable = false)
    private String status = "ACTIVE";

    @Column(name = "failed_logins", nullable = false)
    private int failedLogins = 0;

    @Column(name = "locked_until")
    private Instant lockedUntil;

    @Column(name = "last_login")
    private Instant lastLogin;

    /** Sitzungen, die nicht nach diesem Zeitpunkt ausgestellt wurden, gelten nicht mehr. */
    @Column(name = "sessions_valid_after")
    private Instant sessionsValidAfter;

    /** Reseller-Grenze für Subscriptions; 0 = keine Grenze. */
    @Column(name = "max_subscriptions", nullable = false)
    private int maxSubscriptions = 0;

    /** Reseller-Grenze für belegten Speicher in Bytes; 0 = keine Grenze. */
    @Column(name = "max_disk_bytes", nullable = false)
    private long maxDiskBytes = 0L;

    /** Set when the object is built and never changed afterwards. */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();

    /** true, wenn das Konto die Rolle ADMIN trägt. */
    @Transient
    public boolean isAdmin() {
        return roles != null && roles.contains("ADMIN");
    }
}
