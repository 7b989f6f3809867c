/*
 * Spring Data JPA queries over PortAllocation rows, each tying a port to a server, a vhost and a
 * purpose string. Lookups go by vhost, by server or by a batch of vhost ids. maxPort gives the
 * highest port already taken on a server for one purpose.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PortAllocation;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PortAllocationRepository extends JpaRepository<PortAllocation, Long> {

    /**
     * Optional result, so at most one allocation per vhost and purpose is expected; several
     * matches make Spring Data throw instead of picking one.
     */
    Optional<PortAllocation> findByVhostIdAndPurpose(Long vhostId, String purpose);

    List<PortAllocation> findByServerIdAndPurpose(Long serverId, String purpose);

    List<PortAllocation> findByVhostId(Long vhostId);

    /**
     * Takes a whole collection of vhost ids, so allocations for many vhosts come back in one query
     * instead of one query per vhost.
     */
    @Query("select p from PortAllocation p where p.vhost.id in :vhostIds and p.purpose = :purpose")
    List<PortAllocation> findByVhostIdInAndPurpose(@Param("vhostIds") Collection<Long> vhostIds,
                                                   @Param("purpose") String purpose);

    /** Höchster in diesem Zweck vergebener Port des Hosts (0 wenn keiner). */
    @Query("select coalesce(max(p.port), 0) from PortAllocation p where p.server.id = ?1 and p.purpose = ?2")
    int maxPort(Long serverId, String purpose);
}
