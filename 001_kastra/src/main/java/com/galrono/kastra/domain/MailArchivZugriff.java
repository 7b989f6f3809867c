/*
 * JPA entity for one row of the archive access log, tied to the archive entry only by its numeric
 * id.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * Ein Eintrag im Zugriffsprotokoll des Archivs: Zeit, Benutzer, Art und Detail.
 */
@Setter
@Getter
@Entity
@Table(name = "mail_archiv_zugriff")
public class MailArchivZugriff {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    /**
     * This column is nullable while username is required, so a row can name a user without a user
     * id.
     */
    @Column(name = "user_id")
    private Long userId;

    @Column(nullable = false)
    private String username;

    @Column(nullable = false)
    private Instant am = Instant.now();

    @Column(nullable = false, length = 16)
    private String art;

    /**
     * Defaults to an empty string, so the non-null column still holds a value when no detail is
     * given.
     */
    @Column(nullable = false, length = 2000)
    private String detail = "";
}
