/*
 * Fills in missing node ports on a server and decides whether a vhost gets a node unit.
 * `nachtragen` first asks the repository for a count, and only when that count is non-zero does it
 * call `vergeben` through the bean's own proxy, so the allocation runs in a new transaction.
 * `vergeben` gives every vhost without a port one from PortService, creating its NodeSettings when
 * absent. `unitEntsteht` and `brauchtNode` answer from the enabled flag, subscription suspension,
 * runtime and routes.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostRoute;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.VhostRouteRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Vergibt im Nachgang Node-Ports an Vhosts, die ohne entstanden sind.
 */
@Service
public class NodePorts {

    private static final Logger log = LoggerFactory.getLogger(NodePorts.class);

    private final SubscriptionRepository subscriptions;
    private final VhostRepository vhosts;
    private final VhostRouteRepository routes;
    private final PortService ports;
    /**
     * The bean's own Spring proxy, fetched at call time rather than injected directly, so that
     * transactional calls to its own methods go through the proxy.
     */
    private final ObjectProvider<NodePorts> self;

    public NodePorts(SubscriptionRepository subscriptions, VhostRepository vhosts, VhostRouteRepository routes,
            PortService ports, ObjectProvider<NodePorts> self) {
        this.self = self;
        this.subscriptions = subscriptions;
        this.vhosts = vhosts;
        this.routes = routes;
        this.ports = ports;
    }

    /**
     * Vergibt Ports nach, falls es auf dem Server Vhosts ohne Node-Port gibt.
     */
    public void nachtragen(long serverId) {
        // A zero count returns without opening the write transaction.
        if (vhosts.zaehleOhneNodePort(serverId) == 0) {
            return; // nichts nachzutragen
        }
        // Calling `vergeben` on `this` would bypass the proxy and its `REQUIRES_NEW` transaction.
        self.getObject().vergeben(serverId);
    }

    /**
     * Die Vergabe in einer eigenen Transaktion; über {@code self} aufgerufen, damit der
     * Transaktions-Proxy greift.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void vergeben(long serverId) {
        for (Vhost v : vhosts.findOhneNodePort(serverId)) {
            Subscription sub = v.getSubscription();
            NodeSettings ns = v.getNodeSettings();
            // Vhosts that already have a port are left untouched, so a repeated call never
            // reallocates.
            if (ns != null && ns.getPort() != null) {
                continue; // hat schon einen Port
            }
            // Both sides of the link are set before the vhost is saved.
            if (ns == null) {
                ns = new NodeSettings();
                ns.setVhost(v);
                v.setNodeSettings(ns);
            }
            // The port is allocated on the subscription's server, not the serverId argument; the
            // vhost must have a subscription here.
            ns.setPort(ports.allocate(sub.getServer(), v, "node"));
            vhosts.save(v);
            log.info("Port {} fuer {} nachgetragen -- die Domain hatte keinen.",
                    ns.getPort(), v.getHostname());
        }
    }

    /**
     * Ob für diesen Vhost eine Node-Unit entsteht.
     */
    public boolean unitEntsteht(Vhost v) {
        // A disabled vhost, one without a subscription, or one whose subscription is suspended
        // never gets a unit.
        if (!v.isEnabled() || v.getSubscription() == null || v.getSubscription().isSuspended()) {
            return false;
        }
        if ("node".equals(v.getRuntime())) {
            return true; // immer ein Service, auch ohne node-Route
        }
        // Docker or mixed-routing vhosts need a unit only when some route targets node; any other
        // runtime gets none.
        if ("docker".equals(v.getRuntime()) || v.isMixedRouting()) {
            return brauchtNode(v); // nur, wenn eine Route auf node zeigt
        }
        return false;
    }

    /**
     * Returns true as soon as one route, read in context order, has target kind "node"; no routes
     * means false.
     */
    private boolean brauchtNode(Vhost v) {
        if ("node".equals(v.getRuntime())) {
            return true;
        }
        for (VhostRoute r : routes.findByVhostIdOrderByContextAsc(v.getId())) {
            if ("node".equals(r.getTargetKind())) {
                return true;
            }
        }
        return false;
    }
}
