/*
 * Gives an admin a per-domain view of the CrowdSec bans on the node that serves the vhost. Every
 * endpoint first turns the vhost id into the node id and hostname through ziel, then hands the
 * work to the CrowdsecController or the ApplyService for that node. The list endpoint filters the
 * node's alerts down to this hostname. Detail returns the events of one alert. Unban sends a
 * command to the node and then writes an audit entry. ziel must be reached through the self
 * provider, not called directly, so that its read-only transaction applies.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.security.CurrentUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die CrowdSec-Sperren eines Dienstes, von der Domain aus gesehen.
 *
 * <p>Gezeigt werden nur die Alarme des Nodes, deren Domain dem Hostnamen
 * dieses Dienstes entspricht.</p>
 */
@RestController
@PreAuthorize("hasRole('ADMIN')")
@RequestMapping("/api/v1/domains/{vhostId}/sperren")
public class VhostSperrenController {

    private final VhostService vhostService;
    /**
     * Used only for its alerts and ereignisse queries, which work per node; the scoping to one
     * hostname is added here on top.
     */
    private final CrowdsecController crowdsec;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * Spring resolves an ObjectProvider lazily, so the controller can refer to its own proxied
     * bean without needing that bean while it is being constructed.
     */
    private final ObjectProvider<VhostSperrenController> self;

    public VhostSperrenController(VhostService vhostService,
                                  CrowdsecController crowdsec,
                                  ApplyService apply,
                                  AuditService audit,
                                  CurrentUser currentUser,
                                  ObjectProvider<VhostSperrenController> self) {
        this.vhostService = vhostService;
        this.crowdsec = crowdsec;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    /**
     * Node und Hostname eines Dienstes.
     *
     * <p>{@link #ziel(long)} wird über {@code self} aufgerufen, damit das
     * {@code @Transactional} über den Spring-Proxy greift.</p>
     */
    record Ziel(long serverId, String hostname) {}

    @Transactional(readOnly = true)
    public Ziel ziel(long vhostId) {
        // Runs requireVisible before any node is contacted, so all three endpoints go through the
        // same visibility check on the vhost.
        Vhost vhost = vhostService.requireVisible(vhostId);
        Server server = vhost.getSubscription().getServer();
        // A subscription without a server cannot be mapped to a node, so NO_SERVER_ASSIGNED is
        // thrown instead of returning a Ziel without an id.
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // Only the plain id and hostname leave the transaction, so callers never touch the
        // entities after it ends.
        return new Ziel(server.getId(), vhost.getHostname());
    }

    @GetMapping
    public List<Map<String, Object>> list(@PathVariable long vhostId,
                                          @RequestParam(defaultValue = "168h") String since,
                                          @RequestParam(defaultValue = "200") int limit) {
        Ziel ziel = self.getObject().ziel(vhostId);
        // The limit applies to all of the node's alerts before filtering, so with limit 200 and 50
        // matching among them, only 50 come back.
        List<Map<String, Object>> alle = crowdsec.alerts(ziel.serverId(), since, limit);
        List<Map<String, Object>> meine = new ArrayList<>();
        // Nur Alarme, deren Domain genau der Hostname dieses Dienstes ist.
        for (Map<String, Object> a : alle) {
            // The hostname is the receiver of an exact, case-sensitive equals, so alerts with no
            // domain entry are dropped instead of failing.
            if (ziel.hostname().equals(a.get("domain"))) {
                meine.add(a);
            }
        }
        return meine;
    }

    @GetMapping("/{alertId}")
    public List<Map<String, Object>> detail(@PathVariable long vhostId, @PathVariable long alertId) {
        Ziel ziel = self.getObject().ziel(vhostId);
        return crowdsec.ereignisse(ziel.serverId(), alertId);
    }

    /**
     * Hebt eine Sperre für eine Adresse auf dem Node dieses Dienstes auf.
     */
    @DeleteMapping
    public Map<String, Object> unban(@PathVariable long vhostId, @RequestParam String address) {
        Ziel ziel = self.getObject().ziel(vhostId);
        // The address is trimmed for the command, the audit text and the reply alike. The command
        // runs before the audit entry, so if apply.run throws, no audit record is written.
        apply.run(ziel.serverId(), CommandType.COMMAND_CROWDSEC_UNBAN,
                Map.of("address", address.trim()), 60);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "CROWDSEC_UNBAN", "vhost", String.valueOf(vhostId),
                "OK", address.trim() + " (" + ziel.hostname() + ")");
        return Map.of("status", "unbanned", "address", address.trim());
    }

}
