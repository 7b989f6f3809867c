/*
 * Spring Data JPA access to StorageTarget entities, with a list of all targets that belong to one
 * server.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.StorageTarget;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StorageTargetRepository extends JpaRepository<StorageTarget, Long> {
    List<StorageTarget> findByServerId(Long serverId);
}
