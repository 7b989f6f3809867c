/*
 * Maps one single-use recovery code of a user. Only the password-encoder hash of the normalized
 * code is stored; usedAt marks it consumed.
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

/** Wiederherstellungscode; gilt genau einmal. */
@Getter
@Setter
@Entity
@Table(name = "recovery_code")
public class RecoveryCode {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id")
    private AppUser user;

    @Column(name = "code_hash", nullable = false)
    private String codeHash;

    /** Null, solange der Code unverbraucht ist. */
    @Column(name = "used_at")
    private Instant usedAt;
}
