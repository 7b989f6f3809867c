/*
 * Spring Data JPA repository for MailDomain rows, listed per node or per subscription, or found
 * by their domain name.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailDomain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailDomainRepository extends JpaRepository<MailDomain, Long> {

    /** Alle Mail-Domänen auf einem Node. */
    List<MailDomain> findByServerId(Long serverId);

    /** Alle Mail-Domänen eines Abos. */
    List<MailDomain> findBySubscriptionId(Long subscriptionId);

    /**
     * The name is compared exactly, so callers pass it lowercased; two domains with one name make
     * Spring Data throw.
     */
    Optional<MailDomain> findByName(String name);
}
