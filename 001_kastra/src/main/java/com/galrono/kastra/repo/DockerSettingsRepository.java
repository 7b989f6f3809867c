/*
 * Finds the Docker settings of all vhosts on a server through a subquery on Vhost ids, because the
 * settings hold the vhost as a plain id field rather than a joined relation.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DockerSettings;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DockerSettingsRepository extends JpaRepository<DockerSettings, Long> {
    /** Docker-Einstellungen aller Vhosts eines Servers. */
    @Query("""
        select d from DockerSettings d
        where d.vhostId in (select v.id from Vhost v where v.subscription.server.id = :serverId)
        """)
    List<DockerSettings> findByServerId(@Param("serverId") Long serverId);
}
