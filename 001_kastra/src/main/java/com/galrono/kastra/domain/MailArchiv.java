/*
 * JPA entity for the table mail_archiv, linking one archive to a required customer and server and
 * an optional mail domain. The string umfang decides whether mail is being captured, and isErfasst
 * reads it. The fields abgeholtNr, abgeholtTag and letzteKette are non-null columns that start at
 * 0 or an empty string. The field sicherungKennwort is passed through GeheimnisConverter whenever
 * JPA writes or reads its column.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * Mail-Archiv eines Kunden über eine Domain oder eine Auswahl von Postfächern.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_archiv")
public class MailArchiv {

    /** Umfang: aus (= nicht erfasst), domain oder auswahl. */
    public static final String UMFANG_AUS = "aus";
    /**
     * The scope values are plain strings in a 16-character column; isErfasst treats every value
     * except UMFANG_AUS as captured, unknown strings included.
     */
    public static final String UMFANG_DOMAIN = "domain";
    public static final String UMFANG_AUSWAHL = "auswahl";

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * This join is nullable, while domainName below is non-null, so the domain's name is always
     * stored even when no MailDomain row is linked.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    @Column(name = "domain_name", nullable = false)
    private String domainName;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id")
    private Server server;

    /**
     * Defaults to UMFANG_AUS, so a newly built archive is not captured until the scope is set
     * explicitly.
     */
    @Column(nullable = false, length = 16)
    private String umfang = UMFANG_AUS;

    /** Aufbewahrungsfrist in Jahren. */
    @Column(name = "frist_jahre")
    private Integer fristJahre;

    @Column(length = 16)
    private String fristbeginn;

    @Column(length = 16)
    private String loeschen;

    /** Vorankündigung vor dem Löschen in Tagen. */
    @Column(name = "vorankuendigung_tage")
    private Integer vorankuendigungTage;

    private Boolean spam;

    @Column(name = "erfasst_seit")
    private Instant erfasstSeit;

    @Column(name = "ruht_seit")
    private Instant ruhtSeit;

    /**
     * This is a primitive long defaulting to 0, so it can never be null, matching the non-null
     * column.
     */
    @Column(name = "abgeholt_nr", nullable = false)
    private long abgeholtNr = 0;

    @Column(name = "abgeholt_tag", nullable = false, length = 10)
    private String abgeholtTag = "";

    /**
     * The empty-string default keeps the non-null column satisfied; its width of 64 equals that of
     * MailArchivEintrag.kette.
     */
    @Column(name = "letzte_kette", nullable = false, length = 64)
    private String letzteKette = "";

    @Column(name = "abgeholt_am")
    private Instant abgeholtAm;

    /** Anlage-Zeit; wird von der Datenbank gesetzt. */
    @Column(name = "angelegt_am", insertable = false, updatable = false)
    private Instant angelegtAm;

    /**
     * JPA runs this value through GeheimnisConverter when writing and reading, so the field itself
     * holds the converter's unconverted side.
     */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "sicherung_kennwort")
    private String sicherungKennwort;

    public boolean isErfasst() {
        // The call is made on the constant, so a null umfang does not throw and yields true.
        return !UMFANG_AUS.equals(umfang);
    }
}
