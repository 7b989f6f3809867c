/*
 * JPA entity for table error_page: a custom HTML page for one HTTP status code, stored either for
 * a whole subscription (subscription set) or for one domain (vhost set). FehlerseitenService merges
 * the subscription's pages, those of the domain's ancestors and the domain's own into what the
 * node serves. Exactly one of the two links is expected to be set; the entity does not check it.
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

/** Eigene Fehlerseite eines Abos oder einer Domain. */
@Getter
@Setter
@Entity
@Table(name = "error_page")
public class ErrorPage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Gesetzt bei einer Fehlerseite der Domain. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Gesetzt bei einer Fehlerseite des ganzen Abos. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** HTTP-Statuscode, etwa 404. */
    @Column(name = "status_code", nullable = false)
    private int statusCode;

    @Column(name = "content_html", nullable = false)
    private String contentHtml;

    /** Callers set this on every change. */
    @Column(name = "updated_at")
    private Instant updatedAt = Instant.now();
}
