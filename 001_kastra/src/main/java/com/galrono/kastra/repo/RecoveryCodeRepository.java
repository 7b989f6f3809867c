/*
 * Spring Data JPA access to RecoveryCode rows: list a user's codes whose usedAt is still null, or
 * delete every code of a user.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.RecoveryCode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RecoveryCodeRepository extends JpaRepository<RecoveryCode, Long> {
    List<RecoveryCode> findByUserIdAndUsedAtIsNull(Long userId);
    void deleteByUserId(Long userId);
}
