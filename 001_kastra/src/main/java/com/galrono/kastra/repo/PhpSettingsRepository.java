/*
 * Spring Data JPA repository for PhpSettings rows keyed by Long; its one custom query fetch-joins
 * each settings row with its vhost, so hostnames sort and read without extra queries.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PhpSettings;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PhpSettingsRepository extends JpaRepository<PhpSettings, Long> {

    /** Die PHP-Einstellungen aller PHP-Domains, je mit Domain geholt, nach Hostname sortiert. */
    @Query("""
            select p from PhpSettings p join fetch p.vhost v
            where v.runtime = 'php'
            order by v.hostname""")
    List<PhpSettings> alleMitDomain();
}
