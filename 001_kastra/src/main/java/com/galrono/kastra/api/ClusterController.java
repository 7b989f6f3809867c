/*
 * Gives admins a read-only view of the control-plane cluster. Leadership supplies this instance's
 * id, whether it leads and since when, and the living instances. ClusterRouting says whether
 * clustering is active and which instance currently holds each agent node. Both sources are merged
 * into one response map, and nothing here changes state.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.cluster.ClusterRouting;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.ControlPlaneInstance;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Der Verbund. Nur sichtbar, nicht steuerbar: Wer führt, welche Instanzen leben und welcher
 * Node an welcher Instanz hängt.
 */
@RestController
@RequestMapping("/api/v1/cluster")
@PreAuthorize("hasRole('ADMIN')")
public class ClusterController {

    private final Leadership leadership;
    private final ClusterRouting routing;
    private final ServerRepository servers;

    public ClusterController(Leadership leadership, ClusterRouting routing,
                             ServerRepository servers) {
        this.leadership = leadership;
        this.routing = routing;
        this.servers = servers;
    }

    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> uebersicht() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("instanceId", leadership.instanceId());
        m.put("leader", leadership.istFuehrung());
        m.put("leaderSince", leadership.fuehrungSeit());
        m.put("clustered", routing.imVerbund());
        // Each living instance is described by instanzOf. It is marked "self" when its id equals
        // this instance's id.
        m.put("instances", leadership.lebende().stream()
                .map(i -> instanzOf(i, leadership.instanceId())).toList());

        // Welche Instanz hält welchen Node.
        List<Map<String, Object>> belegungen = routing.belegungen().stream().map(s -> {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("serverId", s.getServerId());
            // The hostname is looked up with one repository query per assignment. A server id that
            // no longer exists yields null instead of an error.
            b.put("hostname", servers.findById(s.getServerId()).map(Server::getHostname).orElse(null));
            b.put("instanceId", s.getInstanceId());
            b.put("since", s.getSince());
            // "mine" calls equals on leadership.instanceId(), so that id must not be null.
            b.put("mine", leadership.instanceId().equals(s.getInstanceId()));
            return b;
        }).toList();
        m.put("agents", belegungen);
        return m;
    }

    private static Map<String, Object> instanzOf(ControlPlaneInstance i, String eigene) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i.getId());
        m.put("hostname", i.getHostname());
        m.put("version", i.getVersion());
        m.put("startedAt", i.getStartedAt());
        m.put("lastSeenAt", i.getLastSeenAt());
        m.put("leader", i.isLeader());
        m.put("leaderSince", i.getLeaderSince());
        // Calls equals on the instance's id, so a stored instance must always have a non-null id.
        m.put("self", i.getId().equals(eigene));
        return m;
    }
}
