/*
 * Maps one row of node_auslastung: one server and one stunde instant, holding sample counts, a
 * running sum and a maximum per metric, and disk and swap byte figures.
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

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "node_auslastung")
public class NodeAuslastung {

    /**
     * The database fills this through an identity column on insert, so it stays null until the
     * entity is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and loaded lazily, so the server must be set before persisting and is fetched only
     * when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(nullable = false)
    private Instant stunde;

    @Column(nullable = false)
    private int proben;

    /**
     * This count is kept apart from proben, and a sum divided by its count gives a mean: cpuSumme
     * 150 over cpuProben 3 is 50.
     */
    @Column(name = "cpu_proben", nullable = false)
    private int cpuProben;

    @Column(name = "cpu_summe", nullable = false)
    private double cpuSumme;

    @Column(name = "iowait_summe", nullable = false)
    private double iowaitSumme;

    @Column(name = "steal_summe", nullable = false)
    private double stealSumme;

    @Column(name = "last_summe", nullable = false)
    private double lastSumme;

    @Column(name = "ram_summe", nullable = false)
    private double ramSumme;

    @Column(name = "cpu_max", nullable = false)
    private double cpuMax;

    @Column(name = "last_max", nullable = false)
    private double lastMax;

    @Column(name = "ram_max", nullable = false)
    private double ramMax;

    @Column(name = "iowait_max", nullable = false)
    private double iowaitMax;

    @Column(name = "steal_max", nullable = false)
    private double stealMax;

    @Column(name = "platte_max", nullable = false)
    private double platteMax;

    @Column(name = "swap_max_bytes", nullable = false)
    private long swapMaxBytes;

    @Column(name = "platte_frei_bytes", nullable = false)
    private long platteFreiBytes;

    @Column(name = "platte_gesamt_bytes", nullable = false)
    private long platteGesamtBytes;

    /**
     * Set once when the object is constructed, so later updates of the row leave it unchanged
     * unless the setter is called.
     */
    @Column(name = "aktualisiert_am", nullable = false)
    private Instant aktualisiertAm = Instant.now();
}
