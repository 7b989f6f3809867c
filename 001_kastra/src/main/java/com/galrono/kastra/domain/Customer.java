/*
 * Represents a customer inside one organization, which is required, optionally assigned to a
 * reseller AppUser. Contact fields are unvalidated free text, and created_at comes from the
 * database.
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

/**
 * Kunde einer Organisation; {@code reseller_user_id} ist die Reseller-Zugehörigkeit.
 */
@Entity
@Table(name = "customer")
public class Customer {

    /**
     * Database identity, null until the insert is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter @Setter private Long id;

    /** Tenant. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "organization_id")
    @Getter @Setter private Organization organization;

    /**
     * Required name; blank strings are not rejected here.
     */
    @Column(nullable = false)
    @Getter @Setter private String name;

    /** Reseller-Zugehörigkeit; optional. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "reseller_user_id")
    @Getter @Setter private AppUser resellerUser;

    @Getter @Setter private String email;
    @Getter @Setter private String company;
    @Getter @Setter private String note;

    /**
     * insertable and updatable are false, so the database default sets the value, and it stays
     * null in memory after persist until reload.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    @Getter @Setter private Instant createdAt;
}
