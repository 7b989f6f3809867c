/*
 * JPA entity logging one check of an archive, from start to end. It stores the result constant,
 * counts of rows, messages and deleted entries, findings as JSON text, and the trigger.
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
 * Protokoll einer Prüfung eines {@link MailArchiv}.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_archiv_pruefung")
public class MailArchivPruefung {

    /**
     * Stored in the 16-character ergebnis column; the longest value, "abweichung", has 10
     * characters.
     */
    public static final String OK = "ok";
    public static final String ABWEICHUNG = "abweichung";
    public static final String FEHLER = "fehler";

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    @Column(name = "gestartet_am", nullable = false)
    private Instant gestartetAm;

    /**
     * Nullable, so a check without an end time can be saved while it is still running.
     */
    @Column(name = "beendet_am")
    private Instant beendetAm;

    /** ok, abweichung oder fehler. */
    @Column(nullable = false, length = 16)
    private String ergebnis;

    @Column(nullable = false)
    private long zeilen;

    @Column(nullable = false)
    private long nachrichten;

    @Column(nullable = false)
    private long geloescht;

    /** Befunde als JSON-Array. */
    @Column(nullable = false)
    private String befunde = "[]";

    /**
     * Defaults to "zeitplan" unless another trigger is set.
     */
    @Column(nullable = false, length = 100)
    private String ausgeloest = "zeitplan";
}
