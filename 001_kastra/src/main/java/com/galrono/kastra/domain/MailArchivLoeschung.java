/*
 * JPA entity recording one deletion of archive entries: the archive id, how many rows, the first
 * and last time covered, a reason of up to 500 characters, and who or what triggered it.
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
 * Beleg über eine Löschung von Archiv-Einträgen: wie viele, aus welchem Zeitraum und mit
 * welcher Begründung.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_archiv_loeschung")
public class MailArchivLoeschung {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    /**
     * Set by Instant.now() when the object is constructed, not when it is inserted.
     */
    @Column(nullable = false)
    private Instant am = Instant.now();

    @Column(nullable = false)
    private long anzahl;

    /**
     * Both time bounds are nullable, so a record with anzahl 0 can leave them empty.
     */
    @Column(name = "erste_zeit")
    private Instant ersteZeit;

    @Column(name = "letzte_zeit")
    private Instant letzteZeit;

    @Column(nullable = false, length = 500)
    private String grund;

    @Column(nullable = false)
    private String ausgeloest;
}
