/*
 * Derived Spring Data query listing the TXT entries of one ACME-DNS account.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AcmeDnsTxt;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/** ACME-DNS-TXT-Eintrag-Repository. */
public interface AcmeDnsTxtRepository extends JpaRepository<AcmeDnsTxt, Long> {

    /**
     * Highest id first, so the newest entry leads.
     */
    List<AcmeDnsTxt> findByAccountIdOrderByIdDesc(Long accountId);
}
