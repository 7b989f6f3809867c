/*
 * Stores WebAuthn challenges that are looked up by handle; deleteExpired removes every challenge
 * whose expiresAt lies before the cutoff and returns how many it removed.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WebauthnChallenge;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface WebauthnChallengeRepository extends JpaRepository<WebauthnChallenge, Long> {
    Optional<WebauthnChallenge> findByHandle(String handle);

    /**
     * A bulk JPQL delete: it needs a transaction and does not touch challenge entities already
     * loaded in the persistence context.
     */
    @Modifying
    @Query("delete from WebauthnChallenge c where c.expiresAt < ?1")
    int deleteExpired(Instant cutoff);
}
