/*
 * JPA entity recording the outcome of one mail delivery on a server without the message body, with
 * the mail domain kept as an optional bare id. Most text columns default to an empty string so
 * their non-null constraints hold when a value is unknown. richtung, status and both times have no
 * default and must be set before saving.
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
 * Das Ergebnis einer Mail-Sendung: Kennung, Adressen, Status, Versuche und Grund,
 * ohne Nachrichtentext.
 */
@Entity
@Table(name = "mail_sendung")
@Getter
@Setter
public class MailSendung {

    public static final String ZUGESTELLT = "zugestellt";
    public static final String ZURUECKGESTELLT = "zurueckgestellt";
    public static final String UNZUSTELLBAR = "unzustellbar";
    public static final String ABGEWIESEN = "abgewiesen";
    /**
     * Holds the same text as MailBewertung.SPAM, but the two constants are declared separately.
     */
    public static final String SPAM = "spam";
    public static final String GELOESCHT = "geloescht";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    @Column(name = "mail_domain_id")
    private Long mailDomainId;

    @Column(nullable = false, length = 32)
    private String kennung = "";

    @Column(nullable = false, length = 8)
    private String richtung;

    @Column(nullable = false, length = 320)
    private String adresse = "";

    @Column(nullable = false, length = 320)
    private String gegenstelle = "";

    /** {@value #ZUGESTELLT} / {@value #ZURUECKGESTELLT} / {@value #UNZUSTELLBAR} / {@value #ABGEWIESEN} / {@value #SPAM} / {@value #GELOESCHT}. */
    @Column(nullable = false, length = 16)
    private String status;

    /**
     * A primitive int, so a new record counts zero attempts until it is set.
     */
    @Column(nullable = false)
    private int versuche;

    @Column(nullable = false, length = 16)
    private String dsn = "";

    @Column(nullable = false, length = 1000)
    private String grund = "";

    @Column(name = "erste_zeit", nullable = false)
    private Instant ersteZeit;

    @Column(name = "letzte_zeit", nullable = false)
    private Instant letzteZeit;
}
