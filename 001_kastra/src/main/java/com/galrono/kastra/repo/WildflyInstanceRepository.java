/*
 * Spring Data JPA access to WildflyInstance rows: the single instance of a server, or all
 * instances in ascending id order.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WildflyInstance;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WildflyInstanceRepository extends JpaRepository<WildflyInstance, Long> {

    Optional<WildflyInstance> findByServerId(Long serverId);

    List<WildflyInstance> findAllByOrderByIdAsc();
}
