/*
 * Plain JPA repository for KastraUpdate rows keyed by a Short id, with no further queries.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.KastraUpdate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KastraUpdateRepository extends JpaRepository<KastraUpdate, Short> {}
