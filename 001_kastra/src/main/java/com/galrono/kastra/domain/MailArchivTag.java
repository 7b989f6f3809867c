/*
 * JPA entity for mail_archiv_tag whose primary key is the pair of archive id and tag, declared
 * through the nested Schluessel record as its IdClass. The record's component names and types must
 * match the two @Id fields, because JPA pairs them by name.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * Ein Tag einer Archiv-Mail, identifiziert über Archiv-Id und Tag.
 */
@Entity
@Table(name = "mail_archiv_tag")
@IdClass(MailArchivTag.Schluessel.class)
@Setter
@Getter
public class MailArchivTag {

    @Id
    @Column(name = "archiv_id")
    private Long archivId;

    @Id
    @Column(length = 10)
    private String tag;

    @Column(nullable = false)
    private long nr;

    @Column(nullable = false)
    private long anzahl;

    @Column(nullable = false, length = 64)
    private String kette;

    @Column(name = "uebernommen_am", nullable = false)
    private Instant uebernommenAm = Instant.now();

    /** Zusammengesetzter Schlüssel aus {@code archivId} und {@code tag}. */
    public record Schluessel(Long archivId, String tag) implements Serializable {
        /**
         * JPA needs a no-argument constructor for an id class; this one leaves both components
         * null.
         */
        public Schluessel() {
            this(null, null);
        }
    }
}
