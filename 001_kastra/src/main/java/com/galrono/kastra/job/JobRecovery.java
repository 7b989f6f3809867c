/*
 * Once the application is ready, finds every job still marked QUEUED or RUNNING and closes it as
 * FAILED with an internal error code, a message and a hint pointing to a new rollout. aufraeumen
 * is the event entry point and runs the whole pass in one transaction, while auftraege does the
 * work.
 */
package com.galrono.kastra.job;

import com.galrono.kastra.domain.Job;
import com.galrono.kastra.repo.JobRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Räumt beim Start der Control Plane auf: Jobs, die ein Neustart in
 * {@code QUEUED} oder {@code RUNNING} hinterlassen hat, werden als
 * fehlgeschlagen vermerkt.
 */
@Component
public class JobRecovery {

    private static final Logger log = LoggerFactory.getLogger(JobRecovery.class);

    private final JobRepository jobs;

    public JobRecovery(JobRepository jobs) {
        this.jobs = jobs;
    }

    @EventListener(ApplicationReadyEvent.class)
    @Transactional
    public void aufraeumen() {
        auftraege();
    }

    /**
     * Auftraege, die beim vorigen Stopp noch laufend oder eingereiht waren,
     * werden abgebrochen, nicht "weitergelaufen". Was auf dem Node bereits
     * geschrieben wurde, bleibt stehen.
     */
    private void auftraege() {
        java.util.List<Job> offen = jobs.findByStatusIn(java.util.List.of("QUEUED", "RUNNING"));
        if (offen.isEmpty()) {
            return;
        }
        // All affected jobs share this one finishedAt value. With no open jobs the method returns
        // early, so nothing is saved or logged.
        java.time.Instant jetzt = java.time.Instant.now();
        for (Job j : offen) {
            j.setStatus("FAILED");
            j.setFinishedAt(jetzt);
            j.setErrorCode(com.galrono.kastra.error.ErrorCode.INTERNAL_ERROR.name());
            j.setErrorMessage("Die Control Plane wurde neu gestartet, während dieser Auftrag lief. "
                    + "Was auf dem Node bereits geschrieben wurde, bleibt stehen.");
            j.setErrorHint("Der nächste Rollout stellt den Soll-Zustand wieder her: \"Jetzt ausrollen\" auf der Node-Seite.");
            j.setMessage("Abgebrochen durch einen Neustart");
        }
        // All changed jobs are written back in a single saveAll inside the transaction opened by
        // aufraeumen.
        jobs.saveAll(offen);
        log.info("{} Auftraege aus einem vorigen Lauf als abgebrochen vermerkt", offen.size());
    }
}
