/*
 * Loads the antivirus policy of one subscription, or all enabled policies with subscription and
 * server fetched in the same query, so callers can reach the node without further lookups.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AntivirusPolicy;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/** Repository für Antivirus-Policies. */
public interface AntivirusPolicyRepository extends JpaRepository<AntivirusPolicy, Long> {

    /**
     * Empty when the subscription has no policy; more than one match makes Spring Data throw.
     */
    Optional<AntivirusPolicy> findBySubscriptionId(Long subscriptionId);

    /** Alle eingeschalteten Policies samt Abo + Node. */
    @Query("""
            select p from AntivirusPolicy p
            join fetch p.subscription s
            join fetch s.server
            where p.enabled = true
            """)
    List<AntivirusPolicy> findEingeschalteteMitNode();
}
