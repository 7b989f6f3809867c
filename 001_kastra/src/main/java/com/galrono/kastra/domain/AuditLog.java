/*
 * Maps one audit entry: who (user id and name) did what (action) to which target, with result,
 * free-text detail, an optional before/after diff, the client address as text and the request's
 * correlation id. The timestamp ts is set by the database on insert and never written by JPA.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Eintrag im Auditlog. */
@Getter
@Setter
@Entity
@Table(name = "audit_log")
public class AuditLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Filled by the database default; a freshly saved entry keeps null here until it is read
     * back.
     */
    @Column(insertable = false, updatable = false)
    private Instant ts;

    /** Null bei Systemaktionen ohne angemeldeten Benutzer. */
    @Column(name = "user_id")
    private Long userId;

    private String username;

    @Column(nullable = false)
    private String action;

    @Column(name = "target_type")
    private String targetType;

    @Column(name = "target_id")
    private String targetId;

    @Column(nullable = false)
    private String result;

    private String detail;

    private String diff;

    /** Client-Adresse als Text, nicht als inet. */
    @Column(name = "source_ip")
    private String sourceIp;

    @Column(name = "correlation_id")
    private UUID correlationId;
}
