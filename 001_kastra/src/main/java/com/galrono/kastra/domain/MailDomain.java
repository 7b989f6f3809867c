/*
 * JPA entity for a mail domain that belongs to a subscription and can be tied to a server and a
 * vhost, all loaded lazily. It owns its mailboxes, aliases and SMTP users. Each list is the
 * inverse side of a mailDomain field on the child, and with cascade ALL and orphan removal,
 * persisting or removing the domain carries over to the children, while a child taken out of its
 * list is deleted.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Eine Mail-Domäne eines Abos mit Postfächern, Aliasen und SMTP-Benutzern,
 * DKIM-Schlüsseln und Spam-Einstellungen.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_domain")
public class MailDomain {

    public static final String MODE_FULL = "full";
    public static final String MODE_SEND_ONLY = "send_only";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(nullable = false)
    private String name;

    /** {@value #MODE_FULL} / {@value #MODE_SEND_ONLY}. */
    @Column(nullable = false)
    private String mode = MODE_FULL;

    @Column(nullable = false)
    private boolean active = true;

    @Column(name = "catch_all_target")
    private String catchAllTarget;

    @Column(name = "dkim_selector", nullable = false)
    private String dkimSelector = "kastra";

    /**
     * The three DKIM columns are nullable and independent of each other, so a domain can be stored
     * before any key exists.
     */
    @Column(name = "dkim_private_key")
    private String dkimPrivateKey;

    @Column(name = "dkim_public_key")
    private String dkimPublicKey;

    @Column(name = "dkim_record")
    private String dkimRecord;

    @Column(name = "rate_limit_per_hour", nullable = false)
    private int rateLimitPerHour = 200;

    /** Maximale Nachrichtengröße in MB; {@code null} = nicht gesetzt. */
    @Column(name = "nachricht_max_mb")
    private Integer nachrichtMaxMb;

    @Column(name = "spam_im_posteingang", nullable = false)
    private boolean spamImPosteingang = false;

    /** Absender, die nie als Spam gelten. */
    @Column(name = "spam_nie", columnDefinition = "text[]", nullable = false)
    private String[] spamNie = new String[0];

    /** Absender, die immer als Spam gelten. */
    @Column(name = "spam_immer", columnDefinition = "text[]", nullable = false)
    private String[] spamImmer = new String[0];

    /**
     * JPA never writes this column, so its value comes only from the database and stays null on an
     * instance that has not been loaded or refreshed.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /**
     * The lists start empty rather than null, so children can be added to a new domain directly.
     * Each child also needs its mailDomain set, because that side owns the foreign key.
     */
    @OneToMany(mappedBy = "mailDomain", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<Mailbox> mailboxes = new ArrayList<>();

    @OneToMany(mappedBy = "mailDomain", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<MailAlias> aliases = new ArrayList<>();

    @OneToMany(mappedBy = "mailDomain", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<SmtpUser> smtpUsers = new ArrayList<>();

    /**
     * The constant comes first in the comparison, so a null mode gives false instead of throwing.
     * Every other value, including full, counts as not send-only.
     */
    public boolean isSendOnly() {
        return MODE_SEND_ONLY.equals(mode);
    }
}
