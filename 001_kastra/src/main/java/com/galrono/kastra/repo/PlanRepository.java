/*
 * Spring Data JPA repository for Plan entities, with a lookup of one plan by its organization id
 * and name.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Plan;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlanRepository extends JpaRepository<Plan, Long> {
    Optional<Plan> findByOrganizationIdAndName(Long organizationId, String name);
}
