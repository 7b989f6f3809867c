/*
 * Spring Data JPA repository for the wanderungen (one-off migration steps) already applied per
 * node.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.NodeWanderung;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeWanderungRepository extends JpaRepository<NodeWanderung, Long> {

    /** Ist die Wanderung auf diesem Node schon gelaufen? */
    boolean existsByServerIdAndWanderung(Long serverId, String wanderung);
}
