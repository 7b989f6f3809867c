/*
 * Queries domain moves by vhost and by status, and finds running moves that touch any of a set of
 * subscriptions, either as source or as target.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DomainMove;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** DomainMove-Repository. */
public interface DomainMoveRepository extends JpaRepository<DomainMove, Long> {
    /**
     * Highest id first, so the newest move leads.
     */
    List<DomainMove> findByVhostIdOrderByIdDesc(Long vhostId);
    /**
     * Status is a plain string, with 'RUNNING' among the values the queries use.
     */
    List<DomainMove> findByStatusOrderByIdDesc(String status);

    /** Laufende Umzüge ({@code RUNNING}), an denen eines der Abos als Quelle oder Ziel beteiligt ist. */
    @Query("select m from DomainMove m where m.status = 'RUNNING' and "
            + "(m.sourceSubscriptionId in :ids or m.targetSubscriptionId in :ids)")
    List<DomainMove> laufendeFuer(@Param("ids") Collection<Long> ids);
}
