/*
 * JPA entity for table antivirus_policy: the virus-scan settings of one subscription (at most one
 * row each). schedule is a crontab expression, quarantine says whether findings are moved away or
 * only reported, and enabled switches the scheduled scan on. A new policy starts with the same
 * values the API shows for a subscription without one: Sundays at 3, quarantine on, scanning off.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Antivirus-Policy eines Abos. */
@Getter
@Setter
@Entity
@Table(name = "antivirus_policy")
public class AntivirusPolicy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Unique, so each subscription has at most one policy. */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id", unique = true)
    private Subscription subscription;

    /** Crontab-Ausdruck des geplanten Suchlaufs. */
    @Column(nullable = false)
    private String schedule = "0 3 * * 0";

    /** {@code true} = Funde in Quarantäne verschieben, {@code false} = nur melden. */
    @Column(nullable = false)
    private boolean quarantine = true;

    /** Geplanter Suchlauf eingeschaltet. */
    @Column(nullable = false)
    private boolean enabled = false;
}
