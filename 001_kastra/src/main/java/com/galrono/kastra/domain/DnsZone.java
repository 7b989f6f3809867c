/*
 * Maps a DNS zone to dns_zone and holds its DnsRecord list. The zone may be linked to a Server, a
 * Subscription and a Vhost, each optional and loaded lazily.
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

/** Eine DNS-Zone mit ihren Records. */
@Getter @Setter
@Entity
@Table(name = "dns_zone")
public class DnsZone {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * Starts as Master on new zones; it is a free string with no check against other values.
     */
    @Column(nullable = false)
    private String kind = "Master";

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(name = "dnssec_enabled", nullable = false)
    private boolean dnssecEnabled = false;

    /** Upstream-Nameserver fuer Slave-Zonen. */
    @Column(columnDefinition = "text[]")
    private String[] masters = new String[0];

    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /**
     * DnsRecord.zone owns this link, so a record added here needs its zone set. Removing a record
     * from the list deletes it, and deleting the zone deletes all its records.
     */
    @OneToMany(mappedBy = "zone", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<DnsRecord> records = new ArrayList<>();
}
