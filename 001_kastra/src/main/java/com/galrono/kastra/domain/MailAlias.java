/*
 * JPA entity for table mail_alias: one forwarding address of a mail domain, the owning side of
 * MailDomain.aliases.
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

/** Weiterleitungsadresse einer Mail-Domäne. */
@Getter
@Setter
@Entity
@Table(name = "mail_alias")
public class MailAlias {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    /** Quelladresse des Alias. */
    @Column(nullable = false)
    private String source;

    /** Zieladressen, durch Komma getrennt. */
    private String destination;

    private boolean active = true;
}
