/*
 * JPA entity for one spam rating of a mail on a server, with the optional mail domain held as a
 * bare id rather than a relation. The outcome goes into aktion, a column that accepts any text of
 * up to 12 characters; the four constants are the values listed for it.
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
 * Eine Spam-Bewertung einer Mail: Kennung, Adresse, Richtung, Punkte und Aktion.
 */
@Entity
@Table(name = "mail_bewertung")
@Getter
@Setter
public class MailBewertung {

    public static final String SAUBER = "sauber";
    public static final String VERTAGT = "vertagt";
    public static final String SPAM = "spam";
    public static final String ABGELEHNT = "abgelehnt";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    @Column(name = "mail_domain_id")
    private Long mailDomainId;

    /**
     * Required but without a default, so the caller has to set it before saving.
     */
    @Column(nullable = false)
    private Instant zeit;

    @Column(nullable = false, length = 32)
    private String kennung;

    @Column(nullable = false, length = 320)
    private String adresse;

    @Column(nullable = false, length = 8)
    private String richtung;

    /**
     * A primitive double, so an unset rating is stored as 0.0 rather than null.
     */
    @Column(nullable = false)
    private double punkte;

    /** {@value #SAUBER} / {@value #VERTAGT} / {@value #SPAM} / {@value #ABGELEHNT}. */
    @Column(nullable = false, length = 12)
    private String aktion;
}
