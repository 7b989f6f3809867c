/*
 * Finds enrollment tokens by their stored hash, so callers must hash the presented token before
 * the lookup.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.BootstrapToken;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository für Enrollment-Token (gehasht persistiert). */
public interface BootstrapTokenRepository extends JpaRepository<BootstrapToken, Long> {

    /**
     * Argument is the hash, not the raw token.
     */
    Optional<BootstrapToken> findByTokenHash(String tokenHash);
}
