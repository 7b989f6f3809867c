/*
 * Spring Data JPA access to the UpdateRolloutZeile rows of a rollout, read in id order, with the
 * last row and a count per rollout.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.UpdateRolloutZeile;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;

public interface UpdateRolloutZeileRepository extends JpaRepository<UpdateRolloutZeile, Long> {
    /**
     * Pass the highest id already read to get only newer rows, at most limit of them, oldest
     * first; repeated calls walk the rows in batches.
     */
    List<UpdateRolloutZeile> findByRolloutIdAndIdGreaterThanOrderByIdAsc(Long rolloutId, Long lastId, Limit limit);
    Optional<UpdateRolloutZeile> findFirstByRolloutIdOrderByIdDesc(Long rolloutId);
    long countByRolloutId(Long rolloutId);
}
