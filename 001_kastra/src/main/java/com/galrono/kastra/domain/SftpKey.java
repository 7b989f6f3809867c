/*
 * JPA entity for table sftp_key: one SSH public key of an SFTP user, the owning side of
 * SftpUser.keys.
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

/** Öffentlicher SSH-Schlüssel eines SFTP-Benutzers. */
@Getter
@Setter
@Entity
@Table(name = "sftp_key")
public class SftpKey {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sftp_user_id")
    private SftpUser sftpUser;

    /** Eine Zeile im authorized_keys-Format. */
    @Column(name = "public_key", nullable = false)
    private String publicKey;
}
