/*
 * JPA entity for one archived mail row in mail_archiv_eintrag. It refers to its archive by the
 * plain column archivId, not by an association, so loading an entry never loads a MailArchiv. The
 * hash-width columns sha256 and kette, the required aufbewahrenBis, and geloeschtAm mark what is
 * stored, how long to keep it, and when it was removed.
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
 * Ein abgelegter Mail-Eintrag eines {@link MailArchiv}.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_archiv_eintrag")
public class MailArchivEintrag {

    /** Werte für die Richtung. */
    public static final String EINGANG = "eingang";
    /**
     * The richtung column is 8 characters wide, which fits all three values ("eingang" and
     * "ausgang" have 7).
     */
    public static final String AUSGANG = "ausgang";
    public static final String INTERN = "intern";

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A bare id rather than a relation, so the archive is never fetched with the entry and no
     * foreign-key mapping is checked by JPA.
     */
    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    @Column(nullable = false)
    private long nr;

    @Column(nullable = false)
    private Instant zeit;

    @Column(nullable = false, length = 10)
    private String tag;

    /**
     * 64 characters is exactly a SHA-256 digest written as hexadecimal (32 bytes, two characters
     * each).
     */
    @Column(nullable = false, length = 64)
    private String sha256;

    @Column(nullable = false, length = 64)
    private String kette;

    @Column(nullable = false)
    private long groesse;

    @Column(nullable = false, length = 8)
    private String richtung;

    @Column(nullable = false, length = 32)
    private String kennung = "";

    /**
     * Defaults to "kopfzeilen" in a 16-character non-null column.
     */
    @Column(nullable = false, length = 16)
    private String umschlag = "kopfzeilen";

    @Column(nullable = false)
    private boolean spam;

    private String absender;

    /**
     * The column type text[] maps the Java array to a database array column; the same holds for
     * urspruenglich and anhaenge.
     */
    @Column(columnDefinition = "text[]")
    private String[] empfaenger;

    @Column(columnDefinition = "text[]")
    private String[] urspruenglich;

    private String von;

    private String an;

    private String cc;

    private String betreff;

    /** Message-ID-Kopfzeile. */
    @Column(name = "message_id")
    private String messageId;

    private Instant datum;

    @Column(columnDefinition = "text[]")
    private String[] anhaenge;

    /** Aufbewahren bis zu diesem Datum. */
    @Column(name = "aufbewahren_bis", nullable = false)
    private LocalDate aufbewahrenBis;

    /** Gesetzt, wenn der Eintrag gelöscht wurde. */
    @Column(name = "geloescht_am")
    private Instant geloeschtAm;
}
