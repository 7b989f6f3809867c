/*
 * Daily totals of one status probe, keyed by the probe's check key and the UTC date: how many runs
 * passed and failed, and the first and last failure of that day. The composite key is the nested
 * class Key, used through @IdClass so both parts stay plain properties for queries.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Tagesbilanz einer Statusprüfung. */
@Getter
@Setter
@Entity
@Table(name = "status_day")
@IdClass(StatusDay.Key.class)
public class StatusDay {

    @Id
    @Column(name = "check_key")
    private String checkKey;

    @Id
    private LocalDate day;

    /** Primitive, so a new day starts at 0 and the first run can add 1. */
    @Column(name = "ok_count", nullable = false)
    private int okCount;

    @Column(name = "fail_count", nullable = false)
    private int failCount;

    @Column(name = "first_fail")
    private Instant firstFail;

    @Column(name = "last_fail")
    private Instant lastFail;

    /** Zusammengesetzter Schlüssel: Prüfung und Tag. */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class Key implements Serializable {
        private String checkKey;
        private LocalDate day;
    }
}
