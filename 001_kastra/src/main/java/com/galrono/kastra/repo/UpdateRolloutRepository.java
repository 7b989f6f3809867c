/*
 * Spring Data JPA reads of UpdateRollout runs by start time: the newest run with a given status,
 * or the ten most recent overall.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.UpdateRollout;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UpdateRolloutRepository extends JpaRepository<UpdateRollout, Long> {
    Optional<UpdateRollout> findFirstByStatusOrderByStartedAtDesc(String status);
    List<UpdateRollout> findTop10ByOrderByStartedAtDesc();
}
