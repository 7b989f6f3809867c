/*
 * Maps one database login to db_user. Each row must belong to a DbInstance, and this side owns
 * that link, so setting dbInstance is what stores it.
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

/** DB-Login einer DbInstance (mehrere Logins pro DB). */
@Getter @Setter
@Entity
@Table(name = "db_user")
public class DbUser {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "db_instance_id")
    private DbInstance dbInstance;

    @Column(nullable = false)
    private String username;

    @Column(name = "password_hash")
    private String passwordHash;

    /**
     * Both arrays start with one entry on new objects, but their columns allow null, so a null
     * assigned here is stored as null.
     */
    @Column(name = "allowed_hosts", columnDefinition = "text[]")
    private String[] allowedHosts = {"localhost"};

    @Column(columnDefinition = "text[]")
    private String[] grants = {"ALL"};

    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
