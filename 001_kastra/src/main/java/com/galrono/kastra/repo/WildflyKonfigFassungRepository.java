/*
 * Spring Data derives both queries from the method names, filtering versions by server and
 * ordering them by erstelltAm descending with id descending as tie-breaker, so the first element
 * is the newest.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WildflyKonfigFassung;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Fassungen der WildFly-Konfiguration je Server, neueste zuerst. */
public interface WildflyKonfigFassungRepository extends JpaRepository<WildflyKonfigFassung, Long> {
    List<WildflyKonfigFassung> findByServerIdOrderByErstelltAmDescIdDesc(Long serverId);

    Optional<WildflyKonfigFassung> findFirstByServerIdOrderByErstelltAmDescIdDesc(Long serverId);
}
