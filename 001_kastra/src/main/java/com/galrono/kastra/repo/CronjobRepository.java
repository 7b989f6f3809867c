/*
 * Derived Spring Data lookup of the cron jobs belonging to one subscription.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Cronjob;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CronjobRepository extends JpaRepository<Cronjob, Long> {
    /**
     * No ordering is specified.
     */
    List<Cronjob> findBySubscriptionId(Long subscriptionId);
}
