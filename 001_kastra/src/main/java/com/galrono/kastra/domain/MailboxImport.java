/*
 * JPA entity for table mailbox_import: the stored IMAP source of a mailbox transfer, at most one
 * per mailbox, and the state of its latest run (NEU, RUNNING, SUCCEEDED or FAILED). The source
 * password passes through GeheimnisConverter on every read and write, because the node needs it
 * in clear text for each run.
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Quellzugang und Stand einer Postfach-Übernahme. */
@Getter
@Setter
@Entity
@Table(name = "mailbox_import")
public class MailboxImport {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Unique, so a mailbox has at most one stored source. */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mailbox_id", unique = true)
    private Mailbox mailbox;

    /** IMAP-Server der Quelle. */
    @Column(nullable = false)
    private String host;

    @Column(nullable = false)
    private int port = 993;

    /** {@code imaps} | {@code starttls} | {@code plain}. */
    @Column(nullable = false)
    private String security = "imaps";

    @Column(name = "remote_user", nullable = false)
    private String remoteUser;

    /** Passwort der Quelle, verschlüsselt gespeichert. */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "remote_password", nullable = false)
    private String remotePassword;

    /** Zertifikat der Quelle prüfen. */
    @Column(name = "verify_cert", nullable = false)
    private boolean verifyCert = true;

    /** Ordner-Präfix der Quelle; null = keins. */
    @Column(name = "remote_prefix")
    private String remotePrefix;

    /** NEU | RUNNING | SUCCEEDED | FAILED. */
    @Column(nullable = false)
    private String status = "NEU";

    private String message;

    /** Nachrichten im Postfach nach dem letzten Lauf. */
    @Column(name = "messages_after")
    private Integer messagesAfter;

    @Column(name = "job_id")
    private Long jobId;

    @Column(name = "last_run_at")
    private Instant lastRunAt;
}
