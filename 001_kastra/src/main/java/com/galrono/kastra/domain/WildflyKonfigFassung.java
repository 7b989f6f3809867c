/*
 * Maps one stored version of a server's WildFly configuration: the full text plus checksum, size,
 * author, note and whether it came from the panel or the node. Unlike WildflyInstance, server_id
 * is not unique here, so a server accumulates many versions.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Eine Fassung der WildFly-Konfiguration eines Servers — ein vollständiger
 * Stand samt Prüfsumme, Größe und Herkunft.
 */
@Entity
@Table(name = "wildfly_konfig_fassung")
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class WildflyKonfigFassung {

    /**
     * Stored by constant name, so renaming a constant leaves existing rows without a matching
     * value.
     */
    public enum Herkunft {
        /** Im Panel gespeichert. */
        PANEL,
        /** Vom Knoten gemeldet. */
        NODE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id", nullable = false)
    Server server;

    /**
     * Nothing in this class sets it and it cannot change after insert, so callers must fill it
     * before saving.
     */
    @Column(name = "erstellt_am", nullable = false, updatable = false)
    Instant erstelltAm;

    String benutzer;

    /** Freitext zur Fassung — optional. */
    String anmerkung;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    Herkunft herkunft;

    /** Prüfsumme des Inhalts. */
    @Column(nullable = false)
    String pruefsumme;

    /**
     * Checksum and size are taken as given, and nothing in this class derives them from inhalt.
     */
    @Column(nullable = false)
    int groesse;

    @Column(nullable = false, columnDefinition = "text")
    String inhalt;
}
