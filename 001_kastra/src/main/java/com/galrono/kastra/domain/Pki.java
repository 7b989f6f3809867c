/*
 * Stores the panel's CA certificate and server certificate, each with its private key, as one
 * table row whose id defaults to 1, so every new instance points at the same row. Certificates are
 * held as plain PEM text. Both key columns go through a JPA attribute converter, so the stored
 * column value may differ from the field value.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * CA and server certificates with their keys, persisted as a single row (id = 1).
 *
 * <p>PEM text. The private keys are stored through {@link GeheimnisConverter}.
 */
@Getter @Setter
@Entity
@Table(name = "pki")
public class Pki {

    /** A single row. */
    @Id
    private Integer id = 1;

    @Column(name = "ca_cert_pem", nullable = false)
    private String caCertPem;

    /**
     * All four PEM columns are non-null, so an insert needs both certificates and both keys set.
     */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "ca_key_pem", nullable = false)
    private String caKeyPem;

    /** Server certificate in PEM form. */
    @Column(name = "server_cert_pem", nullable = false)
    private String serverCertPem;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "server_key_pem", nullable = false)
    private String serverKeyPem;

    /**
     * JPA leaves this column out of inserts and updates, so any value comes from the database and
     * appears only after the row is read back.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
