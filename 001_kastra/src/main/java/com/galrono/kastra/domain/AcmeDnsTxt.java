/*
 * JPA entity for table acme_dns_txt: one TXT value set by an ACME-DNS client for its account.
 * Several rows per account may exist; AcmeDnsService keeps only the newest current ones.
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

/** Ein TXT-Wert einer ACME-DNS-Delegation. */
@Getter
@Setter
@Entity
@Table(name = "acme_dns_txt")
public class AcmeDnsTxt {

    /** Rising ids give the order "newest first" the repository sorts by. */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "account_id")
    private AcmeDnsAccount account;

    @Column(nullable = false)
    private String value;
}
