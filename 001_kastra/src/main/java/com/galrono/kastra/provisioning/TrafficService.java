/*
 * Pulls daily traffic counters per vhost from online nodes and adds them to
 * TrafficDailyRepository. collectAll loops over the registry's online servers, while collect sends
 * COMMAND_TRAFFIC_COLLECT through ApplyService and parses the JSON payload. It then passes the
 * result to eintragen through the Spring proxy from self, so all writes for one node share one
 * transaction. collectAll runs hourly on the leader.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.TrafficDailyRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sammelt den Traffic je Vhost und Tag von den Nodes ein und schreibt ihn in die Tageszähler.
 */
@Service
public class TrafficService {

    private static final Logger log = LoggerFactory.getLogger(TrafficService.class);

    private final AgentRegistry registry;
    /** Erst durch den Proxy erreicht trägt {@link #eintragen} eine eigene Transaktion. */
    private final ObjectProvider<TrafficService> self;

    private final ApplyService apply;
    private final VhostRepository vhosts;
    private final TrafficDailyRepository traffic;
    private final Leadership leadership;
    /**
     * Built here once and reused for every payload.
     */
    private final ObjectMapper json = new ObjectMapper();

    public TrafficService(AgentRegistry registry, ApplyService apply, VhostRepository vhosts,
            TrafficDailyRepository traffic, Leadership leadership,
            ObjectProvider<TrafficService> self) {
        this.registry = registry;
        this.leadership = leadership;
        this.self = self;
        this.apply = apply;
        this.vhosts = vhosts;
        this.traffic = traffic;
    }

    /**
     * Holt den Traffic von jedem Online-Node ab, stündlich zur Minute 50 auf der führenden
     * Instanz; Fehler einzelner Nodes werden nur protokolliert.
     */
    @Scheduled(cron = "0 50 * * * *")
    public void collectAll() {
        if (!leadership.istFuehrung()) return;
        // A failing node is logged at debug level and skipped, so one unreachable node does not
        // stop collection from the others.
        for (Long serverId : registry.onlineServerIds()) {
            try {
                collect(serverId);
            } catch (Exception e) {
                log.debug("Traffic von Node {} nicht abrufbar: {}", serverId, e.getMessage());
            }
        }
    }

    /** Holt von genau einem Node ab und trägt ein; die Anzahl eingetragener Tag-Zeilen kommt zurück. */
    public int collect(long serverId) {
        // The command carries no parameters (empty map); the returned payload bytes are decoded as
        // UTF-8.
        String payload = apply.run(serverId, CommandType.COMMAND_TRAFFIC_COLLECT, Map.of(), 120).getPayload()
                .toString(StandardCharsets.UTF_8);
        JsonNode node;
        try {
            // An empty payload becomes an empty array, so eintragen sees no entries and returns 0
            // instead of a parse error; unreadable JSON also returns 0 and writes nothing.
            node = json.readTree(payload.isEmpty() ? "[]" : payload);
        } catch (Exception e) {
            log.warn("Traffic-Antwort von Node {} war nicht lesbar", serverId);
            return 0;
        }
        // Calling eintragen through self.getObject() rather than directly lets the @Transactional
        // proxy open the transaction; a plain call from this method would bypass it.
        return self.getObject().eintragen(serverId, node);
    }

    /**
     * Schreibt ausgelesenen Traffic in einer Transaktion ein. Einträge ohne bekannten Vhost, mit
     * unlesbarem Tag oder ganz ohne Zählwerte werden übersprungen.
     */
    @Transactional
    public int eintragen(long serverId, JsonNode node) {
        // Only this node's vhosts are indexed, so a hostname served on another node is skipped;
        // with duplicate hostnames the last one read wins.
        var byHostname = new HashMap<String, Vhost>();
        for (var v : vhosts.findByServerId(serverId)) {
            byHostname.put(v.getHostname(), v);
        }
        int applied = 0;
        for (JsonNode entry : node) {
            var vhost = byHostname.get(entry.path("hostname").asText());
            if (vhost == null) {
                // Hostname ist auf diesem Node unbekannt.
                continue;
            }
            LocalDate day;
            try {
                // The day must be an ISO date in yyyy-MM-dd form; a missing or malformed value
                // throws inside parse and only this entry is skipped.
                day = LocalDate.parse(entry.path("day").asText());
            } catch (RuntimeException e) {
                continue;
            }
            // Missing or non-numeric counters read as 0.
            long in = entry.path("bytesIn").asLong(0L);
            long out = entry.path("bytesOut").asLong(0L);
            long requests = entry.path("requests").asLong(0L);
            if (in == 0 && out == 0 && requests == 0) {  // kein Zugriff -> keine Zeile
                continue;
            }
            add(vhost, day, in, out, requests);
            // Counts entries passed to add, not distinct days; two entries for the same vhost and
            // day count twice.
            applied++;
        }
        return applied;
    }

    /**
     * Addiert die Werte auf die Tageszeile des Vhosts.
     */
    private void add(Vhost vhost, LocalDate day,
                     long in, long out, long requests) {
        // Receives the vhost ID, the day and the three counts for that day.
        traffic.nachtragen(vhost.getId(), day, in, out, requests);
    }
}
