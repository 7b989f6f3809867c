/*
 * Runs the status checks every minute on the leading node only. It takes the current plan,
 * measures each check, stores each result on its own, and finally removes stored checks that are
 * no longer planned. A second daily job, also run only on the leader, trims old daily totals.
 */
package com.galrono.kastra.status;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.cluster.Leadership;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Treibt die Pruefungen im Minutentakt. In einer HA-Installation misst nur
 * der fuehrende Knoten.
 */
@Component
public class StatusScheduler {

    private static final Logger log = LoggerFactory.getLogger(StatusScheduler.class);

    private final StatusService status;
    private final AgentRegistry registry;
    private final Leadership leadership;

    public StatusScheduler(StatusService status, AgentRegistry registry, Leadership leadership) {
        this.status = status;
        this.registry = registry;
        this.leadership = leadership;
    }

    /** Jede Minute in Sekunde 15. */
    @Scheduled(cron = "15 * * * * *")
    public void pruefen() {
        // Non-leading nodes skip the whole run, so each result is written once.
        if (!leadership.istFuehrung()) return;

        List<StatusService.Planned> geplant = status.planen();
        int fehler = 0;
        for (StatusService.Planned p : geplant) {
            try {
                // The registry is asked only for checks tied to a server; only AGENT checks use
                // the flag.
                boolean verbunden = p.serverId() != null && registry.isOnline(p.serverId());
                var r = status.messen(p, verbunden);
                status.festhalten(p, r);
                // fehler counts failed results only; checks that threw are logged and not counted.
                if (!r.ok()) fehler++;
            } catch (RuntimeException e) {
                // Eine defekte Pruefung darf die uebrigen nicht aufhalten.
                log.warn("Pruefung {} fehlgeschlagen: {}", p.checkKey(), e.toString());
            }
        }
        if (fehler > 0) {
            log.debug("{} von {} Pruefungen schlagen fehl", fehler, geplant.size());
        }
        // Cleanup uses the same plan as the measuring and runs even if every check threw.
        status.aufraeumen(geplant);
    }

    /** Taeglich 04:25: alte Tagesstaende verfallen. */
    @Scheduled(cron = "0 25 4 * * *")
    public void verlaufKuerzen() {
        if (!leadership.istFuehrung()) return;
        status.verlaufKuerzen();
    }
}
