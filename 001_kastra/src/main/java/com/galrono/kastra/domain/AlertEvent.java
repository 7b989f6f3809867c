/*
 * Maps one alert or all-clear in the notification history: kind, severity (warning or critical),
 * the alert key that ties an alarm to its all-clear, subject and detail text, whether it resolves
 * the key, and the delivery status with its per-channel report. createdAt is set when the object
 * is built, so every event carries a time before it is saved.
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

/** Eintrag im Benachrichtigungsverlauf: Alarm oder Entwarnung. */
@Getter
@Setter
@Entity
@Table(name = "alert_event")
public class AlertEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Art, etwa {@code APPLY_FAILED} oder {@code DRIFT_DETECTED}. */
    @Column(nullable = false)
    private String kind;

    /** {@code warning} oder {@code critical}. */
    @Column(nullable = false)
    private String severity = "warning";

    /** Schlüssel der Störung, etwa {@code APPLY_FAILED:7}. */
    @Column(name = "alert_key", nullable = false)
    private String alertKey;

    @Column(nullable = false)
    private String subject;

    private String detail;

    /** true = Entwarnung zum Schlüssel. */
    @Column(nullable = false)
    private boolean resolved = false;

    /** PENDING, SUPPRESSED, SENT, PARTIAL oder FAILED. */
    @Column(nullable = false)
    private String status = "PENDING";

    /** Zustellbericht je Weg. */
    private String delivery;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt = Instant.now();
}
