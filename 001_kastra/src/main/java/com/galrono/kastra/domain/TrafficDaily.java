/*
 * JPA entity for table traffic_daily: the web traffic of one vhost on one day (bytes in, bytes out,
 * requests). Rows are written only through TrafficDailyRepository.nachtragen, a native upsert on
 * the unique pair (vhost_id, day) that adds new numbers to the stored ones; JPA only reads them.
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
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/** Tageswerte des Datenverkehrs einer Domain. */
@Getter
@Setter
@Entity
@Table(name = "traffic_daily", uniqueConstraints = @UniqueConstraint(columnNames = {"vhost_id", "day"}))
public class TrafficDaily {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(nullable = false)
    private LocalDate day;

    @Column(name = "bytes_in", nullable = false)
    private long bytesIn;

    @Column(name = "bytes_out", nullable = false)
    private long bytesOut;

    @Column(nullable = false)
    private long requests;

    @Column(name = "updated_at")
    private Instant updatedAt;
}
