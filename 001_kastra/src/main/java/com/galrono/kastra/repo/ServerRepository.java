/*
 * Spring Data JPA access to Server entities by hostname or status string; existsByIdAndStatus
 * checks one server's status without loading the entity.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Server;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServerRepository extends JpaRepository<Server, Long> {
    Optional<Server> findByHostname(String hostname);
    List<Server> findByStatus(String status);
    boolean existsByIdAndStatus(Long id, String status);
}
