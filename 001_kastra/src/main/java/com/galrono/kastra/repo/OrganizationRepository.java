/*
 * Spring Data JPA repository for Organization rows; callers only need the inherited save and
 * findAll.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Organization;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganizationRepository extends JpaRepository<Organization, Long> {
}
