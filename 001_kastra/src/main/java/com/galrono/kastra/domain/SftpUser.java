/*
 * JPA entity for table sftp_user: one chrooted SFTP login of a subscription, with an optional
 * password hash and any number of SSH public keys. The keys are the inverse side of
 * SftpKey.sftpUser and cascade from here, so saving or deleting the user saves or deletes them.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** SFTP-Benutzer eines Abos. */
@Getter
@Setter
@Entity
@Table(name = "sftp_user")
public class SftpUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(nullable = false, unique = true)
    private String username;

    /** Unterverzeichnis im Abo; leer = Wurzel. */
    @Column(name = "home_subpath", nullable = false)
    private String homeSubpath = "";

    /** SHA-512-crypt des Passworts; null = nur Schlüssel-Anmeldung. */
    @Column(name = "password_hash")
    private String passwordHash;

    @Column(nullable = false)
    private boolean enabled = true;

    /** Only the database fills this column, so a new, unread user shows null. */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /** Each key needs its sftpUser set too, because that side owns the foreign key. */
    @OneToMany(mappedBy = "sftpUser", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SftpKey> keys = new ArrayList<>();
}
