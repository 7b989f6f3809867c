/*
 * Hands out internal ports per server and purpose and stores each assignment as a PortAllocation
 * through PortAllocationRepository. allocate returns the existing apache or node port of a vhost
 * or creates one, while docker ports go through allocateContainerPort, which always creates a new
 * record; releaseContainerPort and releaseFor remove records. umziehen moves a record to another
 * server, and zuruecksetzen writes saved values back to undo such a move. Every new port comes
 * from nextFree, which takes the lowest port in the purpose's range that is neither used on that
 * server nor reserved.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.PortAllocationRepository;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Vergibt interne Ports je Server und Zweck (apache, node, docker).
 * Eine Vergabe pro (vhost, purpose) ist idempotent.
 */
@Service
public class PortService {

    private final PortAllocationRepository repo;
    private final KastraProperties props;
    private final int eigenerPort;

    /**
     * eigenerPort is the application's own server.port, 8443 when unset; nextFree always treats it
     * as taken.
     */
    public PortService(PortAllocationRepository repo, KastraProperties props,
                       @Value("${server.port:8443}") int eigenerPort) {
        this.repo = repo;
        this.props = props;
        this.eigenerPort = eigenerPort;
    }

    /** Liefert den vorhandenen Port oder vergibt den nächsten freien. */
    @Transactional
    public int allocate(Server server, Vhost vhost, String purpose) {
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Ohne zugewiesenen Node kann kein Port vergeben werden. Es wurde nichts geändert.")
                    .hint("Weise der Subscription zuerst einen Node zu.");
        }
        // Docker is refused because this lookup returns a single record per vhost and purpose,
        // while a vhost can hold several docker ports.
        if ("docker".equals(purpose)) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Container-Ports werden über allocateContainerPort vergeben.")
                    .hint("Das ist ein Programmfehler, kein Bedienfehler.");
        }
        // Repeated calls for the same vhost and purpose return the stored port; a record is
        // created and saved only when none exists.
        return repo.findByVhostIdAndPurpose(vhost.getId(), purpose)
                .map(PortAllocation::getPort)
                .orElseGet(() -> {
                    int port = nextFree(server, purpose);
                    PortAllocation a = new PortAllocation();
                    a.setServer(server);
                    a.setVhost(vhost);
                    a.setPurpose(purpose);
                    a.setPort(port);
                    repo.save(a);
                    return port;
                });
    }

    /** Apache-Port des Vhosts; null, wenn keiner vergeben ist. */
    @Transactional(readOnly = true)
    public Integer apachePort(long vhostId) {
        return repo.findByVhostIdAndPurpose(vhostId, "apache")
                .map(PortAllocation::getPort).orElse(null);
    }

    /** Vergibt jedes Mal einen neuen Container-Port. */
    @Transactional
    public int allocateContainerPort(Server server, Vhost vhost) {
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Ohne zugewiesenen Node kann kein Port vergeben werden. Es wurde nichts geändert.")
                    .hint("Weise der Subscription zuerst einen Node zu.");
        }
        // There is no lookup first, so every call adds another docker record for the vhost.
        int port = nextFree(server, "docker");
        PortAllocation a = new PortAllocation();
        a.setServer(server);
        a.setVhost(vhost);
        a.setPurpose("docker");
        a.setPort(port);
        repo.save(a);
        return port;
    }

    @Transactional
    public void releaseContainerPort(long vhostId, int port) {
        // Only the first docker record with that port is deleted; an unknown port leaves
        // everything unchanged.
        for (PortAllocation a : repo.findByVhostId(vhostId)) {
            if ("docker".equals(a.getPurpose()) && a.getPort() == port) {
                repo.delete(a);
                return;
            }
        }
    }

    @Transactional
    public void releaseFor(long vhostId) {
        // Removes every record of the vhost, whatever its purpose.
        repo.deleteAll(repo.findByVhostId(vhostId));
    }

    /**
     * Stellt den Datensatz auf einen anderen Server um. Der bisherige Port bleibt,
     * wenn er dort frei ist; sonst wird neu vergeben.
     */
    @Transactional
    public int umziehen(PortAllocation a, Server ziel) {
        // The current port is offered as the wish port, so it survives the move when it lies in
        // the range and is unused on the target; the record itself is changed and saved.
        int port = nextFree(ziel, a.getPurpose(), a.getPort());
        a.setServer(ziel);
        a.setPort(port);
        repo.save(a);
        return port;
    }

    /** Stellt Server und Port eines Datensatzes wieder her. */
    @Transactional
    public void zuruecksetzen(PortAllocation a, Server server, int port) {
        // Writes the given server and port back without going through nextFree, so a caller can
        // restore the values it kept before umziehen.
        a.setServer(server);
        a.setPort(port);
        repo.save(a);
    }

    /** Niedrigsten freien Port im Zweckbereich finden. */
    private int nextFree(Server server, String purpose) {
        return nextFree(server, purpose, null);
    }

    /**
     * Niedrigsten freien Port im Zweckbereich finden. Der Wunschport bleibt,
     * wenn er vorhanden, im Bereich und frei ist.
     */
    private int nextFree(Server server, String purpose, Integer behalten) {
        int start;
        int end;
        // Unknown purposes are refused with VALIDATION_FAILED. The apache range spans the base
        // plus 999 more ports: a base of 9000 gives 9000 to 9999.
        switch (purpose) {
            case "apache" -> {
                start = props.getPorts().getApacheBase();
                end = props.getPorts().getApacheBase() + 999;
            }
            case "node" -> {
                start = props.getPorts().getNodeRangeStart();
                end = props.getPorts().getNodeRangeEnd();
            }
            case "docker" -> {
                start = props.getPorts().getDockerRangeStart();
                end = props.getPorts().getDockerRangeEnd();
            }
            default -> throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Unbekannter Portzweck \"" + purpose + "\".");
        }
        Set<Integer> used = new HashSet<>();
        // Only records of this server and purpose count as used, so the same number can be handed
        // out on another server or for another purpose.
        for (PortAllocation a : repo.findByServerIdAndPurpose(server.getId(), purpose)) {
            used.add(a.getPort());
        }
        // Konfigurierte Reservierungen, der eigene Port, die gRPC-Ports und WildFly.
        used.addAll(props.getPorts().getReserviert());
        used.add(eigenerPort);
        used.add(props.getGrpc().getPort());
        used.add(props.getGrpc().getEnrollPort());
        used.add(props.getPorts().getWildflyHttp());
        used.add(props.getPorts().getWildflyHttps());
        // 8447 ist fest reserviert.
        used.add(8447);
        // The wish port is kept only when it passes all three tests; otherwise the scan below
        // picks the lowest free port.
        if (behalten != null && behalten >= start && behalten <= end && !used.contains(behalten)) {
            return behalten;
        }
        // Linear scan from the start: with range 20000 to 20002 and 20000 and 20001 used, the
        // result is 20002. If every port is taken, PORT_EXHAUSTED is thrown before anything is
        // saved.
        for (int p = start; p <= end; p++) {
            if (!used.contains(p)) {
                return p;
            }
        }
        throw KastraException.of(ErrorCode.PORT_EXHAUSTED,
                "Im Bereich " + start + "-" + end + " ist auf " + server.getHostname()
                        + " kein Port mehr frei. Es wurde nichts angelegt.")
                .hint("Erweitere den Portbereich in der Konfiguration oder gib Ports frei.");
    }
}
