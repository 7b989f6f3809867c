/*
 * JPA entity for one row of mail_archiv_sperre, a block tied to an archive entry only through the
 * numeric archivId rather than a mapped relation. Setting and lifting are stored as two who/when
 * pairs; the lifting pair is nullable and stays empty until it is filled in.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * Eine Sperre auf einem Archiv-Eintrag: Grund, optionaler Zeitraum und Adresse,
 * wer sie gesetzt und wer sie aufgehoben hat.
 */
@Setter
@Getter
@Entity
@Table(name = "mail_archiv_sperre")
public class MailArchivSperre {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    @Column(nullable = false, length = 1000)
    private String grund;

    /**
     * Both bounds are nullable, so either end of the period may be left open.
     */
    private LocalDate von;
    private LocalDate bis;

    @Column(length = 320)
    private String adresse;

    @Column(name = "gesetzt_von", nullable = false)
    private String gesetztVon;

    /**
     * Defaults to the moment the object is constructed, not the moment it is persisted.
     */
    @Column(name = "gesetzt_am", nullable = false)
    private Instant gesetztAm = Instant.now();

    @Column(name = "aufgehoben_von")
    private String aufgehobenVon;

    @Column(name = "aufgehoben_am")
    private Instant aufgehobenAm;
}
