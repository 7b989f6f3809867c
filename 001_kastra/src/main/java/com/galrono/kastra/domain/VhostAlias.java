/*
 * JPA entity for table vhost_alias, one extra hostname per row and the owning side of
 * Vhost.aliases, so its vhost field is what writes the foreign key.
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

/** Ein weiterer Hostname eines Vhosts. */
@Entity
@Table(name = "vhost_alias")
@Getter
@Setter
public class VhostAlias {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Must be set before saving; because it is non-optional and owns the key, a null here fails
     * the insert even when the alias sits in its Vhost's list.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /**
     * Unique across all aliases, so the database rejects a second alias with the same name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /** Auf den Primär-Host umleiten. */
    @Column(nullable = false)
    private boolean redirect = true;
}
