package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ApiTokenEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository für persönliche API-Zugangstoken. */
public interface ApiTokenRepository extends JpaRepository<ApiTokenEntity, Long> {

    /** Lookup anhand des Token-Hashes. */
    Optional<ApiTokenEntity> findByTokenHash(String tokenHash);

    /** Alle Tokens eines Benutzers. */
    List<ApiTokenEntity> findByUserId(Long userId);
}
