/*
 * Lists database users per database instance or per server; the server is reached through the
 * instance's subscription, and the server listing is ordered by id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DbUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DbUserRepository extends JpaRepository<DbUser, Long> {
    /**
     * No ordering is specified; empty when the instance has no users.
     */
    List<DbUser> findByDbInstanceId(Long dbInstanceId);

    /** Alle DB-Benutzer der Datenbanken eines Servers. */
    @Query("""
        select u from DbUser u
        where u.dbInstance.subscription.server.id = :serverId
        order by u.id
        """)
    List<DbUser> findByServerId(@Param("serverId") Long serverId);
}
