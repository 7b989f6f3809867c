/*
 * Reads and replaces the route list of one vhost. Both endpoints check visibility through
 * vhostService.requireVisible and answer with describe, which reloads the stored routes from
 * routeService. save turns the requested routes into RouteService.Wunsch objects, lets
 * routeService.speichern store them, writes an audit entry, and starts applyAsync only if the
 * subscription has a server. Storing always happens first, so the data sent to the server matches
 * what was just saved.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostRoute;
import com.galrono.kastra.provisioning.RouteService;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Routen eines Vhosts: lesen und speichern.
 */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/routen")
public class VhostRouteController {

    private final VhostService vhostService;
    private final RouteService routeService;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public VhostRouteController(VhostService vhostService, RouteService routeService,
                                ApplyService apply, AuditService audit, CurrentUser currentUser) {
        this.vhostService = vhostService;
        this.routeService = routeService;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> get(@PathVariable long vhostId) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        return describe(vhost);
    }

    /**
     * The fields are passed one-to-one into RouteService.Wunsch; stripPrefix and websocket are
     * primitives, so they are false when missing from the JSON.
     */
    public record RouteRequest(Long id, String context, String targetKind, String upstream,
                               boolean stripPrefix, boolean websocket, Integer readTimeoutSeconds) {
    }

    public record RoutesRequest(List<RouteRequest> routes) {
    }

    /** Speichert die Routen und stoesst das Anwenden auf dem Server an. */
    @Transactional
    @PutMapping
    public Map<String, Object> save(@PathVariable long vhostId, @RequestBody RoutesRequest body) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        // A missing routes list is passed on as an empty list, and the order of the requested
        // routes is kept.
        List<RouteService.Wunsch> wunsch = body.routes() == null ? List.of()
                : body.routes().stream().map(r -> new RouteService.Wunsch(r.id(), r.context(),
                    r.targetKind(), r.upstream(), r.stripPrefix(), r.websocket(),
                    r.readTimeoutSeconds())).toList();
        Set<Integer> frischePorts = new LinkedHashSet<>();
        List<VhostRoute> gespeichert = routeService.speichern(vhost, wunsch, frischePorts);

        // The audit entry records how many routes speichern returned, and the user fields fall
        // back to null and the system name when there is no logged-in user.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ROUTE_UPDATE",
                "vhost", String.valueOf(vhostId), "OK",
                vhost.getHostname() + ": " + gespeichert.size() + " Routen");

        // Without a server the routes are only stored, and nothing is applied.
        Server server = vhost.getSubscription().getServer();
        if (server != null) {
            apply.applyAsync(server.getId(), vhost.getSubscription().getId(), vhostId,
                    "Routen von " + vhost.getHostname() + " geändert");
        }
        // The response is built from the stored routes, not from the request.
        return describe(vhost);
    }

    private Map<String, Object> describe(Vhost vhost) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", vhost.getId());
        m.put("hostname", vhost.getHostname());
        m.put("runtime", vhost.getRuntime());
        m.put("mixedRouting", vhost.isMixedRouting());
        // Reports only whether node settings exist, not what they contain.
        m.put("nodeConfigured", vhost.getNodeSettings() != null);
        // Each route is described through routeService together with its vhost, so the output
        // format is defined in RouteService.
        m.put("routes", routeService.liste(vhost.getId()).stream()
                .map(r -> routeService.describe(r, vhost)).toList());
        return m;
    }
}
