/*
 * Maps the single settings row of the panel's self-update (id 1): channel, automatic window, the
 * package source (repository, manifest base URL, signing key), what the last manifest check found
 * (version, minimum version, notes, kind, changelog as JSON, error), and who confirmed which
 * version. A fresh instance always addresses row 1 and carries an empty, non-null manifest URL.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Einstellungen und letzter Prüfstand des Selbstupdates. */
@Getter
@Setter
@Entity
@Table(name = "kastra_update")
public class KastraUpdate {

    /** Key of the only row; no generator, so a new instance starts with it. */
    public static final short ID = 1;

    @Id
    private Short id = ID;

    /** {@code stabil} oder {@code test}. */
    @Column(nullable = false)
    private String channel = "stabil";

    @Column(name = "auto_enabled", nullable = false)
    private boolean autoEnabled = false;

    /** Wochentage des Update-Fensters. */
    @Column(name = "window_days", columnDefinition = "text[]")
    private String[] windowDays = new String[0];

    /** Beginn des Update-Fensters, etwa {@code 03:00}. */
    @Column(name = "window_start")
    private String windowStart;

    @Column(name = "repo_url")
    private String repoUrl;

    /**
     * Basis der Versionsauskunft; das Manifest liegt unter {@code <manifestUrl>/<channel>.json}.
     * Never null, since the address is built from it; empty until configured.
     */
    @Column(name = "manifest_url", nullable = false)
    private String manifestUrl = "";

    @Column(name = "signing_key")
    private String signingKey;

    @Column(name = "available_version")
    private String availableVersion;

    @Column(name = "published_at")
    private Instant publishedAt;

    @Column(name = "min_version")
    private String minVersion;

    @Column(name = "release_notes")
    private String releaseNotes;

    /** {@code normal}, {@code sicherheit} oder {@code eingriff}. */
    @Column(name = "release_kind")
    private String releaseKind;

    /** Das Änderungsobjekt des Manifests als JSON-Text. */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private String changelog;

    @Column(name = "checked_at")
    private Instant checkedAt;

    @Column(name = "check_error")
    private String checkError;

    @Column(name = "confirmed_version")
    private String confirmedVersion;

    @Column(name = "confirmed_by")
    private String confirmedBy;

    @Column(name = "confirmed_at")
    private Instant confirmedAt;
}
