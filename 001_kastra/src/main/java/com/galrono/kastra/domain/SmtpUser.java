/*
 * JPA entity for table smtp_user: one SMTP login of a mail domain, the owning side of
 * MailDomain.smtpUsers. Usernames are looked up singly, so they are unique.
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

import lombok.Getter;
import lombok.Setter;

/** SMTP-Benutzer einer Mail-Domäne. */
@Getter
@Setter
@Entity
@Table(name = "smtp_user")
public class SmtpUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    @Column(nullable = false, unique = true)
    private String username;

    private String passwordHash;

    private boolean active = true;

    /** Absenderadressen, die dieser Zugang verwenden darf. */
    @Column(columnDefinition = "text[]")
    private String[] allowedSenders = new String[0];
}
