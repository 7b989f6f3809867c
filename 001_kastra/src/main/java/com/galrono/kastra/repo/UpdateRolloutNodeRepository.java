/*
 * Spring Data JPA access to UpdateRolloutNode rows: a rollout's nodes in ascending position order,
 * or the one row for a given rollout and server.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.UpdateRolloutNode;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UpdateRolloutNodeRepository extends JpaRepository<UpdateRolloutNode, Long> {
    List<UpdateRolloutNode> findByRolloutIdOrderByPositionAsc(Long rolloutId);
    Optional<UpdateRolloutNode> findByRolloutIdAndServerId(Long rolloutId, Long serverId);
}
