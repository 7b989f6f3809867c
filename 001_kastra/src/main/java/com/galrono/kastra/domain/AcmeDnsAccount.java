/*
 * JPA entity for table acme_dns_account: one ACME-DNS delegation of a vhost. A client logs in with
 * the random UUID username and a password whose SHA-256 hex alone is stored, and may then set TXT
 * values under its random UUID subdomain of the ACME zone, optionally only from the networks in
 * allowFrom. The TXT values live in AcmeDnsTxt rows that point at this account.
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
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** ACME-DNS-Delegation einer Domain (acme-dns-kompatibles Konto). */
@Getter
@Setter
@Entity
@Table(name = "acme_dns_account")
public class AcmeDnsAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Die Domain, für deren {@code _acme-challenge} die Delegation gilt. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Bezeichnung, woran erkennbar ist, wofür die Delegation da ist. */
    @Column(nullable = false)
    private String label;

    /** Anmeldename des Clients (X-Api-User). */
    @Column(nullable = false, unique = true)
    private UUID username;

    /** Unterhalb der ACME-Zone: {@code <subdomain>.<zone>}. */
    @Column(nullable = false, unique = true)
    private UUID subdomain;

    /** Erlaubte Quellnetze (CIDR); leer = keine Beschränkung. */
    @Column(name = "allow_from", columnDefinition = "text[]", nullable = false)
    private String[] allowFrom = new String[0];

    /** SHA-256 (hex) des Passworts; der Klartext wird nie gespeichert. */
    @Column(name = "password_hash", nullable = false)
    private String passwordHash;

    @Column(nullable = false)
    private boolean disabled = false;

    /** Only the database fills this column, so a new, unread account shows null. */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /** Letzte Aktualisierung eines TXT-Werts; null = nie benutzt. */
    @Column(name = "last_used_at")
    private Instant lastUsedAt;
}
