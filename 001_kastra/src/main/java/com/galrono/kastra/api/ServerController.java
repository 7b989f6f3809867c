/*
 * Admin endpoints for the nodes themselves: the list the dashboard also shows, one node with its
 * facts and heartbeat figures, taking a node out of service and back, and a rollout by hand.
 * Nodes are never created here; an agent enrols itself with a bootstrap token. Disabling stores
 * DISABLED in its own transaction through the self proxy and only then cuts a stream held by this
 * instance, so an agent that reconnects at once already meets the stored status; a stream held by
 * another instance is cut there on its next heartbeat. Enabling sets the node OFFLINE until its
 * agent connects again. nodeFehler is the shared shape in which controllers report a node that
 * could not be asked.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.ClusterRouting;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Nodes: Liste, Einzelansicht, Stilllegen und Wiederaufnehmen, Rollout von Hand.
 */
@RestController
@RequestMapping("/api/v1/nodes")
@PreAuthorize("hasRole('ADMIN')")
public class ServerController {

    private static final Logger log = LoggerFactory.getLogger(ServerController.class);

    /** Der Grund, mit dem der Strom eines stillgelegten Nodes getrennt wird. */
    private static final String STILLGELEGT = "Dieser Node ist stillgelegt.";

    private final ServerRepository servers;
    private final AgentRegistry registry;
    private final ClusterRouting routing;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ObjectProvider<ServerController> self;
    /** Liest die als JSON gespeicherten Fakten für die Einzelansicht. */
    private final ObjectMapper json = new ObjectMapper();

    public ServerController(ServerRepository servers, AgentRegistry registry, ClusterRouting routing,
                            ApplyService apply, AuditService audit, CurrentUser currentUser,
                            ObjectProvider<ServerController> self) {
        this.servers = servers;
        this.registry = registry;
        this.routing = routing;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    /** Alle Nodes nach Hostname, mit Zustand und den Werten des letzten Herzschlags. */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list() {
        return servers.findAll(Sort.by("hostname")).stream().map(this::zeile).toList();
    }

    /** Ein Node mit allem, was er beim Verbinden und im Herzschlag meldet. */
    @Transactional(readOnly = true)
    @GetMapping("/{serverId}")
    public Map<String, Object> detail(@PathVariable long serverId) {
        Server s = server(serverId);
        Map<String, Object> m = zeile(s);
        m.put("enrolledAt", s.getEnrolledAt());
        m.put("osId", s.getOsId());
        m.put("osVersion", s.getOsVersion());
        m.put("kernel", s.getKernel());
        m.put("architecture", s.getArchitecture());
        m.put("wwwFilesystem", s.getWwwFilesystem());
        m.put("containerSubnets", s.getContainerSubnets());
        m.put("mariadbSocket", s.getMariadbSocket());
        m.put("swapTotalBytes", s.getSwapTotalBytes());
        m.put("oomKills", s.getOomKills());
        m.put("firewallEnabled", s.isFirewallEnabled());
        m.put("crowdsecEnabled", s.isCrowdsecEnabled());
        m.put("avEnabled", s.isAvEnabled());
        m.put("ftpEnabled", s.isFtpEnabled());
        m.put("mailEnabled", s.isMailEnabled());
        m.put("defaultPhpVersion", s.getDefaultPhpVersion());
        m.put("defaultNodeVersion", s.getDefaultNodeVersion());
        m.put("facts", fakten(s));
        return m;
    }

    /**
     * Legt den Node still: er bekommt keine Rollouts mehr, und sein Agent wird abgewiesen. Ein
     * hier offener Strom wird sofort getrennt.
     */
    @PostMapping("/{serverId}/disable")
    public Map<String, Object> disable(@PathVariable long serverId) {
        // Stored and committed first, so a reconnect after the cut is already refused by the
        // identity check on Hello.
        self.getObject().statusSetzen(serverId, "DISABLED");
        if (registry.trennen(serverId, STILLGELEGT)) {
            routing.freigeben(serverId);
            log.warn("Node {} stillgelegt - Strom getrennt", serverId);
        }
        return self.getObject().detail(serverId);
    }

    /**
     * Nimmt einen stillgelegten Node wieder auf. Er gilt als nicht verbunden, bis sein Agent
     * sich meldet; beim Verbinden bekommt er seinen Soll-Zustand.
     */
    @PostMapping("/{serverId}/enable")
    public Map<String, Object> enable(@PathVariable long serverId) {
        self.getObject().statusSetzen(serverId, "OFFLINE");
        return self.getObject().detail(serverId);
    }

    /** Setzt den Status und trägt das ins Audit ein; nur DISABLED und die Aufhebung. */
    @Transactional
    public void statusSetzen(long serverId, String status) {
        Server s = server(serverId);
        boolean stilllegen = "DISABLED".equals(status);
        // Enabling only lifts DISABLED; a node that is not disabled keeps its status.
        if (!stilllegen && !"DISABLED".equals(s.getStatus())) {
            return;
        }
        s.setStatus(status);
        servers.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                stilllegen ? "NODE_DISABLE" : "NODE_ENABLE", "server", String.valueOf(serverId), "OK",
                s.getHostname());
    }

    /** "Jetzt ausrollen": der vollständige Soll-Zustand als Auftrag. */
    @PostMapping("/{serverId}/apply")
    public Map<String, Object> ausrollen(@PathVariable long serverId) {
        Job job = apply.applyAsync(serverId, null, null, "Rollout von Hand angestoßen");
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "NODE_APPLY",
                "server", String.valueOf(serverId), "OK", "Aufgabe " + job.getId());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jobId", job.getId());
        m.put("status", job.getStatus());
        return m;
    }

    /**
     * Was ein Controller zurückgibt, wenn der Node nicht zu befragen war: die Meldung, bei einer
     * KastraException auch Code und Hinweis.
     */
    public static Map<String, Object> nodeFehler(Exception e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fehler", e.getMessage() == null ? e.toString() : e.getMessage());
        if (e instanceof KastraException k) {
            if (k.code() != null) {
                m.put("code", k.code().name());
            }
            if (k.hint() != null && !k.hint().isBlank()) {
                m.put("hinweis", k.hint());
            }
        }
        return m;
    }

    private Map<String, Object> zeile(Server s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.getId());
        m.put("hostname", s.getHostname());
        m.put("label", s.getLabel());
        m.put("status", s.getStatus());
        // Local stream or a session row of another instance.
        m.put("connected", apply.verbunden(s.getId()));
        m.put("roles", s.getRoles() == null ? List.of() : List.copyOf(new TreeSet<>(s.getRoles())));
        m.put("agentVersion", s.getAgentVersion());
        m.put("lastSeen", s.getLastSeen());
        m.put("ipv4", s.getIpv4() == null ? List.of() : List.of(s.getIpv4()));
        m.put("ipv6", s.getIpv6() == null ? List.of() : List.of(s.getIpv6()));
        m.put("cpuCores", s.getCpuCores());
        m.put("memoryTotalBytes", s.getMemoryTotalBytes());
        m.put("memoryAvailableBytes", s.getMemoryAvailableBytes());
        m.put("diskTotalBytes", s.getDiskTotalBytes());
        m.put("diskFreeBytes", s.getDiskFreeBytes());
        m.put("load1", s.getLoad1());
        m.put("desiredGeneration", s.getDesiredGeneration());
        m.put("appliedGeneration", s.getAppliedGeneration());
        return m;
    }

    /** Die gespeicherten Fakten als Objekt; unlesbar oder fehlend ergibt {@code null}. */
    private Object fakten(Server s) {
        if (s.getFacts() == null || s.getFacts().isBlank()) {
            return null;
        }
        try {
            return json.readValue(s.getFacts(), Map.class);
        } catch (Exception e) {
            log.warn("Fakten von Node {} nicht lesbar", s.getId(), e);
            return null;
        }
    }

    private Server server(long serverId) {
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }
}
