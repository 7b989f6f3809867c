/*
 * Records one DNS check result per Vhost and zweck. It holds the compared values soll and ist, a
 * stand taken from the string constants, and the time of the check. istWarnung turns stand into a
 * yes/no warning flag.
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

/** Ergebnis einer DNS-Pruefung je Vhost und Zweck: Sollwert gegen beobachteten Ist-Stand. */
@Getter @Setter
@Entity
@Table(name = "dns_befund")
public class DnsBefund {

    /**
     * Values for stand. The column is a plain string, so nothing stops other text from being
     * stored.
     */
    public static final String OK = "ok";
    public static final String FEHLT = "fehlt";
    public static final String ABWEICHEND = "abweichend";
    public static final String FREMD = "fremd";
    public static final String DELEGATION = "delegation";
    public static final String UNEINIG = "uneinig";
    public static final String SCHLEIFE = "schleife";
    public static final String UNBEKANNT = "unbekannt";
    public static final String UNGEPRUEFT = "ungeprueft";

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(nullable = false)
    private String zweck;

    @Column(nullable = false)
    private String name;

    /** Sollwert; darf null sein. */
    @Column
    private String soll;

    /** Beobachteter Ist-Stand; darf null sein. */
    @Column
    private String ist;

    /** siehe Konstanten oben — bestimmt die Warnung. */
    @Column(nullable = false)
    private String stand = UNGEPRUEFT;

    /**
     * Set when the object is built, so a new result carries its creation time unless it is
     * reassigned.
     */
    @Column(nullable = false)
    private Instant geprueft = Instant.now();

    /** fehlt, abweichend, delegation, uneinig und schleife gelten als Warnung. */
    public boolean istWarnung() {
        // The constants sit left of equals, so a null stand gives false. ok, fremd, unbekannt,
        // ungeprueft and any other text also give false; for example, stand = fremd returns false.
        return FEHLT.equals(stand) || ABWEICHEND.equals(stand) || DELEGATION.equals(stand) || UNEINIG.equals(stand) || SCHLEIFE.equals(stand);
    }
}
