/*
 * Links container vhosts to databases: lookups per vhost, per subscription and per server, plus a
 * count of how many connections still reference a database. The server query fetches database and
 * database user together and orders by id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ContainerDatabase;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ContainerDatabaseRepository extends JpaRepository<ContainerDatabase, Long> {
    /**
     * Ordered by id for a stable listing.
     */
    List<ContainerDatabase> findByVhostIdOrderById(Long vhostId);
    /**
     * Empty when this database is not attached to the vhost.
     */
    Optional<ContainerDatabase> findByVhostIdAndDatabaseId(Long vhostId, Long databaseId);
    /**
     * Follows vhost.subscription.id through the property path.
     */
    List<ContainerDatabase> findByVhostSubscriptionId(Long subscriptionId);

    /** Wie viele Container-Verbindungen eine Datenbank nutzen. */
    long countByDatabaseId(Long databaseId);

    /** Alle Container-Datenbank-Verbindungen eines Servers samt Datenbank und DB-Benutzer. */
    @Query("""
        select c from ContainerDatabase c
        join fetch c.database
        join fetch c.dbUser
        where c.vhost.subscription.server.id = :serverId
        order by c.id
        """)
    List<ContainerDatabase> findByServerId(@Param("serverId") Long serverId);
}
