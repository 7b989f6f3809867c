/*
 * Maps one backup storage a node mounts: its type (s3, local, or a network share) with the
 * location fields that identify it (S3 endpoint and bucket, or host and share path), the
 * repository on it, mount options, an optional WireGuard tunnel and its access data. The
 * password, S3 keys and SSH key pass through GeheimnisConverter, so they are stored encrypted when
 * a key is available.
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

/** Sicherungsspeicher, den ein Node einbindet. */
@Getter
@Setter
@Entity
@Table(name = "storage_target")
public class StorageTarget {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id")
    private Server server;

    /** {@code s3}, {@code local} oder eine Netzfreigabe (etwa {@code nfs}, {@code cifs}). */
    @Column(nullable = false)
    private String type;

    private String host;

    @Column(name = "share_path")
    private String sharePath;

    @Column(name = "s3_endpoint")
    private String s3Endpoint;

    @Column(name = "s3_bucket")
    private String s3Bucket;

    /** Sicherungs-Repository auf dem Speicher. */
    private String repository;

    private String username;

    /** Zusätzliche Mount-Optionen. */
    @Column(name = "extra_options")
    private String extraOptions;

    /** Speicher nur über den WireGuard-Tunnel erreichbar. */
    @Column(name = "ueber_tunnel", nullable = false)
    private boolean ueberTunnel = false;

    @Column(name = "wireguard_config")
    private String wireguardConfig;

    @Column(name = "ssh_known_host")
    private String sshKnownHost;

    @Convert(converter = GeheimnisConverter.class)
    private String password;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "s3_access_key")
    private String s3AccessKey;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "s3_secret_key")
    private String s3SecretKey;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "ssh_private_key")
    private String sshPrivateKey;
}
