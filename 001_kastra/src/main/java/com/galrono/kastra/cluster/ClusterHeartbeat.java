/*
 * Passes the IDs of the servers the agent registry reports as online to
 * ClusterRouting.auffrischen.
 */
package com.galrono.kastra.cluster;

import com.galrono.kastra.agent.AgentRegistry;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Meldet alle 30 s die hier verbundenen Server an das Cluster-Routing (siehe ClusterRouting).
 */
@Component
public class ClusterHeartbeat {

    private final AgentRegistry registry;
    private final ClusterRouting routing;

    public ClusterHeartbeat(AgentRegistry registry, ClusterRouting routing) {
        this.registry = registry;
        this.routing = routing;
    }

    /**
     * fixedDelay counts from the end of the previous run, so slow refreshes never overlap.
     */
    @Scheduled(fixedDelay = 30_000, initialDelay = 30_000)
    public void auffrischen() {
        routing.auffrischen(registry.onlineServerIds());
    }
}
