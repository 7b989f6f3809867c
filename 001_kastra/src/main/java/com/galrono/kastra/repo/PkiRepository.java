/*
 * Plain Spring Data JPA access to Pki entities, keyed by Integer ids.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Pki;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PkiRepository extends JpaRepository<Pki, Integer> {}
