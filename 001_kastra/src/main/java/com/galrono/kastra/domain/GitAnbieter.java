/*
 * JPA entity for table git_anbieter: a Git hosting provider accounts and repositories can be tied
 * to. The built-in GitHub row (typ github) is seeded by the schema; admins add Forgejo instances
 * with their web and API addresses, an optional OAuth app and an optional fixed IP address used
 * instead of DNS. The OAuth secret passes through GeheimnisConverter on every read and write.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Git-Anbieter (GitHub oder eine Forgejo-Instanz). */
@Getter
@Setter
@Entity
@Table(name = "git_anbieter")
public class GitAnbieter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** {@code github} | {@code forgejo}. */
    @Column(nullable = false)
    private String typ;

    @Column(nullable = false)
    private String name;

    /** Webadresse, je Anbieter eindeutig. */
    @Column(name = "web_base", nullable = false, unique = true)
    private String webBase;

    /** API-Adresse; null = aus der Webadresse abgeleitet. */
    @Column(name = "api_base")
    private String apiBase;

    @Column(name = "oauth_client_id")
    private String oauthClientId;

    /** OAuth-Secret, verschlüsselt gespeichert. */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "oauth_secret")
    private String oauthSecret;

    /** Feste IP-Adresse statt DNS-Auflösung; null = keine. */
    @Column(name = "feste_adresse")
    private String festeAdresse;

    @Column(nullable = false)
    private boolean enabled = true;

    /** The constant comes first, so a null typ gives false. */
    public boolean istGithub() {
        return "github".equals(typ);
    }
}
