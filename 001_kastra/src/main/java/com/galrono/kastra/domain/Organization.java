/*
 * Maps one tenant organization: a short slug and a display name under a database-generated id.
 * Plans, customers and users hang under it.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Mandant; Tarife, Kunden und Benutzer gehören zu genau einer Organisation. */
@Getter
@Setter
@Entity
@Table(name = "organization")
public class Organization {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Kurzkennung, etwa {@code default}. */
    @Column(nullable = false)
    private String slug;

    @Column(nullable = false)
    private String name;
}
