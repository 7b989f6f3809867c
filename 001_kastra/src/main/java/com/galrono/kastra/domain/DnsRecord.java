/*
 * Maps one DNS record of a DnsZone to dns_record, and this side owns the zone link. quelle
 * separates records entered by hand from those written by Kastra, and zweck may name one of the
 * ZWECK_ values. istVerwaltet combines quelle and disabled into a single check.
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

/** Ein Record in einer DnsZone (name/type/content/ttl); quelle unterscheidet Hand- von Kastra-Records. */
@Getter @Setter
@Entity
@Table(name = "dns_record")
public class DnsRecord {

    /**
     * Values for quelle. A new record starts as QUELLE_HAND, so code that creates Kastra records
     * must set QUELLE_KASTRA itself.
     */
    public static final String QUELLE_HAND = "hand";
    public static final String QUELLE_KASTRA = "kastra";

    public static final String ZWECK_WEB_A = "web-a";
    public static final String ZWECK_WEB_AAAA = "web-aaaa";
    public static final String ZWECK_NS = "ns";
    public static final String ZWECK_MX = "mx";
    public static final String ZWECK_SPF = "spf";
    public static final String ZWECK_DKIM = "dkim";
    public static final String ZWECK_DMARC = "dmarc";
    public static final String ZWECK_AUTODISCOVER = "autodiscover";
    public static final String ZWECK_AUTOCONFIG = "autoconfig";
    public static final String ZWECK_CAA = "caa";
    public static final String ZWECK_MAIL_CNAME = "mail-cname";

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "zone_id")
    private DnsZone zone;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String type;

    @Column(nullable = false)
    private String content;

    @Column(nullable = false)
    private int ttl = 3600;

    /**
     * A disabled record stays in the table, and istVerwaltet then treats it as not managed.
     */
    @Column(nullable = false)
    private boolean disabled = false;

    @Column(nullable = false)
    private String quelle = QUELLE_HAND;

    /** Fachlicher Zweck des Records (siehe ZWECK_-Konstanten); darf null sein. */
    @Column
    private String zweck;

    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /** Von Kastra erzeugt und nicht deaktiviert. */
    public boolean istVerwaltet() {
        // Null-safe because the constant is on the left. quelle = kastra with disabled = true
        // gives false, and quelle = hand gives false whatever disabled is.
        return QUELLE_KASTRA.equals(quelle) && !disabled;
    }
}
