/*
 * JPA entity for table ftp_user: one FTP login of a subscription. Without a vhost the access
 * starts at the subscription root ("local@sub-<id>"); with one it belongs to that domain
 * ("local@<hostname>") and homeSubpath begins with the domain's directory. Login names are unique
 * across all subscriptions. Only the password hash is stored.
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

/** FTP-Zugang eines Abos, optional an eine Domain gebunden. */
@Getter
@Setter
@Entity
@Table(name = "ftp_user")
public class FtpUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Domain des Zugangs; null = Zugang zum ganzen Abo. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Vollständiger Loginname, global eindeutig. */
    @Column(nullable = false, unique = true)
    private String username;

    /** Hash nach {@code FtpPassword.hash}. */
    @Column(name = "password_hash", nullable = false)
    private String passwordHash;

    /** Startverzeichnis relativ zum Abo; leer = Wurzel des Abos. */
    @Column(name = "home_subpath", nullable = false)
    private String homeSubpath = "";

    @Column(nullable = false)
    private boolean enabled = true;

    /** Only the database fills this column, so a new, unread access shows null. */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
