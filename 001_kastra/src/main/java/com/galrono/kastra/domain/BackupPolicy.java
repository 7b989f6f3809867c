/*
 * Maps the backup rule of one subscription: whether scheduled backups run and the password of the
 * subscription's backup repository, which passes through GeheimnisConverter and is stored
 * encrypted when a key is available.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

/** Sicherungsregel einer Subscription; höchstens eine je Subscription. */
@Getter
@Setter
@Entity
@Table(name = "backup_policy")
public class BackupPolicy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id", unique = true)
    private Subscription subscription;

    @Column(nullable = false)
    private boolean enabled = false;

    /** Kennwort des Sicherungs-Repositorys, verschlüsselt gespeichert. */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "repository_password", nullable = false)
    private String repositoryPassword;
}
