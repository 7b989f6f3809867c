/*
 * JPA entity for table mailbox: one mailbox (local part) of a mail domain, the owning side of
 * MailDomain.mailboxes. Its address is localPart@domain name.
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

/** Postfach einer Mail-Domäne. */
@Getter
@Setter
@Entity
@Table(name = "mailbox")
public class Mailbox {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    /** Teil vor dem @. */
    @Column(name = "local_part", nullable = false)
    private String localPart;

    private String passwordHash;

    private Long quotaBytes;

    private boolean active = true;

    private boolean archiv;

    private boolean autoresponderActive;

    private String autoresponderSubject;

    private String autoresponderBody;

    private String sieveScript;
}
