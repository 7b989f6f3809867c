/*
 * Looks up emergency access tokens by their stored hash.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.EmergencyToken;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository für Notfall-Zugangstoken. */
public interface EmergencyTokenRepository extends JpaRepository<EmergencyToken, Long> {
    /**
     * Empty when no token has this hash.
     */
    Optional<EmergencyToken> findByTokenHash(String tokenHash);
}
