/*
 * Spring Data JPA reads of RestoreTest runs, newest start first: either the latest twenty overall
 * or every run of one subscription.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.RestoreTest;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RestoreTestRepository extends JpaRepository<RestoreTest, Long> {
    List<RestoreTest> findTop20ByOrderByStartedAtDesc();
    List<RestoreTest> findBySubscriptionIdOrderByStartedAtDesc(Long subscriptionId);
}
