/*
 * Records the life of a job. create stores it as QUEUED with its server, subscription and vhost, a
 * correlation id and JSON arguments, and start sets RUNNING and the command id. progress and
 * zwischenstand update percent and message, and succeed or fail close the job. Each of these runs
 * in its own REQUIRES_NEW transaction, so a status change is committed even if the caller's
 * transaction later rolls back. Status changes also write job log lines. APPLY_STATE jobs tied to
 * a server raise or clear an APPLY_FAILED alert keyed by the server id.
 */
package com.galrono.kastra.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.JobLog;
import com.galrono.kastra.error.CorrelationId;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.JobLogRepository;
import com.galrono.kastra.repo.JobRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Legt Jobs an und führt Status, Korrelations-ID, Fortschritt, Diff und eine
 * verständliche Fehlermeldung nach.
 */
@Service
public class JobService {

    private static final Logger log = LoggerFactory.getLogger(JobService.class);

    private final JobRepository jobs;
    private final JobLogRepository jobLogs;
    private final ServerRepository servers;
    private final SubscriptionRepository subscriptions;
    private final VhostRepository vhosts;
    private final com.galrono.kastra.alert.AlertService alerts;
    /**
     * Used only to turn args and the diff result into JSON strings.
     */
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Used by appendAll for batch inserts that go straight to the job_log table instead of through
     * the JobLog entity.
     */
    private final org.springframework.jdbc.core.JdbcTemplate jdbc;

    public JobService(JobRepository jobs, JobLogRepository jobLogs, ServerRepository servers,
                      SubscriptionRepository subscriptions, VhostRepository vhosts,
                      com.galrono.kastra.alert.AlertService alerts,
                      org.springframework.jdbc.core.JdbcTemplate jdbc) {
        this.jobs = jobs;
        this.jobLogs = jobLogs;
        this.servers = servers;
        this.subscriptions = subscriptions;
        this.vhosts = vhosts;
        this.alerts = alerts;
        this.jdbc = jdbc;
    }

    /** Neue Jobs entstehen in einer eigenen Transaktion. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Job create(String type, Long serverId, Long subscriptionId, Long vhostId,
                      Map<String, String> args) {
        Job job = new Job();
        job.setType(type);
        job.setStatus("QUEUED");
        if (serverId != null) {
            // An id that finds no row leaves the relation unset without an error.
            servers.findById(serverId).ifPresent(job::setServer);
        }
        if (subscriptionId != null) {
            subscriptions.findById(subscriptionId).ifPresent(job::setSubscription);
        }
        if (vhostId != null) {
            vhosts.findById(vhostId).ifPresent(job::setVhost);
        }
        // Korrelations-ID des laufenden Aufrufs übernehmen; ist sie keine UUID,
        // bekommt der Auftrag eine eigene.
        try {
            job.setCorrelationId(java.util.UUID.fromString(CorrelationId.current()));
        } catch (IllegalArgumentException e) {
            job.setCorrelationId(java.util.UUID.randomUUID());
        }
        try {
            // A null map is stored as "{}", and the same string is the fallback when serialization
            // fails.
            job.setArgs(json.writeValueAsString(args == null ? Map.of() : args));
        } catch (Exception e) {
            job.setArgs("{}");
        }
        return jobs.save(job);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void start(Long jobId, String commandId, String message) {
        // Uses a default progress of 10. The call goes to the overload directly rather than
        // through the Spring proxy, so it runs in the transaction this method opened.
        start(jobId, commandId, message, 10);
    }

    /** Startet den Auftrag mit dem angegebenen Fortschritt. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void start(Long jobId, String commandId, String message, int progress) {
        // A missing job is skipped silently, but the log line below is still written for that id.
        jobs.findById(jobId).ifPresent(j -> {
            j.setStatus("RUNNING");
            j.setCommandId(commandId);
            j.setStartedAt(Instant.now());
            j.setMessage(message);
            j.setProgress(progress);
            jobs.save(j);
        });
        // append is called within this class, so its own annotation has no separate effect and the
        // line commits with this REQUIRES_NEW transaction.
        append(jobId, "INFO", message);
    }

    /**
     * Übernimmt einen Zwischenstand für den laufenden Auftrag dieses Typs.
     *
     * <p>Liefert {@code false}, wenn zum Befehl kein solcher Auftrag läuft.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean zwischenstand(String commandId, String typ, int progress, String message) {
        // The lookup goes by command id. A job of another type, or one no longer RUNNING such as
        // an already SUCCEEDED job, is left unchanged and yields false. Unlike progress, no log
        // line is written.
        return jobs.findByCommandId(commandId)
                .filter(j -> typ.equals(j.getType()) && "RUNNING".equals(j.getStatus()))
                .map(j -> {
                    j.setProgress(progress);
                    j.setMessage(message);
                    jobs.save(j);
                    return true;
                })
                .orElse(false);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void progress(Long jobId, int percent, String message) {
        // Unlike zwischenstand, this is addressed by job id and has no status or type check, and
        // the message is also logged.
        jobs.findById(jobId).ifPresent(j -> {
            j.setProgress(percent);
            j.setMessage(message);
            jobs.save(j);
        });
        append(jobId, "INFO", message);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void succeed(Long jobId, String message, String diff) {
        // Passes an empty warning list, so the stored warning count is 0.
        succeed(jobId, message, diff, java.util.List.of());
    }

    /** Beendet den Auftrag erfolgreich und vermerkt die Zahl der Warnungen. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void succeed(Long jobId, String message, String diff, java.util.List<String> warnungen) {
        jobs.findById(jobId).ifPresent(j -> {
            j.setStatus("SUCCEEDED");
            j.setProgress(100);
            j.setMessage(message);
            // Only the number of warnings is stored, not their texts.
            j.setWarnungen(warnungen.size());
            j.setFinishedAt(Instant.now());
            // Der Rollout ist wieder gelungen — ein offener Alarm wird entwarnt.
            if ("APPLY_STATE".equals(j.getType()) && j.getServer() != null) {
                // The key is the same one meldeRollout uses to raise the alert, so this success
                // closes the alert from an earlier failed rollout on the same server.
                alerts.entwarnung(
                        "APPLY_FAILED",
                        "APPLY_FAILED:" + j.getServer().getId(),
                        "Rollout auf " + j.getServer().getHostname() + " ist wieder gelungen");
            }
            if (diff != null && !diff.isEmpty()) {
                try {
                    // Stored as the object {"diff": ...}. A null or empty diff leaves any existing
                    // result untouched.
                    j.setResult(json.writeValueAsString(Map.of("diff", diff)));
                } catch (Exception e) {
                    // ohne Diff weiter — der Abschluss wird trotzdem gespeichert
                }
            }
            jobs.save(j);
        });
        append(jobId, "INFO", message);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void fail(Long jobId, ErrorCode code, String message, String hint, String detail) {
        jobs.findById(jobId).ifPresent(j -> {
            j.setStatus("FAILED");
            j.setFinishedAt(Instant.now());
            j.setErrorCode(code.name());
            j.setErrorMessage(message);
            j.setErrorHint(hint);
            j.setErrorDetail(detail);
            j.setMessage(message);
            jobs.save(j);
        });
        // The message and, when not blank, the detail become two separate ERROR log lines.
        append(jobId, "ERROR", message);
        if (detail != null && !detail.isBlank()) {
            append(jobId, "ERROR", detail);
        }
        log.warn("Job {} fehlgeschlagen: {} - {}", jobId, code, message);

        // Ein gescheiterter Rollout löst einen Alarm aus.
        meldeRollout(jobId, message, detail);
    }

    private void meldeRollout(Long jobId, String message, String detail) {
        // Reloads the job after the save in fail. Only APPLY_STATE jobs with a server lead to an
        // alert.
        jobs.findById(jobId).ifPresent(j -> {
            if ("APPLY_STATE".equals(j.getType()) && j.getServer() != null) {
                String schluessel = "APPLY_FAILED:" + j.getServer().getId();
                // While an alert with this key is open, repeated failures on the same server add
                // nothing until a successful rollout clears it.
                if (alerts.istOffen(schluessel)) {
                    return; // schon gemeldet
                }
                // The alert body is the message, followed by the detail on a new line when there
                // is one.
                alerts.alarm(
                        "APPLY_FAILED",
                        "warning",
                        schluessel,
                        "Rollout auf " + j.getServer().getHostname() + " fehlgeschlagen",
                        message + (detail == null || detail.isBlank() ? "" : System.lineSeparator() + detail));
                return;
            }
        });
    }

    /** Schreibt eine Zeile ins Job-Log; leere Texte werden übergangen. */
    @Transactional
    public void append(Long jobId, String severity, String text) {
        if (text != null && !text.isBlank()) {
            jobLogs.save(zeile(jobId, severity, text));
        }
    }

    /** Schreibt mehrere Zeilen in einem Batch-INSERT ins Job-Log; leere Texte werden übergangen. */
    @Transactional
    public void appendAll(Long jobId, java.util.List<Zeile> zeilen) {
        // Blank texts are dropped before any database access, and if none remain nothing is sent.
        java.util.List<Zeile> gut = zeilen.stream()
                .filter(z -> z.text() != null && !z.text().isBlank())
                .toList();
        if (gut.isEmpty()) {
            return;
        }
        // All rows go in one batch whose size equals the list length. A null severity becomes INFO
        // here, whereas append stores the given severity as it is.
        jdbc.batchUpdate(
                "INSERT INTO job_log (job_id, severity, text) VALUES (?, ?, ?)",
                gut,
                gut.size(),
                (ps, z) -> {
                    ps.setLong(1, jobId);
                    ps.setString(2, z.severity() == null ? "INFO" : z.severity());
                    ps.setString(3, z.text());
                });
    }

    /** Eine Zeile für {@code appendAll}: Schweregrad (ohne Angabe INFO) und Text. */
    public record Zeile(String severity, String text) {}

    /**
     * Builds an unsaved JobLog entity for append to persist.
     */
    private static JobLog zeile(Long jobId, String severity, String text) {
        JobLog l = new JobLog();
        l.setJobId(jobId);
        l.setSeverity(severity);
        l.setText(text);
        return l;
    }

    @Transactional(readOnly = true)
    public Job get(Long id) {
        // An unknown id raises NOT_FOUND instead of returning null.
        return jobs.findById(id).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Der Job existiert nicht."));
    }
}
