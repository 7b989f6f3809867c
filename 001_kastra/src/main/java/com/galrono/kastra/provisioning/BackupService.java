/*
 * The backup pieces the moves rely on. speicherVon names the backup storage a node mounts, in the
 * same way the node's state picks it (the storage target with the lowest id), reduced to a
 * comparable Speicher record: two nodes with equal records reach the same repositories.
 * uebertragungsRepository refuses a transfer repository on a node without storage before a domain
 * move is stored. fortschritt takes the progress the agent streams for a backup or restore command
 * and hands it to the running move job bound to that command id, else to the backup run with it.
 * Beyond the moves: a subscription's backup policy (switched on and off, created with its
 * repository password as a move creates one), backup runs of its home, mail folders and databases
 * into the subscription's repository on the node's storage (on demand, and each night on the
 * leader for every enabled policy), and restore tests that fetch the latest snapshot whole into a
 * scratch folder on the node, compare its file and byte counts with the snapshot's and remove the
 * folder again (on demand, and weekly on the leader). Runs and tests get their row before the
 * agent is called and their outcome after it, in separate transactions through the self provider;
 * the agent call runs in the background. A failure raises BACKUP_FAILED or RESTORE_TEST_FAILED for
 * the subscription, the next success clears it.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.BackupPolicy;
import com.galrono.kastra.domain.BackupRun;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.RestoreTest;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.repo.BackupPolicyRepository;
import com.galrono.kastra.repo.BackupRunRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.RestoreTestRepository;
import com.galrono.kastra.repo.StorageTargetRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;
import com.google.protobuf.ByteString;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sicherungsspeicher der Nodes, Sicherungsregeln, Sicherungsläufe, Restore-Tests und Fortschritt
 * laufender Sicherungen.
 */
@Service
public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);
    /** Die Auftragsarten, deren Befehle über das Sicherungs-Repository laufen. */
    private static final List<String> AUFTRAGSARTEN = List.of(MoveExecutor.JOB_TYP, DomainMoveExecutor.JOB_TYP);
    /** Wie lange auf eine Sicherung oder Wiederherstellung gewartet wird (wie beim Umzug). */
    private static final int SICHERUNG_TIMEOUT = 6 * 60 * 60;
    private static final int AUFRAEUMEN_TIMEOUT = 900;
    /** Unter diesem Ordner des Nodes holt ein Restore-Test den Snapshot zurück, je Test ein eigener. */
    private static final String PROBE_ORDNER = "/var/lib/kastra/restore-test/";

    private final StorageTargetRepository storageTargets;
    private final JobService jobs;
    private final BackupPolicyRepository policies;
    private final BackupRunRepository runs;
    private final RestoreTestRepository restoreTests;
    private final SubscriptionRepository subscriptions;
    private final MailDomainRepository mailDomains;
    private final MoveState moveState;
    private final ApplyService apply;
    private final AlertService alerts;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final Leadership leadership;
    /** Nur über sie greifen @Transactional und @Async der Schritte einer Sicherung. */
    private final ObjectProvider<BackupService> self;
    private final ObjectMapper json = new ObjectMapper();

    public BackupService(StorageTargetRepository storageTargets, JobService jobs, BackupPolicyRepository policies,
            BackupRunRepository runs, RestoreTestRepository restoreTests, SubscriptionRepository subscriptions,
            MailDomainRepository mailDomains, MoveState moveState, ApplyService apply, AlertService alerts,
            AuditService audit, CurrentUser currentUser, Leadership leadership, ObjectProvider<BackupService> self) {
        this.storageTargets = storageTargets;
        this.jobs = jobs;
        this.policies = policies;
        this.runs = runs;
        this.restoreTests = restoreTests;
        this.subscriptions = subscriptions;
        this.mailDomains = mailDomains;
        this.moveState = moveState;
        this.apply = apply;
        this.alerts = alerts;
        this.audit = audit;
        this.currentUser = currentUser;
        this.leadership = leadership;
        this.self = self;
    }

    /**
     * Ein eingebundener Sicherungsspeicher: Art und Ort. Gleiche Records heissen: derselbe
     * Speicher, also dieselben Repositories.
     */
    public record Speicher(String typ, String ort) {

        public String beschreibung() {
            return typ + " " + ort;
        }
    }

    /** Der Sicherungsspeicher des Nodes; leer, wenn er keinen einbindet. */
    @Transactional(readOnly = true)
    public Optional<Speicher> speicherVon(long serverId) {
        // Same choice as the node state: with several targets, the one with the lowest id counts.
        return storageTargets.findByServerId(serverId).stream()
                .min(Comparator.comparing(StorageTarget::getId))
                .map(BackupService::speicher);
    }

    /**
     * The location is normalised per type as MoveService compares shares: s3 by endpoint and
     * bucket, local by path, every other type by host and path, each trimmed.
     */
    private static Speicher speicher(StorageTarget t) {
        String ort = switch (t.getType()) {
            case "s3" -> nz(t.getS3Endpoint()) + "/" + nz(t.getS3Bucket());
            case "local" -> nz(t.getSharePath());
            default -> nz(t.getHost()) + ":" + nz(t.getSharePath());
        };
        return new Speicher(t.getType(), ort);
    }

    /**
     * Prüft, dass der Node ein Übertragungs-Repository anlegen kann. Angelegt wird es mit der
     * ersten Sicherung, die das Passwort mitbringt.
     */
    public void uebertragungsRepository(long serverId, String name) {
        if (speicherVon(serverId).isEmpty()) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Auf dem Quell-Node ist kein Sicherungsspeicher eingerichtet. Das Repository "
                            + name + " hätte keinen Ort. Es wurde nichts verschoben.")
                    .hint("Richte auf beiden Nodes denselben Sicherungsspeicher ein.");
        }
    }

    /**
     * Zwischenstand eines Sicherungs- oder Wiederherstellungsbefehls. Er geht an den laufenden
     * Umzugsauftrag, der gerade auf diesen Befehl wartet, sonst an den laufenden Sicherungslauf mit
     * diesem Befehl; gibt es keinen, verfällt er.
     */
    @Transactional
    public void fortschritt(String commandId, long done, long total, long bytesDone, long bytesTotal,
            String current) {
        // Bytes are the better measure; item counts are used only when no byte total is known.
        int anteil = bytesTotal > 0 ? anteil(bytesDone, bytesTotal) : total > 0 ? anteil(done, total) : 0;
        StringBuilder meldung = new StringBuilder(current == null || current.isBlank() ? "Übertragung" : current);
        if (bytesTotal > 0) {
            meldung.append(": ").append(gib(bytesDone)).append(" von ").append(gib(bytesTotal));
        } else if (total > 0) {
            meldung.append(": ").append(done).append(" von ").append(total);
        }
        for (String art : AUFTRAGSARTEN) {
            if (jobs.zwischenstand(commandId, art, anteil, meldung.toString())) {
                return;
            }
        }
        UUID befehl;
        try {
            befehl = UUID.fromString(commandId);
        } catch (IllegalArgumentException e) {
            return;
        }
        runs.findByCommandId(befehl).filter(r -> "RUNNING".equals(r.getStatus()))
                .ifPresent(r -> r.setProgress(anteil));
    }

    // ── Sicherungsregel ─────────────────────────────────────────────────────

    /** Die Sicherungsregel der Subscription; leer, wenn nie eine angelegt wurde. */
    @Transactional(readOnly = true)
    public Optional<BackupPolicy> policy(long subscriptionId) {
        return policies.findBySubscriptionId(subscriptionId);
    }

    /** Schaltet die nächtliche Sicherung ein oder aus; legt die Regel beim ersten Mal an. */
    @Transactional
    public BackupPolicy schalten(long subscriptionId, boolean enabled) {
        BackupPolicy policy = regel(subscription(subscriptionId));
        policy.setEnabled(enabled);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_POLICY",
                "subscription", String.valueOf(subscriptionId), "OK", enabled ? "Sicherung an" : "Sicherung aus");
        return policy;
    }

    /** Die Regel der Subscription; ohne eine wird sie wie beim Umzug ausgeschaltet angelegt. */
    private BackupPolicy regel(Subscription sub) {
        return policies.findBySubscriptionId(sub.getId()).orElseGet(() -> {
            BackupPolicy fresh = new BackupPolicy();
            fresh.setSubscription(sub);
            fresh.setRepositoryPassword(Hashing.randomToken(32));
            fresh.setEnabled(false);
            return policies.save(fresh);
        });
    }

    // ── Sicherungsläufe ─────────────────────────────────────────────────────

    /** Was ein Lauf nach dem Anlegen braucht, ohne Entitäten. */
    public record Lauf(long runId, long serverId, long subscriptionId, String name, String befehl,
            String passwort, Map<String, Object> auftrag, Long userId, String username) {
    }

    /**
     * Sichert die Subscription jetzt. Der Lauf ist angelegt, wenn die Methode zurückkehrt; der
     * Agent arbeitet im Hintergrund.
     */
    public long sichern(long subscriptionId) {
        Lauf lauf = self.getObject().laufAnlegen(subscriptionId, currentUser.userIdOrNull(),
                currentUser.usernameOrSystem());
        self.getObject().laufAusfuehren(lauf);
        return lauf.runId();
    }

    /** Jede Nacht auf der führenden Instanz: eine Sicherung je eingeschalteter Regel. */
    @Scheduled(cron = "0 30 1 * * *")
    public void naechtlicheSicherungen() {
        if (!leadership.istFuehrung()) {
            return;
        }
        for (BackupPolicy p : policies.findEingeschalteteMitNode()) {
            Subscription sub = p.getSubscription();
            try {
                self.getObject().laufAusfuehren(self.getObject().laufAnlegen(sub.getId(), null, "system"));
            } catch (KastraException e) {
                // Refused before a run exists (no storage): still worth an alert, nothing was saved.
                alerts.alarm("BACKUP_FAILED", AlertService.WARNING, "BACKUP_FAILED:" + sub.getId(),
                        "Sicherung von " + sub.getName() + " fehlgeschlagen", e.getMessage());
            }
        }
    }

    /** Schritt 1: prüft Node und Speicher und legt den Lauf mit seiner Befehls-ID an. */
    @Transactional
    public Lauf laufAnlegen(long subscriptionId, Long userId, String username) {
        Subscription sub = subscription(subscriptionId);
        Server server = speicherPruefen(sub);
        BackupPolicy policy = regel(sub);
        BackupRun run = new BackupRun();
        run.setPolicyId(policy.getId());
        run.setServerId(server.getId());
        run.setCommandId(UUID.randomUUID());
        run = runs.save(run);
        List<String> pfade = new ArrayList<>();
        pfade.add(sub.getHomeDir());
        for (MailDomain d : mailDomains.findBySubscriptionId(subscriptionId)) {
            pfade.add(MoveState.MAIL_ROOT + "/" + d.getName());
        }
        Map<String, Object> auftrag = Map.of("pfade", pfade, "datenbanken",
                moveState.databaseInfos(subscriptionId).stream().map(MoveState.DbInfo::name).toList());
        return new Lauf(run.getId(), server.getId(), subscriptionId, sub.getName(), run.getCommandId().toString(),
                policy.getRepositoryPassword(), auftrag, userId, username);
    }

    /** Schritt 2: die Sicherung auf dem Node, im Hintergrund. */
    @Async("nodeCommandExecutor")
    public void laufAusfuehren(Lauf lauf) {
        String antwort = null;
        String fehler = null;
        try {
            antwort = apply.run(lauf.serverId(), CommandType.COMMAND_BACKUP_RUN,
                    Map.of("repository", MoveExecutor.repository(lauf.subscriptionId()), "password", lauf.passwort(),
                            "tag", "sicherung-" + lauf.runId()),
                    payload(lauf.auftrag()), SICHERUNG_TIMEOUT, lauf.befehl()).getPayload().toStringUtf8();
        } catch (RuntimeException e) {
            fehler = MoveExecutor.text(e);
        }
        self.getObject().laufAbschliessen(lauf, antwort, fehler);
    }

    /** Schritt 3: Ergebnis am Lauf, Audit und Alarm oder Entwarnung. */
    @Transactional
    public void laufAbschliessen(Lauf lauf, String antwort, String fehler) {
        BackupRun run = runs.findById(lauf.runId()).orElseThrow();
        if (fehler == null) {
            JsonNode n = lesen(antwort);
            if (n == null || n.path("snapshot").asText("").isBlank()) {
                fehler = "Der Node meldete keinen Snapshot: " + antwort;
            } else {
                run.setSnapshotId(n.path("snapshot").asText());
                run.setFiles(n.path("dateien").asLong());
                run.setBytes(n.path("bytes").asLong());
                run.setProgress(100);
            }
        }
        run.setStatus(fehler == null ? "SUCCEEDED" : "FAILED");
        run.setError(fehler);
        run.setFinishedAt(Instant.now());
        audit.record(lauf.userId(), lauf.username(), "BACKUP_RUN", "subscription",
                String.valueOf(lauf.subscriptionId()), fehler == null ? "OK" : "FAILED",
                fehler != null ? fehler : "Snapshot " + run.getSnapshotId() + ", " + run.getFiles() + " Datei(en)");
        String key = "BACKUP_FAILED:" + lauf.subscriptionId();
        if (fehler == null) {
            alerts.entwarnung("BACKUP_FAILED", key, "Sicherung von " + lauf.name() + " ist wieder gelungen");
        } else {
            alerts.alarm("BACKUP_FAILED", AlertService.WARNING, key, "Sicherung von " + lauf.name() + " fehlgeschlagen",
                    fehler);
        }
    }

    // ── Restore-Tests ───────────────────────────────────────────────────────

    /** Was ein Restore-Test nach dem Anlegen braucht, ohne Entitäten. */
    public record Probe(long testId, long serverId, long subscriptionId, String name, String snapshot,
            String passwort, long dateien, long bytes, Long userId, String username) {
    }

    /** Startet einen Restore-Test des jüngsten Snapshots; er läuft im Hintergrund weiter. */
    public long restoreTest(long subscriptionId) {
        Probe probe = self.getObject().probeAnlegen(subscriptionId, currentUser.userIdOrNull(),
                currentUser.usernameOrSystem());
        self.getObject().probeAusfuehren(probe);
        return probe.testId();
    }

    /** Jede Woche auf der führenden Instanz: ein Restore-Test je eingeschalteter Regel. */
    @Scheduled(cron = "0 30 4 * * SUN")
    public void woechentlicheRestoreTests() {
        if (!leadership.istFuehrung()) {
            return;
        }
        for (BackupPolicy p : policies.findEingeschalteteMitNode()) {
            Subscription sub = p.getSubscription();
            try {
                self.getObject().probeAusfuehren(self.getObject().probeAnlegen(sub.getId(), null, "zeitplan"));
            } catch (KastraException e) {
                alerts.alarm("RESTORE_TEST_FAILED", AlertService.WARNING, "RESTORE_TEST_FAILED:" + sub.getId(),
                        "Restore-Test von " + sub.getName() + " fehlgeschlagen", e.getMessage());
            }
        }
    }

    /** Schritt 1: sucht den jüngsten gelungenen Lauf und legt den Test mit dessen Zahlen an. */
    @Transactional
    public Probe probeAnlegen(long subscriptionId, Long userId, String username) {
        Subscription sub = subscription(subscriptionId);
        Server server = speicherPruefen(sub);
        BackupPolicy policy = policies.findBySubscriptionId(subscriptionId).orElse(null);
        BackupRun letzter = policy == null ? null : runs.findByPolicyIdOrderByIdDesc(policy.getId()).stream()
                .filter(r -> "SUCCEEDED".equals(r.getStatus())).findFirst().orElse(null);
        if (letzter == null) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Von " + sub.getName() + " gibt es noch keine gelungene Sicherung, die sich probeweise "
                            + "zurückholen ließe.")
                    .hint("Sichere die Subscription zuerst.");
        }
        RestoreTest test = new RestoreTest();
        test.setSubscription(sub);
        test.setServer(server);
        test.setSnapshotId(letzter.getSnapshotId());
        test.setExpectedFiles(letzter.getFiles());
        test.setExpectedBytes(letzter.getBytes());
        test.setTriggeredBy(username);
        test = restoreTests.save(test);
        return new Probe(test.getId(), server.getId(), subscriptionId, sub.getName(), letzter.getSnapshotId(),
                policy.getRepositoryPassword(), letzter.getFiles(), letzter.getBytes(), userId, username);
    }

    /**
     * Schritt 2: holt den ganzen Snapshot in einen eigenen Ordner des Nodes, nie über die Daten der
     * Subscription, und räumt den Ordner danach wieder weg.
     */
    @Async("nodeCommandExecutor")
    public void probeAusfuehren(Probe probe) {
        String ordner = PROBE_ORDNER + probe.testId();
        long beginn = System.nanoTime();
        String antwort = null;
        String fehler = null;
        try {
            antwort = apply.run(probe.serverId(), CommandType.COMMAND_BACKUP_RESTORE,
                    Map.of("repository", MoveExecutor.repository(probe.subscriptionId()), "password", probe.passwort(),
                            "snapshot", probe.snapshot()),
                    payload(Map.of("pfade", List.of(Map.of("quelle", "/", "ziel", ordner, "besitzer", "")))),
                    SICHERUNG_TIMEOUT).getPayload().toStringUtf8();
        } catch (RuntimeException e) {
            fehler = MoveExecutor.text(e);
        }
        double dauer = Duration.ofNanos(System.nanoTime() - beginn).toMillis() / 1000.0;
        try {
            apply.run(probe.serverId(), CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", ordner), AUFRAEUMEN_TIMEOUT);
        } catch (RuntimeException e) {
            log.warn("Restore-Test {}: der Ordner {} ließ sich nicht entfernen: {}", probe.testId(), ordner, MoveExecutor.text(e));
        }
        self.getObject().probeAbschliessen(probe, antwort, fehler, dauer);
    }

    /** Schritt 3: zurückgeholte gegen erwartete Zahlen, Audit und Alarm oder Entwarnung. */
    @Transactional
    public void probeAbschliessen(Probe probe, String antwort, String fehler, double dauer) {
        RestoreTest test = restoreTests.findById(probe.testId()).orElseThrow();
        if (fehler == null) {
            JsonNode n = lesen(antwort);
            if (n == null) {
                fehler = "Die Antwort des Nodes war nicht lesbar: " + antwort;
            } else {
                test.setFiles(n.path("dateien").asLong());
                test.setBytes(n.path("bytes").asLong());
                if (test.getFiles() != probe.dateien() || test.getBytes() != probe.bytes()) {
                    fehler = "Zurückgeholt: " + test.getFiles() + " von " + probe.dateien() + " Datei(en), "
                            + test.getBytes() + " von " + probe.bytes() + " Bytes.";
                }
            }
        }
        test.setStatus(fehler == null ? "SUCCEEDED" : "FAILED");
        test.setError(fehler);
        test.setDurationSeconds(dauer);
        test.setFinishedAt(Instant.now());
        audit.record(probe.userId(), probe.username(), "RESTORE_TEST", "subscription",
                String.valueOf(probe.subscriptionId()), fehler == null ? "OK" : "FAILED",
                fehler != null ? fehler : "Snapshot " + probe.snapshot() + ", " + test.getFiles() + " Datei(en)");
        String key = "RESTORE_TEST_FAILED:" + probe.subscriptionId();
        if (fehler == null) {
            alerts.entwarnung("RESTORE_TEST_FAILED", key, "Restore-Test von " + probe.name() + " ist wieder gelungen");
        } else {
            alerts.alarm("RESTORE_TEST_FAILED", AlertService.WARNING, key,
                    "Restore-Test von " + probe.name() + " fehlgeschlagen", fehler);
        }
    }

    // ── gemeinsam ───────────────────────────────────────────────────────────

    private Subscription subscription(long id) {
        return subscriptions.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
    }

    /** Der Node der Subscription, sofern er einen Sicherungsspeicher einbindet. */
    private Server speicherPruefen(Subscription sub) {
        Server server = sub.getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Die Subscription " + sub.getName() + " liegt auf keinem Node. Es wurde nichts gesichert.");
        }
        if (speicherVon(server.getId()).isEmpty()) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Auf dem Node " + server.getHostname() + " ist kein Sicherungsspeicher eingerichtet. Die "
                            + "Sicherung von " + sub.getName() + " hätte keinen Ort.")
                    .hint("Richte auf dem Node einen Sicherungsspeicher ein.");
        }
        return server;
    }

    private JsonNode lesen(String antwort) {
        try {
            return json.readTree(antwort == null || antwort.isBlank() ? "{}" : antwort);
        } catch (Exception e) {
            return null;
        }
    }

    private ByteString payload(Object o) {
        try {
            return ByteString.copyFromUtf8(json.writeValueAsString(o));
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Der Auftrag an den Node ließ sich nicht bauen.")
                    .detail(e.getMessage());
        }
    }

    private static int anteil(long teil, long ganz) {
        return (int) Math.max(0, Math.min(100, teil * 100 / ganz));
    }

    private static String gib(long bytes) {
        return String.format(Locale.GERMAN, "%.1f GiB", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }
}
