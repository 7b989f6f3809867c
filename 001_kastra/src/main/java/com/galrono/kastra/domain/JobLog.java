/*
 * Maps one log line of a job: severity and text under the job's id. Lines are also inserted in
 * bulk through JDBC, so ts comes from the database default and is never written by JPA.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Protokollzeile eines Auftrags. */
@Getter
@Setter
@Entity
@Table(name = "job_log")
public class JobLog {

    /** Ascending with insertion, so it also orders the lines of a job. */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "job_id", nullable = false)
    private Long jobId;

    /** Null on a freshly saved line until it is read back. */
    @Column(insertable = false, updatable = false)
    private Instant ts;

    /** INFO, WARN, ERROR … */
    @Column(nullable = false)
    private String severity;

    private String text;
}
