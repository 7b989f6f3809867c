/*
 * Carries out a subscription move between two nodes in the background, after MoveService has
 * committed the RUNNING move. It loads the plan through MoveState, opens a SUBSCRIPTION_MOVE job
 * and then works through the phases: suspend the subscription, back up home, mail directories and
 * databases on the source into the subscription's repository on the shared backup storage,
 * restore that snapshot on the target, repoint the panel rows, rewrite the DNS records, lift the
 * suspension and have every touched node roll out its state, and finally issue the Let's Encrypt
 * certificates again on the target. Each phase is recorded on the move row as it starts. A
 * failure before the repoint removes what the restore left on the target and lifts the
 * suspension again; the source keeps the only complete copy, which MoveService.cleanupSource
 * removes only after success.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.agent.NodeStateBuilder;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Führt den Umzug einer Subscription auf einen anderen Node aus.
 *
 * <p>Der Stand jedes Schritts liegt in der Datenbank ({@link MoveState}); der Ablauf selbst
 * steht hier.
 */
@Component
public class MoveExecutor {

    private static final Logger log = LoggerFactory.getLogger(MoveExecutor.class);

    /** Art des Auftrags, der den Umzug trägt. */
    public static final String JOB_TYP = "SUBSCRIPTION_MOVE";

    /** Obergrenze für Sicherung und Wiederherstellung auf dem Node. */
    private static final int UEBERTRAGUNG_TIMEOUT = 6 * 60 * 60;
    private static final int ZERTIFIKAT_TIMEOUT = 180;
    private static final int AUFRAEUMEN_TIMEOUT = 900;
    private static final int DB_TIMEOUT = 120;

    /** Ein Let's-Encrypt-Zertifikat, das auf dem Ziel neu ausgestellt wird. */
    public record CertTask(String hostname, List<String> namen) {
    }

    /** Was umzieht und wohin; unveränderlich, von {@link MoveState#load} gebaut. */
    public record Plan(Long moveId, Long subscriptionId, String unixUser, String homeDir,
            Long sourceId, String sourceHostname, Long targetId, String targetHostname,
            List<String> sourceIpv4, List<String> sourceIpv6,
            List<String> targetIpv4, List<String> targetIpv6,
            List<String> mailDirs, List<CertTask> certs) {
    }

    private final MoveState state;
    private final ApplyService apply;
    private final NodeStateBuilder nodes;
    private final JobService jobs;
    /** Only read once, to learn whether the subscription was suspended before the move. */
    private final SubscriptionRepository subscriptions;
    /** Takes the new validity after a certificate was issued again on the target. */
    private final CertificateRepository certificates;
    private final ObjectMapper json = new ObjectMapper();

    public MoveExecutor(MoveState state, ApplyService apply, NodeStateBuilder nodes, JobService jobs,
            SubscriptionRepository subscriptions, CertificateRepository certificates) {
        this.state = state;
        this.apply = apply;
        this.nodes = nodes;
        this.jobs = jobs;
        this.subscriptions = subscriptions;
        this.certificates = certificates;
    }

    /** Das Repository einer Subscription auf dem Sicherungsspeicher. */
    static String repository(long subscriptionId) {
        return "sub-" + subscriptionId;
    }

    /**
     * Führt den Umzug aus. Läuft nach dem Commit im Hintergrund; Fehler landen am Umzug und im
     * Auftrag, nicht beim Aufrufer.
     */
    @Async
    public void run(Long moveId, String repositoryPassword) {
        Plan plan;
        try {
            plan = state.load(moveId);
        } catch (RuntimeException e) {
            log.error("Umzug {} liess sich nicht laden", moveId, e);
            state.failed(moveId, text(e));
            return;
        }

        long jobId = jobs.create(JOB_TYP, plan.targetId(), plan.subscriptionId(), null,
                Map.of("umzug", String.valueOf(moveId), "von", plan.sourceHostname(),
                        "nach", plan.targetHostname())).getId();
        state.setJob(moveId, jobId);
        jobs.start(jobId, null, "Die Subscription zieht von " + plan.sourceHostname() + " nach "
                + plan.targetHostname() + " um.", 0);

        // A subscription that was already suspended stays suspended; the move neither sets nor
        // lifts the flag then.
        boolean warGesperrt = subscriptions.findById(plan.subscriptionId())
                .map(Subscription::isSuspended).orElse(false);
        boolean gesperrt = false;
        boolean zielBeschrieben = false;
        boolean umgehaengt = false;
        List<MoveState.DbInfo> datenbanken = List.of();
        List<String> pfade = new ArrayList<>();
        pfade.add(plan.homeDir());
        pfade.addAll(plan.mailDirs());
        String repository = repository(plan.subscriptionId());

        try {
            state.phase(moveId, "SUSPEND");
            if (!warGesperrt) {
                state.setSuspended(plan.subscriptionId(), true);
                gesperrt = true;
                nodes.scheduleApply(plan.sourceId());
                jobs.append(jobId, "INFO", "Die Subscription ist für die Dauer des Umzugs gesperrt.");
            }

            state.phase(moveId, "BACKUP");
            datenbanken = state.databaseInfos(plan.subscriptionId());
            String befehl = UUID.randomUUID().toString();
            jobs.start(jobId, befehl, "Sicherung auf " + plan.sourceHostname() + ": "
                    + String.join(", ", pfade) + (datenbanken.isEmpty() ? ""
                    : " und " + datenbanken.size() + " Datenbank(en)"), 10);
            Map<String, Object> sichern = new LinkedHashMap<>();
            sichern.put("pfade", pfade);
            sichern.put("datenbanken", datenbanken.stream().map(MoveState.DbInfo::name).toList());
            CommandResult gesichert = apply.run(plan.sourceId(), CommandType.COMMAND_BACKUP_RUN,
                    Map.of("repository", repository, "password", repositoryPassword,
                            "tag", "umzug-" + moveId),
                    payload(sichern), UEBERTRAGUNG_TIMEOUT, befehl);
            String snapshot = antwort(gesichert).path("snapshot").asText("");
            if (snapshot.isBlank()) {
                throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                        "Die Sicherung auf " + plan.sourceHostname() + " meldete keinen Snapshot.");
            }

            state.phase(moveId, "RESTORE");
            befehl = UUID.randomUUID().toString();
            jobs.start(jobId, befehl, "Wiederherstellung von Snapshot " + snapshot + " auf "
                    + plan.targetHostname(), 40);
            zielBeschrieben = true;
            apply.run(plan.targetId(), CommandType.COMMAND_BACKUP_RESTORE,
                    Map.of("repository", repository, "password", repositoryPassword, "snapshot", snapshot),
                    payload(wiederherstellen(plan, datenbanken)), UEBERTRAGUNG_TIMEOUT, befehl);

            state.phase(moveId, "REPOINT");
            state.repoint(moveId, plan.subscriptionId());
            umgehaengt = true;
            jobs.progress(jobId, 70, "Subscription, Datenbanken und Maildomains gehören jetzt zu "
                    + plan.targetHostname() + ".");

            state.phase(moveId, "DNS");
            Set<Long> dnsNodes = new LinkedHashSet<>();
            for (MoveState.RecordChange c : state.rewriteDns(plan)) {
                jobs.append(jobId, "INFO", "DNS " + c.zoneName() + ": " + c.description());
                if (c.zoneServerId() != null) {
                    dnsNodes.add(c.zoneServerId());
                }
            }

            state.phase(moveId, "APPLY");
            if (gesperrt) {
                state.setSuspended(plan.subscriptionId(), false);
                gesperrt = false;
            }
            jobs.progress(jobId, 85, "Die Nodes übernehmen den neuen Stand.");
            nodes.scheduleApply(plan.targetId());
            nodes.scheduleApply(plan.sourceId());
            dnsNodes.stream()
                    .filter(id -> !id.equals(plan.targetId()) && !id.equals(plan.sourceId()))
                    .forEach(nodes::scheduleApply);

            state.phase(moveId, "CERTS");
            List<String> warnungen = zertifikate(plan, jobId);

            state.finish(moveId, snapshot, datenbanken.stream().map(MoveState.DbInfo::name).toList());
            jobs.succeed(jobId, "Die Subscription ist nach " + plan.targetHostname() + " umgezogen. "
                    + "Die Daten auf " + plan.sourceHostname() + " bleiben, bis die Quelle aufgeräumt wird.",
                    null, warnungen);
        } catch (RuntimeException e) {
            log.error("Umzug {} gescheitert", moveId, e);
            // Cleanup runs before the move is marked FAILED, so no new move of this subscription
            // can start while it is still at work on the target.
            aufraeumen(plan, jobId, gesperrt, zielBeschrieben && !umgehaengt, umgehaengt, datenbanken);
            state.failed(moveId, text(e));
            if (e instanceof KastraException k) {
                jobs.fail(jobId, k.code(), k.getMessage(), k.hint(), k.detail());
            } else {
                jobs.fail(jobId, ErrorCode.INTERNAL_ERROR, "Der Umzug ist unerwartet abgebrochen.",
                        "Die Daten auf " + plan.sourceHostname() + " sind unverändert.",
                        String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Home and mail directories go back to the same paths; the home belongs to the subscription's
     * user, the mail directories keep the owner recorded in the snapshot (empty besitzer).
     */
    private static Map<String, Object> wiederherstellen(Plan plan, List<MoveState.DbInfo> datenbanken) {
        List<Map<String, String>> pfade = new ArrayList<>();
        pfade.add(Map.of("quelle", plan.homeDir(), "ziel", plan.homeDir(), "besitzer", plan.unixUser()));
        for (String dir : plan.mailDirs()) {
            pfade.add(Map.of("quelle", dir, "ziel", dir, "besitzer", ""));
        }
        List<Map<String, String>> dbs = new ArrayList<>();
        for (MoveState.DbInfo db : datenbanken) {
            dbs.add(Map.of("name", db.name(), "charset", Objects.toString(db.charset(), ""),
                    "collation", Objects.toString(db.collation(), "")));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pfade", pfade);
        m.put("datenbanken", dbs);
        return m;
    }

    /**
     * Stellt die Let's-Encrypt-Zertifikate auf dem Ziel neu aus. Ein Fehlschlag hält den Umzug
     * nicht auf; er wird als Warnung vermerkt und am Zertifikat festgehalten.
     */
    private List<String> zertifikate(Plan plan, long jobId) {
        List<String> warnungen = new ArrayList<>();
        for (CertTask t : plan.certs()) {
            try {
                String antwort = apply.run(plan.targetId(), CommandType.COMMAND_CERT_ISSUE, Map.of(
                        "hostname", t.hostname(),
                        "sans", String.join(",", t.namen()),
                        "email", "",
                        "staging", "false"), ZERTIFIKAT_TIMEOUT).getPayload().toString(StandardCharsets.UTF_8);
                vermerken(t.hostname(), antwort, null);
                jobs.append(jobId, "INFO", "Zertifikat für " + t.hostname() + " auf "
                        + plan.targetHostname() + " ausgestellt.");
            } catch (RuntimeException e) {
                String w = "Das Zertifikat für " + t.hostname() + " ließ sich auf " + plan.targetHostname()
                        + " nicht ausstellen: " + text(e) + ". Stelle es unter der Domain neu aus, "
                        + "sobald der DNS-Eintrag auf den neuen Node zeigt.";
                warnungen.add(w);
                jobs.append(jobId, "WARN", w);
                try {
                    vermerken(t.hostname(), null, text(e));
                } catch (RuntimeException nicht) {
                    log.warn("Zertifikatsfehler für {} nicht vermerkt", t.hostname(), nicht);
                }
            }
        }
        return warnungen;
    }

    /** Writes the attempt onto the vhost certificate; the payload is applied only on success. */
    private void vermerken(String hostname, String antwort, String fehler) {
        for (Certificate c : certificates.findByVhostHostnames(List.of(hostname))) {
            c.setLastAttempt(Instant.now());
            c.setLastError(fehler);
            if (antwort != null) {
                Zertifikatsantwort.uebernehmen(c, antwort);
            }
            certificates.save(c);
        }
    }

    /**
     * Nach einem Fehlschlag: Reste auf dem Ziel entfernen (nur solange die Subscription noch auf
     * die Quelle zeigt), die Sperre aufheben und die Nodes den Stand übernehmen lassen. Jeder
     * Schritt für sich; was misslingt, steht als Warnung im Auftrag.
     */
    private void aufraeumen(Plan plan, long jobId, boolean gesperrt, boolean zielReste, boolean umgehaengt,
            List<MoveState.DbInfo> datenbanken) {
        if (zielReste) {
            List<String> pfade = new ArrayList<>();
            pfade.add(plan.homeDir());
            pfade.addAll(plan.mailDirs());
            versuchen(jobId, "Die Reste auf " + plan.targetHostname() + " ließen sich nicht entfernen",
                    () -> apply.run(plan.targetId(), CommandType.COMMAND_MOVE_CLEANUP,
                            Map.of("paths", String.join(",", pfade)), AUFRAEUMEN_TIMEOUT));
            for (MoveState.DbInfo db : datenbanken) {
                versuchen(jobId, "Die Datenbank " + db.name() + " auf " + plan.targetHostname()
                                + " ließ sich nicht entfernen",
                        () -> apply.run(plan.targetId(), CommandType.COMMAND_DB_DROP,
                                Map.of("name", db.name()), DB_TIMEOUT));
            }
        }
        if (gesperrt) {
            versuchen(jobId, "Die Sperre der Subscription ließ sich nicht aufheben",
                    () -> state.setSuspended(plan.subscriptionId(), false));
        }
        // Once repointed, the subscription lives on the target, so both nodes need the new state.
        if (gesperrt || umgehaengt) {
            nodes.scheduleApply(plan.sourceId());
        }
        if (umgehaengt) {
            nodes.scheduleApply(plan.targetId());
        }
    }

    private void versuchen(long jobId, String wennNicht, Runnable schritt) {
        try {
            schritt.run();
        } catch (RuntimeException e) {
            log.warn("{}", wennNicht, e);
            jobs.append(jobId, "WARN", wennNicht + ": " + text(e));
        }
    }

    private com.fasterxml.jackson.databind.JsonNode antwort(CommandResult r) {
        try {
            return json.readTree(r.getPayload().toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(e.getMessage());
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

    /** Message plus detail of a KastraException; the bare message (never null) otherwise. */
    static String text(RuntimeException e) {
        if (e instanceof KastraException k && k.detail() != null) {
            return k.getMessage() + " (" + k.detail() + ")";
        }
        return String.valueOf(e.getMessage());
    }
}
