/*
 * JPA entity granting one user read access to one archive, with an optional export right, an
 * optional date range and an expiry. Granting and revoking each record who did it and when. The
 * method gilt decides validity only from the revocation time and the expiry date.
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
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * Lese-Erlaubnis eines Nutzers für ein einzelnes Archiv.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_archiv_recht")
public class MailArchivRecht {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    /**
     * The user is loaded lazily as an association, while the archive is only a bare archivId.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id")
    private AppUser user;

    /** Zusatzrecht: exportieren. */
    @Column(nullable = false)
    private boolean exportieren;

    /** Der Zeitraum, auf den die Erlaubnis reicht. */
    @Column(name = "zeitraum_von")
    private LocalDate zeitraumVon;

    @Column(name = "zeitraum_bis")
    private LocalDate zeitraumBis;

    /** Ende der Erlaubnis; danach gilt sie nicht mehr. */
    @Column(name = "gueltig_bis")
    private LocalDate gueltigBis;

    @Column(name = "vergeben_von", nullable = false)
    private String vergebenVon;

    /**
     * Filled by Instant.now() at construction, not at insert.
     */
    @Column(name = "vergeben_am", nullable = false)
    private Instant vergebenAm = Instant.now();

    @Column(name = "entzogen_von")
    private String entzogenVon;

    /**
     * A non-null value means the permission is revoked; gilt checks only this field, not
     * entzogenVon.
     */
    @Column(name = "entzogen_am")
    private Instant entzogenAm;

    /** Gilt diese Erlaubnis für den Tag {@code heute}? Entzogen oder abgelaufen nicht mehr. */
    public boolean gilt(LocalDate heute) {
        // The end date is inclusive: on the gueltigBis day itself the permission holds, and a day
        // later it does not. If gueltigBis is null it never expires. A null heute throws only when
        // the permission is not revoked and gueltigBis is set.
        return entzogenAm == null && (gueltigBis == null || !heute.isAfter(gueltigBis));
    }
}
