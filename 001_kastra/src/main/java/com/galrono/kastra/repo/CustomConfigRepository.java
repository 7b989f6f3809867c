/*
 * Plain CRUD access to CustomConfig rows with Long ids; no custom queries.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.CustomConfig;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CustomConfigRepository extends JpaRepository<CustomConfig, Long> {
}
