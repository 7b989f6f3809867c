/*
 * Holds the default limits for one organization: disk, memory, CPU, IO, task count, traffic and
 * maximum numbers of domains, databases and mailboxes. Every limit has a starting value, so a new
 * plan needs only its organization and name before it can be saved.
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

/**
 * A reusable quota and resource-limit preset belonging to an {@link Organization}.
 */
@Getter @Setter
@Entity
@Table(name = "plan")
public class Plan {

    /**
     * Null until the first insert, when the database identity column assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and loaded lazily, so reading its fields outside an open persistence context may
     * fail.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(nullable = false)
    private String name;

    /**
     * Equals 10,737,418,240 bytes, which is above the int maximum of 2,147,483,647, so the field
     * is a long.
     */
    @Column(name = "disk_quota_bytes", nullable = false)
    private long diskQuotaBytes = 10L * 1024 * 1024 * 1024;   // 10 GiB default

    /**
     * This and cpuQuota are kept as text such as "2G" and "100%"; nothing here checks their
     * format.
     */
    @Column(name = "memory_max", nullable = false)
    private String memoryMax = "2G";

    @Column(name = "cpu_quota", nullable = false)
    private String cpuQuota = "100%";

    @Column(name = "io_weight", nullable = false)
    private int ioWeight = 50;

    @Column(name = "tasks_max", nullable = false)
    private int tasksMax = 200;

    @Column(name = "traffic_bytes", nullable = false)
    private long trafficBytes = 0L;

    /**
     * This limit and the two below are counts, with defaults of 10 domains, 10 databases and 25
     * mailboxes.
     */
    @Column(name = "max_domains", nullable = false)
    private int maxDomains = 10;

    @Column(name = "max_databases", nullable = false)
    private int maxDatabases = 10;

    @Column(name = "max_mailboxes", nullable = false)
    private int maxMailboxes = 25;
}
