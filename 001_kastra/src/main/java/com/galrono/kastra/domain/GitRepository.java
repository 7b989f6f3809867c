/*
 * JPA entity for table git_repository: a Git repository deployed into a domain's directory
 * (targetSubpath, "" = the domain directory itself), pulled by hand, by webhook or on a cron
 * schedule. A private repository needs an account; a public one may have none. includePaths and
 * excludePaths limit what is mirrored. The last* fields record the outcome of the latest pull.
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

/** Git-Repository einer Domain. */
@Getter
@Setter
@Entity
@Table(name = "git_repository")
public class GitRepository {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Konto für den Zugriff; null = öffentlich ohne Konto. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_id")
    private GitAccount account;

    /** {@code besitzer/name}. */
    @Column(name = "full_name", nullable = false)
    private String fullName;

    @Column(name = "clone_url", nullable = false)
    private String cloneUrl;

    @Column(nullable = false)
    private String branch;

    /** Zielordner relativ zur Domain; leer = das Domain-Verzeichnis. */
    @Column(name = "target_subpath", nullable = false)
    private String targetSubpath = "";

    @Column(name = "private_repo", nullable = false)
    private boolean privateRepo = false;

    /** Lokale Änderungen beim Holen verwerfen. */
    @Column(name = "discard_local", nullable = false)
    private boolean discardLocal = false;

    @Column(nullable = false)
    private boolean submodules = false;

    /** Anwendung nach dem Holen neu starten. */
    @Column(name = "restart_app", nullable = false)
    private boolean restartApp = true;

    @Column(name = "include_paths", columnDefinition = "text[]", nullable = false)
    private String[] includePaths = new String[0];

    @Column(name = "exclude_paths", columnDefinition = "text[]", nullable = false)
    private String[] excludePaths = new String[0];

    /** {@code manuell} | {@code webhook} | {@code cron}. */
    @Column(name = "pull_mode", nullable = false)
    private String pullMode = "manuell";

    /** Crontab-Ausdruck; nur bei {@code cron}. */
    private String schedule;

    @Column(nullable = false)
    private boolean enabled = true;

    /** Kennung des Webhooks beim Anbieter; null = keiner eingerichtet. */
    @Column(name = "webhook_id")
    private Long webhookId;

    /** Zufälliger Pfadteil der Webhook-Adresse, eindeutig. */
    @Column(name = "webhook_slug", unique = true)
    private String webhookSlug;

    @Column(name = "webhook_secret")
    private String webhookSecret;

    @Column(name = "last_pull")
    private Instant lastPull;

    @Column(name = "last_commit")
    private String lastCommit;

    @Column(name = "last_commit_msg")
    private String lastCommitMsg;

    /** LAEUFT | OK | FEHLER. */
    @Column(name = "last_status")
    private String lastStatus;

    @Column(name = "last_error")
    private String lastError;
}
