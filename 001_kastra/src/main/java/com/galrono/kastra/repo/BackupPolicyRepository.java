/*
 * Loads the backup policy of one subscription, or all enabled policies with subscription and
 * server fetched eagerly, so callers can reach the node without extra queries.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.BackupPolicy;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/** Repository für Backup-Policies. */
public interface BackupPolicyRepository extends JpaRepository<BackupPolicy, Long> {

    /**
     * Empty when the subscription has no backup policy.
     */
    Optional<BackupPolicy> findBySubscriptionId(Long subscriptionId);

    /** Alle eingeschalteten Policies samt Abo + Node. */
    @Query("""
            select p from BackupPolicy p
            join fetch p.subscription s
            join fetch s.server
            where p.enabled = true
            """)
    List<BackupPolicy> findEingeschalteteMitNode();
}
