/*
 * Spring Data JPA queries over SmtpUser mailboxes, listed per mail domain or per server, both
 * ordered by username, plus a single lookup by username.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.SmtpUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SmtpUserRepository extends JpaRepository<SmtpUser, Long> {
    List<SmtpUser> findByMailDomainIdOrderByUsername(Long mailDomainId);

    /** Alle Postfächer eines Nodes (über Domain → Server), nach Benutzername sortiert. */
    @Query("""
            select u from SmtpUser u
            where u.mailDomain.server.id = :serverId
            order by u.username
            """)
    List<SmtpUser> findByServerId(@Param("serverId") Long serverId);
    /**
     * Optional result: if two mailboxes share a username, Spring Data throws instead of choosing
     * one.
     */
    Optional<SmtpUser> findByUsername(String username);
}
