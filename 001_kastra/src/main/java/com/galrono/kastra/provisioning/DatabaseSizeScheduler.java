/*
 * Periodically asks DatabaseService to refresh the database sizes of each server that has the db
 * role and that the agent registry reports online. Only the instance holding leadership does the
 * work, so several running instances do not all contact the same nodes. Servers are handled one
 * after another in a single loop.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Trägt die Größen der Datenbanken im Hintergrund nach, für jeden erreichbaren Node mit der
 * Rolle "db".
 */
@Component
public class DatabaseSizeScheduler {

    private static final Logger log = LoggerFactory.getLogger(DatabaseSizeScheduler.class);

    private final DatabaseService databases;
    private final ServerRepository servers;
    private final AgentRegistry registry;
    private final Leadership leadership;

    public DatabaseSizeScheduler(DatabaseService databases, ServerRepository servers,
                                  AgentRegistry registry, Leadership leadership) {
        this.databases = databases;
        this.servers = servers;
        this.registry = registry;
        this.leadership = leadership;
    }

    /** Alle 15 Minuten ab Minute 7, nur auf der führenden Instanz. */
    @Scheduled(cron = "0 7/15 * * * *")
    public void nachtragen() {
        // Other instances return at once; leadership is checked again on each trigger, so a change
        // of leader takes effect on the next run.
        if (!leadership.istFuehrung()) {
            return;
        }
        for (Server server : servers.findAll()) {
            // Null roles count as having no roles; offline servers are skipped rather than tried
            // and left to fail.
            if (server.getRoles() == null || !server.getRoles().contains("db") || !registry.isOnline(server.getId())) {
                continue;
            }
            try {
                // A RuntimeException from one server is logged and the loop continues with the
                // next, so one failing node does not hold up the others.
                databases.refreshSizes(server.getId());
            } catch (RuntimeException e) {
                // Der nächste Durchgang versucht es erneut.
                log.warn("Groessen von Node {} nicht gelesen: {}", server.getHostname(), e.toString());
            }
        }
    }
}
