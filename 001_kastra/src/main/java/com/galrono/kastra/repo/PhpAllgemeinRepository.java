/*
 * Spring Data JPA repository for the single row of global PHP settings, keyed by PhpAllgemein.ID.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PhpAllgemein;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PhpAllgemeinRepository extends JpaRepository<PhpAllgemein, Short> {
}
