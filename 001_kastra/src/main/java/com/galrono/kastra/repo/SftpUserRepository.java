/*
 * Spring Data JPA access to SftpUser rows, listed per subscription or found by username; several
 * rows with one username make the Optional lookup throw.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.SftpUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SftpUserRepository extends JpaRepository<SftpUser, Long> {
    List<SftpUser> findBySubscriptionId(Long subscriptionId);
    Optional<SftpUser> findByUsername(String username);
}
