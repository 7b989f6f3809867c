/*
 * JPA entity for table firewall_source: one source address (IP or CIDR) of a node's firewall in a
 * list named by kind, optionally expiring. The triple of node, kind and address is unique, and
 * sources whose expiresAt has passed are swept.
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
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Quelladresse einer Firewall-Liste eines Nodes. */
@Getter
@Setter
@Entity
@Table(name = "firewall_source",
        uniqueConstraints = @UniqueConstraint(columnNames = {"server_id", "kind", "address"}))
public class FirewallSource {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id")
    private Server server;

    /** Name der Liste, in der die Adresse steht. */
    @Column(nullable = false)
    private String kind;

    /** IP-Adresse oder CIDR. */
    @Column(nullable = false)
    private String address;

    /** null = läuft nicht ab. */
    @Column(name = "expires_at")
    private Instant expiresAt;
}
