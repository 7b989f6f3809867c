/*
 * Plain Spring Data JPA access to ProxySettings entities, keyed by Long ids, with no custom
 * queries.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ProxySettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProxySettingsRepository extends JpaRepository<ProxySettings, Long> {
}
