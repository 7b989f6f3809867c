/*
 * Maps one managed node in table server: its hostname and label, status (PENDING, ONLINE,
 * OFFLINE, DISABLED), roles, enrollment and certificate fingerprint, the desired and applied
 * configuration generations, the facts the agent reports (OS, CPU, memory, addresses, container
 * subnets, MariaDB socket, and the whole snapshot as JSON), the vitals of the last heartbeat, the
 * per-node component switches and default runtime versions, and the retention periods for its
 * logs and jobs. The roles live in the side table server_role and are fetched eagerly, because
 * schedulers read them outside any open persistence context. Updates write only the changed
 * columns, so a heartbeat saving its vitals does not overwrite a switch set at the same moment.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Ein verwalteter Node (Host mit Agent). */
@Getter
@Setter
@Entity
@DynamicUpdate
@Table(name = "server")
public class Server {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String hostname;

    /** Anzeigename; optional. */
    private String label;

    /** PENDING, ONLINE, OFFLINE oder DISABLED. */
    @Column(nullable = false)
    private String status = "PENDING";

    /** Rollen des Nodes, etwa {@code web}, {@code mail}, {@code dns}, {@code db}. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "server_role", joinColumns = @JoinColumn(name = "server_id"))
    @Column(name = "role", nullable = false)
    private Set<String> roles = new HashSet<>();

    @Column(name = "enrolled_at")
    private Instant enrolledAt;

    /** Fingerabdruck des beim Enroll ausgestellten Client-Zertifikats. */
    @Column(name = "cert_fingerprint")
    private String certFingerprint;

    @Column(name = "last_seen")
    private Instant lastSeen;

    @Column(name = "agent_version")
    private String agentVersion;

    /** Soll-Generation der Konfiguration; jeder Rollout zählt sie hoch. */
    @Column(name = "desired_generation", nullable = false)
    private long desiredGeneration = 0L;

    /** Vom Agent zuletzt gemeldete, angewendete Generation. */
    @Column(name = "applied_generation", nullable = false)
    private long appliedGeneration = 0L;

    // --- Fakten des Agents ---

    @Column(name = "os_id")
    private String osId;

    @Column(name = "os_version")
    private String osVersion;

    private String kernel;

    private String architecture;

    @Column(name = "cpu_cores")
    private Integer cpuCores;

    @Column(name = "memory_total_bytes")
    private Long memoryTotalBytes;

    @Column(name = "www_filesystem")
    private String wwwFilesystem;

    @Column(columnDefinition = "text[]")
    private String[] ipv4 = new String[0];

    @Column(columnDefinition = "text[]")
    private String[] ipv6 = new String[0];

    @Column(name = "container_subnets", columnDefinition = "text[]")
    private String[] containerSubnets = new String[0];

    @Column(name = "mariadb_socket")
    private String mariadbSocket;

    /**
     * Snapshot of the reported facts (addresses, services, runtimes …), held as a string and
     * written as jsonb, so it must be valid JSON.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private String facts;

    // --- Vitalwerte aus dem Herzschlag; null = noch nicht gemeldet ---

    private Double load1;

    @Column(name = "memory_available_bytes")
    private Long memoryAvailableBytes;

    @Column(name = "disk_total_bytes")
    private Long diskTotalBytes;

    @Column(name = "disk_free_bytes")
    private Long diskFreeBytes;

    /** 0 heißt: der Node hat keinen Swap. */
    @Column(name = "swap_total_bytes")
    private Long swapTotalBytes;

    /** Zuletzt gemeldeter, kumulierter Zähler der OOM-Kills. */
    @Column(name = "oom_kills")
    private Long oomKills;

    // --- Komponenten und Vorgaben ---

    @Column(name = "mail_hostname")
    private String mailHostname;

    @Column(name = "default_php_version")
    private String defaultPhpVersion;

    @Column(name = "webmail_php_version")
    private String webmailPhpVersion;

    @Column(name = "default_node_version")
    private String defaultNodeVersion;

    @Column(name = "mail_enabled", nullable = false)
    private boolean mailEnabled = false;

    @Column(name = "ftp_enabled", nullable = false)
    private boolean ftpEnabled = false;

    @Column(name = "firewall_enabled", nullable = false)
    private boolean firewallEnabled = false;

    @Column(name = "crowdsec_enabled", nullable = false)
    private boolean crowdsecEnabled = false;

    @Column(name = "av_enabled", nullable = false)
    private boolean avEnabled = false;

    @Column(name = "av_extra_signatures", nullable = false)
    private boolean avExtraSignatures = false;

    @Column(name = "av_mail_scan", nullable = false)
    private boolean avMailScan = false;

    /** Nimmt der Node am Selbstupdate teil? */
    @Column(name = "kastra_update_enabled", nullable = false)
    private boolean kastraUpdateEnabled = false;

    /** Spielt der Node Paket-Updates selbst ein? */
    @Column(name = "updates_enabled", nullable = false)
    private boolean updatesEnabled = false;

    /** Aufbewahrung von Protokollen (Bann-Log, Drift, Scans) in Tagen; 0 = nie löschen. */
    @Column(name = "log_keep_days", nullable = false)
    private int logKeepDays = 0;

    /** Aufbewahrung von Aufträgen und Restore-Tests in Tagen; 0 = nie löschen. */
    @Column(name = "job_keep_days", nullable = false)
    private int jobKeepDays = 0;

    /** WireGuard-Konfiguration, verschlüsselt gespeichert. */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "wireguard_config")
    private String wireguardConfig;

    /** true, solange der Node als verbunden gilt. */
    @Transient
    public boolean isOnline() {
        return "ONLINE".equals(status);
    }
}
