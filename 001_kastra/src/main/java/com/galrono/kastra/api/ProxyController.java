/*
 * Reads and changes the reverse proxy target of a domain's vhost. get reports the stored
 * ProxySettings, or defaults when none exist. update creates the settings on first use and
 * normalizes the upstream through ProxyUpstream, using the ports held by the subscription's own
 * vhosts and the caller's scope. It then saves, writes an audit entry and, if the subscription has
 * a server, starts an asynchronous apply. update answers with the same map as get, so the client
 * sees the stored state.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.ProxySettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.provisioning.ProxyUpstream;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.ProxySettingsRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Ziel des Reverse Proxy einer Domain. */
@RestController
@RequestMapping("/api/v1/domains/{vhostId}/proxy")
public class ProxyController {

    private final VhostService vhostService;
    private final VhostRepository vhosts;
    private final PortAllocationRepository portAllocations;
    private final ProxySettingsRepository proxies;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;

    public ProxyController(VhostService vhostService, ProxySettingsRepository proxies,
                           ApplyService apply, AuditService audit, CurrentUser currentUser,
                           VhostRepository vhosts, PortAllocationRepository portAllocations,
                           AccessScope scope) {
        this.vhostService = vhostService;
        this.vhosts = vhosts;
        this.portAllocations = portAllocations;
        this.proxies = proxies;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> get(@PathVariable long vhostId) {
        // requireVisible limits both reading and writing to vhosts the caller may see.
        Vhost vhost = vhostService.requireVisible(vhostId);
        ProxySettings p = vhost.getProxy();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", vhostId);
        m.put("hostname", vhost.getHostname());
        m.put("runtime", vhost.getRuntime());
        // Without stored settings, configured is false and the defaults are shown: empty upstream,
        // preserveHost true, websocket false and a read timeout of 60 seconds.
        m.put("configured", p != null);
        m.put("upstream", p == null ? "" : p.getUpstream());
        m.put("preserveHost", p == null || p.isPreserveHost());
        m.put("websocket", p != null && p.isWebsocket());
        m.put("readTimeoutSeconds", p == null ? 60 : p.getReadTimeoutSeconds());
        return m;
    }

    /**
     * A null field means keep the current value, except upstream, which is always passed to
     * normalize, even when null.
     */
    public record ProxyRequest(String upstream, Boolean preserveHost, Boolean websocket,
                               Integer readTimeoutSeconds) {}

    @Transactional
    @PutMapping
    public Map<String, Object> update(@PathVariable long vhostId, @RequestBody ProxyRequest body) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        ProxySettings p = vhost.getProxy();
        // The first update for a vhost creates the settings and links them to it; later calls
        // change the existing object.
        if (p == null) {
            p = new ProxySettings();
            p.setVhost(vhost);
        }

        // Das Ziel wird normalisiert und geprüft; die Ports der eigenen
        // Subscription und die Sichtweite des Aufrufers gehen in die Prüfung ein.
        p.setUpstream(ProxyUpstream.normalize(body.upstream(), eigenePorts(vhost), scope.seesEverything()));

        // Example: a body with only upstream keeps preserveHost, websocket and the timeout of
        // existing settings, and leaves new settings at whatever defaults ProxySettings starts
        // with.
        if (body.preserveHost() != null) p.setPreserveHost(body.preserveHost());
        if (body.websocket() != null) p.setWebsocket(body.websocket());
        // Zero or negative timeouts are stored as 60; positive values are stored as given, with no
        // upper bound in this method.
        if (body.readTimeoutSeconds() != null) p.setReadTimeoutSeconds(body.readTimeoutSeconds() <= 0 ? 60 : body.readTimeoutSeconds());

        proxies.save(p);
        // Setting the proxy on the vhost keeps the in-memory vhost matching the saved settings for
        // the get call at the end.
        vhost.setProxy(p);

        // The audit entry shows the normalized upstream, not the raw value from the body.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "PROXY_UPDATE",
            "vhost", String.valueOf(vhostId), "OK", vhost.getHostname() + " -> " + p.getUpstream());

        // Without a server the settings are only stored; no apply is started.
        Server server = vhost.getSubscription().getServer();
        if (server != null) {
            apply.applyAsync(server.getId(), vhost.getSubscription().getId(), vhostId,
                "Proxy-Ziel von " + vhost.getHostname() + " geändert");
        }
        // get is called directly inside this transaction, so it reads the settings just saved.
        return get(vhostId);
    }

    /** Die Ports, die die Vhosts dieser Subscription belegt halten. */
    private Set<Integer> eigenePorts(Vhost vhost) {
        // The set holds ports of all vhosts of the subscription, including the one being changed;
        // the LinkedHashSet drops duplicate ports.
        var geschuetzt = new LinkedHashSet<Integer>();
        // A vhost without a subscription gives an empty set and no repository lookups.
        if (vhost.getSubscription() == null) return geschuetzt;
        for (Vhost eigener : vhosts.findBySubscriptionId(vhost.getSubscription().getId())) {
            for (PortAllocation a : portAllocations.findByVhostId(eigener.getId())) {
                geschuetzt.add(a.getPort());
            }
        }
        return geschuetzt;
    }
}
