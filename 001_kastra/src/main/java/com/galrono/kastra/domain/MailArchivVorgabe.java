/*
 * JPA entity for the mail archive's settings, stored in a single row. Field initialisers give a
 * fresh instance its defaults, for example a ten-year period starting at year end and automatic
 * deletion. The string constants list the accepted values of fristbeginn and loeschen, which are
 * stored as plain text of up to 16 characters.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Die Einstellungen des Mail-Archivs; genau eine Zeile mit {@code id = 1}.
 */
@Entity
@Table(name = "mail_archiv_vorgabe")
@Setter
@Getter
public class MailArchivVorgabe {

    /** Mögliche Werte für {@code fristbeginn}. */
    public static final String BEGINN_JAHRESENDE = "jahresende";
    public static final String BEGINN_EINGANG = "eingang";

    /** Mögliche Werte für {@code loeschen}. */
    public static final String LOESCHEN_AUTOMATISCH = "automatisch";
    public static final String LOESCHEN_FREIGABE = "freigabe";

    /**
     * Initialised to 1 with no generator, so saving any new instance targets that same row.
     */
    @Id
    private Short id = 1;

    @Column(name = "frist_jahre", nullable = false)
    private int fristJahre = 10;

    @Column(nullable = false, length = 16)
    private String fristbeginn = BEGINN_JAHRESENDE;

    @Column(nullable = false, length = 16)
    private String loeschen = LOESCHEN_AUTOMATISCH;

    @Column(name = "vorankuendigung_tage", nullable = false)
    private int vorankuendigungTage = 30;

    @Column(nullable = false)
    private boolean spam = true;

    @Column(name = "pruefung_tage", nullable = false)
    private int pruefungTage = 7;

    @Column(name = "stau_minuten", nullable = false)
    private int stauMinuten = 15;

}
