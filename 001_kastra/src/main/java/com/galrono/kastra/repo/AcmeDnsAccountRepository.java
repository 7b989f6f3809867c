/*
 * Derived Spring Data queries over ACME-DNS accounts, looked up either by vhost or by UUID
 * username.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AcmeDnsAccount;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** ACME-DNS-Konto-Repository. */
public interface AcmeDnsAccountRepository extends JpaRepository<AcmeDnsAccount, Long> {

    /**
     * Highest id first, so the newest account leads.
     */
    List<AcmeDnsAccount> findByVhostIdOrderByIdDesc(Long vhostId);

    /**
     * Empty when no account carries this username.
     */
    Optional<AcmeDnsAccount> findByUsername(UUID username);
}
