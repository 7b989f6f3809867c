/*
 * Spring Data JPA reads of SubscriptionMove records; every query sorts by descending id, which
 * serves as the newest-first order.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.SubscriptionMove;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubscriptionMoveRepository extends JpaRepository<SubscriptionMove, Long> {

    /** Alle Umzüge eines Abos, neueste zuerst. */
    List<SubscriptionMove> findBySubscriptionIdOrderByIdDesc(Long subscriptionId);

    /** Der neueste Umzug eines Abos mit dem gegebenen Status. */
    Optional<SubscriptionMove> findFirstBySubscriptionIdAndStatusOrderByIdDesc(Long subscriptionId, String status);

    /**
     * All moves in one status across every subscription, highest id first.
     */
    List<SubscriptionMove> findByStatusOrderByIdDesc(String status);
}
