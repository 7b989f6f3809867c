/*
 * Spring Data JPA repository for the deployment runs of Node.js vhosts.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.NodeDeploy;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeDeployRepository extends JpaRepository<NodeDeploy, Long> {

    /** Alle Läufe eines Vhosts, neueste (höchste Id) zuerst. */
    List<NodeDeploy> findByVhostIdOrderByIdDesc(Long vhostId);
}
