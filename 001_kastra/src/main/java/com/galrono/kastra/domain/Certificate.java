/*
 * Persists one TLS certificate with its PEM material and issuance metadata, attached either to a
 * vhost or to a server through two optional lazy many-to-one links. The scope string names which
 * link applies, but the entity does not check that the matching association is the one set. New
 * instances default to vhost scope, letsencrypt source, no staging, no wildcard and an empty SAN
 * array. The private key passes through GeheimnisConverter on every read and write, while the
 * certificate and chain are plain text. lastAttempt and lastError record the outcome of the most
 * recent attempt.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

/**
 * TLS-Zertifikat.
 *
 * <p>Ein Zertifikat gehört zu einer Site ({@code vhost} gesetzt) oder zu einem
 * Server ({@code server} gesetzt) — {@link #scope} trennt. {@link #source} gibt
 * die Herkunft an. {@code private_key_pem} wird verschlüsselt gespeichert.
 */
@Entity
@Table(name = "certificate")
public class Certificate {

    /**
     * Database identity: the value stays null until the insert is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter @Setter private Long id;

    /** Site-Scope — gesetzt, wenn dieses Zert eine Site deckt. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    @Getter @Setter private Vhost vhost;

    /** Server-Scope — gesetzt, wenn das Zert zum Server gehört. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    @Getter @Setter private Server server;

    /** {@code vhost} | {@code server}. */
    @Column(nullable = false)
    @Getter @Setter private String scope = "vhost";

    /** Herkunft des Zertifikats; Standard {@code letsencrypt}. */
    @Column(nullable = false)
    @Getter @Setter private String source = "letsencrypt";

    /**
     * Primitive boolean, so it can never be null; it satisfies the non-null column even when no
     * caller sets it.
     */
    @Column(name = "use_staging", nullable = false)
    @Getter @Setter private boolean useStaging = false;

    /** {@code true} → Wildcard-Zertifikat. */
    @Column(nullable = false)
    @Getter @Setter private boolean wildcard = false;

    /**
     * Free-form provider name, nullable and without a default.
     */
    @Column(name = "dns_provider")
    @Getter @Setter private String dnsProvider;

    /** Domains, die das Zertifikat benennt (SAN-Liste). */
    @Column(columnDefinition = "text[]")
    @Getter @Setter private String[] sans = new String[0];

    /**
     * Leaf certificate in PEM form, stored unconverted, unlike privateKeyPem.
     */
    @Column(name = "certificate_pem")
    @Getter @Setter private String certificatePem;

    /** Privater Schlüssel, verschlüsselt gespeichert. */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "private_key_pem")
    @Getter @Setter private String privateKeyPem;

    /** Intermediate-Kette. */
    @Column(name = "chain_pem")
    @Getter @Setter private String chainPem;

    @Getter @Setter private String issuer;
    /**
     * Likewise mapped to a column named serial.
     */
    @Getter @Setter private String serial;
    /**
     * Start of the validity window; nullable until metadata is filled in.
     */
    @Column(name = "not_before")
    @Getter @Setter private Instant notBefore;
    /**
     * End of the validity window.
     */
    @Column(name = "not_after")
    @Getter @Setter private Instant notAfter;

    /** Letzter Versuch; {@code last_error} ist die letzte Meldung. */
    @Column(name = "last_attempt")
    @Getter @Setter private Instant lastAttempt;

    /**
     * Nothing in the entity clears this on a later successful attempt; callers must reset it
     * themselves.
     */
    @Column(name = "last_error")
    @Getter @Setter private String lastError;

    /**
     * Never written by JPA, so the database default supplies the value; a freshly persisted
     * instance keeps null here until it is reloaded.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    @Getter @Setter private Instant createdAt;
}
