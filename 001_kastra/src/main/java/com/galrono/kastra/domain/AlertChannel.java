/*
 * Maps one notification channel: an email address or webhook URL (kind and target), the lowest
 * severity it accepts, an optional secret for signing webhooks, and whether it is switched on.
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

/** Benachrichtigungsweg: Mail oder Webhook. */
@Getter
@Setter
@Entity
@Table(name = "alert_channel")
public class AlertChannel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String label;

    /** {@code email} oder {@code webhook}. */
    @Column(nullable = false)
    private String kind;

    /** Mailadresse oder Webhook-URL. */
    @Column(nullable = false)
    private String target;

    /** {@code warning} nimmt alles an, {@code critical} nur kritische Meldungen. */
    @Column(name = "min_severity", nullable = false)
    private String minSeverity = "warning";

    /** Optionales Geheimnis des Webhooks; null = keins. */
    private String secret;

    @Column(nullable = false)
    private boolean enabled = true;

    /** Set when the object is built and never changed afterwards. */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();
}
