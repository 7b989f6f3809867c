/*
 * Reads backup runs per policy, per agent command id and per server. The server query returns raw
 * Object[] rows of run, subscription id and subscription name, so callers get both without loading
 * subscriptions. Runs lacking a serverId are attributed through the server of their policy's
 * subscription; the Pageable caps the row count.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.BackupRun;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Repository für Backup-Läufe. */
public interface BackupRunRepository extends JpaRepository<BackupRun, Long> {

    /**
     * Unbounded list of all runs of the policy, highest id first; the overload below caps the
     * count via Limit.
     */
    List<BackupRun> findByPolicyIdOrderByIdDesc(Long policyId);

    /** Nur die jüngsten Läufe einer Policy, begrenzt durch {@code limit}. */
    List<BackupRun> findByPolicyIdOrderByIdDesc(Long policyId, Limit limit);

    /**
     * Maps a command UUID back to its run; empty when no run carries it.
     */
    Optional<BackupRun> findByCommandId(UUID commandId);

    /**
     * Alle Läufe eines Servers samt Abo-ID und Abo-Name: Läufe mit gesetzter {@code serverId}
     * und ältere Läufe ohne {@code serverId} über den Server des Policy-Abos. Neueste zuerst.
     */
    @Query("""
            select r, p.subscription.id, p.subscription.name
            from BackupRun r, BackupPolicy p
            where p.id = r.policyId
              and (r.serverId = :serverId
                   or (r.serverId is null and p.subscription.server.id = :serverId))
            order by r.id desc
            """)
    List<Object[]> findByServer(@Param("serverId") Long serverId, Pageable pageable);
}
