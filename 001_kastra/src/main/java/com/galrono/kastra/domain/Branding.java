/*
 * Maps one row of the branding table to an organization's look and feel: plain text settings, plus
 * image blobs that each pair with a MIME column, with the three logos sharing logoMime. The key is
 * the organization id itself rather than a generated value, so the caller assigns organizationId
 * before persisting. Lombok generates the accessors. Only updatedAt has a hand-written setter, and
 * nothing in the class moves that timestamp by itself.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * Branding einer Organisation: Panelname, Logos, Favicon, Login-Hintergrund und
 * -Begrüßung sowie Theme. Eine Zeile pro Organisation.
 */
@Entity
@Table(name = "branding")
public class Branding {

    /** FK zu {@code organization}; PK → eine Branding-Zeile pro Organisation. */
    @Getter @Setter
    @Id
    @Column(name = "organization_id")
    private Long organizationId;

    /** Panel-/Administrations-Name der Organisation. */
    @Getter @Setter @Column(name = "panel_name")
    private String panelName;

    /** Logo-URL. */
    @Getter @Setter @Column(name = "logo_url")
    private String logoUrl;

    /** Theme-Voreinstellung der Organisation; Standard {@code system}. */
    @Getter @Setter @Column(name = "theme_mode", nullable = false)
    private String themeMode = "system";

    /** Logo für den {@code light}-Mode. {@code null} = keines hochgeladen. */
    @Getter @Setter @Column(name = "logo_light")
    private byte[] logoLight;

    /** Logo für den {@code dark}-Mode. {@code null} = keines hochgeladen. */
    @Getter @Setter @Column(name = "logo_dark")
    private byte[] logoDark;

    /** Kompakt-Logo für die eingefahrene Seitenleiste. {@code null} = keines. */
    @Getter @Setter @Column(name = "logo_collapsed")
    private byte[] logoCollapsed;

    /** MIME-Typ der Logo-Blobs (gemeinsam für alle drei). */
    @Getter @Setter @Column(name = "logo_mime")
    private String logoMime;

    /** Favicon — mit eigenem MIME-Typ. */
    @Getter @Setter
    private byte[] favicon;

    /**
     * Content type for the favicon bytes, kept apart from logoMime so the favicon can use another
     * format; nothing here forces it to be set or cleared together with favicon.
     */
    @Getter @Setter @Column(name = "favicon_mime")
    private String faviconMime;

    /** Login-Hintergrund (Bild) der Organisation — Blob wie die Logos. */
    @Getter @Setter @Column(name = "login_background")
    private byte[] loginBackground;

    /**
     * Content type for loginBackground; like faviconMime, it is a separate nullable column with no
     * check that it matches the stored bytes.
     */
    @Getter @Setter @Column(name = "login_background_mime")
    private String loginBackgroundMime;

    /** Optionale Begrüßung über dem Login-Formular. */
    @Getter @Setter @Column(name = "login_greeting")
    private String loginGreeting;

    /**
     * Starts as construction time; for a loaded row JPA overwrites it with the stored value, and
     * no lifecycle hook here refreshes it on change.
     */
    @Getter
    @Column(name = "updated_at")
    private Instant updatedAt = Instant.now();

    /**
     * Plain assignment; null is accepted and persists as NULL, since the column is not declared
     * non-null.
     */
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }

}
