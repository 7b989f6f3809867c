/*
 * Spring Data JPA queries over VhostAlias names: aliases of one vhost, of a batch of vhosts or of
 * every vhost on a server, plus checks for names already taken, singly or in a batch. The server
 * query walks alias, vhost, subscription and server through path expressions, which JPQL resolves
 * as inner joins, so aliases of vhosts lacking a subscription or server are left out.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.VhostAlias;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VhostAliasRepository extends JpaRepository<VhostAlias, Long> {

    /**
     * The aliases of one vhost in no set order, unlike the batch and server queries, which sort by
     * id.
     */
    List<VhostAlias> findByVhostId(Long vhostId);

    /** Zur Validierung: ist der Alias-Name bereits irgendwo vergeben? */
    Optional<VhostAlias> findByName(String name);

    /** Alle Aliases der angegebenen Vhosts, nach Id sortiert. */
    @Query("select a from VhostAlias a where a.vhost.id in :vhostIds order by a.id")
    List<VhostAlias> findByVhostIdIn(@Param("vhostIds") Collection<Long> vhostIds);

    /** Jeder Alias, dessen Domain auf dem Node läuft. */
    @Query("select a from VhostAlias a where a.vhost.subscription.server.id = :serverId order by a.id")
    List<VhostAlias> findByServerId(@Param("serverId") Long serverId);

    /** Welche der angefragten Aliase sind bereits irgendwo vergeben? */
    @Query("select a.name from VhostAlias a where a.name in :namen")
    List<String> vorhandeneNamen(@Param("namen") Collection<String> namen);
}
