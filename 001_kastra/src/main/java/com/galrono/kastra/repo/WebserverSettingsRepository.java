/*
 * Plain Spring Data JPA access to WebserverSettings entities, keyed by Long ids, with no custom
 * queries.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WebserverSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WebserverSettingsRepository extends JpaRepository<WebserverSettings, Long> {
}
