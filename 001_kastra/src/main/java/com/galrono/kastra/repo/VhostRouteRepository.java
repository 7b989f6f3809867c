/*
 * Spring Data JPA access to VhostRoute rows, which hold their vhost as a plain vhostId column. For
 * that reason the server query selects matching vhost ids in a subquery instead of navigating a
 * relation.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.VhostRoute;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VhostRouteRepository extends JpaRepository<VhostRoute, Long> {

    /**
     * Routes of one vhost, sorted by their context path as text.
     */
    List<VhostRoute> findByVhostIdOrderByContextAsc(Long vhostId);

    /**
     * Derived delete: Spring Data loads the matching routes and removes each one, so it needs a
     * running transaction; it does nothing when the vhost has no routes.
     */
    void deleteByVhostId(Long vhostId);

    /** Alle Routes der Vhosts eines Hosts, nach Pfad sortiert. */
    @Query("""
            select r from VhostRoute r
            where r.vhostId in (select v.id from Vhost v where v.subscription.server.id = :serverId)
            order by r.context asc
            """)
    List<VhostRoute> findByServerId(@Param("serverId") Long serverId);
}
