/*
 * Maps one subscription (domain group) in table subscription: the customer and plan it belongs
 * to, the node it lives on, its Unix user and home directory, suspension and maintenance state
 * with the maintenance exceptions, and the resource limits copied from the plan at creation. The
 * vhosts point here through their subscription field; the list is only the inverse side and
 * loads lazily.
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Abonnement eines Kunden auf einem Node, mit Unix-Benutzer, Home und Grenzen. */
@Getter
@Setter
@Entity
@Table(name = "subscription")
public class Subscription {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /** Tarif; optional. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "plan_id")
    private Plan plan;

    /** Node; null, solange keiner zugewiesen ist. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(nullable = false)
    private String name;

    /** Systemkennung auf dem Node, etwa {@code sub-12}. */
    @Column(name = "unix_user", nullable = false, unique = true)
    private String unixUser;

    @Column(name = "home_dir", nullable = false)
    private String homeDir;

    @Column(nullable = false)
    private boolean suspended = false;

    /** Wartungsseite für die ganze Domain-Gruppe. */
    @Column(nullable = false)
    private boolean maintenance = false;

    /** IPs/CIDRs, die trotz Wartung durchgelassen werden. */
    @Column(name = "maintenance_allow", columnDefinition = "text[]")
    private String[] maintenanceAllow = new String[0];

    /** Plattenkontingent in Bytes; null = keins. */
    @Column(name = "disk_quota_bytes")
    private Long diskQuotaBytes;

    @Column(name = "memory_max")
    private String memoryMax;

    @Column(name = "cpu_quota")
    private String cpuQuota;

    @Column(name = "io_weight")
    private Integer ioWeight;

    @Column(name = "tasks_max")
    private Integer tasksMax;

    /** Inverse side of Vhost.subscription; changing this list writes nothing. */
    @OneToMany(mappedBy = "subscription")
    private List<Vhost> vhosts = new ArrayList<>();

    /** Set when the object is built and never changed afterwards. */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();
}
