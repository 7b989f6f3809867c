/*
 * Turns one agent heartbeat into normalized figures and hands them to the repository, which merges
 * them into the node's row for the current hour. Ratios are forced into 0..1 through anteil, while
 * other values are only made finite and non-negative through endlich. A repository failure is
 * logged instead of thrown.
 */
package com.galrono.kastra.auslastung;

import com.galrono.kastra.domain.Server;
import com.galrono.kastra.grpc.v1.Heartbeat;
import com.galrono.kastra.repo.NodeAuslastungRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Verdichtet den Heartbeat eines Node in seinen Stunden-Topf.
 *
 * Der Eintrag haengt an der Stunde, in der das Signal ankommt (Uhr dieses Prozesses,
 * nicht ein Zeitstempel des Agenten).
 */
@Component
public class AuslastungAufzeichnung {

    private static final Logger log = LoggerFactory.getLogger(AuslastungAufzeichnung.class);

    private final NodeAuslastungRepository rows;

    public AuslastungAufzeichnung(NodeAuslastungRepository rows) {
        this.rows = rows;
    }

    /**
     * Verdichtet einen Heartbeat in den Stunden-Topf seines Node.
     *
     * @param server der Node
     * @param hb     der Herzschlag; ein ungueltiger oder negativer Wert wird zu 0
     */
    @Transactional
    public void verdichte(Server server, Heartbeat hb) {
        // Without a server ID there is no row to merge into, so the heartbeat is dropped.
        if (server == null || server.getId() == null || hb == null) {
            return;
        }
        // Truncating to the hour gives every heartbeat from 14:00 to 14:59 the same key, 14:00.
        var stunde = Instant.now().truncatedTo(ChronoUnit.HOURS);
        // Missing or non-positive core counts fall back to 1, so the division below never divides
        // by zero. A load1 of 3.0 on 4 cores gives 0.75, and that value is not capped at 1.
        var kerne = server.getCpuCores() != null && server.getCpuCores() > 0
                ? server.getCpuCores() : 1;

        // Last 1m auf den Kern normiert.
        var last = endlich(hb.getLoad1() / kerne);
        // Speicherbelegung [0..1]; der gemeldete Gesamtspeicher gilt, ansonsten der hinterlegte Wert.
        var ramGesamt = hb.getMemoryTotalBytes() > 0
                ? hb.getMemoryTotalBytes()
                : (server.getMemoryTotalBytes() != null ? server.getMemoryTotalBytes() : 0L);
        // Used memory is total minus available: 8 GiB total with 2 GiB available gives 0.75. With
        // no total from either source the share is 0.
        var ram = ramGesamt > 0
                ? anteil((double) (ramGesamt - hb.getMemoryAvailableBytes()) / ramGesamt)
                : 0.0;
        // Plattenbelegung [0..1].
        var plattenGesamt = hb.getDiskTotalBytes();
        var plattenFrei = hb.getDiskFreeBytes();
        // A disk reporting zero total bytes yields 0.0 instead of dividing by zero; the raw free
        // and total bytes are still passed on unchanged.
        var platte = plattenGesamt > 0
                ? anteil((double) (plattenGesamt - plattenFrei) / plattenGesamt)
                : 0.0;
        // Belegter Swap.
        var swap = Math.max(0L, hb.getSwapTotalBytes() - hb.getSwapFreeBytes());
        // Nur wenn mindestens ein CPU-Satz gemeldet ist, zaehlt das Sample als CPU-Messung.
        var cpuMessbar = hb.getCpuBusyRatio() > 0 || hb.getCpuIowaitRatio() > 0
                || hb.getCpuStealRatio() > 0;

        try {
            // The counter argument is 1 when any CPU ratio was above zero, otherwise 0. An
            // all-zero CPU report is therefore passed as not measured, although its ratios still
            // arrive as 0.
            rows.verdichte(server.getId(), stunde, cpuMessbar ? 1 : 0,
                    anteil(hb.getCpuBusyRatio()), anteil(hb.getCpuIowaitRatio()),
                    anteil(hb.getCpuStealRatio()), last, ram, platte, swap, plattenFrei,
                    plattenGesamt);
        } catch (RuntimeException e) {
            // The exception is logged and not rethrown, so a failed merge does not propagate to
            // the caller.
            log.warn("Auslastung von Node {} nicht verdichtet: {}",
                    server.getHostname(), e.toString());
        }
    }

    private static double anteil(double wert) {
        return Math.min(endlich(wert), 1.0);
    }

    private static double endlich(double wert) {
        // NaN, infinity and negatives all map to 0.0, so -0.2 becomes 0.0. A value of 1.7 passes
        // this method unchanged, and only anteil caps it to 1.0.
        return Double.isNaN(wert) || Double.isInfinite(wert) || wert < 0 ? 0.0 : wert;
    }
}
