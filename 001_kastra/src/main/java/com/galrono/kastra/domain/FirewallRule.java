/*
 * JPA entity for table firewall_rule: one firewall rule of a node. Only the node link and the
 * enabled switch are mapped so far, since nothing reads further columns yet.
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

/** Firewall-Regel eines Nodes. */
@Getter
@Setter
@Entity
@Table(name = "firewall_rule")
public class FirewallRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(nullable = false)
    private boolean enabled = true;

    /** tcp oder udp. */
    private String protocol;

    private Integer port;

    /** Erlaubte Quelladressen; leer heißt alle. */
    @Column(columnDefinition = "text[]")
    private String[] sources = new String[0];

    private String comment;
}
