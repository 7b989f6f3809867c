/*
 * Spring Data lookups of agent sessions, either by instance or by recent activity.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AgentSession;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository für Agent-Sessions. */
public interface AgentSessionRepository extends JpaRepository<AgentSession, Long> {

    /**
     * Returns a list, which is empty when nothing matches.
     */
    List<AgentSession> findByInstanceId(String instanceId);

    /**
     * Strictly after the instant, so a session seen exactly at it is excluded.
     */
    List<AgentSession> findByLastSeenAtAfter(Instant lastSeenAt);
}
