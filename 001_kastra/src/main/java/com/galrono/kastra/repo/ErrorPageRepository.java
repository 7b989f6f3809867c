/*
 * Finds custom error pages attached either to a subscription or directly to a vhost, either sorted
 * by status code or for one code. The server query left joins both paths, so a page is returned
 * when its subscription or its vhost's subscription sits on the server. A page attached to neither
 * path matches nothing.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ErrorPage;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Single-code lookups return empty when no page exists for that code, for example 404 on a
 * subscription that has none.
 */
public interface ErrorPageRepository extends JpaRepository<ErrorPage, Long> {

    /** Fehlerseiten eines Abos, nach Statuscode sortiert. */
    List<ErrorPage> findBySubscriptionIdOrderByStatusCode(Long subscriptionId);

    /** Fehlerseiten einer Domain, nach Statuscode sortiert. */
    List<ErrorPage> findByVhostIdOrderByStatusCode(Long vhostId);

    /** Fehlerseite eines Abos für einen bestimmten HTTP-Code. */
    Optional<ErrorPage> findBySubscriptionIdAndStatusCode(Long subscriptionId, int statusCode);

    /** Fehlerseite eines Vhosts für einen bestimmten HTTP-Code. */
    Optional<ErrorPage> findByVhostIdAndStatusCode(Long vhostId, int statusCode);

    /** Alle Fehlerseiten eines Servers, am Abo oder am Vhost hinterlegt. */
    @Query("""
        select e from ErrorPage e
        left join e.subscription es
        left join e.vhost ev
        left join ev.subscription evs
        where es.server.id = :serverId or evs.server.id = :serverId
        order by e.statusCode
        """)
    List<ErrorPage> findByServerId(@Param("serverId") Long serverId);
}
